package com.midaza.gl.widget;

import com.midaza.gl.data.model.FloorDataModel;

import java.util.List;

/**
 * Floor picker. Implementers are Views.
 */
public interface IFloorView {
    void setFloorModels(List<FloorDataModel> floorModels);

    void setOnItemClickListener(OnItemClickListener listener);

    /**
     * Marks the floor as the current one.
     */
    void refresh(String floorId);

    interface OnItemClickListener {
        void onItemClick(String currentFloorId, String floorId);
    }
}
