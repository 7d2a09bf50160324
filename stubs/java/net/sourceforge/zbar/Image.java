// Stand-in for ZBar's Java Image (its native library can't load on the JVM): a frame's size, its
// fourcc format ("Y800"/"GREY": one luminance byte per pixel) and its data.
package net.sourceforge.zbar;

public class Image {

    private final int mWidth;
    private final int mHeight;
    private final String mFormat;
    private byte[] mData;

    public Image(int width, int height, String format) {
        mWidth = width;
        mHeight = height;
        mFormat = format;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getFormat() {
        return mFormat;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public byte[] getData() {
        return mData;
    }
}
