/*
 * Shows the selected tank's groups as a list. When presets are visible, each selected group's
 * presets are listed under it. The user can pick a group, activate a preset, delete a preset by
 * long press, or save the current ramps as a new named preset. Groups and presets share one flat
 * row numbering, rebuilt by the same walk in getCount, getView, the click handler and the
 * long-press handler, so these four must stay in step. Device requests show a spinner and lock the
 * list until their response arrives, and success finishes the activity with RESULT_OK.
 */
package com.mivivio.prime.directorControl;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.mivivio.comm.DirectorRequests.AddGroupRampRequest;
import com.mivivio.comm.DirectorRequests.DeleteGroupPresetRequest;
import com.mivivio.comm.DirectorRequests.SetActivePresetRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.directorMain.model.Preset;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

/***
 * Used in Prime/Director Control section to display a list of the controllable groups
 * and presets.
 */

public class GroupPresetsActivity extends AppCompatListActivity {

    /**
     * Created in onResume and cleared in onPause, so disableView posts its UI changes only while
     * the activity is in the foreground.
     */
    private Handler mHandler;

    //UI References
    private RelativeLayout mProgress; //Progress spinner

    //Models
    private TankList mTankList;
    private DeviceList mDeviceList;
    /**
     * Its JSON ramps for the selected device list are sent as the body of a new preset in
     * attemptPresetAdd.
     */
    private RampModel mRamp; //Used to save ramps

    //Vars
    private boolean mPresetsVisible = true;

    //Keys
    public static final String KEY_PRESETS_VISIBLE = "PRESETS_VISIBLE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_presets);

        // Both models are restored from the bundle written in onSaveInstanceState when the
        // activity is recreated.
        mTankList = TankList.getInstance(savedInstanceState);
        mDeviceList = DeviceList.get(this);
        mRamp = RampModel.getInstance(savedInstanceState);

        mProgress = findViewById(android.R.id.progress);

        //Init return intent
        setResult(RESULT_CANCELED, new Intent());

        //Get intent
        if (savedInstanceState != null) {
            // After recreation the saved flag takes precedence over the launch intent; if the flag
            // is missing from both, presets stay hidden.
            mPresetsVisible = savedInstanceState.getBoolean(KEY_PRESETS_VISIBLE, false);
        } else {
            mPresetsVisible = getIntent().getBooleanExtra(KEY_PRESETS_VISIBLE, false);
        }

        //Setup list
        setListAdapter(new ListAdapter());

        getListView().setLongClickable(true);

        //Listen for long presses
        getListView().setOnItemLongClickListener((AdapterView<?> parent, View view, int position, long id) -> {

            // Only preset rows can be deleted. Group rows and presets whose id is 0 leave found
            // false, so the long press returns false and is not consumed.
            boolean found = false;
            int i = 0;
            Preset preset = null;

            //Iterate through each group
            for (Group g : mTankList.getSelectedTank().getGroupList()) {

                // The position landed on a group row, which is never deleted.
                if (i == position) {
                    break;
                }

                //If presets are visible
                if (g.isSelected() && mPresetsVisible) {

                    //Iterate through each preset
                    for (Preset p : g.getPresets()) {

                        // Each preset of a selected group takes the next position after its group
                        // row or the previous preset.
                        i++;
                        if (i == position) {
                            //Delete preset
                            if (p.getId() != 0) {
                                preset = p;
                                found = true;
                                break; //break out of presets loop
                            }
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                if (i == position) {
                    break;
                }

                i++;
            }

            if (found) {
                attemptPresetDelete(preset);
            }

            return found;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHandler = new Handler();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mHandler != null) {
            // Pending disableView runnables are dropped so they cannot touch the UI after the
            // activity is paused.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Any tapped row marks the result OK before its action runs.
        setResult(RESULT_OK, new Intent());

        // Example: groups A (selected, two presets) and B give rows A=0, A's presets 1 and 2, and
        // B=3. Tapping 3 selects B; tapping 2 activates A's second preset.
        int i = 0;

        //Iterate through each group
        for (Group g : mTankList.getSelectedTank().getGroupList()) {

            //Group selected
            if (i == position) {

                // Selecting a group ends the activity at once, and the new selection is kept in
                // mTankList.
                mTankList.setSelectedGroup(g.getId());
                finish();
                return;
            }

            //If presets are visible
            if (g.isSelected() && mPresetsVisible) {

                //Iterate through each preset
                for (Preset p : g.getPresets()) {
                    i++;

                    //If position is the preset
                    if (position == i) {

                        // The activity stays open until the response arrives. An error shows
                        // ErrorMessage and re-enables the list so another row can be tapped.
                        disableView();

                        SetActivePresetRequest request = new SetActivePresetRequest(
                                mDeviceList.getSelectedDeviceHostName(), g.getId(), p.getId());
                        request.setOnResponseListener((response, code) -> {

                            enableView();

                            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                                //Finish with success
                                finish();

                            } else {
                                //Error message
                                new ErrorMessage(GroupPresetsActivity.this, code, true);
                            }
                        });
                        Prime.Send(request);

                        break;
                    }
                }
            }

            i++;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.new_preset);

        // The add-preset item is disabled while a request is in flight, judged by the spinner's
        // visibility. disableView and enableView invalidate the menu so this method runs again.
        if (mProgress.getVisibility() == View.VISIBLE) {
            item.setEnabled(false);
        } else {
            item.setEnabled(true);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_group_presets, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.new_preset:
                attemptPresetAdd();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The presets flag and both models go into the bundle so onCreate can rebuild the same
        // list.
        savedInstanceState.putBoolean(KEY_PRESETS_VISIBLE, mPresetsVisible);
        mTankList.saveTankList(savedInstanceState);
        mRamp.saveRampModel(savedInstanceState);
    }

    /***
     * Disable UI interaction and show progress bar
     */
    private void disableView() {
        // This step is skipped when the activity is paused, since mHandler is null then; the
        // caller still sends its request.
        if (mHandler != null) {

            mHandler.post(() -> {
                supportInvalidateOptionsMenu();
                mProgress.setVisibility(View.VISIBLE);
                getListView().setEnabled(false);
            });
        }
    }

    /***
     * Enable UI interaction and hide progress bar
     */
    private void enableView() {
        // A fresh main-looper handler is used instead of mHandler, so the UI is unlocked on the
        // main thread even when the response arrives after onPause.
        new Handler(Looper.getMainLooper()).post(() -> {
            supportInvalidateOptionsMenu();
            mProgress.setVisibility(View.GONE);
            getListView().setEnabled(true);
        });
    }

    /***
     * Alert dialog to delete a group preset
     */
    private void attemptPresetDelete(Preset preset) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The delete_device string carries a # placeholder, which is replaced with the preset's
        // name.
        builder.setTitle(getString(R.string.delete_device).replace("#", preset.getName()));

        //Cancel
        builder.setNegativeButton(android.R.string.no, (dialog, id) -> {
            //Do nothing
        })
                //Ok
                .setPositiveButton(android.R.string.ok, (dialog, id) -> {

                    disableView();

                    // The group id comes from mTankList's current group selection, not from the
                    // group whose row was long-pressed.
                    DeleteGroupPresetRequest request = new DeleteGroupPresetRequest(
                            mDeviceList.getSelectedDeviceHostName(),
                            mTankList.getGroupSelection().getId(),
                            preset.getId());
                    request.setOnResponseListener((response, code) -> {

                        enableView();

                        if (code == PrimeRequest.ResponseCode.NO_ERROR) {

                            setResult(RESULT_OK, new Intent());
                            finish();
                        } else {
                            //Error message
                            new ErrorMessage(GroupPresetsActivity.this, code, true);
                        }
                    });
                    Prime.Send(request);
                });

        builder.create().show();
    }

    /***
     * Dialog box to enter group preset name and add request
     */
    private void attemptPresetAdd() {

        //Dialog Box to enter name
        EnterTextDialog dialog = new EnterTextDialog();
        dialog.setOnClickListener((d, which) -> {

            // An empty name sends nothing: the dialog closes with no request and the list stays
            // enabled.
            if (!dialog.getText().isEmpty()) {

                disableView();

                AddGroupRampRequest request = new AddGroupRampRequest(
                        mDeviceList.getSelectedDeviceHostName(),
                        mTankList.getGroupSelection().getId(),
                        mRamp.getJsonRamps(mDeviceList), dialog.getText());
                request.setOnResponseListener((response, code) -> {

                    enableView();

                    if (code == PrimeRequest.ResponseCode.NO_ERROR) {

                        setResult(RESULT_OK, new Intent());
                        finish();
                    } else {
                        //Error message
                        new ErrorMessage(GroupPresetsActivity.this, code, true);
                    }
                });
                Prime.Send(request);
            }
        });
        dialog.setTitle(R.string.add_preset);

        // The dialog is shown through a fragment transaction under the add_preset tag.
        // EnterTextDialog dismisses itself in onPause.
        getSupportFragmentManager().beginTransaction().add(dialog, "add_preset").commit();
    }

    //Adapter for list
    private class ListAdapter extends BaseAdapter {

        /**
         * Rows have no backing objects. Both the item and its id are just the position, and each
         * row's content is worked out in getView.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Counts one row per group plus, when presets are visible, one row per preset of each
         * selected group. With A (selected, two presets) and B this gives 4.
         */
        @Override
        public int getCount() {

            //Set count to groups
            int count = 0;

            //Iterate through each group
            for (Group group : mTankList.getSelectedTank().getGroupList()) {

                //Add to count
                count++;

                //If presets are visible
                if (mPresetsVisible) {

                    //Add presets to count
                    if (group.isSelected()) {
                        count += group.getPresets().size();
                    }
                }
            }

            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Recycled rows are reused, so the group text, preset text and checkmark are all
            // hidden first. Without this, a row that was a group would keep its group text when
            // reused for a preset.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_group_preset,
                        parent, false);
            }

            //Set UI references
            TextView groupText = view.findViewById(R.id.group);
            TextView presetText = view.findViewById(R.id.preset);
            ImageView checkmark = view.findViewById(R.id.checkmark);

            //Set everything invisible
            groupText.setVisibility(View.GONE);
            presetText.setVisibility(View.GONE);
            checkmark.setVisibility(View.GONE);

            int i = 0;

            //Iterate through each group
            for (Group group : mTankList.getSelectedTank().getGroupList()) {

                //Add name to group
                if (i == position) {
                    groupText.setVisibility(View.VISIBLE);
                    groupText.setText(group.getName());
                    // group.getColor() is treated as a color resource id and resolved through
                    // ContextCompat.
                    groupText.setTextColor(
                            ContextCompat.getColor(getApplicationContext(), group.getColor()));

                    //Set checkmark visible
                    if (group.isSelected()) {
                        checkmark.setVisibility(View.VISIBLE);
                    } else {
                        checkmark.setVisibility(View.GONE);
                    }

                    break;
                }

                //If presets are visible
                if (group.isSelected() && mPresetsVisible) {

                    //Iterate through each preset
                    for (Preset p : group.getPresets()) {

                        //Add name to preset
                        i++;
                        if (i == position) {
                            presetText.setVisibility(View.VISIBLE);
                            presetText.setText(p.getName());

                            //Set text bold if selected
                            if (p.isSelected()) {
                                presetText.setTypeface(null, Typeface.BOLD);
                            } else {
                                presetText.setTypeface(null, Typeface.NORMAL);
                            }

                            break;
                        }
                    }
                }

                // Advance past this group's row to the next group's position.
                i++;
            }


            return view;
        }
    }
}
