/*
 * Dashboard tab for the tank selected in TankList: shows its name, pump count and stored image,
 * lets the user pick a new image, and connects to the tank's devices. On resume it either reports
 * connected or starts a Bluetooth scan with a 15-second timeout, and a scanned peripheral matching
 * the tank's PAN id starts a connection check. A connected device is asked for its Thread leader
 * IP and role, then for the networked device list, which is merged into the tank and saved before
 * the fragment marks itself connected. mResumed gates UI work coming from timer and response
 * callbacks, and mIsConnected travels through the tab stacker bundle.
 */
package com.mivivio.prime.pump.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mivivio.comm.ImageUpload;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.ImageUtilities;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.DateTime;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.ThreadEnums;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.bluetooth.Peripheral;
import com.c2.comm.requests.GetC2AttrFsciRequest;
import com.c2.comm.requests.Request;
import com.c2.comm.requests.coap.CoapFsciRequest;
import com.c2.comm.responses.ConnectionTypeListener;
import com.c2.comm.responses.GetC2AttrFsciResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.javatuples.Triplet;

public class PumpDashboardFragment
extends Fragment
implements TabStacker.TabStackInterface {
    //============================================================================================
    //  STATIC VARIABLES
    //============================================================================================
    private static final int REQUEST_TANK_IMAGE = 756;
    /**
     * Bundle key under which mIsConnected is saved and restored through the tab stacker.
     */
    private static final String KEY_CONNECTED = "KEY_CONNECTED";

    //============================================================================================
    //  PRIVATE VARIABLES
    //============================================================================================
    private TabStackerRootInterface mTabInterface;
    private View mView;

    //---- TANK ----
    private ImageButton mTankImage;
    private TextView mTankName;
    private TextView mLightCount;

    //--- Dashboard Scheduling ---
    private RadioGroup mControlGroup;
    private RadioButton mScheduleButton;
    private RadioButton mAllOnButton;
    private RadioButton mAllOffButton;
    private RadioButton mFeedButton;

    //---- CONNECTION ----
    private ProgressBar mProgress;
    /**
     * Set true only by connected() and otherwise changed only by onRestoreTabFragmentInstance;
     * while true, onResume skips scanning.
     */
    private boolean mIsConnected = false;

    //-----
    private boolean mResumed = false;
    /**
     * Reloaded from TankList on every onResume; the scan match and the image file name both use
     * it.
     */
    private Tank mTank = null;
    /**
     * A cancelled Timer cannot schedule again, so startScanning replaces it rather than reusing
     * it.
     */
    private Timer mConnectionTimer = new Timer();

    //============================================================================================
    //  PUBLIC METHODS
    //============================================================================================
    public static PumpDashboardFragment createInstance() {
        Bundle args = new Bundle();
        PumpDashboardFragment fragment = new PumpDashboardFragment();
        fragment.setArguments(args);

        return(fragment);
    }

    //============================================================================================
    //  LIFE CYCLE
    //============================================================================================
    /** **********************************************************************************
     * onCreate(Bundle savedInstanceState)
     *
     * @param savedInstanceState
     *
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
    }

    /** **********************************************************************************
     * onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
     *
     * @param inflater
     * @param container
     * @param savedInstanceState
     * @return
     *
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mView = inflater.inflate(R.layout.fragment_pump_dashboard, container, false);

        getArguments();

        mTankImage = (ImageButton)mView.findViewById(R.id.tank_image);
        mTankName = (TextView)mView.findViewById(R.id.tank_name);
        mLightCount = (TextView)mView.findViewById(R.id.light_count);

        //--- Schedule Controls ---
        mScheduleButton = (RadioButton)mView.findViewById(R.id.schedule);
        mAllOnButton = (RadioButton)mView.findViewById(R.id.all_on);
        mAllOffButton = (RadioButton)mView.findViewById(R.id.all_off);
        mFeedButton = (RadioButton)mView.findViewById(R.id.feed_mode);

        //--- Connection Progress ---
        mProgress = (ProgressBar)mView.findViewById(R.id.d_progress);

        //--- Tab Interface ---
        if (mTabInterface != null) {
            // Restores through the stacker only if onAttach has already supplied the parent
            // interface; otherwise onAttach does it later.
            mTabInterface.getTabStacker().restoreView(this, mView);
        }

        return(mView);
    }

    /** **********************************************************************************
     * onResume()
     *
     * PUBLIC:
     *
     * Invoked when the Fragment is visible to the user.  OnResume() is typically paired
     * with OnPause().
     *
     */
    @Override
    public void onResume() {
        super.onResume();

        mResumed = true;
        // Reread on each resume so that a tank selected elsewhere is picked up.
        mTank = TankList.list(getContext()).getSelectedTank();

        // With no tank or an empty device list, control goes to LauncherActivity and neither the
        // display update nor scanning runs.
        if (mTank == null || mTank.getDevices().size() <= 0) {
            clearDisplay();
            return;
        }

        updateDisplay();

        // An earlier connection, including one restored from the tab stacker bundle, skips a new
        // scan.
        if (mIsConnected) {
            connected();
        } else {
            startScanning();
        }
    }

    /** **********************************************************************************
     * onPause()
     *
     * PUBLIC:
     *
     * The system invokes this method when the user leaves the Activity.  It doesn't
     * always indicate that the Activity is being destroyed, it will indicate this state
     * though.  This is commonly a place to commit unsaved changes to persistent data,
     * stop animations, and release resources.
     *
     */
    @Override
    public void onPause() {
        super.onPause();

        mResumed = false;
        // Stops a pending timeout; cancelling an already cancelled Timer does nothing.
        mConnectionTimer.cancel();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // for example after a match already unregistered it or when no scan was started, so that
        // case is ignored.
        try {getActivity().unregisterReceiver(mScanningBroadcastReceiver);}
        catch (IllegalArgumentException ignored) {}
    }

    /** **********************************************************************************
     * onCreateOptionsMenu(Menu menu, MenuInflater inflater)
     *
     * PUBLIC:
     *
     * Added to Fragment to allow it to participate in the ActionBar.
     *
     * @param menu
     * @param inflater
     *
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_dashboard, menu);
    }

    /** **********************************************************************************
     * onOptionsItemSelected(MenuItem item)
     *
     * PUBLIC:
     *
     * All menu items from this Fragment will be passed into this method with the appropriate
     * MenuItem.
     *
     * @param item
     * @return
     *
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        //--- Get Image ---
        if (item.getItemId() == R.id.action_tank_image) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
            // Without READ_EXTERNAL_STORAGE this selection only requests the permission and does
            // not open the picker.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
            } else {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Any content of image type may be chosen; the result comes back through
                // onActivityResult with REQUEST_TANK_IMAGE.
                startActivityForResult(intent, REQUEST_TANK_IMAGE);
            }
        }

        // The superclass result is returned whether or not the item was handled here.
        return(super.onOptionsItemSelected(item));
    }

    /** **********************************************************************************
     * onActivityResult(int requestCode, int resultCode, Intent data)
     *
     * PUBLIC:
     *
     * Called with the image picked for the tank.  The image is scaled, stored in the
     * app's files directory and shown as the tank image.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes fall through with no effect.
        if (requestCode == REQUEST_TANK_IMAGE && resultCode == Activity.RESULT_OK) {

            Bitmap selectedImage = null;
            Uri selectedImageUri = data.getData();

            try {selectedImage = ImageUtilities.getBitmapFromUri(getContext(), selectedImageUri);}
            catch (IOException e) {e.printStackTrace(); }
            // If the picked content cannot be decoded, the current image stays in place and
            // nothing is written.
            if (selectedImage == null) return;

            // The name is keyed on the tank's PAN id cast to int, the same name updateDisplay
            // reads, so the image follows the tank; a PAN id of 4660 gives "image_pump-4660.jpg".
            File imgFile = new File(getActivity().getFilesDir(), "image_pump-" + (int) mTank.getPanId() + ".jpg");
            // Scaled through ImageUpload.scaleBitmap with 600 by 600 bounds before being saved and
            // shown.
            Bitmap bitmap = ImageUpload.scaleBitmap(selectedImage, 600, 600);
            try {
                FileOutputStream out = new FileOutputStream(imgFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
            } catch (Exception e) {e.printStackTrace();}
            finally {mTankImage.setImageBitmap(ImageUtilities.getCroppedBitmap(bitmap));}
        }
    }

    /** **********************************************************************************
     * updateDisplay()
     *
     * PRIVATE:
     *
     * Update the Display with new information.  Do not execute if mResumed is false
     * to avoid errors.  Always execute on the UI Thread.
     *
     * New sub-Fragments should be added here, instead of creating new methods so that
     * all the displays in the Fragment can be updated at the same time.
     *
     */
    private void updateDisplay() {
        // Returns when paused or detached; otherwise the work is posted to the UI thread, because
        // scan, timer and response callbacks may call this from other threads.
        if (!mResumed || getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (mTank != null) {

                    //---- TANK NAME ----
                    mTankName.setText(mTank.getName());
                    // One device uses the singular string and any other count uses the plural, so
                    // 3 devices gives format_pumps filled with 3.
                    int lightCount = mTank.getDevices().size();

                    //---- LIGHT COUNT ----
                    if (lightCount == 1) mLightCount.setText(getString(R.string.format_pump, 1));
                    else mLightCount.setText(getString(R.string.format_pumps, lightCount));

                    // A tank with no stored image raises FileNotFoundException, which is logged,
                    // leaving the image button as it was.
                    try {
                        File imgFile = new File(getActivity().getFilesDir(), "image_pump-" + (int) mTank.getPanId() + ".jpg");
                        FileInputStream in = new FileInputStream(imgFile);
                        Bitmap bitmap;
                        try {bitmap = BitmapFactory.decodeStream(in);}
                        finally {
                            try {in.close();} catch (IOException e) {e.printStackTrace();}
                        }
                        if (mTankImage != null) mTankImage.setImageBitmap( ImageUtilities.getCroppedBitmap(bitmap) );
                    } catch (FileNotFoundException e) {
                        System.out.println("Pump Image Not Found");
                    }
                }
            }
        });
    }

    /** **********************************************************************************
     * startScanning()
     *
     * PRIVATE:
     *
     * Start scanning for the Tank the selected tank.  If a matching device is not found
     * within the defined timeout, notify the user.
     *
     */
    private void startScanning() {
        // Resets each device's schedule and connection state to null before a fresh scan, and the
        // following updateDisplay shows that reset.
        for (TDevice device : mTank.getDevices()) {
            device.setScheduleLoaded(null);
            device.setConnected(null);
        }

        updateDisplay();

        // The receiver stays registered until a matching peripheral is found or onPause
        // unregisters it.
        getActivity().registerReceiver(mScanningBroadcastReceiver, new IntentFilter("com.mivivio.comm.bluetooth.BluetoothService.ACTION_BLE_SCAN_UPDATED"));
        // Scans for 15000 ms, the same span as the timeout timer below.
        BluetoothCentral.startScan(getContext(), 15000);

        //--- Timeout Timer ---
        mConnectionTimer.cancel();
        // The old timer is cancelled and replaced because a cancelled Timer cannot take new tasks.
        mConnectionTimer = new Timer();
        mConnectionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer thread when no match arrived in 15 seconds; notConnected
                // itself returns if the fragment is paused.
                System.out.println("Connection Timeout");
                notConnected();
            }
        }, 15000L);
    }

    //============================================================================================
    //  COMMUNICATION
    //============================================================================================

    /** **********************************************************************************
     * Scanning for Devices
     *
     * Initialize a BroadcastReceiver that will dynamically handle a new Device Entry
     * when it is identified during a scan.
     ********************************************************************************** */
    private BroadcastReceiver mScanningBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every scan update walks all peripherals known so far; one that cannot be built into
            // a TDevice is logged and skipped.
            for (Peripheral peripheral : BluetoothCentral.getPeripherals()) {
                TDevice device;
                try {device = new TDevice(peripheral);} catch (InvalidClassException e1) {e1.printStackTrace(); continue;}

                //--- Match Existing Light ---
                if (mTank.getPanId() != device.getPanId()) continue;
                // Cancelled before the connection check so that the timeout cannot report a
                // failure for a device that was found.
                mConnectionTimer.cancel();

                // When detached, the timer is still cancelled and the loop still breaks, but no
                // connection check is started.
                if (getActivity() != null) {
                    // Unregistered at once so that later scan updates cannot start a second
                    // connection attempt for the same tank.
                    getActivity().unregisterReceiver(mScanningBroadcastReceiver);
                    Comm.getConnectionType(getActivity().getApplicationContext(), device, new ConnectionTypeListener() {
                        @Override
                        public void connected(M.Connection type) {
                            // Any connection type other than NONE counts as connected and moves on
                            // to the leader query.
                            if (type != M.Connection.NONE) {
                                //--- Connected ---
                                System.out.println("CONNECTED: " + device.getSerialNumber().toUpperCase());
                                getLeaderInfo(device);
                            } else {
                                //--- Not Connected ---
                                notConnected();
                            }
                        }
                    });
                }

                break;  //--- End for() loop
            }
        }
    };


    /** **********************************************************************************
     * getLeaderInfo(final TDevice device)
     *
     * @param device
     *
     * PRIVATE:
     *
     * Get the Thread leader IP address and the device role to request the list of active
     * devices on the Thread network.  If the device is the leader, then getAddressList(...)
     * is sent to the device directly.
     *
     */
    private void getLeaderInfo(final TDevice device) {

        // Captured now so the response callback can save the tank list even if getContext()
        // changes later.
        final Context context = getContext();
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, new ResponseListener() {
            @Override
            public void handleResponse(Response response) {

                GetC2AttrFsciResponse c2Response = new GetC2AttrFsciResponse(response);
                if (c2Response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    Triplet<M.C2Attribute, int[], ArrayList<byte[]>> tripleThreadLeaderIp = null;
                    Triplet<M.C2Attribute, int[], ArrayList<byte[]>> tripletDeviceRole = null;

                    ArrayList<Triplet<M.C2Attribute, int[], ArrayList<byte[]>>> attributes = c2Response.getAttributeValues();
                    for (Triplet<M.C2Attribute, int[], ArrayList<byte[]>> attribute : attributes) {
                        if (attribute.getValue0() == M.C2Attribute.ThreadLeaderIP) tripleThreadLeaderIp  = attribute;
                        else if (attribute.getValue0() == M.C2Attribute.DeviceRole) tripletDeviceRole = attribute;
                    }

                    // All four checks must pass: both attributes present, a role byte that maps to
                    // a known Thread role, and a 16-byte leader address. Otherwise the response is
                    // dropped with no error and no connected state, so a leader IP of 8 bytes ends
                    // the sequence silently.
                    if (tripleThreadLeaderIp != null &&
                        tripletDeviceRole != null &&
                        ThreadEnums.DeviceRole.getThreadDeviceRole(tripletDeviceRole.getValue2().get(0)[0]) != null &&
                        tripleThreadLeaderIp.getValue2().get(0).length == 16)
                    {
                        ThreadEnums.DeviceRole role = ThreadEnums.DeviceRole.getThreadDeviceRole(tripletDeviceRole.getValue2().get(0)[0]);
                        // The date and time are parsed from the same response, which also answers
                        // what DateTime.setupRequest added below.
                        mTank.setDateTime(DateTime.parseRequest(c2Response));
                        TankList.list(context).save(context);

                        final IPv6 leader = new IPv6(tripleThreadLeaderIp.getValue2().get(0));

                        // A device that is itself the leader is asked directly; any other role
                        // routes the list request to the leader address through CoAP.
                        if (role == ThreadEnums.DeviceRole.Leader) getAddressList(device, null);
                        else getAddressList(device, leader);
                    }
                } else {
                    // Any response code other than NO_ERROR is shown to the user, and the
                    // connection sequence stops here.
                    new ErrorMessage(getActivity(), response.getResponseCode(), true);
                }
            }
        });

        // Attributes and the date setup are added before sending; handleResponse above runs later,
        // when the reply arrives.
        request.addAttribute(M.C2Attribute.ThreadLeaderIP);
        request.addAttribute(M.C2Attribute.DeviceRole);
        DateTime.setupRequest(request);

        Comm.sendRequest(getContext(), request);
    }

    /** **********************************************************************************
     * getAddressList(final TDevice device, final IPv6 leaderAddress)
     *
     * @param device
     * @param leaderAddress
     *
     * PRIVATE:
     *
     * Get list of active devices on the Thread network.  E.g. NetworkedThreadDevices
     *
     */
    private void getAddressList(final TDevice device, @Nullable final IPv6 leaderAddress) {

        // Captured for the save made inside the callback.
        final Context context = getContext();
        GetC2AttrFsciRequest request = new GetC2AttrFsciRequest(device, new ResponseListener() {
            @Override
            public void handleResponse(Response response) {

                GetC2AttrFsciResponse c2Response = new GetC2AttrFsciResponse(response);

                if (c2Response.getResponseCode() == Response.ResponseCode.NO_ERROR) {
                    ArrayList<byte[]> serialNumbers = c2Response.getAttributeValue(M.C2Attribute.NetworkedThreadDevices);
                    if (serialNumbers != null) {
                        ArrayList<TDevice> devices = new ArrayList<>();

                        for (byte[] serial : serialNumbers) {
                            TDevice devInfo;
                            try {devInfo = new TDevice(serial);} catch (InvalidClassException e) {e.printStackTrace(); continue;}
                            // Entries whose serial number is all zeros are skipped.
                            if (devInfo.getSerialNumber().equals("0000000000")) continue;

                            String serialString = devInfo.getSerialNumber();
                            String addressString = devInfo.getAddresses().get(0).prettyPrint();
                            System.out.println(serialString.toUpperCase() + " " + addressString);

                            devices.add(devInfo);
                        }

                        //--- Update Leader Status ---
                        if (devices.size() > 0) devices.get(0).setLeader(true);

                        //--- Update Tank Information ---
                        Tank tank = TankList.list(getContext()).getSelectedTank();
                        if (tank != null) {

                            // Each stored device found in the report by equals() gets the reported
                            // addresses merged in and takes its leader flag; stored devices not
                            // reported are kept but lose the leader flag.
                            for (TDevice extDev : tank.getDevices()) {

                                TDevice intDev = null;
                                for (TDevice dev : devices) {
                                    if (dev.equals(extDev)) {
                                        intDev = dev;
                                        break;
                                    }
                                }

                                if (intDev != null) {
                                    for (IPv6 address : intDev.getAddresses()) extDev.updateAddress(address);
                                    extDev.setLeader(intDev.isLeader());
                                } else {
                                    extDev.setLeader(false);
                                }
                            }

                            // Reported devices not yet in the tank are appended, and contains()
                            // skips those already present, so a repeat report adds no duplicates.
                            for (TDevice device : devices) {
                                if (tank.getDevices().contains(device)) continue;
                                System.out.println("Add Device: " + device.getSerialNumber());
                                tank.getDevices().add(device);
                            }

                            tank.updateDevices();
                        }
                    }

                    // Saved on every NO_ERROR reply, even when the attribute list was missing and
                    // nothing was merged.
                    TankList.list(context).save(context);
                }

                // Success, or a timeout on a request routed through the leader, counts as
                // connected. With leaderAddress set and REQUEST_TIMED_OUT the fragment connects,
                // while the same timeout on a direct request shows a timed-out error.
                if ((leaderAddress != null && response.getResponseCode() == Response.ResponseCode.REQUEST_TIMED_OUT) ||
                    (response.getResponseCode() == Response.ResponseCode.NO_ERROR))
                {
                    connected();

                    //--- Resolve Connection Status ---
                    updateDisplay();
                } else {
                    new ErrorMessage(getActivity(), Response.ResponseCode.REQUEST_TIMED_OUT, true);
                }
            }
        });

        request.addAttribute(M.C2Attribute.NetworkedThreadDevices, (byte)0x00, (byte)0xFF);

        if (leaderAddress != null) {
            // The list request is wrapped as a CoAP GET addressed to the leader.
            CoapFsciRequest coAPRequest = new CoapFsciRequest(leaderAddress, request, Request.Method.GET);
            Comm.sendRequest(getContext(), coAPRequest);
        } else {
            Comm.sendRequest(getContext(), request);
        }
    }

    /**
     * Shows a not-connected error on the UI thread, but only while resumed and attached.
     */
    private void notConnected() {
        if (!mResumed || getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                new ErrorMessage(getActivity(), Response.ResponseCode.BLE_NOT_CONNECTED, true);
            }
        });
    }

    private void connected() {
        // Set before the resume check so that a connection finished while paused is remembered and
        // the next onResume takes the connected branch.
        mIsConnected = true;

        if (!mResumed || getActivity() == null) return;

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Hides the connection progress and enables the tabs.
                mProgress.setVisibility(View.INVISIBLE);
                mTabInterface.setTabsEnabled(true);
            }
        });
    }

    private void clearDisplay() {
        // Sends the user to LauncherActivity with CLEAR_TOP and a CLEAR_DISPLAY extra when there
        // is no usable tank.
        Intent intent = new Intent(getContext(), LauncherActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("CLEAR_DISPLAY", true);
        startActivity(intent);
    }

    //============================================================================================
    //  TabStacker.TabStackInterface
    //============================================================================================
    @Override
    public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason) {
        Tank tank = TankList.list(getContext()).getSelectedTank();
        // The title follows the current selection, and it is left unchanged when no tank is
        // selected.
        if (tank != null) activity.setTitle(tank.getName());
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {}

    @Override
    public boolean onBackPressed() {return(true);}

    @Override
    public View onSaveTabFragmentInstance(Bundle outState) {
        // Saved so that a restored instance skips rescanning on its next resume.
        outState.putBoolean(KEY_CONNECTED, mIsConnected);
        return(mView);
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // A bundle without the key reads as false.
            mIsConnected = savedInstanceState.getBoolean(KEY_CONNECTED);
        }
    }

    /** **********************************************************************************
     * onAttach(Context context)
     *
     * @param context
     *
     * PUBLIC:
     *
     * This is called whenever the fragment is added to an activity
     *
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A null parent casts to null; a parent of another type throws ClassCastException,
            // which is logged below while the field is left as it was.
            mTabInterface = (TabStackerRootInterface) getParentFragment();
            if (mView != null && mTabInterface != null) {
                mTabInterface.getTabStacker().restoreView(this, mView);
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

}
