/*
 * Draws a 3x3 grid of dots in the largest square centred in the view and records a touch path over
 * them. Down and move events add each dot whose centre lies within a third of a cell of the
 * finger, once only, in the order reached. onDraw joins the chosen dots and ends the line at the
 * finger. ACTION_UP turns the list into digits, clears it and passes a non-empty result to the
 * callback, while ACTION_CANCEL drops it unsent.
 */
package com.pelbelia.racecar.lockscreen.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 pattern pad. A touch joins the dots it passes over, each once; on release the callback
 * gets one character per dot in order ('1' top left to '9' bottom right) and the pad clears.
 */
public class Lock9View extends View {

    public interface PatternCallback {
        void onPatternDrawn(String pattern);
    }

    private PatternCallback callBack;
    /**
     * Dot indices 0 to 8, in the order hit; no index appears twice.
     */
    private final List<Integer> selectedDots = new ArrayList<>();
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Last touch position, where the trailing line ends.
     */
    private float touchX, touchY;

    public Lock9View(Context context) {
        this(context, null);
    }

    public Lock9View(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(Color.WHITE);
        selectedPaint.setColor(Color.parseColor("#4CAF50"));
        selectedPaint.setStrokeWidth(8);
    }

    public void setCallBack(PatternCallback callBack) {
        this.callBack = callBack;
    }

    private float cellSize() {
        // Side of one cell: e.g. a 900x1200 view gives 300, so the grid is 900 square.
        return Math.min(getWidth(), getHeight()) / 3f;
    }

    // The 3x3 square is centred in the view.
    private float dotX(int dot) {
        // Continuing 900x1200: dot 4 (column 1) sits at x = (900 - 900) / 2 + 300 * 1.5 = 450.
        return (getWidth() - 3 * cellSize()) / 2 + cellSize() * (dot % 3 + 0.5f);
    }

    private float dotY(int dot) {
        // Dot 4 (row 1) sits at y = (1200 - 900) / 2 + 300 * 1.5 = 600.
        return (getHeight() - 3 * cellSize()) / 2 + cellSize() * (dot / 3 + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // An eighth of a cell, e.g. 37.5 pixels for 300-pixel cells.
        float radius = cellSize() / 8;
        for (int i = 0; i < selectedDots.size(); i++) {
            int dot = selectedDots.get(i);
            // The last dot's line runs to the finger and earlier ones run to the next dot; after
            // release the list is empty, so no lines remain.
            float endX = touchX, endY = touchY;
            if (i + 1 < selectedDots.size()) {
                endX = dotX(selectedDots.get(i + 1));
                endY = dotY(selectedDots.get(i + 1));
            }
            canvas.drawLine(dotX(dot), dotY(dot), endX, endY, selectedPaint);
        }
        for (int dot = 0; dot < 9; dot++) {
            canvas.drawCircle(dotX(dot), dotY(dot), radius, selectedDots.contains(dot) ? selectedPaint : dotPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A dot is hit within a third of a cell from its centre.
                for (int dot = 0; dot < 9; dot++) {
                    if (!selectedDots.contains(dot)
                            && Math.hypot(touchX - dotX(dot), touchY - dotY(dot)) < cellSize() / 3) {
                        selectedDots.add(dot);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                StringBuilder pattern = new StringBuilder();
                for (int dot : selectedDots) {
                    // Index plus one: dots 0, 1, 2, 5 give "1236".
                    pattern.append(dot + 1);
                }
                selectedDots.clear();
                // A touch that hit no dot sends nothing.
                if (pattern.length() > 0 && callBack != null) {
                    callBack.onPatternDrawn(pattern.toString());
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                selectedDots.clear();
                break;
        }
        invalidate();
        // Consumes every event so the view keeps receiving the moves and the release of its
        // gesture.
        return true;
    }
}
