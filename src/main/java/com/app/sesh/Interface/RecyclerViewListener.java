/*
 * Item-click callback giving the clicked view, its position and its MyDataModel.
 */
package com.app.sesh.Interface;

import android.view.View;

import com.app.sesh.utils.MyDataModel;

public interface RecyclerViewListener {
    void onItemClick(View view, int position, MyDataModel dataModel);
}
