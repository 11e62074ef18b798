/*
 * Shows a settings menu as a list with a blank header row and three rows that each open another
 * screen. One fixed array of cell-type constants in the inner adapter sets the row order, picks
 * how each row is drawn and maps a tap to its screen. The device-information row also shows the
 * serial number of the device currently selected in the shared device list.
 */
package com.mivivio.prime.directorSettings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

public class SettingsActivity extends AppCompatListActivity {

    SettingsAdapter mAdapter;
    DeviceList mDeviceList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform list_content layout supplies the ListView that getListView returns below.
        setContentView(android.R.layout.list_content);

        // Fetched once here; getView reads the selected device from it each time a row is drawn,
        // so the serial shown follows whatever device is selected at that time.
        mDeviceList = DeviceList.get(getApplicationContext());

        ListView listView = getListView();
        listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
        listView.setFooterDividersEnabled(false);

        mAdapter = new SettingsAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    public void onListItemClick(ListView listView, View itemView, int position, long id) {
        super.onListItemClick(listView, itemView, position, id);
        // Position indexes the same array that getView uses, so a tapped row always opens the
        // screen it shows; the header cell matches no case, so tapping it does nothing.
        switch(mAdapter.getCells()[position]) {
            case SettingsAdapter.DATE_CELL:
                startActivity(new Intent(getApplicationContext(), DateAndTimeActivity.class));
                break;
            case SettingsAdapter.CHANNEL_CELL:
                startActivity(new Intent(getApplicationContext(), ChannelActivity.class));
                break;
            case SettingsAdapter.DEVICE_INFO_CELL:
                startActivity(new Intent(getApplicationContext(), DeviceInformationActivity.class));
                break;
        }
    }

    /**
     * Adapter over a fixed array of cell-type constants, where each constant's value is also used
     * as the row's item and id.
     */
    private class SettingsAdapter extends BaseAdapter {

        static final int SETTINGS_HEADER = 1;
        static final int DATE_CELL = 2;
        static final int CHANNEL_CELL = 3;
        static final int DEVICE_INFO_CELL = 4;

        /**
         * A new array is built on each call, and its order is the on-screen row order, so position
         * 2 gives CHANNEL_CELL.
         */
        public int[] getCells() {
            int[] cells = {SETTINGS_HEADER, DATE_CELL, CHANNEL_CELL, DEVICE_INFO_CELL};
            return cells;
        }

        @Override
        public int getCount() {
            return getCells().length;
        }

        @Override
        public long getItemId(int i) {
            // The id is the cell constant itself, so position 3 gives id 4.
            return getCells()[i];
        }

        @Override
        public Object getItem(int i) {
            return getCells()[i];
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Every row uses the same layout, so any recycled view can be reused for any cell
            // type.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_generic, null);
            }

            // Reset on every call because the header case replaces the background with a colour,
            // which a recycled header view would otherwise keep.
            view.setBackgroundResource(R.drawable.list_item_background);

            Device device = mDeviceList.getSelectedDevice();

            TextView footer = view.findViewById(R.id.footer);
            TextView header = view.findViewById(R.id.header);
            ImageView icon = view.findViewById(R.id.icon);
            TextView label = view.findViewById(R.id.label);
            TextView description = view.findViewById(R.id.description);
            Switch listSwitch = view.findViewById(R.id.list_switch);

            // Everything is hidden first so that a recycled view does not keep parts shown for its
            // earlier cell type; each case then shows only what it needs.
            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);

            switch (getCells()[position]) {
                case SETTINGS_HEADER:
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;
                case DATE_CELL:
                    icon.setImageResource(R.drawable.icon_date_time);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.date_and_time);
                    label.setVisibility(View.VISIBLE);
                    break;
                case CHANNEL_CELL:
                    icon.setImageResource(R.drawable.icon_wireless_channel);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.channel);
                    label.setVisibility(View.VISIBLE);
                    break;
                case DEVICE_INFO_CELL:
                    icon.setImageResource(R.drawable.icon_info);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.device_information);
                    label.setVisibility(View.VISIBLE);
                    // This is the only use of the selected device.
                    description.setText(device.getSn());
                    description.setVisibility(View.VISIBLE);
                    break;
            }

            return view;
        }
    }
}
