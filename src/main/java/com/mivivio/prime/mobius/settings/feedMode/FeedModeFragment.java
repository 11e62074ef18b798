/*
 * Shows one table section per device of the selected tank, each with two rows (speed or intensity,
 * and timeout) for the device's feed-mode scene. Each device serial starts as IDLE in mEntries.
 * getInfo clears the device's scenes and fetches Scenes, Visuals, MaxPower and NormalPower, then
 * marks the device LOADED or FAILED and reloads the table. Tapping a row of a loaded device
 * records its serial as selected and opens a speed slider, a duration picker, or, for lighting, a
 * sliders child fragment. Their callbacks find or create the feed-mode scene through getScene,
 * change it and save Scenes back through MultiCommFragment. The load states, the selected serial
 * and the editing flag are saved to a Bundle and restored from it.
 */
package com.mivivio.prime.mobius.settings.feedMode;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.mivivio.prime.mobius.lighting.MobiusControlFragment;
import com.mivivio.prime.mobius.lighting.MobiusSlidersFragment;
import com.mivivio.prime.utilities.TimeUtilities;
import com.c2.comm.M;
import com.c2.comm.model.Feature;
import com.c2.comm.model.MaxPower;
import com.c2.comm.model.NormalPower;
import com.c2.comm.model.Scene;
import com.c2.comm.model.Scenes;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.model.Visuals;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2.comm.utilities.NumberUtilities;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.Hashtable;
import java.util.Locale;

public class FeedModeFragment extends MobiusTabBaseFragment implements DurationPickerFragment.DurationPickerListener, SliderFragment.SliderListener, MobiusSlidersFragment.MobiusSlidersDelegate, UITableView.UITableViewDelegate, MultiCommFragment.FeatureListener {
	/**
	 * Request tags passed to the dialogs; onTimeChanged and onSliderChanged check them to route
	 * each result.
	 */
	private static final String KEY_REQUEST_TIMEOUT = "KEY_TIMEOUT";
	private static final String KEY_REQUEST_SPEED = "KEY_SPEED";

	private static final String KEY_ENTRIES = "KEY_ENTRIES";
	private static final String KEY_SERIAL_SELECTED = "KEY_SERIAL_SELECTED";
	private static final String KEY_EDITING_INTENSITIES = "EDITING_INTENSITIES";

	/**
	 * Load state keyed by device serial number; updateRow treats a missing key as IDLE.
	 */
	private Hashtable<String, State> mEntries = new Hashtable<>();
	private MobiusSlidersFragment mGraphSliders;

	private UITableView tableView;
	private FrameLayout mFrameLayout;
	/**
	 * Serial of the device whose row was last tapped; selectedDevice returns null when no tank
	 * device has this serial.
	 */
	private String _selectedSerial = "";
	/**
	 * True while the sliders child fragment is shown; it drives the Finish menu item and the home
	 * button, and it is restored from the Bundle.
	 */
	private boolean mEditingIntensities = false;
	private Tank mTank;

	public static FeedModeFragment createInstance() {
		Bundle bundle = new Bundle();

		FeedModeFragment fragment = new FeedModeFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mTank = TankList.list(getContext()).getSelectedTank();

		if (mTank != null) {
			for (TDevice device : mTank.getDevices()) {
				// Adds only serials not already present, so an existing state is kept.
				if (!mEntries.containsKey(device.serialNumber)) {
					mEntries.put(device.serialNumber, State.IDLE);
				}
			}
		}

		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		mView = inflater.inflate(R.layout.fragment_tableview, container, false);
		tableView = mView.findViewById(R.id.tableView);
		tableView.hasHeaderSeparator = false;
		tableView.delegate = this;

		// Pop-up container placed over the table; showSliders puts the sliders fragment into it
		// through its id fragment_pop_up, and it stays invisible until then.
		mFrameLayout = new FrameLayout(getContext());

		// Set base view
		if (mView instanceof ViewGroup) {
			RelativeLayout.LayoutParams frameLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			mFrameLayout.setLayoutParams(frameLayoutParams);

			mFrameLayout.setVisibility(View.INVISIBLE);

			mFrameLayout.setId(R.id.fragment_pop_up);
			((ViewGroup) mView).addView(mFrameLayout);
		}

		// Edit Point
		if (mEditingIntensities && selectedDevice() != null) {
			showSliders(selectedDevice());
		}

		updateDisplay();

		// The table is reloaded first, so IDLE devices show an ellipsis until getInfo's callbacks
		// mark them LOADED or FAILED.
		getInfo();

		return mView;
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.feed_mode);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		MenuItem menuItem = menu.findItem(R.id.action_finish);

		if (menuItem == null)
			return;

		menuItem.setVisible(mEditingIntensities);
		menuItem.setEnabled(mEditingIntensities);

		if (getActivity() != null) {
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				// The home button is disabled while editing, so the user leaves the sliders
				// through Finish.
				actionBar.setHomeButtonEnabled(!mEditingIntensities);
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_finish, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_finish && getActivity() != null) {
			// Finish clears the editing flag, pops the sliders off the child back stack, refreshes
			// the menu and then saves the device's scenes.
			if (selectedDevice() != null) {
				mEditingIntensities = false;
				getChildFragmentManager().popBackStack();
				getActivity().invalidateOptionsMenu();
				saveInfo(selectedDevice());
			}
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Linear search of the tank's devices for _selectedSerial.
	 */
	private TDevice selectedDevice() {
		for (TDevice device : mTank.devices) {
			if (device.serialNumber.equals(_selectedSerial)) {
				return device;
			}
		}
		return null;
	}

	@Override
	public void onModifyingPoint() {
		if (selectedDevice() != null) {
			Scene scene = getScene(selectedDevice());
			if (scene != null) {
				// Copies the slider values into the scene as each point changes; they are sent to
				// the device only when Finish calls saveInfo.
				scene.setLightPrimitive(mGraphSliders.colorList);
			}
		}
	}

	@Override
	public void onFinishModifyingPoint() {
		// Do nothing
	}

	@Override
	public void onUndoModifyingPoint() {
		// Do Nothing
	}

	@Override
	public PointSchedule getSchedule() {
		return null;
	}

	@Override
	public void setSchedule(PointSchedule schedule) {
		//Do Nothing
	}

	/**
	 * IDLE means not fetched yet, LOADED means the features were fetched with NO_ERROR, and FAILED
	 * means any other response code.
	 */
	enum State {
		IDLE,
		LOADED,
		FAILED
	}

	private void updateDisplay() {
		if (getActivity() != null) {
			// Posts the reload to the UI thread, so this can be called from the feature-update
			// callbacks.
			getActivity().runOnUiThread(() -> tableView.reloadData());
		}
	}

	@Override
	public void onTimeChanged(String tag, long milliseconds) {
		if (tag.equals(KEY_REQUEST_TIMEOUT) && selectedDevice() != null) {
			Scene scene = getScene(selectedDevice());
			if (scene != null) {
				// The picker reports milliseconds, but the scene stores whole seconds as a short.
				// For example, 90,500 ms becomes 90 s, and the picker's top value of 7,200,000 ms
				// becomes 7200 s.
				scene.timeout = (short) (milliseconds / 1000);
				saveInfo(selectedDevice());
				updateDisplay();
			}
		}
	}

	@Override
	public void onSliderChanged(String tag, int value) {
		if (tag.equals(KEY_REQUEST_SPEED) && selectedDevice() != null) {
			Scene scene = getScene(selectedDevice());
			if (scene != null) {
				System.out.println("Set Speed to: " + value * 10);
				// The slider gives a percent from 1 to 100, stored in tenths: 45 becomes 450, and
				// updateRow divides it by 10 again.
				scene.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed, (short) (value * 10));
				saveInfo(selectedDevice());
				updateDisplay();
			}
		}
	}

	/**
	 * Returns the existing feed-mode scene. Otherwise it creates one at the first free
	 * configured-scene index, with a 600 s timeout and default primitives, and adds it to the
	 * device. It returns null when the device is full, when no index is free, or when a lighting
	 * device has no visuals.
	 */
	private Scene getScene(TDevice device) {
		Scene selectedScene = device.scenes == null ? null : device.scenes.scenes.find(scene -> scene.id == M.SceneID.FeedMode.getValue());
		short[] indexes = device.supportedIndexes(M.C2Attribute.ConfiguredScenes);

		if (selectedScene != null) {
			return selectedScene;
		}

		// The device counts as full once it holds as many scenes as it has supported
		// configured-scene indexes.
		if (indexes == null || device.scenes.scenes.size() >= indexes.length) {
			return null;
		}

		// Picks the first supported index that no existing scene uses, from a list built with
		// NumberUtilities.classify.
		Short usedIndex = new List<Short>() {{
			addAll(NumberUtilities.classify(indexes));
		}}.find(index -> !device.scenes.scenes.contains(scene -> scene.index == index));

		// No feed mode scene yet, so create one in the first free index

		if (usedIndex == null) {
			return null;
		}

		Scene sc = new Scene(usedIndex, device.primitive);
		sc.id = M.SceneID.FeedMode.getValue();
		sc.timeout = 600; // 10 minutes

		if (device.primitive.category() == M.DeviceCategory.Lighting) {
			if (device.visuals != null) {
				Hashtable<M.VisualID, Short> colorList = new Hashtable<>();
				// Brightness starts at 1000 and every other visual starts at 0; showSliders uses
				// the same defaults.
				device.visuals.values().each(id -> colorList.put(id, id == M.VisualID.Brightness ? (short) 1000 : 0));
				sc.setLightPrimitive(new LightPrimitive(colorList));
				device.scenes.add(sc);
				return sc;
			}
		} else {
			// Flow devices get constant-speed mode at max speed 10, which shows as 1% in tenths.
			sc.getPumpPrimitive().setMode(M.PumpMode.ConstantSpeed);
			sc.getPumpPrimitive().set(M.PumpParameterEntry.MaxSpeed,(short) 10);

			device.scenes.add(sc);
			return sc;
		}
		return null;
	}

	private void getInfo() {
		System.out.println("Get Info");
		for (TDevice device : mTank.devices) {
			// Only IDLE devices are fetched; a FAILED device is not fetched again here.
			if (mEntries.get(device.serialNumber) == State.IDLE) {
				// Clears the scenes before the fetch, so updateRow and getScene see no stale scene
				// list.
				device.scenes = null;

				Feature.updateFeatures(getContext(), device, new List<Class<? extends Feature>>() {{
					add(Scenes.class);
					add(Visuals.class);
					add(MaxPower.class);
					add(NormalPower.class);
				}}, (response) -> {
					if (response.response_code == Response.ResponseCode.NO_ERROR) {
						mEntries.put(device.serialNumber, State.LOADED);
					} else {
						mEntries.put(device.serialNumber, State.FAILED);
					}
					updateDisplay();
				});
			}
		}
	}

	/**
	 * Saves only the Scenes feature of this one device; MultiCommFragment reports back through
	 * retry, cancel and finished.
	 */
	private void saveInfo(TDevice device) {
		MultiCommFragment.createSave(getChildFragmentManager(),
				new List<TDevice>() {{add(device);}},
				new List<Class<? extends Feature>>() {{add(Scenes.class);}}
		);
	}

	@Override
	public void retry(int requestCode) {
		// A retried save sends the currently selected device again.
		if (requestCode == MultiCommFragment.SAVE) {
			if (selectedDevice() != null) {
				saveInfo(selectedDevice());
			}
		}
	}

	@Override
	public void cancel(int requestCode) {
		return;
	}

	@Override
	public void finished(int requestCode, Response.ResponseCode responseCode) {
		updateDisplay();
	}

	@Override
	public void saveInstanceState(Bundle bundle) {
		// The map is stored as JSON through Gson; the TypeToken keeps the generic key and value
		// types so fromJson can rebuild it.
		bundle.putString(KEY_ENTRIES, new Gson().toJson(mEntries, new TypeToken<Hashtable<String, State>>() {}.getType()));
		bundle.putString(KEY_SERIAL_SELECTED, _selectedSerial);
		bundle.putBoolean(KEY_EDITING_INTENSITIES, mEditingIntensities);
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState.containsKey(KEY_ENTRIES)) {
			// Replaces the whole map, including the entries added in onCreate.
			mEntries = new Gson().fromJson(savedInstanceState.getString(KEY_ENTRIES), new TypeToken<Hashtable<String, State>>() {}.getType());
		}

		_selectedSerial = savedInstanceState.getString(KEY_SERIAL_SELECTED, "");
		mEditingIntensities = savedInstanceState.getBoolean(KEY_EDITING_INTENSITIES, false);
	}

	@Override
	public boolean canRotate() {
		return false;
	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public void viewWillAppear() {
		// Do Nothing
	}

	@Override
	public void viewWillDisappear() {
		// Do Nothing
	}

	@Override
	public boolean isTransparentToolbar() {
		return false;
	}

	@Override
	public boolean tabsClickTriggersBack() {
		return true;
	}

	@Override
	public boolean tabsVisible(Context context) {
		return true;
	}

	//UITableViewDelegate Methods

	@Override
	public int numberOfSections(UITableView tableView) {
		// One section per tank device, in the same order that titleForHeader, updateRow and
		// didSelectRow index with section.
		return mTank.getDevices().size();
	}

	@Override
	public short timeout() {
		return 10;
	}

	@Override
	public boolean isScrollEnabled() {
		return true;
	}

	@Override
	public boolean isLargeTitle() {
		return true;
	}

	@Override
	public String titleForHeader(UITableView tableView, int section) {
		TDevice device = mTank.getDevices().get(section);

		// Falls back to the serial number when the device has an empty name.
		return device.name.isEmpty() ? device.serialNumber : device.name;
	}

	@Override
	public String titleForFooter(UITableView tableView, int section) {
		return "";
	}

	@Override
	public int numberOfRows(UITableView tableView, int section) {
		// Row 0 is speed or intensity and row 1 is timeout; any other row gets an empty
		// description in updateRow.
		return 2;
	}

	@Override
	public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
		return R.layout.cell_generic;
	}

	@Override
	public RecyclerView.ViewHolder cellForId(UITableView tableView, int layoutId) {
		if (layoutId != R.layout.cell_generic) {
			// cellLayoutId only ever returns cell_generic, so no other layout reaches this point.
			throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
		}

		View view = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);

		return new GenericViewHolder(view);
	}

	@Override
	public void updateRow(UITableView tableView, RecyclerView.ViewHolder cellView, IndexPath indexPath) {
		if (!(cellView instanceof GenericViewHolder)) {
			return;
		}

		GenericViewHolder row = (GenericViewHolder) cellView;
		row.icon.setVisibility(View.GONE);

		TDevice device = mTank.getDevices().get(indexPath.section);

		// A missing entry counts as IDLE, while a key mapped to null leaves the row unchanged.
		State state = State.IDLE;
		if (mEntries.containsKey(device.serialNumber)) {
			state = mEntries.get(device.serialNumber);
		}

		if (state == null) {
			return;
		}

		// Same lookup as getScene, but it never creates a scene, so the rows show Full or Not
		// configured until an edit happens.
		Scene selectedScene = device.scenes == null ? null : device.scenes.scenes.find(scene -> scene.id == M.SceneID.FeedMode.getValue());
		short[] indexes = device.supportedIndexes(M.C2Attribute.ConfiguredScenes);
		switch (indexPath.row) {
			case 0:
				row.label.setText(device.primitive.category() == M.DeviceCategory.Lighting ? R.string.intensity : R.string.speed);

				switch (state) {
					case IDLE:
						row.description.setText(R.string.ellipsis);
						break;
					case LOADED:

						if (selectedScene != null) {
							if (device.primitive.category() == M.DeviceCategory.Flow) {
								Short maxspeed = (Short) selectedScene.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
								if (maxspeed == null) {
									row.description.setText("");
								} else {
									// Converts tenths to a whole percent; for example 455 becomes
									// 45.5, which is truncated to 45%.
									row.description.setText(String.format(Locale.getDefault(), "%d%%", (int) (maxspeed / 10.0)));
								}
							} else {
								row.description.setText(R.string.edit);
							}
						} else {
							// Same full test as getScene, which decides between Full and Not
							// configured.
							if (indexes == null || device.scenes.scenes.size() >= indexes.length) {
								row.description.setText(R.string.full);
							} else {
								row.description.setText(R.string.not_configured);
							}
						}
						break;
					case FAILED:
						row.description.setText(R.string.not_connected);
						break;
				}
				break;
			case 1:
				row.label.setText(R.string.timeout);

				switch (state) {
					case IDLE:
						row.description.setText(R.string.ellipsis);
						break;
					case LOADED:

						if (selectedScene != null) {
							// The timeout is stored in seconds and formatted here as an interval.
							row.description.setText(TimeUtilities.intervalString(selectedScene.timeout));
						} else {
							if (indexes == null || device.scenes.scenes.size() >= indexes.length) {
								row.description.setText(R.string.full);
							} else {
								row.description.setText(R.string.not_configured);
							}
						}
						break;
					case FAILED:
						row.description.setText(R.string.not_connected);
						break;
				}
				break;

			default:
				row.description.setText("");
				break;
		}
	}

	@Override
	public boolean didSelectRow(UITableView uiTableView, IndexPath indexPath) {
		TDevice device = mTank.getDevices().get(indexPath.section);
		// Only tracked devices that are LOADED and have scenes can be selected; any other tap
		// returns false.
		if (!mEntries.containsKey(device.serialNumber)) {
			return false;
		}

		boolean selected;

		State state = mEntries.get(device.serialNumber);
		if (state == State.LOADED && device.scenes != null) {
			_selectedSerial = device.serialNumber;

			Scene selectedScene = null;
			for (int i = 0; i < device.scenes.scenes.size(); i++) {
				if (device.scenes.scenes.get(i).id == M.SceneID.FeedMode.getValue()) {
					selectedScene = device.scenes.scenes.get(i);
					break;
				}
			}

			selected = true;
			switch (indexPath.row) {
				case 0:
					if (device.primitive.category() == M.DeviceCategory.Lighting) {
						showSliders(device);
					} else {
						short maxspeed;

						if (selectedScene != null && selectedScene.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed) != null) {
							maxspeed = (Short) selectedScene.getPumpPrimitive().get(M.PumpParameterEntry.MaxSpeed);
						} else {
							// Without a stored value the slider starts at 10 tenths, which is 1%.
							maxspeed = 10;
						}

						// The slider runs from 1 to 100 percent and starts at the stored speed in
						// tenths divided by 10.
						SliderFragment fragment = SliderFragment.create(KEY_REQUEST_SPEED, getString(R.string.speed), "%d%%", 1, 100, (int) (maxspeed / 10.0));
						fragment.show(getChildFragmentManager(), "speed_dialog");
					}

					break;
				case 1:
					// The picker runs from 1 s to 2 h in milliseconds and starts at the scene's
					// timeout, or at the 10-minute default that getScene also uses.
					DurationPickerFragment dialog = DurationPickerFragment.create(KEY_REQUEST_TIMEOUT, getString(R.string.timeout), 1000, 2 * 3600000, 50, 1000 * (selectedScene == null ? 10 * 60 : selectedScene.timeout));
					dialog.show(getChildFragmentManager(), "timeout_dialog");

					break;
			}

			updateDisplay();
		} else {
			selected = false;
		}

		return selected;
	}

	/**
	 * Builds a light primitive that has every visual at its default and overlays the existing
	 * scene on it. It then shows a MobiusSlidersFragment on the child back stack in the pop-up
	 * frame and turns editing on. The scene itself is created later, when onModifyingPoint calls
	 * getScene.
	 */
	private void showSliders(TDevice device) {
		if (device.scenes == null) {
			return;
		}

		Scene selectedScene = null;
		for (int i = 0; i < device.scenes.scenes.size(); i++) {
			if (device.scenes.scenes.get(i).id == M.SceneID.FeedMode.getValue()) {
				selectedScene = device.scenes.scenes.get(i);
				break;
			}
		}

		LightPrimitive t = new LightPrimitive(new Hashtable<>());
		if (device.visuals != null) {
			device.visuals.values().each(id -> t.add(id, id == M.VisualID.Brightness ? (short) 1000 : 0));
		}
		if (selectedScene != null) {
			// Lays the scene's own light primitive over the defaults.
			t.overlay(selectedScene.getLightPrimitive());
		}

		mGraphSliders = new MobiusSlidersFragment();
		mGraphSliders.colorList = t;
		mGraphSliders.isSaddle = device.model.isSaddle();
		mGraphSliders.setProductList(MobiusControlFragment.getProductList(new List<TDevice>() {{
			add(device);
		}}));

		mEditingIntensities = true;
		// Refreshes the menu so onPrepareOptionsMenu shows Finish and disables home.
		getActivity().invalidateOptionsMenu();

		// The back-stack entry lets Finish remove the sliders with popBackStack.
		getChildFragmentManager().beginTransaction().replace(R.id.fragment_pop_up, mGraphSliders).addToBackStack("modify_point").commit();

		mFrameLayout.setVisibility(View.VISIBLE);
	}
}
