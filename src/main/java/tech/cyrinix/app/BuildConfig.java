package tech.cyrinix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "tech.cyrinix.app";

  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 15;

  public static final String VERSION_NAME = "1.0.4";

  public static final String APP_VERSION_NAME = "1.0.4";

  public static final int APP_VERSION_CODE = 15;

  public static final boolean IS_RELEASE_BUILD = true;

  public static final String TMDB_API_KEY = "";

  public static final String CYRINIX_API_URL = "https://api.videoapp.example";
}
