package ca.calsavio.mobile;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "ca.calsavio.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "6.3.0";
  public static final int VERSION_CODE = 617;
}
