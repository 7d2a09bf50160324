package com.brisara.forlog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SimpleDrawingView extends View {
    private final int paintColor = Color.BLACK;
    private Path path;
    private Paint drawPaint;

    /**
     * Starts at 0 and only ever becomes 1; nothing in this class resets it or clears the path.
     */
    public int disegnato=0;
    public void Disegno() {disegnato = 1;}

    // Inizializza il tracciato e il pennello
    public SimpleDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        path = new Path();
        setFocusableInTouchMode(true);
        setupPaint();
    }

    // Imposta il pennello
    private void setupPaint() {
        drawPaint = new Paint();
        drawPaint.setColor(paintColor);
        drawPaint.setAntiAlias(true);
        drawPaint.setStrokeWidth(5);
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(path, drawPaint);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float pointX = event.getX();
        float pointY = event.getY();
        // Controlla l'azione ricevuta
        boolean ret = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A down with no move adds no visible segment, because only lineTo draws.
                path.moveTo(pointX, pointY);
                Disegno();
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(pointX, pointY);

                Disegno();
                //ridisegna
                postInvalidate();
                break;
            // Returning false for other actions, such as lifting the finger, reports them as not
            // handled; the stroke already in the path is kept.
            default:
                ret = false;
        }
        return ret;
    }
}
