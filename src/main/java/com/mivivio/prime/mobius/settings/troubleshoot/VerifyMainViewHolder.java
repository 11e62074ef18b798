/*
 * Holds the views of one device row in the verification list. They are found by id once in the
 * constructor, so VerifySettingsFragment.updateRow can set the name, serial, progress and result
 * icon directly. It extends the expandable list's group holder, so the row can show feature rows
 * beneath it.
 */
package com.mivivio.prime.mobius.settings.troubleshoot;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

public class VerifyMainViewHolder extends GroupViewHolder {

    ProgressBar loadingView;
    ImageView successImage;
    ProgressBar progressView;
    TextView mainLabel;
    TextView descriptionLabel;
    TextView subLabel;
    ImageView openButton;
    ImageView arrow;

    VerifyMainViewHolder(View parent) {
        super(parent);
        successImage = parent.findViewById(R.id.successImage);
        loadingView = parent.findViewById(R.id.loadingView);
        progressView = parent.findViewById(R.id.progressView);
        mainLabel = parent.findViewById(R.id.mainLabel);
        subLabel = parent.findViewById(R.id.subLabel);
        descriptionLabel = parent.findViewById(R.id.descriptionLabel);
        openButton = parent.findViewById(R.id.openButton);
        arrow = parent.findViewById(R.id.arrow);
    }

}
