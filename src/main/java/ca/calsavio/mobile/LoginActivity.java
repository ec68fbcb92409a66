/*
 * Runs the login screen: it collects a username, a password and three options, and sends them as
 * HTTP Basic credentials to either the production or the test service through LoginService.
 * onCreate reads saved preferences, works out what the device supports, and wires up the views. If
 * biometric login was saved, it starts a biometric prompt whose success is passed back through a
 * local broadcast; otherwise, if stay-signed-in was saved, it logs in at once with the stored
 * password. A successful login saves the entered values and the returned roles, then opens
 * MainActivity. A network failure opens MainActivity only when offline login was allowed.
 */
package ca.calsavio.mobile;

import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import okhttp3.Credentials;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class LoginActivity extends AppCompatActivity {

    EditText usernameText;
    EditText passwordText;
    CheckBox staySignedIn;
    CheckBox useBiometric;
    CheckBox useTestServer;
    Button loginButton;
    /**
     * Both flags are set once in onCreate from device capabilities, then read by setButtonState to
     * decide which checkboxes can be used.
     */
    boolean supportsStaySignedIn = false;
    boolean supportsUseBiometric = false;

    /**
     * Action of the local broadcast sent from the biometric success callback and matched by the
     * biometricSuccess receiver's filter.
     */
    public static final String BIOMETRIC_SUCCESS_ACTION = "biometric-success";

    /**
     * Only registered in the biometric branch of onCreate; it fills the password from preferences
     * and passes prefs.allowOffline() so a network failure can still reach the main screen.
     */
    private BroadcastReceiver biometricSuccess = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We get here if the biometric auth was successful
            LoginActivity.this.passwordText.setText(new AppPreferences(context).getPassword());
            LoginActivity.this.login(LoginActivity.this.prefs.allowOffline());
        }
    };

    /**
     * Created on the first showProgressDialog call and reused for every later login attempt.
     */
    private ProgressDialog pDialog;

    /**
     * Alias under which generateSecretKey stores the key and getSecretKey reads it back; both must
     * use the same name.
     */
    private static final String KEY_NAME = "biometric_key";
    private BiometricPrompt biometricPrompt;
    private BiometricPrompt.PromptInfo promptInfo;
    private Executor executor;
    private KeyguardManager keyguardManager;

    private Config config;
    private AppPreferences prefs;
    private NotificationManager notificationManager;

    /**
     * Reference to this activity used inside the anonymous listeners, where plain this would mean
     * the listener.
     */
    private LoginActivity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers must exist before the preference reads and the device-token call below use
        // them.
        this.config = new Config(this);
        this.prefs = new AppPreferences(this);
        this.notificationManager = new NotificationManager(this);
        this.activity = this;

        // Called with true here, before any login, and with false after a successful login.
        this.notificationManager.registerDeviceToken(true);

        setContentView(R.layout.activity_login);

        this.executor = ContextCompat.getMainExecutor(this);
        this.usernameText = findViewById(R.id.username);
        this.passwordText = findViewById(R.id.password);
        this.staySignedIn = findViewById(R.id.staySignedIn);
        this.useBiometric = findViewById(R.id.useBiometric);
        this.useTestServer = findViewById(R.id.useTestServer);
        this.loginButton = findViewById(R.id.login);
        Button securityButton = findViewById(R.id.security);
        Button helpButton = findViewById(R.id.help);
        Button forgotPasswordButton = findViewById(R.id.forgotPassword);
        this.keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);

        final String prefsUsername = this.prefs.getUsername();
        final String prefsPassword = this.prefs.getPassword();
        Boolean prefsStaySignedIn = this.prefs.getStaySignedIn();
        Boolean prefsUseBiometric = this.prefs.getUseBiometric();
        Boolean prefsUseTestServer = this.prefs.getUseTestServer();

        // Stay-signed-in needs a secure lock screen. Biometric login also needs API 23 or later
        // and canAuthenticate returning BIOMETRIC_SUCCESS; any other result, such as no enrolled
        // biometrics, leaves it false.
        LoginActivity.this.supportsStaySignedIn = this.keyguardManager.isKeyguardSecure();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && LoginActivity.this.supportsStaySignedIn) {
            BiometricManager biometricManager = BiometricManager.from(this);
            if (biometricManager != null) {
                switch (biometricManager.canAuthenticate()) {
                    case BiometricManager.BIOMETRIC_SUCCESS:
                        LoginActivity.this.supportsUseBiometric = true;
                        break;
                    case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                        LoginActivity.this.supportsUseBiometric = false;
                        break;
                }
            }
        }

        // Callbacks run on the main-thread executor. On success, the callback broadcasts an action
        // instead of logging in directly.
        this.biometricPrompt = new BiometricPrompt(LoginActivity.this,
                this.executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);

                LocalBroadcastManager.getInstance(LoginActivity.this).sendBroadcast(new Intent(BIOMETRIC_SUCCESS_ACTION));
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getApplicationContext(),
                        "Authentication failed",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });

        // The checkbox is hidden rather than disabled when the device cannot use biometrics.
        if (!LoginActivity.this.supportsUseBiometric) {
            this.useBiometric.setVisibility(View.GONE);
        }

        // Forcing the local copy to false makes the restore step below leave the hidden checkbox
        // unchecked.
        if (!this.prefs.allowTestServer()) {
            prefsUseTestServer = false;
            this.useTestServer.setVisibility(View.GONE);
        }

        // BiometricPrompt needs negative button text when device-credential fallback is not
        // enabled; pressing it reaches onAuthenticationError.
        this.promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Login to Example College")
                .setNegativeButtonText("Use password")
                .build();

        // A manual login passes false, so a network failure always shows an error dialog and never
        // falls back offline.
        this.loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                login(false);
            }
        });

        securityButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebBrowserActivity.class);
                // Whether the test or production security page opens depends on the checkbox state
                // when the button is clicked.
                intent.putExtra("url", Config.getSecurityUrl(useTestServer.isChecked()));
                activity.startActivity(intent);
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebBrowserActivity.class);
                intent.putExtra("url", Config.getHelpUrl());
                activity.startActivity(intent);
            }
        });

        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, WebBrowserActivity.class);
                intent.putExtra("url", Config.getForgotPasswordUrl());
                activity.startActivity(intent);
            }
        });

        // The checkbox listeners are attached further down, so restoring these values fires none
        // of them; setButtonState is therefore called by hand next.
        this.usernameText.setText(prefsUsername);
        this.staySignedIn.setChecked(prefsStaySignedIn);
        this.useBiometric.setChecked(prefsUseBiometric);
        this.useTestServer.setChecked(prefsUseTestServer);

        setButtonState();

        // Biometric login takes precedence over stay-signed-in when both were saved.
        if (prefsUseBiometric) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                try {
                    // The key requires user authentication and is only generated on API 23 or
                    // later; failures are printed and the flow continues.
                    this.generateSecretKey(new KeyGenParameterSpec.Builder(
                        KEY_NAME,
                        KeyProperties.PURPOSE_ENCRYPT |
                                KeyProperties.PURPOSE_DECRYPT)
                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(
                                KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .setUserAuthenticationRequired(true)
                        .build());
                } catch (NoSuchProviderException | NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
                    e.printStackTrace();
                }
            }

            // The cipher is initialised with the stored key and wrapped in a CryptoObject for the
            // prompt. Any key or cipher exception is printed and skipped.
            try {
                Cipher cipher = this.getCipher();
                SecretKey secretKey = this.getSecretKey();

                cipher.init(
                        Cipher.ENCRYPT_MODE,
                        secretKey);

                this.biometricPrompt.authenticate(this.promptInfo,
                        new BiometricPrompt.CryptoObject(cipher));

            } catch (NoSuchPaddingException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException | CertificateException | IOException | InvalidKeyException e) {
                e.printStackTrace();
            }

            // Register a receiver to listen for successful biometric authentication
            LocalBroadcastManager.getInstance(LoginActivity.this).registerReceiver(this.biometricSuccess,
                    new IntentFilter(BIOMETRIC_SUCCESS_ACTION));

            // Invoke the biometric authentication dialog
            this.biometricPrompt.authenticate(this.promptInfo);

        } else if (prefsStaySignedIn) {
            // Without biometrics, the saved password is restored and sent straight away, with
            // offline fallback taken from preferences.
            this.passwordText.setText(prefsPassword);
            this.login(this.prefs.allowOffline());
        }

        // The keyboard is hidden when the field loses focus, so it does not stay open after the
        // user taps elsewhere.
        this.usernameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !LoginActivity.this.usernameText.hasFocus()) {
                    hideKeyboard(v);
                }
            }
        });

        this.passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && !LoginActivity.this.passwordText.hasFocus()) {
                    hideKeyboard(v);
                }
            }
        });

        // The Go key on the password field takes the same path as tapping the login button.
        this.passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int action, KeyEvent event) {
                if (action == EditorInfo.IME_ACTION_GO) {
                    hideKeyboard(v);
                    loginButton.performClick();

                    return true;
                }

                return false;
            }
        });


        // The options limit each other, so every toggle re-runs setButtonState.
        this.staySignedIn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(staySignedIn);
                setButtonState();
            }
        });
        this.useBiometric.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(useBiometric);
                setButtonState();
            }
        });
        this.useTestServer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                hideKeyboard(useTestServer);
                setButtonState();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed first, so its window is not left attached to a destroyed
        // activity.
        this.dismissProgressDialog();
        LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(this.biometricSuccess);
        super.onDestroy();
    }

    /**
     * offlineSuccessful is true only when the caller allows moving on to the main screen without a
     * server response.
     */
    public void login(boolean offlineSuccessful) {
        // The username is lowercased, and a fixed domain suffix is removed if present; for example
        // "ABC" plus that suffix is sent and saved as "abc".
        final String username =  this.usernameText.getText().toString().toLowerCase();

        String loginUsername = username;

        if (loginUsername.endsWith("@college.example")) {
            loginUsername = loginUsername.substring(0, loginUsername.indexOf("@college.example"));
        }

        final String savedUsername = loginUsername;

        final String password =  this.passwordText.getText().toString();

        // An unchecked test-server box selects the production Retrofit instance.
        boolean prod = !this.useTestServer.isChecked();

        Retrofit retrofit = prod ? LoginService.retrofitProd : LoginService.retrofitTest;
        LoginService loginService = retrofit.create(LoginService.class);

        // Credentials.basic builds the "Basic " header value from the base64 of username:password.
        Call<JsonObject> call = loginService.login(Credentials.basic(loginUsername, password));

        // The dialog is not cancelable and is dismissed at the start of both callbacks.
        this.showProgressDialog();

        // The call runs in the background; Retrofit on Android delivers both callbacks on the main
        // thread.
        call.enqueue(new Callback<JsonObject>() {
            @Override
            public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
                dismissProgressDialog();

                // Any 2xx status counts as success, and the body is expected to hold a "roles"
                // field read as a string.
                if (response.isSuccessful()) {
                    String roles = response.body().get("roles").getAsString();

                    // Saving values to preferences for future logins
                    prefs.putUsername(savedUsername);
                    // Preferences are written only after a successful response, so a failed
                    // attempt leaves the saved values unchanged.
                    prefs.putPassword(password);
                    prefs.putStaySignedIn(staySignedIn.isChecked());
                    prefs.putUseBiometric(useBiometric.isChecked());
                    prefs.putUseTestServer(useTestServer.isChecked());
                    prefs.putRoles(roles);

                    // The device token is registered again with false once the new credentials and
                    // roles are saved.
                    notificationManager.registerDeviceToken(false);

                    Intent intent = new Intent(LoginActivity.this.activity, MainActivity.class);
                    // CLEAR_TOP together with finish() removes the login screen from the back
                    // stack.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();

                } else {
                    // Any non-2xx response is reported as a credentials error; the dialog's only
                    // button just closes it.
                    final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this.activity);

                    builder.setMessage(R.string.login_error_credentials)
                            .setTitle(R.string.login_error_title)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }

            @Override
            public void onFailure(Call<JsonObject> call, Throwable t) {
                dismissProgressDialog();

                // onFailure covers transport errors such as no connectivity, not bad credentials.
                if (offlineSuccessful) {
                    Intent intent = new Intent(LoginActivity.this.activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();

                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this.activity);

                    builder.setMessage(R.string.login_error_network)
                            .setTitle(R.string.login_error_title)
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                    final AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
    }

    /**
     * The keyboard is hidden using the given view's window token; the flags value 0 adds no extra
     * conditions.
     */
    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * The rules are checked in order. The test server clears and disables both options. A checked,
     * supported biometric box forces stay-signed-in on and locks it. Otherwise, each option is
     * enabled only if the device supports it and is cleared if not. For example, with no secure
     * lock screen, both flags are false, so both boxes end up unchecked and disabled.
     */
    public void setButtonState() {
        if (this.useTestServer.isChecked()) {
            this.useBiometric.setChecked(false);
            this.useBiometric.setEnabled(false);
            this.staySignedIn.setChecked(false);
            this.staySignedIn.setEnabled(false);
        } else if (this.useBiometric.isChecked() && LoginActivity.this.supportsUseBiometric) {
            this.staySignedIn.setChecked(true);
            this.staySignedIn.setEnabled(false);
        } else {
            if (!LoginActivity.this.supportsUseBiometric) {
                this.useBiometric.setChecked(false);
            }

            this.useBiometric.setEnabled(LoginActivity.this.supportsUseBiometric);

            if (!LoginActivity.this.supportsStaySignedIn) {
                this.staySignedIn.setChecked(false);
            }

            this.staySignedIn.setEnabled(LoginActivity.this.supportsStaySignedIn);
        }
    }

    private void showProgressDialog() {
        // The dialog is built once and then only shown again, so its settings are applied a single
        // time.
        if(this.pDialog == null) {
            this.pDialog = new ProgressDialog(this.activity);
            this.pDialog.setMessage("Logging In ...");
            this.pDialog.setIndeterminate(false);
            this.pDialog.setCancelable(false);
        }
        this.pDialog.show();
    }

    private void dismissProgressDialog() {
        // Does nothing if the dialog was never created or is already hidden, so every callback and
        // onDestroy can call it.
        if (this.pDialog!= null && this.pDialog.isShowing()) {
            this.pDialog.dismiss();
        }
    }

    /**
     * Creates an AES key inside the AndroidKeyStore provider from the given spec; the alias comes
     * from the spec.
     */
    private void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        keyGenerator.init(keyGenParameterSpec);
        keyGenerator.generateKey();
    }

    private SecretKey getSecretKey() throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, CertificateException, IOException {

        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // An AndroidKeyStore must be loaded with null before use. getKey returns null if no key
        // was stored under the alias.
        keyStore.load(null);
        return ((SecretKey)keyStore.getKey(KEY_NAME, null));
    }

    private Cipher getCipher() throws NoSuchPaddingException, NoSuchAlgorithmException {
        // The transformation must match the block mode and padding in the key spec, AES/CBC/PKCS7,
        // or cipher.init rejects the key.
        return Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/"
            + KeyProperties.ENCRYPTION_PADDING_PKCS7);
    }
}
