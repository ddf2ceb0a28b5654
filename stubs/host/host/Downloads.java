/*
 * Stand-in for the phone's download manager (Robolectric's only records the requests): it fetches
 * each enqueued URL into the request's destination, reports progress, success, or failure with its
 * reason, and tells the app with ACTION_DOWNLOAD_COMPLETE. Registered in robolectric.properties.
 * Also the installed app's signer: the key that the build signs the app's updates with.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.database.Cursor;
import android.database.CursorWrapper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class Downloads extends ShadowDownloadManager {
    private static final Map<Long, InputStream> pending = new LinkedHashMap<>();
    private static final Map<Long, Integer> reasons = new HashMap<>();
    /** Free bytes on the phone's storage. */
    public static long space = Long.MAX_VALUE;

    /**
     * A new phone: no downloads, free space, installs from the app not yet allowed, and the
     * installed app signed as the build signs it.
     */
    public static void boot() {
        pending.clear();
        reasons.clear();
        space = Long.MAX_VALUE;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        try {
            shadowOf(installed.signingInfo).setSignatures(new Signature[] {
                    new Signature(Files.readAllBytes(Path.of(System.getProperty("quest.update"), "app.cer")))});
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        pending.put(id, null);
        return id;
    }

    @Implementation
    @Override
    protected Cursor query(DownloadManager.Query query) {
        return new CursorWrapper(super.query(query)) {
            @Override
            public int getInt(int column) {
                return column == getColumnIndex(DownloadManager.COLUMN_REASON)
                        ? reasons.getOrDefault(getLong(getColumnIndex(DownloadManager.COLUMN_ID)), 0) : super.getInt(column);
            }
        };
    }

    /** Moves every pending download on by up to this many bytes, as the system does over time. */
    public static void run(int bytes) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Downloads manager = Shadow.extract(app.getSystemService(DownloadManager.class));
        for (Iterator<Map.Entry<Long, InputStream>> downloads = pending.entrySet().iterator(); downloads.hasNext(); ) {
            Map.Entry<Long, InputStream> download = downloads.next();
            long id = download.getKey();
            ShadowRequest request = Shadow.extract(manager.getRequest(id));
            int reason = 0;
            if (download.getValue() == null) {
                HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
                request.setTotalSize(connection.getContentLengthLong());
                if (connection.getResponseCode() >= 400) reason = connection.getResponseCode();
                else if (request.getTotalSize() > space) reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
                else download.setValue(connection.getInputStream());
                request.setStatus(DownloadManager.STATUS_RUNNING);
            }
            if (reason == 0) {
                try (OutputStream output = new FileOutputStream(request.getDestination().getPath(), true)) {
                    byte[] part = download.getValue().readNBytes(bytes);
                    output.write(part);
                    request.setBytesSoFar(request.getBytesSoFar() + part.length);
                }
                if (request.getBytesSoFar() < request.getTotalSize()) continue;
                download.getValue().close();
            }
            reasons.put(id, reason);
            request.setStatus(reason == 0 ? DownloadManager.STATUS_SUCCESSFUL : DownloadManager.STATUS_FAILED);
            downloads.remove();
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }
}
