/*
 * Shows a two-row table summarizing the lunar cycle and acclimation state of the selected tank's
 * lighting devices, filtered by whether their model is a saddle. When the view appears it fetches
 * LunarInfo and AcclimationInfo one device at a time, with each fetch's callback starting the next
 * and refreshing the table and menu. Tapping the lunar row sets one enabled value on every
 * device's lunar data and saves at once. Tapping the acclimation row pushes an editor. The save
 * menu item appears only while some device holds dirty lunar or acclimation data.
 */
package com.mivivio.prime.mobius.lighting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.dashboard.MobiusTabBaseFragment;
import com.c2.comm.M;
import com.c2.comm.model.AcclimationInfo;
import com.c2.comm.model.Feature;
import com.c2.comm.model.LunarInfo;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;
import com.c2.comm.utilities.MultiCommFragment;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class MobiusEffectsFragment extends MobiusTabBaseFragment implements MultiCommFragment.FeatureListener, UITableView.UITableViewDelegate {
	
	private final static String KEY_SADDLE = "KEY_SADDLE";

	private Tank tank;
	private List<TDevice> devices;
	private UITableView tableView;
	private boolean isSaddle = false;
	
	/**
	 * Set while a feature fetch is in flight, so getInfo never starts a second one in parallel. It
	 * also blocks the lunar toggle during loading.
	 */
	boolean busyGetting = false;
	
	public static MobiusEffectsFragment createInstance(boolean isSaddle) {
		Bundle args = new Bundle();
		args.putBoolean(KEY_SADDLE, isSaddle);
		MobiusEffectsFragment fragment = new MobiusEffectsFragment();
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_tableview, container, false);
		tank = TankList.list(getContext()).getSelectedTank();
		// Keeps only lighting devices whose saddle flag equals the current isSaddle value. The
		// menu, every row, the fetch loop and save all read this same list.
		devices = tank.devices.filter(d -> d.primitive.category() == M.DeviceCategory.Lighting && d.model.isSaddle() == isSaddle);
		
		tableView = (UITableView) mView.findViewById(R.id.tableView);
		tableView.hasHeaderSeparator = false;
		tableView.delegate = this;
		updateDisplay();

		return mView;
	}

	@Override public void viewWillAppear() {
		// Fetching starts before the reload, so rows for devices not yet fetched show an ellipsis
		// until their callback refreshes the table.
		getInfo();
		tableView.reloadData();
	}
	@Override public void viewWillDisappear() {
	}

	@Override
	public void saveInstanceState(Bundle outState) {
		super.saveInstanceState(outState);
		outState.putBoolean(KEY_SADDLE, isSaddle);
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		isSaddle = savedInstanceState.getBoolean(KEY_SADDLE);
	}

	@Override
	public String getTitle(Context context) {
		return context.getString(R.string.effects);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_save, menu);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_save: {
				save();
				return true;
			}
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem save = menu.findItem(R.id.action_save);
		if (save != null) {
			// The item is shown if at least one device has a non-null lunar or acclimation object
			// reporting dirty(). With no devices it is hidden.
			save.setVisible(devices.contains(d -> (d.acclimation != null && d.acclimation.dirty()) || (d.lunar != null && d.lunar.dirty())));
		}
	}
	
	private void updateDisplay() {
		final android.app.Activity activity = getActivity();
		if (activity != null) {
			// Callers include fetch and save callbacks, so the menu refresh and table reload are
			// posted to the UI thread. Nothing happens when the fragment has no activity.
			activity.runOnUiThread(() -> {
				activity.invalidateOptionsMenu();
				tableView.reloadData();
			});
		}
	}
	
	// save ------------------------------------------------------------------
	
	private void save() {
		// Both features are saved together for every device in the list. The outcome comes back
		// through retry, cancel and finished.
		MultiCommFragment.createSave(getChildFragmentManager(), devices, new List<Class<? extends Feature>>() {{
			add(LunarInfo.class);
			add(AcclimationInfo.class);
		}});
	}

	/**
	 * A retry reruns the whole save whatever the id.
	 */
	@Override public void retry(int id) { save(); }
	@Override public void cancel(int id) {}

	@Override public void finished(int id, Response.ResponseCode responseCode) {
		updateDisplay();
	}
	
	// get info --------------------------------------------------------------

	private void getInfo() {
		// The next device to fetch is the first whose LunarInfo load state is null. Each callback
		// clears the busy flag and recurses, so three unfetched devices give three sequential
		// fetches. The chain stops once none is null or the fragment is not visible.
		Integer get = devices.firstIndex(d -> d.loaded(LunarInfo.class) == null);
		if (get != null && isVisible() && !busyGetting) {
			busyGetting = true;
			TDevice device = devices.get(get);
			Feature.updateFeatures(getContext(), device, new List<Class<? extends Feature>>() {{
				add(LunarInfo.class);
				add(AcclimationInfo.class);
			}}, (r) -> {
				busyGetting = false;
				getInfo();
				updateDisplay();
			});
		}
	}

	// UITableView Delegate --------------------------------------------------

	@Override public int cellLayoutId(UITableView tableView, IndexPath indexPath) { return R.layout.cell_generic; }
	@Override public int numberOfSections(UITableView tableView) { return 1; }
	/**
	 * Row 0 is lunar and row 1 is acclimation, matching the cases in updateRow and didSelectRow.
	 */
	@Override public int numberOfRows(UITableView tableView, int section) { return 2; }
	@Override public boolean isScrollEnabled() { return true; }
	@Override public String titleForHeader(UITableView tableView, int section) { return ""; }
	@Override public String titleForFooter(UITableView tableView, int section) { return ""; }

	@Override
	public RecyclerView.ViewHolder cellForId(final UITableView tableView, int layoutId) {
		switch (layoutId) {
			case R.layout.cell_generic: {
				View v = LayoutInflater.from(getContext()).inflate(layoutId, tableView, false);
				return new GenericViewHolder(v);
			}
		}
		// cell_generic is the only layout returned by cellLayoutId, so any other id is rejected.
		throw new IllegalArgumentException("Layout ID Not Supported: " + layoutId);
	}

	@Override
	public void updateRow(UITableView tableView, RecyclerView.ViewHolder cell, IndexPath indexPath) {
		if (!(cell instanceof GenericViewHolder)) return;
		GenericViewHolder viewHolder = (GenericViewHolder) cell;
		viewHolder.icon.setVisibility(View.GONE);

		switch (indexPath.row) {
			case 0: {
				viewHolder.label.setText(R.string.lunar);
				if (devices.contains(d -> LunarInfo.checkSupport(d))) {
					// loaded gives a Boolean that can be null, so the null check comes before
					// unboxing. This picks the first device whose lunar value is true.
					TDevice device = devices.find(d -> d.loaded(LunarInfo.class) != null && d.loaded(LunarInfo.class));
					// While any device is still unfetched, an ellipsis is shown even if others are
					// ready.
					if (devices.contains(d -> d.loaded(LunarInfo.class) == null)) {
						viewHolder.description.setText(R.string.ellipsis);
					} else if (device == null || device.lunar == null || (device.lunar.enabled && tank.getDateTime() == null)) {
						viewHolder.description.setText(R.string.not_connected);
					} else {
						if (!device.lunar.enabled) viewHolder.description.setText(R.string.disabled);
						else {
							byte daysIntoPhase = device.lunar.getDaysIntoPhase(tank.getDateTime().date());
							// Buckets by days into the phase: 0 or below and 29 up give new moon,
							// 1–7 waxing crescent, 8–13 waxing gibbous, 14–15 full, 16–21 waning
							// gibbous, and 22–28 waning crescent. For example, day 14 gives full
							// moon.
							if (daysIntoPhase <= 0 || daysIntoPhase >= 29) viewHolder.description.setText(R.string.new_moon);
							else if (daysIntoPhase <= 7) viewHolder.description.setText(R.string.waxing_crescent);
							else if (daysIntoPhase <= 13) viewHolder.description.setText(R.string.waxing_gibbous);
							else if (daysIntoPhase <= 15) viewHolder.description.setText(R.string.full_moon);
							else if (daysIntoPhase <= 21) viewHolder.description.setText(R.string.waning_gibbous);
							else viewHolder.description.setText(R.string.waning_crescent);
						}
					}
				} else {
					viewHolder.description.setText(R.string.not_supported);
				}
				break;
			}
			case 1: {
				viewHolder.label.setText(R.string.acclimation);
				if (devices.contains(d -> AcclimationInfo.checkSupport(d))) {
					TDevice device = devices.find(d -> d.loaded(AcclimationInfo.class) != null && d.loaded(AcclimationInfo.class));
					if (devices.contains(d -> d.loaded(AcclimationInfo.class) == null)) {
						viewHolder.description.setText(R.string.ellipsis);
					} else if (device == null || device.acclimation == null || tank.getDateTime() == null) {
						viewHolder.description.setText(R.string.not_connected);
					} else {
						viewHolder.description.setText(AcclimationFragment.status(getContext(), device.acclimation, tank.getDateTime().date()));
					}
				} else {
					viewHolder.description.setText(R.string.not_supported);
				}
				break;
			}
		}
	}

	@Override
	public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
		System.out.println("SELECTED ROW");
		switch (indexPath.row) {
			case 0: {
				// Toggling waits until fetching ends, so it does not act on data still loading.
				if (!busyGetting) {
					// first accepts any non-null load state, true or false. The new value is the
					// opposite of that device's enabled flag and defaults to true when none is
					// found. Every device with lunar data then gets that value.
					TDevice device = devices.first(d -> d.loaded(LunarInfo.class) != null);
					boolean enable = !(device != null && device.lunar != null && device.lunar.enabled);
					devices.each(d -> {
						if (d.lunar != null) d.lunar.enabled = enable;
					});
					save();
				}
				return true;
			}
			case 1: {
				TDevice device = devices.find(d -> d.loaded(AcclimationInfo.class) != null && d.loaded(AcclimationInfo.class));
				if (device != null && device.acclimation != null) {
					// The editor opens for the first device whose acclimation is loaded as true.
					// If none is, the tap is consumed without navigating.
					mTabInterface.push(AcclimationFragment.createInstance(device.acclimation, isSaddle));
				}
				return true;
			}
		}
		return false;
	}
}
