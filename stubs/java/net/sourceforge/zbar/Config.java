// Stand-in for ZBar's Java Config (its native library can't load on the JVM): the setting ids the
// app passes to ImageScanner.setConfig.
package net.sourceforge.zbar;

public class Config {

    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;

    private Config() {
    }
}
