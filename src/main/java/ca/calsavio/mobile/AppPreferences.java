/*
 * Persists login details and app settings in the default SharedPreferences. Username and password
 * go through securePutString and secureGetString, which encrypt with Cryptore and store Base64
 * text: AES from API 23 with its IV stored under a companion key, RSA on older releases. Other
 * values are stored as plain preference entries. The roles string drives the feature checks, and a
 * login that carries the TEST role stamps a time that allowTestServer later compares with
 * Config.TEST_AUTHORIZATION_MAX_AGE_MS.
 */
package ca.calsavio.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.kazakago.cryptore.CipherAlgorithm;
import com.kazakago.cryptore.Cryptore;
import com.kazakago.cryptore.DecryptResult;
import com.kazakago.cryptore.EncryptResult;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

public class AppPreferences {

    private SharedPreferences prefs;

    private Context context;

    private static final String USERNAME_KEY = "username", PASSWORD_KEY = "password", USE_BIOMETRIC_KEY = "use_biometric", STAY_SIGNED_IN_KEY = "stay_signed_in", USE_TEST_SERVER_KEY = "use_test_server", ROLES_KEY = "roles", TEST_SERVER_LAST_AUTHORIZED_KEY = "test_server_last_authorized";
    /**
     * Role checks are substring matches on the whole roles string, so a role such as "TESTER" also
     * satisfies the TEST check.
     */
    private static final String TEST_ROLE = "TEST", OFFLINE_ROLE = "OFFLINE";

    /**
     * IV_KEY is appended to the value's key, so the IV for the value under "password" is kept
     * under "password_iv".
     */
    private static final String RSA_ALIAS = "gbcmobile_rsa", AES_ALIAS = "gbcmobile_aes", IV_KEY = "_iv";
    /**
     * Dates are stored as text in the default locale's date-time format, which has no
     * milliseconds. A value written under a different locale may fail to parse, and getDate then
     * returns its fallback.
     */
    private static final DateFormat df = DateFormat. getDateTimeInstance();

    public AppPreferences(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putUsername(String username) { securePutString(USERNAME_KEY, username); }
    public String getUsername() { return secureGetString(USERNAME_KEY, ""); }

    public void putPassword(String password) { securePutString(PASSWORD_KEY, password); }
    public String getPassword() { return secureGetString(PASSWORD_KEY, ""); }

    public void putUseBiometric(boolean useBiometric) { putBoolean(USE_BIOMETRIC_KEY, useBiometric); }
    public boolean getUseBiometric() { return getBoolean(USE_BIOMETRIC_KEY, false); }

    public void putStaySignedIn(boolean staySignedIn) { putBoolean(STAY_SIGNED_IN_KEY, staySignedIn); }
    public boolean getStaySignedIn() { return getBoolean(STAY_SIGNED_IN_KEY, false); }

    public void putUseTestServer(boolean useTest) { putBoolean(USE_TEST_SERVER_KEY, useTest); }
    public boolean getUseTestServer() { return getBoolean(USE_TEST_SERVER_KEY, false); }

    /**
     * The roles are written before allowTesting runs because that check reads them back from the
     * preferences; apply() updates the in-memory copy at once, so the new roles are seen. Without
     * TEST the old stamp is left unchanged.
     */
    public void putRoles(String roles) {
        putString(ROLES_KEY, roles);
        if(allowTesting() == true) {
            putDate(TEST_SERVER_LAST_AUTHORIZED_KEY, new Date());
        }
    }

    public String getRoles() { return getString(ROLES_KEY, ""); }

    public boolean allowTesting() {
        return getRoles().contains(TEST_ROLE);
    }

    public boolean allowOffline() { return getRoles().contains(OFFLINE_ROLE); }

    /**
     * With no stamp the epoch is used, so the age is huge and the result is false. Example: a
     * stamp three days old gives an age of 259,200,000 ms, which is at most 604,800,000, so the
     * result is true.
     */
    public boolean allowTestServer() {
        Date lastAuthDate = getDate(TEST_SERVER_LAST_AUTHORIZED_KEY, new Date(0));
        Date now = new Date();

        long age = now.getTime() - lastAuthDate.getTime();
        return age <= Config.TEST_AUTHORIZATION_MAX_AGE_MS;
    }

    /**
     * Credentials are overwritten with encrypted empty strings rather than removed. Roles and the
     * test-server choice are kept.
     */
    public void logout() {
        putUsername("");
        putPassword("");
        putStaySignedIn(false);
        putUseBiometric(false);
    }

    public void putString(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }
    public String getString(String name, String fallback) {
        return prefs.getString(name, fallback);
    }

    public void putBoolean(String name, Boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

    public Boolean getBoolean(String name, Boolean fallback) {
        return prefs.getBoolean(name, fallback);
    }

    public void putInt(String name, Integer value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }
    public Integer getInt(String name, Integer fallback) {
        return prefs.getInt(name, fallback);
    }

    public void putDate(String key, Date date) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, df.format(date));
        editor.apply();
    }

    /**
     * A missing value or one that cannot be parsed yields the fallback; the ParseException is
     * dropped.
     */
    public Date getDate(String key, Date fallback) {
        Date retval = fallback;
        String str = prefs.getString(key, null);
        if(str != null) {
            try {
                retval = df.parse(str);
            } catch(ParseException ex) {}
        }

        return retval;
    }

    /**
     * The scheme is chosen on every call from the running SDK level, so reads and writes on the
     * same device take the same branch.
     */
    private boolean useAES() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private Cryptore getCryptoreRSA() throws Exception {
        // Only the RSA builder is given the context.
        Cryptore.Builder builder = new Cryptore.Builder(RSA_ALIAS, CipherAlgorithm.RSA);
        builder.setContext(context);
        return builder.build();
    }

    private Cryptore getCryptoreAES() throws Exception {
        Cryptore.Builder builder = new Cryptore.Builder(AES_ALIAS, CipherAlgorithm.AES);
        return builder.build();
    }

    /**
     * Every failure, including a null value that throws at getBytes, is printed and swallowed.
     * Nothing is then written and the caller is not told. The bytes use the platform default
     * charset, as does the decoding in secureGetString.
     */
    public void securePutString(String name, String value) {
        try {
            Cryptore cryptore;

            byte[] bytes = value.getBytes();
            EncryptResult encryptResult;

            if (useAES() == true) {
                cryptore = getCryptoreAES();
                encryptResult = cryptore.encrypt(bytes);
                putString(name + IV_KEY, Base64.encodeToString(encryptResult.getCipherIV(), Base64.DEFAULT));
            } else {
                cryptore = getCryptoreRSA();
                encryptResult = cryptore.encrypt(bytes);
            }

            putString(name, Base64.encodeToString(encryptResult.getBytes(), Base64.DEFAULT));

        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When the key is absent, the fallback text itself is Base64-decoded and decrypted. Any
     * exception along the way leaves retval as the fallback, which is what gets returned.
     */
    public String secureGetString(String name, String fallback) {
        String retval = fallback;

        try {
            byte[] bytes = Base64.decode(getString(name, fallback), Base64.DEFAULT);
            Cryptore cryptore;
            DecryptResult decryptResult;

            if (useAES() == true) {
                cryptore = getCryptoreAES();
                byte[] iv = Base64.decode(getString(name + IV_KEY, ""), Base64.DEFAULT);
                decryptResult = cryptore.decrypt(bytes, iv);
            } else {
                cryptore = getCryptoreRSA();
                decryptResult = cryptore.decrypt(bytes, null);
            }

            retval = new String(decryptResult.getBytes());

        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return retval;
    }

}
