// Stand-in for MPAndroidChart 2.x's ViewPortHandler (the library is not served): only the type that
// ValueFormatter.getFormattedValue names; this pie chart has no zoom or viewport to describe.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
