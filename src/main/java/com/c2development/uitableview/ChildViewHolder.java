package com.c2development.uitableview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Base of the holders a delegate returns for child rows.
 */
public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
