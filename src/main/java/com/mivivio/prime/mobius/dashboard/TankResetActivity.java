/*
 * Factory-resets every device of a tank passed as JSON in the intent and shows each device's
 * progress in a list. nextDevice connects over BLE to entries not yet tried, keeping at most three
 * busy. Each finished connection or reset records success, failure or skip on its entry, then
 * calls nextDevice again, so the queue drains itself. Devices whose pan id differs from the tank's
 * are skipped. When nothing is busy or pending, a timer leaves the screen after one second.
 */
package com.mivivio.prime.mobius.dashboard;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Timer;
import java.util.TimerTask;

public class TankResetActivity extends BaseActivity {
    private static final String KEY_ENTRIES = "ENTRIES";
    private static final String KEY_PAN_ID = "PAN_ID";
    public static final String KEY_TANK = "TANK";

    TankResetAdapter adapter;
    /**
     * One entry per tank device; callbacks refer to their entry by index, so the list order must
     * not change while resets run.
     */
    List<TankResetEntry> entries = new List<TankResetEntry>();
    /**
     * The tank's pan id; only devices reporting this pan id are reset.
     */
    short panId = 0;
    /**
     * Cancelled in onDestroy so a pending exit does not run after the activity is gone.
     */
    Timer exitTimer = new Timer();
    /**
     * Stops a late completion from scheduling a new exit timer after onDestroy.
     */
    private boolean destroyed = false;

    @Override
    protected void onDestroy() {
        destroyed = true;
        exitTimer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_list_view_load);
        ListView list = findViewById(android.R.id.list);
        list.setAdapter(adapter = new TankResetAdapter());

        //get the list of devices from the tank intent
        Gson gson = TankList.getGson();
        Bundle intentExtras = getIntent().getExtras();
        if (savedInstanceState != null) {
            entries = gson.fromJson(savedInstanceState.getString(KEY_ENTRIES), new TypeToken<List<TankResetEntry>>(){}.getType());
            panId = savedInstanceState.getShort(KEY_PAN_ID, (short)0);
            for (int i = 0; i < entries.size(); i++) {
                // Work in flight at save time is not resumed; clearing busy makes entries whose
                // reset is still null eligible again.
                entries.get(i).busy = false;
            }
        } else if (intentExtras != null) {
            // With neither saved state nor extras, entries stay empty and nextDevice schedules the
            // exit at once.
            Tank tank = gson.fromJson(intentExtras.getString(KEY_TANK, ""), Tank.class);
            panId = tank.getPanId();
            for (TDevice device : tank.devices) {
                entries.add(new TankResetEntry(device));
            }
        }

        //begin device reset
        nextDevice();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ENTRIES, TankList.getGson().toJson(entries));
        outState.putShort(KEY_PAN_ID, panId);
    }

    private void updateDisplay() {
        runOnUiThread(() -> adapter.notifyDataSetChanged());
    }

    private void nextDevice() {
        // At most three entries are busy at a time; at three or more, the call does nothing.
        int busyCount = entries.count(entry -> entry.busy);
        if (busyCount < 3) {
            // Picks the first entry that is neither busy nor tried; a null index means none is
            // left.
            Integer index = entries.firstIndex(entry -> !entry.busy && entry.reset == null);
            if (index != null) {
                entries.get(index).busy = true;
                Connector.create(entries.get(index).device, M.Connection.BLE, (device) -> {
                    if (device != null) {
                        //make sure its on the expected pan, otherwise skip
                        if (device.panId == panId) {
                            SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, (response) -> {
                                FsciConfirmResponse confirmResponse = new FsciConfirmResponse(response);
                                //update the local list item - this device is being reset so remove its panId
                                if (confirmResponse.response_code == Response.ResponseCode.NO_ERROR) {
                                    // Only a confirmed reset clears the device's locally stored
                                    // pan id to 0.
                                    BluetoothCentral.panIdUpdated(entries.get(index).device, (short)0);
                                }
                                //show text label for result
                                runOnUiThread(() -> {
                                    entries.get(index).busy = false;
                                    entries.get(index).reset = confirmResponse.response_code == Response.ResponseCode.NO_ERROR;
                                    updateDisplay();
                                    nextDevice();
                                });
                            });
                            // The Reset attribute carries a single one-byte value,
                            // M.Reset.Factory.
                            request.addAttribute(M.C2Attribute.Reset, new byte[][]{{M.Reset.Factory.getValue()}});
                            Comm.sendRequest(this.getApplicationContext(), request);
                        } else {
                            //skip because this device is not on the expected pan in the tank
                            runOnUiThread(() -> {
                                entries.get(index).busy = false;
                                entries.get(index).reset = false;
                                entries.get(index).skipped = true;
                                updateDisplay();
                                nextDevice();
                            });
                        }
                    } else {
                        //show failed text label
                        runOnUiThread(() -> {
                            entries.get(index).busy = false;
                            entries.get(index).reset = false;
                            updateDisplay();
                            nextDevice();
                        });
                    }
                });
                // The recursive call fills the remaining slots at once. For example, with five
                // entries the first call marks 0, 1 and 2 busy and the fourth nested call stops at
                // a count of three. Each completion frees a slot and starts the next entry.
                updateDisplay();
                nextDevice();
            } else {
                //nothing found to do
                if (busyCount == 0 && !destroyed) {
                    //exit this activity after a delay
                    exitTimer.cancel();
                    exitTimer = new Timer();
                    exitTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // Runs on the timer's background thread, not the UI thread.
                            exit();
                        }
                    }, 1000);
                }
            }
        }
    }

    private void exit() {
        // When M.MYAI is set the activity simply finishes; otherwise the choice is left to
        // DeviceSetupActivity.showIfNoDevices.
        if (M.MYAI) {
            finish();
        } else {
            DeviceSetupActivity.showIfNoDevices(this);
        }
    }

    private class TankResetAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return entries.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Recycled rows are reset below, with every optional part hidden before this entry's
            // data is applied.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_mobius, viewGroup, false);
            }
            view.setBackgroundResource(R.drawable.list_item_background);
            TextView tvHeader = view.findViewById(R.id.header);
            ImageView imageView = view.findViewById(R.id.icon);
            TextView tvLabel = view.findViewById(R.id.label);
            TextView tvDescription = view.findViewById(R.id.description);
            View separator = view.findViewById(R.id.separator);

            tvHeader.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            tvLabel.setVisibility(View.GONE);
            tvDescription.setVisibility(View.GONE);
            separator.setVisibility(View.VISIBLE);

            TankResetEntry entry = entries.get(i);
            if (entry != null) {
                // An empty name falls back to the serial number in upper case.
                tvLabel.setText(entry.device.name.isEmpty() ? entry.device.serialNumber.toUpperCase() : entry.device.name);
                tvLabel.setVisibility(View.VISIBLE);
                //show reset label
                if (entry.busy) {
                    tvDescription.setText(R.string.ellipsis);
                    tvDescription.setVisibility(View.VISIBLE);
                } else if (entry.skipped) {
                    tvDescription.setText(R.string.skipped);
                    tvDescription.setVisibility(View.VISIBLE);
                } else if (entry.reset != null) {
                    tvDescription.setText(entry.reset ? R.string.success : R.string.failed);
                    tvDescription.setVisibility(View.VISIBLE);
                } else {
                    tvDescription.setVisibility(View.INVISIBLE);
                }
            }

            return view;
        }
    }

    /**
     * Progress for one device: busy while connecting or resetting. reset is null until tried, true
     * on success and false on failure or skip, and skipped marks a pan mismatch. Saved with Gson
     * in onSaveInstanceState.
     */
    class TankResetEntry {
        TDevice device;
        boolean busy = false;
        boolean skipped = false;
        Boolean reset = null;
        TankResetEntry(TDevice device) {
            this.device = device;
        }
    }
}
