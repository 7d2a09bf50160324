// Stand-in for MPAndroidChart 2.x's Legend (the library is not served): only the on/off switch the
// app uses; PieChart draws the labels with their colours when it is enabled.
package com.github.mikephil.charting.components;

public class Legend {

    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
