/*
 * Shows one scrolling list that merges the devices held in DeviceList with the tanks held in
 * TankList, with a header row placed before each non-empty group. The list supports opening,
 * swipe-deleting and long-press-deleting entries. Login state is worked out from the default
 * cookie store each time the fragment resumes. When logged in, cloud devices are pulled from the
 * server and merged into DeviceList, and then every non-cloud device that has no cloud twin is
 * registered with the cloud. The adapter reads mDeviceList and mPumps directly, so any change to
 * those lists must be followed by a notify call to reach the screen.
 */
package com.mivivio.prime.launcher;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.mivivio.comm.MyAiRequests.AddDeviceRequest;
import com.mivivio.comm.MyAiRequests.DeleteDeviceRequest;
import com.mivivio.comm.MyAiRequests.GetDevicesRequest;
import com.mivivio.comm.MyAiRequests.LogoutRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.mobius.dashboard.TankResetActivity;
import com.mivivio.prime.mobius.deviceSetup.DeviceSetupActivity;
import com.c2.comm.Comm;
import com.c2.comm.CommLogger;
import com.c2.comm.M;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.BottomSheetHelper;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.instabug.bug.BugReporting;
import com.instabug.featuresrequest.FeatureRequests;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.ui.onboarding.WelcomeMessage;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

import org.javatuples.Pair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity must implement OnClickListener, which onAttach enforces. Several paths also
 * cast the host to LauncherActivity so they can clear its current display.
 */
public class DeviceListFragment extends Fragment {
    private DeviceList mDeviceList;
    private TankList mPumps;
    private EnhancedListView mListView;
    private EnhancedListAdapter mAdapter;
    private OnClickListener mOnClickListener;
    /**
     * Kept so that onPause and logout can cancel an in-flight device fetch before its response
     * merges cloud devices back into the list.
     */
    private Prime.RequestTask mGetDevicesRequest;

    private Button mAccountInformationButton;
    private Button mLoginButton;
    private Button mLogoutButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_device_list, container, false);
        // Both lists are fetched again every time the view is built, and the adapter reads them
        // directly rather than working on copies.
        mDeviceList = DeviceList.get(getActivity());
        mPumps = TankList.list(getContext());

        ImageButton add = v.findViewById(R.id.add_device);
        // Builds a bottom sheet with three device-family options. All of them are routed through
        // optionSelected, which also dismisses the sheet.
        add.setOnClickListener(view -> {

            // create sheet dialog
            Pair<BottomSheetDialog, View> pair = BottomSheetHelper.create(getActivity(), (ViewGroup) getView(), R.layout.fragment_device_list_sheet_dialog);
            BottomSheetDialog dialog = pair.getValue0();
            View sheetRootView = pair.getValue1();

            TextView tvDirector = (TextView) sheetRootView.findViewById(R.id.bottom_sheet_director);
            TextView tvAiFi = (TextView) sheetRootView.findViewById(R.id.bottom_sheet_aifi);
            TextView tvNero = (TextView) sheetRootView.findViewById(R.id.bottom_sheet_nero);
            TextView tvCancel = (TextView) sheetRootView.findViewById(R.id.cancelButton);

            tvDirector.setOnClickListener(view2 -> optionSelected(dialog, view2));
            tvAiFi.setOnClickListener(view2 -> optionSelected(dialog, view2));
            tvNero.setOnClickListener(view2 -> optionSelected(dialog, view2));
            tvCancel.setOnClickListener(view2 -> dialog.dismiss());
        });

        mLoginButton = v.findViewById(R.id.login);
        mLoginButton.setOnClickListener(view -> {
            mListView.discardUndo();
            Intent i = new Intent(getActivity().getApplicationContext(), MyAiLoginActivity.class);
            startActivity(i);
        });

        mLogoutButton = v.findViewById(R.id.logout);
        // The pending fetch is cancelled first so its response cannot repopulate cloud devices
        // after the user has logged out.
        mLogoutButton.setOnClickListener(view -> {
            if (mGetDevicesRequest != null)
                mGetDevicesRequest.cancel(true);
            mListView.discardUndo();
            mLoginButton.setVisibility(View.VISIBLE);
            mLogoutButton.setVisibility(View.INVISIBLE);
            mAccountInformationButton.setVisibility(View.INVISIBLE);
            mDeviceList.removeCloudDevices();
            mAdapter.notifyDataSetInvalidated();

            // Removing every cookie whose domain contains the cloud location makes the next
            // onResume treat the user as logged out.
            CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
            for (HttpCookie cookie : cookieStore.getCookies()) {
                if (cookie.getDomain().contains(Prime.CLOUD_LOCATION)) {
                    cookieStore.remove(URI.create("https://" + Prime.CLOUD_LOCATION + "/api/login"), cookie);
                }
            }

            FragmentActivity activity = getActivity();
            // The display is cleared only when removing the cloud devices left nothing selected.
            if (mDeviceList.getSelectedDevice() == null && activity != null)
                ((LauncherActivity) activity).clearCurrentDisplay();

            LogoutRequest req = new LogoutRequest(Prime.CLOUD_LOCATION);
            // The server's response to logout is ignored; the local state has already been reset
            // above.
            req.setOnResponseListener((response, responseCode) -> {
            });
            Prime.Send(req);
        });

        mListView = v.findViewById(R.id.list);

        ImageButton feedback = v.findViewById(R.id.feedback);
        feedback.setOnClickListener(view -> {
            mListView.discardUndo();

            // Decide which feedback system to use
            boolean hasRedSeaDevices = mDeviceList.getDeviceList().size() != 0;
            boolean redSeaOnly = true;
            for (Device device : mDeviceList.getDeviceList()) {
                if (!device.getType().isRedSea()) {
                    redSeaOnly = false;
                    break;
                }
            }

            if (hasRedSeaDevices && redSeaOnly && TankList.list(getContext()).count() == 0) {
                Intent browserIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://www.support-partner.example/tech-support-form-p-c/"));
                startActivity(browserIntent);
                return;
            }

            // Builds one line per device: the type prefix, the serial and the connection, followed
            // by one line per tank device with its model name and serial. The result is sent as
            // Instabug user data so a report identifies the hardware involved.
            String username = "\n";
            List<Device> devices = DeviceList.get(getContext()).getDeviceList();
            for (Device device : devices) {
                username += device.getType().getPrefix() + " " + device.getSn() + " (" + device.getConnection().toString() + ")\n";
            }

            for (TDevice device : TankList.list(getContext()).allDevices()) {
                username += device.model.getName() + " " + device.serialNumber + "\n";
            }

            Instabug.enable();
            Instabug.setWelcomeMessageState(WelcomeMessage.State.DISABLED);
            // Attaches the saved tank file and the comm log so that reports carry the current
            // configuration and the traffic history.
            Instabug.addFileAttachment(TankList.uri(getContext()), "tanks.json");
            Instabug.addFileAttachment(CommLogger.uri(getContext()), "comm_log.txt");
            FeatureRequests.setEmailFieldRequired(true);
            FeatureRequests.setState(Feature.State.DISABLED);
            BugReporting.setOptions(8);

            BugReporting.setReportTypes(1, 0, 2);
            Instabug.setUserData(username);
            Instabug.show();
        });

        mAccountInformationButton = v.findViewById(R.id.account_information);
        mAccountInformationButton.setOnClickListener(view -> {
            mListView.discardUndo();
            Intent intent = new Intent(getActivity().getApplicationContext(), AccountInformationActivity.class);
            startActivity(intent);
        });

        mAdapter = new EnhancedListAdapter();
        mListView.setAdapter(mAdapter);

        // A swipe deletes the row right away through deleteItem, which also removes cloud devices
        // from the server.
        mListView.setDismissCallback(new EnhancedListView.OnDismissCallback() {
            @Override
            public EnhancedListView.Undoable onDismiss(EnhancedListView listView, int position) {
                deleteItem(position);
                return null;
            }
        });

        // Header rows return null from getItem, so they can never be swiped.
        mListView.setShouldSwipeCallback((listView, position) -> {
            Object item = mAdapter.getItem(position);
            return item != null;
        });

        // All open connections are dropped before the host opens the chosen Device or Tank. Header
        // rows are ignored.
        mListView.setOnItemClickListener((adapterView, view, i, l) -> {
            Object item = mAdapter.getItem(i);
            if (item != null) {
                Comm.disconnectAll();
                mOnClickListener.openDevice(item);
            }
        });

        // Asks for confirmation before deleting. The string resource's "#" is replaced by the item
        // name, which stays empty for header rows. Returning true marks the long press as consumed
        // so the ordinary item click does not fire as well.
        mListView.setOnItemLongClickListener((adapterView, view, i, l) -> {

            Object item = mAdapter.getItem(i);
            String itemName = "";

            if (item instanceof Device)
                itemName = ((Device) item).getName();
            else if (item instanceof Tank)
                itemName = ((Tank) item).getName();

            String prompt = getString(R.string.delete_device).replace("#", itemName);

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(prompt);
            builder
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                })
                .setPositiveButton(android.R.string.yes, (dialog, which) -> deleteItem(i));

            builder.create();
            builder.show();

            return true;
        });

        applySettings();
        return v;
    }

    /**
     * Every option first clears the device and tank selections, disconnects everything and clears
     * the host display, so setup starts from a clean state. Director and AiFi need fine location
     * permission; without it, LocationServiceActivity is opened with the matching option key
     * instead of the setup screen. Nero needs BLE hardware and Bluetooth permissions in the same
     * way.
     */
    public void optionSelected(BottomSheetDialog dialog, View view2) {
        mDeviceList.clearSelection();
        TankList.list(getContext()).selectTank(getContext(), null);
        Comm.disconnectAll();

        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null)
            activity.clearCurrentDisplay();

        if (view2.getId() == R.id.bottom_sheet_director) {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity().getApplicationContext(), LocationServiceActivity.class);
                intent.putExtra(LocationServiceActivity.KEY_OPTION, LocationServiceActivity.KEY_DIRECTOR);
                startActivity(intent);
            } else {
                Intent i = new Intent(getActivity().getApplicationContext(), ChooseDirectorActivity.class);
                startActivity(i);
            }
        }
        else if (view2.getId() == R.id.bottom_sheet_aifi) {
            if (ActivityCompat.checkSelfPermission(getActivity().getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                Intent intent = new Intent(getActivity().getApplicationContext(), LocationServiceActivity.class);
                intent.putExtra(LocationServiceActivity.KEY_OPTION, LocationServiceActivity.KEY_AI_FI);
                startActivity(intent);
            } else {
                Intent i = new Intent(getActivity().getApplicationContext(), ConnectPromptActivity.class);
                startActivity(i);
            }
        }
        else if (view2.getId() == R.id.bottom_sheet_nero) {
            // Without BLE hardware the sheet is dismissed and the method returns early, skipping
            // the shared dismiss at the end.
            if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                return;
            }

            if (!BluetoothCentral.hasPermissions(getActivity())) {
                Intent i = new Intent(getActivity().getApplicationContext(), LocationServiceActivity.class);
                i.putExtra(LocationServiceActivity.KEY_OPTION, LocationServiceActivity.KEY_BLE);
                startActivity(i);
            } else {
                Intent intent = new Intent(getActivity().getApplicationContext(), DeviceSetupActivity.class);
                startActivity(intent);
            }
        }

        dialog.dismiss();
    }

    /**
     * The item is read before removal because removing it shifts every later position. Deleting
     * here always passes true, so cloud entries are deleted on the server as well.
     */
    private void deleteItem(int position) {
        Object item = mAdapter.getItem(position);
        mAdapter.remove(position, true);

        LauncherActivity activity = (LauncherActivity) getActivity();
        if (activity != null) {
            // The display is cleared when the list becomes empty or when the deleted entry was the
            // selected one.
            if (mAdapter.getCount() == 0)
                activity.clearCurrentDisplay();
            else if (item instanceof Device && ((Device) item).isSelected())
                activity.clearCurrentDisplay();
            else if (item instanceof Tank && ((Tank) item).isSelected())
                activity.clearCurrentDisplay();

            // If deleted device is a tank, go to the reset activity
            if (item instanceof  Tank) {
                // A deleted tank is handed on as JSON under the "TANK" extra, using TankList's
                // Gson, so the reset screen can act on a tank that is no longer in the list.
                Intent intent = new Intent(getContext(), TankResetActivity.class);
                intent.putExtra("TANK", TankList.getGson().toJson(item));
                getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Refreshes the rows, then checks the cookie store for login. A cloud-domain cookie counts as
     * a login only when its comment equals Prime.USER_AGENT and it has not expired; every other
     * cloud-domain cookie is removed on the way. Any valid cookie shows the logout and account
     * buttons and triggers a cloud sync. If none is found, the login UI is shown and cloud devices
     * are removed.
     */
    @Override
    public void onResume() {
        super.onResume();
        mAdapter.notifyDataSetInvalidated();
        if (CookieHandler.getDefault() != null) {
            boolean loggedIn = false;
            CookieStore cookieStore = ((CookieManager)CookieHandler.getDefault()).getCookieStore();
            for (HttpCookie cookie : cookieStore.getCookies()) {
                if (cookie.getDomain().contains(Prime.CLOUD_LOCATION)) {
                    if (cookie.getComment() != null && cookie.getComment().equals(Prime.USER_AGENT) && !cookie.hasExpired()) {
                        loggedIn = true;

                        mLoginButton.setVisibility(View.INVISIBLE);
                        mLogoutButton.setVisibility(View.VISIBLE);
                        mAccountInformationButton.setVisibility(View.VISIBLE);
                    }
                    else
                        cookieStore.remove(URI.create("https://" + Prime.CLOUD_LOCATION + "/api/login"), cookie);
                }
            }

            if (!loggedIn) {
                mLoginButton.setVisibility(View.VISIBLE);
                mLogoutButton.setVisibility(View.INVISIBLE);
                mAccountInformationButton.setVisibility(View.INVISIBLE);
                mDeviceList.removeCloudDevices();
                mAdapter.notifyDataSetInvalidated();
            }

            if (loggedIn)
                updateCloudDevices();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling here means a response cannot arrive while the fragment is not in the
        // foreground.
        if (mGetDevicesRequest != null)
            mGetDevicesRequest.cancel(true);
    }

    /**
     * Runs two passes over the server's device array. The first renames or removes local cloud
     * entries; the second adds new ones. attemptDeviceAdd then pushes local devices up to the
     * cloud. Nothing happens unless the response code is NO_ERROR.
     */
    private void updateCloudDevices() {
        GetDevicesRequest req = new GetDevicesRequest(Prime.CLOUD_LOCATION);
        req.setOnResponseListener((response, responseCode) -> {
            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                try {
                    JSONArray devices = response.getJSONArray("response");

                    // Remove list devices that are no longer valid
                    List<Device> currentDevices = mDeviceList.getDeviceList();
                    // The loop walks backwards so that removing an entry does not shift the
                    // indices still to be visited.
                    for (int i = currentDevices.size() - 1; i >= 0; i--) {
                        Device device = currentDevices.get(i);
                        if (device.getConnection() == Device.connection.CLOUD) {
                            boolean match = false;
                            for (int j = 0; j < devices.length(); j++) {
                                JSONObject jsonArr = devices.getJSONObject(j);
                                String sn = jsonArr.getString("device_id");
                                String description = jsonArr.getString("description");

                                // A cloud entry is kept only if the server lists it as an AiFi
                                // SSID with the same serial and an empty "parent" field, or as a
                                // "director-" id with the same serial. Serials are compared
                                // ignoring case.
                                if ((DeviceList.isAiFiSsid(sn) && DeviceList.getSnFromSsid(sn).equalsIgnoreCase(device.getSn())
                                        && jsonArr.has("parent") && jsonArr.getString("parent").isEmpty())
                                    || (sn.contains("director-") && DeviceList.getSnFromSsid(sn).equalsIgnoreCase(device.getSn()))) {
                                    // The server description is treated as the authoritative name
                                    // and is saved locally when it differs.
                                    if (!device.getName().equals(description)) {
                                        device.setName(description);
                                        mDeviceList.saveDevice(device);
                                    }
                                    match = true;
                                    break;
                                }
                            }

                            if (!match) {
                                LauncherActivity activity = (LauncherActivity) getActivity();
                                if ((device.isSelected() || mAdapter.getCount() == 0) && activity != null)
                                    activity.clearCurrentDisplay();

                                // Adapter positions are offset by one because position 0 is the
                                // Wi-Fi header whenever devices exist. For example, list index 2
                                // maps to position 3, and getItem(3) returns
                                // getDeviceList().get(2). false keeps the device on the server,
                                // since the server no longer lists it anyway.
                                mAdapter.remove(i + 1, false);
                            }
                        }
                    }

                    for (int i = 0; i < devices.length(); i++) {
                        JSONObject jsonArr = devices.getJSONObject(i);
                        String sn = jsonArr.getString("device_id");
                        Device.type type = DeviceList.getDeviceTypeFromString(sn);

                        // Check if the same device is already in the list
                        boolean match = true;
                        for (Device temp : mDeviceList.getDeviceList()) {
                            if (temp.getConnection() == Device.connection.CLOUD && DeviceList.getSnFromSsid(sn).equals(temp.getSn().toUpperCase())) {
                                match = false;
                                break;
                            }
                        }

                        // check if parent field is empty
                        if (jsonArr.has("parent") && !jsonArr.getString("parent").isEmpty())
                            continue;

                        if (match)
                            mDeviceList.addDevice(type, jsonArr.getString("description"), Device.connection.CLOUD, DeviceList.getSnFromSsid(sn), Device.subtype.NONE);
                    }

                    // The refresh is skipped when the fragment is not resumed; onResume
                    // invalidates the rows again anyway.
                    if (isResumed())
                        mAdapter.notifyDataSetChanged();
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                finally {
                    // Runs whether or not parsing succeeded, so local devices are still offered to
                    // the cloud after a malformed response.
                    attemptDeviceAdd();
                }
            }
        });

        mGetDevicesRequest = Prime.SendAndReturn(req);
    }

    /**
     * For each non-cloud device with no cloud entry of the same serial (ignoring case), sends an
     * AddDeviceRequest while logged in. The visible logout button serves as the login flag. The id
     * is the type prefix, a dash and the serial in upper case; for example, prefix "X" and serial
     * "ab12" give "X-AB12".
     */
    private void attemptDeviceAdd() {
        for (final Device d : mDeviceList.getDeviceList()) {
            if (d.getConnection() != Device.connection.CLOUD) {

                final Device.type type = d.getType();

                // Check if the same device is already in the list
                boolean match = true;
                for (Device temp : mDeviceList.getDeviceList()) {
                    if (temp.getSn().equalsIgnoreCase(d.getSn())
                            && temp.getConnection() == Device.connection.CLOUD) {
                        match = false;
                        break;
                    }
                }

                if (match) {
                    if (mLogoutButton.getVisibility() == View.VISIBLE) {
                        AddDeviceRequest add = new AddDeviceRequest(Prime.CLOUD_LOCATION, type.getPrefix() + "-" + d.getSn().toUpperCase(), d.getName(), true);
                        add.setOnResponseListener((response2, responseCode2) -> {

                            // Only add the cloud entry if still logged in
                            if (responseCode2 == PrimeRequest.ResponseCode.NO_ERROR && mLogoutButton.getVisibility() == View.VISIBLE) {
                                mDeviceList.addDevice(type, d.getName(), Device.connection.CLOUD, d.getSn(), d.getSubType());
                                if (isResumed())
                                    mAdapter.notifyDataSetChanged();
                            }
                        });
                        Prime.Send(add);
                    }
                }
            }
        }
    }

    /**
     * Hook for the host to redraw the rows after it has changed either list.
     */
    public void updateList() {
        mAdapter.notifyDataSetChanged();
    }

    private void applySettings() {
        mListView.setUndoStyle(EnhancedListView.UndoStyle.SINGLE_POPUP);
        mListView.enableSwipeToDismiss();
        // Rows are swiped toward the start edge, and only the view with id swiping_layout inside
        // each row moves.
        mListView.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        mListView.setSwipingLayout(R.id.swiping_layout);
    }

    @Override
    public void onStop() {
        // mListView is null if onStop runs before onCreateView has built the view.
        if (mListView != null)
            mListView.discardUndo();
        super.onStop();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement OnClickListener fails straight away at attach time
            // instead of at the first item click.
            mOnClickListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context +
                    " must implement interface.");
        }
    }

    public interface OnClickListener {
        /**
         * Receives either a Device or a Tank, whichever getItem returned for the tapped row.
         */
        void openDevice(Object device);
    }

    private class EnhancedListAdapter extends BaseAdapter {
        /**
         * Removes the item at an adapter position, including its stored file, and for a device
         * also its image. deleteFromCloud is false when the server has already dropped the device,
         * which avoids a redundant delete request.
         */
        public void remove(int position, boolean deleteFromCloud) {
            Object object = getItem(position);
            if (object instanceof Device) {
                System.out.println("Delete Device");
                Device item = (Device) object;
                // Delete the device's stored file
                getContext().deleteFile(item.getFilename());

                mDeviceList.getDeviceList().remove(item);

                // Delete the image
                if (mDeviceList.getDeviceBySn(item.getSn()) == null) {
                    File image = new File(getActivity().getFilesDir(), "image_prime-" + item.getSn() + ".jpg");
                    if (image.exists())
                        image.delete();
                }

                if (item.getConnection() == Device.connection.CLOUD && deleteFromCloud) {
                    try {
                        // The server id is built the same way as in attemptDeviceAdd: the type
                        // prefix, a dash and the serial in upper case.
                        DeleteDeviceRequest req = new DeleteDeviceRequest(Prime.CLOUD_LOCATION, item.getType().getPrefix() + "-" + item.getSn().toUpperCase());
                        req.setOnResponseListener((response, responseCode) -> {
                            System.out.println(response);
                            System.out.println(responseCode);
                        });
                        Prime.Send(req);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } else if (object instanceof Tank) {
                System.out.println("Delete Tank");
                Tank tank = (Tank) object;
                mPumps.deleteTank(getContext(), tank);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            int deviceListCount = mDeviceList.getDeviceList().size();
            int pumpListCount = mPumps.count();
            if (deviceListCount > 0 && pumpListCount > 0)
                return 2 + deviceListCount + pumpListCount;
            else if (deviceListCount > 0)
                return 1 + deviceListCount;
            else if (pumpListCount > 0)
                return 1 + pumpListCount;
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            int deviceListCount = mDeviceList.getDeviceList().size();
            int pumpListCount = mPumps.count();
            if (deviceListCount > 0) {
                if (position > 0 && position < 1 + deviceListCount) {
                    return mDeviceList.getDeviceList().get(position - 1);
                } else if (position > 1 + deviceListCount && position < 2 + deviceListCount + pumpListCount) {
                    return mPumps.get(position - deviceListCount - 2);
                }
            } else if (pumpListCount > 0) {
                if (position > 0 && position < pumpListCount + 1) {
                    return mPumps.get(position - 1);
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.list_view_device, parent, false);
                holder = new ViewHolder();
                holder.mHeader = (TextView) convertView.findViewById(R.id.header);
                holder.mTextView1 = (TextView) convertView.findViewById(R.id.device_name);
                holder.mTextView2 = (TextView) convertView.findViewById(R.id.device_connection);
                holder.mIcon = (ImageView) convertView.findViewById(android.R.id.icon);
                holder.mBackground = convertView.findViewById(R.id.transition);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.position = position;

            Object object = getItem(position);

            holder.mHeader.setText("");
            if (object instanceof Device) {
                Device device = (Device) object;

                holder.mTextView1.setText(device.getName());

                Device.connection type = device.getConnection();
                // A non-empty demo value takes precedence over the connection label.
                if (!device.getDemo().isEmpty()) {
                    holder.mTextView2.setText(R.string.demo);
                } else if (type == Device.connection.DIRECT) {
                    holder.mTextView2.setText(R.string.type_direct);
                } else if (type == Device.connection.LOCAL) {
                    holder.mTextView2.setText(R.string.type_local);
                } else if (type == Device.connection.CLOUD) {
                    holder.mTextView2.setText(R.string.type_cloud);
                }

                Device.type deviceType = device.getType();
                holder.mIcon.setImageResource(DeviceList.getTrayImageResourceForDevice(deviceType));
            } else if (object instanceof Tank) {
                Tank tank = (Tank) object;
                holder.mTextView1.setText(tank.getName());
                holder.mTextView2.setText(R.string.type_local);

                // The first matching rule picks the tank icon: flow plus lighting; then flow from
                // a turtle, Alpaca2 or Alpaca4 model; then any flow device; then any non-saddle
                // device; and the saddle icon otherwise.
                if (tank.devices.contains(device -> device.model.categoryGuess() == M.DeviceCategory.Flow) &&
                        tank.devices.contains(device -> device.model.categoryGuess() == M.DeviceCategory.Lighting))
                    holder.mIcon.setImageResource(R.drawable.icon_tray_nero_xhd);
                else if (tank.devices.contains(device -> device.model.categoryGuess() == M.DeviceCategory.Flow &&
                        (device.model.isTurtle() || device.model == M.Model.Alpaca2 || device.model == M.Model.Alpaca4)))
                    holder.mIcon.setImageResource(R.drawable.icon_tray_flow);
                else if (tank.devices.contains(device -> device.model.categoryGuess() == M.DeviceCategory.Flow))
                    holder.mIcon.setImageResource(R.drawable.icon_tray_nero);
                else if (tank.devices.contains(device -> !device.model.isSaddle()))
                    holder.mIcon.setImageResource(R.drawable.icon_tray_xhd);
                else
                    holder.mIcon.setImageResource(R.drawable.icon_tray_saddle);
            } else {
                // Position 0 gets the Wi-Fi header only when devices exist. The other header,
                // including position 0 in a tank-only list, gets the Bluetooth header. Resource 0
                // clears the icon.
                holder.mHeader.setText(mDeviceList.getDeviceList().size() > 0 && position == 0 ? R.string.wifi : R.string.bluetooth);
                holder.mTextView1.setText("");
                holder.mTextView2.setText("");
                holder.mIcon.setImageResource(0);
            }

            return convertView;
        }

        /**
         * Holds the row's child views, looked up once when the row is inflated and reused on every
         * later bind.
         */
        private class ViewHolder {
            TextView mHeader;
            TextView mTextView1;
            TextView mTextView2;
            ImageView mIcon;
            View mBackground;
            int position;
        }
    }
}
