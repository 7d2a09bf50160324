// Stand-in for MPAndroidChart 2.x's PieDataSet (the library is not served): the slices' values,
// colours, value text size and value formatter, as HomeActivity sets them.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public class PieDataSet {

    private final List<Entry> mYVals;
    private final String mLabel;
    /** Colour values (not resource ids); slices cycle through them. */
    private int[] mColors = new int[] {0xFF8CEAFF};
    private float mValueTextSizeDp = 17f;
    private int mValueTextColor = 0xFFFFFFFF;
    private ValueFormatter mValueFormatter;

    public PieDataSet(List<Entry> yVals, String label) {
        mYVals = yVals == null ? new ArrayList<Entry>() : yVals;
        mLabel = label;
    }

    public List<Entry> getYVals() {
        return mYVals;
    }

    public int getEntryCount() {
        return mYVals.size();
    }

    public String getLabel() {
        return mLabel;
    }

    public float getYValueSum() {
        float sum = 0f;
        for (Entry e : mYVals) {
            if (e != null) sum += Math.abs(e.getVal());
        }
        return sum;
    }

    /** Sets the slice colours as colour values, e.g. from Resources.getIntArray. */
    public void setColors(int[] colors) {
        if (colors != null && colors.length > 0) mColors = colors.clone();
    }

    public int[] getColors() {
        return mColors.clone();
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setValueFormatter(ValueFormatter f) {
        mValueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        return mValueFormatter;
    }

    /** Size in dp, as in the library. */
    public void setValueTextSize(float size) {
        mValueTextSizeDp = size;
    }

    public float getValueTextSize() {
        return mValueTextSizeDp;
    }

    public void setValueTextColor(int color) {
        mValueTextColor = color;
    }

    public int getValueTextColor() {
        return mValueTextColor;
    }
}
