// Stand-in for sing-box libbox (io.nekohasekai.libbox), whose Android-only native engine cannot load here.
// The callbacks through which the engine asks the app for the TUN, sockets and the network.
package io.nekohasekai.libbox;

public interface PlatformInterface {
    boolean usePlatformAutoDetectInterfaceControl();
    void autoDetectInterfaceControl(int fd) throws Exception;
    int openTun(TunOptions options) throws Exception;
    boolean useProcFS();
    int findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort, String destinationAddress, int destinationPort) throws Exception;
    String packageNameByUid(int uid) throws Exception;
    int uidByPackageName(String packageName) throws Exception;
    void writeLog(String message);
    LocalDNSTransport localDNSTransport();
    StringIterator systemCertificates();
    void clearDNSCache();
    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
    NetworkInterfaceIterator getInterfaces() throws Exception;
    boolean underNetworkExtension();
    boolean includeAllNetworks();
    WIFIState readWIFIState();
    void sendNotification(Notification notification) throws Exception;
}
