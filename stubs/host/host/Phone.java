/*
 * Stand-in for the phone around the app under Robolectric: it installs the device keystore, starts
 * the API server stand-in, starts the services and runs the jobs that the app asks the system for,
 * and waits for the app's background work the way a user waits for the screen to change.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

public final class Phone {
    private Phone() { }

    /** A new device talking to a freshly loaded server. */
    public static void boot() {
        // The phone's HTTP stack is Android's own client, which ships in the Android jar; the JDK's
        // drops the body of a 401 answer to a streamed POST. A JVM takes one factory.
        if (System.getProperties().putIfAbsent("quest.http", "android") == null) {
            URL.setURLStreamHandlerFactory(scheme -> "https".equals(scheme) ? new com.android.okhttp.HttpsHandler() : null);
            // Its TLS is the phone's provider, whichever test touched the JVM's default first.
            try {
                SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
                tls.init(null, null, null);
                HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
            } catch (Exception error) {
                throw new IllegalStateException(error);
            }
        }
        DeviceKeyStore.install();
        DeviceKeyStore.reset();
        Downloads.boot();
        ApiServer.start();
        ApiServer.command("reset");
        running.clear();
        screens.clear();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle state) { screens.add(activity); }
            public void onActivityStarted(Activity activity) { }
            public void onActivityResumed(Activity activity) { }
            public void onActivityPaused(Activity activity) { }
            public void onActivityStopped(Activity activity) { }
            public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            public void onActivityDestroyed(Activity activity) { screens.remove(activity); }
        });
    }

    private static final List<Activity> screens = new ArrayList<>();

    /**
     * Lets the screens' background work that is still running end within this test: each main
     * screen's queue of work drains and what it posts back runs, until nothing more is posted.
     * Otherwise a late answer lands on the main thread during the next test's setup.
     */
    public static void settle() throws Exception {
        while (true) {
            for (Activity screen : new ArrayList<>(screens))
                if (screen.getClass().getSimpleName().equals("MainActivity"))
                    ReflectionHelpers.<ExecutorService>getField(screen, "work").submit(() -> { }).get();
            if (shadowOf(Looper.getMainLooper()).isIdle()) return;
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static int starts;

    /**
     * Does what the system does with the services that the app started or stopped: starts each with
     * the app's intent, and ends those that were stopped or stopped themselves.
     */
    public static void services() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> stopped = running.remove(intent.getComponent().getClassName());
            if (stopped != null) stopped.destroy();
        }
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = running.get(name);
            try {
                if (service == null) running.put(name, service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            } catch (ClassNotFoundException error) {
                throw new AssertionError(error);
            }
            service.withIntent(intent).startCommand(0, ++starts);
        }
        running.values().removeIf(service -> {
            if (!shadowOf(service.get()).isStoppedBySelf()) return false;
            service.destroy();
            return true;
        });
    }

    /**
     * Runs the job that the app scheduled under this id, as JobScheduler would when its time and
     * network come, and waits for it to finish; a one-shot job is then done. Returns whether the
     * job asked to be rescheduled.
     */
    public static boolean runJob(int id) {
        JobScheduler scheduler = RuntimeEnvironment.getApplication().getSystemService(JobScheduler.class);
        JobInfo job = scheduler.getPendingJob(id);
        if (job == null) throw new AssertionError("No job " + id + " scheduled");
        JobService service;
        try {
            service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        } catch (ClassNotFoundException error) {
            throw new AssertionError(error);
        }
        if (!job.isPeriodic()) scheduler.cancel(id);
        if (service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null)))
            await(() -> shadowOf(service).getIsJobFinished());
        return shadowOf(service).getIsRescheduleNeeded();
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            services();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for the app");
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
    }

    /** Taps the shown view whose text is the label, as a user would. */
    public static void click(Activity activity, String label) {
        View found = find(activity.getWindow().getDecorView(), label);
        if (found == null) throw new AssertionError("Nothing labelled " + label + " on\n" + text(activity.getWindow().getDecorView()));
        found.performClick();
    }

    private static View find(View view, String label) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText())) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    /** The text of every shown TextView (buttons included) under the view, one a line. */
    public static String text(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            CharSequence shown = ((TextView) view).getText();
            if (shown.length() == 0) shown = ((TextView) view).getHint();
            if (shown != null && shown.length() > 0) out.append(shown).append('\n');
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(text(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }
}
