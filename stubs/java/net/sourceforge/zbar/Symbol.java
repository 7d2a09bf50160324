// Stand-in for ZBar's Java Symbol (its native library can't load on the JVM): one decoded code's text.
package net.sourceforge.zbar;

public class Symbol {

    private final String mData;

    Symbol(String data) {
        mData = data;
    }

    public String getData() {
        return mData;
    }
}
