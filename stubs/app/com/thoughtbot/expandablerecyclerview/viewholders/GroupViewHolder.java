/*
 * Stand-in, not the library: the served expandable-list library is built on the old support
 * RecyclerView, whose holders don't fit androidx's. The troubleshoot rows use this class only as a
 * row holder, so it is one over androidx's RecyclerView.
 */
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GroupViewHolder extends RecyclerView.ViewHolder {
    public GroupViewHolder(View itemView) {
        super(itemView);
    }
}
