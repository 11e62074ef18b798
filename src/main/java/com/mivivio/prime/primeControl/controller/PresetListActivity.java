/*
 * Shows the saved ramp presets as a list and lets the user apply one with a tap, delete one with a
 * long press, or import a new one from a file picked through the system chooser. The product list
 * (as Gson JSON) and a Mobius flag come from the launching intent, or from the saved state after
 * recreation. They are used with the current ramp to load the saved ramps into mRamps, which the
 * inner adapter renders with small graphs. Applying a preset either copies its colours into the
 * shared ramp instance and returns RESULT_OK, or sends a schedule request to the device and
 * finishes only on a clean response.
 */
package com.mivivio.prime.primeControl.controller;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.OpenableColumns;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetScheduleRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.model.Product;
import com.mivivio.prime.primeControl.model.RampModel;
import com.mivivio.prime.primeControl.model.RampParser;
import com.mivivio.prime.primeControl.view.Graph;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.c2.comm.utilities.FileUtils;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Type;

public class PresetListActivity extends AppCompatListActivity {

    /**
     * Used both as the intent extra and as the saved-state entry that holds the product list
     * serialized as JSON.
     */
    public static final String PRODUCT_LIST_KEY = "PRODUCT_LIST";
    public static final String IS_MOBIUS_KEY  = "IS_MOBIUS";

    private List<Product> mProductList = new List<>();

    private RampModel mCurrentRamp;
    private RelativeLayout mProgress;
    private ListAdapter mAdapter;
    private DeviceList mDeviceList;
    /**
     * Exists only between onResume and onPause; disableView and enableView post nothing while it
     * is null.
     */
    private Handler mHandler;
    /**
     * Backs the list rows one to one: row position is used directly as an index here for taps,
     * long presses and rendering.
     */
    private List<RampModel> mRamps = new List<>();
    private boolean mIsMobius = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_presets);

        mCurrentRamp = RampModel.getInstance(savedInstanceState);
        mProgress    = findViewById(android.R.id.progress);

        // The result starts as RESULT_CANCELED, so leaving without applying a preset reports no
        // change; applyPreset replaces it with RESULT_OK.
        Intent data  = new Intent();
        setResult(RESULT_CANCELED, data);

        // After recreation the bundle written by onSaveInstanceState is the source; on a first
        // launch the intent extras are used instead.
        if (savedInstanceState != null) {
            String gsonString = savedInstanceState.getString(PRODUCT_LIST_KEY);
            Gson gson = new Gson();
            // The anonymous TypeToken subclass keeps the generic element type, which erasure would
            // otherwise lose, so Gson can build Product elements.
            Type productList = new TypeToken<List<Product>>(){}.getType();
            mProductList = gson.fromJson(gsonString, productList);
            mIsMobius = savedInstanceState.getBoolean(IS_MOBIUS_KEY, false);
        } else {
            Intent intent = getIntent();
            String gsonString = intent.getStringExtra(PRODUCT_LIST_KEY);
            Gson gson = new Gson();
            Type productList = new TypeToken<List<Product>>(){}.getType();
            mProductList = gson.fromJson(gsonString, productList);
            mIsMobius = intent.getBooleanExtra(IS_MOBIUS_KEY, false);
        }

        mDeviceList = DeviceList.get(this);

        mRamps = RampModel.getSavedRamps(getApplicationContext(), mCurrentRamp, mProductList);

        mAdapter = new ListAdapter();
        setListAdapter(mAdapter);
        getListView().setLongClickable(true);
        // A long press deletes while a plain tap applies; returning true consumes the press so no
        // click follows it.
        getListView().setOnItemLongClickListener((parent, view, position, id) -> {
            attemptPresetDelete(mRamps.get(position));
           return true;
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
            // A null token removes every pending post, so queued enable or disable work does not
            // run against a paused activity.
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            selectFile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        attemptApplyPreset(mRamps.get(position));
    }

    /**
     * getItem returns the position rather than the ramp, so any code needing the preset reads
     * mRamps itself.
     */
    private class ListAdapter extends BaseAdapter {
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return mRamps.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every field below is set for each row; a missing date
            // clears the text instead of leaving the previous row's date.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_preset, parent, false);
            }

            TextView name = convertView.findViewById(R.id.preset_name);
            TextView date = convertView.findViewById(R.id.preset_date);
            Graph graph   = convertView.findViewById(R.id.preset_graph);

            RampModel ramp = mRamps.get(position);

            if (ramp != null) {
                name.setText(ramp.getRampName());

                if (ramp.getLastModified() != null) {
                    // Produces an abbreviated month, an unpadded day and a four-digit year.
                    date.setText(DateFormat.format("MMM d, yyyy", ramp.getLastModified()));
                } else {
                    date.setText("");
                }

                graph.setDrawGrid(false);
                graph.setSmallGraphDisplay(true);
                graph.setProductList(mProductList);
                graph.setRamp(ramp);

            }

            return convertView;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the same keys onCreate reads back; the current ramp stores itself in the bundle
        // for RampModel.getInstance(savedInstanceState).
        outState.putString(PRODUCT_LIST_KEY, new Gson().toJson(mProductList));
        outState.putBoolean(IS_MOBIUS_KEY, mIsMobius);
        mCurrentRamp.saveRampModel(outState);
    }

    /**
     * Posted through the handler so it runs on the main thread even when called from a request
     * callback; it shows progress and disables the list so no second preset can be tapped
     * mid-request.
     */
    private void disableView() {
        if (mHandler != null) {
            mHandler.post(() -> {
                supportInvalidateOptionsMenu();
                mProgress.setVisibility(View.VISIBLE);
                getListView().setEnabled(false);
            });
        }
    }

    private void enableView() {
        if (mHandler != null) {
            mHandler.post(() -> {
                supportInvalidateOptionsMenu();
                mProgress.setVisibility(View.GONE);
                getListView().setEnabled(true);
            });
        }
    }

    private void attemptApplyPreset(final RampModel ramp) {

        // Asks for confirmation before the preset overwrites the settings; the negative button
        // only dismisses.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setMessage(R.string.overwrite_settings_message);
        alertDialog.setTitle(R.string.overwrite_settings_title);
        alertDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {
        }).setPositiveButton(android.R.string.ok, (dialog, which) -> applyPreset(ramp));
        alertDialog.create().show();
    }

    private void applyPreset(final RampModel ramp) {
        // Mobius path sends nothing to a device: the preset colours go into the shared RampModel
        // instance, which the caller reads after RESULT_OK.
        if (mIsMobius) {
            RampModel.getInstance().setColors(ramp.getColors());
            Intent result = new Intent();
            setResult(RESULT_OK, result);
            finish();
        } else {
            disableView();
            // Builds the schedule for the currently selected device host from the ramp's JSON form
            // for that device list.
            SetScheduleRequest request = new SetScheduleRequest(mDeviceList.getSelectedDeviceHostName(), ramp.getJsonRamps(mDeviceList));
            request.setOnResponseListener((response, responseCode) -> {
                // The view is re-enabled whatever the outcome; on error the activity stays open
                // with an error message so another preset can be tried.
                enableView();
                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    Intent result = new Intent();
                    setResult(RESULT_OK, result);
                    finish();
                } else {
                    new ErrorMessage(this, responseCode, true);
                }
            });
            Prime.Send(request);
        }
    }

    private void attemptPresetDelete(final RampModel ramp) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // Title is the delete_device text with '#' replaced by the ramp name, or by the generic
        // preset word when the ramp is unnamed.
        alertDialog.setTitle(getString(R.string.delete_device).replace("#", ramp.getRampName() == null ? getString(R.string.preset) : ramp.getRampName()));
        alertDialog.setNegativeButton(android.R.string.no, (dialog, which) -> {
        }).setPositiveButton(android.R.string.ok, (dialog, which) -> {
            ramp.delete();
            // Reloads from storage rather than removing the entry locally, so the list matches
            // what is actually saved.
            mRamps = RampModel.getSavedRamps(getApplicationContext(), mCurrentRamp, mProductList);
            mAdapter.notifyDataSetChanged();
        });
        alertDialog.create().show();
    }

    /**
     * Identifies the file chooser's answer in onActivityResult.
     */
    private static final int KEY_FILE_SELECT_CODE = 3815;

    private void selectFile() {
        // Any MIME type is accepted, and the openable category limits choices to content that can
        // be streamed.
        Intent chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFile.setType("*/*");
        chooseFile.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            startActivityForResult(Intent.createChooser(chooseFile, getString(R.string.select_a_file_to_upload)),
                        KEY_FILE_SELECT_CODE);

        } catch (ActivityNotFoundException ex) {
            Toast.makeText(this, getString(R.string.please_install_a_file_manager),
                        Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled picks go straight to super.
        if ((requestCode == KEY_FILE_SELECT_CODE) && (resultCode == RESULT_OK)) {
            try {
                Uri uri = data.getData();
                System.out.println(uri.toString());
                // Copies the chosen content into a local temporary file so it can be read with a
                // FileInputStream whatever the URI scheme.
                File f = FileUtils.copyFile(this, "temporary_preset_data", uri);
                String fileName = getNameFromUri(uri);

                FileInputStream stream = new FileInputStream(f);
                // available() on a local file gives its remaining length, so one read fills the
                // buffer with the whole file.
                byte[] reader = new byte[stream.available()];

                stream.read(reader);
                stream.close();
                // A null result means the bytes were not a usable preset; any exception on the
                // way, such as null data or an IO error, ends in the same failure toast.
                RampModel newRamp = RampParser.parse(fileName, reader);

                if (newRamp != null) {
                    // Stored under the name derived from the URI, then the list is reloaded so the
                    // new preset appears.
                    newRamp.save(fileName, getApplicationContext());
                    mRamps = RampModel.getSavedRamps(getApplicationContext(), mCurrentRamp, mProductList);
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(this, R.string.preset_saved, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.preset_save_failed, Toast.LENGTH_LONG).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, R.string.preset_save_failed, Toast.LENGTH_LONG).show();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private String getNameFromUri(Uri uri) {
        // Fallback name, kept when the scheme is neither content nor file or when the query yields
        // no row.
        String name = getString(R.string.preset);

        String uriString = uri.toString();

        if (uriString.startsWith("content://")) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    // Content URIs expose their user-visible file name through the DISPLAY_NAME
                    // column rather than the path.
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (uriString.startsWith("file://")) {
            name = new File(uri.getPath()).getName();
        }

        // Strips the .aip extension, e.g. "sunrise.aip" (length 11) becomes substring(0, 7),
        // "sunrise".
        if (name.endsWith(".aip")) {
            name = name.substring(0, name.length() - 4);
        }

        return name;
    }
}
