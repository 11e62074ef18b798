/*
 * Looks up one row's label text view and seek bar once from the item view, so a RecyclerView
 * adapter can reuse them when binding rows.
 */
package com.mivivio.prime.mobius.lighting;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;

public class SliderViewHolder extends RecyclerView.ViewHolder {
    public TextView label;
    public SeekBar slider;

    public SliderViewHolder (View itemView) {
        super(itemView);

        this.label = itemView.findViewById(R.id.valueLabel);
        this.slider = itemView.findViewById(R.id.slider);
    }
}
