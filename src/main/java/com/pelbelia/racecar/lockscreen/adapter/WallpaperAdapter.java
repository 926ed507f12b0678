/*
 * Supplies grid cells for an array of drawable resource ids. Each cell is an ImageView built once
 * with fixed width x height layout params and centre-crop scaling, then given a new image each
 * time it is bound. LockStyleAdapter extends this class and changes the scaling and background of
 * the same views.
 */
package com.pelbelia.racecar.lockscreen.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

/**
 * Grid cells of the given drawables, each an ImageView of width x height pixels.
 */
public class WallpaperAdapter extends BaseAdapter {

    protected Context context;
    protected Integer[] imageIds;
    protected int width;
    protected int height;

    public WallpaperAdapter(Context context, Integer[] imageIds, int width, int height) {
        this.context = context;
        this.imageIds = imageIds;
        this.width = width;
        this.height = height;
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed resource id, so callers receive an Integer.
        return imageIds[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is one this adapter built, so the cast holds and it keeps its size and
        // scale type; only the image changes.
        ImageView imageView = (ImageView) convertView;
        if (imageView == null) {
            imageView = new ImageView(context);
            // AbsListView.LayoutParams, because the cells sit in a grid, which is an AbsListView.
            imageView.setLayoutParams(new AbsListView.LayoutParams(width, height));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        imageView.setImageResource(imageIds[position]);
        return imageView;
    }
}
