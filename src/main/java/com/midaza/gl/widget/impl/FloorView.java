/*
 * Builds a vertical column of fixed-size text rows, one per floor model, and recolours the rows
 * whenever the floor list or the current floor changes. Each row carries its full floor id as its
 * tag. A click reports both the floor that is current at click time and the clicked id to whatever
 * listener is set then, so the listener may be set before or after the rows are built.
 * setFloorModels and refresh both end in highlight, so either call order leaves the right row
 * marked.
 */
package com.midaza.gl.widget.impl;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midaza.gl.data.model.FloorDataModel;
import com.midaza.gl.util.BitmapDecoder;
import com.midaza.gl.widget.IFloorView;

import java.util.List;

/**
 * One row per floor, in list order, labelled with the floor id less its 6-character building
 * prefix ("0A2L01F01" shows "F01"). The current floor is highlighted.
 */
public class FloorView extends LinearLayout implements IFloorView {
    private OnItemClickListener listener;
    private String currentFloorId;

    public FloorView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.WHITE);
    }

    @Override
    public void setFloorModels(List<FloorDataModel> floorModels) {
        removeAllViews();
        // Every row is a 36 dp square, converted to pixels once per rebuild.
        int size = BitmapDecoder.dp2px(getContext(), 36.0f);
        for (FloorDataModel model : floorModels) {
            final String floorId = model.getFloorId();
            TextView item = new TextView(getContext());
            item.setTag(floorId);
            // An id shorter than six characters makes substring throw, and the rebuild stops
            // partway.
            item.setText(floorId.substring(6));
            item.setGravity(Gravity.CENTER);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // currentFloorId is read at click time, so it reflects later refresh
                        // calls. It is null until the first refresh.
                        listener.onItemClick(currentFloorId, floorId);
                    }
                }
            });
            addView(item, new LayoutParams(size, size));
        }
        highlight();
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void refresh(String floorId) {
        currentFloorId = floorId;
        highlight();
    }

    private void highlight() {
        for (int i = 0; i < getChildCount(); i++) {
            TextView item = (TextView) getChildAt(i);
            // With currentFloorId null, no tag matches, so every row stays white.
            boolean current = item.getTag().equals(currentFloorId);
            item.setBackgroundColor(current ? Color.rgb(0x33, 0x88, 0xEE) : Color.WHITE);
            item.setTextColor(current ? Color.WHITE : Color.DKGRAY);
        }
    }
}
