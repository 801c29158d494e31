package gr.garlanix.signage.player;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "gr.garlanix.signage.player";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "0.4.23";
  public static final int VERSION_CODE = 27;
  public static final String DEFAULT_PLAYER_URL = "https://api.player-backend.example";
}
