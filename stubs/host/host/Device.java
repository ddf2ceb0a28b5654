/*
 * Stand-in for the device's side of announcements: the push service, which hands a data message to
 * the app's messaging service, and a headset, which reports head tracking.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public final class Device {
    private Device() { }

    /** Makes this device a headset. */
    public static void headset() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.vr.headtracking", true);
    }

    /**
     * Starts the app's messaging service with a data message (keys and values in turn) as the push
     * service does, and waits until the service has handled it.
     */
    public static void push(String... data) {
        Context app = RuntimeEnvironment.getApplication();
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String name = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        for (int i = 0; i < data.length; i += 2) event.putExtra(data[i], data[i + 1]);
        ServiceController<? extends Service> service;
        try {
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), event.setClassName(app, name)).create().startCommand(0, 1);
        } catch (ClassNotFoundException error) {
            throw new AssertionError(error);
        }
        Phone.await(() -> shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }
}
