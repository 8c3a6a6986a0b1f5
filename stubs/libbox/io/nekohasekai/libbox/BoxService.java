// Stand-in for sing-box libbox (io.nekohasekai.libbox), whose Android-only native engine cannot load here.
// Reads the configuration that the app builds: opens the TUN of the "tun" inbound through the
// platform, starts its network monitor, and serves the "health" socks inbound as a SOCKS5 server
// that relays straight to the destination.
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class BoxService {
    private final JSONObject config;
    private final PlatformInterface platform;
    private final InterfaceUpdateListener monitor = (name, index, expensive, constrained) -> { };
    private Socks5Server health;

    BoxService(String configContent, PlatformInterface platform) throws Exception {
        this.config = new JSONObject(configContent);
        this.platform = platform;
    }

    public void start() throws Exception {
        JSONArray inbounds = config.getJSONArray("inbounds");
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.getString("type").equals("tun")) openTun(inbound);
        }
        platform.startDefaultInterfaceMonitor(monitor);
        for (int i = 0; i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.getJSONObject(i);
            if (inbound.getString("type").equals("socks") && inbound.getString("tag").equals("health")) {
                health = new Socks5Server(
                    new InetSocketAddress(inbound.getString("listen"), inbound.getInt("listen_port")),
                    "inbound/socks[health]",
                    platform::writeLog
                );
            }
        }
    }

    private void openTun(JSONObject inbound) throws Exception {
        List<RoutePrefix> inet4 = new ArrayList<>();
        List<RoutePrefix> inet6 = new ArrayList<>();
        JSONArray addresses = inbound.getJSONArray("address");
        for (int i = 0; i < addresses.length(); i++) {
            String[] parts = addresses.getString(i).split("/");
            RoutePrefix prefix = new RoutePrefix(parts[0], Integer.parseInt(parts[1]));
            (parts[0].contains(":") ? inet6 : inet4).add(prefix);
        }
        platform.openTun(new TunOptions(inbound.getInt("mtu"), inet4, inet6));
    }

    public void close() throws Exception {
        if (health != null) health.close();
        health = null;
        platform.closeDefaultInterfaceMonitor(monitor);
    }
}
