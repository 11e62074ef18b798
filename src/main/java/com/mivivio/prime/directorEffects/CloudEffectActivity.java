package com.mivivio.prime.directorEffects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.DirectorRequests.SetCloudRequest;
import com.mivivio.comm.DirectorRequests.StartCloudsRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSettings.AppCompatListActivity;

public class CloudEffectActivity extends AppCompatListActivity {

    // A list of Prime devices
    private DeviceList mDeviceList;
    private TankList   mTankList;

    // Service Request Tasks
    private Prime.RequestTask mCloudSave;
    private Prime.RequestTask mCloudStartRequest;

    // Adapter for populating the list
    private CloudAdapter mAdapter;

    private boolean mEnabled     = false;
    private int     mProbability = 0;
    private int     mIntensity   = 0;

    /**
     * Called only once when the activity is created
     *
     * @param savedInstanceState - This is the previous state of the application. May be null if the
     *                           app was just started.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Display this layout for this Activity
        setContentView(android.R.layout.list_content);

        // Get the available list of prime aquariums
        mDeviceList = DeviceList.get(this);
        mTankList = TankList.getInstance(savedInstanceState);

        // Get cloud from the bundle or the intent
        if (savedInstanceState != null)
        {
            mEnabled = savedInstanceState.getBoolean("ENABLED", false);
            mProbability = savedInstanceState.getInt("PROBABILITY", 0);
            mIntensity = savedInstanceState.getInt("INTENSITY", 0);
        }
        else
        {
            Intent data = getIntent();

            mEnabled = data.getBooleanExtra("ENABLED", false);
            mProbability = data.getIntExtra("PROBABILITY", 0);
            mIntensity = data.getIntExtra("INTENSITY", 0);
        }

        // Send the cloud to be displayed back to the intent
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ENABLED", mEnabled);
        returnIntent.putExtra("PROBABILITY", mProbability);
        returnIntent.putExtra("INTENSITY", mIntensity);
        // The result is set before any change so that leaving the screen untouched still returns
        // RESULT_OK with the values that were passed in.
        setResult(Activity.RESULT_OK, returnIntent);

        // Setup the ListView
        ListView list = getListView();
        list.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
        list.setFooterDividersEnabled(false);
        // The footer is added as not selectable, so tapping it never reaches onListItemClick. Its
        // position, 8, would be past the end of getCells().
        list.addFooterView(getLayoutInflater().inflate(R.layout.list_footer, list, false), null,
                false);

        // Now Setup the List Adapter
        mAdapter = new CloudAdapter();
        setListAdapter(mAdapter);
    }


    /**
     * Called right after a user clicks on an item in the list.
     *
     * @param l        - The instance of the list view which was clicked.
     * @param v        The instance of the View in the list item which was clicked
     * @param position The numerical position of the view in the list.
     * @param id       The id of the view, which was defined in the layout. If it was not defined
     *                 for a particular item this value will be NO_ID
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);

        // Positions map straight onto getCells() because no header views are added to the list.
        // Taps on header rows and on the other cells fall through and do nothing.
        if (mAdapter.getCells()[position] == CloudAdapter.BUTTON_CELL)
        {
            // A cloud effect is never started with zero intensity. The user gets a message instead
            // of a request.
            if (mIntensity == 0)
            {
                new ErrorMessage(this, PrimeRequest.ResponseCode.EFFECT_INTENSITY_ZERO, false);
            }
            else
            {
                // This uses whichever device and tank are currently selected in DeviceList and
                // TankList, so both must be set before this screen opens.
                StartCloudsRequest request = new StartCloudsRequest(mDeviceList.getSelectedDeviceHostName(),
                        mTankList.getSelectedTank().getId(), mIntensity);

                request.setOnResponseListener((response, errorCode) -> {
                    if (errorCode == PrimeRequest.ResponseCode.NO_ERROR)
                    {
                        new ErrorMessage(this, PrimeRequest.ResponseCode.EFFECT_STARTED, false);
                    }
                    else
                    {
                        new ErrorMessage(this, errorCode, true);
                    }
                });

                mCloudStartRequest = Prime.SendAndReturn(request);
            }
        }
    }

    /**
     * This method will be called when the cloud is enabled or disabled or when the probability or
     * intensity is changed.
     */
    public void saveCloud()
    {
        // Every switch toggle and seek bar release calls this method. Cancelling the earlier task
        // leaves only the latest settings request outstanding.
        if (mCloudSave != null)
        {
            mCloudSave.cancel(true);
        }

        // Send the effect information back to the calling activity
        Intent returnIntent = new Intent();
        returnIntent.putExtra("ENABLED", mEnabled);
        returnIntent.putExtra("PROBABILITY", mProbability);
        returnIntent.putExtra("INTENSITY", mIntensity);
        // The returned result holds the local values even if the device later rejects the request.
        setResult(Activity.RESULT_OK, returnIntent);

        // Send request to Prime to set the current cloud settings
        SetCloudRequest request = new SetCloudRequest(mDeviceList.getSelectedDeviceHostName(),
                mTankList.getSelectedTank().getId(), mEnabled, mProbability, mIntensity);

        request.setOnResponseListener((response, errorCode) -> {
            if (errorCode == PrimeRequest.ResponseCode.NO_ERROR)
            {
                // Only the enabled flag is copied into the tank model. Probability and intensity
                // are kept only in this activity and its result.
                mTankList.getSelectedTank().setCloudsEnabled(mEnabled);
            }
            else
            {
                new ErrorMessage(this, errorCode, true);
            }
        });

        mCloudSave = Prime.SendAndReturn(request);
    }

    /**
     * Saves the cloud settings and the tank list so they can be restored in onCreate(Bundle).
     *
     * @param outState - The Bundle where to save State information
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putBoolean("ENABLED", mEnabled);
        outState.putInt("PROBABILITY", mProbability);
        outState.putInt("INTENSITY", mIntensity);
        // onCreate passes the same bundle to TankList.getInstance, so the tank list saved here is
        // available on re-creation. The keys above must match those read in onCreate.
        mTankList.saveTankList(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Both listeners open messages on this activity, so outstanding requests are cancelled
        // when it is destroyed.
        if (mCloudSave != null)
        {
            mCloudSave.cancel(true);
        }

        if (mCloudStartRequest != null)
        {
            mCloudStartRequest.cancel(true);
        }
    }

    /**
     * This adapter supports the cloud settings cells: an enable switch, a probability seek bar,
     * an intensity seek bar and a button which starts the cloud effect, each with a header.
     */
    class CloudAdapter extends BaseAdapter
    {
        // List Cell Types
        static final int ENABLE_HEADER      = 1,
                         ENABLE_CELL        = 2,
                         PROBABILITY_HEADER = 3,
                         PROBABILITY_CELL   = 4,
                         INTENSITY_HEADER   = 5,
                         INTENSITY_CELL     = 6,
                         BUTTON_HEADER      = 7,
                         BUTTON_CELL        = 8;

        /**
         * How many items are in the ListView
         *
         * @return the number of cells
         */
        @Override
        public int getCount()
        {
            // The count is 8. The footer view added in onCreate is not counted here.
            return getCells().length;
        }

        /**
         * Get the cell id at the given position in the ListView
         */
        @Override
        public long getItemId(int position)
        {
            // The id is the cell type constant (1 to 8), not the position.
            return getCells()[position];
        }

        /**
         * Get the cell value at the given position in the ListView
         */
        @Override
        public Object getItem(int position)
        {
            return getCells()[position];
        }

        /**
         * Populates the given list item (v) with data for the cell at the given position.
         *
         * @param position - The list view position which should be populated with the data
         * @param v        - An existing view which needs populated. If this is null, a new one
         *                 is inflated.
         * @param parent   The parent list of the view.
         * @return Returns the view that has been populated with data.
         */
        @SuppressLint("InflateParams")
        @Override
        public View getView(int position, View v, ViewGroup parent)
        {
            if (v == null)
            {
                // The view is inflated with no parent, so the layout params of the root in
                // list_item_generic are not applied. This is what the InflateParams suppression
                // covers.
                v = getLayoutInflater().inflate(R.layout.list_item_generic, null);
            }
            // Recycled views may still carry the header background colour from an earlier binding,
            // so every row first gets the item background. Header cases then override it.
            v.setBackgroundResource(R.drawable.list_item_background);

            // One layout serves every cell type. Each case below makes visible only its own
            // widgets after all of them are hidden.
            TextView  footer      = v.findViewById(R.id.footer);
            TextView  header      = v.findViewById(R.id.header);
            ImageView icon        = v.findViewById(R.id.icon);
            TextView  label       = v.findViewById(R.id.label);
            TextView  description = v.findViewById(R.id.description);
            Switch    listSwitch  = v.findViewById(R.id.list_switch);
            SeekBar   seekBar     = v.findViewById(R.id.seekBar);
            TextView seekBarLabel = v.findViewById(R.id.seekBar_label);

            // Reset all of the visibility's back to a hidden state.
            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            seekBarLabel.setVisibility(View.GONE);

            switch (getCells()[position])
            {
                case ENABLE_HEADER:
                    // The header is blank, so this row acts only as a spacer above the switch.
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(getResources().getColor(R.color.list_header_background,
                            null));
                    break;

                case ENABLE_CELL:
                    icon.setImageResource(R.drawable.icon_clouds);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.clouds);
                    label.setVisibility(View.VISIBLE);
                    // The checked state is rebound from mEnabled on every refresh. This is what
                    // turns the switch back off after a blocked attempt.
                    listSwitch.setOnCheckedChangeListener(null);
                    listSwitch.setChecked(mEnabled);
                    listSwitch.setVisibility(View.VISIBLE);

                    listSwitch.setOnCheckedChangeListener((compoundButton, b) -> {
                        // Only one effect can be active at a time. If the weather is enabled and
                        // they attempt to enable an effect, don't let them and display a warning
                        // instead.
                        if ((mTankList.getSelectedTank().getWeatherEnabled() == 1 || mTankList.getSelectedTank().getWeatherEnabled() == 3) && b)
                        {
                            // Nothing is saved here. Clearing mEnabled and refreshing the list
                            // makes getView call setChecked(false), which moves the switch back to
                            // off.
                            mEnabled = false;
                            mAdapter.notifyDataSetChanged();

                            new ErrorMessage(CloudEffectActivity.this, PrimeRequest.ResponseCode.WEATHER_ENABLED, false);
                        }
                        else
                        {
                            mEnabled = b;
                            saveCloud();
                        }
                    });
                    break;

                case PROBABILITY_HEADER:
                    header.setText(R.string.probability);
                    header.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(getResources().getColor(R.color.list_header_background,
                            null));
                    break;

                case PROBABILITY_CELL:
                    // The seek bar range comes from the layout. mProbability is shown and sent as
                    // is, without scaling.
                    seekBar.setOnSeekBarChangeListener(null);
                    seekBar.setProgress(mProbability);
                    seekBar.setVisibility(View.VISIBLE);
                    seekBarLabel.setText(String.valueOf(mProbability));
                    seekBarLabel.setVisibility(View.VISIBLE);

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        // This runs on every progress change, including setProgress calls, since
                        // fromUser is not checked. mProbability follows at once, but the device is
                        // only updated on release.
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Change the text value above the seek bar to equal the seek bar value
                            ViewGroup parent = (ViewGroup) seekBar.getParent();

                            // Exit this function if there is no parent
                            if (parent == null)
                                return;

                            // Run through each of the views in the parent viewgroup. When you
                            // find the seekBar_label view, change the text to the progress.
                            for (int i = 0; i < parent.getChildCount(); i++)
                            {
                                // The label is looked up through the parent at change time rather
                                // than captured, so it always matches the row the seek bar is
                                // currently in.
                                View child = parent.getChildAt(i);

                                // If the child view is a text view and it is the seekBar_label
                                // view, then adjust the text.
                                if (child instanceof TextView && child.getId() == R.id.seekBar_label)
                                {
                                    ((TextView) child).setText(String.valueOf(progress));
                                    break;
                                }
                            }

                            // Change the current probability
                            mProbability = progress;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        // One request per drag: saveCloud is called only when the user lets go,
                        // not on each intermediate value.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            // Once the user let's go, let's send the new probability to the device
                            saveCloud();
                        }
                    });
                    break;

                case INTENSITY_HEADER:
                    header.setText(R.string.intensity);
                    header.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(getResources().getColor(R.color.list_header_background,
                            null));
                    break;

                case INTENSITY_CELL:
                    // The intensity set here is also the value the start button sends. Zero blocks
                    // starting the effect.
                    seekBar.setOnSeekBarChangeListener(null);
                    seekBar.setProgress(mIntensity);
                    seekBar.setVisibility(View.VISIBLE);
                    seekBarLabel.setText(String.valueOf(mIntensity));
                    seekBarLabel.setVisibility(View.VISIBLE);

                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        // As with probability, mIntensity follows every change, and the device
                        // only hears about it on release.
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Change the text value above the seek bar to equal the seek bar value
                            ViewGroup parent = (ViewGroup) seekBar.getParent();

                            // Exit this function if there is no parent
                            if (parent == null)
                                return;

                            // Run through each of the views in the parent viewgroup. When you
                            // find the seekBar_label view, change the text to the progress.
                            for (int i = 0; i < parent.getChildCount(); i++)
                            {
                                View child = parent.getChildAt(i);

                                // If the child view is a text view and it is the seekBar_label
                                // view, then adjust the text.
                                if (child instanceof TextView && child.getId() == R.id.seekBar_label)
                                {
                                    ((TextView) child).setText(String.valueOf(progress));
                                    break;
                                }
                            }

                            // Change the current intensity
                            mIntensity = progress;
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        // Releasing the bar saves all three settings together, not only intensity.
                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                            // Once the user let's go, let's send the new intensity to the device
                            saveCloud();
                        }
                    });
                    break;

                case BUTTON_HEADER:
                    // The header is blank, so this row acts only as a spacer above the start
                    // button.
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    v.setBackgroundColor(getResources().getColor(R.color.list_header_background,
                            null));
                    break;

                case BUTTON_CELL:
                    label.setText(R.string.start_cloud_effect);
                    label.setVisibility(View.VISIBLE);
                    break;
            }

            return v;
        }

        /**
         * This is a utility function for returning an array of all the cells in the listview.
         */
        public int[] getCells()
        {
            // This array is the single source for row order, count, ids and click handling.
            // Reordering it moves rows, and onListItemClick follows automatically.
            int[] cells = new int[]{
                    ENABLE_HEADER,
                    ENABLE_CELL,
                    PROBABILITY_HEADER,
                    PROBABILITY_CELL,
                    INTENSITY_HEADER,
                    INTENSITY_CELL,
                    BUTTON_HEADER,
                    BUTTON_CELL
            };

            return cells;
        }
    }
}
