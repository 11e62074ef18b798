/*
 * Shows and changes the channel setting of the device selected in DeviceList, in a two-row list
 * made of a blank header and a channel cell. On resume it asks the device for its channel unless
 * one is already loaded. Tapping the channel cell opens ChannelPickerFragment, whose OK button
 * calls onChannelChanged; that stores the new value, redraws the list and sends the value to the
 * device. The loaded flag and channel survive recreation through the saved-instance Bundle, so a
 * restored screen redraws from the saved value without asking the device again.
 */
package com.mivivio.prime.directorSettings;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivio.comm.DirectorRequests.GetChannelRequest;
import com.mivivio.comm.DirectorRequests.SetChannelRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelActivity extends AppCompatListActivity implements ChannelChangedListener{

    private DeviceList mDeviceList;
    private ChannelAdapter mAdapter;
    private Handler mHandler;

    /**
     * Until true, the channel cell shows an ellipsis instead of mChannel.
     */
    private boolean mLoaded = false;
    private int mChannel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(android.R.layout.list_content);
        findViewById(android.R.id.list).setBackgroundColor(
                getResources().getColor(android.R.color.white, null));

        mDeviceList = DeviceList.get(this);
        // Created on the thread running onCreate, the main thread, so refreshDisplay can post
        // adapter updates to it.
        mHandler = new Handler();

        if (savedInstanceState != null) {
            mLoaded = savedInstanceState.getBoolean("LOADED");
            mChannel = savedInstanceState.getInt("CHANNEL");
        }

        ListView list = getListView();
        list.setBackgroundColor(
                getResources().getColor(R.color.list_footer_background, null));
        list.setFooterDividersEnabled(false);

        setListAdapter(mAdapter = new ChannelAdapter());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A failed or unparsable reply leaves mLoaded false, so the next resume asks again.
        if (!mLoaded) {
            GetChannelRequest request = new GetChannelRequest(
                    mDeviceList.getSelectedDeviceHostName());
            request.setOnResponseListener((response, responseCode) -> {

                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {

                    try { // Get the data
                        // On a JSON error mLoaded stays false; the finally block still redraws,
                        // leaving the ellipsis in place.
                        mChannel = response.getJSONObject("response").getInt("channel");
                        mLoaded = true;
                    }
                    catch (JSONException e) { e.printStackTrace(); }
                    finally {refreshDisplay();}
                }
                else new ErrorMessage(this, responseCode, true);
            });

            Prime.Send(request);
        }
        else refreshDisplay();
    }

    /**
     * Posts notifyDataSetChanged through mHandler so it runs on the main thread whatever thread
     * delivered the response; after onDestroy the handler is null and the update is dropped.
     */
    private void refreshDisplay() {

        // Update the lists
        final Runnable sendUpdate = () -> mAdapter.notifyDataSetChanged();

        if (mHandler != null) mHandler.post(sendUpdate);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("LOADED", mLoaded);
        bundle.putInt("CHANNEL", mChannel);
    }

    @Override
    public void onChannelChanged(int channel) {

        // Re-picking the current channel sends no request.
        if (channel != mChannel) {
            mChannel = channel;
            refreshDisplay();
            save();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops already posted updates so none run against the destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * Sends the current mChannel to the selected device. The toast depends on how many entries the
     * reply lists under "failed": none, one, or several. For several, the count replaces "#" in
     * the message, so three failures turn "#" into "3".
     */
    private void save() {
        SetChannelRequest request = new SetChannelRequest(
                mDeviceList.getSelectedDeviceHostName(), mChannel);
        request.setOnResponseListener((response, responseCode) -> {

            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {

                // Check for failed
                try {
                    JSONArray failed = response.getJSONObject("response").getJSONArray("failed");

                    if (failed.length() == 0)
                        Toast.makeText(this, R.string.channel_change_successful,
                                Toast.LENGTH_SHORT).show();
                    else if (failed.length() == 1)
                        Toast.makeText(this, R.string.channel_change_failed_single,
                                Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(this, getString(
                                R.string.channel_change_failed_multiple).replace("#",
                                String.valueOf(failed.length())), Toast.LENGTH_LONG).show();
                }
                catch (JSONException e) { e.printStackTrace(); }
            }
            else new ErrorMessage(this, responseCode, true);
        });
        Prime.Send(request);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // position indexes getCells, so only the channel row opens the picker and the header row
        // does nothing.
        if (mAdapter.getCells()[position] == ChannelAdapter.CHANNEL_CELL) {

            ChannelPickerFragment cpf = new ChannelPickerFragment();
            // The picker opens on the channel currently shown.
            cpf.setStartChannel(mChannel);
            cpf.show(getSupportFragmentManager(), "channelPicker");
        }
    }

    /**
     * Rows are fixed by getCells; each cell constant serves as both the item and its id.
     */
    private class ChannelAdapter extends BaseAdapter {

        static final int CHANNEL_HEADER = 1;
        static final int CHANNEL_CELL = 2;


        @Override
        public int getCount() { return getCells().length; }

        @Override
        public long getItemId(int position) { return getCells()[position];}

        @Override
        public Object getItem(int position) { return getCells()[position]; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null)
                convertView = getLayoutInflater().inflate(R.layout.list_item_generic, null);

            convertView.setBackgroundResource(R.drawable.list_item_background);

            TextView tvFooter = convertView.findViewById(R.id.footer);
            TextView tvHeader = convertView.findViewById(R.id.header);
            ImageView ivIcon = convertView.findViewById(R.id.icon);
            TextView tvLabel = convertView.findViewById(R.id.label);
            TextView tvDescription = convertView.findViewById(R.id.description);
            Switch listSwitch = convertView.findViewById(R.id.list_switch);

            // Recycled views keep whatever their previous row showed, so every subview is hidden
            // first and only those for this row's type are shown again.
            tvFooter.setVisibility(View.GONE);
            tvHeader.setVisibility(View.GONE);
            ivIcon.setVisibility(View.GONE);
            tvLabel.setVisibility(View.GONE);
            tvDescription.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);

            switch (getCells()[position]) {

                case CHANNEL_HEADER:
                    tvHeader.setText("");
                    tvHeader.setVisibility(View.VISIBLE);
                    convertView.setBackgroundColor(
                            getResources().getColor(R.color.list_header_background, null));
                    break;

                case CHANNEL_CELL:
                    ivIcon.setImageResource(R.drawable.icon_wireless_channel);
                    ivIcon.setVisibility(View.VISIBLE);
                    tvLabel.setText(R.string.channel);
                    tvLabel.setVisibility(View.VISIBLE);
                    if (mLoaded) tvDescription.setText(String.valueOf(mChannel));
                    else tvDescription.setText(R.string.ellipsis);
                    tvDescription.setVisibility(View.VISIBLE);
                    break;
            }

            return convertView;
        }

        /**
         * Builds a new array on each call; its order sets the row order, with the header first.
         */
        public int[] getCells() {
            return new int[] {
                    CHANNEL_HEADER,
                    CHANNEL_CELL
            };
        }
    }
}
