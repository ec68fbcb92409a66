/*
 * Robolectric tests of the sign-in flow against the service processes from ServiceStandIn, whose
 * printed lines show what they registered. signIn fills and submits a new LoginActivity,
 * assertOpensMainActivity waits for a started intent and checks that it targets MainActivity, and
 * assertShowsError waits for an AlertDialog and compares its message with a string resource. The
 * cases cover sign-in with device registration, wrong and empty passwords, automatic sign-in from
 * saved settings or a biometric success broadcast, sign-in through the test service, and a new
 * token followed by logout.
 */
package ca.calsavio.mobile;

import static ca.calsavio.mobile.ServiceStandIn.await;
import static ca.calsavio.mobile.ServiceStandIn.printed;
import static ca.calsavio.mobile.ServiceStandIn.prodOutput;
import static ca.calsavio.mobile.ServiceStandIn.testOutput;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.app.KeyguardManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in and device registration against stubs/server/CollegeService.java. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ServiceStandIn {

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = new AppPreferences(context);

    static LoginActivity signIn(String username, String password) {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.usernameText.setText(username);
        activity.passwordText.setText(password);
        // The click starts an asynchronous sign-in, so callers wait with the assert helpers.
        activity.loginButton.performClick();
        return activity;
    }

    static void assertOpensMainActivity(Activity activity) throws InterruptedException {
        // peek leaves the intent queued, so the next line can take it with getNextStartedActivity.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    static void assertShowsError(int message) throws InterruptedException {
        // Matches the newest dialog only, so a dialog left from an earlier attempt could match;
        // the credentials test resets ShadowDialog first for that reason.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(message), text.getText().toString());
    }

    @Test
    public void signInSavesTheUserRegistersTheDeviceAndOpensTheMainScreen() throws Exception {
        // A name in address form with a capital letter ends up saved as the plain lower-case john.
        LoginActivity activity = signIn("John@college.example", "college-pass");

        assertOpensMainActivity(activity);
        assertEquals("john", prefs.getUsername());
        assertEquals("college-pass", prefs.getPassword());
        assertEquals("STUDENT,OFFLINE,TEST", prefs.getRoles());
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Registration is sent asynchronously through OkHttp, so the test waits for the production
        // service to print it.
        await(() -> printed(prodOutput, "registered " + token + " for john"));
    }

    @Test
    public void wrongOrEmptyPasswordShowsTheCredentialsError() throws Exception {
        // An empty password must give the same credentials error as a wrong one, and neither
        // attempt may save the username.
        for (String password : new String[] { "wrong", "" }) {
            LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            activity.usernameText.setText("john");
            activity.passwordText.setText(password);
            // Clears older dialogs, so assertShowsError sees only this attempt's dialog.
            ShadowDialog.reset();
            activity.loginButton.performClick();
            assertShowsError(R.string.login_error_credentials);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("", prefs.getUsername());
        }
    }

    @Test
    public void staySignedInSignsInByItselfOnTheNextStart() throws Exception {
        prefs.putUsername("john");
        prefs.putPassword("college-pass");
        prefs.putStaySignedIn(true);

        // No click: saved credentials with stay signed in start the sign-in during setup.
        assertOpensMainActivity(Robolectric.buildActivity(LoginActivity.class).setup().get());
        assertEquals("STUDENT,OFFLINE,TEST", prefs.getRoles());
    }

    @Test
    public void biometricSuccessSignsInWithTheSavedPassword() throws Exception {
        // The biometric box needs both a secure lock screen and an available biometric, and these
        // shadows provide them.
        shadowOf((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        ((ShadowBiometricManager) Shadow.extract(context.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        prefs.putUsername("john");
        prefs.putPassword("college-pass");
        prefs.putUseBiometric(true);

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.useBiometric.getVisibility());
        assertTrue(activity.useBiometric.isChecked());
        // With biometric on, setup does not sign in by itself and waits for the biometric result.
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // A local BIOMETRIC_SUCCESS_ACTION broadcast is enough to trigger sign-in with the saved
        // password.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(LoginActivity.BIOMETRIC_SUCCESS_ACTION));
        assertOpensMainActivity(activity);
        assertEquals("STUDENT,OFFLINE,TEST", prefs.getRoles());
    }

    @Test
    public void testServerSwitchSendsTheSignInToTheTestService() throws Exception {
        // The saved TEST role and switch state make the new activity show and check the switch, so
        // the sign-in goes to the test service.
        prefs.putRoles("STUDENT,TEST");
        prefs.putUseTestServer(true);

        LoginActivity activity = signIn("john", "test-pass");
        assertEquals(View.VISIBLE, activity.useTestServer.getVisibility());
        assertTrue(activity.useTestServer.isChecked());

        assertOpensMainActivity(activity);
        // The test service answers with STUDENT,TEST rather than the production roles, which
        // proves the request went there.
        assertEquals("STUDENT,TEST", prefs.getRoles());
        // Registration also follows the saved test-server flag and reaches the test service.
        await(() -> printed(testOutput, "registered " + FirebaseMessaging.getInstance().getToken().getResult() + " for john"));
    }

    @Test
    public void newTokenIsRegisteredAndLogoutUnregistersIt() throws Exception {
        prefs.putUsername("john");
        // A unique token per run keeps earlier lines in prodOutput from matching.
        String token = "token-" + System.nanoTime();
        // The awaited line shows that onNewToken leads to a registration of the token for the
        // saved username john.
        Robolectric.setupService(AppFirebaseMessagingService.class).onNewToken(token);
        await(() -> printed(prodOutput, "registered " + token + " for john on android"));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        JavaScriptCommunication bridge = (JavaScriptCommunication) shadowOf(MainActivityTest.webViewOf(main)).getJavascriptInterface(MainActivity.JAVASCRIPT_INTERFACE_NAME);
        // Logout clears the saved username and the token is unregistered on the server, which
        // still names john. The main screen then starts LoginActivity and finishes itself.
        bridge.postMessage("{\"cmd\": \"logout\", \"id\": 1}");

        await(() -> printed(prodOutput, "unregistered " + token + " of john"));
        assertEquals("", prefs.getUsername());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
