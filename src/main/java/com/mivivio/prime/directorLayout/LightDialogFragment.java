/*
 * Shows a dialog for one light, identified by its serial number, and lets the user regroup,
 * undiscover, change the adapter model of, or update that light. It sends Prime requests to the
 * host of the device selected in DeviceList. It fills the views from request replies and from the
 * cached LightDevice in TankList. Replies and Timer tasks post their view changes through
 * mHandler. Progress flags and readings survive recreation through the saved-instance bundle.
 * Results go back to the hosting activity through OnClickListener, and a new dialog needs
 * setSerialNumber before it is shown.
 */
package com.mivivio.prime.directorLayout;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivivio.comm.DirectorRequests.GetLedPositionsRequest;
import com.mivivio.comm.DirectorRequests.GetLightInfoRequest;
import com.mivivio.comm.DirectorRequests.GetLightUpdateProgressRequest;
import com.mivivio.comm.DirectorRequests.PulseLightRequest;
import com.mivivio.comm.DirectorRequests.SetLightModelRequest;
import com.mivivio.comm.DirectorRequests.StartLightUpdateRequest;
import com.mivivio.comm.DirectorRequests.UndiscoverRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.LightDevice;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives the model picked in the adapter picker it opens for type-3 lights, through
 * onAdapterModelChanged.
 */
public class LightDialogFragment extends DialogFragment
        implements AdapterChangeDialogFragment.AdapterChangedListener {
    /**
     * The host activity must implement these callbacks, because onAttach casts the context to this
     * interface and rethrows if the cast fails.
     */
    public interface OnClickListener
    {
        void updateLightModel(int serialNumber);
        void undiscover(int serialNumber);
        void moveLightToGroup(int serialNumber, int groupNumber);
    }

    /**
     * The light being shown; every request, TankList lookup and type decision uses it. For a new
     * dialog it comes from setSerialNumber, and after recreation it comes from the bundle.
     */
    private int mSerialNumber;

    private DeviceList mDeviceList;
    private TankList   mTankList;

    /**
     * Created in onCreateDialog on the UI thread, so request replies and Timer threads post their
     * view changes through it. Once onDestroy nulls it, every later post is skipped.
     */
    private Handler mHandler;

    private Dialog mDialog;
    private LinearLayout mFanContainer;
    private ImageView mFan;
    private ProgressBar mTemperature;
    private TextView mLightTypeText;
    private TextView mSerialNumberText;
    private Spinner mGroupSpinner;
    private LightImage mLightIcon;
    private SignalStrength mSignalStrength;
    private Button mUndiscoverButton;
    private Button mUpdateButton;
    private ProgressBar mUpdateProgress;

    /**
     * mUpdateStarted is true from the Update tap until progress reaches 100 or an UPDATE_FAILED or
     * UPDATE_ALREADY_STARTED reply clears it. While set, it blocks Back, pulsing and the info
     * request. These four fields are written in onSaveInstanceState and read back in
     * onCreateDialog.
     */
    private boolean mUpdateStarted = false;
    private boolean mIsDestroyed = false;
    private boolean mInfoLoaded = false;
    private int     mTemperatureValue = 0;
    private String  mFanSpeed = "off";

    OnClickListener mOnClickListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDeviceList = DeviceList.get(getActivity());
        // TankList.getInstance takes the saved bundle, which saveTankList in onSaveInstanceState
        // filled.
        mTankList   = TankList.getInstance(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);

        // The keys must match those written in onSaveInstanceState; with no bundle, the fields
        // keep their defaults and any serial from setSerialNumber.
        if (savedInstanceState != null)
        {
            mSerialNumber = savedInstanceState.getInt("SERIAL_NUMBER");
            mUpdateStarted = savedInstanceState.getBoolean("UPDATE_STARTED");
            mInfoLoaded = savedInstanceState.getBoolean("INFO_LOADED");
            mTemperatureValue = savedInstanceState.getInt("TEMPERATURE");
            mFanSpeed = savedInstanceState.getString("FAN");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(inflater.inflate(R.layout.fragment_light_dialog, null));

        builder.setPositiveButton(android.R.string.ok,
                (dialog, id) ->
                {
                    // A group number of -1 means the light has no group; its spinner is hidden and
                    // nothing moves. The spinner position serves as the group number, so old group
                    // 2 with position 4 selected calls moveLightToGroup(serial, 4).
                    int oldGroupNumber = mTankList.getLightGroupNumber(mSerialNumber);
                    if (oldGroupNumber != -1
                            && mGroupSpinner.getSelectedItemPosition() != oldGroupNumber) {
                        mOnClickListener.moveLightToGroup(mSerialNumber, mGroupSpinner.getSelectedItemPosition());
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                (dialog, id)-> {});

        mDialog = builder.create();
        // Outside touches and cancelling are turned off, and the key listener returns true for
        // Back only while an update runs, which consumes the key then.
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.setOnKeyListener(
                (dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK && mUpdateStarted);
        mHandler = new Handler();

        return mDialog;
    }

    public void setSerialNumber(int serialNumber) {
        mSerialNumber = serialNumber;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // onStart runs every time the fragment starts, so the info is fetched only when not yet
        // loaded and no update is running. Otherwise the cached temperature and fan values are
        // redrawn.
        if (!mInfoLoaded && !mUpdateStarted)
        {
            GetLightInfoRequest request = new GetLightInfoRequest(mDeviceList.getSelectedDeviceHostName(), mSerialNumber);
            request.setOnResponseListener((object, responseCode) ->
            {
                // The reply can arrive after onDestroy, when mHandler is already null, so it is
                // dropped.
                if (mIsDestroyed)
                    return;

                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR)
                {
                    try
                    {
                        object = object.getJSONObject("response");
                        // The temperature is the integer mean of the array: [40, 42, 45] gives 127
                        // / 3 = 42. An empty array leaves 0, which updateTemperature shows as an
                        // empty bar.
                        JSONArray tempArray = object.getJSONArray("temperature");
                        int total = 0;
                        for (int i = 0; i < tempArray.length(); i++)
                            total += tempArray.getInt(i);

                        if (tempArray.length() > 0)
                            total /= tempArray.length();

                        mInfoLoaded = true;
                        mTemperatureValue = total;
                        mFanSpeed = object.getString("fan_speed");
                        updateTemperature();
                        updateFan();
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });

            Prime.Send(request);
        }
        else
        {
            updateTemperature();
            updateFan();
        }

        // Views are looked up only after super.onStart(), which shows the dialog, so the inflated
        // layout can be found through mDialog.
        mLightIcon = mDialog.findViewById(R.id.light_icon);
        mLightIcon.setBackground(getResources().getDrawable(getDrawable()));
        mLightIcon.setOnClickListener((v) ->
        {
            // Bits 24 to 27 of the serial select the light type, so 0x03A01234 gives 3. Only type
            // 3 opens the adapter picker, whose choice returns through onAdapterModelChanged.
            if (((mSerialNumber >> 24) & 0xF) == 3)
            {
                AdapterChangeDialogFragment dialog = new AdapterChangeDialogFragment();
                dialog.setSerialNumber(mSerialNumber);
                dialog.setModel(mTankList.getLight(mSerialNumber).getModel());
                dialog.show(getChildFragmentManager(), "adapter_picker");
            }
        });

        // Types 1 and 2 draw per-LED colors, which are cached on the LightDevice and requested
        // from the host only while the cache is null.
        if (((mSerialNumber >> 24) & 0xF) == 1 ||
            ((mSerialNumber >> 24) & 0xF) == 2)
        {
            String[] ledColors = mTankList.getLight(mSerialNumber).getLedColors();
            if (ledColors == null)
            {
                GetLedPositionsRequest ledRequest = new GetLedPositionsRequest(mDeviceList.getSelectedDeviceHostName(), mSerialNumber);
                ledRequest.setOnResponseListener(((object, responseCode) ->
                {
                    if (responseCode == PrimeRequest.ResponseCode.NO_ERROR)
                    {
                        try
                        {
                            object = object.getJSONObject("response");
                            JSONArray rows = object.getJSONArray("position");
                            // There are 36 slots, filled row by row with 12 per row, so row 1
                            // column 4 lands at index 16. Slots the reply leaves out stay null.
                            String[] colors = new String[36];
                            for (int i = 0; i < rows.length(); i++) {
                                JSONArray columns = rows.getJSONArray(i);
                                for (int j = 0; j < columns.length(); j++) {
                                    JSONObject led = columns.getJSONObject(j);
                                    colors[i * 12 + j] = led.getString("color");
                                }
                            }
                            // The colors are stored on the LightDevice, so the next dialog for
                            // this light skips the request.
                            mTankList.getLight(mSerialNumber).setLedColors(colors);
                            mLightIcon.setLedColors(colors);
                            mLightIcon.refresh();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }));

                Prime.Send(ledRequest);
            }
            else
            {
                mLightIcon.setLedColors(ledColors);
                mLightIcon.refresh();
            }
        }

        mFanContainer = mDialog.findViewById(R.id.fan_container);
        mFan = mDialog.findViewById(R.id.fan_image);
        mTemperature = mDialog.findViewById(R.id.temperature);
        mLightTypeText = mDialog.findViewById(R.id.light_type_text);
        mSerialNumberText = mDialog.findViewById(R.id.serial_number);
        mSignalStrength = mDialog.findViewById(R.id.signal_strength);
        mGroupSpinner = mDialog.findViewById(R.id.group_spinner);
        mLightTypeText.setText(getText());
        // The serial is shown as lowercase hex without leading zeros, so 0x03A01234 shows as
        // "3a01234".
        mSerialNumberText.setText(Integer.toHexString(mSerialNumber));
        mSignalStrength.setSignalStrength(mTankList.getLight(mSerialNumber).getCommunication());

        int groupNumber = mTankList.getLightGroupNumber(mSerialNumber);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.groups,
                R.layout.spinner_item_group);
		// The entries come from R.array.groups, and a spinner position equals a group number, both
		// here and in the OK handler.
		mGroupSpinner.setAdapter(adapter);
		if (groupNumber == -1)
			mGroupSpinner.setVisibility(View.GONE);
	    else
            mGroupSpinner.setSelection(groupNumber);

        mUndiscoverButton = mDialog.findViewById(R.id.undiscover);
        // The host is told and the dialog dismissed before the request is sent; the reply is
        // checked only for errors.
        mUndiscoverButton.setOnClickListener((view) ->
        {
            mUndiscoverButton.setText(R.string.undiscovering);

            UndiscoverRequest request = new UndiscoverRequest(mDeviceList.getSelectedDeviceHostName(), mSerialNumber);
            mOnClickListener.undiscover(mSerialNumber);
            dismiss();
            request.setOnResponseListener((object, responseCode) ->
            {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                {
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });

            Prime.Send(request);
        });

        mUpdateProgress = mDialog.findViewById(R.id.update_progress);
        mUpdateButton = mDialog.findViewById(R.id.update);
        // This must follow the mUpdateButton lookup, because the posted runnable reads that field.
        // When resumed mid-update, controls are disabled and progress polling restarts.
        refreshUpdateButton();
        if (mUpdateStarted)
        {
            disableButtons();
            getUpdateProgress();
        }

        mUpdateButton.setOnClickListener((view) ->
        {
            // The flag is set before sending, so Back is blocked at once and the pulse chain ends
            // at its next tick.
            mUpdateStarted = true;
            refreshUpdateButton();
            disableButtons();

            StartLightUpdateRequest request = new StartLightUpdateRequest(mDeviceList.getSelectedDeviceHostName(), mSerialNumber);
            request.setOnResponseListener((object, responseCode) ->
            {
                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR)
                {
                    getUpdateProgress();
                }
                else if (responseCode == PrimeRequest.ResponseCode.UPDATE_ALREADY_STARTED)
                {
                    // This reply clears the flag and re-enables the controls, with false passed as
                    // the second ErrorMessage argument instead of true.
                    new ErrorMessage(getActivity(), responseCode, false);
                    mUpdateStarted = false;
                    refreshUpdateButton();
                    enableButtons();
                }
                else
                {
                    new ErrorMessage(getActivity(), responseCode, true);
                    enableButtons();
                }
            });

            Prime.Send(request);
        });

        // Starts the repeating pulse chain, which pulseLight itself skips during an update or for
        // a light whose old version is "0.0.0".
        pulseLight();
    }

    private void refreshUpdateButton()
    {
        // The button is enabled only when needsUpdate is true. Its text is "updating" while the
        // flag is set, then "update", then "up to date". enableButtons leaves this button to this
        // method.
        Runnable runnable = () ->
        {
            boolean needsUpdate = mTankList.getLight(mSerialNumber).needsUpdate();
            mUpdateButton.setEnabled(needsUpdate);
            if (mUpdateStarted)
                mUpdateButton.setText(R.string.updating);
            else if (needsUpdate)
                mUpdateButton.setText(R.string.update);
            else
                mUpdateButton.setText(R.string.up_to_date);
        };

        if (mHandler != null) mHandler.post(runnable);
    }

    @Override
    public void onAdapterModelChanged(int serialNumber, int model)
    {
        // Acts only when the light is known and the model differs, so choosing the current model
        // again sends nothing.
        LightDevice light = mTankList.getLight(serialNumber);
        if (light != null && light.getModel() != model)
        {
            light.setModel(model);
            setLightModel(model);
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog)
    {
        //noinspection ConstantConditions
        if (getFragmentManager() != null)
        {
            // Removes this fragment from its manager when the dialog closes, for any dismissal
            // path.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        try
        {
            // The host must implement OnClickListener so we can send events to it
            mOnClickListener = (OnClickListener) context;
        }
        catch (ClassCastException e)
        {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString() + " must implement interface.");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Drops pending UI runnables. With the handler nulled, later posts become no-ops, and
        // mIsDestroyed stops the reply handlers and the pulse chain.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        mIsDestroyed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("SERIAL_NUMBER", mSerialNumber);
        savedInstanceState.putBoolean("UPDATE_STARTED", mUpdateStarted);
        savedInstanceState.putBoolean("INFO_LOADED", mInfoLoaded);
        savedInstanceState.putInt("TEMPERATURE", mTemperatureValue);
        savedInstanceState.putString("FAN", mFanSpeed);
        // TankList writes its own state into the same bundle, and TankList.getInstance reads it
        // back in onCreate.
        mTankList.saveTankList(savedInstanceState);
    }

    private int getText()
    {
        // Bits 20 to 23 pick the type-7 variant, so 0x07512345 gives type 7, model 5 and the
        // hydra_52 text. Type 3 uses the model stored on the LightDevice instead, or 0xFF when the
        // light is unknown, which falls to adapter.
        int model = (mSerialNumber >> 20) & 0xF;
        LightDevice lightDevice = mTankList.getLight(mSerialNumber);

        int text;
        switch ((mSerialNumber >> 24) & 0xF)
        {
            case 1:
                text = R.string.vega;
                break;
            case 2:
                text = R.string.vega;
                break;
            case 3:
                int solModel;
                if (lightDevice != null)
                    solModel = lightDevice.getModel();
                else
                    solModel = 0xFF;

                if (solModel == 0x00)
                    text = R.string.sol_w;
                else if (solModel == 0x01)
                    text = R.string.sol_b;
                else if (solModel == 0x02)
                    text = R.string.nano;
                else
                    text = R.string.adapter;
                break;
            case 7:
                if (model == 0x01 || model == 0x05)
                    text = R.string.hydra_52;
                else if (model == 0x02)
                    text = R.string.vega;
                else if (model == 0x03 || model == 0x04)
                    text = R.string.hydra_26;
                else
                    text = R.string.hydra;
                break;
            default:
                text = R.string.unknown;
                break;
        }

        return text;
    }

    private int getDrawable()
    {
        // Follows getText, except that type 7 model 2 gets the plain hydra background rather than
        // vega, unknown types use hydra, and types 4 to 6 return 0.
        int model = (mSerialNumber >> 20) & 0xF;
        LightDevice lightDevice = mTankList.getLight(mSerialNumber);

        int drawable;
        switch ((mSerialNumber >> 24) & 0xF)
        {
            case 1:
                drawable =  R.drawable.light_background_vega;
                break;
            case 2:
                drawable =  R.drawable.light_background_vega;
                break;
            case 4:
            case 5:
            case 6:
                drawable =  0;
                break;
            case 3:
                if (lightDevice != null)
                    drawable = lightDevice.getModel();
                else
                    drawable = 0xFF;

                if (drawable == 0x00)
                    drawable = R.drawable.light_background_sol_white;
                else if (drawable == 0x01)
                    drawable = R.drawable.light_background_sol_blue;
                else if (drawable == 0x02)
                    drawable = R.drawable.light_background_nano;
                else
                    drawable = R.drawable.adapter_type;
                break;
            case 7:
                if (model == 0x01 || model == 0x05)
                    drawable = R.drawable.light_background_hydra52;
                else if (model == 0x03 || model == 0x04)
                    drawable = R.drawable.light_background_hydra26;
                else
                    drawable = R.drawable.light_background_hydra;
                break;
            default:
                drawable = R.drawable.light_background_hydra;
                break;
        }

        return drawable;
    }

    private void updateTemperature()
    {
        Runnable runnable = () ->
        {
            // Map the raw temperature reading to a 0..1 fill of the temperature bar
            double coefficient = 0.0;
            // The bar is filled linearly between a full and an empty temperature that depend on
            // the type bits and, for type 7, on the serial itself; readings outside the range are
            // clamped.
            int lightType = (mSerialNumber >> 24) & 0xF;
            double temp = mTemperatureValue;
            if (lightType == 1 || lightType == 2)
            {
                if (temp >= 500) {
                    coefficient = 0;
                } else if (temp <= 225) {
                    coefficient = 1;
                } else {
                    // Goes from 1 at 225 to 0 at 500; a reading of 300 gives 1.818182 - 1.090909 =
                    // 0.727, which shows as 72.
                    coefficient = 1.818182 + (temp / -275.0);
                }
            }
            else if (lightType == 7)
            {
                // Serials above 0x07000F5B use the 350 to 700 scale, and lower ones use 250 to
                // 700.
                if (mSerialNumber > 0x07000F5B)
                {
                    if (temp >= 700) {
                        coefficient = 0;
                    } else if (temp <= 350) {
                        coefficient = 1;
                    } else {
                        // A reading of 525 gives 2.0 - 1.5 = 0.5, which shows as 50.
                        coefficient = 2.0 + (temp / -350.0);
                    }
                }
                else
                {
                    if (temp >= 700) {
                        coefficient = 0;
                    } else if (temp <= 250) {
                        coefficient = 1;
                    } else {
                        // A reading of 475 gives 1.5556 - 1.0556 = 0.5, which shows as 50.
                        coefficient = 1.555555555556 + (temp / -450.0);
                    }
                }
            }

            // A zero reading, including a missing one, shows an empty bar even though it sits
            // below the full mark; types other than 1, 2 and 7 also stay at 0.
            if (mTemperatureValue == 0)
                coefficient = 0.0;

            // The cast truncates, so 0.727 becomes 72 rather than 73.
            mTemperature.setProgress((int)(coefficient * 100));
        };

        if (mHandler != null) mHandler.post(runnable);
    }

    private void updateFan()
    {
        Runnable runnable = () ->
        {
            int light_type = (mSerialNumber >> 24) & 0xF;
            // The fan is made visible only for non-type-3 lights known to TankList whose old
            // version is not "0.0.0"; otherwise the container is left as the layout set it.
            if (light_type != 3
                && mTankList.getLight(mSerialNumber) != null
                && !mTankList.getLight(mSerialNumber).getOldVersion().equals("0.0.0"))
            {
                mFanContainer.setVisibility(View.VISIBLE);
                if (mFanSpeed.equals("on"))
                {
                    // The background must be set to the animation before the cast. "on" starts it,
                    // and any other value shows the still frame.
                    mFan.setBackgroundResource(R.drawable.fan_animation);
                    AnimationDrawable fanAnim = (AnimationDrawable) mFan.getBackground();
                    fanAnim.start();
                }
                else
                {
                    mFan.setBackgroundResource(R.drawable.fan_00);
                }
            }
        };

        if (mHandler != null) mHandler.post(runnable);
    }

    private void updateProgress(final int progress)
    {
        // The progress value is captured and the change posted, so Timer threads and reply
        // callbacks can call this.
        Runnable runnable = () -> mUpdateProgress.setProgress(progress);

        if (mHandler != null) mHandler.post(runnable);
    }

    private void setLightModel(int model)
    {
        SetLightModelRequest request = new SetLightModelRequest(mDeviceList.getSelectedDeviceHostName(),
                mSerialNumber, model);
        // The reply is ignored, because onAdapterModelChanged already stored the new model
        // locally.
        request.setOnResponseListener((object, responseCode) -> {});
        Prime.Send(request);

        Runnable runnable = () ->
        {
            mLightIcon.setBackground(getResources().getDrawable(getDrawable()));
            mLightTypeText.setText(getText());
        };

        if (mHandler != null) mHandler.post(runnable);

        // The host is told right away, without waiting for the request's reply.
        mOnClickListener.updateLightModel(mSerialNumber);
    }

    public void getUpdateProgress()
    {
        // Asks the host for update progress without a serial, and reschedules itself until the
        // update ends.
        GetLightUpdateProgressRequest request = new GetLightUpdateProgressRequest(mDeviceList.getSelectedDeviceHostName());
        request.setOnResponseListener((object, responseCode) ->
        {
            if (mIsDestroyed) return;

            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR)
            {
                try
                {
                    object = object.getJSONObject("response");
                    int progress = object.getInt("get_otap");
                    // Values 0 to 99 are shown and polled again after 500 ms, and exactly 100
                    // finishes. Above 100, nothing is shown and no further poll is scheduled.
                    if (progress <= 100)
                    {
                        if (progress == 100)
                        {
                            updateProgress(0);
                            mUpdateStarted = false;
                            LightDevice lightDevice = mTankList.getLight(mSerialNumber);
                            // An old version of "0.0.0" gets the boot-success message and no
                            // pulsing. Otherwise pulsing resumes, which works because
                            // mUpdateStarted is already false.
                            if (lightDevice.getOldVersion().equals("0.0.0"))
                            {
                                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.UPDATE_SUCCEEDED_BOOT, false);
                            }
                            else
                            {
                                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.UPDATE_SUCCEEDED, false);
                                pulseLight();
                            }
                            // The old version takes the new version's value before
                            // refreshUpdateButton reads needsUpdate again.
                            lightDevice.setOldVersion(lightDevice.getNewVersion());
                            refreshUpdateButton();
                            enableButtons();
                            mOnClickListener.updateLightModel(mSerialNumber);
                        }
                        else
                        {
                            updateProgress(progress);
                            // Each poll uses a one-shot Timer whose task cancels its own Timer,
                            // ending that thread, then starts the next poll. UI work reaches the
                            // screen only through mHandler.
                            final Timer timer = new Timer();
                            timer.schedule(new TimerTask()
                            {
                                @Override
                                public void run()
                                {
                                    timer.cancel();
                                    getUpdateProgress();
                                }
                            }, 500);
                        }
                    }
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
            else if (responseCode == PrimeRequest.ResponseCode.UPDATE_FAILED)
            {
                new ErrorMessage(getActivity(), responseCode, false);
                // Marking the old version "0.0.0" stops pulseLight for this light and leads the
                // next successful update to the boot-success message.
                mTankList.getLight(mSerialNumber).setOldVersion("0.0.0");
                mUpdateStarted = false;
                updateProgress(0);
                refreshUpdateButton();
                enableButtons();
            }
            else
            {
                updateProgress(0);
                enableButtons();
                new ErrorMessage(getActivity(), responseCode, true);
            }
        });

        Prime.Send(request);
    }

    private void pulseLight()
    {
        // The chain ends when the dialog is destroyed, an update runs, the light is unknown, or
        // its old version is "0.0.0".
        if (mIsDestroyed || mUpdateStarted) return;
        LightDevice lightOne = mTankList.getLight(mSerialNumber);
        if (lightOne == null || lightOne.getOldVersion().equals("0.0.0")) return;

        PulseLightRequest request = new PulseLightRequest(mDeviceList.getSelectedDeviceHostName(), mSerialNumber);
        // Any reply, error or not, schedules the next pulse 1000 ms later on a fresh one-shot
        // Timer.
        request.setOnResponseListener((object, responseCode) ->
        {
            // Keep pulsing the light while the dialog is open
            final Timer timer = new Timer();
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    timer.cancel();
                    pulseLight();
                }
            }, 1000);
        });

        Prime.Send(request);
    }

    private void disableButtons()
    {
        Runnable runnable = () ->
        {
            mUndiscoverButton.setEnabled(false);
            mUpdateButton.setEnabled(false);
            mLightIcon.setEnabled(false);

            // android.R.id.button1 and button2 are the AlertDialog's positive and negative
            // buttons, looked up when the runnable runs.
            final Button positiveButton = mDialog.findViewById(android.R.id.button1);
            final Button negativeButton = mDialog.findViewById(android.R.id.button2);
            positiveButton.setEnabled(false);
            negativeButton.setEnabled(false);
        };

        if (mHandler != null) mHandler.post(runnable);
    }

    private void enableButtons()
    {
        Runnable runnable = () ->
        {
            // The Update button is not re-enabled here; refreshUpdateButton decides its state from
            // needsUpdate.
            mUndiscoverButton.setEnabled(true);
            mLightIcon.setEnabled(true);

            final Button positiveButton = mDialog.findViewById(android.R.id.button1);
            final Button negativeButton = mDialog.findViewById(android.R.id.button2);
            positiveButton.setEnabled(true);
            negativeButton.setEnabled(true);
        };

        if (mHandler != null) mHandler.post(runnable);
    }
}
