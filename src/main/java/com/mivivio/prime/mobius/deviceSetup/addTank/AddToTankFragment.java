/*
 * Lets the user send new devices either to a new tank or to an existing one. A UITableView shows a
 * one-row section for creating a tank and a second section with one row per tank in TankList.
 * Tapping a row stores the choice in public currentTank, with null meaning a new tank, and moves
 * the wizard forward. A new tank moves one page and an existing tank moves two, skipping a page.
 * The chosen tank's id is saved across recreation and matched again in the tank list. Choices are
 * made by tapping rows, so the right button is hidden while this page is current.
 */
package com.mivivio.prime.mobius.deviceSetup.addTank;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.mivivio.prime.R;
import com.mivivio.prime.mobius.deviceSetup.PageBaseFragment;
import com.c2.comm.Comm;
import com.c2.comm.http.TankImageDownloader;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.ImageUtilities;
import com.c2development.uitableview.GenericViewHolder;
import com.c2development.uitableview.IndexPath;
import com.c2development.uitableview.UITableView;

public class AddToTankFragment extends PageBaseFragment implements UITableView.UITableViewDelegate {

    private static final String KEY_TANK_ID = "KEY_TANK_ID";

    public Tank currentTank;

    /**
     * Pixels per density-independent pixel. It stays 1 until onCreateView measures the display,
     * and it is used to size tank icons.
     */
    private float px = 1;

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_tableview, container, false);

        // Only the id is saved, so the tank is found again by comparing ids in the current tank
        // list.
        if ((savedInstanceState != null) &&
                savedInstanceState.containsKey(KEY_TANK_ID)) {
            currentTank = TankList.list(getContext()).getTanks().find(tank ->
                    tank.getId() == savedInstanceState.getInt(KEY_TANK_ID));
        }

        // Converting 1 dp gives the scale factor. For example, at display density 3 this is 3.0,
        // so a 28 dp icon becomes 84 px.
        px = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        UITableView tableView = view.findViewById(R.id.tableView);
        tableView.setLight(true);
        tableView.hasHeaderSeparator = false;
        tableView.isFullHeight = false;
        // With this fragment as delegate, the table asks it for sections, rows, cells and taps.
        tableView.delegate = this;

        return view;
    }

    @Override
    public int numberOfSections(UITableView tableView) {
        return 2;
    }

    @Override
    public String titleForHeader(UITableView tableView, int section) {
        // Section 0 holds only the create row and gets an empty header.
        if (section == 1) {
            return getString(R.string.choose_existing_tank);
        } else {
            return "";
        }
    }

    @Override
    public String titleForFooter(UITableView tableView, int section) {
        return "";
    }

    @Override
    public int numberOfRows(UITableView tableView, int section) {
        switch (section) {
            case 0:
                return 1;
            case 1:
                // The row count equals the tank count, and updateRow and didSelectRow look tanks
                // up by the same row index in the same list.
                return TankList.list(getContext()).count();
            default:
                return 0;
        }
    }

    @Override
    public RecyclerView.ViewHolder cellForId(UITableView tableView, int id) {
        if (id == R.layout.cell_generic) {
            View view = LayoutInflater.from(getContext()).inflate(id, tableView, false);
            return new GenericViewHolder(view);
        } else {
            // Only cell_generic is ever requested because cellLayoutId returns it for every row;
            // any other id throws.
            throw new IllegalArgumentException("Layout ID Not Supported: " + id);
        }
    }

    @Override
    public void updateRow(UITableView tableView, RecyclerView.ViewHolder holder,
                          IndexPath indexPath) {
        if (!(holder instanceof GenericViewHolder)) {
            return;
        }

        GenericViewHolder genericHolder = (GenericViewHolder) holder;

        // Holders are reused, so the description and icon are reset first; otherwise the create
        // row could keep a tank's device count or image.
        genericHolder.description.setText("");
        genericHolder.icon.setVisibility(View.GONE);

        if (indexPath.section == 0) {
            genericHolder.label.setText(R.string.create_new_tank);
        } else if (indexPath.section == 1) {
            Tank tank = TankList.list(getContext()).get(indexPath.row);
            genericHolder.label.setText(tank.getName());
            // The description shows how many devices the tank holds.
            genericHolder.description.setText(String.valueOf(tank.getDevices().size()));

            // The tank's stored image is tried first, then the downloader's image for the same id;
            // if both are null the icon stays hidden.
            Bitmap bitmap = tank.getImage(Comm.context());
            if (bitmap == null) {
                bitmap = TankImageDownloader.getImageForId(tank.getId());
            }

            if (bitmap != null) {
                // The icon is sized to a 28 dp square using the px factor from onCreateView.
                genericHolder.icon.getLayoutParams().height = (int) (28 * px);
                genericHolder.icon.getLayoutParams().width = (int) (28 * px);
                genericHolder.icon.setVisibility(View.VISIBLE);
                bitmap = ImageUtilities.getCroppedBitmap(bitmap);
                genericHolder.icon.setImageBitmap(bitmap);
            }
        }
    }

    @Override
    public boolean didSelectRow(UITableView tableView, IndexPath indexPath) {
        if (indexPath.section == 0) {
            currentTank = null;
            delegate.forward(1);
        } else if (indexPath.section == 1) {
            Tank tank = TankList.list(getContext()).get(indexPath.row);
            // A tank is refused while any of its devices can support HMI but does not yet. A toast
            // asks for a firmware update, and currentTank stays unchanged.
            if (tank.devices.contains(td -> td.canSupportHmi() && !td.supportsHmi())) {
                Toast.makeText(getActivity(), R.string.please_update_the_devices_firmware_before_adding_new_devices, Toast.LENGTH_LONG).show();
            } else {
                currentTank = tank;
                // An existing tank jumps two pages, one further than the new-tank path.
                delegate.forward(2);
            }
        }
        // True is returned for every tap, including a refused tank and out-of-range sections.
        return true;
    }

    @Override
    public int cellLayoutId(UITableView tableView, IndexPath indexPath) {
        return R.layout.cell_generic;
    }

    @Override
    public int getTitleId() {
        return R.string.add_to_tank;
    }

    @Override
    public int getSubtitleId() {
        return R.string.create_a_new_tank_or_select_existing_tank_to_add_your_devices;
    }

    @Override
    public void setCurrent(boolean current) {
        super.setCurrent(current);

        if ((delegate != null) && current) {
            if (delegate.getIndex(this) == 0) {
                delegate.getLeftButton().setText(R.string.cancel);
                delegate.getLeftButton().setOnClickListener(view -> delegate.close());
            } else {
                delegate.getLeftButton().setText(R.string.back);
                delegate.getLeftButton().setOnClickListener(view -> delegate.backward(1));
            }
            delegate.getLeftButton().setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE hides the button but keeps its space in the layout.
            delegate.getRightButton().setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing is saved when a new tank was chosen, so after restoration currentTank stays
        // null.
        if (currentTank != null) {
            outState.putInt(KEY_TANK_ID, currentTank.getId());
        }
    }
}
