package com.c2development.uitableview;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;

/**
 * Holder of the plain cell layout cell_generic: icon, label, description, badge and accessory
 * (e.g. a disclosure arrow).
 */
public class GenericViewHolder extends RecyclerView.ViewHolder {
    public ImageView icon;
    public TextView label;
    public TextView description;
    public TextView badge;
    public ImageView accessory;

    public GenericViewHolder(View view) {
        super(view);
        icon = view.findViewById(R.id.icon);
        label = view.findViewById(R.id.label);
        description = view.findViewById(R.id.description);
        badge = view.findViewById(R.id.badge);
        accessory = view.findViewById(R.id.accessory);
    }
}
