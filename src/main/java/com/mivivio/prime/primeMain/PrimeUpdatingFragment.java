/*
 * Runs a firmware update on the selected device and its child devices, and shows each one's
 * progress as a row in a list. There are two modes. When mNewVersion is set, the device is asked
 * to run the update itself and the fragment polls its status. Otherwise the fragment walks
 * mUpdateList, uploading each firmware image from assets in turn, and mUpdateIndex tracks which
 * image is current. Polling is a chain: getUpdateProgress sends GetUpdateStatus 200 ms later
 * through mHandler, each successful response goes to updateDisplay, and updateDisplay calls
 * getUpdateProgress again; clearing mContinue or mHandler breaks the chain. When the status
 * reaches "ready", "next" or "done", updateDisplay either advances on its own or shows the install
 * button, whose action depends on mCurrentStatus.
 */
package com.mivivio.prime.primeMain;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.ListFragment;

import com.mivivio.comm.DeviceRequests.StartUpdateRequest;
import com.mivivio.comm.FileRequests.FileRequest;
import com.mivivio.comm.FileRequests.FileUpload;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetUpdateStatus;
import com.mivivio.comm.PrimeRequests.InstallUpdateRequest;
import com.mivivio.comm.PrimeRequests.RetryUpdateRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.ChildDevice;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class PrimeUpdatingFragment extends ListFragment
{
	private DeviceList mDeviceList;
	private PrimeArrayAdapter mAdapter;
	private LinearLayout mStatus;
	private TextView mStatusMain;
	private Button mInstall;
	private ProgressBar mProgress;
	private ListView mChildren;
	private Handler mHandler;
	/**
	 * Status request currently in flight, kept so onPause can cancel it.
	 */
	private Prime.RequestTask mRequest;
	/**
	 * Created only when the phone is on a network that DeviceList.isAiSsid accepts; cancelled in
	 * onDestroy.
	 */
	private Timer mNetworkTimer;

	/**
	 * Chooses between the device-driven path (true) and the upload path (false). onCreateView
	 * overwrites it from the arguments, defaulting to false there.
	 */
	private boolean mNewVersion = true;
	private boolean mUpdating = false;
	private boolean mUpdateStarted = false;
	private boolean mUploadStarted = false;
	/**
	 * Gates getUpdateProgress. Code that stops polling on a final status clears it, and code that
	 * wants polling back sets it before calling getUpdateProgress.
	 */
	private boolean mContinue = false;
	/**
	 * Once true, updateDisplay shows only the "finishing" screen for every later status that is
	 * not final.
	 */
	private boolean mInstallStarted = false;
	/**
	 * Makes populateUpdateList run once, so a list restored from saved state is not rebuilt.
	 */
	private boolean mUpdateListPopulated = false;

	private ArrayList<PrimeUpdateInfo> mChildDevices = new ArrayList<>();
	private UpdateList mUpdateList = new UpdateList();
	/**
	 * Not written to the saved state. On the upload path, updateDisplay re-derives it from a
	 * response's "target" field.
	 */
	private int mUpdateIndex = 0;
	/**
	 * Status for which the install button is showing; the click listener branches on it.
	 */
	private String mCurrentStatus = "";
	/**
	 * Last successful status response, saved so onResume can redraw the screen before a fresh poll
	 * returns. An empty object means no status has been seen yet.
	 */
	private JSONObject mLastJson = new JSONObject();

	private static final String KEY_LAST_JSON = "LAST_JSON";
	private static final String KEY_UPDATE_STARTED = "UPDATE_STARTED";
	private static final String KEY_INSTALL_STARTED = "INSTALL_STARTED";
	private static final String KEY_UPDATE_LIST_POPULATED = "UPDATE_LIST_POPULATED";
	private static final String KEY_UPLOAD_STARTED = "UPLOAD_STARTED";
	public static final String KEY_UPDATING = "UPDATING";
	public static final String KEY_NEW_VERSION = "NEW_VERSION";
	public static final String KEY_CHILDREN = "CHILDREN";
	public static final String KEY_UPDATE_LIST = "UPDATE_LIST";

	/**
	 * Clamps the index to the list. With 3 updates and mUpdateIndex 3 it returns element 2; with
	 * an empty list it returns a placeholder Update with an empty image and the PRIME subtype.
	 */
	private Update getCurrentUpdate()
	{
		if(mUpdateIndex < mUpdateList.size()) {
			return mUpdateList.get(mUpdateIndex);
		}
		else if(mUpdateList.size() > 0) {
			return mUpdateList.get(mUpdateList.size() - 1);
		}
		else return new Update("", Device.subtype.PRIME);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// With the instance retained, the saved-state branch below runs only when the fragment is
		// rebuilt from a Bundle rather than kept across a configuration change.
		setRetainInstance(true);
		mContinue = true;

		// If the fragment is being recreated then restore everything from
		// the saved instance state, otherwise get the values from the
		// fragment arguments
		if(savedInstanceState != null) {
			try {
				// If the value is missing or does not parse, mLastJson keeps its empty initial
				// object, which onResume treats as no cached status.
				mLastJson = new JSONObject(savedInstanceState.getString(KEY_LAST_JSON, ""));
			}
			catch(JSONException e) {
				e.printStackTrace();
			}
			mUpdateStarted = savedInstanceState.getBoolean(KEY_UPDATE_STARTED, false);
			mInstallStarted = savedInstanceState.getBoolean(KEY_INSTALL_STARTED, false);
			mUpdateListPopulated = savedInstanceState.getBoolean(KEY_UPDATE_LIST_POPULATED, false);
			mUploadStarted = savedInstanceState.getBoolean(KEY_UPLOAD_STARTED, false);
			Gson gson = new Gson();
			mChildDevices = gson.fromJson(savedInstanceState.getString(KEY_CHILDREN, ""),
					new TypeToken<ArrayList<PrimeUpdateInfo>>(){}.getType());
			mUpdateList = gson.fromJson(savedInstanceState.getString(KEY_UPDATE_LIST, ""), UpdateList.class);
		}
		else {
			Gson gson =  new Gson();
			// Only entries whose isChild() is true become rows; the parent device is added
			// separately by getParentListItem.
			ArrayList<ChildDevice> children = gson.fromJson(getArguments().getString(KEY_CHILDREN),
					new TypeToken<ArrayList<ChildDevice>>(){}.getType());
			for(ChildDevice d : children) {
				if(d.isChild()) {
					mChildDevices.add(new PrimeUpdateInfo(d));
				}
			}
			mUpdateList = gson.fromJson(getArguments().getString(KEY_UPDATE_LIST), UpdateList.class);
		}

		final WifiManager wifiManager = (WifiManager)getActivity().getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);
		// The network id is captured once, here. From then on the timer thread starts a scan,
		// re-enables that network and reconnects every 10 s, with the first run after 10 s.
		if(wifiManager.getConnectionInfo().getSSID() != null &&
				DeviceList.isAiSsid(wifiManager.getConnectionInfo().getSSID()))
		{
			final int networkId = wifiManager.getConnectionInfo().getNetworkId();
			mNetworkTimer = new Timer();
			mNetworkTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					wifiManager.startScan();
					wifiManager.enableNetwork(networkId, true);
					wifiManager.reconnect();
				}
			}, 10000, 10000);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if(mNetworkTimer != null) {
			mNetworkTimer.cancel();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.fragment_prime_updating, container, false);

		mDeviceList = DeviceList.get(getActivity());
		// These are read from the arguments on every view creation, not from saved state.
		mNewVersion = getArguments().getBoolean(KEY_NEW_VERSION, false);
		mUpdating = getArguments().getBoolean(KEY_UPDATING, false);
		mStatus = v.findViewById(R.id.status);
		mStatusMain = v.findViewById(R.id.status_text);
		mInstall = v.findViewById(R.id.install);
		mProgress = v.findViewById(R.id.update_progress);
		mChildren = v.findViewById(android.R.id.list);
		mInstall.setOnClickListener(v1 ->
		{
            // "next" on the device-driven path asks the device to install the next update. On the
            // upload path it marks children still in ERROR as FAILED, moves to the next image and
            // uploads it. "done" installs and then opens the device. Any other value, such as
            // "ready", goes to installUpdate.
            switch (mCurrentStatus) {
                case "next": {
                    mInstall.setVisibility(View.GONE);
                    if(mNewVersion) {
                        nextUpdate();
                    }
                    else {
                        for(PrimeUpdateInfo p : mChildDevices) {
                            if(p.getStatus() == PrimeUpdateInfo.UpdateStatus.ERROR) {
                                p.setStatus(PrimeUpdateInfo.UpdateStatus.FAILED);
                            }
                        }
                        // The index is advanced before startUpload so that getCurrentUpdate
                        // returns the next image. startUpload does nothing while mUploadStarted is
                        // still set.
                        mUpdateIndex++;
						startUpload();
                    }
                    break;
                }
                case "done": {
                    InstallUpdateRequest req = new InstallUpdateRequest(mDeviceList.getSelectedDeviceHostName());
                    req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) -> {
                        if(code == PrimeRequest.ResponseCode.NO_ERROR) {
                            loadDevice();
                        }
                        else new ErrorMessage(getActivity(), code, true);
                    });
                    Prime.Send(req);
                    break;
                }
                default:
                    installUpdate();
                    break;
            }
		});
		// Starts empty; updateDisplay and updateUploadProgress refill it on each redraw.
		mAdapter = new PrimeArrayAdapter(getActivity(), new ArrayList<PrimeUpdateInfo>());
		setListAdapter(mAdapter);

		return v;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		mHandler = new Handler();
		mContinue = true;

		// First run: either ask the device to start (device-driven path) or build the list and
		// upload the first image. Otherwise an update is already under way, so only the display
		// and polling are restored.
		if(!mUpdateStarted && !mUpdating) {
			if(mNewVersion) {
				startUpdate();
			}
			else {
				populateUpdateList();
				startUpload();
			}
		}
		else {
			if(!mNewVersion) {
				populateUpdateList();
			}
			// updateDisplay ends by scheduling a poll whenever it leaves mContinue set. The inner
			// check restarts polling only when the cached status made it stop, for example on
			// "ready".
			if(mLastJson.length() > 0) {
				updateDisplay(mLastJson);
				if(!mContinue) {
					mContinue = true;
                    getUpdateProgress();
				}
			}
			else {
                getUpdateProgress();

			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Dropping pending callbacks removes any delayed status request. Nulling mHandler makes
		// later network callbacks skip their posts, because every post first checks for null.
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		mContinue = false;
		if(mRequest != null) mRequest.cancel(true);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString(KEY_LAST_JSON, mLastJson.toString());
		outState.putBoolean(KEY_UPDATE_STARTED, mUpdateStarted);
		outState.putBoolean(KEY_INSTALL_STARTED, mInstallStarted);
		outState.putBoolean(KEY_UPDATE_LIST_POPULATED, mUpdateListPopulated);
		outState.putBoolean(KEY_UPLOAD_STARTED, mUploadStarted);
		Gson gson = new Gson();
		outState.putString(KEY_CHILDREN, gson.toJson(mChildDevices));
		outState.putString(KEY_UPDATE_LIST, gson.toJson(mUpdateList));
	}

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Only rows in ERROR react to a tap: the device is asked to retry that id, and polling
        // restarts if it had stopped.
        final PrimeUpdateInfo p = mAdapter.getItem(position);
        if(p != null && p.getStatus() == PrimeUpdateInfo.UpdateStatus.ERROR) {
            RetryUpdateRequest req = new RetryUpdateRequest(mDeviceList.getSelectedDeviceHostName(), p.getId());
            req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode responseCode) -> {
                if(responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
					if(!mContinue) {
						mContinue = true;
						getUpdateProgress();
					}
                }
            });
            Prime.Send(req);
        }
    }

	private void populateUpdateList()
	{
		if(mUpdateListPopulated) return;
		mUpdateListPopulated = true;
		// The list is built from the selected device and the child rows, and replaces whatever
		// came from the arguments.
		mUpdateList = new UpdateList(mDeviceList.getSelectedDevice(), mChildDevices);
	}

	private void startUpdate()
	{
		StartUpdateRequest req = new StartUpdateRequest(mDeviceList.getSelectedDeviceHostName());
		req.hold();
		req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode responseCode) ->
        {
            if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                // Marking the update as started keeps onResume from sending StartUpdateRequest
                // again.
                mUpdateStarted = true;
                getUpdateProgress();
            } else {
                new ErrorMessage(getActivity(), responseCode, true);
            }
        });
		Prime.Send(req);
	}

	private void nextUpdate()
	{
		InstallUpdateRequest req = new InstallUpdateRequest(mDeviceList.getSelectedDeviceHostName());
		req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode responseCode) ->
        {
            if(responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                // updateDisplay clears mContinue before calling this method, so mContinue must be
                // set again here for the status poll to run.
                mUpdateIndex++;
				mContinue = true;
                getUpdateProgress();
            }
            else {
                new ErrorMessage(getActivity(), responseCode, true);
            }
        });
		Prime.Send(req);
	}

	private void startUpload()
	{
		// Prevents a second upload from starting while one is in progress. The success callback
		// clears the flag.
		if(mUploadStarted) return;
		mUploadStarted = true;

		InputStream file = null;
		try {
			// The asset name comes from the current update's image. If the asset cannot be opened,
			// no request is sent.
			file = getContext().getAssets().open(DeviceList.getFirmwareFile(getCurrentUpdate().getImage()));
		}
		catch(IOException e) {
			e.printStackTrace();
		}
		if(file != null) {
			FileRequest req = new FileRequest("/api/firmware?hold=true",
					mDeviceList.getSelectedDeviceHostName());
			req.setFile(file);
			req.setFileName(DeviceList.getFirmwareFile(getCurrentUpdate().getImage()));
			req.setOnFileUploaded((success, complete, percent) ->
            {
                if (success) {
                    mUploadStarted = false;
                    if (complete) {
                        // For devices whose firmware code is below 100010000, the threshold used
                        // throughout this class, the finishing screen is shown at once.
                        // mInstallStarted keeps it showing for later status responses.
                        if (DeviceList.getFirmwareCode(mDeviceList.getSelectedDevice().getFirmware()) < 100010000) {
                            mInstallStarted = true;
                            Runnable r = () ->
                            {
                                mStatus.setVisibility(View.VISIBLE);
                                mChildren.setVisibility(View.GONE);
                                mStatusMain.setText(R.string.finishing);
                                mProgress.setProgress(100);
                            };
                            // View changes go through mHandler; while the fragment is paused,
                            // mHandler is null and the change is dropped.
                            if (mHandler != null) mHandler.post(r);
                        }
						// Polling resumes here so the device's status after the upload drives the
						// next step.
						mUpdateStarted = true;
						mContinue = true;
                        getUpdateProgress();
                    } else {
                        new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.FIRMWARE_UPLOAD_FAILED, true);
                    }
                } else {
                    Runnable r = () -> updateUploadProgress(percent);
                    if (mHandler != null) mHandler.post(r);
                }
            });
			FileUpload.Send(req);
		}
	}

	private void getUpdateProgress()
	{
		if(mContinue) {
			// The request is built now but sent 200 ms later on the handler. SendAndReturn's task
			// is kept in mRequest so onPause can cancel it.
			GetUpdateStatus req = new GetUpdateStatus(mDeviceList.getSelectedDeviceHostName());
			req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) ->
            {
                if (code == PrimeRequest.ResponseCode.NO_ERROR) {
					Runnable r = () -> {
						mLastJson = response;
						updateDisplay(response);
					};
					// mLastJson and the views are updated together on the handler, so the cached
					// response always matches what is drawn.
					if(mHandler != null) mHandler.post(r);
                } else {
					// A failed poll retries by scheduling another request after the same 200 ms
					// delay, while mContinue and mHandler allow it.
					getUpdateProgress();
                }
            });
			Runnable r = () -> mRequest = Prime.SendAndReturn(req);
			if(mHandler != null) mHandler.postDelayed(r, 200);
		}
	}

	private void updateDisplay(JSONObject response)
	{
		try {
			String status = "";
			String error = "";
			boolean multiple = false;
            int childProgress = 0;
			if(response.has("status")) {
				status = response.getString("status");
			}
			if(response.has("error")) {
				error = response.getString("error");
			}
			JSONArray array = new JSONArray();
			if(response.has("primes")) {
				array = response.getJSONArray("primes");
				// multiple is true only for a non-empty "primes" array.
				multiple = array.length() > 0;
			}
            if(response.has("downloading")) {
                childProgress = getProgressFromString(response.getString("downloading"));
            }

			// On the upload path the device's reported target moves mUpdateIndex to that subtype's
			// position, so the rows follow the device rather than local counting.
			if(response.has("target") && !response.getString("target").isEmpty()) {
			    Device.subtype type = DeviceList.getDeviceSubtypeFromString(response.getString("target"));
			    if(!mNewVersion && mUpdateList.contains(type)) {
			        mUpdateIndex = mUpdateList.indexOf(type);
                }
            }

			if(!mNewVersion) {
				// On the upload path, children always show a full download bar here.
				childProgress = 100;
			}
			// "available" or "none" ends the screen: polling stops and the device view opens.
			if(status.equals("available") || status.equals("none")) {
				mContinue = false;
				mInstall.setVisibility(View.GONE);
				mChildren.setVisibility(View.GONE);
				loadDevice();
			}
			else if(status.equals("error") && !error.isEmpty()) {
				mContinue = false;
				new ErrorMessage(getActivity(), PrimeRequest.ResponseCode.UPDATE_FAILED, true);
			}
			else if(mInstallStarted) {
                mStatusMain.setText(R.string.finishing);
				mProgress.setProgress(100);
				mStatus.setVisibility(View.VISIBLE);
                mInstall.setVisibility(View.GONE);
				mChildren.setVisibility(View.GONE);
			}
            else if ((DeviceList.getFirmwareCode(mDeviceList.getSelectedDevice().getFirmware()) >= 100010000
					|| mNewVersion) && !status.equals("installing"))
			{
				mStatus.setVisibility(View.GONE);
				mChildren.setVisibility(View.VISIBLE);
				ArrayList<PrimeUpdateInfo> items = new ArrayList<>();
				// A "primes" array replaces the cached children wholesale, so later responses
				// without it reuse these rows.
				if(multiple) {
					for(int i = 0; i < array.length(); i++) {
						items.add(new PrimeUpdateInfo(array.getJSONObject(i), childProgress));
					}
					mChildDevices.clear();
					mChildDevices.addAll(items);
				}
				else if (status.equals("update primes")
						|| status.equals("done")
						|| status.equals("ready")
						|| status.equals("next")) {
					// No action needed
				}
				else {
					// The cached children are reused with the new download percentage.
					for(PrimeUpdateInfo p : mChildDevices) {
						p.setDownloadProgress(childProgress);
					}
					items.addAll(mChildDevices);
				}
				int errors = 0;
				for(PrimeUpdateInfo item : items) {
					if(item.getStatus() == PrimeUpdateInfo.UpdateStatus.ERROR) {errors++;}
					// Example: with mUpdateList [PRIME, A, B] and mUpdateIndex 0, a child of
					// subtype B (index 2) becomes PENDING, and a child whose subtype is not listed
					// becomes NO_UPDATE.
					if(!mNewVersion && (item.getStatus() == PrimeUpdateInfo.UpdateStatus.INCOMPATIBLE ||
                            item.getStatus() == PrimeUpdateInfo.UpdateStatus.NO_UPDATE ||
                            item.getStatus() == PrimeUpdateInfo.UpdateStatus.NONE)) {
						if(!mUpdateList.contains(item.getSubtype())) {
							item.setStatus(PrimeUpdateInfo.UpdateStatus.NO_UPDATE);
						}
						else if(mUpdateList.indexOf(item.getSubtype()) > mUpdateIndex) {
							item.setStatus(PrimeUpdateInfo.UpdateStatus.PENDING);
						}
					}
				}
				// The parent device always sits in the first row, above the children.
				items.add(0, getParentListItem(childProgress));
				mAdapter.clear();
				mAdapter.addAll(items);
				mAdapter.notifyDataSetChanged();

				// With no errors, "next" on the device-driven path installs the following update
				// automatically. "done" on the upload path, with more images left, uploads the
				// next one automatically.
				if (status.equals("next") && errors == 0) {
					mCurrentStatus = status;
					mContinue = false;
					nextUpdate();
				}
				else if(status.equals("done")
						&& mUpdateIndex < mUpdateList.size() - 1
                        && !mNewVersion
                        && errors == 0) {
					mContinue = false;
                    mUpdateIndex++;
                    startUpload();
                }
				else if(status.equals("ready")
						|| status.equals("done")
						|| status.equals("next")) {
					// "done" on the upload path with images still left is relabelled "next".
					// Example: 3 updates at index 1 gives 1 < 2, so the button reads Next; at
					// index 2 it reads Done, and a tap installs and opens the device.
					if(status.equals("done")
							&& mUpdateIndex < mUpdateList.size() - 1
                            && !mNewVersion) {
						status = "next";
					}
					mCurrentStatus = status;
					mContinue = false;
					mProgress.setProgress(100);
					mInstall.setVisibility(View.VISIBLE);
					mStatusMain.setText(R.string.update_ready);
					switch(status) {
                        case "next":
                            mInstall.setText(getString(R.string.next));
                            break;
                        case "done":
                            mInstall.setText(getString(R.string.done));
                            break;
                        default:
                            mInstall.setText(getString(R.string.install));
                            break;
                    }
				}
				else {
					mInstall.setVisibility(View.GONE);
				}
			}
			// Has no effect when a branch above cleared mContinue, so final statuses end the
			// chain.
			getUpdateProgress();
			// Set timer for next progress callback request
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}

	@NonNull
	private PrimeUpdateInfo getParentListItem(int progress)
	{
		// The parent's status comes from the current update's position in the list. Not listed
		// gives NO_UPDATE, a later position gives PENDING, and the current position gives NONE; an
		// earlier position keeps the status the constructor set.
		PrimeUpdateInfo item = new PrimeUpdateInfo(mDeviceList.getSelectedDevice(), getCurrentUpdate(), progress);
		if(!mUpdateList.contains(item.getId(), item.getSubtype())) {
			item.setStatus(PrimeUpdateInfo.UpdateStatus.NO_UPDATE);
		}
		else if(mUpdateList.indexOf(item.getId(), item.getSubtype()) > mUpdateIndex) {
			item.setStatus(PrimeUpdateInfo.UpdateStatus.PENDING);
		}
		else if(mUpdateList.indexOf(item.getId(), item.getSubtype()) == mUpdateIndex) {
			item.setStatus(PrimeUpdateInfo.UpdateStatus.NONE);
		}
		return item;
	}

	private int getProgressFromString(String statusString)
	{
        int progress = 0;
        // Expects a second space-separated token such as "downloading 45%", which yields 45. A
        // single token yields 0.
        String[] split = statusString.split(Pattern.quote(" "));
        if(split.length > 1) {
            progress = Integer.parseInt(split[1].replace("%", ""));
        }
        return progress;
	}

	private void installUpdate()
	{
		// Polling is paused while the install request is outstanding and resumed below whether or
		// not it succeeds.
		mContinue = false;
		InstallUpdateRequest req = new InstallUpdateRequest(mDeviceList.getSelectedDeviceHostName());
		req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode responseCode) ->
		{
            if(responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                mInstallStarted = true;
                // Redrawing the cached response now shows the finishing screen, because
                // mInstallStarted is set.
                updateDisplay(mLastJson);
            }
            else {
                new ErrorMessage(getActivity(), responseCode, true);
            }
			mContinue = true;
			getUpdateProgress();
        });
		Prime.Send(req);
	}

	private void loadDevice()
	{
		// Hands control back to the hosting LauncherActivity; the cast requires the fragment to
		// live in that activity.
		if(mDeviceList.getSelectedDevice() != null) {
			((LauncherActivity)getActivity()).openDevice(mDeviceList.getSelectedDevice());
		}
		else {
			((LauncherActivity)getActivity()).clearCurrentDisplay();
		}
	}

	private void updateUploadProgress(int percent)
	{
		mStatus.setVisibility(View.GONE);
		mChildren.setVisibility(View.VISIBLE);
		// The copied list holds the same row objects, so the progress and status set below also
		// change mChildDevices.
		ArrayList<PrimeUpdateInfo> items = new ArrayList<>(mChildDevices);
		for(PrimeUpdateInfo p : items) {
			p.setDownloadProgress(percent);
			// Below the firmware threshold, rows are marked as not supporting hold and show as
			// updated once the upload reaches 100%.
			if(DeviceList.getFirmwareCode(mDeviceList.getSelectedDevice().getFirmware()) < 100010000) {
				p.setHoldSupported(false);
				if(percent == 100) {
					p.setUpdated(true);
				}
			}
			// Unlike updateDisplay, PENDING rows are re-evaluated here as well, so a row reaches
			// NONE when its subtype becomes current.
			if(!mNewVersion && (p.getStatus() == PrimeUpdateInfo.UpdateStatus.INCOMPATIBLE ||
					p.getStatus() == PrimeUpdateInfo.UpdateStatus.NO_UPDATE ||
					p.getStatus() == PrimeUpdateInfo.UpdateStatus.NONE ||
					p.getStatus() == PrimeUpdateInfo.UpdateStatus.PENDING)) {
				if(!mUpdateList.contains(p.getSubtype())) {
					p.setStatus(PrimeUpdateInfo.UpdateStatus.NO_UPDATE);
				}
				else if(mUpdateList.indexOf(p.getSubtype()) > mUpdateIndex) {
					p.setStatus(PrimeUpdateInfo.UpdateStatus.PENDING);
				}
				else if(mUpdateList.indexOf(p.getSubtype()) == mUpdateIndex) {
					p.setStatus(PrimeUpdateInfo.UpdateStatus.NONE);
				}
			}
		}
		items.add(0, getParentListItem(percent));
		mAdapter.clear();
		mAdapter.addAll(items);
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Draws one update row. The row shows a retry marker, a done marker, a progress bar or a
	 * status message, whichever applies first.
	 */
	private class PrimeArrayAdapter extends ArrayAdapter<PrimeUpdateInfo>
	{
		PrimeArrayAdapter(Activity activity, List<PrimeUpdateInfo> items)
		{
			super(activity, R.layout.prime_updating_list_item, items);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent)
		{
			PrimeUpdateInfo item = getItem(position);
			if(convertView == null) {
				// Inflated without a parent, so the layout's root layout parameters are not
				// applied.
				convertView = getActivity().getLayoutInflater().inflate(R.layout.prime_updating_list_item,
						null);
			}

			ImageView icon = convertView.findViewById(android.R.id.icon);
			TextView name = convertView.findViewById(android.R.id.text1);
			TextView id = convertView.findViewById(android.R.id.text2);
			TextView message = convertView.findViewById(R.id.update_message);
			TextView retry = convertView.findViewById(R.id.retry);
			TextView done = convertView.findViewById(R.id.done);
			ProgressBar bar = convertView.findViewById(R.id.update_background);

			// Every part is reset first because recycled views keep the visibility and text of the
			// row they last showed.
			retry.setVisibility(View.GONE);
			done.setVisibility(View.GONE);
			message.setVisibility(View.GONE);
			message.setText("");
			bar.setVisibility(View.GONE);

			if(item == null) return convertView;

			// The retry marker appears only for an errored row that is still updating; an errored
			// row that is not updating shows no message.
			if(item.getStatus() == PrimeUpdateInfo.UpdateStatus.ERROR && item.isUpdating()) {
				retry.setVisibility(View.VISIBLE);
			}
			else if(item.isUpdated()) {
				done.setVisibility(View.VISIBLE);
			}
			else if(item.isUpdating()) {
				bar.setVisibility(View.VISIBLE);
				bar.setProgress(item.getTotalProgress());
			}
			else {
				message.setVisibility(View.VISIBLE);
				switch(item.getStatus()) {
					case ERROR:
						message.setText("");
						message.setVisibility(View.GONE);
						break;
					case INSTALLED:
						message.setText(R.string.update_status_installed);
						break;
					case FAILED:
						message.setText(R.string.update_status_failed);
						break;
					case PENDING:
						message.setText(R.string.update_status_pending);
						break;
					case NO_UPDATE:
						message.setText(R.string.update_status_no_update);
						break;
					case INCOMPATIBLE:
						message.setText(R.string.update_status_incompatible);
						break;
					default:
						message.setVisibility(View.GONE);
						break;
				}
			}

			Device.type type = item.getType();
			icon.setImageResource(DeviceList.getImageResourceForDevice(type, null));
			name.setText(DeviceList.getStringResourceForDevice(type));
			id.setText(item.getSn().toUpperCase());

			return convertView;
		}
	}
}
