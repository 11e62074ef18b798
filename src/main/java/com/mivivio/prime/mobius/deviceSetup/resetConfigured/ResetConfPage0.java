/*
 * First step of the dialog. It shows the device's image, manufacturer, short model name and
 * upper-cased serial number. Its two buttons record the user's choice in the parent dialog's reset
 * flag and then advance to the next step.
 */
package com.mivivio.prime.mobius.deviceSetup.resetConfigured;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mivivio.prime.R;

public class ResetConfPage0 extends ResetConfPage{

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_reset_conf_0, container, false);
        Button resetButton = view.findViewById(R.id.resetButton);
        resetButton.setOnClickListener(v -> resetPressed());

        Button addButton = view.findViewById(R.id.addButton);
        addButton.setOnClickListener(v -> addConfigured());

        ImageView productImage = view.findViewById(R.id.productImage);
        TextView manufacturerLabel = view.findViewById(R.id.manufacturerLabel);
        TextView serialLabel = view.findViewById(R.id.serialLabel);
        TextView productLabel = view.findViewById(R.id.productLabel);

        // delegate is already set here because onAttach runs before onCreateView.
        delegate.getDevice().model.setImageResource(productImage);
        manufacturerLabel.setText(delegate.getDevice().model.getManufacturer());
        productLabel.setText(delegate.getDevice().model.getShortName());
        serialLabel.setText(delegate.getDevice().serialNumber.toUpperCase());
        return view;
    }

    private void resetPressed() {
        // A true reset flag makes later steps show the resetting text and pass reset mode to the
        // configured-device process; addConfigured stores false instead.
        delegate.reset = true;
        delegate.next();
    }

    private void addConfigured() {
        delegate.reset = false;
        delegate.next();
    }

    @Override
    public int getIndex() {
        return 0;
    }
}
