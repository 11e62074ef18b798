/*
 * Fragment for editing a device's block schedule: a VBlockScheduleView shows the blocks, a child
 * BlockInfoFragment edits the selected block, and a list of pump modes can be dragged onto the
 * schedule or tapped to assign a mode. Each time the tab is presented it loads the selected tank's
 * selected device and schedule, then builds the mode list once on the UI thread. Most edits funnel
 * into selectionChanged, which swaps the list and info panels, sends a live-demo scene to the
 * device and refreshes the Done/Save menu through scheduleChanged. Slave-mode blocks need a master
 * chosen through a ChooserDialog; that dialog and the start and end time choosers get their lists
 * from getAdapter and apply the choice in onClose. Save sends the schedule and pops the tab on
 * success.
 */
package com.mivivio.prime.pump.control;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.pump.control.view.ModeListItemView;
import com.mivivio.prime.pump.control.view.VBlockScheduleView;
import com.mivivio.prime.pump.control.view.VBlockScheduleViewDelegate;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.Scene;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.mivivio.prime.pump.model.schedule.BlockSchedule;
import com.mivivio.prime.pump.model.schedule.Point;
import com.c2.comm.Comm;
import com.c2.comm.IPv6;
import com.c2.comm.M;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;
import com.c2.comm.responses.ResponseListener;
import com.c2.comm.utilities.ByteUtilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class EditFlowFragment extends Fragment implements VBlockScheduleViewDelegate,
		BlockInfoFragmentDelegate, ChooserDialog.ChooserDialogInterface,
		TabStacker.TabStackInterface {

	/**
	 * Key under which onSaveTabFragmentInstance stores the child BlockInfoFragment and
	 * onCreateView reads it back.
	 */
	private static final String KEY_BLOCK_INFO_FRAGMENT = "KEY_BLOCK_INFO_FRAGMENT";
	/**
	 * Chooser type codes passed to ChooserDialog; getAdapter and onClose match on them to decide
	 * which list to offer and how to apply the choice.
	 */
	public static final int KEY_START_TIME = 36;
	public static final int KEY_END_TIME = 37;
	public static final int KEY_MASTER = 122;

	private TabStackerRootInterface mTabInterface;
	private TDevice mDevice;
	private BlockSchedule mSchedule;
	private BlockInfoFragment mBlockInfoFragment;
	private MenuItem mActionDone;
	private MenuItem mActionSave;
	private View mView;
	private FragmentManager mFragmentManager;
	private VBlockScheduleView mScheduleView;
	private FrameLayout mBlockInfoContainer;
	private ScrollView mListContainer;
	private LinearLayout mListView;
	private TextView mListHeader;
	/**
	 * mResponded is true while no live-demo request is in flight; mSendAgain records that a newer
	 * scene was wanted while one was pending, so the response handler can send again.
	 */
	private boolean mResponded = true;
	private boolean mSendAgain = false;
	/**
	 * While true, tapping a mode in the list assigns it to the selected block; otherwise the list
	 * only serves as a drag source.
	 */
	private boolean mPickingMode = false;
	/**
	 * Keeps updateDisplay from wiring the schedule view and adding list items more than once,
	 * since both onCreateView and onTabFragmentPresented call it.
	 */
	private boolean _optionsPopulated = false;

	/**
	 * Tells a drag from a tap on a mode list item by the time since ACTION_DOWN: a move more than
	 * 100 ms after the press starts a system drag that carries the PumpMode as local state, and a
	 * release within 100 ms counts as a tap.
	 */
	View.OnTouchListener mDragListener = new View.OnTouchListener() {
		// the upper bound on the number of milliseconds from a button-click at
		// which point we no longer consider dragging
		private static final int MAX_CLICK_DURATION = 100;
		// the time at which this button was clicked
		private long startClickTime;
		// was part of a dragging operation initiated
		private boolean dragStarted = false;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (v instanceof ModeListItemView) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN: {
						startClickTime = Calendar.getInstance().getTimeInMillis();
						dragStarted = false;
						// Returning true on the press is what makes the view receive the later
						// MOVE and UP events.
						return true;
					}
					case MotionEvent.ACTION_MOVE: {
						long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
						// dragStarted takes startDrag's result, so one gesture starts at most one
						// drag, and a refused drag is tried again on the next move.
						if (clickDuration > MAX_CLICK_DURATION && !dragStarted) {
							// lauch the drag action
							ModeListItemView imageview = (ModeListItemView) v;
							M.PumpMode mode = imageview.getMode();

							// The clip carries nothing; the mode travels as the drag's local-state
							// argument instead.
							ClipData data = ClipData.newPlainText("", "");
							Bitmap icon = mode.getIcon(getResources());

							View.DragShadowBuilder shadowBuilder = new LJDragShadowBuilder(icon);
							dragStarted = v.startDrag(data, shadowBuilder, mode, 0);
						}
						return true;
					}
					case MotionEvent.ACTION_UP: {
						// Be sure not to inadvertently carry on with the dragging operation
						// when the user releases the click
						long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
						dragStarted = false;

						// Example: a release 80 ms after the press is a tap (80 < 100); at 150 ms
						// it is not handled here.
						if (clickDuration < MAX_CLICK_DURATION) {
							if (mPickingMode) {
								// we need to add this mode to the currently selected block
								Point selected = mSchedule.getSelected();
								if (selected != null) {
									// The chosen mode goes into the block's primitive, the list
									// slides out, and a slave mode with no master yet opens the
									// master chooser.
									M.PumpMode mode = ((ModeListItemView)v).getMode();
									selected.getPumpPrimitive().setMode(mode);
									mScheduleView.invalidate();
									selectionChanged();
									animateListView(false);
									if (selected.getPumpPrimitive().getMode().isSlaveMode()) {
										if (selected.getPumpPrimitive().master(mDevice) == null) {
											forceMasterSelection();
										}
									}
								}
							}
						}
					}
				}
			}
			return true;
		}
	};

	/**
	 * Last scene payload sent; sendLiveDemo compares the new payload with it and skips identical
	 * ones. It starts empty, so the first non-empty scene is sent.
	 */
	private byte[] mLastDataSent = new byte[] {};

	public EditFlowFragment() {
		super();

	}

	/**
	 * Factory that attaches an empty argument bundle.
	 */
	public static EditFlowFragment createInstance() {
		Bundle args = new Bundle();
		EditFlowFragment fragment = new EditFlowFragment();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu is not called and the Done/Save items never exist.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater,
							 ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		mView = inflater.inflate(R.layout.fragment_edit_flow, container, false);
		mBlockInfoContainer = (FrameLayout)mView.findViewById(R.id.block_info_container);
		mListView = (LinearLayout)mView.findViewById(R.id.list_view);
		mListContainer = (ScrollView)mView.findViewById(R.id.list_container);
		mListHeader = (TextView)mView.findViewById(R.id.list_header);

		// Get the schedule
		mScheduleView = (VBlockScheduleView)mView.findViewById(R.id.scheduleView);

		// See if we've been through here before
		mFragmentManager = getChildFragmentManager();
		// Reuses a BlockInfoFragment restored from saved state so a second copy is not added to
		// the container.
		if(savedInstanceState != null)
			mBlockInfoFragment = (BlockInfoFragment)mFragmentManager.getFragment(savedInstanceState, KEY_BLOCK_INFO_FRAGMENT);

		if(mBlockInfoFragment == null) {
			mBlockInfoFragment = new BlockInfoFragment();
			// Gives the new child the saved state as its arguments; on a first creation this is
			// null.
			mBlockInfoFragment.setArguments(savedInstanceState);
			mFragmentManager.beginTransaction().add(R.id.block_info_container, mBlockInfoFragment, "info_fragment").commit();
		}

		updateDisplay();

		// When the view is rebuilt inside a tab stack, the TabStacker restores its view state.
		if (mTabInterface != null)
			mTabInterface.getTabStacker().restoreView(this, mView);

		return mView;
	}

	/**
	 * Does nothing until the device, the schedule and an activity all exist, so the call from
	 * onCreateView can be a no-op until onTabFragmentPresented has loaded the device.
	 */
	private void updateDisplay() {
		if (mDevice != null &&
			mSchedule != null &&
			getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!_optionsPopulated) {
						_optionsPopulated = true;
						// Get valid modes for this device
						final ArrayList<M.PumpMode> options = M.PumpMode.supportedModes(mDevice.getModel());

						// We need to remove some modes from the options
						boolean modeRemoved = true;
						// Each removal shifts later indexes, so the scan restarts from the front
						// after every removal and stops after a full pass removes nothing. Slave
						// modes other than Sync are always dropped, and when the group has only
						// one comm device every slave mode is dropped.
						while (modeRemoved) {
							modeRemoved = false;
							for (int index = 0; index < options.size(); index++) {
								if (options.get(index).isSlaveMode() &&
									options.get(index) != M.PumpMode.Sync) {
									// slave modes other than Sync are not offered
									options.remove(index);
									modeRemoved = true;
									break;
								} else if (mDevice.getGroup().getCommDevices().size() == 1) {
									// They've only got one pump, so remove all slave modes
									if (options.get(index).isSlaveMode()) {
										options.remove(index);
										modeRemoved = true;
										break;
									}
								}
							}
						}

						mScheduleView.setSchedule(mSchedule);
						mScheduleView.setDelegate(EditFlowFragment.this);

						// Pixels per dp, so each item is 138 dp tall with a 6 dp bottom margin; at
						// density 2 that is 276 px and 12 px.
						float dp = 1f * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, getResources().getDisplayMetrics());
						for (M.PumpMode mode : options) {
							ModeListItemView view = new ModeListItemView(getContext());
							LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (138f * dp));
							params.setMargins(0, 0, 0, (int)(6 * dp));
							view.setLayoutParams(params);
							view.setMode(mode);
							view.setOnTouchListener(mDragListener);
							mListView.addView(view);
						}
					}
				}
			});
		}
	}

	// Drag support
	public class LJDragShadowBuilder extends View.DragShadowBuilder {

		/**
		 * The shadow is the mode's icon, drawn at full size with the touch point at its centre.
		 */
		private Bitmap image;

		LJDragShadowBuilder(Bitmap icon) {
			this.image = icon;
		}

		@Override
		public void onDrawShadow(Canvas canvas) {
			canvas.drawBitmap(image, 0, 0, null);
		}

		@Override
		public void onProvideShadowMetrics(android.graphics.Point shadowSize, android.graphics.Point shadowTouchPoint) {
			shadowSize.x = image.getWidth();
			shadowSize.y = image.getHeight();

			// Example: an 80x60 icon gives a touch point of (40, 30), so the icon sits centred
			// under the finger.
			shadowTouchPoint.x = shadowSize.x / 2;
			shadowTouchPoint.y = shadowSize.y / 2;
		}

	}

	// Option Menu support

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_edit_flow, menu);
		// Takes the items by position, so menu_edit_flow must declare Done first and Save second;
		// scheduleChanged then sets which one is visible.
		mActionDone = menu.getItem(0);
		mActionSave = menu.getItem(1);
		scheduleChanged();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_done:
				doneEditingBlock();
				return true;
			case R.id.action_save:
				saveSchedule();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sends the selected block's scene to the device as a live preview, with at most one request
	 * in flight. A change made while waiting sets mSendAgain; a NO_ERROR response then calls this
	 * method again, which sends the latest scene if it differs from mLastDataSent. After an error
	 * response, nothing is sent until the next change.
	 */
	private void sendLiveDemo() {
		Point selected = mSchedule.getSelected();
		if (selected != null) {
			Scene scene = new Scene(selected.getPrimitiveType(), ByteUtilities.declassify(selected.getPrimitiveData()));

			byte[] data = scene.getData();
			if (!Arrays.equals(mLastDataSent, data)) {
				if (mResponded) {
					mResponded = false;
					mSendAgain = false;
					SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(mDevice, new ResponseListener() {
						@Override
						public void handleResponse(Response response) {
							mResponded = true;
							FsciConfirmResponse confirm = new FsciConfirmResponse(response);
							if (confirm.getResponseCode() == Response.ResponseCode.NO_ERROR) {
								if (mSendAgain)
									sendLiveDemo();
							}
						}
					});
					request.addAttribute(M.C2Attribute.LiveDemoScene, new byte[][]{data});
					// Recorded before sending, so a repeat call with the same data before the
					// response arrives is skipped.
					mLastDataSent = data;
					Comm.sendRequest(getContext(), request);
				} else {
					mSendAgain = true;
				}
			}
		}
	}

	// TabStacker.TabStackInterface

	@Override
	public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason) {
		activity.setTitle(R.string.customize);

		// The device and schedule are looked up again on every presentation, from the selected
		// tank's selected device.
		TankList tanks = TankList.list(getContext());
		Tank tank = tanks.getSelectedTank();
		if (tank != null) {
			mDevice = tank.getSelectedDevice();
			if (mDevice != null) {
				mSchedule = (BlockSchedule)mDevice.getSchedule();
			}
		}

		// Nothing can be edited without a device and schedule, so the stack is popped, but only if
		// this fragment is on top.
		if (mDevice == null ||
			mSchedule == null) {
			// Bum out if there is no active device or tank
			if (mTabInterface != null)
				if (mTabInterface.getTabStacker().getCurrentTopFragment() == this)
					mTabInterface.getTabStacker().popToTop(true);
			return;
		}

		updateDisplay();
		selectionChanged();
		// check to see if we have a bad schedule
		checkForBadPoints();
	}

	@Override
	public void onTabFragmentDismissed(TabStacker.DismissReason reason) {

	}

	@Override
	public boolean onBackPressed() {
		return true;
	}

	@Override
	public View onSaveTabFragmentInstance(Bundle outState) {
		// Stores the child fragment's reference so onCreateView can find it again instead of
		// adding a new one.
		mFragmentManager.putFragment(outState, KEY_BLOCK_INFO_FRAGMENT, mBlockInfoFragment);
		return mView;
	}

	@Override
	public void onRestoreTabFragmentInstance(Bundle savedInstanceState) {
		// Not used; the view is restored through restoreView
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		try {
			// If the parent does not implement TabStackerRootInterface, the cast throws, the
			// exception is printed, and mTabInterface keeps its earlier value.
			mTabInterface = (TabStackerRootInterface) getParentFragment();
			if (mView != null && mTabInterface != null)
				mTabInterface.getTabStacker().restoreView(this, mView);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// VBlockScheduleViewDelegate

	@Override
	public void selectionChanged() {
		// Runs the info fragment refresh first so it shows the current block before the panels
		// switch.
		if (mBlockInfoFragment != null)
			mBlockInfoFragment.blockUpdated();
		if (mListContainer != null &&
			mBlockInfoContainer != null) {
			// With a block selected, the info panel replaces the mode list and the block's scene
			// is previewed on the device.
			if (mSchedule.getSelected() != null) {
				mListContainer.setVisibility(View.GONE);
				mBlockInfoContainer.setVisibility(View.VISIBLE);
				sendLiveDemo();
			} else {
				// nothing selected
				mListContainer.setVisibility(View.VISIBLE);
				mBlockInfoContainer.setVisibility(View.GONE);
				// Leaving the selection also leaves picking mode, so the list returns to its
				// drag-only header.
				setPickingMode(false);
			}
		}
		scheduleChanged();
	}

	@Override
	public void selectedBlockTimeChanged() {
		// Refreshes the info fragment's time fields before the general selection refresh.
		mBlockInfoFragment.blockTimesUpdated();
		selectionChanged();
	}

	@Override
	public void blockDeleted() {
		selectionChanged();
	}

	@Override
	public void blockMoved() {
		selectionChanged();
	}

	// BlockInfoFragmentDelegate

	@Override
	public TDevice getDevice() {
		return mDevice;
	}

	@Override
	public void blockAdded(@Nullable Point block) {
		// Check to see if we need to set a 'master'
		if (block != null) {
			// A newly added slave-mode block needs a master: forceMasterSelection asks for one or
			// deletes the block when none is valid.
			if (block.getPumpPrimitive().getMode().isSlaveMode()) {
				forceMasterSelection();
			}
		}
	}

	@Override
	public void blockChanging() {
		// While a change is still in progress, only the redraw and the preview run; the menu
		// refresh and the TankList save wait for blockChanged.
		mScheduleView.invalidate();
		sendLiveDemo();
	}

	@Override
	public void blockChanged() {
		mScheduleView.invalidate();
		sendLiveDemo();
		scheduleChanged();
	}

	@Override
	public void pickMode() {
		setPickingMode(true);
		animateListView(true);
	}

	@Override
	public void deleteBlock() {
		mScheduleView.deleteSelectedBlock();
		setPickingMode(false);
	}

	@Override
	public void selectNext() {
		mSchedule.selectNext();
		mScheduleView.invalidate();
		selectionChanged();
	}

	@Override
	public void selectPrev() {
		mSchedule.selectPrev();
		mScheduleView.invalidate();
		selectionChanged();
	}

	/**
	 * Selects the first point returned by badSchedulePoints and asks for its master. onClose calls
	 * this again after a master is set, so the bad points are handled one at a time.
	 */
	private void checkForBadPoints() {
		ArrayList<Point> badPoints = mSchedule.badSchedulePoints(mDevice);
		if (badPoints.size() > 0) {
			mSchedule.setSelected(badPoints.get(0));
			selectionChanged();
			forceMasterSelection();
		}
	}

	// ChooserDialog
	@Override
	public void onClose(int type, Object selected) {
		Point selectedPoing = mSchedule.getSelected();
		if (selectedPoing != null) {
			// Time choices are applied through updateStart or updateEnd with INTERVAL_SM as the
			// step, then the info fragment and menu are refreshed.
			if (type == KEY_START_TIME && selected instanceof TimeSpinnerEntry) {
				TimeSpinnerEntry startTime = (TimeSpinnerEntry)selected;
				mSchedule.updateStart(selectedPoing, startTime.getTime(), BlockSchedule.INTERVAL_SM);
				mBlockInfoFragment.blockTimesUpdated();
				blockChanged();
			} else if (type == KEY_END_TIME && selected instanceof TimeSpinnerEntry) {
				TimeSpinnerEntry endTime = (TimeSpinnerEntry)selected;
				mSchedule.updateEnd(selectedPoing, endTime.getTime(), BlockSchedule.INTERVAL_SM);
				mBlockInfoFragment.blockTimesUpdated();
				blockChanged();
			} else if (type == KEY_MASTER && selected instanceof TDevice) {
				// Set the master in the current selection
				byte[] mlPrefix = mDevice.getGroup().getMlPrefix();
				// The master is stored as the last 8 bytes of the chosen device's first address
				// that is unique-local and mesh-local /64 under the group's prefix; if no address
				// qualifies, nothing changes.
				for (IPv6 address : ((TDevice)selected).getAddresses()) {
					if (address.isUniqueLocal() &&
							address.isMeshLocalAddress(mlPrefix) == IPv6.MeshLocalAddressType.MeshLocal_64) {
						byte[] last8 = address.last8();
						selectedPoing.getPumpPrimitive().set(M.PumpParameterEntry.Master, last8);
						mScheduleView.invalidate();
						selectionChanged();
						checkForBadPoints();
						return;
					}
				}
			} else if (selectedPoing.getPumpPrimitive().master(mDevice) == null) {
				// Remove inproper blocks
				mScheduleView.deleteSelectedBlock();
			}
		}
	}

	@Override
	public ListAdapter getAdapter(int type) {
		// Builds the chooser list for the given type from the selected block, or returns null when
		// nothing is selected or the type is unknown.
		Point selectedPoint = mSchedule.getSelected();
		if (type == KEY_START_TIME &&
			selectedPoint != null &&
			mSchedule != null) {
			ArrayList<TimeSpinnerEntry> entries = new ArrayList<>();
			int pointSelectedStartTime = (int) (Math.round(selectedPoint.getStart() / BlockSchedule.INTERVAL_SM) * BlockSchedule.INTERVAL_SM);
			Integer selectedStartTime = null;
			// Generate options
			Pair<Integer, Integer> range = mSchedule.getValidStartRange(selectedPoint);
			// A valid range that crosses midnight comes back with second < first; adding 1440
			// makes it increasing. Example: (1380, 60) becomes (1380, 1500), and the loop's % 1440
			// shows 1440 as 0 and 1500 as 60.
			if (range.second < range.first)
				range = new Pair<>(range.first, range.second + 1440);

			// The first option is snapped to a multiple of INTERVAL_SM, and the loop includes
			// range.second itself.
			int point = (int) (Math.round(range.first / BlockSchedule.INTERVAL_SM) * BlockSchedule.INTERVAL_SM);
			for ( ; point <= range.second; point += BlockSchedule.INTERVAL_SM) {
				int minutes = point % 1440;
				entries.add(new TimeSpinnerEntry(minutes));
				if (minutes == pointSelectedStartTime) {
					selectedStartTime = minutes;
				}
			}
			ArrayAdapter<TimeSpinnerEntry> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, entries);
			return adapter;
		} else if (type == KEY_END_TIME &&
			selectedPoint != null &&
			mSchedule != null) {
			ArrayList<TimeSpinnerEntry> entries = new ArrayList<>();
			int pointSelectedEndTime = (int) (Math.round(selectedPoint.getEnd() / BlockSchedule.INTERVAL_SM) * BlockSchedule.INTERVAL_SM);
			Integer selectedEndTime = null;
			// Generate options
			Pair<Integer, Integer> range = mSchedule.getValidEndRange(selectedPoint);
			if (range.second < range.first)
				range = new Pair<>(range.first, range.second + 1440);

			int point = (int) (Math.round(range.first / BlockSchedule.INTERVAL_SM) * BlockSchedule.INTERVAL_SM);
			for ( ; point <= range.second; point += BlockSchedule.INTERVAL_SM) {
				int minutes = point % 1440;
				entries.add(new TimeSpinnerEntry(minutes));
				if (minutes == pointSelectedEndTime) {
					selectedEndTime = minutes;
				}
			}

			ArrayAdapter<TimeSpinnerEntry> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, entries);
			return adapter;
		} else if (type == KEY_MASTER && selectedPoint != null) {
			// Master options are the devices returned by validMasters for this block.
			ArrayList<TDevice> masters = selectedPoint.getPumpPrimitive().validMasters(mDevice);
			TDevice selectedMaster = selectedPoint.getPumpPrimitive().master(mDevice);

			ArrayAdapter<TDevice> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_item, masters);
			return adapter;
		}
		return null;
	}


	/**
	 * Opens the master chooser when at least one valid master exists and deletes the selected
	 * block when there is none.
	 */
	private void forceMasterSelection() {
		Point point = mSchedule.getSelected();
		if (point != null) {
			ArrayList<TDevice> masters = point.getPumpPrimitive().validMasters(mDevice);
			if (masters.size() > 0) {
				ChooserDialog dialog = new ChooserDialog();
				dialog.setTitle(getString(R.string.master));
				dialog.setType(KEY_MASTER);
				dialog.show(getChildFragmentManager(), "master_dialog");
			} else {
				mScheduleView.deleteSelectedBlock();
			}
		}
	}

	/**
	 * Done is shown while a block is selected, Save when nothing is selected and the schedule is
	 * dirty, and neither otherwise. Whenever a context is available, the TankList is also saved on
	 * every call.
	 */
	private void scheduleChanged() {
		if (mActionSave != null &&
				mActionDone != null) {
			if (mSchedule.getSelected() != null) {
				mActionDone.setVisible(true);
				mActionSave.setVisible(false);
			} else if (mSchedule.isDirty()) {
				mActionDone.setVisible(false);
				mActionSave.setVisible(true);
			} else {
				mActionDone.setVisible(false);
				mActionSave.setVisible(false);
			}
		}
		if (getContext() != null) {
			TankList tanks = TankList.list(getContext());
			tanks.save(getContext());
		}
	}

	private void saveSchedule() {
		// Both items are hidden while the save is pending. On NO_ERROR the tab is popped on the UI
		// thread; otherwise an ErrorMessage is shown with a flag for the BLE-not-connected code.
		mActionDone.setVisible(false);
		mActionSave.setVisible(false);
		mSchedule.save(getContext(), mDevice, new ResponseListener() {
			@Override
			public void handleResponse(Response response) {
				FsciConfirmResponse confirm = new FsciConfirmResponse(response);
				if (confirm.getResponseCode() == Response.ResponseCode.NO_ERROR) {
					if (getActivity() != null) {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mTabInterface.pop();
							}
						});
					}
				} else {
					new ErrorMessage(
							getActivity(),
							response.getResponseCode(),
							confirm.getResponseCode() == Response.ResponseCode.BLE_NOT_CONNECTED);
				}
			}
		});
	}

	/**
	 * Clearing the selection makes selectionChanged show the mode list again and switch the menu
	 * to Save or nothing.
	 */
	private void doneEditingBlock() {
		setPickingMode(false);
		mSchedule.setSelected(null);
		mScheduleView.invalidate();
		selectionChanged();
	}

	/**
	 * Slides the list horizontally by the parent's width over 500 ms: showing runs from fully off
	 * to the right (1) to in place (0), and hiding runs the reverse.
	 */
	private void animateListView(final boolean show) {
		// The container is made visible first so that the hide animation can be seen as well.
		mListContainer.setVisibility(View.VISIBLE);
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,
				show ? 1f : 0f,
				Animation.RELATIVE_TO_PARENT,
				show ? 0f : 1f,
				Animation.RELATIVE_TO_SELF,
				0,
				Animation.RELATIVE_TO_SELF,
				0);

		animation.setDuration(500);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (!show) {
					mListContainer.setVisibility(View.GONE);
					// After hiding, the container is gone, its translation is reset and picking
					// mode ends.
					mListContainer.setTranslationX(0);
					setPickingMode(false);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		mListContainer.startAnimation(animation);
	}

	private void setPickingMode(boolean pickingMode) {
		// The header tells the user whether a tap assigns a mode or modes are dragged, and the
		// list scrolls back to the top.
		mPickingMode = pickingMode;
		if (mPickingMode) {
			mListHeader.setText(R.string.select_mode);
		} else {
			mListHeader.setText(R.string.drag_modes_onto_schedule);
		}
		mListContainer.fullScroll(View.FOCUS_UP);
	}
}
