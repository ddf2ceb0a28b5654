/*
 * Stand-in for the phone's package installer, which Robolectric lacks: it reads a signed APK's
 * package, version, signers and launch activity, keeps what the app writes into an install session,
 * asks the user to confirm a committed session, and installs the package when the user agrees.
 * Its shadows are registered for every test in src/test/resources/robolectric.properties.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Handler;
import android.os.Looper;

import com.android.apksig.ApkVerifier;
import com.android.apksig.apk.ApkUtils;
import com.android.apksig.internal.apk.AndroidBinXmlParser;
import com.android.apksig.util.DataSource;
import com.android.apksig.util.DataSources;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

public final class Installer {
    private Installer() { }

    private static final String CONFIRM = "android.content.pm.action.CONFIRM_INSTALL";
    /** Committed sessions waiting for the user: id to the app's status receiver and the APK. */
    private static final Map<Integer, Object[]> committed = new HashMap<>();

    /** The archive parser: package, version code, signers and launch activity of a signed APK. */
    @Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
    public static class Archives extends ShadowApplicationPackageManager {
        @Implementation
        @Override
        protected PackageInfo getPackageArchiveInfo(String path, int flags) {
            try {
                return archive(Files.readAllBytes(Path.of(path)));
            } catch (Exception error) {
                return null;
            }
        }
    }

    /** What an APK says of itself, as the system reads it; null when its signature fails. */
    public static PackageInfo archive(byte[] apk) throws Exception {
        DataSource source = DataSources.asDataSource(ByteBuffer.wrap(apk));
        ApkVerifier.Result verified = new ApkVerifier.Builder(source).build().verify();
        if (!verified.isVerified()) return null;
        ByteBuffer manifest = ApkUtils.getAndroidManifest(source);
        PackageInfo info = new PackageInfo();
        info.packageName = ApkUtils.getPackageNameFromBinaryAndroidManifest(manifest);
        info.setLongVersionCode(ApkUtils.getLongVersionCodeFromBinaryAndroidManifest(manifest.rewind()));
        Signature[] signers = new Signature[verified.getSignerCertificates().size()];
        for (int i = 0; i < signers.length; i++) signers[i] = new Signature(verified.getSignerCertificates().get(i).getEncoded());
        info.signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(info.signingInfo).setSignatures(signers);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // The launch activity is the one whose intent filter has the launcher category.
        AndroidBinXmlParser xml = new AndroidBinXmlParser(manifest.rewind());
        for (String activity = null; xml.next() != AndroidBinXmlParser.EVENT_END_DOCUMENT; ) {
            if (xml.getEventType() != AndroidBinXmlParser.EVENT_START_ELEMENT) continue;
            String name = "";
            for (int i = 0; i < xml.getAttributeCount(); i++)
                if (xml.getAttributeName(i).equals("name")) name = xml.getAttributeStringValue(i);
            if (xml.getName().equals("activity")) activity = name;
            if (xml.getName().equals("category") && name.equals(Intent.CATEGORY_LAUNCHER)) {
                info.activities = new ActivityInfo[] {new ActivityInfo()};
                info.activities[0].name = activity;
            }
        }
        return info;
    }

    /** A session's files as the installer keeps them; commit asks the user to confirm the install. */
    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        private final ByteArrayOutputStream written = new ByteArrayOutputStream();
        private boolean open;

        @Implementation
        @Override
        protected OutputStream openWrite(String name, long offset, long length) {
            open = true;
            return new FilterOutputStream(written) {
                @Override
                public void close() {
                    open = false;
                }
            };
        }

        @Implementation
        @Override
        protected void commit(IntentSender receiver) {
            if (open) throw new SecurityException("Files still open");
            int id = ReflectionHelpers.getField(this, "sessionId");
            synchronized (committed) {
                committed.put(id, new Object[] {receiver, written.toByteArray()});
            }
            answer(receiver, id, PackageInstaller.STATUS_PENDING_USER_ACTION,
                    new Intent(CONFIRM).putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
        }
    }

    /**
     * The user answers the installer's confirmation that the app opened: Install (true) installs
     * the package or, when it is there already, gives it the new version code and signers; Cancel
     * (false) ends the session as aborted. The app is told the outcome either way.
     */
    public static void confirm(boolean install) throws Exception {
        Intent shown;
        do {
            shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (shown == null) throw new AssertionError("The app opened no install confirmation");
        } while (!CONFIRM.equals(shown.getAction()));
        int id = shown.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
        Object[] session;
        synchronized (committed) {
            session = committed.remove(id);
        }
        PackageInfo archive = install ? archive((byte[]) session[1]) : null;
        if (archive != null) {
            ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
            PackageInfo installed = packages.getInternalMutablePackageInfo(archive.packageName);
            if (installed != null) {
                installed.setLongVersionCode(archive.getLongVersionCode());
                installed.signingInfo = archive.signingInfo;
            } else {
                ActivityInfo[] activities = archive.activities;
                archive.activities = null;
                packages.installPackage(archive);
                if (activities != null) {
                    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
                    filter.addCategory(Intent.CATEGORY_LAUNCHER);
                    ComponentName launch = new ComponentName(archive.packageName, activities[0].name);
                    packages.addActivityIfNotPresent(launch);
                    packages.addIntentFilterForActivity(launch, filter);
                }
            }
        }
        answer((IntentSender) session[0], id, archive != null ? PackageInstaller.STATUS_SUCCESS
                : install ? PackageInstaller.STATUS_FAILURE_INVALID : PackageInstaller.STATUS_FAILURE_ABORTED, null);
    }

    /** Sends the app's status receiver the session's outcome, later on the main thread as the system does. */
    private static void answer(IntentSender receiver, int id, int status, Intent confirmation) {
        Intent result = new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_STATUS, status);
        if (confirmation != null) result.putExtra(Intent.EXTRA_INTENT, confirmation);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                receiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
            } catch (IntentSender.SendIntentException error) {
                throw new IllegalStateException(error);
            }
        });
    }
}
