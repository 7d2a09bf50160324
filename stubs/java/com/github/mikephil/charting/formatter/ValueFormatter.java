// Stand-in for MPAndroidChart 2.x's ValueFormatter (the library is not served): the 2.1/2.2 form of
// the interface that formats each drawn value.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ViewPortHandler;

public interface ValueFormatter {

    /**
     * Returns the text drawn for a value: the entry's value, or its percent share of the total when
     * the chart uses percent values.
     */
    String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler);
}
