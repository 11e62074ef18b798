/*
 * Main screen for the selected device: it loads firmware details, tanks and groups, then shows one
 * pager page per tank plus buttons to the control, layout and effects screens. getData sends a
 * firmware request and a tanks request. The tanks reply refills the shared TankList and starts a
 * groups request that attaches groups to their tanks. Each finished step calls onDataLoaded, which
 * reveals the pager only once both loaded flags are set. The flags and the tank list are kept in
 * the saved state so finished loads are not repeated, and pending requests are cancelled in
 * onDestroy.
 */
package com.mivivio.prime.directorMain;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.mivivio.comm.DeviceRequests.GetFirmwareVersionRequest;
import com.mivivio.comm.DirectorRequests.GetGroupsRequest;
import com.mivivio.comm.DirectorRequests.GetTanksRequest;
import com.mivivio.comm.ImageRequest;
import com.mivivio.comm.ImageUpload;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorControl.DirectorControlActivity;
import com.mivivio.prime.directorEffects.EffectsActivity;
import com.mivivio.prime.directorLayout.LayoutActivity;
import com.mivivio.prime.directorMain.model.LightDevice;
import com.mivivio.prime.directorMain.model.Tank;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.directorSettings.SettingsActivity;
import com.mivivio.prime.launcher.ConnectDialogFragment;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeMain.UpdateFragment;
import com.mivivio.prime.utilities.PictureDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectorMainFragment extends Fragment
        implements ConnectDialogFragment.Listener, PictureDialog.Listener {

    private static final int TANK_PICTURE = 123;
    private View mView;

    private DeviceList mDeviceList;
    private TankList mTankList;

    /**
     * These are set by the firmware and groups replies. Both must be true before the pager is
     * shown, and once a flag is true getData skips that request.
     */
    private boolean mGroupsLoaded = false;
    private boolean mFirmwareLoaded = false;

    /**
     * Handles to the requests that were sent, kept so that onDestroy can cancel them.
     */
    private Prime.RequestTask mGetTanksRequest;
    private Prime.RequestTask mGetGroupsRequest;
    private Prime.RequestTask mGetFirmwareRequest;

    /**
     * Created in onCreateView on the thread that builds the views. View updates made from reply
     * callbacks are posted through it, and the posts are skipped while it is still null.
     */
    private Handler mHandler;

    private DirectorPagerAdapter mPagerAdapter;

    private ViewPager mPager;
    private LinearLayout mTabContainer;
    private ProgressBar mProgress;

    public DirectorMainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(getActivity() instanceof AppCompatActivity) {
            AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
            // mDeviceList is already set here because onCreateView runs before onActivityCreated.
            appCompatActivity.setTitle(mDeviceList.getSelectedDevice().getName());
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        mView = inflater.inflate(R.layout.fragment_director_main, container, false);

        mDeviceList = DeviceList.get(getActivity());
        mTankList = TankList.getInstance(savedInstanceState);

        // On recreation the saved flags are used and no connect dialog is shown. On a fresh start
        // the dialog appears only when the connection check is not GOOD.
        if (savedInstanceState != null) {
            mGroupsLoaded = savedInstanceState.getBoolean("GROUPS_LOADED");
            mFirmwareLoaded = savedInstanceState.getBoolean("FIRMWARE_LOADED");
        } else if (ConnectDialogFragment.needToConnect(getActivity(), mDeviceList.getSelectedDevice()) != ConnectDialogFragment.connectionRequirement.GOOD) {
            ConnectDialogFragment connectDialogFragment = new ConnectDialogFragment();
            connectDialogFragment.show(getChildFragmentManager(), "dialog_fragment_connect");
        }

        mHandler = new Handler();
        mPagerAdapter = new DirectorPagerAdapter(getChildFragmentManager());
        mPager = mView.findViewById(R.id.pager);
        mTabContainer = mView.findViewById(R.id.tabs);
        mProgress = mView.findViewById(R.id.progressBar);
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Keeps the tank list's selection and the title in step with the page the user
                // swipes to.
                mTankList.setSelectedTank(mPager.getCurrentItem());
                getActivity().setTitle(mTankList.getSelectedTank().getTankName());
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        LinearLayout controlButton = mView.findViewById(R.id.control);
        controlButton.setOnClickListener(view -> {
            // Control and effects need at least one group in the selected tank; otherwise a
            // NO_GROUPS message is shown instead.
            if (mTankList.getSelectedTank().getGroupList().size() == 0) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.NO_GROUPS, false);
            } else {
                startActivity(new Intent(getActivity().getApplicationContext(), DirectorControlActivity.class));
            }
        });

        LinearLayout layoutButton = mView.findViewById(R.id.layout);
        layoutButton.setOnClickListener(view -> startActivity(new Intent(getActivity().getApplicationContext(), LayoutActivity.class)));

        LinearLayout effectsButton = mView.findViewById(R.id.effects);
        effectsButton.setOnClickListener(view -> {
            if (mTankList.getSelectedTank().getGroupList().size() == 0) {
                new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.NO_GROUPS, false);
            } else {
                startActivity(new Intent(getActivity().getApplicationContext(), EffectsActivity.class));
            }
        });
        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getData();
    }

    @Override
    public void onConnect() {
        // Waits 200 ms after connecting before loading. getData then runs on the timer's thread,
        // and cancelling in finally ends that thread after the single run.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    getData();
                } finally {
                    timer.cancel();
                }
            }
        }, 200);
    }

    private void getData() {

        // Nothing is loaded while the connection is not GOOD or the connect dialog is still
        // showing. onConnect calls this again after connecting.
        if (ConnectDialogFragment.needToConnect(getActivity(), mDeviceList.getSelectedDevice()) == ConnectDialogFragment.connectionRequirement.GOOD &&
                getChildFragmentManager().findFragmentByTag("dialog_fragment_connect") == null) {

            // Firmware is fetched once. An error reply leaves the flag false, so the next onResume
            // tries again.
            if (!mFirmwareLoaded) {
                GetFirmwareVersionRequest getFirmwareVersionRequest = new GetFirmwareVersionRequest(mDeviceList.getSelectedDeviceHostName());
                getFirmwareVersionRequest.setOnResponseListener((response, responseCode) -> {
                    if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                        String currentFirmware = "";
                        String nextFirmware = "";
                        String changeLog = "";
                        boolean updateAvailable = false;
                        try {
                            JSONObject object = response.getJSONObject("response");
                            updateAvailable = object.getBoolean("new_version");
                            changeLog = object.getString("change_log");
                            currentFirmware = object.getString("current_version");
                            nextFirmware = object.getString("next_version");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Only the part before the first dash is stored, so 2.1.0-rc1 is saved as
                        // 2.1.0. If parsing failed, the empty string is stored.
                        mDeviceList.getSelectedDevice().setFirmware(currentFirmware.split(Pattern.quote("-"))[0]);
                        mDeviceList.saveDevice(mDeviceList.getSelectedDevice());
                        mFirmwareLoaded = true;

                        // An available update takes precedence: the incompatible-firmware message
                        // is shown only when no update is offered.
                        if (updateAvailable) {
                            UpdateFragment updateFragment = new UpdateFragment();
                            updateFragment.setCurrentVersion(currentFirmware);
                            updateFragment.setNextVersion(nextFirmware);
                            ArrayList<String> changeLogList = new ArrayList<>();
                            changeLogList.add(changeLog);
                            updateFragment.setChangeLog(changeLogList);
                            updateFragment.show(getChildFragmentManager(), "update_dialog");
                        } else if (DeviceList.getFirmwareCode(currentFirmware) < 2_00_00_0024){
                            new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.INCOMPATIBLE_FIRMWARE, true);
                        }
                        onDataLoaded();
                    } else {
                        new ErrorMessage(getActivity(), responseCode, true);
                    }

                });
                mGetFirmwareRequest = Prime.SendAndReturn(getFirmwareVersionRequest);
            }

            // Tanks and groups load as one chain. The groups flag is set only by the groups reply,
            // which needs the tank list filled first.
            if (!mGroupsLoaded) {
                GetTanksRequest getTanksRequest = new GetTanksRequest(mDeviceList.getSelectedDeviceHostName());
                getTanksRequest.setOnResponseListener((response, responseCode) -> {
                    if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                        // The list is cleared first so a reload doesn't duplicate tanks. A parse
                        // error partway keeps only the tanks read so far.
                        mTankList.clearTankList();
                        try {
                            JSONArray tankArray = response.getJSONArray("response");
                            for (int i = 0; i < tankArray.length(); i++) {
                                mTankList.addTank(tankArray.getJSONObject(i).getInt("tank_id"),
                                        tankArray.getJSONObject(i).getString("tank_name"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The first tank is selected before the groups load, so the title and the
                        // pager open on page 0.
                        mTankList.setSelectedTank(0);
                        updateGroups();
                    } else {
                        new ErrorMessage(getActivity(), responseCode, true);
                    }
                });
                mGetTanksRequest = Prime.SendAndReturn(getTanksRequest);

            } else {
                // With groups already loaded, as after a recreation, the pager can be shown now if
                // the firmware is also done.
                onDataLoaded();
            }
        }

    }

    private void onDataLoaded() {
        if(mHandler != null) {
            mHandler.post(() -> {
                // The null-adapter check makes this setup run once; later calls only refresh the
                // pages.
                if (mFirmwareLoaded &&
                        mGroupsLoaded &&
                        mPager.getAdapter() == null) {
                    mPager.setAdapter(mPagerAdapter);
                    mPager.setVisibility(View.VISIBLE);
                    mTabContainer.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        getActivity().setTitle(mTankList.getSelectedTank().getTankName());
                    }
                }
                // Every call refreshes the pages. With POSITION_NONE, this makes the pager
                // re-place each page against the current tank list.
                mPagerAdapter.notifyDataSetChanged();
            });
        }
    }

    private void updateCurrentTankImage() {
        if (mHandler != null) {
            mHandler.post(() -> mPagerAdapter.notifyDataSetChanged());
        }
    }

    public void tankAdded() {
        if (mHandler != null) {
            mHandler.post(() -> {
                // A tank can be added before the first load has finished, so the adapter is
                // attached here if needed. The last page is then selected.
                if(mPager.getAdapter() == null) {
                    mPager.setAdapter(mPagerAdapter);
                }
                mPagerAdapter.notifyDataSetChanged();
                mPager.setCurrentItem(mPagerAdapter.getCount() - 1, true);
            });
        }
    }

    /**
     * Removes the tank that is now selected, whatever id the caller holds. For example, deleting
     * page 2 of 4 leaves page 1 selected, while deleting page 0 keeps page 0.
     */
    void deleteCurrentTank() {
        // capture current, selected tank
        int position = mPager.getCurrentItem();
        // remove it from tank list
        mTankList.deleteTank(mTankList.getSelectedTank().getId());
        // notify pager that the data has been changed
        mPagerAdapter.notifyDataSetChanged();
        // if it was the first tank, just select the first tank
        if (position == 0) {
            mPager.setCurrentItem(0, true);
            // otherwise, select the tank that was to the left of the deleted tank
        } else {
            mPager.setCurrentItem(position - 1, true);
        }
        // update the selected tank name to the new selected tank
        mTankList.setSelectedTank(mPager.getCurrentItem());
        getActivity().setTitle(mTankList.getSelectedTank().getTankName());
    }

    /**
     * Each group is attached to its tank by tank_id, and groups whose tank is not in the list are
     * skipped. The flag is set before parsing, so a parse error still counts the groups as loaded.
     */
    private void updateGroups() {
        GetGroupsRequest getGroupsRequest = new GetGroupsRequest(mDeviceList.getSelectedDeviceHostName());
        getGroupsRequest.setOnResponseListener((response, responseCode) -> {
            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                mGroupsLoaded = true;
                try {
                    JSONArray groupArray = response.getJSONArray("response");
                    for (int i = 0; i < groupArray.length(); i ++) {
                        // The device ids in a group's devices array become LightDevice entries in
                        // the same order.
                        List<LightDevice> devices = new ArrayList<>();
                        JSONArray devicesArray = groupArray.getJSONObject(i).getJSONArray("devices");
                        for (int ii = 0; ii < devicesArray.length(); ii ++) {
                            devices.add(new LightDevice(devicesArray.getInt(ii)));
                        }
                        int tankId = groupArray.getJSONObject(i).getInt("tank_id");
                        if (mTankList.getTankById(tankId) != null) {
                            mTankList.getTankById(tankId)
                                    .addGroup(groupArray.getJSONObject(i).getInt("group_id"),
                                            groupArray.getJSONObject(i).getInt("group_number"), devices);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                onDataLoaded();
            } else {
                new ErrorMessage(getActivity(), responseCode, true);
            }
        });
        mGetGroupsRequest = Prime.SendAndReturn(getGroupsRequest);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        // Saving the flags and the tank list lets a recreated fragment show the cached data
        // without loading it again.
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("GROUPS_LOADED", mGroupsLoaded);
        savedInstanceState.putBoolean("FIRMWARE_LOADED", mFirmwareLoaded);
        mTankList.saveTankList(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A handle is null if its request was never sent, for example when that load was skipped.
        if (mGetTanksRequest != null) {
            mGetTanksRequest.cancel(true);
        }
        if (mGetGroupsRequest != null) {
            mGetGroupsRequest.cancel(true);
        }
        if(mGetFirmwareRequest != null) {
            mGetFirmwareRequest.cancel(true);
        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_director_main, menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.settings) {
            startActivity(new Intent(getActivity().getApplicationContext(), SettingsActivity.class));
        } else if (id == R.id.tank_picture) {
            PictureDialog.create("tank_image", false).show(getChildFragmentManager(), "picture_dialog");
        } else if (id == R.id.new_tank) {
            // Does nothing until the tank list has a selected tank.
            if (mTankList.getSelectedTank() != null) {
                startActivity(new Intent(getActivity().getApplicationContext(), AddTankActivity.class));
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onImagePicked(String tag, Bitmap image) {
        // got image back
        if (image != null) {
            // The image is scaled to 660 by 306 once, and that same bitmap is both uploaded and
            // saved locally.
            Bitmap tankImage = ImageUpload.scaleBitmap(image, 660, 306);
            String hostName = mDeviceList.getSelectedDeviceHostName();
            String prefix = hostName.contains(Prime.CLOUD_LOCATION) ? "https://" : "http://";
            ImageRequest request = new ImageRequest(hostName, prefix + hostName + "/api/tanks/" + mTankList.getSelectedTank().getId() + "/pic");
            request.setHost(mDeviceList.getSelectedDeviceHostName());
            request.setImage(tankImage);
            // The upload reply is ignored. The image is saved locally and the page is refreshed
            // right away, whatever the upload result.
            request.setOnImageReceived((body, responseCode) -> {
            });
            ImageUpload.Send(request);
            mTankList.getSelectedTank().saveTankImage(getContext(), mDeviceList.getSelectedDevice(), tankImage);
            updateCurrentTankImage();
        }
    }

    /**
     * Returns null when the resolver gives no descriptor. The descriptor is closed after decoding.
     */
    private Bitmap getBitmapFromUri(Uri uri) throws IOException {
        ParcelFileDescriptor parcelFileDescriptor = getActivity().getContentResolver().openFileDescriptor(uri, "r");
        Bitmap image = null;
        if (parcelFileDescriptor != null) {
            image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
            parcelFileDescriptor.close();
        }
        return image;
    }

    /**
     * The pager holds one TankFragment per tank, in TankList order.
     */
    public class DirectorPagerAdapter extends FragmentPagerAdapter {

        public DirectorPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            TankFragment tankFragment = new TankFragment();
            tankFragment.setTankId(mTankList.getTankByIndex(position).getId());
            return tankFragment;
        }

        @Override
        public int getCount() {
            return mTankList.getTankList().size();
        }

        /**
         * Returning the tank id ties each cached page fragment to its tank rather than to its
         * position, so deleting a tank doesn't hand its fragment to the next tank. When there is
         * no tank at that index, the fixed id 1000 is used.
         */
        @Override
        public long getItemId(int position) {
            // define position by id
            Tank tank = mTankList.getTankByIndex(position);
            if (tank != null) {
                return tank.getId();
            }
            return 1000L;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The base class only detaches the fragment. A page whose tank was deleted is removed
            // outright, so its fragment is not kept.
            super.destroyItem(container, position, object);
            if (object instanceof TankFragment) {
                if (mTankList.getTankById(((TankFragment) object).getTankId()) == null) {
                    FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
                    fragmentTransaction.remove((Fragment) object);
                    fragmentTransaction.commit();
                }
            }
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Every page is reported as moved, so each notifyDataSetChanged makes the pager
            // re-place all pages and drop those of deleted tanks.
            return POSITION_NONE;
        }
    }

}
