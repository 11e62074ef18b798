/*
 * Fetches hardware information for each device of the selected tank, one device after another, and
 * lists it. onResume starts a chain in getHardwareInfo that requests one device at a time. Its
 * UI-thread reply handler records success in mEntries, copies the returned values into the
 * device's hardware-info map, saves the tank list and starts the next device. HardwareAdapter
 * reads mEntries and those maps to lay out two fixed rows per device plus one row per stored
 * value. mEntries is written to and read back from the tab stacker's bundle as JSON.
 */
package com.mivivio.prime.pump.settings.hardwareInfo;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Hashtable;

import org.javatuples.Triplet;

public class HardwareInfoFragment extends ListFragment implements TabStacker.TabStackInterface {
    private static final String KEY_ENTRIES = "KEY_ENTRIES";

    /**
     * Maps each device to whether its last hardware-info request succeeded. The adapter reads
     * these values for every device of the tank; a missing entry is treated as not fetched.
     */
    private Hashtable<TDevice, Boolean> mEntries = new Hashtable<>();
    private TabStackerRootInterface mTabInterface;
    private Tank mTank;
    private HardwareAdapter mAdapter;
    private View mView;

    public static HardwareInfoFragment createInstance() {
        Bundle args = new Bundle();
        HardwareInfoFragment fragment = new HardwareInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(android.R.layout.list_content, container, false);
        // The selected tank may be null. getHardwareInfo and getCount check for it, and with zero
        // rows getView is never asked for one.
        mTank = TankList.list(getContext()).getSelectedTank();

        // Entries are seeded with false only on a fresh creation, so each device shows just its
        // header and serial rows until its fetch succeeds. With saved state, mEntries keeps what
        // onRestoreTabFragmentInstance loaded.
        if (savedInstanceState == null) {
            if (mTank != null) {
                for (TDevice device : mTank.getDevices()) {
                    mEntries.put(device, false);
                }
            }
        }

        mAdapter = new HardwareAdapter();
        setListAdapter(mAdapter);

        // The view is handed to the tab stacker here only when onAttach already found the parent
        // interface; otherwise onAttach does it if the view exists by then.
        if (mTabInterface != null) {
            mTabInterface.getTabStacker().restoreView(this, mView);
        }

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getListView().setBackgroundColor(Color.WHITE);
        // Each resume restarts the chain at the first device, so devices that succeeded before are
        // fetched again.
        getHardwareInfo(0);
    }

    /**
     * Requests the device at index and, unless the reply is BLE_NOT_CONNECTED, recurses to index +
     * 1 from the reply handler, so requests never overlap. The chain ends when index reaches the
     * device count, the tank is null or there is no activity. With three devices it runs 0, 1, 2;
     * index 3 fails the size check and nothing is sent.
     */
    private void getHardwareInfo(final int index) {
        if (mTank != null && index < mTank.getDevices().size() && getActivity() != null) {
            GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(mTank.getDevices().get(index), new ResponseListener() {
                @Override
                public void handleResponse(final Response response) {
                    // The reply may arrive after the fragment is detached; with no activity there
                    // is nothing to post to, and the chain stops.
                    final FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            GetC2AttrFsciResponse hardwareInfoResponse = new GetC2AttrFsciResponse(response);

                            if (hardwareInfoResponse.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                                mEntries.put(mTank.getDevices().get(index), true);

                                for (Triplet<M.C2Attribute, Integer, ArrayList<Object>> attr : hardwareInfoResponse.getAttributeValues()) {
                                    if (attr.getValue0() == M.C2Attribute.HardwareInfo) {
                                        // Walks indices from getValue1() over as many positions as
                                        // the value list holds. Each index, cast to a byte, is
                                        // looked up as a HardwareInfo key, and indices with no key
                                        // are skipped.
                                        for (int i = attr.getValue1(); i < attr.getValue1() + attr.getValue2().size(); i++) {
                                            M.HardwareInfo hardwareInfoEnumItem = M.HardwareInfo.getHardwareInfo((byte) i);
                                            if (hardwareInfoEnumItem != null) {
                                                mTank.getDevices().get(index).getHardwareInfo().put(hardwareInfoEnumItem, (byte[]) attr.getValue2().get(i));
                                            }
                                        }
                                    }
                                }
                            } else {
                                // A failed reply also hides the value rows of a device that
                                // succeeded earlier, although this code leaves its stored map in
                                // place.
                                mEntries.put(mTank.getDevices().get(index), false);
                            }

                            // A lost connection shows the error and ends the chain, leaving later
                            // devices unfetched. Any other code, success or failure, saves,
                            // refreshes and moves on.
                            if (hardwareInfoResponse.getResponseCode() == Response.ResponseCode.BLE_NOT_CONNECTED) {
                                new ErrorMessage(activity, hardwareInfoResponse.getResponseCode(), true);
                            } else {
                                TankList.list(activity).save(activity);
                                mAdapter.notifyDataSetChanged();
                                getHardwareInfo(index + 1);
                            }
                        }
                    });
                }
            });

            request.addAttribute(M.C2Attribute.HardwareInfo, (byte) 0, (byte) -1);
            Comm.sendRequest(getActivity(), request);
        }
    }

    @Override
    public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason) {
        activity.setTitle("");
    }

    @Override
    public View onSaveTabFragmentInstance(Bundle bundle) {
        // Complex map key serialization writes the map as an array of key/value pairs with each
        // TDevice serialized as JSON, instead of using the key's toString as a property name.
        bundle.putString(KEY_ENTRIES, new GsonBuilder().enableComplexMapKeySerialization().create().toJson(mEntries, new TypeToken<Hashtable<TDevice, Boolean>>() {}.getType()));
        return mView;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle bundle) {
        if (bundle != null) {
            // The restored keys are new TDevice instances, so the adapter's mEntries.get(device)
            // finds them only as far as TDevice equality matches the tank's own objects. A null
            // bundle keeps the current entries.
            mEntries = new Gson().fromJson(bundle.getString(KEY_ENTRIES), new TypeToken<Hashtable<TDevice, Boolean>>() {}.getType());
        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A parent that is not a TabStackerRootInterface throws ClassCastException here. It is
            // caught and printed, and mTabInterface stays unchanged.
            mTabInterface = (TabStackerRootInterface)getParentFragment();

            if (mView != null && mTabInterface != null) {
                mTabInterface.getTabStacker().restoreView(this, mView);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    /**
     * Each device takes a block of rows: its model-name header, its serial number and, only when
     * mEntries holds true for it, one row per stored value. Device A fetched with 3 values and
     * device B not fetched give 5 + 2 = 7 rows.
     */
    private class HardwareAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            int count = 0;
            if (mTank == null) {
                return count;
            }
            for (TDevice device : mTank.getDevices()) {
                // A missing or false entry counts as not fetched.
                count += !Boolean.TRUE.equals(mEntries.get(device)) ? 2 : 2 + device.getHardwareInfo().size();
            }
            return count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_generic, null);
            }

            view.setBackgroundResource(R.drawable.list_item_background);

            TextView footer = (TextView)view.findViewById(R.id.footer);
            TextView header = (TextView)view.findViewById(R.id.header);
            ImageView icon = (ImageView)view.findViewById(R.id.icon);
            TextView label = (TextView)view.findViewById(R.id.label);
            TextView description = (TextView)view.findViewById(R.id.description);
            Switch listSwitch = (Switch)view.findViewById(R.id.list_switch);

            // Recycled views may carry visible parts from another row type, so everything is
            // hidden first and each case shows only what it needs.
            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);

            int currentPosition = 0;
            TDevice selectedDevice = null;
            int hardwareInfoIndex = 0;

            // Walks the device blocks with the same sizes as getCount; hardwareInfoIndex is the
            // offset within the block minus 2. In the class example, position 6 falls in B's block
            // starting at 5, giving 6 - 5 - 2 = -1, the serial row.
            for (TDevice device : mTank.getDevices()) {
                int entrySize = !Boolean.TRUE.equals(mEntries.get(device)) ? 2 : 2 + device.getHardwareInfo().size();
                if (position >= currentPosition && position < (currentPosition + entrySize)) {
                    selectedDevice = device;
                    hardwareInfoIndex = position - currentPosition - 2;
                    break;
                }
                currentPosition += entrySize;
            }

            if (selectedDevice != null) {
                switch (hardwareInfoIndex) {
                    case -2:
                        header.setText(selectedDevice.getModel().getName());
                        header.setVisibility(View.VISIBLE);
                        view.setBackgroundColor(getResources().getColor(R.color.list_header_background));
                        break;
                    case -1:
                        label.setText(R.string.serial_number);
                        label.setVisibility(View.VISIBLE);
                        description.setText(selectedDevice.getSerialNumber());
                        description.setVisibility(View.VISIBLE);
                        break;
                    default:
                        M.HardwareInfo hardwareInfoEnumItem = null;

                        int itemIndex = 0;
                        // Hashtable order is unspecified, so value rows follow HardwareInfo
                        // declaration order: offset n shows the n-th declared key present in the
                        // device map. With keys declared X, Y, Z and only X and Z stored, offset 1
                        // shows Z.
                        for (M.HardwareInfo item : M.HardwareInfo.values()) {
                            if (selectedDevice.getHardwareInfo().keySet().contains(item)) {
                                if (itemIndex == hardwareInfoIndex) {
                                    hardwareInfoEnumItem = item;
                                    break;
                                }
                                itemIndex++;
                            }
                        }

                        if (hardwareInfoEnumItem != null) {
                            label.setText(hardwareInfoEnumItem.toString());
                            label.setVisibility(View.VISIBLE);

                            description.setText(ByteUtilities.prettyPrint(selectedDevice.getHardwareInfo().get(hardwareInfoEnumItem)));
                            description.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

            return view;
        }
    }
}
