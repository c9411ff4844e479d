package in.renbetix.portfolio_tracker_sdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "in.renbetix.portfolio_tracker_sdk";
  public static final String BUILD_TYPE = "release";
  public static final String SDK_VERSION = "0.2.5";
  public static final String SENTRY_DSN = "";
}
