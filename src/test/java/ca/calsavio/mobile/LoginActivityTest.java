/*
 * Robolectric tests of LoginActivity that need no network. They check that the launcher intent
 * opens the activity with all its controls, and that the test-server switch follows the saved
 * roles and a test authorization date. They check how the stay-signed-in, biometric and
 * test-server boxes constrain one another, and that the security, help and forgot-password buttons
 * open WebBrowserActivity with the Config urls. A last test checks that AppPreferences stores the
 * password in a form that hides the plain text yet reads back the same value.
 */
package ca.calsavio.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void startsFromTheManifestLauncher() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The manifest's launcher entry must name LoginActivity, and its application class must be
        // GbcApplication, because activities cast getApplication to that class.
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertTrue(context instanceof GbcApplication);

        // setup runs create, start and resume, so the layout is inflated before the views are
        // looked up.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        int[] ids = { R.id.username, R.id.password, R.id.staySignedIn, R.id.useBiometric, R.id.useTestServer, R.id.login, R.id.security, R.id.help, R.id.forgotPassword };
        for (int id : ids) {
            assertTrue(activity.findViewById(id) != null);
        }
    }

    @Test
    public void testServerSwitchShowsOnlyWithinSevenDaysOfATestRole() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // No roles are saved yet, so the switch starts hidden.
        assertEquals(View.GONE, activity.useTestServer.getVisibility());

        AppPreferences prefs = new AppPreferences(context);
        // Saving a role list that contains TEST makes the next LoginActivity show the switch.
        prefs.putRoles("STUDENT,TEST");
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.useTestServer.getVisibility());

        // Moving the authorization date one minute past Config.TEST_AUTHORIZATION_MAX_AGE_MS hides
        // the switch again even though TEST is still saved; the test name puts that limit at seven
        // days.
        prefs.putDate("test_server_last_authorized", new Date(System.currentTimeMillis() - Config.TEST_AUTHORIZATION_MAX_AGE_MS - 60000));
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.GONE, activity.useTestServer.getVisibility());
    }

    @Test
    public void setButtonStateRules() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        CheckBox staySignedIn = activity.staySignedIn;
        CheckBox useBiometric = activity.useBiometric;

        // no secure lock screen: neither stay signed in nor biometric can be chosen
        staySignedIn.setChecked(true);
        // setChecked(true) does not stick: the box stays unchecked as well as disabled.
        assertFalse(staySignedIn.isChecked());
        assertFalse(staySignedIn.isEnabled());
        assertFalse(useBiometric.isEnabled());

        // biometric on forces stay signed in
        activity.supportsStaySignedIn = true;
        activity.supportsUseBiometric = true;
        useBiometric.setChecked(true);
        assertTrue(staySignedIn.isChecked());
        assertFalse(staySignedIn.isEnabled());

        // the test server turns both off
        activity.useTestServer.setChecked(true);
        assertFalse(useBiometric.isChecked());
        assertFalse(useBiometric.isEnabled());
        assertFalse(staySignedIn.isChecked());
        assertFalse(staySignedIn.isEnabled());

        // Turning the switch off enables both boxes again; only the enabled state is asserted, not
        // whether they become checked again.
        activity.useTestServer.setChecked(false);
        assertTrue(useBiometric.isEnabled());
        assertTrue(staySignedIn.isEnabled());
    }

    @Test
    public void securityHelpAndForgotPasswordOpenTheBrowser() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        int[] buttons = { R.id.security, R.id.help, R.id.forgotPassword };
        String[] urls = { Config.getSecurityUrl(false), Config.getHelpUrl(), Config.getForgotPasswordUrl() };

        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent from the queue, so each click is matched
            // against its own started activity.
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(urls[i], next.getStringExtra("url"));
        }
    }

    @Test
    public void securePreferencesRoundTrip() {
        AppPreferences prefs = new AppPreferences(context);
        prefs.putPassword("s3cret pass");
        // The raw value under the key password must not contain the plain text. A new
        // AppPreferences reading the same value back shows it persists beyond one instance.
        assertFalse(prefs.getString("password", "").contains("s3cret"));
        assertEquals("s3cret pass", prefs.getPassword());
        assertEquals("s3cret pass", new AppPreferences(context).getPassword());
    }
}
