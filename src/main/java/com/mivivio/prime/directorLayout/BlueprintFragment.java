/*
 * Shows the selected tank's lights as a grid of cells plus a tray of lights not yet placed, lets
 * the user move lights by dragging, and keeps the tank's group model and the connected device in
 * step. On resume it either redraws from the model, or fetches data in a fixed chain: layout, then
 * firmware info, then statistics. Only after that chain does it draw the views and fetch models
 * for adapters. Each edit rebuilds the affected group's box and position array from the grid's
 * current cells, then sends the whole layout through save(). Response callbacks return early once
 * mIsDestroyed is set, and view work is posted through mHandler, which is null after onDestroy.
 */
package com.mivivio.prime.directorLayout;

import android.content.ClipData;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import androidx.fragment.app.Fragment;

import com.mivivio.comm.DirectorRequests.DiscoverRequest;
import com.mivivio.comm.DirectorRequests.GetLayoutInfoRequest;
import com.mivivio.comm.DirectorRequests.GetLightModelRequest;
import com.mivivio.comm.DirectorRequests.GetOtapRequest;
import com.mivivio.comm.DirectorRequests.GetStatisticsRequest;
import com.mivivio.comm.DirectorRequests.SetLayoutInfoRequest;
import com.mivivio.comm.DirectorRequests.SetLightModelRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.directorMain.model.LightDevice;
import com.mivivio.prime.directorMain.model.Tank;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.DeviceList;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlueprintFragment extends Fragment implements AdapterChangeDialogFragment.AdapterChangedListener {
    /**
     * Bundle key under which mLoaded survives recreation, so onResume can redraw from the model
     * instead of fetching again.
     */
    private static final String LOADED = "LOADED";

    private DeviceList mDeviceList;
    private TankList mTankList;

    /**
     * Auto-scroll timer used while a light is dragged near a screen edge. Non-null means a scroll
     * is running; ACTION_DRAG_LOCATION checks this so timers do not stack.
     */
    private Timer mTimer;
    /**
     * Rows of BlueprintCell views. Code throughout reads a placed LightView as the cell's child at
     * index 0.
     */
    private TableLayout mGrid;
    /**
     * Tray of unplaced lights. Its children are row containers that hold LightViews.
     */
    private LinearLayout mDiscoveredLights;
    private Resources mResources;

    private Button mDiscoverButton;

    private LockableHorizontalScrollView mScrollingContainer;

    /**
     * One LayoutParams instance is shared by every LightView this fragment creates.
     */
    private LinearLayout.LayoutParams mLightParams;

    /**
     * Set when a group is created locally with id 0. The next save() then shows a loading dialog,
     * and on success copies the device-assigned group ids back by group number.
     */
    private boolean mWaitAfterSaving = false;
    /**
     * True once the load chain has reached loadStatisticsInfo's finally block. onResume uses it to
     * skip refetching.
     */
    private boolean mLoaded = false;

    /**
     * The host activity must implement this; onAttach enforces it by casting the context.
     */
    public interface OnClickListener {
        void openLightDialog(int serial);
    }

    OnClickListener mOnClickListener;

    /**
     * Created in onCreateView and set to null in onDestroy. Code that checks it for null becomes a
     * no-op after destruction.
     */
    private Handler mHandler;

    /**
     * Checked first by response callbacks, so replies that arrive after onDestroy change nothing.
     */
    private boolean mIsDestroyed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDeviceList = DeviceList.get(getActivity());
        // The saved bundle is passed here so the list can pair with saveTankList in
        // onSaveInstanceState.
        mTankList = TankList.getInstance(savedInstanceState);
        mLightParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Cached for colors in populateFromModel and for the orientation check in scrollRight.
        mResources = getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_blueprint, container, false);

        mGrid = view.findViewById(R.id.blueprint_grid);
        mDiscoveredLights = view.findViewById(R.id.discovered_lights);

        mScrollingContainer = view.findViewById(R.id.scrollingContainer);
        if (savedInstanceState != null) {
            // Restores whether the layout was already loaded, which decides between redraw and
            // fetch in onResume.
            mLoaded = savedInstanceState.getBoolean(LOADED, false);
        }
        // The default constructor binds to the looper of the thread running onCreateView. Posted
        // view updates run there.
        mHandler = new Handler();

        // Set the drag listener on all cells
        for (int r = 0; r < mGrid.getChildCount(); r++) {
            for (int c = 0; c < ((TableRow) mGrid.getChildAt(r)).getChildCount(); c++) {
                ((TableRow) mGrid.getChildAt(r)).getChildAt(c).setOnDragListener(new MyDragListener());
            }
        }
        mDiscoveredLights.setOnDragListener(new MyDragListener());

        mDiscoverButton = view.findViewById(R.id.discover);
        // Discovery adds both normal and abnormal serials as ungrouped devices. It then restarts
        // the load chain from loadFirmwareInfo, which ends by redrawing the tray.
        mDiscoverButton.setOnClickListener((View view1) -> {
            mDiscoverButton.setText(R.string.discovering);
            DiscoverRequest req = new DiscoverRequest(mDeviceList.getSelectedDeviceHostName());
            req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode responseCode) -> {
                if (mIsDestroyed) return;
                // On a JSON error the finally block still runs. The button resets, and the chain
                // continues with whatever serials were added before the failure.
                if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                    // parse JSON response
                    try {
                        JSONObject devices = response.getJSONObject("response");
                        JSONArray normal = devices.getJSONArray("normal");
                        JSONArray abnormal = devices.getJSONArray("abnormal");

                        for (int i = 0; i < normal.length(); i++) {
                            mTankList.addUngroupedDevice(normal.getInt(i));
                        }
                        for (int i = 0; i < abnormal.length(); i++) {
                            mTankList.addUngroupedDevice(abnormal.getInt(i));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    } finally {
                        resetDiscoverButton();
                        loadFirmwareInfo();
                    }
                } else {
                    // On an error code only the button is reset and a message shown. No reload is
                    // started.
                    resetDiscoverButton();
                    new ErrorMessage(getActivity(), responseCode, true);
                }
            });
            Prime.Send(req);
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A restored fragment redraws from the in-memory model. Otherwise the full fetch chain
        // starts with loadLayout.
        if (mLoaded) {
            populateFromModel();
        } else {
            loadLayout();
        }
    }

    /**
     * Rebuilds a group's bounding box and position array from the grid. It scans every cell for a
     * LightView with this group number, stores that view's row and column on it, and tracks the
     * minimum and maximum row and column. For example, lights at row 2, column 3 and at row 3,
     * column 5 give x 3, y 2, cols 3, rows 2.
     */
    private void updateGroupExtents(int groupNumber) {
        // Determine what number columns and rows the group occupies
        Group group = mTankList.getSelectedTank().getGroupByNumber(groupNumber);
        // Returns when no group has this number, for example after a drop into the tray sets the
        // number to -1, or after an emptied group was removed.
        if (group == null) return;

        // Starts at the largest possible indexes so the first match lowers them. Column width is
        // taken from row 0 on the assumption that all rows are equally wide.
        int startingRow = mGrid.getChildCount() - 1;
        int startingCol = ((TableRow)mGrid.getChildAt(0)).getChildCount() - 1;
        int endingRow = 0;
        int endingCol = 0;
        List<LightView> views = new ArrayList<>();

        for (int r = 0; r < mGrid.getChildCount(); r++) {
            TableRow row = (TableRow) mGrid.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                BlueprintCell cell = (BlueprintCell) row.getChildAt(c);
                // Only the first child of an occupied cell is examined, and it is cast to
                // LightView.
                if (cell.getChildCount() > 0) {
                    if (((LightView)cell.getChildAt(0)).getGroupNumber() == groupNumber) {
                        ((LightView)cell.getChildAt(0)).setRow(r);
                        ((LightView)cell.getChildAt(0)).setColumn(c);
                        if (startingRow > r) {
                            startingRow = r;
                        }
                        if (endingRow < r) {
                            endingRow = r;
                        }
                        if (startingCol > c) {
                            startingCol = c;
                        }
                        if (endingCol < c) {
                            endingCol = c;
                        }
                        views.add((LightView)cell.getChildAt(0));
                    }
                }
            }
        }

        // The box is inclusive at both ends, hence the +1. A single light gives cols 1 and rows 1.
        int cols = endingCol - startingCol + 1;
        int rows = endingRow - startingRow + 1;
        int [] ids = new int[cols * rows];
        group.setCols(cols);
        group.setRows(rows);
        group.setX(startingCol);
        group.setY(startingRow);
        for (LightView v: views) {
            // Row-major index inside the box. In the example above, the second light lands at
            // (3-2)*3+(5-3) = 5 of 6 slots.
            int imgPos = (v.getRow() - startingRow) * cols + (v.getColumn() - startingCol);
            ids[imgPos] = v.getSerialNumber();
        }
        group.setCols(cols);
        group.setRows(rows);
        group.setX(startingCol);
        group.setY(startingRow);
        // The array replaces the old one wholesale. Slots with no light stay 0, which loadLayout
        // reads back as empty positions.
        group.setPositionArray(ids);
    }

    /**
     * Moves one light to the group with the given number. It first sets the number on the grid's
     * LightView, so the later extent scans count the view in its new group only. It then removes
     * the device from its old group, adds it to the target group or creates one, refreshes the
     * view and saves.
     */
    public void moveLightToGroup(int serial, int groupNumber) {
        LightDevice device = null;
        LightView view = null;
        // Updates the group number on the LightView
        for (int r = 0; r < mGrid.getChildCount(); r++) {
            TableRow row =(TableRow)mGrid.getChildAt(r);
            for (int c =0; c < row.getChildCount(); c++) {
                BlueprintCell cell = (BlueprintCell)row.getChildAt(c);
                if (cell.getChildCount() > 0) {
                    LightView lightView = (LightView)cell.getChildAt(0);
                    if (lightView.getSerialNumber() == serial) {
                        lightView.setGroupNumber(groupNumber);
                        view = lightView;
                        break;
                    }
                }
            }
            // Stops at the first matching serial, so serials are expected to be unique on the
            // grid.
            if (view != null) break;
        }

        // Removes LightDevice from old group
        for (Group g: mTankList.getSelectedTank().getGroupList()) {
            List<LightDevice> list = g.getLightList();
            for (LightDevice d: list) {
                if (d.getSn() == serial) {
                    device = d;
                    // The loops break right after removing. Continuing to iterate a list that was
                    // just changed would throw ConcurrentModificationException.
                    list.remove(d);
                    if (list.size() == 0) {
                        // A group left empty is dropped from the tank. Otherwise its box is
                        // recomputed without the moved light.
                        mTankList.getSelectedTank().getGroupList().remove(g);
                        break;
                    } else {
                        updateGroupExtents(g.getNumber());
                        break;
                    }
                }
            }
            if(device != null) break;
        }

        // Adds LightDevice to new group
        boolean found = false;
        // Every group with this number receives the device and has its box recomputed from the
        // grid.
        for (Group g: mTankList.getSelectedTank().getGroupList()) {
            if (g.getNumber() == groupNumber) {
                g.getLightList().add(device);
                updateGroupExtents(g.getNumber());
                found = true;
            }
        }

        // A new group starts with id 0 and a one-cell box at 0,0. updateGroupExtents then replaces
        // the box with the view's real cell, and the save reply supplies the group id.
        if (!found && device != null) {
            // add to a new group
            List<LightDevice> newList = new ArrayList<>();
            newList.add(device);
            Group newGroup = new Group(0, groupNumber, newList);
            newGroup.setX(0);
            newGroup.setY(0);
            newGroup.setCols(1);
            newGroup.setRows(1);
            int [] array = new int[1];
            array[0] = device.getSn();
            newGroup.setPositionArray(array);
            mTankList.getSelectedTank().addGroup(newGroup);
            updateGroupExtents(groupNumber);
            // Makes save() wait for the reply and store the group id the device assigns.
            mWaitAfterSaving = true;
        }

        if (view != null) {
            view.refresh();
        }

        // Saving runs even when no device was found, sending the layout as it now stands.
        save();
    }

    /**
     * Sends the selected tank's complete layout: id, number, origin, size and position array for
     * each group. When mWaitAfterSaving is set, a dialog tagged "loading" is shown first. It is
     * removed on a successful reply, and the reply's group_number and group_id pairs update the
     * local ids. On an error reply only a message is shown, and the flag keeps its value.
     */
    public void save() {
        if (mWaitAfterSaving) {
            LoadingDialogFragment dialog = new LoadingDialogFragment();
            getFragmentManager().beginTransaction().add(dialog, "loading").commit();
        }

        SetLayoutInfoRequest request = new SetLayoutInfoRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getSelectedTank().getId());
        // add group declarations
        for (Group g: mTankList.getSelectedTank().getGroupList()) {
            request.addGroup(g.getId(), g.getNumber(), g.getX(), g.getY(), g.getCols(), g.getRows(), g.getPositionArray());
        }
        request.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) -> {
            if (mIsDestroyed) return;
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                if (mWaitAfterSaving) {
                    // getFragmentManager returns null once the fragment is detached. In that case
                    // the flag, the dialog and the ids are left as they are.
                    if (getFragmentManager() != null ) {
                        mWaitAfterSaving = false;
                        Fragment dialog = getFragmentManager().findFragmentByTag("loading");
                        getFragmentManager().beginTransaction().remove(dialog).commit();

                        //get group ids and update local versions
                        try {
                            JSONArray array = response.getJSONArray("response");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                // Ids are matched by group number, because new groups were sent
                                // with id 0.
                                mTankList.getSelectedTank().updateGroupIdByNumber(obj.getInt("group_number"), obj.getInt("group_id"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } else {
                new ErrorMessage(getActivity(), code, true);
            }
        });
        Prime.Send(request);
    }

    /**
     * Redraws all LightViews from the model on the handler's thread. Visible views in the grid and
     * the tray are removed. Invisible ones, meaning the view currently being dragged, are kept,
     * and their serials are noted so no duplicate is drawn. Grouped lights then go to the cell
     * their group maps them to, and ungrouped lights go to the tray.
     */
    public void populateFromModel() {
        Runnable r = () -> {
            List<Integer> lastSeenLightsViews = new ArrayList<>();
            // Remove existing Light Views (unless they are invisible)
            for (int r1 = 0; r1 < mGrid.getChildCount(); r1++) {
                for (int c1 =0; c1 < ((TableRow)mGrid.getChildAt(r1)).getChildCount(); c1++) {
                    BlueprintCell cell = (BlueprintCell)((TableRow)mGrid.getChildAt(r1)).getChildAt(c1);
                    // Walks children backwards so removing one does not shift the indexes still to
                    // be visited.
                    for (int c2 = cell.getChildCount() - 1; c2 >= 0; c2--) {
                        if (cell.getChildAt(c2) instanceof LightView) {
                            LightView cellView = (LightView)cell.getChildAt(c2);
                            if (cellView.getVisibility()  == View.INVISIBLE) {
                                lastSeenLightsViews.add(cellView.getSerialNumber());
                            } else {
                                cell.removeView(cellView);
                            }
                        }
                    }
                }
            }
            for (int r1 = 0; r1 < mDiscoveredLights.getChildCount(); r1++) {
                // The tray child at index 4 is skipped here and in updateLightView; only the other
                // children are treated as rows of lights.
                if (r1 != 4) {
                    ViewGroup row = (ViewGroup)mDiscoveredLights.getChildAt(r1);
                    for (int c = row.getChildCount() - 1; c >= 0; c--) {
                        if (row.getChildAt(c) instanceof LightView) {
                            LightView cellView = (LightView)row.getChildAt(c);
                            if (cellView.getVisibility()  == View.INVISIBLE) {
                                lastSeenLightsViews.add(cellView.getSerialNumber());
                            } else {
                                row.removeView(cellView);
                            }
                        }
                    }
                }
            }
            // Draw new Light Views
            for (Group g: mTankList.getSelectedTank().getGroupList()) {
                for (LightDevice l: g.getLightList()) {
                    if(!lastSeenLightsViews.contains(l.getSn())) {
                        int id = l.getSn();
                        // The group maps a serial to a column and a row. They index the TableRow
                        // as y and the cell within it as x.
                        int x = g.getLightXPosition(id);
                        int y = g.getLightYPosition(id);

                        LightView light = new LightView(getActivity(), null);
                        // Group number -1 marks an ungrouped light; the drop handler tests for -1
                        // when a tray light lands on a cell.
                        light.setParameters(id, g.getNumber(), l.needsUpdate());
                        light.setModel(l.getModel());
                        light.setOnTouchListener(new MyTouchListener());
                        light.setLayoutParams(mLightParams);
                        light.setBackgroundColor(mResources.getColor(R.color.transparent, null));

                        BlueprintCell cell = (BlueprintCell)((TableRow)mGrid.getChildAt(y)).getChildAt(x);
                        cell.addView(light);
                    }
                }
            }
            for (LightDevice l : mTankList.getUngroupedDevices()) {
                if (!lastSeenLightsViews.contains(l.getSn())) {
                    LightView light = new LightView(getActivity(), null);
                    light.setParameters(l.getSn(), -1, l.needsUpdate());
                    light.setModel(l.getModel());
                    light.setOnTouchListener(new MyTouchListener());
                    light.setLayoutParams(mLightParams);
                    light.setBackgroundColor(mResources.getColor(R.color.transparent, null));
                    int rowCount = mDiscoveredLights.getChildCount();
                    // With a single tray row, every light goes to its front. Otherwise a light
                    // goes to the first row holding fewer than 5 children, or to row 3 when it is
                    // reached first. For example, rows holding 5, 5 and 2 lights put the new light
                    // at the front of row 2.
                    if (rowCount == 1) {
                        ViewGroup row = (ViewGroup)mDiscoveredLights.getChildAt(0);
                        row.addView(light, 0);
                    } else {
                        for (int r1 = 0; r1 < rowCount; r1++) {
                            ViewGroup row = (ViewGroup)mDiscoveredLights.getChildAt(r1);
                            if (row.getChildCount() <5 || r1 == 3) {
                                row.addView(light, 0);
                                break;
                            }
                        }
                    }
                }
            }
            // Clears any loading dialog left by save(), since the model is now drawn.
            Fragment dialog = getFragmentManager().findFragmentByTag("loading");
            if (dialog != null) {
                getFragmentManager().beginTransaction().remove(dialog).commit();
            }
        };
        // No-op after onDestroy, when mHandler is null.
        if (mHandler != null) {
            mHandler.post(r);
        }
    }

    /**
     * Fetches the selected tank's layout and rebuilds its groups and the ungrouped list. It always
     * continues the chain with loadFirmwareInfo, even after a parse failure. On an error code the
     * chain stops and mLoaded stays false, so the next onResume fetches again.
     */
    private void loadLayout() {
        GetLayoutInfoRequest request = new GetLayoutInfoRequest(mDeviceList.getSelectedDeviceHostName(), mTankList.getSelectedTank().getId());
        request.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) -> {
            if (mIsDestroyed) return;
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                // parse JSON response
                Tank tank = mTankList.getSelectedTank();
                try {
                    JSONObject obj = response.getJSONObject("response");
                    JSONArray groups = obj.getJSONArray("groups");

                    // Groups are cleared before parsing, so a parse failure midway leaves only the
                    // groups parsed up to that point.
                    tank.clearGroupList();

                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject group = groups.getJSONObject(i);
                        JSONArray position = group.getJSONArray("position");
                        int cols = group.getInt("cols");
                        int rows = group.getInt("rows");
                        int x = group.getInt("x");
                        int y = group.getInt("y");
                        List<LightDevice> lights = new ArrayList<>();

                        // Sized from rows and cols, and filled at the same indexes as the reply's
                        // row-major position list.
                        int [] positionArray = new int[rows * cols];
                        for (int j = 0; j < position.length(); j++) {
                            int deviceId = position.getInt(j);
                            // A 0 entry is an empty slot. It creates no device but stays in the
                            // array so the other indexes still map to the right cells.
                            if (deviceId != 0) {
                                LightDevice d = new LightDevice(deviceId);
                                lights.add(d);
                            }
                            positionArray[j] = deviceId;
                        }


                        Group newGroup = new Group(group.getInt("group_id"), group.getInt("group_number"), lights);
                        newGroup.setX(x);
                        newGroup.setY(y);
                        newGroup.setCols(cols);
                        newGroup.setRows(rows);
                        newGroup.setPositionArray(positionArray);
                        tank.addGroup(newGroup);
                    }

                    // Load Ungrouped Devices
                    mTankList.clearUngroupedDevices();

                    JSONArray ungrouped = obj.getJSONArray("ungrouped_devices");
                    for (int i = 0; i < ungrouped.length(); i++) {
                            // The ungrouped list is cleared just before, so it is replaced, not
                            // merged.
                            mTankList.addUngroupedDevice(ungrouped.getInt(i));
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    loadFirmwareInfo();
                }
            } else {
                new ErrorMessage(getActivity(), code, true);
            }
        });
        Prime.Send(request);
    }

    /**
     * Replaces firmware info with the device's per-light old and new versions, then always moves
     * on to statistics. An error code shows a message and ends the chain there.
     */
    public void loadFirmwareInfo() {
        GetOtapRequest req = new GetOtapRequest(mDeviceList.getSelectedDeviceHostName());
        req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) -> {
            if (mIsDestroyed) return;
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                mTankList.clearFirmwareInfo();
                try {
                    JSONArray array = response.getJSONArray("response");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        mTankList.updateLightFirmwareInfo(obj.getInt("device_id"), obj.getString("old_ver"), obj.getString("new_ver"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    loadStatisticsInfo();
                }
            } else {
                new ErrorMessage(getActivity(), code, true);
            }
        });
        Prime.Send(req);
    }

    /**
     * Stores each light's response rate as an integer percentage. Whether or not parsing succeeds,
     * it marks the layout loaded, redraws, and fetches adapter models.
     */
    public void loadStatisticsInfo() {
        GetStatisticsRequest req = new GetStatisticsRequest(mDeviceList.getSelectedDeviceHostName());
        req.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) -> {
            if (mIsDestroyed) return;
            if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                try {
                    JSONArray array = response.getJSONArray("response");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        int samples = obj.getInt("num_samples");
                        int responses = obj.getInt("num_responses");
                        // Integer percentage, for example 45 responses out of 60 samples gives 75.
                        // Zero samples counts as 100, which also avoids dividing by zero.
                        mTankList.updateLightStatisticsInfo(obj.getInt("id"), (samples == 0) ? 100 : responses * 100 / samples);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Set in finally, so a partly parsed reply still counts as loaded and is not
                    // refetched on resume.
                    mLoaded = true;
                    populateFromModel();
                    loadModelInfo();
                }
            } else {
                new ErrorMessage(getActivity(), code, true);
            }

        });
        Prime.Send(req);
    }

    /**
     * Each adapter whose model is 255 gets its own model request, sent without waiting for the
     * others. Its view is refreshed when the reply arrives, and failed replies are ignored. Every
     * other adapter's view is refreshed at once.
     */
    private void loadModelInfo() {
        for (LightDevice d : mTankList.getAdapters()) {
            if (d.getModel() == 255) {
                GetLightModelRequest request = new GetLightModelRequest(mDeviceList.getSelectedDeviceHostName(), d.getSn());
                request.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) -> {
                    if (mIsDestroyed) return;
                    if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                        try {
                            JSONObject array = response.getJSONObject("response");
                            d.setModel(array.getInt("model"));
                            updateLightView(d.getSn());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
                Prime.Send(request);
            } else {
                updateLightView(d.getSn());
            }
        }
    }

    /**
     * Copies model and update flag from the model's LightDevice onto the matching view, searching
     * grid cells first and then the tray rows, and refreshes it. The work is posted, so it runs
     * after any redraw posted earlier by populateFromModel.
     */
    public void updateLightView(int serialNumber) {
        Runnable r = () -> {
            LightView view = null;
            LightDevice device = mTankList.getLight(serialNumber);
            for (int r1 = 0; r1 < mGrid.getChildCount(); r1++) {
                TableRow row = (TableRow) mGrid.getChildAt(r1);
                for (int c = 0; c < row.getChildCount(); c++) {
                    BlueprintCell cell = (BlueprintCell) row.getChildAt(c);
                    if (cell.getChildCount() > 0) {
                        LightView lightView = (LightView) cell.getChildAt(0);
                        if (lightView.getSerialNumber() == serialNumber) {
                            lightView.setModel(device.getModel());
                            lightView.setNeedsUpdate(device.needsUpdate());
                            view = lightView;
                            break;
                        }
                    }
                }
                if (view != null) {
                    break;
                }
            }
            for (int r1 = 0; r1 < mDiscoveredLights.getChildCount(); r1++) {
                if (r1 != 4) {
                    ViewGroup row = (ViewGroup) mDiscoveredLights.getChildAt(r1);
                    for (int c = 0; c < row.getChildCount(); c++) {
                        // Every tray row child is cast to LightView.
                        LightView cellView = (LightView) row.getChildAt(c);
                        if (cellView.getSerialNumber() == serialNumber) {
                            cellView.setModel(device.getModel());
                            cellView.setNeedsUpdate(device.needsUpdate());
                            view = cellView;
                            break;
                        }
                    }
                    if (view != null) {
                        break;
                    }
                }
            }
            if (view != null) {
                view.refresh();
            }
        };
        if (mHandler != null) {
            mHandler.post(r);
        }
    }

    /**
     * Fails fast with a ClassCastException when the host cannot receive light taps.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            mOnClickListener = (OnClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement interface.");
        }
    }

    /**
     * Tells a tap from a drag by time since ACTION_DOWN. Moving after more than 100 ms starts one
     * drag; releasing under 100 ms opens the light dialog. For example, a release at 60 ms opens
     * the dialog, while a move at 150 ms starts a drag. Returning true keeps the following move
     * and up events coming to this listener.
     */
    private class MyTouchListener implements View.OnTouchListener {
        /**
         * Milliseconds, compared against wall-clock differences from Calendar.
         */
        private static final int MAX_CLICK_DURATION = 100;
        private long startClickTime;
        private boolean dragStarted = false;

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Horizontal scrolling is locked while a light is pressed so the finger's
                    // movement drags the light, not the container.
                    mScrollingContainer.setScrollingEnabled(false);
                    startClickTime = Calendar.getInstance().getTimeInMillis();
                    dragStarted = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    long newTime = Calendar.getInstance().getTimeInMillis();
                    if (newTime - startClickTime > MAX_CLICK_DURATION && !dragStarted) {
                        ClipData data = ClipData.newPlainText("", "");
                        View.DragShadowBuilder builder = new View.DragShadowBuilder(view);
                        // The view itself is the drag's local state, which MyDragListener reads
                        // back with getLocalState.
                        view.startDrag(data, builder, view, 0);
                        dragStarted = true;
                        // Hidden so the original looks lifted. populateFromModel treats invisible
                        // views as in flight and leaves them in place.
                        view.setVisibility(View.INVISIBLE);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - startClickTime;
                    dragStarted = false;

                    if (clickDuration < MAX_CLICK_DURATION) {
                        // open info dialog
                        mOnClickListener.openLightDialog(((LightView) view).getSerialNumber());
                    }

                    mScrollingContainer.setScrollingEnabled(true);
                    // Restores the view and scrolling however the gesture ended.
                    view.setVisibility(View.VISIBLE);
                    break;
            }
            return true;
        }
    }

    private class MyDragListener implements View.OnDragListener {
        /**
         * Drawables for the normal and highlighted states of grid cells and of the tray.
         */
        Drawable enterShape = getResources().getDrawable(R.drawable.grid_cell_highlighted);
        Drawable normalShape = getResources().getDrawable(R.drawable.grid_cell);
        Drawable discovered = getResources().getDrawable(R.drawable.discovered_lights);
        Drawable discovered_highlighted = getResources().getDrawable(R.drawable.discovered_lights_highlighted);

        @Override
        public boolean onDrag(View view, DragEvent dragEvent) {
            int action = dragEvent.getAction();
            // Drags that do not carry a LightView are accepted but ignored.
            if (!(dragEvent.getLocalState() instanceof LightView)) {
                return true;
            }
            LightView draggedView = (LightView) dragEvent.getLocalState();

            switch (action) {
                case DragEvent.ACTION_DRAG_STARTED:
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    if (view.getId() == R.id.discovered_lights) {
                        view.setBackground(discovered_highlighted);
                    } else {
                        view.setBackground(enterShape);
                    }
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    if (view.getId() == R.id.discovered_lights) {
                        view.setBackground(discovered);
                    } else {
                        view.setBackground(normalShape);
                    }
                    break;
                // Detaches the light from its current parent, then places it by target. A drop on
                // the tray ungroups it. A drop on an occupied cell puts it back into its old
                // parent. A drop on an empty cell groups it or keeps its group. Each accepted
                // placement recomputes group extents and saves.
                case DragEvent.ACTION_DROP:
                    ViewGroup owner = (ViewGroup) draggedView.getParent();
                    if (owner != null) {
                        owner.removeView(draggedView);
                    }
                    ViewGroup container = (ViewGroup)view;
                    if (container.getId() == R.id.discovered_lights) {
                        // The old number is kept so the group the light left can be recomputed
                        // once the view is out of the grid.
                        int oldNumber = draggedView.getGroupNumber();
                        draggedView.setGroupNumber(-1);
                        mTankList.ungroupLight(draggedView.getSerialNumber());
                        int rowCount = container.getChildCount();
                        // Tray placement uses the first row with fewer than 3 children, or row 3.
                        // A single-row tray takes every light.
                        if (rowCount == 1) {
                            ((ViewGroup) container.getChildAt(0)).addView(draggedView);
                        } else {
                            for (int r = 0; r < rowCount; r++) {
                                ViewGroup row = (ViewGroup)container.getChildAt(r);
                                if (row.getChildCount() <3 || r == 3) {
                                    row.addView(draggedView);
                                    break;
                                }
                            }
                        }

                        updateGroupExtents(oldNumber);
                        save();
                    } else {
                        // An occupied cell rejects the drop. The light is appended back to its
                        // previous parent, not at its previous index.
                        if (owner != null && container.getChildCount() > 0) {
                            owner.addView(draggedView);
                        } else {
                            if (draggedView.getGroupNumber() == -1) {
                                // When the tank has no groups, group number 0 is created with id 0
                                // and a single empty slot. mWaitAfterSaving makes save() collect
                                // its real id.
                                if (mTankList.getSelectedTank().getGroupList().size() == 0) {
                                    // create a new group if none exists
                                    ArrayList<LightDevice> newList = new ArrayList<>();
                                    Group newGroup = new Group(0, 0, newList);
                                    newGroup.setX(0);
                                    newGroup.setY(0);
                                    newGroup.setCols(1);
                                    newGroup.setRows(1);
                                    int [] array = new int[1];
                                    newGroup.setPositionArray(array);
                                    mTankList.getSelectedTank().addGroup(newGroup);
                                    draggedView.setGroupNumber(0);
                                    mWaitAfterSaving = true;
                                }
                                // A light coming from the tray always joins the first group in the
                                // tank's list.
                                draggedView.setGroupNumber(mTankList.getSelectedTank().getGroupList().get(0).getNumber());
                                mTankList.groupLight(draggedView.getSerialNumber());
                                container.addView(draggedView);

                                updateGroupExtents(draggedView.getGroupNumber());
                                save();
                                // The adapter picker only opens for lights that meet
                                // showAdapterPicker's serial and model test.
                                showAdapterPicker(draggedView.getSerialNumber());
                            } else {
                                showAdapterPicker(draggedView.getSerialNumber());
                                container.addView(draggedView);
                                updateGroupExtents(draggedView.getGroupNumber());
                                save();
                            }
                        }
                    }
                    // The drop is done, so the light is shown again in its new place.
                    draggedView.setVisibility(View.VISIBLE);
                    break;
                // Sent to every listener that took part in the drag. Each one stops auto-scroll,
                // resets its background and re-enables scrolling.
                case DragEvent.ACTION_DRAG_ENDED:
                    cancelScroll();
                    if (view.getId() == R.id.discovered_lights) {
                        view.setBackground(discovered);
                    } else {
                        view.setBackground(normalShape);
                    }
                    mScrollingContainer.setScrollingEnabled(true);
                    // Makes a hidden light in this cell visible again.
                    if (((ViewGroup)view).getChildCount() == 1) {
                        ((ViewGroup)view).getChildAt(0).setVisibility(View.VISIBLE);
                    }
                    // Covers drops outside any target, where ACTION_DROP never ran to show the
                    // view again.
                    draggedView.setVisibility(View.VISIBLE);
                    break;
                // Auto-scrolls while the pointer is near a screen edge. The pointer's x inside the
                // target's parent, minus the container's scroll, approximates its position on
                // screen. Within half the dragged view's width of either edge a timer starts; back
                // in the middle the timer is cancelled. For example, a 120 px light on a 1080 px
                // screen scrolls left at 60 or less and right at 1020 or more.
                case DragEvent.ACTION_DRAG_LOCATION:
                    // The width is divided as an int before conversion, so an odd width loses half
                    // a pixel.
                    float centerOfView = draggedView.getWidth() / 2;
                    float xPos = view.getLeft() + dragEvent.getX();
                    float viewWidth = view.getRootView().getWidth();
                    float scrollPos = xPos - mScrollingContainer.getScrollX();


                    if ((scrollPos <= (centerOfView)) && (mTimer == null)) {
                        //Create a timer and scroll left
                        scrollLeft();
                    } else if ((scrollPos >= (viewWidth - centerOfView)) && (mTimer == null)) {
                        //Create a timer and scroll right
                        scrollRight();
                    } else if ((scrollPos > centerOfView && scrollPos < viewWidth - centerOfView) && (mTimer != null)) {
                        cancelScroll();
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LOADED, mLoaded);
        mTankList.saveTankList(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        mIsDestroyed = true;
        mHandler = null;
    }

    /**
     * Opens the adapter picker only when bits 24 to 27 of the serial equal 3 and the light is
     * known with model 255. The chosen model comes back through onAdapterModelChanged, which this
     * fragment implements.
     */
    private void showAdapterPicker(int serial) {
        if (((serial >> 24) & 0xf) == (3 & 0xf)
                && mTankList.getLight(serial) != null && mTankList.getLight(serial).getModel() == 255) {
            AdapterChangeDialogFragment picker = new AdapterChangeDialogFragment();
            picker.setSerialNumber(serial);
            picker.setModel(mTankList.getLight(serial).getModel());
            picker.show(getChildFragmentManager(), "adapter_picker");
        }
    }

    @Override
    public void onAdapterModelChanged(int serialNumber, int model) {
        // Unknown serials and unchanged models are ignored, so no request is sent for them.
        LightDevice device = mTankList.getLight(serialNumber);
        if (device != null) {
            if (device.getModel() != model) {
                device.setModel(model);
                setLightModel(model, serialNumber);
            }
        }
    }
    /**
     * Sends the new model to the device and refreshes the view at once, not on reply. An error
     * reply only shows a message.
     */
    private void setLightModel(int model, int serialNumber) {
        SetLightModelRequest request = new SetLightModelRequest(mDeviceList.getSelectedDeviceHostName(), serialNumber, model);
        request.setOnResponseListener((JSONObject response, PrimeRequest.ResponseCode code) -> {
            if (code != PrimeRequest.ResponseCode.NO_ERROR)  {
                new ErrorMessage(getActivity(), code, true);
            }
        });
        Prime.Send(request);
        updateLightView(serialNumber);
    }

    /**
     * Every 50 ms, after a 50 ms delay, posts a scroll of one fortieth of the screen width to the
     * left, for example 27 px on a 1080 px screen. It stops when the container reaches scroll 0.
     * The timer runs on its own thread, so the scroll itself is posted through the handler.
     */
    private void scrollLeft() {
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Runnable r = () -> {
                    float viewWidth = mGrid.getRootView().getWidth();
                    if (mScrollingContainer.getScrollX() == 0) {
                        cancelScroll();
                    } else {
                        mScrollingContainer.smoothScrollBy((int) (viewWidth / 40 * -1), 0);
                    }
                };
                // Read once into a local, so the null check and the post use the same reference
                // even if onDestroy clears the field in between.
                Handler handler = mHandler;
                if (handler != null) {
                    handler.post(r);
                }
            }
        }, 50, 50);
    }

    /**
     * Same timing as scrollLeft, moving right. Scrolling stops when the right edge of the visible
     * area exactly equals the scrollable width. That width is the grid's, plus the tray's in
     * landscape.
     */
    private void scrollRight() {
        mTimer = new Timer();
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Runnable r = () -> {
                float maxWidth = mGrid.getWidth() + ((mResources.getConfiguration().orientation ==
                        Configuration.ORIENTATION_PORTRAIT) ? 0 : mDiscoveredLights.getWidth());
                float viewWidth = mGrid.getRootView().getWidth();
                if (maxWidth == mScrollingContainer.getScrollX() + viewWidth) {
                    cancelScroll();
                } else {
                    mScrollingContainer.smoothScrollBy((int) (viewWidth / 40), 0);
                }
                };
                Handler handler = mHandler;
                if (handler != null) {
                    handler.post(r);
                }

            }
        }, 50, 50);
    }

    /**
     * Clears the field so the next edge approach can start a new timer.
     */
    private void cancelScroll() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = null;
    }

    /**
     * Posted so the text change runs on the handler's thread; response callbacks call this.
     */
    private void resetDiscoverButton() {
        Runnable r = () -> mDiscoverButton.setText(R.string.discover);
        mHandler.post(r);
    }
}
