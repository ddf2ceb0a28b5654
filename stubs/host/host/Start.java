/*
 * The start: stands in for the phone's launcher. It boots the host (keystore, API server stand-in),
 * launches MainActivity through the manifest's launcher intent, prints the screen's text and saves
 * a PNG of it. With -Dquest.email and -Dquest.password it signs in first; -Dquest.qualifiers=ar
 * gives an Arabic device.
 */
package host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("quest.qualifiers", ""));
        Phone.boot();
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                .loadClass(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        String email = System.getProperty("quest.email", "");
        if (!email.isEmpty()) {
            ((TextView) activity.findViewById(id(context, "signin_email"))).setText(email);
            ((TextView) activity.findViewById(id(context, "signin_password"))).setText(System.getProperty("quest.password", ""));
            TextView error = activity.findViewById(id(context, "signin_error"));
            activity.findViewById(id(context, "signin_submit")).performClick();
            Phone.await(() -> activity.findViewById(id(context, "signin_email")) == null || error.length() > 0);
        }
        View screen = activity.getWindow().getDecorView();
        // The screen is printed once what the app loads in the background has arrived.
        for (String shown = ""; !shown.equals(Phone.text(screen)); ) {
            shown = Phone.text(screen);
            long until = System.currentTimeMillis() + 2_000;
            Phone.await(() -> System.currentTimeMillis() > until);
        }
        System.out.println("---- screen ----\n" + Phone.text(screen) + "----------------");
        try {
            screen.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            screen.layout(0, 0, 720, 1280);
            Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/start.png");
        } catch (Throwable error) {
            System.out.println("No PNG: Robolectric's native graphics could not draw here (" + error + ")");
        }
    }

    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }
}
