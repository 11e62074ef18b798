/*
 * Setup page that lets the user either create a new tank or pick an existing one from the saved
 * tank list. Choosing a row moves the wizard directly: an existing tank is kept in mCurrentTank,
 * while the create row clears it and advances one page to the naming page. The chosen tank is
 * saved as JSON with Gson so it survives recreation, and the host reads it through getCurrentTank.
 */
package com.mivivio.prime.pump.deviceSetup.addTank;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.pump.deviceSetup.DeviceSetupPageFragment;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.google.gson.Gson;

public class AddToTankFragment extends DeviceSetupPageFragment {

    /**
     * Bundle key for the Gson JSON of the chosen tank; absent when no tank is chosen.
     */
    private static final String KEY_TANK = "KEY_TANK";
    private AddToTankAdapter mAdapter;

    @Nullable
    private Tank mCurrentTank;


    public AddToTankFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_add_to_tank, container, false);
        // Restores only when a tank was written, leaving mCurrentTank null otherwise.
        if (savedInstanceState != null && savedInstanceState.get(KEY_TANK) != null) {
            Gson gson = new Gson();
            mCurrentTank = gson.fromJson(savedInstanceState.getString(KEY_TANK), Tank.class);
        }


        ListView listView = (ListView) v.findViewById(android.R.id.list);
        mAdapter = new AddToTankAdapter();

        listView.setAdapter(mAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored until the host has set its callback.
                if (mPageInterface != null) {
                    Object item = mAdapter.getItem(position);
                    if (item != null && item instanceof Tank) {
                        // An existing tank was picked, so the add-tank page is skipped.
                        mCurrentTank = (Tank) item;
                        mPageInterface.forward(2);
                    } else if (position == 1) {
                        mCurrentTank = null;
                        mPageInterface.forward(1);
                    }
                }
            }

        });

        return v;
    }

    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);
        // Only Back is offered; Next is hidden because selecting a row advances the wizard.
        if (mPageInterface != null && current) {
            mPageInterface.getLeftButton().setText(R.string.back);
            mPageInterface.getLeftButton().setVisibility(View.VISIBLE);
            mPageInterface.getRightButton().setVisibility(View.INVISIBLE);

            mPageInterface.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPageInterface.backward(1);
                }
            });

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Gson gson = new Gson();
        // Nothing is written when no tank is chosen, which matches the null check on restore.
        if (mCurrentTank != null) {
            outState.putString(KEY_TANK, gson.toJson(mCurrentTank));
        }
    }

    @Nullable
    public Tank getCurrentTank() {
        return mCurrentTank;
    }

    @Override
    public int getSubtitle() {
        return R.string.add_to_tank_message;
    }

    @Override
    public int getTitle() {
        return R.string.add_to_tank_title;
    }

    /**
     * Lays out four fixed rows before the tanks: 0 blank, 1 the create-new-tank row, 2 blank, 3
     * the choose-existing header, then one row per saved tank from position 4.
     */
    private class AddToTankAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Re-reads the tank list on each call; with 2 saved tanks the count is 6.
            return TankList.list(getContext()).count() + 4;
        }

        @Override
        public Object getItem(int position) {
            TankList list = TankList.list(getContext());
            // Tank rows map to list index position minus 4, e.g. position 5 gives the tank at
            // index 1.
            if (position > 1 && position < list.count() + 4) {
                return list.get(position - 4);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_mobius, null);
            }

            TextView header = (TextView) convertView.findViewById(R.id.header);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            View separator = convertView.findViewById(R.id.separator);

            // Recycled rows may carry settings from another position, so every part is hidden and
            // the row made focusable before the position decides what to show.
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            separator.setVisibility(View.GONE);
            convertView.setFocusable(true);


            switch (position) {
                case 0:
                    // Blank row.
                    break;
                case 1: {
                    label.setText(R.string.create_new_tank);
                    label.setVisibility(View.VISIBLE);
                    separator.setVisibility(View.VISIBLE);
                    // Only the create row and tank rows are made non-focusable; these are the rows
                    // the click listener acts on.
                    convertView.setFocusable(false);
                }
                break;
                case 2: {
                    // Blank row.
                    break;
                }
                case 3: {
                    header.setText(R.string.choose_existing_tank);
                    header.setVisibility(View.VISIBLE);
                }
                break;
                default: {
                    Object item = getItem(position);
                    if (item != null && item instanceof Tank) {
                        Tank tank = (Tank) item;
                        label.setText(tank.getName());
                        label.setVisibility(View.VISIBLE);
                        // The description shows how many devices the tank holds.
                        description.setText(String.valueOf(tank.getDevices().size()));
                        description.setVisibility(View.VISIBLE);
                        separator.setVisibility(View.VISIBLE);
                        convertView.setFocusable(false);
                    }
                }
                break;
            }

            return convertView;
        }
    }
}
