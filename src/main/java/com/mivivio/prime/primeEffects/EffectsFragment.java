/*
 * Shows the lunar, weather (storm) and acclimation effects of the selected device as a list, and
 * keeps that list in step with the device through Prime requests. On resume it sends a get request
 * for each part not yet loaded. Each response callback stores the values in this fragment's
 * fields, sets a loaded flag and posts a list refresh to the main-thread handler. The adapter
 * reads those same fields to draw each row as a switch, a not-supported note or a bare label while
 * loading. Tapping a row opens an editor activity whose result updates the fields, and acclimation
 * changes are sent straight back to the device. Loaded flags and values go through the instance
 * state bundle, so a restored fragment does not fetch them again.
 */
package com.mivivio.prime.primeEffects;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.mivivio.comm.Prime;
import com.mivivio.comm.Prime.Color;
import com.mivivio.comm.PrimeRequest.ResponseCode;
import com.mivivio.comm.PrimeRequests.GetAcclimationRequest;
import com.mivivio.comm.PrimeRequests.GetIntensitiesRequest;
import com.mivivio.comm.PrimeRequests.GetLunarRequest;
import com.mivivio.comm.PrimeRequests.GetStormsRequest;
import com.mivivio.comm.PrimeRequests.SetAcclimationRequest;
import com.mivivio.comm.PrimeRequests.SetLunarRequest;
import com.mivivio.comm.PrimeRequests.SetStormEnabledRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Date;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class EffectsFragment extends ListFragment {

    /**
     * Request codes passed with startActivityForResult and checked again in onActivityResult to
     * tell which editor returned.
     */
    private final int LUNAR_REQUEST_CODE = 1;
    private final int WEATHER_REQUEST_CODE = 2;
    private final int ACCLIMATION_REQUEST_CODE = 3;
    private EffectsAdapter mAdapter;
    private DeviceList mDeviceList;
    private WeatherEventList mWeatherEventList;
    private Handler mHandler;
    /**
     * Handles of get requests still in flight, kept only so onPause can cancel them; they are
     * assigned in getEffects and never cleared.
     */
    private Prime.RequestTask mLunarRequest;
    private Prime.RequestTask mWeatherRequest;
    private Prime.RequestTask mAcclimationRequest;
    private Prime.RequestTask mIntensitiesRequest;

    /**
     * True when the selected device's type and firmware code match the combination with no effect
     * support; it outranks every other flag when rows are drawn and clicked.
     */
    private boolean mNoneSupported = false;
    /**
     * Loaded flags gate both requesting, since getEffects sends only for false flags, and drawing,
     * since switches appear only once a flag is true; response callbacks set them.
     */
    private boolean mWeatherLoaded = false;
    private boolean mLunarLoaded = false;
    private boolean mAcclimationLoaded = false;
    private boolean mIntensitiesLoaded = false;
    /**
     * Lunar settings as read from the device or returned by LunarEffectActivity; start and end are
     * passed through unchanged, and the switch treats both being zero as not yet set.
     */
    private boolean mLunarEnabled;
    private int mLunarStart;
    private int mLunarEnd;
    /**
     * Acclimation defaults used until the device answers: enabled, assumed supported, and a window
     * from now to 21 days ahead.
     */
    private boolean mAcclimationEnabled = true;
    private boolean mAcclimationSupported = true;
    private String mAcclimationStart = AcclimationActivity.dateFormat.format(new Date());
    /**
     * The offset 21 * 24 * 60 * 60 * 1000 is 1,814,400,000 ms, which still fits in an int.
     */
    private String mAcclimationEnd = AcclimationActivity.dateFormat.format(new Date(new Date().getTime() + 21 * 24 * 60 * 60 * 1000));
    /**
     * Per-color acclimation intensities; a TreeMap with enum keys iterates in enum order, so
     * saveAcclimation adds the colors in a stable order.
     */
    private TreeMap<Color, Integer> mAcclimationIntensities = new TreeMap<>();

    public EffectsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The framework list_content layout supplies the android.R.id.list view that ListFragment
        // and the footer code below rely on.
        View rootView = inflater.inflate(android.R.layout.list_content, container, false);

        // Restores every value written in onSaveInstanceState, so the keys must match exactly;
        // missing acclimation keys fall back to not loaded, not enabled, supported and a fixed
        // placeholder timestamp.
        if (savedInstanceState != null) {
            mWeatherLoaded = savedInstanceState.getBoolean("WEATHER_LOADED");
            mLunarLoaded = savedInstanceState.getBoolean("LUNAR_LOADED");
            mLunarEnabled = savedInstanceState.getBoolean("LUNAR_ENABLED");
            mLunarStart = savedInstanceState.getInt("LUNAR_START");
            mLunarEnd = savedInstanceState.getInt("LUNAR_END");
            mIntensitiesLoaded = savedInstanceState.getBoolean("INTENSITIES_LOADED", false);
            mAcclimationLoaded = savedInstanceState.getBoolean("ACCLIMATION_LOADED", false);
            mAcclimationEnabled = savedInstanceState.getBoolean("ACCLIMATION_ENABLED", false);
            mAcclimationSupported = savedInstanceState.getBoolean("ACCLIMATION_SUPPORTED", true);
            mAcclimationStart = savedInstanceState.getString("ACCLIMATION_START", "2015-04-30 23:00:00");
            mAcclimationEnd = savedInstanceState.getString("ACCLIMATION_END", "2015-04-30 23:00:00");
            // The TypeToken keeps the key type as Color, so the Gson JSON from onSaveInstanceState
            // decodes back into a TreeMap of colors to intensities.
            mAcclimationIntensities = new Gson().fromJson(savedInstanceState.getString("ACCLIMATION_INTENSITIES"), new TypeToken<TreeMap<Color, Integer>>() {
            }.getType());
        }

        // The selected device in this list supplies the host name for every request this fragment
        // sends.
        mDeviceList = DeviceList.get(getActivity().getApplicationContext());
        // The storm list is handed the same bundle that saveWeatherList writes into in
        // onSaveInstanceState.
        mWeatherEventList = WeatherEventList.getInstance(savedInstanceState);
        // Created here on the thread that runs onCreateView, so the refreshes posted by
        // onDataLoaded run on that thread.
        mHandler = new Handler();

        // RSMax 2.6 on firmware 100030001 supports none of the lunar, weather or acclimation effects
        Device activeDevice = mDeviceList.getSelectedDevice();
        // Stays false when no device is selected.
        mNoneSupported = activeDevice != null && activeDevice.getType() == Device.type.RSMAX26 &&
                DeviceList.getFirmwareCode(activeDevice.getFirmware()) == DeviceList.RED_SEA_EFFECTS_NOT_SUPPORTED;

        ListView listView = (ListView) rootView.findViewById(android.R.id.list);
        View footer = inflater.inflate(R.layout.list_footer, listView, false);
        // The footer is added as not selectable, and footer dividers are turned off below.
        listView.addFooterView(footer, null, false);
        rootView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
        listView.setFooterDividersEnabled(false);

        mAdapter = new EffectsAdapter();
        setListAdapter(mAdapter);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // On an unsupported device the list is only redrawn so each effect row shows the
        // not-supported note, an error message is shown, and no requests are sent.
        if (mNoneSupported) {
            mAdapter.notifyDataSetChanged();
            new ErrorMessage(getActivity(), ResponseCode.RED_SEA_EFFECTS_NOT_SUPPORTED, false);
        } else if (mDeviceList.getSelectedDevice() != null) {
            // With no selected device the list stays empty and nothing is requested.
            getEffects();
        }

        // Redraws for anything already loaded, such as values restored from the bundle, because no
        // response callback will arrive for those.
        if (mLunarLoaded || mWeatherLoaded || mAcclimationLoaded || mIntensitiesLoaded) {
            mAdapter.notifyDataSetChanged();
        }
    }

    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        // The click position indexes the same cell array the adapter draws from, so row 0 is the
        // header, which has no case here and does nothing.
        switch (mAdapter.getCells()[position]) {
            case EffectsAdapter.LUNAR_CELL: {
                // The editor opens only once the device values are loaded, so it starts from real
                // data; before that a not-loaded message appears, and on an unsupported device
                // nothing happens.
                if (mLunarLoaded && !mNoneSupported) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), LunarEffectActivity.class);
                    intent.putExtra("ENABLED", mLunarEnabled);
                    intent.putExtra("START", mLunarStart);
                    intent.putExtra("END", mLunarEnd);
                    // Started through the parent fragment with LUNAR_REQUEST_CODE, the code that
                    // onActivityResult checks.
                    getParentFragment().startActivityForResult(intent, this.LUNAR_REQUEST_CODE);
                } else if (!mNoneSupported) {
                    new ErrorMessage(getActivity(), ResponseCode.LUNAR_NOT_LOADED, false);
                }
                break;
            }

            case EffectsAdapter.WEATHER_CELL: {
                if (mWeatherLoaded && !mNoneSupported) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), WeatherEffectActivity.class);
                    // No extras are passed; the weather result handler below only redraws from the
                    // storm list.
                    getParentFragment().startActivityForResult(intent, this.WEATHER_REQUEST_CODE);
                } else if (!mNoneSupported) {
                    new ErrorMessage(getActivity(), ResponseCode.WEATHER_NOT_LOADED, false);
                }
                break;
            }
            case EffectsAdapter.ACCLIMATION_CELL: {
                // Also needs acclimation support; once the device has rejected the acclimation
                // request the row does nothing and shows no message.
                if (mAcclimationLoaded && mAcclimationSupported && !mNoneSupported) {
                    Intent intent = new Intent(getActivity().getApplicationContext(), AcclimationActivity.class);
                    intent.putExtra("ENABLED", mAcclimationEnabled);
                    intent.putExtra("START", mAcclimationStart);
                    intent.putExtra("END", mAcclimationEnd);
                    // Intensities go out as Gson JSON, the same format onActivityResult decodes
                    // when the editor returns.
                    intent.putExtra("INTENSITIES", new Gson().toJson(mAcclimationIntensities));
                    getParentFragment().startActivityForResult(intent, this.ACCLIMATION_REQUEST_CODE);
                } else if (!mNoneSupported && mAcclimationSupported) {
                    new ErrorMessage(getActivity(), ResponseCode.ACCLIMATION_NOT_LOADED, false);
                }
            }
        }
    }

    /**
     * Writes every flag and value that onCreateView reads back, with intensities as Gson JSON.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("WEATHER_LOADED", mWeatherLoaded);
        savedInstanceState.putBoolean("LUNAR_LOADED", mLunarLoaded);
        savedInstanceState.putBoolean("ACCLIMATION_LOADED", mAcclimationLoaded);
        savedInstanceState.putBoolean("INTENSITIES_LOADED", mIntensitiesLoaded);
        savedInstanceState.putBoolean("LUNAR_ENABLED", mLunarEnabled);
        savedInstanceState.putInt("LUNAR_START", mLunarStart);
        savedInstanceState.putInt("LUNAR_END", mLunarEnd);
        savedInstanceState.putBoolean("ACCLIMATION_ENABLED", mAcclimationEnabled);
        savedInstanceState.putBoolean("ACCLIMATION_SUPPORTED", mAcclimationSupported);
        savedInstanceState.putString("ACCLIMATION_START", mAcclimationStart);
        savedInstanceState.putString("ACCLIMATION_END", mAcclimationEnd);
        savedInstanceState.putString("ACCLIMATION_INTENSITIES", new Gson().toJson(mAcclimationIntensities));
        mWeatherEventList.saveWeatherList(savedInstanceState);
    }

    /**
     * Cancels any get request still running; the matching loaded flags stay false, so the next
     * onResume sends those requests again. Set requests sent with Prime.Send are not tracked here
     * and are not cancelled.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mLunarRequest != null) {
            mLunarRequest.cancel(true);
        }
        if (mWeatherRequest != null) {
            mWeatherRequest.cancel(true);
        }
        if (mAcclimationRequest != null) {
            mAcclimationRequest.cancel(true);
        }
        if (mIntensitiesRequest != null) {
            mIntensitiesRequest.cancel(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops pending refresh posts, and the null handler makes later onDataLoaded calls post
        // nothing.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is acted on, so a cancelled editor leaves every field unchanged.
        if (requestCode == this.LUNAR_REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
            // Lunar results update the local fields and redraw only; no set request is sent from
            // here.
            mLunarEnabled = data.getBooleanExtra("ENABLED", false);
            mLunarStart = data.getIntExtra("START", 0);
            mLunarEnd = data.getIntExtra("END", 0);
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == this.WEATHER_REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
            mAdapter.notifyDataSetChanged();
        } else if (requestCode == this.ACCLIMATION_REQUEST_CODE && resultCode == getActivity().RESULT_OK) {
            mAcclimationEnabled = data.getBooleanExtra("ENABLED", false);
            mAcclimationStart = data.getStringExtra("START");
            mAcclimationEnd = data.getStringExtra("END");
            mAcclimationIntensities = new Gson().fromJson(data.getStringExtra("INTENSITIES"), new TypeToken<TreeMap<Color, Integer>>() {
            }.getType());
            mAdapter.notifyDataSetChanged();
            // The new acclimation settings are sent to the device right away, after the redraw.
            saveAcclimation();
        }
    }

    /**
     * Sends the storm switch state; the caller has already changed the local weather flag, and it
     * is not rolled back if the device reports an error.
     */
    private void saveStormEnabled(boolean enable) {
        SetStormEnabledRequest request = new SetStormEnabledRequest(mDeviceList.getSelectedDeviceHostName(), enable);
        request.setOnResponseListener((response, responseCode) -> {
            if (responseCode != ResponseCode.NO_ERROR) {
                new ErrorMessage(getActivity(), responseCode, true);
            }
        });
        Prime.Send(request);
    }

    private void saveLunarEnabled() {
        // Sends the three current lunar fields, so callers must update them first, as the switch
        // listener does.
        SetLunarRequest request = new SetLunarRequest(mDeviceList.getSelectedDeviceHostName(), mLunarEnabled, mLunarStart, mLunarEnd);
        request.setOnResponseListener((response, responseCode) -> {
            if (responseCode != ResponseCode.NO_ERROR) {
                new ErrorMessage(getActivity(), responseCode, true);
            }
        });
        Prime.Send(request);
    }

    private void saveAcclimation() {
        SetAcclimationRequest request = new SetAcclimationRequest(mDeviceList.getSelectedDeviceHostName(), mAcclimationEnabled, mAcclimationStart, mAcclimationEnd);
        // Every stored color intensity is added; an empty map adds none.
        for (Color c : mAcclimationIntensities.keySet()) {
            request.addColor(c, mAcclimationIntensities.get(c));
        }
        request.setOnResponseListener((response, responseCode) -> {
            if (responseCode != ResponseCode.NO_ERROR) {
                new ErrorMessage(getActivity(), responseCode, true);
            }
        });
        Prime.Send(request);
    }

    /**
     * Response callbacks call this, and posting to mHandler moves the redraw onto the handler's
     * thread; after onDestroy the handler is null and the refresh is dropped.
     */
    private void onDataLoaded() {
        Runnable r = () -> mAdapter.notifyDataSetChanged();
        if (mHandler != null) {
            mHandler.post(r);
        }
    }

    /**
     * Sends one get request per part not yet loaded; the four run independently and may answer in
     * any order. A failed response shows an error and leaves its flag false, so the next onResume
     * retries it.
     */
    private void getEffects() {
        if (!mWeatherLoaded) {
            GetStormsRequest request = new GetStormsRequest(mDeviceList.getSelectedDeviceHostName());
            request.setOnResponseListener((response, responseCode) -> {
                if (responseCode == ResponseCode.NO_ERROR) {
                    // Storms are stored before the flag is set, so the posted redraw already sees
                    // them.
                    mWeatherEventList.setStorms(response);
                    mWeatherLoaded = true;
                    onDataLoaded();
                } else {
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });
            mWeatherRequest = Prime.SendAndReturn(request);
        }
        if (!mLunarLoaded) {
            GetLunarRequest request = new GetLunarRequest(mDeviceList.getSelectedDeviceHostName());
            request.setOnResponseListener((response, responseCode) -> {
                if (responseCode == ResponseCode.NO_ERROR) {
                    // The flag is set before parsing, so a response with a missing field still
                    // counts as loaded and is not requested again, but the redraw is skipped and
                    // the fields keep whatever was parsed before the exception.
                    mLunarLoaded = true;
                    try {
                        mLunarEnabled = response.getBoolean("enable");
                        mLunarStart = response.getInt("start");
                        mLunarEnd = response.getInt("end");
                        onDataLoaded();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });
            mLunarRequest = Prime.SendAndReturn(request);
        }
        if (!mAcclimationLoaded) {
            GetAcclimationRequest request = new GetAcclimationRequest(mDeviceList.getSelectedDeviceHostName());
            request.setOnResponseListener((response, responseCode) -> {
                if (responseCode == ResponseCode.NO_ERROR) {
                    try {
                        // enable is required; start, end and intensity are optional and leave the
                        // current values when absent. Colors are matched by lowercased enum name,
                        // and colors absent from the response keep their current entries.
                        mAcclimationEnabled = response.getBoolean("enable");
                        if (response.has("start"))
                            mAcclimationStart = response.getString("start");
                        if (response.has("end")) mAcclimationEnd = response.getString("end");
                        JSONObject intensities = null;
                        if (response.has("intensity")) intensities = response.getJSONObject("intensity");
                        if (intensities != null)
                            for (Color c : Color.values()) {
                                if (intensities.has(c.toString().toLowerCase())) {
                                    mAcclimationIntensities.put(c, intensities.getInt(c.toString().toLowerCase()));

                                }
                            }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Set even after a parse exception, so the row still becomes usable with the
                    // values it has.
                    mAcclimationLoaded = true;
                    onDataLoaded();
                } else if (responseCode == ResponseCode.INVALID_URI) {
                    mAcclimationSupported = false;
                    mAcclimationLoaded = true;
                    onDataLoaded();
                } else {
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });
            mAcclimationRequest = Prime.SendAndReturn(request);
        }
        if (!mIntensitiesLoaded) {
            GetIntensitiesRequest request = new GetIntensitiesRequest(mDeviceList.getSelectedDeviceHostName());
            request.setOnResponseListener((response, responseCode) -> {
                if (responseCode == ResponseCode.NO_ERROR) {
                    for (Color c : Color.values()) {
                        // Colors the device reports but the map lacks get 500. Acclimation answers
                        // overwrite entries while this one only fills gaps, so the device's
                        // acclimation values win in either order: if this arrives first and sets
                        // color X to 500, a later acclimation value of 800 replaces it; if
                        // acclimation arrives first, X stays 800.
                        if (response.has(c.toString().toLowerCase()) && !mAcclimationIntensities.containsKey(c)) {
                            mAcclimationIntensities.put(c, 500);

                        }
                    }
                    mIntensitiesLoaded = true;
                    onDataLoaded();
                } else {
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });
            mIntensitiesRequest = Prime.SendAndReturn(request);

        }
    }


    /**
     * Builds every row from the fragment's fields and caches nothing, so each notifyDataSetChanged
     * redraws from current state.
     */
    private class EffectsAdapter extends BaseAdapter {
        static final int EFFECTS_HEADER = 1;
        static final int LUNAR_CELL = 2;
        static final int WEATHER_CELL = 3;
        static final int ACCLIMATION_CELL = 4;

        /**
         * Rows come in a fixed order of header, lunar, weather and acclimation; with no selected
         * device the array is empty and the list shows nothing.
         */
        public int[] getCells() {
            Device selectedDevice = mDeviceList.getSelectedDevice();
            if (selectedDevice == null) return new int[]{};
            return new int[]{
                    EFFECTS_HEADER,
                    LUNAR_CELL,
                    WEATHER_CELL,
                    ACCLIMATION_CELL,
            };
        }

        // Return the number of rows in the Adapter.
        @Override
        public int getCount() {
            int[] cells = getCells();
            return cells.length;
        }

        @Override
        public long getItemId(int position) {
            int[] cells = getCells();
            return cells[position];
        }

        @Override
        public Object getItem(int position) {
            int[] cells = getCells();
            return cells[position];
        }

        // Construct the Views for the items in the ListView (Cells)
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflated rows are reused by the ListView, which is why every sub-view is reset below
            // before this row is configured.
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item_generic, null);
            }

            convertView.setBackgroundResource(R.drawable.list_item_background);

            TextView footer = (TextView) convertView.findViewById(R.id.footer);
            TextView header = (TextView) convertView.findViewById(R.id.header);
            ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
            TextView label = (TextView) convertView.findViewById(R.id.label);
            TextView description = (TextView) convertView.findViewById(R.id.description);
            Switch switchButton = (Switch) convertView.findViewById(R.id.list_switch);

            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            switchButton.setVisibility(View.GONE);
            // The old listener is cleared before setChecked runs below, otherwise a reused row's
            // listener would fire for the new state and send a set request.
            switchButton.setOnCheckedChangeListener(null);
            switchButton.setClickable(true);

            int[] cells = getCells();
            switch (cells[position]) {

                case EFFECTS_HEADER: {
                    // The header row has empty text and only the header background.
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;
                }

                case LUNAR_CELL: {
                    icon.setImageResource(R.drawable.icon_lunar);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.lunar);
                    label.setVisibility(View.VISIBLE);
                    if (mNoneSupported) {
                        description.setText(R.string.not_supported);
                        description.setVisibility(View.VISIBLE);
                    } else if (mLunarLoaded) {
                        switchButton.setChecked(mLunarEnabled);
                        switchButton.setVisibility(View.VISIBLE);
                        // Each toggle is sent to the device at once through saveLunarEnabled.
                        switchButton.setOnCheckedChangeListener(((buttonView, isChecked) -> {
                            mLunarEnabled = isChecked;
                            // Fall back to a default lunar window when none has been set yet
                            if (mLunarEnabled && mLunarStart == 0 && mLunarEnd == 0) {
                                // Only the all-zero case is replaced; a stored window is kept, and
                                // switching off sends the current window unchanged.
                                mLunarStart = 1200;
                                mLunarEnd = 240;

                            }
                            saveLunarEnabled();
                        }));
                    }
                    break;
                }

                case WEATHER_CELL: {
                    icon.setImageResource(R.drawable.icon_weather);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.weather);
                    label.setVisibility(View.VISIBLE);
                    if (mNoneSupported) {
                        description.setText(R.string.not_supported);
                        description.setVisibility(View.VISIBLE);
                    } else if (mWeatherLoaded) {
                        // The switch mirrors the shared storm list; a toggle updates that list
                        // first, then sends the new state to the device.
                        switchButton.setChecked(mWeatherEventList.isEnabled());
                        switchButton.setVisibility(View.VISIBLE);
                        switchButton.setOnCheckedChangeListener((buttonView, isChecked) -> {
                            mWeatherEventList.setEnabled(isChecked);
                            saveStormEnabled(isChecked);
                        });
                    }
                    break;
                }
                case ACCLIMATION_CELL: {
                    icon.setImageResource(R.drawable.icon_acclimation);
                    icon.setVisibility(View.VISIBLE);
                    label.setText(R.string.acclimation);
                    label.setVisibility(View.VISIBLE);
                    if (mNoneSupported || !mAcclimationSupported) {
                        description.setText(R.string.not_supported);
                        description.setVisibility(View.VISIBLE);
                    } else if (mAcclimationLoaded && mIntensitiesLoaded) {
                        switchButton.setChecked(mAcclimationEnabled);
                        switchButton.setVisibility(View.VISIBLE);
                        // Display only: changes go through the row tap and AcclimationActivity,
                        // and a non-focusable switch leaves the row to receive the tap.
                        switchButton.setClickable(false);
                        switchButton.setFocusable(false);
                    }
                }
                break;
            }
            return convertView;
        }
    }
}
