/*
 * Stand-in for what the phone keeps about app use: the usage access that the user grants in the
 * system settings and may take back, installed games with a launcher, the activity events that
 * the system records while a game is played, and the clock. Robolectric moves
 * System.currentTimeMillis only in the classes it instruments, so tests that move the clock run with
 * @Config(instrumentedPackages = "com.callalin.quest").
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;

public final class Usage {
    private Usage() { }

    /** A new device: no usage access yet, and the app's clock at the wall time, not in 1970. */
    public static void boot() {
        access(AppOpsManager.MODE_DEFAULT);
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
    }

    /** The user grants the app usage access in the system settings. */
    public static void grant() {
        access(AppOpsManager.MODE_ALLOWED);
    }

    /** The user takes usage access back in the system settings. */
    public static void revoke() {
        access(AppOpsManager.MODE_IGNORED);
    }

    private static void access(int mode) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), mode);
    }

    /** A game that the launcher can start is on the device. */
    public static void install(String packageName) throws Exception {
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(main);
        packages.addIntentFilterForActivity(main, launcher);
    }

    /** The user plays the game for these minutes from now on, as the system records it. */
    public static void play(String packageName, long minutes) {
        ShadowUsageStatsManager events = shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsageStatsManager.class));
        long now = ShadowSystem.currentTimeMillis();
        events.addEvent(packageName, now, UsageEvents.Event.ACTIVITY_RESUMED);
        events.addEvent(packageName, now + minutes * 60_000, UsageEvents.Event.ACTIVITY_PAUSED);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(minutes));
    }
}
