package eu.caldevex.digame;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "eu.caldevex.digame";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 32;
    public static final String VERSION_NAME = "0.7.0-beta.7";
    public static final String[] DIGAME_UPDATE_ORIGINS = {"https://updates.example", "https://updates-mirror.example"};
}
