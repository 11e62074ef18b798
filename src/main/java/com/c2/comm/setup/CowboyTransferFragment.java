package com.c2.comm.setup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.c2.comm.M;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;

/**
 * A fragment without a view that hands a tank's Cowboy role (TDevice.isCowboy, one device per
 * tank) to another of its devices before the holder leaves the tank, then tells its parent
 * fragment (a TransferListener). The caller clears the old holder's flag first. The role goes to
 * the first device of the tank, in tank order, that can talk on the tank's Thread network and is
 * not among the devices left out; a tank with no such device has no role to hand over.
 */
public class CowboyTransferFragment extends Fragment {

    public interface TransferListener {
        void succeeded();

        /** The devices that could not take the role. */
        void failed(List<TDevice> devices);

        void retry(List<TDevice> devices);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Tank tank;
    private List<TDevice> leftOut;

    /** Adds the fragment to the parent's child fragment manager; leftOut devices don't take the role. */
    public static CowboyTransferFragment create(FragmentManager fragmentManager, Tank tank, List<TDevice> leftOut, boolean retry) {
        CowboyTransferFragment fragment = new CowboyTransferFragment();
        fragment.tank = tank;
        fragment.leftOut = leftOut;
        fragmentManager.beginTransaction().add(fragment, "cowboy_transfer").commitAllowingStateLoss();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler.post(this::transfer);
    }

    private void transfer() {
        if (tank != null && !tank.devices.contains(d -> d.isCowboy)) {
            TDevice holder = tank.devices.find(d -> !leftOut.contains(d) && !d.model.bluetoothOnly());
            if (holder != null) {
                holder.isCowboy = true;
                TankList.list(requireContext()).save(requireContext());
            }
        }
        if (getParentFragment() instanceof TransferListener) {
            ((TransferListener) getParentFragment()).succeeded();
        }
        if (isAdded()) {
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
