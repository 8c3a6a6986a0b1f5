// Stand-in for sing-box libbox (io.nekohasekai.libbox), whose Android-only native engine cannot load here.
package io.nekohasekai.libbox;

public final class Libbox {
    private Libbox() {}

    public static void setup(SetupOptions options) throws Exception {
        new java.io.File(options.basePath).mkdirs();
        new java.io.File(options.tempPath).mkdirs();
    }

    public static BoxService newService(String configContent, PlatformInterface platform) throws Exception {
        return new BoxService(configContent, platform);
    }
}
