/*
 * Drives the dashboard for the selected device. onResume calls getData, which sends the firmware
 * (then colors), dictionary, schedule-state and child-device requests only when the connection
 * check passes and no connect dialog is showing. Each response sets its own loaded flag and calls
 * onDataLoaded, which does nothing until all five flags are true; then it fills the views, passes
 * results to an AiFiTabFragment parent, may open the update dialog or the updating screen, and
 * attaches the click listeners. The flags and fetched data go into the Bundle, so a recreated
 * fragment skips requests that already finished. While resumed, a Timer polls the camera image,
 * and onPause stops the timer, the handler and the pending requests.
 */
package com.mivivio.prime.dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mivivio.comm.DeviceRequests.GetFirmwareVersionRequest;
import com.mivivio.comm.Image;
import com.mivivio.comm.ImageRequest;
import com.mivivio.comm.ImageUpload;
import com.mivivio.comm.MyAiRequests.SetDeviceNameRequest;
import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.DisableScheduleRequest;
import com.mivivio.comm.PrimeRequests.EnableScheduleRequest;
import com.mivivio.comm.PrimeRequests.GetDictionaryRequest;
import com.mivivio.comm.PrimeRequests.GetIntensitiesRequest;
import com.mivivio.comm.PrimeRequests.GetPrimesRequest;
import com.mivivio.comm.PrimeRequests.GetScheduleEnabledRequest;
import com.mivivio.comm.PrimeRequests.SetAcclimationRequest;
import com.mivivio.comm.PrimeRequests.SetIntensitiesRequest;
import com.mivivio.comm.PrimeRequests.SetLunarRequest;
import com.mivivio.comm.PrimeRequests.SetStormEnabledRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.ImageUtilities;
import com.mivivio.prime.launcher.ConnectDialogFragment;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeControl.controller.HiddenFeatureActivity;
import com.mivivio.prime.primeControl.model.AiFiColorList;
import com.mivivio.prime.primeMain.Dictionary;
import com.mivivio.prime.primeMain.PrimeUpdatingFragment;
import com.mivivio.prime.primeMain.Update;
import com.mivivio.prime.primeMain.UpdateFragment;
import com.mivivio.prime.primeMain.UpdateList;
import com.mivivio.prime.primeSetup.ChildDevice;
import com.mivivio.prime.utilities.PictureDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class to contain the Tank Status information
 *
 */
public class DashboardFragment extends Fragment
		implements PictureDialog.Listener
{
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate. KEY_NEW_VERSION,
	 * KEY_UPDATING and KEY_UPDATE_LIST are also used as argument keys when launching
	 * PrimeUpdatingFragment.
	 */
	private static final String KEY_CHANGE_LOGS = "CHANGE_LOGS";
	private static final String KEY_FIRMWARE_LOADED = "CHANGE_LOG_LOADED";
	private static final String KEY_NEW_VERSION = "NEW_VERSION";
	private static final String KEY_NEXT_VERSION = "NEXT_VERSION";
	private static final String KEY_UPDATING = "UPDATING";
	private static final String KEY_DICTIONARY_LOADED = "DICTIONARY_LOADED";
	private static final String KEY_COLORS_LOADED = "COLORS_LOADED";
	private static final String KEY_ENABLE_LOADED = "ENABLE_LOADED";
	private static final String KEY_AUTO_ENABLED = "AUTO_ENABLED";
	private static final String KEY_CHILDREN_LOADED = "CHILDREN_LOADED";
	private static final String KEY_CHILD_DEVICES = "CHILD_DEVICES";
	private static final String KEY_CHILDREN_COUNT = "CHILDREN_COUNT";
	private static final String KEY_DROPCAM_VISIBLE = "DROPCAM_VISIBLE";
	private static final String KEY_UPDATE_LIST = "UPDATE_LIST";

	private static final int REQUEST_TANK_IMAGE = 984;

	private ImageButton mTankImage;
	private TextView mTankName;
	private TextView mLightCount;
	private RadioGroup mControlGroup;
	private RadioButton mScheduleButton;
	private RadioButton mAllOnButton;
	private RadioButton mAllOffButton;
	private ProgressBar mProgress;
	private Button mHiddenFeature;
	private ImageButton mDropcamImage;
	private Handler mHandler;
	private Listener mListener;
	private DeviceList mDeviceList;
	private Timer mTimer;

	/**
	 * True only for a freshly created fragment. onCreate clears it when restoring from a Bundle,
	 * and onDataLoaded clears it after showing the update dialog, so that dialog appears at most
	 * once per fresh instance.
	 */
	private boolean mFirstLoad = true;

	/**
	 * Firmware state, filled in by the getFirmware response and passed on to the parent, the
	 * update dialog and the updating screen.
	 */
	private boolean mFirmwareLoaded = false;
	private boolean mNewVersion = false;
	private String mNextVersion = "";
	private ArrayList<String> mChangeLogs = new ArrayList<>();
	private boolean mUpdating = false;

	/**
	 * The dictionary supplies tank_name and the dropcam_enabled, dropcam_id and dropcam_key
	 * entries that gate the camera view.
	 */
	private boolean mDictionaryLoaded = false;
	private UpdateList mUpdateList = new UpdateList();
	private Dictionary mDictionary = new Dictionary();

	private boolean mColorsLoaded = false;
	private AiFiColorList mColorList = new AiFiColorList();

	private boolean mEnableLoaded = false;
	private boolean mAutoEnabled = false;

	private boolean mChildrenLoaded = false;
	private ArrayList<ChildDevice> mChildDevices = new ArrayList<>();
	/**
	 * Starts at 1 to count the parent device itself. getChildren adds one for each entry that
	 * reports being a child, and the result picks the singular or plural light-count string.
	 */
	private int mChildCount = 1;

	private boolean mDropcamVisible = false;
	/**
	 * Gate for the polling timer. It is false while a camera request is outstanding, so ticks are
	 * skipped instead of stacking requests.
	 */
	private boolean mDropcamResponded = true;
	private Bitmap mDropcamBitmap;

	/**
	 * Tasks returned by Prime.SendAndReturn, kept so onPause can cancel any that are still
	 * running.
	 */
	private List<Prime.RequestTask> mRequests = new ArrayList<>();

	/**
	 * Counts successful acknowledgements from the three requests sent by disableEffects. The third
	 * one triggers getColors.
	 */
	private int mEffectsDisabled = 0;
	/**
	 * True while a camera slide animation runs, so taps on either image are ignored until it ends.
	 */
	private boolean mAnimating = false;

	/**
	 * Standard Fragment Method
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Options menu enabled so the tank-image action in menu_dashboard is offered.
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		mDeviceList = DeviceList.get(getContext());
		// The color list comes from the Bundle here, and savedInstanceState is null on a fresh
		// start; onSaveInstanceState writes it back with saveColorList.
		mColorList = AiFiColorList.getInstance(savedInstanceState);

		//Set any saved values
		if(savedInstanceState != null)
		{
			// A restored fragment is not a first load, so the update dialog is not shown again
			// after rotation.
			mFirstLoad = false;

			mFirmwareLoaded = savedInstanceState.getBoolean(KEY_FIRMWARE_LOADED, false);
			mNewVersion = savedInstanceState.getBoolean(KEY_NEW_VERSION, false);
			mNextVersion = savedInstanceState.getString(KEY_NEXT_VERSION, "");
			mUpdating = savedInstanceState.getBoolean(KEY_UPDATING, false);

			mDictionaryLoaded = savedInstanceState.getBoolean(KEY_DICTIONARY_LOADED, false);
			// The dictionary reads its own entries from the Bundle, matching mDictionary.save in
			// onSaveInstanceState.
			mDictionary = Dictionary.load(savedInstanceState);

			mColorsLoaded = savedInstanceState.getBoolean(KEY_COLORS_LOADED, false);

			mEnableLoaded = savedInstanceState.getBoolean(KEY_ENABLE_LOADED, false);
			mAutoEnabled = savedInstanceState.getBoolean(KEY_AUTO_ENABLED, false);

			mChildrenLoaded = savedInstanceState.getBoolean(KEY_CHILDREN_LOADED, false);
			mChildCount = savedInstanceState.getInt(KEY_CHILDREN_COUNT, 1);

			mDropcamVisible = savedInstanceState.getBoolean(KEY_DROPCAM_VISIBLE, false);

			Gson gson = new Gson();
			// These lists and the update list were stored as Gson JSON strings in
			// onSaveInstanceState and are rebuilt with matching types here.
			mChangeLogs = gson.fromJson(savedInstanceState.getString(KEY_CHANGE_LOGS), new TypeToken<ArrayList<String>>(){}.getType());
			mChildDevices = gson.fromJson(savedInstanceState.getString(KEY_CHILD_DEVICES), new TypeToken<ArrayList<ChildDevice>>(){}.getType());
			mUpdateList = gson.fromJson(savedInstanceState.getString(KEY_UPDATE_LIST, ""), UpdateList.class);
		}
	}


	/**
	 * Standard Fragment Method
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		//Inflate View
		View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

		//Find Entities
		mTankImage = v.findViewById(R.id.tank_image);
		// Views are looked up before onDataLoaded runs, because that method writes to them and
		// attaches listeners.
		mTankName = v.findViewById(R.id.tank_name);
		mLightCount = v.findViewById(R.id.light_count);
		mControlGroup = v.findViewById(R.id.control_group);
		mScheduleButton = v.findViewById(R.id.schedule);
		mAllOnButton = v.findViewById(R.id.all_on);
		mAllOffButton = v.findViewById(R.id.all_off);
		mProgress = v.findViewById(R.id.d_progress);
		mHiddenFeature = v.findViewById(R.id.hidden_feature);
		mDropcamImage = v.findViewById(R.id.dropcam_image);

		//Set Default Values
		mTankName.setText(mDeviceList.getSelectedDevice().getName());
		// Shows one light until getChildren reports the real count.
		mLightCount.setText(getString(R.string.format_light, 1));

		// Keeps the camera panel in the state it had before recreation. INVISIBLE rather than GONE
		// keeps its layout size, and sendDropcamRequest reads that width.
		if(mDropcamVisible)
		{
			mDropcamImage.setVisibility(View.VISIBLE);
		} else
		{
			mDropcamImage.setVisibility(View.INVISIBLE);
		}

		//Retrieve previous image
		try
		{
			// Tank image cached per device serial by onImagePicked. It is written as PNG despite
			// the .jpg name, and decodeStream detects the format from the content.
			File imagePath = new File(getActivity().getFilesDir(), "image_prime-"+mDeviceList.getSelectedDevice().getSn()+".jpg");
			Bitmap image;
			try(FileInputStream in = new FileInputStream(imagePath))
			{
				image = BitmapFactory.decodeStream(in);
			}
			if(mTankImage != null)
			{
				// The loaded bitmap is shown through ImageUtilities.getCroppedBitmap, the same
				// call onImagePicked uses.
				mTankImage.setImageBitmap(ImageUtilities.getCroppedBitmap(image));
			}
		}catch(FileNotFoundException e)
		{
			// A missing file is normal when no picture has been picked, and the layout's default
			// image stays.
			System.out.println("AI-Fi Tank Image Not Found");
		}catch(IOException e)
		{
			e.printStackTrace();
		}

		//Retrieve previous Dropcam image
		try
		{
			// Camera image cached per device serial by saveDropcamImage, so the last frame shows
			// before the first poll answers.
			File imagePath = new File(getActivity().getFilesDir(), "image_dropcam-"+mDeviceList.getSelectedDevice().getSn()+".jpg");
			try(FileInputStream in = new FileInputStream(imagePath))
			{
				mDropcamBitmap = BitmapFactory.decodeStream(in);
			}
			// decodeStream returns null for undecodable content, so the view is only set when a
			// bitmap came back.
			if(mDropcamBitmap != null)
			{
				mDropcamImage.setImageBitmap(mDropcamBitmap);
			}
		}catch(FileNotFoundException e)
		{
			System.out.println("AI-Fi Tank Image Not Found");
		}catch(IOException e)
		{
			e.printStackTrace();
		}

		//return inflated view
		return v;
	}

	@Override
	public void onResume()
	{
		// mHandler is created before getData and onDataLoaded because onDataLoaded posts through
		// it and does nothing while it is null. The direct onDataLoaded call covers a restored
		// fragment whose flags are all already true, where getData sends nothing and no callback
		// would fire.
		super.onResume();

		//Handler for posting UI updates
		mHandler = new Handler();

		//Get Data
		getData();

		//Check if cached from previous run
		onDataLoaded();

		//Get Refresh Rate
		int refresh = getActivity().getSharedPreferences("Dropcam", Context.MODE_PRIVATE).getInt("DROPCAM_REFRESH_RATE", 300);

		//Set up timer for Dropcam
		mTimer = new Timer();
		// TimerTask runs on the Timer's background thread, so the real work is posted to the
		// main-thread handler.
		TimerTask timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				Runnable runnable = () ->
				{
					// A new camera request goes out only when the previous one has answered, the
					// panel is showing, and the dictionary says dropcam_enabled is "true".
					if(mDropcamResponded && mDropcamVisible && mDictionary.get("dropcam_enabled") != null && mDictionary.get("dropcam_enabled").equals("true"))
					{
						sendDropcamRequest();
					}
				};

				// Copied to a local because onPause sets mHandler to null on the main thread while
				// this task may be running on the timer thread.
				Handler handler = mHandler;
				if(handler != null)
				{
					handler.post(runnable);
				}
			}
		};
		int startDelay = 0;
		// Starts at once and repeats every refresh milliseconds, read from the Dropcam preferences
		// with a default of 300.
		mTimer.schedule(timerTask, startDelay, refresh);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// The timer is cancelled first so no new tick posts work. Then queued runnables are
		// dropped and mHandler is nulled, which makes later posts from response callbacks no-ops.
		mTimer.cancel();
		mHandler.removeCallbacksAndMessages(null);
		mHandler = null;
		// Request tasks are cancelled with interruption, so responses arriving after pause are not
		// processed. The loaded flags stay false for any request that did not finish.
		for(Prime.RequestTask task : mRequests)
		{
			task.cancel(true);
		}
	}


	/**
	 * Standard Fragment Method
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// Everything restored in onCreate is written here under the same keys.
		super.onSaveInstanceState(savedInstanceState);

		//Save variables
		savedInstanceState.putBoolean(KEY_FIRMWARE_LOADED, mFirmwareLoaded);
		savedInstanceState.putBoolean(KEY_NEW_VERSION, mNewVersion);
		savedInstanceState.putString(KEY_NEXT_VERSION, mNextVersion);
		savedInstanceState.putBoolean(KEY_UPDATING, mUpdating);

		savedInstanceState.putBoolean(KEY_DICTIONARY_LOADED, mDictionaryLoaded);
		mDictionary.save(savedInstanceState);

		savedInstanceState.putBoolean(KEY_COLORS_LOADED, mColorsLoaded);

		savedInstanceState.putBoolean(KEY_ENABLE_LOADED, mEnableLoaded);
		savedInstanceState.putBoolean(KEY_AUTO_ENABLED, mAutoEnabled);

		savedInstanceState.putBoolean(KEY_CHILDREN_LOADED, mChildrenLoaded);
		savedInstanceState.putInt(KEY_CHILDREN_COUNT, mChildCount);

		Gson gson = new Gson();
		savedInstanceState.putString(KEY_CHANGE_LOGS, gson.toJson(mChangeLogs));
		savedInstanceState.putString(KEY_CHILD_DEVICES, gson.toJson(mChildDevices));
		savedInstanceState.putString(KEY_UPDATE_LIST, gson.toJson(mUpdateList));

		savedInstanceState.putBoolean(KEY_DROPCAM_VISIBLE, mDropcamVisible);

		//Save image
		saveDropcamImage();
		// The color list stores itself so that AiFiColorList.getInstance can rebuild it in
		// onCreate.
		mColorList.saveColorList(savedInstanceState);
	}

	/**
	 * Writes the latest camera bitmap to the per-serial cache file read in onCreateView. It
	 * returns early when no frame was ever loaded or received.
	 */
	private void saveDropcamImage()
	{
		Device device = mDeviceList.getSelectedDevice();


		if(mDropcamBitmap == null)
		{
			return;
		}

		File filesDir = getActivity().getFilesDir();
		File imageFile = new File(filesDir, "image_dropcam-"+device.getSn()+".jpg");

		try
		{
			OutputStream os;
			os = new FileOutputStream(imageFile);
			// The quality value 100 is ignored for PNG, which is lossless.
			mDropcamBitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Listener notified once the dashboard data has loaded
	 */
	public interface Listener
	{
		/**
		 * Called from onDataLoaded each time all five loaded flags are true and the fragment is
		 * attached.
		 */
		void onLoaded();
	}
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		try
		{
			// The listener is the parent fragment, not the activity. If the parent does not
			// implement Listener, the ClassCastException is caught and printed.
			mListener = (Listener) getParentFragment();
		} catch (ClassCastException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		//Inflate menu
		inflater.inflate(R.menu.menu_dashboard, menu);
	}

	/**
	 * Action when a menu item is selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Opens a PictureDialog tagged "tank_image", whose chosen bitmap comes back through
		// onImagePicked.
		if( item.getItemId() == R.id.action_tank_image)
		{
			PictureDialog dialog = PictureDialog.create("tank_image");
			dialog.show(getChildFragmentManager(), "picture_dialog");
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onImagePicked(String tag, Bitmap bitmap)
	{
		// The callback can arrive after detach, when there is no files directory or UI to update.
		if(getActivity() == null)
		{
			return;
		}
		Device device = mDeviceList.getSelectedDevice();
		//Save Bitmap as image
		File filesDir = getActivity().getFilesDir();
		File imageFile = new File(filesDir, "image_prime-"+device.getSn()+".jpg");

		//Save image for next time or delete existing
		if(bitmap != null)
		{
			// The picked bitmap is passed through ImageUpload.scaleBitmap with 600 by 600 before
			// it is saved and shown.
			bitmap = ImageUpload.scaleBitmap(bitmap, 600, 600);
			try
			{
				OutputStream os;
				os = new FileOutputStream(imageFile);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
				os.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			// A null bitmap means the picture was cleared, so the cached file is deleted and the
			// default background shown.
			try
			{
				imageFile.delete();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// bitmap is reassigned above, so an effectively final copy is needed for the lambda.
		Bitmap finalBitmap = bitmap;
		getActivity().runOnUiThread(() ->
		{
			if(finalBitmap != null)
			{
				mTankImage.setImageBitmap(ImageUtilities.getCroppedBitmap(finalBitmap));
			} else
			{
				mTankImage.setImageResource(R.drawable.default_background);
			}
		});
	}


	/**
	 * Data has all loaded so
	 * remove loading circle and
	 * update variables
	 */
	private void onDataLoaded()
	{
		Runnable runnable = () ->
		{
			// Every request callback calls this, so only the call that finds all five flags set
			// does the work. The activity check skips it when the fragment has been detached
			// meanwhile.
			if(mFirmwareLoaded && mDictionaryLoaded && mColorsLoaded && mEnableLoaded && mChildrenLoaded && getActivity() != null)
			{
				//Hide Progress
				mProgress.setVisibility(View.GONE);
				mListener.onLoaded();

				//If the parent is the AI-Fi tab wrapper, pass on child info
				boolean updateViewVisible = false;
				// Only an AiFiTabFragment parent receives the child, firmware and update data.
				Fragment parent = getParentFragment();
				if(parent instanceof AiFiTabFragment)
				{
					((AiFiTabFragment)parent).setChildDevices(mChildDevices);
					((AiFiTabFragment)parent).setFirmware(mNewVersion, mNextVersion, mChangeLogs);
					((AiFiTabFragment)parent).setUpdateList(mUpdateList);
					// Whether any child needs updating decides, together with firmware state,
					// whether the update dialog is shown.
					updateViewVisible = ((AiFiTabFragment)parent).childrenNeedUpdated();
				}

				//Check if current firmware needs updated
				if(mUpdating)
				{
					//Relaunch Updating Fragment
					Bundle args = new Bundle();
					args.putBoolean(KEY_NEW_VERSION, mNewVersion);
					args.putBoolean(KEY_UPDATING, mUpdating);
					Gson gson = new Gson();
					args.putString("CHILDREN", gson.toJson(mChildDevices));
					args.putString(KEY_UPDATE_LIST, gson.toJson(mUpdateList));

					// When the device reports an update already running, the updating screen
					// replaces the activity's fragment_container. It gets the version flag, the
					// children and the update list as JSON arguments.
					PrimeUpdatingFragment updatingFragment = new PrimeUpdatingFragment();
					updatingFragment.setArguments(args);

					//Load in parent view
					getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, updatingFragment).commit();
				} else if(mFirstLoad && (mNewVersion || updateViewVisible || mDeviceList.getSelectedDevice().needsUpdateFromFirmwareFile()))
				{
					//Show update dialog
					UpdateFragment update = new UpdateFragment();
					// Only on a first load, and only when the firmware response, a child or the
					// device's firmware file calls for an update, is the dialog filled with
					// current, next and change-log data and shown.
					update.setNewVersion(mNewVersion);
					update.setCurrentVersion(mDeviceList.getSelectedDevice().getFirmware());
					update.setNextVersion(mNextVersion);
					update.setChangeLog(mChangeLogs);
					update.setChildren(mChildDevices);
					update.setUpdateList(mUpdateList);
					update.show(getFragmentManager(), "update_dialog");
					// Cleared so later passes of onDataLoaded in this instance do not show the
					// dialog again.
					mFirstLoad = false;
				}



				//Show name from dictionary
				String name = mDictionary.get("tank_name");
				// A non-empty tank_name from the dictionary replaces both the device name set in
				// onCreateView and the activity title.
				if(name != null && !name.isEmpty())
				{
					mTankName.setText(name);
					getActivity().setTitle(name);
				}



				//Set the light count
				if(mChildCount == 1)
				{
					// format_light is used for exactly one light, and format_lights receives the
					// count otherwise.
					mLightCount.setText(getString(R.string.format_light, 1));
				} else
				{
					mLightCount.setText(getString(R.string.format_lights, mChildCount));
				}

				//Set Radio Button status
				mScheduleButton.setEnabled(true);
				mAllOnButton.setEnabled(true);
				mAllOffButton.setEnabled(true);
				if(mAutoEnabled)
				{
					// An enabled schedule wins over the intensity values.
					mControlGroup.check(R.id.schedule);
				} else
				{
					// all_on stays true only if every intensity is 1000 or more, and all_off only
					// if every intensity is 0 or less. For values {1000, 0}, both flags go false
					// and no button is checked. An empty color list leaves both true, and all_on
					// is checked.
					boolean all_on = true;
					boolean all_off = true;
					for(Map.Entry<Prime.Color, Double> entry : mColorList.getColorHash().entrySet())
					{
						if(entry.getValue() < 1000)
						{
							all_on = false;
						}

						if(entry.getValue() > 0)
						{
							all_off = false;
						}
					}

					if(all_on)
					{
						mControlGroup.check(R.id.all_on);
					} else if(all_off)
					{
						mControlGroup.check(R.id.all_off);
					}
				}
				// The listener is attached after the initial check, so the first pass does not
				// send requests. On later passes, the listener from an earlier pass is still
				// attached when check is called.
				mControlGroup.setOnCheckedChangeListener((group, checkedId) ->
				{
					if(checkedId == R.id.schedule)
					{
						enableSchedule();
					} else if(checkedId == R.id.all_on)
					{
						allOn(true);
					} else if(checkedId == R.id.all_off)
					{
						allOn(false);
					}
				});

				// A long press on this button opens HiddenFeatureActivity.
				mHiddenFeature.setOnLongClickListener(view ->
				{
					Intent intent = new Intent(getActivity(), HiddenFeatureActivity.class);
					startActivity(intent);
					return true;
				});


				// Tapping the camera image slides it out. When the animation ends it is hidden and
				// mDropcamVisible is cleared, which also stops the timer from polling.
				mDropcamImage.setOnClickListener(view ->
				{
					if(mAnimating)
					{
						return;
					}

					Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dropcam_out);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						@Override
						public void onAnimationStart(Animation animation)
						{
							mAnimating = true;
						}

						@Override
						public void onAnimationEnd(Animation animation)
						{
							mDropcamImage.setVisibility(View.INVISIBLE);
							mDropcamVisible = false;
							mAnimating = false;
						}

						@Override
						public void onAnimationRepeat(Animation animation)
						{

						}
					});

					mDropcamImage.startAnimation(anim);
				});

				mTankImage.setOnClickListener(view ->
				{
					if(mAnimating)
					{
						return;
					}

					// The tank image opens the camera panel only when dropcam_enabled is "true"
					// and dropcam_id is exactly 32 characters.
					if(mDictionary.get("dropcam_enabled") != null && mDictionary.get("dropcam_id") != null &&
							mDictionary.get("dropcam_enabled").equals("true") &&
							mDictionary.get("dropcam_id").toCharArray().length == 32)
					{
						Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.dropcam_in);
						anim.setAnimationListener(new Animation.AnimationListener()
						{
							@Override
							public void onAnimationStart(Animation animation)
							{
								mAnimating = true;
								// The view is made visible at animation start so the slide-in is
								// seen, and polling resumes on the next timer tick.
								mDropcamImage.setVisibility(View.VISIBLE);
								mDropcamVisible = true;
							}

							@Override
							public void onAnimationEnd(Animation animation)
							{
								mAnimating = false;
							}

							@Override
							public void onAnimationRepeat(Animation animation)
							{

							}
						});

						mDropcamImage.startAnimation(anim);
					}
				});

				//Get Dropcam status, enabled and key from dictionary
				if(mDictionary.get("dropcam_enabled") != null &&
						mDictionary.get("dropcam_id") != null &&
						mDictionary.get("dropcam_key") != null &&
						mDictionary.get("dropcam_enabled").equals("true") &&
						mDictionary.get("dropcam_id").toCharArray().length == 32 &&
						!mDictionary.get("dropcam_key").isEmpty())
				{
					// With a complete camera configuration (enabled, 32-character id, non-empty
					// key), one frame is requested at once instead of waiting for the timer.
					sendDropcamRequest();
				}

			}
		};

		// The work runs on the main thread, and is dropped when the fragment is paused.
		if(mHandler != null)
		{
			mHandler.post(runnable);
		}
	}

	private void sendDropcamRequest()
	{
		// Marks a request as outstanding so timer ticks skip until the callback resets this.
		mDropcamResponded = false;
		// Requested width is the view width capped at 1280. It is 0 if the view has not been laid
		// out yet.
		int size = Math.min(mDropcamImage.getWidth(), 1280);
		String requestString = "https://nexusapi-us1.camera.home.nest.com/get_image?uuid=" + mDictionary.get("dropcam_id") + "&width=" + size + "&public=" + mDictionary.get("dropcam_key");
		ImageRequest request = new ImageRequest("nexusapi-us1" +
				".camera.home.nest.com", requestString);
		// A received bitmap reopens the gate and is shown. With a null bitmap the gate takes the
		// responded flag, so a false value keeps the timer from sending again.
		request.setOnImageReceived((bitmap, responded) ->
		{
			if(bitmap != null)
			{
				mDropcamResponded = true;
				mDropcamBitmap = bitmap;
				// The callback thread is not assumed, so the view update goes through
				// updateDropcamImage, which posts to mHandler.
				updateDropcamImage();

			} else
			{
				mDropcamResponded = responded;
			}
		});

		Image.Send(request);
	}

	private void updateDropcamImage()
	{
		Runnable runnable = () ->
		{
			mDropcamImage.setImageBitmap(mDropcamBitmap);
		};

		if(mHandler != null)
		{
			mHandler.post(runnable);
		}
	}

	/**
	 * Handle Schedule button selected
	 */
	private void enableSchedule()
	{
		// Local state is set before the device answers and is not rolled back when an error is
		// reported.
		mAutoEnabled = true;
		EnableScheduleRequest request = new EnableScheduleRequest(mDeviceList.getSelectedDeviceHostName());
		request.setOnResponseListener((message, code) ->
		{
			if(code != PrimeRequest.ResponseCode.NO_ERROR)
			{
				new ErrorMessage(getActivity(), code, true);
			}
		});
		Prime.Send(request);
	}


	/**
	 * Handle All On or Off button selected
	 */
	private void allOn(boolean on)
	{
		// The schedule-disable and intensity requests are sent one after another, and their order
		// of arrival is not enforced.
		mAutoEnabled = false;
		DisableScheduleRequest disableRequest = new DisableScheduleRequest(mDeviceList.getSelectedDeviceHostName());
		disableRequest.setOnResponseListener((message, code) ->
		{
			if(code != PrimeRequest.ResponseCode.NO_ERROR)
			{
				new ErrorMessage(getActivity(), code, true);
			}
		});
		Prime.Send(disableRequest);

		SetIntensitiesRequest intensityRequest = new SetIntensitiesRequest(mDeviceList.getSelectedDeviceHostName());
		for(Map.Entry<Prime.Color, Double> entry : mColorList.getColorHash().entrySet())
		{
			// Every color known to the color list is set to 1000 for on or 0 for off.
			intensityRequest.setColor(entry.getKey(), (on ? 1000 : 0));
			// The local intensities are updated to match, so a later onDataLoaded pass sees all on
			// or all off and checks the right button.
			entry.setValue(on ? 1000D : 0D);
		}

		intensityRequest.setOnResponseListener((message, code) ->
		{
			if(code != PrimeRequest.ResponseCode.NO_ERROR)
			{
				new ErrorMessage(getActivity(), code, true);
			}
		});
		Prime.Send(intensityRequest);
	}



	/**
	 * Sends only the requests whose loaded flag is still false, so calling it again after partial
	 * failures retries just the missing data.
	 */
	public void getData()
	{
		// Nothing is requested unless the connection check returns GOOD, the fragment has a
		// parent, and the parent is not showing the connect dialog.
		if(ConnectDialogFragment.needToConnect(getActivity(), mDeviceList.getSelectedDevice()) == ConnectDialogFragment.connectionRequirement.GOOD
				&& getParentFragment() != null
				&& getParentFragment().getChildFragmentManager().findFragmentByTag("dialog_fragment_connect") == null)
		{
			//Get firmware
			if(!mFirmwareLoaded || !mColorsLoaded)
			{
				// Firmware is also re-requested when only colors are missing, because getColors is
				// started from the firmware response.
				getFirmware();
			}

			//Get dictionary
			if(!mDictionaryLoaded)
			{
				getDictionary();
			}

			//Get scheduling status
			if(!mEnableLoaded)
			{
				getScheduleEnabled();
			}

			//Get child information
			if(!mChildrenLoaded)
			{
				getChildren();
			}
		}
	}




	/**
	 * Get the firmware version and available updates of device
	 */
	private void getFirmware()
	{
		//Create Request
		GetFirmwareVersionRequest request = new GetFirmwareVersionRequest(mDeviceList.getSelectedDeviceHostName());

		//Set Listener
		request.setOnResponseListener((message, code) ->
		{
			// Parses the version info. The parts after the first hyphen are dropped, so "1.2.3-x"
			// becomes "1.2.3".
			if(code == PrimeRequest.ResponseCode.NO_ERROR)
			{
				try
				{
					mNewVersion = message.getBoolean("new_version");
					mNextVersion = message.getString("next_version").split(Pattern.quote("-"))[0];

					String current = message.getString("current_version");

					Device device = mDeviceList.getSelectedDevice();

					// The stored device firmware gets the same hyphen-stripped form and is
					// persisted through mDeviceList.
					device.setFirmware(current.split(Pattern.quote("-"))[0]);
					mDeviceList.saveDevice(device);

					// Change logs are rebuilt from each response rather than appended to the
					// restored list.
					mChangeLogs = new ArrayList<>();
					if(message.has("updates"))
					{
						// With an updates array, every non-empty change_log is collected and each
						// non-empty next_version overwrites the last. For entries with "2.0" then
						// "2.1", mNextVersion ends as "2.1".
						JSONArray updates = message.getJSONArray("updates");
						mUpdateList = new UpdateList(updates);
						for(int i = 0; i < updates.length(); i++)
						{
							JSONObject update = updates.getJSONObject(i);

							if(update.has("change_log") && !update.getString("change_log").isEmpty())
							{
								mChangeLogs.add(update.getString("change_log"));
							}

							if(update.has("next_version") && !update.getString("next_version").isEmpty())
							{
								mNextVersion = update.getString("next_version").split(Pattern.quote("-"))[0];
							}
						}
					} else
					{
						if(message.has("change_log") && !message.getString("change_log").isEmpty())
						{
							mChangeLogs.add(message.getString("change_log"));
						}

						// Without an updates array, the update list holds a single PRIME update to
						// mNextVersion.
						mUpdateList = new UpdateList();
						mUpdateList.addUpdate(new Update(mNextVersion, Device.subtype.PRIME));
					}

					// updating is optional, and mUpdating keeps its previous value when it is
					// absent.
					if(message.has("updating"))
					{
						mUpdating = message.getBoolean("updating");
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				} finally
				{
					// The flag is set even when parsing threw, so a malformed reply does not stop
					// loading, and the color fetch still follows.
					mFirmwareLoaded = true;


					//On this firmware for RSMAX26 devices, disable all effects before loading colors
					if(DeviceList.getFirmwareCode(mDeviceList.getSelectedDevice().getFirmware()) == 100030001
							&& mDeviceList.getSelectedDevice().getType() == Device.type.RSMAX26)
					{
						// For this firmware code on RSMAX26 devices, colors are fetched only after
						// disableEffects gets three successful acknowledgements.
						disableEffects();
					} else
					{

						getColors();
					}
				}
			} else
			{
				// On an error code the flag stays false, and a later getData call, made in
				// onResume, sends the request again.
				new ErrorMessage(getActivity(), code, true);
			}
		});
		mRequests.add(Prime.SendAndReturn(request));
	}

	private void getDictionary()
	{
		GetDictionaryRequest request = new GetDictionaryRequest(mDeviceList.getSelectedDeviceHostName());

		request.setOnResponseListener((message, code) ->
		{
			if(code == PrimeRequest.ResponseCode.NO_ERROR)
			{
				try
				{
					// The whole response object becomes the dictionary that later supplies
					// tank_name and the camera entries.
					mDictionary.setDictionary(message);
					String dictionaryName = mDictionary.get("tank_name");
					Device device = mDeviceList.getSelectedDevice();
					if(dictionaryName != null && !dictionaryName.isEmpty())
					{
						//Cloud names are truth, make sure they match
						if(!dictionaryName.equals(device.getName()) && device.getConnection() == Device.connection.CLOUD)
						{
							// For cloud-connected devices, the dictionary name is pushed to the
							// cloud when it differs. The device id is the type prefix, a hyphen,
							// and the upper-cased serial.
							SetDeviceNameRequest nameRequest = new SetDeviceNameRequest(Prime.CLOUD_LOCATION, device.getType().getPrefix()+"-"+device.getSn().toUpperCase(), dictionaryName);
							Prime.Send(nameRequest);
						}
						// The local device record always takes a non-empty dictionary name.
						device.setName(dictionaryName);
						mDeviceList.saveDevice(device);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				} finally
				{
					// Set in finally so a parse failure still lets the dashboard finish loading.
					mDictionaryLoaded = true;
					onDataLoaded();
				}
			} else
			{
				new ErrorMessage(getActivity(), code, true);
			}
		});

		//Send request
		mRequests.add(Prime.SendAndReturn(request));
	}

	private void getColors()
	{
		//Create Request
		GetIntensitiesRequest request = new GetIntensitiesRequest(mDeviceList.getSelectedDeviceHostName());

		//Process response
		request.setOnResponseListener((message, code) ->
		{
			if(code == PrimeRequest.ResponseCode.NO_ERROR)
			{
				try
				{
					// Emptied first, so colors missing from the new response do not keep stale
					// values.
					mColorList.empty();
					for(Prime.Color color : Prime.Color.values()) {
						// Response keys are the lower-cased Prime.Color names, and only colors
						// present in the reply are added.
						String colorKey = color.toString().toLowerCase();
						if (message.has(colorKey)) {
							mColorList.addColor(color, message.getInt(colorKey));
						}
					}
				} catch(JSONException e)
				{
					e.printStackTrace();
				} finally
				{
					mColorsLoaded = true;
					onDataLoaded();
				}
			} else
			{
				new ErrorMessage(getActivity(), code, true);
			}
		});

		//Send request
		mRequests.add(Prime.SendAndReturn(request));
	}

	private void getScheduleEnabled()
	{
		//Create Request
		GetScheduleEnabledRequest request = new GetScheduleEnabledRequest(mDeviceList.getSelectedDeviceHostName());

		//Set Listener
		request.setOnResponseListener((message, code) ->
		{
			if(code == PrimeRequest.ResponseCode.NO_ERROR)
			{
				try
				{
					// enable in the response decides whether onDataLoaded checks the schedule
					// button.
					mAutoEnabled = message.getBoolean("enable");
				} catch (JSONException e)
				{
					e.printStackTrace();
				} finally
				{
					mEnableLoaded = true;
					onDataLoaded();
				}
			} else
			{
				new ErrorMessage(getActivity(), code, true);
			}
		});
		mRequests.add(Prime.SendAndReturn(request));
	}

	private void getChildren()
	{
		GetPrimesRequest request = new GetPrimesRequest(mDeviceList.getSelectedDeviceHostName());
		request.setOnResponseListener((message, code) ->
		{
			if(code == PrimeRequest.ResponseCode.NO_ERROR)
			{
				try
				{
					//Get parent image subtype
					if(message.has("wlan0"))
					{
						// The wlan0 entry describes the parent device. Its img value sets the
						// device subtype, and PRIME is used when img is absent.
						JSONObject parent = message.getJSONObject("wlan0");
						Device device = mDeviceList.getSelectedDevice();
						if(parent.has("img"))
						{
							device.setSubType(DeviceList.getDeviceSubtypeFromString(parent.getString("img")));
							mDeviceList.saveDevice(device);
						} else {
							device.setSubType(Device.subtype.PRIME);
						}
						mDeviceList.saveDevice(device);
					}

					//Create child list
					mChildCount = 1;
					// Cleared before rebuilding, so a repeated request does not duplicate entries.
					mChildDevices.clear();
					JSONArray children = message.getJSONArray("primes");
					for (int i = 0; i < children.length(); i++)
					{
						JSONObject child = children.getJSONObject(i);
						ChildDevice device = new ChildDevice(child, false);

						// Every entry is listed, but only entries reporting isChild raise the
						// count. Three entries with two children give a count of 3, the parent
						// plus two.
						if (device.isChild())
						{
							mChildCount++;
						}

						mChildDevices.add(device);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				} finally
				{
					mChildrenLoaded = true;
					onDataLoaded();
				}
			} else
			{
				new ErrorMessage(getActivity(), code, true);
			}
		});
		mRequests.add(Prime.SendAndReturn(request));
	}

	private void disableEffects()
	{
		// Reset so a repeated call counts its own three acknowledgements from zero.
		mEffectsDisabled = 0;

		OnResponseListener listener = (message, code) ->
		{
			if(code == PrimeRequest.ResponseCode.NO_ERROR)
			{
				mEffectsDisabled++;
				// getColors runs only after exactly three successes. Any error shows a message
				// instead, and colors are then never requested in this pass.
				if(mEffectsDisabled == 3)
				{
					getColors();
				}
			} else
			{
				new ErrorMessage(getActivity(), code, true);
			}
		};

		// The same listener serves the lunar, storm and acclimation requests, each sent with
		// effects turned off, so their successes share one counter.
		SetLunarRequest lunarRequest = new SetLunarRequest(mDeviceList.getSelectedDeviceHostName(), false, 0, 0);
		lunarRequest.setOnResponseListener(listener);
		mRequests.add(Prime.SendAndReturn(lunarRequest));

		SetStormEnabledRequest stormRequest = new SetStormEnabledRequest(mDeviceList.getSelectedDeviceHostName(), false);
		stormRequest.setOnResponseListener(listener);
		mRequests.add(Prime.SendAndReturn(stormRequest));

		SetAcclimationRequest acclimationRequest = new SetAcclimationRequest(mDeviceList.getSelectedDeviceHostName(), false, "", "");
		acclimationRequest.setOnResponseListener(listener);
		mRequests.add(Prime.SendAndReturn(acclimationRequest));
	}


}
