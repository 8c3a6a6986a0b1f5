// Stand-in for sing-box libbox (io.nekohasekai.libbox), whose Android-only native engine cannot load here.
package io.nekohasekai.libbox;

public class NetworkInterface {
    public String name;
    public int index;
    public int mtu;
    public int flags;
    public StringIterator addresses;
    public StringIterator dnsServer;
    public int type;
    public boolean metered;
}
