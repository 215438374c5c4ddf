package club.calvavel.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "club.calvavel.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 103;
  public static final String VERSION_NAME = "0.1.3";
  public static final String AHD_CONTRACT_VERSION = "0.1.8";
  public static final String AHD_VERSION = "0.1.3";
  public static final boolean TELEMETRY = true;
  public static final String UPDATE_API = "https://updates.example";
  public static final String UPDATE_CHANNEL = "stable";
  public static final String UPDATE_PUBLIC_KEY = "kXF/h9Bf0iSoad+H54+/KLH7//5+Sc/RWC+oajNzoDg=";
}
