// Stand-in for sing-box libbox (io.nekohasekai.libbox), whose Android-only native engine cannot load here.
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();
    boolean hasNext();
    String next();
}
