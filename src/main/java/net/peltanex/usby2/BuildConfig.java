package net.peltanex.usby2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "net.peltanex.usby2";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 740176;
  public static final String VERSION_NAME = "28feb2022";
  // Fields from build type: release
  public static final String PA_AP_URL = "https://play.google.com/store/apps/details?id=net.peltanex.usby1";
  public static final String SELLER = "0";
  public static final int pa_ap = 0;
}
