// Stand-in for ZBar's Java ImageScanner (its native library can't load on the JVM): decodes the
// frame's luminance plane with ZXing (every 1D/2D format, TRY_HARDER), as found and also turned 90°.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImageScanner {

    private final MultiFormatReader mReader = new MultiFormatReader();
    /** Settings are kept but not needed by ZXing, which scans every line it must. */
    private final Map<String, Integer> mConfig = new HashMap<String, Integer>();
    private SymbolSet mResults = new SymbolSet(Collections.<Symbol>emptyList());

    public ImageScanner() {
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        mReader.setHints(hints);
    }

    public void setConfig(int symbology, int config, int value) {
        mConfig.put(symbology + ":" + config, value);
    }

    /** Returns the number of symbols found (0 or 1); getResults() then holds them. */
    public int scanImage(Image image) {
        List<Symbol> found = new ArrayList<Symbol>();
        byte[] data = image.getData();
        int w = image.getWidth();
        int h = image.getHeight();
        String format = image.getFormat();
        boolean grey = "Y800".equals(format) || "GREY".equals(format);
        if (grey && data != null && w > 0 && h > 0 && data.length >= w * h) {
            Result result = decode(data, w, h);
            if (result == null) {
                // ZBar scans columns as well as rows: also try the frame turned by 90 degrees.
                byte[] turned = new byte[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        turned[x * h + (h - 1 - y)] = data[y * w + x];
                    }
                }
                result = decode(turned, h, w);
            }
            if (result != null && result.getText() != null) found.add(new Symbol(result.getText()));
        }
        mResults = new SymbolSet(found);
        return found.size();
    }

    public SymbolSet getResults() {
        return mResults;
    }

    private Result decode(byte[] luminance, int width, int height) {
        PlanarYUVLuminanceSource source =
                new PlanarYUVLuminanceSource(luminance, width, height, 0, 0, width, height, false);
        try {
            return mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // NotFoundException (nothing there), or a code that did not read cleanly.
            return null;
        } finally {
            mReader.reset();
        }
    }
}
