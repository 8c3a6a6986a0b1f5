// Stand-in for sing-box libbox (io.nekohasekai.libbox), whose Android-only native engine cannot load here.
package io.nekohasekai.libbox;

public interface RoutePrefixIterator {
    boolean hasNext();
    RoutePrefix next();
}
