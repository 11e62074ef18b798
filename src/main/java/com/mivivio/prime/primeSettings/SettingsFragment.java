/*
 * Shows a settings list for the device selected in DeviceList and lets the user open date/time,
 * network, camera, indicator LED, password, name, firmware update and demo-mode actions from it.
 * The inner adapter rebuilds its list of cell constants from the device's connection type, its
 * firmware code, the update state read from a parent AiFiTabFragment, and three loaded flags. Each
 * resume calls getData, which sends identity, demo-login and stealth requests for any flag still
 * false. Their replies are posted through mHandler, set the matching fields and flag, then refresh
 * the adapter. The click handler indexes the same getCells array, and the flags and values are
 * kept in the saved-instance Bundle across recreation.
 */
package com.mivivio.prime.primeSettings;

import android.app.Activity;
import android.app.AlertDialog;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.ListFragment;

import com.mivivio.comm.MyAiRequests.LogoutRequest;
import com.mivivio.comm.MyAiRequests.SetDeviceNameRequest;
import com.mivivio.comm.MyCookieStore;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetIdentityRequest;
import com.mivivio.comm.PrimeRequests.GetStealthRequest;
import com.mivivio.comm.PrimeRequests.SetDictionaryItemRequest;
import com.mivivio.comm.PrimeRequests.TestDemoRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.dashboard.AiFiTabFragment;
import com.mivivio.prime.directorSettings.DateAndTimeActivity;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeMain.PrimeLoginActivity;
import com.mivivio.prime.primeMain.UpdateFragment;
import com.mivivio.prime.primeMain.UpdateList;
import com.mivivio.prime.utilities.ArrayUtilities;

import java.util.Locale;

import org.json.JSONException;

/**
 * Also receives TextEditDialog results through onClose, which is how a rename typed in the name
 * dialog gets back here.
 */
public class SettingsFragment extends ListFragment implements TextEditDialog.OnClose {

    /**
     * These four public keys name both the saved-state entries and the extras sent to and read
     * back from IndicatorLedActivity, so both sides must use the same strings.
     */
    public static final String KEY_STEALTH_ENABLED = "STEALTH_ENABLED";
    public static final String KEY_AUTO_DIM_ENABLED = "AUTO_DIM_ENABLED";
    public static final String KEY_AUTO_DIM_TIMEOUT = "AUTO_DIM_TIMEOUT";
    public static final String KEY_AUTO_DIM_INTENSITY = "AUTO_DIM_INTENSITY";
    /**
     * Type tag set on the name dialog and matched in onClose, so that callback can tell the
     * tank-name result apart from other dialog types.
     */
    private final int TANK_NAME_KEY = 439;
    /**
     * Request code passed with the indicator activity and checked in onActivityResult before its
     * extras are read.
     */
    private final int INDICATOR_REQUEST_CODE = 1;
    private final String KEY_IDENTITY_LOADED = "IDENTITY_LOADED";
    private final String KEY_AUTH_LOADED = "AUTH_LOADED";
    private final String KEY_STEALTH_LOADED = "STEALTH_LOADED";
    private final String KEY_AUTHENTICATED = "AUTHENTICATED";
    /**
     * Shared device store; every cell, click and request works on its selected device and host
     * name.
     */
    private DeviceList mDeviceList;
    /**
     * Exists only between onResume and onPause, so a null value means the fragment is paused and
     * request replies must be dropped.
     */
    private Handler mHandler;
    private SettingsAdapter mAdapter;
    /**
     * The three loaded flags stop getData from fetching again once a reply has been applied. While
     * mAuthLoaded or mIdentityLoaded is false, the demo cells are left out of the list.
     */
    private boolean mIdentityLoaded = false;
    private boolean mAuthLoaded = false;
    private boolean mStealthLoaded = false;
    private boolean mAuthenticated = false;
    /**
     * Indicator settings from the stealth request or from IndicatorLedActivity's result. Intensity
     * is shown divided by ten as a percentage.
     */
    private boolean mStealthEnabled = false;
    private boolean mAutoDimEnabled = false;
    private int mAutoDimIntensity = 0;
    private int mAutoDimTimeout = 0;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(android.R.layout.list_content, container, false);

        // Restoring the flags after recreation means getData skips requests that already finished,
        // and the indicator values reappear without being fetched again.
        if (savedInstanceState != null) {
            mIdentityLoaded = savedInstanceState.getBoolean(KEY_IDENTITY_LOADED, false);
            mAuthLoaded = savedInstanceState.getBoolean(KEY_AUTH_LOADED, false);
            mAuthenticated = savedInstanceState.getBoolean(KEY_AUTHENTICATED, false);
            mStealthLoaded = savedInstanceState.getBoolean(KEY_STEALTH_LOADED, false);
            mStealthEnabled = savedInstanceState.getBoolean(KEY_STEALTH_ENABLED, false);
            mAutoDimEnabled = savedInstanceState.getBoolean(KEY_AUTO_DIM_ENABLED, false);
            mAutoDimIntensity = savedInstanceState.getInt(KEY_AUTO_DIM_INTENSITY, 0);
            mAutoDimTimeout = savedInstanceState.getInt(KEY_AUTO_DIM_TIMEOUT, 0);
        }
        mDeviceList = DeviceList.get(getActivity().getApplicationContext());

        ListView lv = (ListView) rootView.findViewById(android.R.id.list);

        // Add in footer
        View footer = inflater.inflate(R.layout.list_footer, lv, false);
        // Passing false for selectable keeps the footer from being clicked, so every click
        // position passed to onListItemClick falls inside the adapter's cells.
        lv.addFooterView(footer, null, false);
        rootView.setBackgroundColor(
                getResources().getColor(R.color.list_footer_background, null)
        );
        lv.setFooterDividersEnabled(false);

        mAdapter = new SettingsAdapter();
        setListAdapter(mAdapter);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Built on the thread that runs onResume, the main thread, so runnables posted to it can
        // touch views and the adapter.
        mHandler = new Handler();
        // Refreshes cells that depend on state changed while paused, such as the device name, demo
        // state or parent update info.
        mAdapter.notifyDataSetChanged();
        getData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops any reply runnables still queued. Since the loaded flag is set only inside those
        // runnables, a dropped reply leaves it false and the request is sent again on the next
        // resume.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Device device = mDeviceList.getSelectedDevice();

        // Recomputes the cell array and maps the clicked position to its constant. This matches
        // what is shown only while the inputs to getCells have not changed since the list was
        // drawn.
        switch (mAdapter.getCells()[position]) {
            // Only shows an information dialog; its OK button does nothing and no request is sent.
            case SettingsAdapter.DEMO_EXIT:
                AlertDialog.Builder exitBuilder = new AlertDialog.Builder(getContext());
                exitBuilder.setTitle(R.string.ps_exit_demo_title);
                exitBuilder.setMessage(R.string.ps_exit_demo_message)
                        .setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
                            // Do nothing
                        });
                exitBuilder.create();
                exitBuilder.show();
                break;
            // A non-empty demo string means the device is already in demo mode, and the cell then
            // toggles login. An empty one starts demo setup.
            case SettingsAdapter.DEMO_CELL:
                if (!device.getDemo().isEmpty()) {
                    // If logged in, send a logout; after a NO_ERROR reply, mAuthenticated becomes
                    // false on the main thread and the label turns back to log in. Other result
                    // codes leave the state as it was.
                    if (mAuthenticated) {
                        LogoutRequest logoutRequest = new LogoutRequest(mDeviceList.getSelectedDeviceHostName());
                        logoutRequest.setOnResponseListener((response, resultCode) -> {
                            if (resultCode == PrimeRequest.ResponseCode.NO_ERROR) {
                                Runnable runnable = () -> {
                                    mAuthenticated = false;
                                    mAdapter.notifyDataSetChanged();
                                };
                                Handler handler = mHandler;
                                if (handler != null) {
                                    handler.post(runnable);
                                }
                            }
                        });
                        Prime.Send(logoutRequest);
                    } else {
                        // Clearing mAuthLoaded hides the demo cells right away. When the login
                        // activity returns, onResume calls getData, which sends TestDemoRequest
                        // again and records the new login state.
                        mAuthLoaded = false;
                        mAdapter.notifyDataSetChanged();

                        Intent intent = new Intent(getActivity(), PrimeLoginActivity.class);
                        intent.putExtra(PrimeLoginActivity.KEY_IP_ADDRESS, mDeviceList.getSelectedDeviceHostName());
                        startActivity(intent);
                    }
                } else if ((device.getConnection() != Device.connection.CLOUD) && !MyCookieStore.hasLocalCookies()) {
                    Intent intent = new Intent(getActivity(), DemoPasswordActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getActivity(), EnableDemoModeActivity.class);
                    startActivity(intent);
                }
                break;
            case SettingsAdapter.INFO_HEADER:
                break; // Nothing to do
            case SettingsAdapter.INFO_NAME:
                // The dialog starts with the current name, and its result comes back through
                // onClose with TANK_NAME_KEY as the key.
                TextEditDialog tankName = new TextEditDialog();
                tankName.setStartText(mDeviceList.getSelectedDevice().getName());
                tankName.setTitle(getString(R.string.name));
                tankName.setType(TANK_NAME_KEY);
                tankName.show(getChildFragmentManager(), "tank_name_dialog");
                break;
            case SettingsAdapter.INFO_VERSION:
                break; // Nothing to do
            case SettingsAdapter.INFO_NEW_VERSION:
                // Without an AiFiTabFragment parent, the update dialog gets only the current
                // firmware and none of the child, version, change-log or update-list data.
                UpdateFragment updateFragment = new UpdateFragment();
                updateFragment.setCurrentVersion(device.getFirmware());

                Fragment parent = this.getParentFragment();
                if (parent instanceof AiFiTabFragment) {
                    AiFiTabFragment aiFiTab = (AiFiTabFragment) parent;
                    updateFragment.setChildren(aiFiTab.getChildDevices());
                    updateFragment.setNewVersion(aiFiTab.isNewVersion());
                    // When the tab reports a new version its next version is used; otherwise the
                    // target version is worked out from the update list.
                    updateFragment.setNextVersion(aiFiTab.isNewVersion() ? aiFiTab.getNextVersion()
                            : DeviceList.getUpdateVersion(aiFiTab.getUpdateList()));
                    updateFragment.setChangeLog(aiFiTab.getChangeLogs());
                    updateFragment.setUpdateList(aiFiTab.getUpdateList());
                }

                updateFragment.show(getChildFragmentManager(), "update_dialog");
                break;
            case SettingsAdapter.OPTIONS_HEADER:
                break; // Nothing to do
            case SettingsAdapter.OPTIONS_TIME:
                Intent intent = new Intent(getActivity().getApplicationContext(), DateAndTimeActivity.class);
                startActivity(intent);
                break;
            case SettingsAdapter.OPTIONS_NETWORK:
                intent = new Intent(getActivity().getApplicationContext(), NetworkActivity.class);
                startActivity(intent);
                break;
            case SettingsAdapter.OPTIONS_DROPCAM:
                intent = new Intent(getActivity().getApplicationContext(), DropcamActivity.class);
                startActivity(intent);
                break;
            case SettingsAdapter.OPTIONS_INDICATOR:
                // Firmware below this code gets no indicator screen, and the click does nothing;
                // getView shows "not supported" for that case. The current stealth and auto-dim
                // values go along as extras so the screen opens with them.
                if (DeviceList.getFirmwareCode(device.getFirmware()) >= 200_05_00_00) {
                    intent = new Intent(getActivity().getApplicationContext(), IndicatorLedActivity.class);
                    intent.putExtra(KEY_STEALTH_ENABLED, mStealthEnabled);
                    intent.putExtra(KEY_AUTO_DIM_ENABLED, mAutoDimEnabled);
                    intent.putExtra(KEY_AUTO_DIM_TIMEOUT, mAutoDimTimeout);
                    intent.putExtra(KEY_AUTO_DIM_INTENSITY, mAutoDimIntensity);
                    // The parent fragment starts the activity, so the result is routed through the
                    // parent rather than straight to this fragment.
                    getParentFragment().startActivityForResult(intent, INDICATOR_REQUEST_CODE);
                }
                break;
            case SettingsAdapter.PASSWORD_CELL:
                SetPasswordDialogFragment setPasswordDialog = new SetPasswordDialogFragment();
                setPasswordDialog.show(getChildFragmentManager(), "set_password_dialog");
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results are ignored. Missing extras fall back to false
        // or 0, which would switch stealth and auto-dim off in the shown state.
        if (requestCode == INDICATOR_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            mStealthEnabled = data.getBooleanExtra(KEY_STEALTH_ENABLED, false);
            mAutoDimEnabled = data.getBooleanExtra(KEY_AUTO_DIM_ENABLED, false);
            mAutoDimIntensity = data.getIntExtra(KEY_AUTO_DIM_INTENSITY, 0);
            mAutoDimTimeout = data.getIntExtra(KEY_AUTO_DIM_TIMEOUT, 0);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Sends only the requests whose loaded flag is still false. The three requests are
     * independent, and each reply posts its own update, so they may finish in any order.
     */
    private void getData() {
        if (!mIdentityLoaded) {
            GetIdentityRequest identityRequest = new GetIdentityRequest(mDeviceList.getSelectedDeviceHostName());
            identityRequest.setOnResponseListener((response, resultCode) -> {
                if (resultCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    // A missing "demo" key is stored as an empty string, which the list treats as
                    // not in demo mode. The device is saved so other screens see the same value.
                    Runnable runnable = () -> {
                        try {
                            String demo = "";
                            if (response.has("demo")) {
                                demo = response.getString("demo");
                            }
                            Device device = mDeviceList.getSelectedDevice();
                            device.setDemo(demo);
                            mDeviceList.saveDevice(device);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        } finally {
                            // Set in finally, so a malformed reply still counts as loaded and is
                            // not fetched again.
                            mIdentityLoaded = true;
                            mAdapter.notifyDataSetChanged();
                        }
                    };
                    // mHandler is read once into a local so a pause between the null check and the
                    // post cannot make the post throw.
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.post(runnable);
                    }
                } else {
                    // A failed identity request shows an error and leaves mIdentityLoaded false,
                    // so the demo cells stay hidden until a later resume succeeds.
                    new ErrorMessage(getActivity(), resultCode, true);
                }
            });
            Prime.Send(identityRequest);
        }
        if (!mAuthLoaded) {
            TestDemoRequest demoRequest = new TestDemoRequest(mDeviceList.getSelectedDeviceHostName());
            demoRequest.setOnResponseListener((response, resultCode) -> {
                // Unlike the identity request, every result code is posted and marks auth as
                // loaded.
                Runnable runnable = () -> {
                    // NO_ERROR from the demo test is read as not logged in, and PARSE_ERROR as
                    // logged in. Any other code keeps the previous mAuthenticated value but still
                    // sets mAuthLoaded, so the demo cells appear.
                    if (resultCode == PrimeRequest.ResponseCode.NO_ERROR) {
                        mAuthenticated = false;
                    } else if (resultCode == PrimeRequest.ResponseCode.PARSE_ERROR) {
                        mAuthenticated = true;
                    }
                    mAuthLoaded = true;
                    mAdapter.notifyDataSetChanged();
                };

                Handler handler = mHandler;
                if (handler != null) {
                    handler.post(runnable);
                }
            });
            Prime.Send(demoRequest);
        }
        Device device = mDeviceList.getSelectedDevice();
        // Stealth settings are requested only from devices whose firmware code reaches the same
        // threshold that gates the indicator screen.
        if (device != null && DeviceList.getFirmwareCode(device.getFirmware()) >= 200_05_00_00) {
            if (!mStealthLoaded) {
                GetStealthRequest stealthRequest = new GetStealthRequest(mDeviceList.getSelectedDeviceHostName());
                stealthRequest.setOnResponseListener((response, responseCode) -> {
                    Runnable runnable = () -> {
                        // Marked loaded even on error, so a failed fetch is not retried and the
                        // fields keep their defaults or restored values.
                        mStealthLoaded = true;
                        if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                            try {
                                // Fields are read one at a time, so a JSONException on a later key
                                // leaves the earlier ones updated.
                                mStealthEnabled = response.getBoolean("enable");
                                mAutoDimEnabled = response.getBoolean("dim");
                                mAutoDimIntensity = response.getInt("intensity");
                                mAutoDimTimeout = response.getInt("suspend");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        mAdapter.notifyDataSetChanged();
                    };
                    Handler handler = mHandler;
                    if (handler != null) {
                        handler.post(runnable);
                    }
                });
                Prime.Send(stealthRequest);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Every flag and value restored in onCreateView is written here under the same key.
        outState.putBoolean(KEY_IDENTITY_LOADED, mIdentityLoaded);
        outState.putBoolean(KEY_AUTH_LOADED, mAuthLoaded);
        outState.putBoolean(KEY_AUTHENTICATED, mAuthenticated);
        outState.putBoolean(KEY_STEALTH_LOADED, mStealthLoaded);
        outState.putBoolean(KEY_STEALTH_ENABLED, mStealthEnabled);
        outState.putBoolean(KEY_AUTO_DIM_ENABLED, mAutoDimEnabled);
        outState.putInt(KEY_AUTO_DIM_INTENSITY, mAutoDimIntensity);
        outState.putInt(KEY_AUTO_DIM_TIMEOUT, mAutoDimTimeout);
    }

    @Override
    public void onClose(int key, Object value) {
        // Results from dialogs with any other key are ignored.
        if (key == TANK_NAME_KEY) {
            Device device = mDeviceList.getSelectedDevice();

            String tankName = (String) value;
            // An unchanged or empty name is dropped before anything is saved or sent.
            if (tankName.equals(device.getName()) || tankName.isEmpty()) {
                return;
            }
            // The new name is saved locally and shown as the activity title before the device
            // confirms it. A failed SetDictionaryItemRequest only shows an error and does not undo
            // the local change.
            device.setName((String) value);
            mDeviceList.saveDevice(device);
            mAdapter.notifyDataSetChanged();

            AppCompatActivity parent = (AppCompatActivity) getActivity();

            if (parent != null) {
                parent.setTitle(tankName);
            }

            SetDictionaryItemRequest nameChange = new SetDictionaryItemRequest(mDeviceList.getSelectedDeviceHostName(), "tank_name", tankName);
            nameChange.setOnResponseListener((response, resultCode) -> {
                if (resultCode != PrimeRequest.ResponseCode.NO_ERROR) {
                    new ErrorMessage(getActivity(), resultCode, true);
                }
            });
            Prime.Send(nameChange);

            // Cloud devices also get a name change sent to the cloud service, keyed by the type
            // prefix, a dash, and the upper-cased serial.
            if (device.getConnection() == Device.connection.CLOUD) {
                device = mDeviceList.getSelectedDevice();
                SetDeviceNameRequest deviceName = new SetDeviceNameRequest(Prime.CLOUD_LOCATION, device.getType().getPrefix() + "-" + device.getSn().toUpperCase(), tankName);
                // The listener is empty, so the result of the cloud rename is not checked.
                deviceName.setOnResponseListener((response, resultCode) -> {
                });
                Prime.Send(deviceName);
            }
        }
    }

    /**
     * Lists cells as int constants instead of holding state, and rebuilds the array on every
     * getCount, getItem, getItemId and getView call, so the list always follows the current device
     * and flags.
     */
    private class SettingsAdapter extends BaseAdapter {

        /**
         * The gaps between groups have no meaning in the code; only equality with these constants
         * is checked, in getView and onListItemClick.
         */
        static final int PASSWORD_HEADER = 1;
        static final int PASSWORD_CELL = 2;

        static final int OPTIONS_HEADER = 3;
        static final int OPTIONS_TIME = 4;
        static final int OPTIONS_NETWORK = 5;
        static final int OPTIONS_DROPCAM = 6;
        static final int OPTIONS_INDICATOR = 7;

        static final int INFO_HEADER = 10;
        static final int INFO_NAME = 11;
        static final int INFO_SERIAL = 12;
        static final int INFO_VERSION = 13;
        static final int INFO_NEW_VERSION = 14;

        static final int DEMO_HEADER = 20;
        static final int DEMO_CELL = 21;
        static final int DEMO_EXIT = 22;

        /**
         * Returns the password, options/info and demo groups passed to ArrayUtilities.merge. For
         * example, a cloud device with no pending update, a firmware code at or above the demo
         * threshold, and both flags loaded with an empty demo string gets no password cells, the
         * nine options/info cells, then DEMO_HEADER and DEMO_CELL.
         */
        public int[] getCells() {
            Device device = mDeviceList.getSelectedDevice();
            if (device == null) {
                // With no selected device, the list is empty and no other device field is read.
                return new int[0];
            }
            int[] password = new int[0];
            // Password cells are added only for devices whose connection is not CLOUD.
            if (device.getConnection() != Device.connection.CLOUD) {
                password = new int[]{PASSWORD_HEADER, PASSWORD_CELL};
            }
            int[] options = {OPTIONS_HEADER, OPTIONS_TIME, OPTIONS_NETWORK, OPTIONS_DROPCAM, OPTIONS_INDICATOR, INFO_HEADER, INFO_NAME, INFO_SERIAL, INFO_VERSION};

            boolean newVersion = false;
            boolean childrenMismatch = false;
            Fragment parent = getParentFragment();
            if (parent instanceof AiFiTabFragment) {
                AiFiTabFragment tabFragment = (AiFiTabFragment) parent;
                childrenMismatch = tabFragment.childrenNeedUpdated();
                newVersion = tabFragment.isNewVersion();
            }

            // The update cell is added when the parent tab reports a new version or children
            // needing an update, or when the device itself needs an update from its firmware file.
            if (newVersion || childrenMismatch || mDeviceList.getSelectedDevice().needsUpdateFromFirmwareFile()) {
                options = new int[]{OPTIONS_HEADER, OPTIONS_TIME, OPTIONS_NETWORK, OPTIONS_DROPCAM, OPTIONS_INDICATOR, INFO_HEADER, INFO_NAME, INFO_SERIAL, INFO_VERSION, INFO_NEW_VERSION};
            }

            int[] demo;
            // Demo cells need a firmware code of at least this value and both identity and auth
            // replies. DEMO_EXIT is added only while the device is in demo mode.
            if ((DeviceList.getFirmwareCode(device.getFirmware()) >= 100_02_00_00) && mAuthLoaded && mIdentityLoaded) {
                demo = new int[]{DEMO_HEADER, DEMO_CELL};
                if (!device.getDemo().isEmpty()) {
                    demo = new int[]{DEMO_HEADER, DEMO_CELL, DEMO_EXIT};
                }
            } else {
                demo = new int[0];
            }

            return ArrayUtilities.merge(password, options, demo);
        }

        @Override
        public int getCount() {
            return getCells().length;
        }

        @Override
        public long getItemId(int i) {
            // The id is the cell constant, not the position, so ids stay the same for a cell when
            // others are added before it.
            return getCells()[i];
        }

        @Override
        public Object getItem(int i) {
            return getCells()[i];
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Rows are recycled, so a row arrives with whatever the last cell left visible;
            // everything is hidden below and each case shows only its own parts.
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.list_item_generic, viewGroup, false);
            }

            // Resets the background first, because header cases replace it with a solid color that
            // a reused row would otherwise keep.
            view.setBackgroundResource(R.drawable.list_item_background);

            Device device = mDeviceList.getSelectedDevice();

            TextView tvFooter = (TextView) view.findViewById(R.id.footer);
            TextView tvHeader = (TextView) view.findViewById(R.id.header);
            ImageView icon = (ImageView) view.findViewById(R.id.icon);
            TextView label = (TextView) view.findViewById(R.id.label);
            TextView description = (TextView) view.findViewById(R.id.description);
            Switch ioSwitch = (Switch) view.findViewById(R.id.list_switch);
            tvFooter.setVisibility(View.GONE);
            tvHeader.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            ioSwitch.setVisibility(View.GONE);

            switch (getCells()[i]) {
                case PASSWORD_HEADER:
                    // The password and options headers show an empty header row, acting as a
                    // colored gap between groups.
                    tvHeader.setText("");
                    tvHeader.setVisibility(View.VISIBLE);

                    view.setBackgroundColor(
                            getResources().getColor(R.color.list_header_background, null)
                    );
                    break;
                case PASSWORD_CELL:
                    label.setText(R.string.ps_set_password);
                    label.setVisibility(View.VISIBLE);
                    break;

                case OPTIONS_HEADER:
                    tvHeader.setText("");
                    tvHeader.setVisibility(View.VISIBLE);

                    view.setBackgroundColor(
                            getResources().getColor(R.color.list_header_background, null)
                    );
                    break;
                case OPTIONS_TIME:
                    icon.setImageResource(R.drawable.icon_date_time);
                    icon.setVisibility(View.VISIBLE);

                    label.setText(R.string.ps_date_and_time);
                    label.setVisibility(View.VISIBLE);
                    break;
                case OPTIONS_NETWORK:
                    icon.setImageResource(R.drawable.icon_network);
                    icon.setVisibility(View.VISIBLE);

                    label.setText(R.string.ps_networks);
                    label.setVisibility(View.VISIBLE);
                    break;
                case OPTIONS_DROPCAM:
                    icon.setImageResource(R.drawable.icon_dropcam);
                    icon.setVisibility(View.VISIBLE);

                    label.setText(R.string.ps_dropcam);
                    label.setVisibility(View.VISIBLE);
                    break;
                case OPTIONS_INDICATOR:
                    icon.setImageResource(R.drawable.icon_indicator);
                    icon.setVisibility(View.VISIBLE);

                    label.setText(R.string.ps_indicator_led);
                    label.setVisibility(View.VISIBLE);
                    description.setVisibility(View.VISIBLE);
                    // Above the firmware threshold, the description shows the auto-dim intensity
                    // divided by ten with no decimals only once stealth data is loaded and dimming
                    // is on; for example, 750 shows as "75%". In all other cases it is blank.
                    if (DeviceList.getFirmwareCode(device.getFirmware()) >= 200_05_00_00) {
                        if (mStealthLoaded && mAutoDimEnabled) {
                            description.setText(String.format(Locale.getDefault(), "%.0f%%", mAutoDimIntensity / 10.f));
                        } else {
                            description.setText("");
                        }
                    } else {
                        description.setText(R.string.not_supported);
                    }
                    break;

                case INFO_HEADER:
                    tvHeader.setText(R.string.ps_device_information);
                    tvHeader.setVisibility(View.VISIBLE);

                    view.setBackgroundColor(
                            getResources().getColor(R.color.list_header_background, null)
                    );
                    break;
                case INFO_NAME:
                    label.setText(R.string.ps_tank_name);
                    label.setVisibility(View.VISIBLE);

                    // Read fresh from DeviceList, so a rename saved in onClose shows after
                    // notifyDataSetChanged.
                    description.setText(mDeviceList.getSelectedDevice().getName());
                    description.setVisibility(View.VISIBLE);
                    break;
                case INFO_SERIAL:
                    label.setText(R.string.ps_serial_number);
                    label.setVisibility(View.VISIBLE);

                    description.setText(mDeviceList.getSelectedDevice().getSn().toUpperCase());
                    description.setVisibility(View.VISIBLE);
                    break;
                case INFO_VERSION:
                    label.setText(R.string.ps_firmware_version);
                    label.setVisibility(View.VISIBLE);

                    description.setText(mDeviceList.getSelectedDevice().getFirmware());
                    description.setVisibility(View.VISIBLE);
                    break;
                case INFO_NEW_VERSION:
                    Fragment parent = getParentFragment();
                    String newVersion = "";
                    // Defaults used when there is no AiFiTabFragment parent: an empty next version
                    // and a new, empty UpdateList.
                    UpdateList updateList = new UpdateList();

                    boolean isNewVersion = false;
                    if (parent instanceof AiFiTabFragment) {
                        AiFiTabFragment tabFragment = (AiFiTabFragment) parent;
                        newVersion = tabFragment.getNextVersion();
                        updateList = tabFragment.getUpdateList();
                        isNewVersion = tabFragment.isNewVersion();
                    }

                    label.setText(R.string.ps_update_firmware);
                    label.setVisibility(View.VISIBLE);

                    // Same choice as the click handler: the tab's next version when it reports
                    // one, otherwise the version worked out from the update list.
                    if (isNewVersion) {
                        description.setText(newVersion);
                    } else {
                        description.setText(DeviceList.getUpdateVersion(updateList));
                    }
                    description.setVisibility(View.VISIBLE);
                    break;

                case DEMO_HEADER:
                    tvHeader.setText(R.string.ps_demo_mode);
                    tvHeader.setVisibility(View.VISIBLE);

                    view.setBackgroundColor(
                            getResources().getColor(R.color.list_header_background, null)
                    );
                    break;
                case DEMO_CELL:
                    label.setText(R.string.ps_enter_demo);

                    // In demo mode the label shows log out or log in depending on mAuthenticated;
                    // otherwise it offers to enter demo mode.
                    if (!device.getDemo().isEmpty()) {
                        if (mAuthenticated) {
                            label.setText(R.string.ps_logout);
                        } else {
                            label.setText(R.string.ps_login);
                        }
                    } else {
                        label.setText(R.string.ps_enter_demo);
                    }
                    label.setVisibility(View.VISIBLE);
                    break;
                case DEMO_EXIT:
                    label.setText(R.string.ps_exit_demo);
                    label.setVisibility(View.VISIBLE);
                    break;
            }
            return view;
        }
    }
}
