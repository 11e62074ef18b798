/*
 * Shows and edits the selected block of the selected device's block schedule. When its view is
 * built, it reads the device and schedule from the tank list and fills the labels, buttons and
 * slider view from the selected point. It forwards navigation, delete, mode and slider events to a
 * delegate, which onAttach takes from the parent fragment, so the fragment is meant to sit inside
 * a fragment that implements the delegate interface. blockUpdated refreshes every view, while
 * blockTimesUpdated refreshes only the time labels. Both read the schedule's selection on each
 * call rather than keeping a point, so they show whichever point is selected at that moment.
 */
package com.mivivio.prime.pump.control;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.ChooserDialog;
import com.mivivio.prime.pump.control.view.BlockInfoSliderView;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.TankList;
import com.mivivio.prime.pump.model.schedule.BlockSchedule;
import com.mivivio.prime.pump.model.schedule.Point;
import com.c2.comm.utilities.TimeUtilities;

public class BlockInfoFragment extends Fragment {

	// Views
	private ImageButton				mNextButton, mPrevButton, mDeleteButton;
	private TextView				mTimeSpanLabel, mDescriptionLabel;
	private Button					mModeButton, mStartTimeLabel, mEndTimeLabel, mMasterButton;
	private RelativeLayout			mMasterContainer;
	private BlockInfoSliderView		mSliderView;

	// local
	private TDevice					mDevice;
	/**
	 * Set in onCreateView by casting the device's schedule, so a device holding any other schedule
	 * type would throw ClassCastException there.
	 */
	private BlockSchedule			mSchedule;

	// Our delegate
	private BlockInfoFragmentDelegate mDelegate;

	/**
	 * Returns the schedule's selected point, or null while mSchedule is unset; the refresh methods
	 * and the time handlers check this for null before using a block.
	 */
	@Nullable
	private Point block() {
		if (mSchedule != null) {
			return mSchedule.getSelected();
		}
		return null;
	}

	// -- Fragment Core
	// --------------------------------------------------------------------------------

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.fragment_block_info, container, false);

		// Tank Data
		mDevice = TankList.list(getContext()).getSelectedTank().getSelectedDevice();
		// The device and schedule are read once per view creation, so a change of selected tank or
		// device is picked up only when the view is built again.
		mSchedule = (BlockSchedule) mDevice.getSchedule();

		// Views!
		mNextButton = (ImageButton) v.findViewById(R.id.next_button);
		mPrevButton = (ImageButton) v.findViewById(R.id.prev_button);
		mModeButton = (Button) v.findViewById(R.id.mode_button);
		mStartTimeLabel = (Button) v.findViewById(R.id.start_time_label);
		mEndTimeLabel = (Button) v.findViewById(R.id.end_time_label);
		mTimeSpanLabel = (TextView) v.findViewById(R.id.time_span_label);
		mDescriptionLabel = (TextView) v.findViewById(R.id.mode_description);
		mDeleteButton = (ImageButton) v.findViewById(R.id.delete_button);
		mMasterContainer = (RelativeLayout) v.findViewById(R.id.master_container);
		mMasterButton = (Button) v.findViewById(R.id.master_button);

		mSliderView  = (BlockInfoSliderView) v.findViewById(R.id.slider);

		// Clicks on the start and end labels open choosers here, while prev, next, delete, mode
		// and slider events are handed to the delegate.
		mStartTimeLabel.setOnClickListener(mStartTimeTapped);
		mEndTimeLabel.setOnClickListener(mEndTimeTapped);
		mMasterButton.setOnClickListener(mMasterPressed);
		mDeleteButton.setOnClickListener(mDeletePressed);
		mPrevButton.setOnClickListener(mPrevPressed);
		mNextButton.setOnClickListener(mNextPressed);
        mModeButton.setOnClickListener(mModePressed);
        mSliderView.setListener(mSlidersChanged);

		// Fills the views before they are returned, so the first display already shows the
		// selected block.
		blockUpdated();

		return v;
	}

	// -- Business
	// Update everything! (sync)

    public void blockUpdated() {
		Point currBlock = block();

		// Without a schedule, a selected point or a device there is nothing to show, and the views
		// keep their layout defaults.
		if (mSchedule == null || currBlock == null || mDevice == null) {
			return;
		}

		// Navigation and delete need at least two points: with 1 point, size() > 1 is false and
		// all three buttons are disabled, so the last block cannot be deleted from here; with 2 or
		// more, all three are enabled.
		mNextButton.setEnabled(mSchedule.getPoints().size() > 1);
        mPrevButton.setEnabled(mSchedule.getPoints().size() > 1);
        mDeleteButton.setEnabled(mSchedule.getPoints().size() > 1);

		blockTimesUpdated();

        mDescriptionLabel.setText(currBlock.getPumpPrimitive().getMode().info());
        mModeButton.setText(currBlock.getPumpPrimitive().getMode().toString());

        // The slider gets both the device model and the block's pump primitive to show and edit
        // its values.
        mSliderView.setModel(mDevice.getModel());
        mSliderView.setPrimitive(currBlock.getPumpPrimitive());

		// Three cases: a slave mode with an assigned master shows the master's model name and
		// upper-cased serial; a slave mode with no master but at least one valid candidate shows
		// the choose prompt; anything else, including a slave mode with no candidates, hides the
		// master row.
		TDevice master = currBlock.getPumpPrimitive().master(mDevice);
        if (currBlock.getPumpPrimitive().getMode().isSlaveMode() && master != null) {
            mMasterButton.setText((master.getModel().getName() + " (" + master.getSerialNumber().toUpperCase() + ")"));
            mMasterContainer.setVisibility(View.VISIBLE);
        } else if (currBlock.getPumpPrimitive().getMode().isSlaveMode()
					&& currBlock.getPumpPrimitive().validMasters(mDevice).size() > 0) {
            mMasterButton.setText(R.string.choose);
            mMasterContainer.setVisibility(View.VISIBLE);
        } else {
            mMasterContainer.setVisibility(View.GONE);
        }

	}


	public void blockTimesUpdated() {
		Point currBlock = block();
		if (currBlock != null) {
			// Set Values
			mStartTimeLabel.setText(TimeUtilities.convertMinuteToTime(currBlock.getStart(), true));
			mEndTimeLabel.setText(TimeUtilities.convertMinuteToTime(currBlock.getEnd(), true));
			// minuteDifference takes end first, then start; its minute count is scaled to
			// milliseconds for the duration formatter, e.g. 90 minutes gives 90 × 60 × 1000 =
			// 5,400,000 ms.
			int minDiff = TimeUtilities.minuteDifference(currBlock.getEnd(), currBlock.getStart());
			int millis = minDiff * 60 * 1000;
			mTimeSpanLabel.setText(TimeUtilities.formatSuperShortDuration(millis));
		}
	}



	/**
	 * Opens the start time chooser only when a point is selected and the schedule has more than
	 * one point; the number given to setType selects the chooser's kind inside ChooserDialog.
	 */
	private View.OnClickListener mStartTimeTapped = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (block() != null) {

				if (mSchedule != null && mSchedule.getPoints().size() > 1) {
					FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null) {
						ChooserDialog startTimeDialog = new ChooserDialog();
						startTimeDialog.setTitle(getString(R.string.start_time));
						startTimeDialog.setType(36);
						startTimeDialog.show(getFragmentManager(), "start_time_dialog");
					}
				}
			}
		}
	};

	// Tap end time label
	private View.OnClickListener mEndTimeTapped = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same guards as the start time handler, with the end time title, its own chooser type
			// and its own dialog tag.
			if (block() != null) {
				// Select end time
				if (mSchedule != null && mSchedule.getPoints().size() > 1) {
					FragmentManager fragmentManager = getFragmentManager();
					if (fragmentManager != null) {
						ChooserDialog startTimeDialog = new ChooserDialog();
						startTimeDialog.setTitle(getString(R.string.end_time));
						startTimeDialog.setType(37);
						startTimeDialog.show(getFragmentManager(), "end_time_dialog");
					}
				}
			}
		}
	};

	// Master button tapped
	private View.OnClickListener mMasterPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Unlike the time handlers, this does not check the selected point or the point count
			// before opening the master chooser.
			FragmentManager fragmentManager = getFragmentManager();
			if (fragmentManager != null) {
				ChooserDialog masterDialog = new ChooserDialog();
				masterDialog.setTitle(getString(R.string.master));
				masterDialog.setType(122);
				masterDialog.show(getFragmentManager(), "master_dialog");
			}
		} };

	private View.OnClickListener mDeletePressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The fragment never edits the schedule itself; deleting, moving the selection and
			// picking a mode are left to the delegate, and taps are ignored while no delegate is
			// set.
			if (mDelegate != null) {
				mDelegate.deleteBlock();
			}
		}
	};

	private View.OnClickListener mPrevPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDelegate != null) {
				mDelegate.selectPrev();
			}
		}
	};

	private View.OnClickListener mNextPressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDelegate != null) {
				mDelegate.selectNext();
			}
		}
	};

	private View.OnClickListener mModePressed = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mDelegate != null) {
				mDelegate.pickMode();
			}
		}
	};

	/**
	 * Passes the slider's in-progress and finished notifications on to the delegate as
	 * blockChanging and blockChanged.
	 */
	private BlockInfoSliderView.OnValueChanged mSlidersChanged = new BlockInfoSliderView.OnValueChanged() {
		@Override
		public void valueChanging() {
			if (mDelegate != null) {
				mDelegate.blockChanging();
			}
		}

		@Override
		public void valueChanged() {
			if (mDelegate != null) {
				mDelegate.blockChanged();
			}
		}
	};


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Casts the parent fragment, not the activity; a parent that does not implement the
        // delegate interface throws ClassCastException, rethrown here with the context's text.
        try {
            // The parent fragment is the delegate, not the activity
            mDelegate = (BlockInfoFragmentDelegate) getParentFragment();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement interface.");
        }
    }
}
