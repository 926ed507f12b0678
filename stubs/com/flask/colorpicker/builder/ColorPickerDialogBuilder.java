// Stand-in for the colour picker library's dialog builder (not served here). The dialog shows the
// title and `density` swatches in rows: the initial colour first, then a spread of hues. Tapping a
// swatch selects it (dark border) and tells the colour-selected listener; OK hands the selected
// colour to its listener, Cancel calls its own.
package com.flask.colorpicker.builder;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;

/**
 * Builds an AlertDialog of swatches in rows of six, where the library draws a colour wheel. Swatch
 * 0 is the initial colour, and the rest are full hues spread over the circle; density 10 gives
 * hues 0, 40, … 320. Tapping a swatch marks and reports it, and OK passes the selected colour and
 * all swatch colours to its listener.
 */
public class ColorPickerDialogBuilder {

    private static final int PER_ROW = 6;

    private final Context context;
    private String title;
    private int initialColor = Color.WHITE;
    private int density = 10;
    private OnColorSelectedListener selectedListener;
    private String okText;
    private ColorPickerClickListener okListener;
    private String cancelText;
    private DialogInterface.OnClickListener cancelListener;

    private Integer[] colors;
    private View[] swatches;
    private int selected;

    private ColorPickerDialogBuilder(Context context) {
        this.context = context;
    }

    public static ColorPickerDialogBuilder with(Context context) {
        return new ColorPickerDialogBuilder(context);
    }

    public ColorPickerDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ColorPickerDialogBuilder initialColor(int initialColor) {
        this.initialColor = initialColor;
        return this;
    }

    /**
     * The wheel type is ignored in this stub, unlike the library, where it chooses how the colour
     * wheel is drawn.
     */
    public ColorPickerDialogBuilder wheelType(ColorPickerView.WHEEL_TYPE wheelType) {
        return this;
    }

    public ColorPickerDialogBuilder density(int density) {
        this.density = density;
        return this;
    }

    public ColorPickerDialogBuilder setOnColorSelectedListener(OnColorSelectedListener listener) {
        this.selectedListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setPositiveButton(String text, ColorPickerClickListener listener) {
        this.okText = text;
        this.okListener = listener;
        return this;
    }

    public ColorPickerDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
        this.cancelText = text;
        this.cancelListener = listener;
        return this;
    }

    public AlertDialog build() {
        colors = new Integer[Math.max(density, 1)];
        colors[0] = initialColor;
        for (int i = 1; i < colors.length; i++) {
            colors[i] = Color.HSVToColor(new float[]{360f * (i - 1) / (colors.length - 1), 1f, 1f});
        }
        int size = (int) (36 * context.getResources().getDisplayMetrics().density);
        LinearLayout grid = new LinearLayout(context);
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setPadding(size / 2, size / 2, size / 2, size / 2);
        swatches = new View[colors.length];
        LinearLayout row = null;
        for (int i = 0; i < colors.length; i++) {
            if (i % PER_ROW == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            final int index = i;
            swatches[i] = new View(context);
            swatches[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    select(index);
                    if (selectedListener != null) {
                        selectedListener.onColorSelected(colors[index]);
                    }
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 8, size / 8, size / 8, size / 8);
            row.addView(swatches[i], lp);
        }
        select(0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setView(grid);
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (okListener != null) {
                    okListener.onClick(dialog, colors[selected], colors);
                }
            }
        });
        builder.setNegativeButton(cancelText, cancelListener);
        return builder.create();
    }

    private void select(int index) {
        selected = index;
        float dp = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < swatches.length; i++) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setColor(colors[i]);
            // A thin grey edge keeps a white swatch visible; the selected one gets a thick dark edge.
            swatch.setStroke((int) ((i == index ? 4 : 1) * dp), i == index ? 0xFF222222 : Color.LTGRAY);
            swatches[i].setBackground(swatch);
        }
    }
}
