/*
 * Bottom sheet that hosts the four steps of resetting or adding a configured device and holds the
 * state they share: device, tank name, reset flag and PIN. Steps call next to show the page after
 * currentPage, and call close to end the flow. close disconnects as needed, deactivates and
 * cancels every page, dismisses the sheet and reports to the Listener. The shared state and
 * current page survive recreation through the saved instance state.
 */
package com.mivivio.prime.mobius.deviceSetup.resetConfigured;

import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mivivio.prime.R;
import com.c2.comm.Comm;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class ResetConfiguredDialog extends BottomSheetDialogFragment {
    private Listener mListener;
    private final static String KEY_TANK_NAME = "TANK_NAME";
    private final static String KEY_DEVICE = "DEVICE";
    private final static String KEY_RESET = "RESET";
    private final static String KEY_PIN = "PIN";
    private final static String KEY_PAGE = "PAGE";

    private TDevice device;
    public String tankName = "";
    /**
     * True until the first step's add button sets it false; later steps read it to choose reset or
     * add.
     */
    public boolean reset = true;
    /**
     * -1 until the second step stores a PIN read from the device; the PIN step compares the user's
     * input against it.
     */
    public short pin = -1;

    /**
     * -1 means no page has been shown yet, which makes onResume show page 0.
     */
    private int currentPage = -1;
    /**
     * Pages are added in index order 0 to 3, so each page's getIndex equals its position and
     * goToPage can fetch pages.get(currentPage).
     */
    private final List<ResetConfPage> pages = new List<>();

    public interface Listener {
        void callback(TDevice device, boolean isSuccess, boolean reset);
    }

    public static ResetConfiguredDialog create(String tankName, TDevice device) {
        ResetConfiguredDialog dialog = new ResetConfiguredDialog();

        Bundle args = new Bundle();
        // The device is stored as JSON text through the shared Gson instance. Reset and PIN are
        // not set here, so their defaults apply on first show.
        args.putString(KEY_DEVICE, TankList.getGson().toJson(device));
        args.putString(KEY_TANK_NAME, tankName);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(savedInstanceState != null)
            currentPage = savedInstanceState.getInt(KEY_PAGE, -1);

        // restoredOr reuses a fragment that the child manager recreated under the tag page_N, so
        // after a configuration change the list holds the attached instances.
        this.pages.add(restoredOr(new ResetConfPage0(), 0));
        this.pages.add(restoredOr(new ResetConfPage1(), 1));
        this.pages.add(restoredOr(new ResetConfPage2(), 2));
        this.pages.add(restoredOr(new ResetConfPage3(), 3));
        // Only the page at the restored index is active; for example, with currentPage 2 only the
        // PIN page may run its process.
        if(savedInstanceState != null)
            pages.each(p -> p.setActive(p.getIndex() == currentPage));
    }

    private ResetConfPage restoredOr(ResetConfPage page, int index) {
        Fragment restored = getChildFragmentManager().findFragmentByTag("page_" + index);
        return restored instanceof ResetConfPage ? (ResetConfPage) restored : page;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_reset_configured, container, false);

        // Load arguments
        Bundle args = getArguments();
        // After recreation the saved state is read instead of the arguments; it carries the same
        // keys plus PIN and reset.
        if(savedInstanceState != null)
            args = savedInstanceState;

        if(args != null) {
            device = TankList.getGson().fromJson(args.getString(KEY_DEVICE), TDevice.class);
            pin = args.getShort(KEY_PIN, (short) -1);
            reset = args.getBoolean(KEY_RESET, true);
            tankName = args.getString(KEY_TANK_NAME, "");
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(currentPage == -1) {
            goToPage(0, false);
        }

        if(getActivity() != null && getDialog() != null) {
            Window window = getDialog().getWindow();
            if (window != null) {
                window.findViewById(R.id.design_bottom_sheet)
                        .setBackgroundResource(android.R.color.transparent);
            }

            // Pixels per dp, so at a density of 2.0 the peek height is 1000 px.
            final float scale = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, this.getResources().getDisplayMetrics());

            View view = this.getDialog().findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(view);

            behavior.setPeekHeight((int) (500 * scale));
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;

            behavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    if (newState == BottomSheetBehavior.STATE_HIDDEN && isVisible()) {
                        ResetConfiguredDialog.this.close(false);
                    }
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {

                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_DEVICE, TankList.getGson().toJson(device));
        outState.putShort(KEY_PIN, pin);
        outState.putBoolean(KEY_RESET, reset);
        outState.putString(KEY_TANK_NAME, tankName);
        outState.putInt(KEY_PAGE, currentPage);
    }

    public void next() {
        // Posted to the UI thread because pages call next from communication callbacks; from page
        // 1 it shows page 2.
        if(this.getActivity() != null) {
            this.getActivity().runOnUiThread(() ->
                    goToPage(currentPage+1, true));
        }
    }

    @Override
    public void onAttachFragment(@NonNull Fragment childFragment) {
        super.onAttachFragment(childFragment);

        // Runs as each page attaches. Because goToPage sets currentPage before committing, the new
        // page becomes active and the others inactive before its onResume starts its process.
        pages.each(p -> p.setActive(p.getIndex() == currentPage));
    }

    private void goToPage(int index, boolean anim) {
        currentPage = index;
        FragmentManager childFragmentManager = this.getChildFragmentManager();
        FragmentTransaction transaction = childFragmentManager.beginTransaction();
        if(anim) transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
        // Each page is added over the previous one and tagged page_N, the tag that restoredOr
        // looks up after recreation.
        transaction.add(R.id.fragment_container, pages.get(currentPage), "page_" + currentPage);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    public void close(boolean isSuccess) {
        if(isSuccess) {
            // After a successful reset the device is disconnected and
            // BluetoothCentral.panIdUpdated is called with 0. A successful add keeps the
            // connection, while failure always disconnects.
            if(reset) {
                Comm.disconnect(device);
                BluetoothCentral.panIdUpdated(device, (short) 0);
            }

            // Pages are deactivated before cancel and dismiss, so late callbacks and pending close
            // timers in the steps do nothing.
            pages.each(page -> page.active = false);
            pages.each(ResetConfPage::cancel);
            this.dismiss();
            mListener.callback(device, true, reset);
        } else {
            Comm.disconnect(device);
            pages.each(page -> page.active = false);
            pages.each(ResetConfPage::cancel);
            this.dismiss();
            mListener.callback(device, false, reset);
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        try {
            // The listener is the host activity when it implements Listener, otherwise the parent
            // fragment.
            mListener = (Listener) context;
        } catch (ClassCastException e) {
            try {
                mListener = (Listener) getParentFragment();
            } catch (ClassCastException e2) {
                throw new ClassCastException("Failed to cast Reset Configured Listener");
            }
        }
    }

    public TDevice getDevice() {
        return device;
    }
}
