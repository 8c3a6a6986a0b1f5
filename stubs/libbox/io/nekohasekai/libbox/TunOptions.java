// Stand-in for sing-box libbox (io.nekohasekai.libbox), whose Android-only native engine cannot load here.
// The tun inbound's MTU and addresses, as the engine hands them to PlatformInterface.openTun.
package io.nekohasekai.libbox;

import java.util.List;

public class TunOptions {
    private final int mtu;
    private final List<RoutePrefix> inet4;
    private final List<RoutePrefix> inet6;

    TunOptions(int mtu, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        this.mtu = mtu;
        this.inet4 = inet4;
        this.inet6 = inet6;
    }

    public int getMTU() { return mtu; }
    public RoutePrefixIterator getInet4Address() { return iterator(inet4); }
    public RoutePrefixIterator getInet6Address() { return iterator(inet6); }

    private static RoutePrefixIterator iterator(List<RoutePrefix> values) {
        java.util.Iterator<RoutePrefix> items = values.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return items.hasNext(); }
            public RoutePrefix next() { return items.next(); }
        };
    }
}
