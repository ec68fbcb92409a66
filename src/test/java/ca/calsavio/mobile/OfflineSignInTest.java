/*
 * Tests sign-in when nothing answers at the production address; the class does not extend
 * ServiceStandIn, so no service process is started. With stay-signed-in credentials saved, the
 * OFFLINE role lets LoginActivity open the main screen anyway. Without that role, the network
 * error dialog is shown.
 */
package ca.calsavio.mobile;

import static ca.calsavio.mobile.SignInTest.assertOpensMainActivity;
import static ca.calsavio.mobile.SignInTest.assertShowsError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Sign-in while nothing answers at the prodServer address. */
@RunWith(RobolectricTestRunner.class)
public class OfflineSignInTest {

    @Test
    public void unreachableServiceOpensTheMainScreenOnlyWhenOfflineIsAllowed() throws Exception {
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.putUsername("john");
        prefs.putPassword("college-pass");
        prefs.putStaySignedIn(true);
        prefs.putRoles("STUDENT,OFFLINE");
        assertOpensMainActivity(Robolectric.buildActivity(LoginActivity.class).setup().get());

        prefs.putRoles("STUDENT");
        // No click is needed: with stay signed in saved, setup starts the sign-in by itself.
        Robolectric.buildActivity(LoginActivity.class).setup();
        assertShowsError(R.string.login_error_network);
    }
}
