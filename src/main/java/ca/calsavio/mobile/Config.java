/*
 * Central source of server endpoints and of the version and update-check bookkeeping for the
 * downloaded web bundle. Two static maps, one for prod and one for test, are filled once when the
 * class loads. Instance methods pick a map from the use-test-server preference, so every URL,
 * preference key and path they derive follows that setting at the moment of the call. The static
 * URL helpers take that choice as an argument instead.
 */
package ca.calsavio.mobile;

import android.content.Context;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class Config {

    public static final long TEST_AUTHORIZATION_MAX_AGE_MS = 604800000; // 7 days (in milliseconds)

    private static final Map<String, String> testCfg = new HashMap<String, String>();
    private static final Map<String, String> prodCfg = new HashMap<String, String>();

    private Context context;
    private AppPreferences prefs;

    /**
     * VERSION is the bundle version shipped with the app. The stored version defaults to it, and
     * the downloaded bundle is used only when the stored version is higher.
     */
    private static final Integer VERSION = 50;
    private static final String  UPDATE_VERSION_FILENAME = "version.json",
                                 UPDATE_DOWNLOAD_FILENAME = "android.zip";

    static {
        // Base URLs can be overridden through the JVM system properties prodServer and testServer,
        // which are read only once during class initialisation.
        String prodServer = System.getProperty("prodServer", "https://mobile.college.example");
        String testServer = System.getProperty("testServer", "https://test.college.example");

        prodCfg.put("id", "PROD");
        prodCfg.put("serviceUrl", prodServer + "/service/");
        prodCfg.put("updateUrl", prodServer + "/mobile-update/");
        prodCfg.put("versionKey", "prod-app-version");
        prodCfg.put("lastUpdateCheckKey", "prod-last-update-check");
        // The interval is in seconds and is stored as text; 86400 means once per day.
        // checkForUpdate parses it on each call.
        prodCfg.put("updateFrequency", "86400");
        prodCfg.put("appPath", "/app/prod");

        testCfg.put("id", "TEST");
        testCfg.put("serviceUrl", testServer + "/service/");
        testCfg.put("updateUrl", testServer + "/mobile-update/");
        testCfg.put("versionKey", "test-app-version");
        testCfg.put("lastUpdateCheckKey", "test-last-update-check");
        testCfg.put("updateFrequency", "3600");        // Once per hour (in seconds)
        testCfg.put("appPath", "/app/test");
    }

    public Config(Context context) {
        this.context = context;
        prefs = new AppPreferences(context);
    }

    public static String getProdServerId() { return prodCfg.get("id"); }
    public static String getTestServerId() { return testCfg.get("id"); }

    public static String getProdServiceUrl() { return prodCfg.get("serviceUrl"); }
    public static String getTestServiceUrl() { return testCfg.get("serviceUrl"); }

    public static String getSecurityUrl(boolean useTestServer) {
        Map<String, String> serviceHash = useTestServer == true ? Config.testCfg : Config.prodCfg;
        return serviceHash.get("serviceUrl").concat("serviceDirectory/security");
    }
    public static String getRegisterDeviceUrl(boolean useTestServer) {
        Map<String, String> serviceHash = useTestServer == true ? Config.testCfg : Config.prodCfg;
        return serviceHash.get("serviceUrl").concat("device/register");
    }
    public static String getForgotPasswordUrl() {
        // This always uses the prod server, whatever the test-server setting.
        return getProdServiceUrl().concat("user/forgotPassword");
    }
    public static String getUnRegisterDeviceUrl(boolean useTestServer) {
        Map<String, String> serviceHash = useTestServer == true ? Config.testCfg : Config.prodCfg;
        return serviceHash.get("serviceUrl").concat("device/unregister");
    }

    private Map<String, String> getServerCfg() {
        // Any id other than the prod id selects the test map.
        return getServerId().equals(getProdServerId()) ? prodCfg : testCfg;
    }

    public String getServerId() { return prefs.getUseTestServer() == true ? Config.getTestServerId() : Config.getProdServerId(); }

    public String getServiceUrl() {
        return getServerCfg().get("serviceUrl");
    }
    public int getVersion() {
        // The key differs per server, so prod and test versions are tracked apart. An unset key
        // returns VERSION.
        return prefs.getInt(getServerCfg().get("versionKey"), VERSION);
    }

    public void setVersion(int version) {
        prefs.putInt(getServerCfg().get("versionKey"), version);
        // Recording a new version also stamps the check time, so the next checkForUpdate waits a
        // full interval.
        resetUpdateCheck();
    }

    public boolean useDownloadedVersion() {
        return getVersion() > VERSION;
    }

    /**
     * Example: prod, with the last check 90,000 s ago, gives 90000 > 86400, which is true. A
     * server never checked falls back to the epoch and is due at once. Exactly equal is not due.
     */
    public boolean checkForUpdate() {
        Map<String, String> serverCfg = getServerCfg();
        Date lastDate = prefs.getDate(serverCfg.get("lastUpdateCheckKey"), new Date(0));
        Date now = new Date();
        long ms = now.getTime() - lastDate.getTime();
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms);
        return seconds > Double.parseDouble(serverCfg.get("updateFrequency"));
    }
    public void resetUpdateCheck() { prefs.putDate(getServerCfg().get("lastUpdateCheckKey"), new Date()); }

    public String getVersionUrl() {
        return getServerCfg().get("updateUrl").concat(UPDATE_VERSION_FILENAME);
    }
    public boolean isNewVersion(int version) {
        return version > getVersion();
    }

    public String getDownloadUrl() {
        return getServerCfg().get("updateUrl").concat(UPDATE_DOWNLOAD_FILENAME);
    }

    /**
     * The path is the app-specific external files directory followed by appPath, so prod and test
     * bundles sit in separate folders.
     */
    public String getDownloadPath() { return context.getExternalFilesDir(null) + getServerCfg().get("appPath"); }
    /**
     * The server id is passed to the page as a query parameter so the page knows which server it
     * serves.
     */
    public String getBundledUrl()   { return "file:///android_asset/index.html?server=" + getServerCfg().get("id"); }

    public String getDownloadedIndexPath() {
        File dirPath = new File(getDownloadPath());
        return dirPath.getAbsolutePath() + "/index.html";
    }
    public String getDownloadedIndexUrl() {
        return "file:///" + getDownloadedIndexPath() + "?server=" + getServerCfg().get("id");
    }

    public String getWebCacheVersionUrl(String name) {
        // The name is appended as given, with no URL encoding.
        return getServiceUrl() + "webCache/getCurrentVersion?name=" + name;
    }

    public String getWebCacheDownloadUrl(String name) {
        return getServiceUrl() + "webCache/download?name=" + name;
    }

    public static String getHelpUrl() {
        return "https://www.college.example/current-students/technical-support/";
    }

}
