/*
 * Lists settings for the selected tank inside a parent fragment's tab stack. A fixed seven-entry
 * cell array drives both row rendering and click handling. The name row opens a text-edit dialog,
 * and the other rows push date/time, firmware, hardware or diagnostics screens through the parent.
 * A rename comes back through onClose under TANK_NAME_KEY, is set on the tank, and is saved
 * through TankList. The inflated view is kept in mView so the tab stacker can restore it whether
 * the view or the attachment comes first.
 */
package com.mivivio.prime.pump.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.TextEditDialog;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStacker;
import com.mivivio.prime.pump.dashboard.tabstacker.TabStackerRootInterface;
import com.mivivio.prime.pump.model.DateTime;
import com.mivivio.prime.pump.model.Tank;
import com.mivivio.prime.pump.model.TankList;
import com.mivivio.prime.pump.settings.diagnostics.DiagnosticsFragment;
import com.mivivio.prime.pump.settings.firmwareUpdate.UpdateFragment;
import com.mivivio.prime.pump.settings.hardwareInfo.HardwareInfoFragment;
import com.mivivio.prime.pump.settings.time.TimeFragment;

public class PumpSettingsFragment extends ListFragment implements TabStacker.TabStackInterface, TextEditDialog.OnClose
{
    /**
     * Tags the rename dialog so onClose can recognise its result.
     */
    private final int TANK_NAME_KEY = 127;

    /**
     * Taken from the parent fragment in onAttach. The click cases for the pushed screens
     * dereference it.
     */
    private TabStackerRootInterface mTabInterface;
    private View                    mView;
    private SettingsAdapter         mAdapter;
    /**
     * The tank selected when the view was created. It can be null, and several rows check for
     * that.
     */
    private Tank                    mTank;

    public static PumpSettingsFragment createInstance()
    {
        Bundle args = new Bundle();
        PumpSettingsFragment fragment = new PumpSettingsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //region ListFragment Methods

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // list_content provides the list container that ListFragment binds the adapter to.
        mView = inflater.inflate(android.R.layout.list_content, container, false);
        mTank = TankList.list(getContext()).getSelectedTank();

        mAdapter = new SettingsAdapter();
        setListAdapter(mAdapter);

        // onAttach makes the same restoreView call when the view already exists, so whichever of
        // the two runs last restores the view.
        if (mTabInterface != null)
        {
            mTabInterface.getTabStacker().restoreView(PumpSettingsFragment.this, mView);
        }

        return mView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws the rows so name and date changes made on pushed screens appear.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // Maps the position through the same array the adapter renders. Header rows match no case
        // and do nothing.
        int selectedCell = mAdapter.getCells()[position];
        switch (selectedCell)
        {
            case SettingsAdapter.NAME_CELL:
            {
                if (mTank != null)
                {
                    TextEditDialog dialog = new TextEditDialog();
                    dialog.setStartText(mTank.getName());
                    dialog.setTitle(getString(R.string.name));
                    dialog.setType(TANK_NAME_KEY);
                    dialog.show(getChildFragmentManager(), "tank_name_dialog");
                }
            }
            break;
            case SettingsAdapter.INFO_DIAGNOSTICS: mTabInterface.push(DiagnosticsFragment.createInstance()); break;
            case SettingsAdapter.INFO_HARDWARE: mTabInterface.push(HardwareInfoFragment.createInstance()); break;
            // The firmware screen needs a tank, so the tap is ignored when none is selected.
            case SettingsAdapter.INFO_FIRMWARE: if (mTank != null) mTabInterface.push(UpdateFragment.createInstance(mTank)); break;
            case SettingsAdapter.INFO_TIME: mTabInterface.push(TimeFragment.createInstance()); break;
        }
    }

    @Override
    public void onClose(int key, Object value)
    {
        switch(key)
        {
            case TANK_NAME_KEY:
            {
                // Values that are not Strings are ignored. The whole tank list is then saved, not
                // just this tank.
                if (value instanceof String)
                {
                    String name = (String) value;
                    mTank.setName(name);
                    TankList.list(getContext()).save(getContext());
                    mAdapter.notifyDataSetChanged();
                }
            }
            break;
        }
    }

    //endregion

    //region Tab Fragment Methods

    @Override
    public void onTabFragmentPresented(FragmentActivity activity, TabStacker.PresentReason reason)
    {
        // The adapter is null if the tab is presented before a view has been created.
        if (mAdapter != null)
        {
            mAdapter.notifyDataSetChanged();
        }
        // The title is read fresh from the selected tank rather than from mTank.
        Tank tank = TankList.list(getContext()).getSelectedTank();
        if (tank != null)
        {
            activity.setTitle(tank.getName());
        }
    }

    @Override
    public void onTabFragmentDismissed(TabStacker.DismissReason reason) {}

    @Override
    public View onSaveTabFragmentInstance(Bundle state)
    {
        // Hands the retained view to the tab stacker so it can be restored later.
        return mView;
    }

    @Override
    public void onRestoreTabFragmentInstance(Bundle state) {}

    @Override
    public boolean onBackPressed()
    {
        return true;
    }

    //endregion

    //region Add to Tab Stack

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        try
        {
            // If the parent is not a TabStackerRootInterface, the cast throws, the error is
            // logged, and mTabInterface keeps its previous value.
            mTabInterface = (TabStackerRootInterface) getParentFragment();
            if (mView != null && mTabInterface != null)
            {
                mTabInterface.getTabStacker().restoreView(PumpSettingsFragment.this, mView);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    //endregion

    //region Adapter

    private class SettingsAdapter extends BaseAdapter
    {
        static final int NAME_HEADER    = 1;
        static final int NAME_CELL      = 2;
        static final int INFO_HEADER    = 3;
        static final int INFO_TIME      = 4;
        static final int INFO_FIRMWARE  = 5;
        static final int INFO_HARDWARE  = 6;
        static final int INFO_DIAGNOSTICS = 7;

        /**
         * Builds a new array on every call. Its order defines the rows, and getView, getItemId and
         * onListItemClick all index it by position.
         */
        public int[] getCells()
        {
            return new int[]{
                    NAME_HEADER,
                    NAME_CELL,
                    INFO_HEADER,
                    INFO_TIME,
                    INFO_FIRMWARE,
                    INFO_HARDWARE,
                    INFO_DIAGNOSTICS
            };
        }

        @Override
        public int getCount()
        {
            return getCells().length;
        }

        @Override
        public long getItemId(int position)
        {
            return getCells()[position];
        }

        @Override
        public Object getItem(int position)
        {
            return getCells()[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            if (convertView == null)
            {
                convertView = getLayoutInflater().inflate(R.layout.list_item_generic, null);
            }

            // Reset on every bind because header rows replace the background with a colour, which
            // a recycled row would otherwise keep.
            convertView.setBackgroundResource(R.drawable.list_item_background);

            TextView footer     = (TextView) convertView.findViewById(R.id.footer);
            TextView header     = (TextView) convertView.findViewById(R.id.header);
            ImageView icon      = (ImageView) convertView.findViewById(R.id.icon);
            TextView label      = (TextView) convertView.findViewById(R.id.label);
            TextView description= (TextView) convertView.findViewById(R.id.description);
            Switch listSwitch = (Switch) convertView.findViewById(R.id.list_switch);

            // Everything is hidden first, and each case then shows only the parts it fills.
            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            label.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);

            switch(getCells()[position])
            {
                case INFO_DIAGNOSTICS:
                {
                    label.setText(R.string.diagnostics);
                    label.setVisibility(View.VISIBLE);
                }
                break;
                case INFO_HARDWARE:
                {
                    label.setText(R.string.hardware_info);
                    label.setVisibility(View.VISIBLE);
                }
                break;
                case INFO_TIME:
                {
                    label.setText(R.string.date_and_time);
                    label.setVisibility(View.VISIBLE);
                    // The description appears only when a tank exists and it has a date.
                    DateTime dateTime = mTank != null ? mTank.getDateTime() : null;
                    if (dateTime != null)
                    {
                        description.setText(dateTime.dateString());
                        description.setVisibility(View.VISIBLE);
                    }
                }
                break;
                case INFO_FIRMWARE:
                {
                    label.setText(R.string.firmware);
                    label.setVisibility(View.VISIBLE);
                }
                break;
                case INFO_HEADER:
                case NAME_HEADER:
                {
                    // Headers act as blank, coloured separators with empty text.
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background));
                }
                break;
                case NAME_CELL:
                {
                    label.setText(R.string.tank_name);
                    label.setVisibility(View.VISIBLE);
                    if (mTank != null)
                    {
                        description.setText(mTank.getName());
                        description.setVisibility(View.VISIBLE);
                    }
                }
                break;
            }
            return convertView;
        }
    }

    //endregion
}
