package app.zallenix;

/**
 * Автоматически генерируемый класс с информацией о сборке.
 * НЕ РЕДАКТИРОВАТЬ ВРУЧНУЮ — регенерируется при каждом билде.
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "app.zallenix";
    public static final String BUILD_TYPE = "debug";
    public static final String VERSION_NAME = "0.9.0";
    public static final int VERSION_CODE = 24;
}
