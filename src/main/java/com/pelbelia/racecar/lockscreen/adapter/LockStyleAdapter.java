package com.pelbelia.racecar.lockscreen.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * The lock style grid's cells: the wallpaper grid's, with the selected one framed in a coloured
 * border.
 */
public class LockStyleAdapter extends WallpaperAdapter {

    /**
     * -1 matches no position, so no cell is framed until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public LockStyleAdapter(Context context, Integer[] imageIds, int width, int height) {
        super(context, imageIds, width, height);
    }

    /**
     * Only stores the position; the grid shows the new frame after its cells are next rebuilt.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView view = (ImageView) super.getView(position, convertView, parent);
        // Styles are shown whole, not cropped like wallpapers.
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Cells are reused, so the unselected ones are reset too.
        if (position == selectedPosition) {
            view.setBackgroundColor(Color.parseColor("#FF9800"));
            // The 8-pixel padding lets the background show as an 8-pixel frame around the image.
            view.setPadding(8, 8, 8, 8);
        } else {
            view.setBackgroundColor(Color.TRANSPARENT);
            view.setPadding(0, 0, 0, 0);
        }
        return view;
    }
}
