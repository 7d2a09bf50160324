// Stand-in for MPAndroidChart 2.x's PieData (the library is not served): the x labels and the one
// data set of a pie chart.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class PieData {

    private final List<String> mXVals;
    private final PieDataSet mDataSet;

    public PieData(List<String> xVals, PieDataSet dataSet) {
        mXVals = xVals == null ? new ArrayList<String>() : xVals;
        mDataSet = dataSet;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    public PieDataSet getDataSet() {
        return mDataSet;
    }

    public float getYValueSum() {
        return mDataSet == null ? 0f : mDataSet.getYValueSum();
    }

    /** Sets the value text size (dp) of the data set, as the library does for all its sets. */
    public void setValueTextSize(float size) {
        if (mDataSet != null) mDataSet.setValueTextSize(size);
    }
}
