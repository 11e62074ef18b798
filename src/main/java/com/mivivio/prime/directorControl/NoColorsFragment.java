package com.mivivio.prime.directorControl;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivivio.prime.R;

/**
 * Shown by ControlFragment in place of the schedule and sliders when the group's lights report no
 * colors.
 */
public class NoColorsFragment extends Fragment {

    public NoColorsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setText(R.string.no_colors);
        return textView;
    }
}
