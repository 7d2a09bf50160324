// Stand-in for MPAndroidChart 2.x's PieChart (the library is not served): a View that draws the
// data set's slices, the values through the formatter, the hole with the centre text, and the legend.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.text.DecimalFormat;
import java.util.List;

public class PieChart extends View {

    /**
     * Fixed here, while the library holds the hole radius, the translucent rim radius and the
     * start angle as settable fields with these values as defaults.
     */
    private static final float HOLE_RADIUS_PERCENT = 50f;
    private static final float TRANSPARENT_CIRCLE_RADIUS_PERCENT = 55f;
    private static final float ROTATION_ANGLE = 270f;

    private PieData mData;
    private final Legend mLegend = new Legend();
    private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    private boolean mUsePercentValues;
    private String mDescription = "Description";
    private CharSequence mCenterText = "";
    private float mCenterTextSizeDp = 12f;
    private int mCenterTextColor = Color.BLACK;

    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mCircleBox = new RectF();

    public PieChart(Context context) {
        super(context);
        init();
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mSlicePaint.setStyle(Paint.Style.FILL);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
        mTextPaint.setTextSize(dp(9f));
    }

    public void setData(PieData data) {
        mData = data;
        invalidate();
    }

    public PieData getData() {
        return mData;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
        invalidate();
    }

    public boolean isUsePercentValuesEnabled() {
        return mUsePercentValues;
    }

    public void setDescription(String desc) {
        mDescription = desc == null ? "" : desc;
        invalidate();
    }

    public void setCenterText(CharSequence text) {
        mCenterText = text == null ? "" : text;
        invalidate();
    }

    public CharSequence getCenterText() {
        return mCenterText;
    }

    /** Size in dp, as in the library. */
    public void setCenterTextSize(float sizeDp) {
        mCenterTextSizeDp = sizeDp;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        mCenterTextColor = color;
        invalidate();
    }

    /** The library animates the slices in; here the chart is simply redrawn. */
    public void animateY(int durationMillis) {
        invalidate();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /**
     * Each pass draws the slices at their full sweep from the current data; unlike the library,
     * this view has no touch handling, so slices are never rotated by dragging or highlighted on
     * tap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float bottomBand = 0f;
        boolean drawLegend = mLegend.isEnabled() && mData != null && mData.getDataSet() != null;
        if (drawLegend || !mDescription.isEmpty()) bottomBand = dp(16f);
        float diameter = Math.min(width, height - bottomBand) - 2 * dp(5f);
        if (diameter <= 0) return;

        float radius = diameter / 2f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + (height - bottomBand) / 2f;
        mCircleBox.set(cx - radius, cy - radius, cx + radius, cy + radius);

        PieDataSet set = mData == null ? null : mData.getDataSet();
        float total = set == null ? 0f : set.getYValueSum();
        if (set != null && total > 0f) {
            List<Entry> entries = set.getYVals();
            // Slices, clockwise from the top.
            float angle = ROTATION_ANGLE;
            for (int i = 0; i < entries.size(); i++) {
                float value = Math.abs(entries.get(i).getVal());
                float sweep = value / total * 360f;
                if (sweep > 0f) {
                    mSlicePaint.setColor(set.getColor(i));
                    canvas.drawArc(mCircleBox, angle, sweep, true, mSlicePaint);
                }
                angle += sweep;
            }
        }

        // The hole with its translucent rim, then the values in the ring and the centre text.
        float holeRadius = radius * HOLE_RADIUS_PERCENT / 100f;
        mSlicePaint.setColor(Color.WHITE);
        mSlicePaint.setAlpha(100);
        canvas.drawCircle(cx, cy, radius * TRANSPARENT_CIRCLE_RADIUS_PERCENT / 100f, mSlicePaint);
        mSlicePaint.setAlpha(255);
        canvas.drawCircle(cx, cy, holeRadius, mSlicePaint);

        if (set != null && total > 0f) {
            drawValues(canvas, set, total, cx, cy, (radius + holeRadius) / 2f);
        }
        drawCenterText(canvas, cx, cy);

        float baseline = getHeight() - getPaddingBottom() - dp(4f);
        if (drawLegend) drawLegend(canvas, set, getPaddingLeft() + dp(5f), baseline);
        if (!mDescription.isEmpty()) {
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - dp(5f), baseline, mTextPaint);
        }
    }

    private void drawValues(Canvas canvas, PieDataSet set, float total, float cx, float cy, float r) {
        ValueFormatter formatter = set.getValueFormatter();
        DecimalFormat fallback = new DecimalFormat("###,###,##0.0");
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        mValuePaint.setColor(set.getValueTextColor());
        float textOffset = (mValuePaint.descent() + mValuePaint.ascent()) / 2f;
        List<Entry> entries = set.getYVals();
        float angle = ROTATION_ANGLE;
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            float sweep = Math.abs(e.getVal()) / total * 360f;
            if (sweep > 0f) {
                float value = mUsePercentValues ? Math.abs(e.getVal()) / total * 100f : e.getVal();
                String text = formatter != null
                        ? formatter.getFormattedValue(value, e, 0, mViewPortHandler)
                        : fallback.format(value);
                double mid = Math.toRadians(angle + sweep / 2f);
                float x = cx + (float) (r * Math.cos(mid));
                float y = cy + (float) (r * Math.sin(mid));
                if (text != null) canvas.drawText(text, x, y - textOffset, mValuePaint);
            }
            angle += sweep;
        }
    }

    private void drawCenterText(Canvas canvas, float cx, float cy) {
        if (mCenterText.length() == 0) return;
        mCenterTextPaint.setTextSize(dp(mCenterTextSizeDp));
        mCenterTextPaint.setColor(mCenterTextColor);
        String[] lines = mCenterText.toString().split("\n", -1);
        float lineHeight = mCenterTextPaint.descent() - mCenterTextPaint.ascent();
        float top = cy - lineHeight * lines.length / 2f - mCenterTextPaint.ascent();
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], cx, top + i * lineHeight, mCenterTextPaint);
        }
    }

    private void drawLegend(Canvas canvas, PieDataSet set, float x, float baseline) {
        List<String> labels = mData.getXVals();
        float box = dp(8f);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        for (int i = 0; i < labels.size(); i++) {
            mSlicePaint.setColor(set.getColor(i));
            canvas.drawRect(x, baseline - box, x + box, baseline, mSlicePaint);
            x += box + dp(3f);
            String label = labels.get(i) == null ? "" : labels.get(i);
            canvas.drawText(label, x, baseline, mTextPaint);
            x += mTextPaint.measureText(label) + dp(8f);
        }
    }
}
