/*
 * Drives the launcher's sign-in screen through Robolectric. Each test builds MainActivity from the
 * package's launch intent, fills the email, password and remember fields with signIn, presses a
 * button and reads back the window's text. Before each test, Phone.boot runs and TokenStore is
 * cleared, so no session carries over from an earlier test; Phone.settle runs after each one.
 * restartProcess drops TokenStore's in-memory session, so the next launch sees only what was
 * stored. UpdateTest reuses signIn and the two credentials to reach a signed-in screen.
 */
package com.callalin.quest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;

import host.DeviceKeyStore;
import host.Phone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Sign in, its errors, remember me, recovery, the remembered session and sign out, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * signInShowsTheAccountAndErrors expects this pair to sign in and a different password to be
     * refused; package-private so UpdateTest can use the same account.
     */
    static final String EMAIL = "sara@example.com", PASSWORD = "sara-quest-password-1";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void boot() throws Exception {
        Phone.boot();
        // Every test that calls signIn right after launch needs the form to be there, so a session
        // left by an earlier test must not reach the next one.
        TokenStore.clear(context);
    }

    @After
    public void settle() throws Exception {
        Phone.settle();
    }

    /**
     * Builds the activity from the same intent a home screen would send, so the launcher filter is
     * exercised as well as the class; setup takes the activity through to resumed.
     */
    static MainActivity launch(Context context) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Fills the form and presses a button; returns the screen's text once the app has answered. */
    static String signIn(Activity activity, String email, String password, boolean remember, int button) {
        ((TextView) activity.findViewById(R.id.signin_email)).setText(email);
        ((TextView) activity.findViewById(R.id.signin_password)).setText(password);
        ((CheckBox) activity.findViewById(R.id.signin_remember)).setChecked(remember);
        activity.findViewById(button).performClick();
        // The wait ends on either outcome: the form is gone (signin_email no longer found, because
        // another screen replaced it) or an error text has appeared. This lets one helper serve
        // both the success and the error cases.
        Phone.await(() -> activity.findViewById(R.id.signin_email) == null
                || ((TextView) activity.findViewById(R.id.signin_error)).length() > 0);
        // Collects all the text under the decor view, so callers match substrings such as the
        // account line or an error rather than particular views.
        return Phone.text(activity.getWindow().getDecorView());
    }

    /** A new process: only what was stored survives. */
    private static void restartProcess() throws Exception {
        // set(null, null) only works on a static field, so the session lives for the whole JVM;
        // clearing it imitates the memory a restarted process would lose, while anything
        // TokenStore wrote to storage stays.
        Field session = TokenStore.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(null, null);
    }

    @Test
    public void signInShowsTheAccountAndErrors() {
        MainActivity activity = launch(context);
        // All three attempts run on one activity. The wrong password and the empty email must each
        // leave the form up with an error, and the final correct attempt must replace it with the
        // account.
        assertTrue(signIn(activity, EMAIL, "wrong-password-of-sara", false, R.id.signin_submit)
                .contains("The email or password is wrong"));
        assertTrue(signIn(activity, "", PASSWORD, false, R.id.signin_submit).contains("Check the email address"));
        assertTrue(signIn(activity, EMAIL, PASSWORD, false, R.id.signin_submit).contains("Account: " + EMAIL));
    }

    /**
     * The ar qualifier switches the device locale, so both the launcher text and the account line
     * must come from the Arabic resources.
     */
    @Test
    @Config(qualifiers = "ar")
    public void arabicDeviceReadsArabic() {
        MainActivity activity = launch(context);
        assertTrue(Phone.text(activity.getWindow().getDecorView()).contains("تسجيل الدخول"));
        assertTrue(signIn(activity, EMAIL, PASSWORD, false, R.id.signin_submit).contains("الحساب: " + EMAIL));
    }

    @Test
    public void rememberedSessionSurvivesARestartOnlyWithRemember() throws Exception {
        signIn(launch(context), EMAIL, PASSWORD, true, R.id.signin_submit);
        // Only stored data remains after this, so reaching the account screen on the fresh launch
        // proves remember wrote the session out.
        restartProcess();
        MainActivity again = launch(context);
        Phone.await(() -> Phone.text(again.getWindow().getDecorView()).contains("Account: " + EMAIL));

        // Clears the token remembered by the first half, so the second half starts from the
        // sign-in form.
        TokenStore.clear(context);
        signIn(launch(context), EMAIL, PASSWORD, false, R.id.signin_submit);
        restartProcess();
        // Without remember nothing outlives restartProcess, so the launch must show the sign-in
        // form again.
        assertNotNull(launch(context).findViewById(R.id.signin_email));
    }

    @Test
    public void recoveryWorksOnlyOnTheBoundDevice() {
        // Recovery with an empty password needs this earlier sign-in. Clearing TokenStore
        // afterwards removes the session but not the device key, which lives in DeviceKeyStore, so
        // the recovery on the next line succeeds.
        signIn(launch(context), EMAIL, PASSWORD, false, R.id.signin_submit);
        TokenStore.clear(context);
        assertTrue(signIn(launch(context), EMAIL, "", false, R.id.signin_recover).contains("Account: " + EMAIL));
        TokenStore.clear(context);
        // Resetting DeviceKeyStore drops the key the account was bound to, so this phone now looks
        // like another device and recovery must be refused.
        DeviceKeyStore.reset();
        assertTrue(signIn(launch(context), EMAIL, "", false, R.id.signin_recover)
                .contains("linked to another device"));
    }

    @Test
    public void signOutReturnsToSignIn() {
        // Remember is on so that AccountActivity, built directly rather than reached through
        // MainActivity, has a session to show.
        signIn(launch(context), EMAIL, PASSWORD, true, R.id.signin_submit);
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Phone.click(account, "Sign out");
        // Robolectric records started activities instead of running them. The next one must be
        // MainActivity, and building it from that intent must show the sign-in form, proving
        // sign-out also ended the session.
        Intent next = shadowOf(account).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(Robolectric.buildActivity(MainActivity.class, next).setup().get().findViewById(R.id.signin_email));
    }
}
