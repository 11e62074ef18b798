/*
 * Holds a daily lighting ramp as a list of ColorModel objects, each a set of time/intensity points
 * with times in minutes of the day (0 to 1440), and converts it to and from several forms. These
 * forms are a PointSchedule keyed by visual IDs (the second constructor and apply), device JSON
 * for AiFi-type and Director devices (setColors, getJsonRamps and the request methods that send it
 * through Prime.Send), an .aip XML file with a checksum in app storage, and a Gson string in a
 * Bundle used by getInstance and saveRampModel. reset and deletePoint first push a deep copy of
 * the colors onto an undo stack of at most ten entries, which revertToPreviousSetting pops.
 * updateEasySetup rebuilds every color's points from sunrise, sunset and ramp length.
 */
package com.mivivio.prime.primeControl.model;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.mivivio.comm.DirectorRequests.SetGroupModeRequest;
import com.mivivio.comm.DirectorRequests.SetGroupRampRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.DisableScheduleRequest;
import com.mivivio.comm.PrimeRequests.EnableScheduleRequest;
import com.mivivio.comm.PrimeRequests.PlayScheduleRequest;
import com.mivivio.comm.PrimeRequests.SetScheduleRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.directorMain.model.Group;
import com.mivivio.prime.directorMain.model.TankList;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.mobius.lighting.MobiusProduct;
import com.mivivio.prime.mobius.lighting.MobiusSlidersFragment;
import com.mivivio.prime.primeControl.controller.PowerSlidersFragment;
import com.mivivio.prime.utilities.UriDeserializer;
import com.mivivio.prime.utilities.UriSerializer;
import com.c2.comm.DeviceTypes;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Point;
import com.c2.comm.model.schedule.PointSchedule;
import com.c2.comm.utilities.List;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.SortedMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RampModel {

    public static String RAMP_KEY = "EASY_SETUP_RAMP";
    public static String SUNRISE_KEY = "EASY_SETUP_SUNRISE";
    public static String SUNSET_KEY = "EASY_SETUP_SUNSET";
    public static String MIN_KEY = "_MIN";
    public static String MAX_KEY = "_MAX";
    public static String EASY_SETUP_KEY = "EASY_SETUP";

    /**
     * Created lazily by getInstance and then kept; nothing in this class resets it, so later
     * getInstance calls ignore any Bundle.
     */
    private static RampModel instance;

    /**
     * One entry per color is expected: lookups by color stop at the first match, and
     * populateColorIfNoneExist adds a color only when it is absent, although the schedule
     * constructor does not check for repeats.
     */
    private List<ColorModel> mColors = new List<>();

    /**
     * The minute that deletePoint, modifyPoint and getCurrentTimeIntensity act on; unlike
     * mActualTime it is stored without wrapping.
     */
    private int mCurrentTime = 0;
    private int mActualTime = 0;
    /**
     * Easy setup defaults: 480 is 08:00 and 1080 is 18:00.
     */
    private int mSunrise = 480; // sunrise time in minutes
    private int mSunset = 1080; // sunset time in minutes
    private int mRampTime = 60; // ramp duration in minutes
    /**
     * Undo stack with the newest copy at index 0, capped at ten entries by backUpCurrentSettings.
     */
    private List<List<ColorModel>> changeList = new List<>();
    /**
     * Uri.EMPTY means the ramp has not been written by save(String, Context); delete compares
     * against this exact instance.
     */
    private Uri mURI = Uri.EMPTY;
    /**
     * When null, exported files use RAMP_DEFAULT_NAME, and getSavedRamps skips any ramp carrying
     * that default name.
     */
    private String mRampName = null;
    private static final String RAMP_DEFAULT_NAME = "AI Preset";
    private static final String RAMP_FOLDER = "MIVIVIO_RAMP_FOLDER";
    private Date mLastModified = null;

    // Constructor creates an empty ramp
    public RampModel() {}

    // Constructor creates object from visual ids and schedule
    public RampModel(List<DeviceTypes.VisualID> visualIDList, PointSchedule schedule) {

        // Only visual IDs whose aiString maps to a Prime.Color produce a ColorModel; the others
        // are skipped.
        Prime.Color prevColor = null;
        int lastTime = -50;
        for (DeviceTypes.VisualID visID : visualIDList) {
            if (visID.aiString() != null) prevColor = Prime.Color.init(visID.aiString());
            else prevColor = null;
            if (prevColor != null) {
                ColorModel colorModel = new ColorModel();
                colorModel.setColorName(prevColor);
                // Add points from schedule into ramp
                lastTime = -50;
                for (Point point : schedule.points) {
                    // Rounds the schedule time to the nearest 10 minutes, e.g. 487 gives 48.7,
                    // rounded to 49, so 490; 484 gives 480.
                    int time = Math.round(point.time / 10.0F) * 10;
                    // A point is kept only if it lands at least 10 minutes after the last kept
                    // point, so 480 followed by 484 (rounded to 480) is dropped; the -50 start
                    // lets a first point at time 0 through.
                    if (time >= lastTime + 10) {
                        colorModel.addPoint(time, point.getLightPrimitive().get(visID));
                        colorModel.sort();
                        lastTime = time;
                    }
                }
                // Makes sure every color has a point at midnight so the ramp has a defined start
                // value.
                if (!colorModel.getPoints().contains(pointModel -> pointModel.getTime() == 0)) {
                    PointModel nextTime = colorModel.getPoints().first();
                    // Can not interpolate current value if there is only one point
                    if (colorModel.getPoints().size() < 2) {
                        // With no points the midnight value is 0; with one point it copies that
                        // point's intensity, giving a flat line.
                        colorModel.addPoint(0, nextTime == null ? 0 : nextTime.getIntensity());
                        colorModel.sort();
                    }
                    // Find current color value with respect to schedule
                    else {
                        // With two or more points the midnight value is read from the schedule
                        // itself at time 0 and clamped to 0..2000.
                        int currentValue = Math.max(Math.min(schedule.getIntensitiesAtTime(0).getValue0().get(visID), 2000), 0);
                        colorModel.addPoint(0, currentValue);
                        colorModel.sort();
                    }
                }
                // Add colorModel into ramp
                mColors.add(colorModel);
            }
        }
    }

    /**
     * Singleton method to return object for ramp engine use
     */
    public static RampModel getInstance(Bundle savedInstanceState) {

        if (instance == null) {
            // Only the first call can restore from the Bundle, and only when it holds a
            // "RAMP_MODEL" string written by saveRampModel.
            if (savedInstanceState != null && savedInstanceState.getString("RAMP_MODEL") != null) {
                // Uri fields are read with UriDeserializer to match the UriSerializer used when
                // saving.
                instance = new GsonBuilder()
                        .registerTypeAdapter(Uri.class, new UriDeserializer())
                        .create()
                        .fromJson(savedInstanceState.getString("RAMP_MODEL"), RampModel.class);
            }
            else instance = new RampModel();
        }
        return instance;
    }
    public static RampModel getInstance() {
        return getInstance(null);
    }

    /**
     * Gson writes every instance field, including the undo stack and mURI, under the same key
     * getInstance reads back.
     */
    public void saveRampModel(Bundle outState) {
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(Uri.class, new UriSerializer())
                .create();
        outState.putString("RAMP_MODEL", gson.toJson(this));
    }

    /**
     * Resets points on current ramp
     */
    public void reset() {
        // Backs up before clearing so revertToPreviousSetting can restore the points.
        backUpCurrentSettings();
        for (ColorModel colorModel : mColors) {
            colorModel.resetPoints();
        }
    }

    /**
     * Sets the actual time, wrapped to one day
     */
    public void setActualTime(int time) {
        // Wraps to one day, e.g. 1500 becomes 60; Java's remainder keeps a negative input
        // negative, so -30 stays -30.
        mActualTime = time % 1440;
    }

    /**
     * Deletes the points at the current time in all colors
     */
    public void deletePoint() {
        // Backs up first so the deletion can be undone.
        backUpCurrentSettings();
        for (ColorModel colorModel : mColors) {
            colorModel.deletePoint(mCurrentTime);
        }
    }

    /**
     * Returns 0 when no color matches; Prime.Color is an enum, so == identity comparison is
     * enough.
     */
    public int getCurrentTimeIntensity(Prime.Color colorName) {
        int colorIntensity = 0;
        for (ColorModel colorModel : mColors) {
            if (colorName == colorModel.getColorName()) {
                colorIntensity = colorModel.getIntensityAtTime(mCurrentTime);
                break;
            }
        }
        return colorIntensity;
    }

    /**
     * Modifies the color's intensity if a color is found to match the colorName
     * @param colorName the name of the color to match
     * @param intensity the value to set
     */
    public void modifyPoint(Prime.Color colorName, int intensity) {
        // Unlike reset and deletePoint this takes no backup, so a caller wanting undo must call
        // backUpCurrentSettings first.
        for (ColorModel colorModel : mColors) {
            if (colorName == colorModel.getColorName()) {
                colorModel.modifyPoint(intensity, mCurrentTime);
                break;
            }
        }
    }

    /**
     * Sets colors and intensities from server JSON object
     * @param jObject JSON response from server
     * @param deviceList list of devices
     */
    public void setColors(JSONObject jObject, DeviceList deviceList) {
        // The list is cleared before parsing, so a JSONException part-way through leaves only the
        // colors parsed so far; the exception is printed and swallowed.
        mColors.clear();
        Device.type smartPlugType = Device.type.PRIME;
        // With no selected device the format defaults to PRIME; a type that is neither AiFi nor
        // DIRECTOR leaves mColors empty.
        if (deviceList.getSelectedDevice() != null) smartPlugType = deviceList.getSelectedDevice().getType();

        // AiFi JSON has "ramps" at the top level, names colors under "color" and stores
        // intensities unscaled.
        if (DeviceList.isAiFiType(smartPlugType)) {
            try {
                JSONArray jRamp = jObject.getJSONArray("ramps"); // ramps[]
                for (int i=0; i<jRamp.length(); i++) {
                    ColorModel currentRampColor = new ColorModel();
                    JSONObject jColor = jRamp.getJSONObject(i); // ramps[i]
                    JSONArray jPoint = jColor.getJSONArray("points"); // ramp[i].points[]

                    // A color name that matches no lowercased enum name falls back to COOL_WHITE.
                    Prime.Color prevColor = Prime.Color.COOL_WHITE;
                    for (Prime.Color color : Prime.Color.values()) {
                        if (jColor.getString("color").equals(color.name().toLowerCase())) prevColor = color;
                    }
                    currentRampColor.setColorName(prevColor);
                    for (int j=0; j<jPoint.length(); j++) {
                        JSONObject currentPoint = jPoint.getJSONObject(j); // ramp[i].points[j]
                        currentRampColor.addPoint(currentPoint.getInt("time"), currentPoint.getInt("intensity"));
                    }
                    mColors.add(currentRampColor);
                    // Re-sorted after each addition, so the list follows ColorModel's own ordering
                    // rather than the JSON order.
                    Collections.sort(mColors);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else if (smartPlugType == Device.type.DIRECTOR) {
            try {
                JSONArray jRamp = jObject.getJSONObject("response").getJSONArray("ramps"); // ramps[]
                for (int i=0; i<jRamp.length(); i++) {
                    ColorModel currentRampColor = new ColorModel();
                    JSONObject jColor = jRamp.getJSONObject(i); // ramps[i]
                    JSONArray jPoint = jColor.getJSONArray("points"); // ramp[i].points[]

                    Prime.Color prevColor = Prime.Color.COOL_WHITE;
                    for (Prime.Color color : Prime.Color.values()) {
                        if (jColor.getString("target").equals(color.name().toLowerCase())) prevColor = color;
                    }
                    currentRampColor.setColorName(prevColor);
                    // The last point is skipped because getJsonRamps appends a closing point at
                    // 1440 for this format; reading it back drops that copy.
                    for (int j=0; j<jPoint.length()-1; j++) {
                        JSONObject currentPoint = jPoint.getJSONObject(j); // ramp[i].points[j]
                        // Director intensities are stored tenfold here, e.g. 55 becomes 550;
                        // getJsonRamps divides by ten on the way out.
                        currentRampColor.addPoint(currentPoint.getInt("time"), currentPoint.getInt("intensity") * 10);
                    }
                    mColors.add(currentRampColor);
                    Collections.sort(mColors);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Builds the JSON for the selected device's format; a JSONException is swallowed and the
     * object filled so far is returned.
     */
    public JSONObject getJsonRamps(DeviceList deviceList) {
        JSONObject jRamps = new JSONObject();
        Device.type smartPlugType = Device.type.PRIME;
        if (deviceList.getSelectedDevice() != null) smartPlugType = deviceList.getSelectedDevice().getType();
        boolean isAifi = DeviceList.isAiFiType(smartPlugType);
        try{
            if (isAifi) {
                jRamps.put("name", "default");
                JSONArray jColorArray = new JSONArray();
                for (ColorModel color : mColors) {
                    List<PointModel> points = color.getPoints();
                    JSONObject jColor = new JSONObject();
                    jColor.put("color", color.getColorName().toString().toLowerCase());
                    JSONArray jPointArray = new JSONArray();
                    for (PointModel point : points) {
                        JSONObject jPoint = new JSONObject();
                        jPoint.put("time", point.getTime());
                        jPoint.put("intensity", point.getIntensity());
                        jPointArray.put(jPoint);
                    }
                    jColor.put("points", jPointArray);
                    jColorArray.put(jColor);
                }
                jRamps.put("ramps", jColorArray);
            }
            else {
                TankList tankList = TankList.getInstance();
                // A preset with id 0 gets no "name" key.
                if (tankList.getGroupSelection().getSelectedPreset().getId() != 0) {
                    jRamps.put("name", tankList.getGroupSelection().getSelectedPreset().getName());
                }
                JSONArray jColorArray = new JSONArray();
                for (ColorModel color : mColors) {
                    List<PointModel> points = color.getPoints();
                    JSONObject jColor = new JSONObject();
                    jColor.put("type", "color");
                    jColor.put("target", color.getColorName().toString().toLowerCase());
                    JSONArray jPointArray = new JSONArray();
                    for (PointModel point : points) {
                        JSONObject jPoint = new JSONObject();
                        jPoint.put("time", point.getTime());
                        // Scales back to the device range with rounding, e.g. 553 becomes 55.3,
                        // rounded to 55.
                        jPoint.put("intensity", Math.round(point.getIntensity()/10f));
                        jPointArray.put(jPoint);
                    }
                    // closing point at 1440 repeats the first point's intensity
                    JSONObject jPoint = new JSONObject();
                    jPoint.put("time", 1440);
                    int firstPointIntensity = points.get(0).getIntensity();
                    jPoint.put("intensity", Math.round(firstPointIntensity/10f));
                    jPointArray.put(jPoint);

                    jColor.put("points", jPointArray);
                    jColorArray.put(jColor);
                }
                jRamps.put("ramps", jColorArray);
            }
        } catch (JSONException ignore) {}
        return jRamps;
    }

    /**
     * A newly added color has a single point (0, 0), so it stays off all day until edited.
     */
    public void populateColorIfNoneExist(Prime.Color color) {
        boolean colorExist = false;
        for (ColorModel colorModel : mColors) {
            if (colorModel.getColorName() == color) colorExist = true;
        }
        if (!colorExist) {
            ColorModel tempColorModel = new ColorModel();
            tempColorModel.setColorName(color);
            tempColorModel.addPoint(0,0);
            mColors.add(tempColorModel);
            Collections.sort(mColors);
        }
    }

    /**
     * Removes only the first match; the break also stops iteration right after the list is
     * changed.
     */
    public void removeColor(Prime.Color color) {
        for (ColorModel colorModel : mColors) {
            if (colorModel.getColorName() == color) {
                mColors.remove(colorModel);
                break;
            }
        }
    }

    /**
     * Deep copy: new ColorModel and point objects, so later edits to the live ramp do not reach
     * the copy.
     */
    public List<ColorModel> duplicate() {
        List<ColorModel> newColors = new List<>();
        for (ColorModel oldColor : mColors) {
            ColorModel tempColor = new ColorModel();
            tempColor.setEasySetupMin(oldColor.getEasySetupMin());
            tempColor.setEasySetupMax(oldColor.getEasySetupMax());
            tempColor.setColorName(oldColor.getColorName());

            for (PointModel oldPoint : oldColor.getPoints()) {
                tempColor.addPoint(oldPoint.getTime(), oldPoint.getIntensity());
            }
            newColors.add(tempColor);
        }
        return newColors;
    }

    /**
     * After an eleventh entry is added the oldest copy, at index 10, is dropped, leaving ten.
     */
    public void backUpCurrentSettings() {
        // keep undo close to no greater than 10
        changeList.add(0, duplicate());
        if (changeList.size() > 10) changeList.remove(10);
    }

    /**
     * The stored copy becomes the live list and is removed from the stack, so the two are never
     * shared.
     */
    public void revertToPreviousSetting() {
        // restore the most recent backup, if any
        if (changeList.size() == 0) return;
        else mColors = changeList.get(0);
        changeList.remove(0);
    }

    /**
     * Works on a copy and removes a color's first point when it lies within 1 of the straight line
     * from the last point, moved back one day, to the second point. Example: last point at 1200
     * with 0, second at 480 with 1000: slope is 1000/720, about 1.389, intercept about 333.3, so a
     * first point at time 0 with 332 to 334 is dropped. Only the first point is tested, and only
     * for colors with two or more points.
     */
    public List<ColorModel> getRequiredPoints() {

        List<ColorModel> requiredRamp =  duplicate();
        for (ColorModel color : requiredRamp) {
            if (color.getPoints().size() > 1) {

                PointModel lastPoint = color.getPoints().get(color.getPoints().size() - 1);
                PointModel nextPoint = color.getPoints().get(1);
                PointModel firstPoint = color.getPoints().get(0);

                // Find slope
                double a = (nextPoint.getIntensity()-lastPoint.getIntensity());
                double b = (nextPoint.getTime()-(lastPoint.getTime()-1440));
                double m = a/b;

                // Find intercept
                // Note - Used first point on slope to find intercept
                double x = nextPoint.getTime();
                double y = nextPoint.getIntensity();
                double l = y-(m*x);

                // Find computed Y from line
                double computedY = Math.round((m*firstPoint.getTime()) + l);

                // Find if point is the same (to the nearest 1)
                if (computedY >= firstPoint.getIntensity()-1 && computedY <= firstPoint.getIntensity()+1) {
                    color.deletePoint(0);
                }
            }
        }
        return requiredRamp;
    }

    /**
     * Requires a selected device. AiFi types receive the whole ramp as a schedule; other types get
     * it as the ramp of the selected group's selected preset. Only failures are reported, through
     * ErrorMessage.
     */
    public void save(final FragmentActivity activity) {
        DeviceList deviceList = DeviceList.get(activity.getApplicationContext());
        if (DeviceList.isAiFiType(deviceList.getSelectedDevice().getType())) {
            SetScheduleRequest scheduleRequest = new SetScheduleRequest(
                    deviceList.getSelectedDeviceHostName(),
                    getJsonRamps(deviceList)
            );
            scheduleRequest.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                    new ErrorMessage(activity, responseCode, true);
            });
            Prime.Send(scheduleRequest);
        }
        else {
            TankList tankList = TankList.getInstance();
            Group selectedGroup = tankList.getGroupSelection();
            SetGroupRampRequest scheduleRequest = new SetGroupRampRequest(
                    deviceList.getSelectedDeviceHostName(),
                    selectedGroup.getId(),
                    selectedGroup.getSelectedPreset().getId(),
                    getJsonRamps(deviceList)
            );
            scheduleRequest.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                    new ErrorMessage(activity, responseCode, true);
            });
            Prime.Send(scheduleRequest);
        }
    }

    /**
     * For non-AiFi devices, enabling means setting the selected group's mode to true.
     */
    public void enableSchedule(final FragmentActivity activity) {
        DeviceList deviceList = DeviceList.get(activity.getApplicationContext());
        if (DeviceList.isAiFiType(deviceList.getSelectedDevice().getType())) {
            EnableScheduleRequest scheduleRequest = new EnableScheduleRequest(deviceList.getSelectedDeviceHostName());
            scheduleRequest.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                    new ErrorMessage(activity, responseCode, true);
            });
            Prime.Send(scheduleRequest);
        }
        else {
            TankList tankList = TankList.getInstance();
            Group selectedGroup = tankList.getGroupSelection();
            SetGroupModeRequest modeRequest = new SetGroupModeRequest(
                    deviceList.getSelectedDeviceHostName(),
                    selectedGroup.getId(),
                    true);
            modeRequest.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                    new ErrorMessage(activity, responseCode, true);
            });
            Prime.Send(modeRequest);
        }
    }

    /**
     * Mirror of enableSchedule, setting the group mode to false on non-AiFi devices.
     */
    public void disableSchedule(final FragmentActivity activity) {
        DeviceList deviceList = DeviceList.get(activity.getApplicationContext());
        if (DeviceList.isAiFiType(deviceList.getSelectedDevice().getType())) {
            DisableScheduleRequest scheduleRequest = new DisableScheduleRequest(deviceList.getSelectedDeviceHostName());
            scheduleRequest.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                    new ErrorMessage(activity, responseCode, true);
            });
            Prime.Send(scheduleRequest);
        }
        else {
            TankList tankList = TankList.getInstance();
            Group selectedGroup = tankList.getGroupSelection();
            SetGroupModeRequest modeRequest = new SetGroupModeRequest(
                    deviceList.getSelectedDeviceHostName(),
                    selectedGroup.getId(),
                    false
            );
            modeRequest.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                    new ErrorMessage(activity, responseCode, true);
            });
            Prime.Send(modeRequest);
        }
    }

    /**
     * Only AiFi-type devices get a play request; for any other type nothing is sent.
     */
    public void play(final FragmentActivity activity) {
        DeviceList deviceList = DeviceList.get(activity.getApplicationContext());
        if (DeviceList.isAiFiType(deviceList.getSelectedDevice().getType())) {
            PlayScheduleRequest scheduleRequest = new PlayScheduleRequest(deviceList.getSelectedDeviceHostName());
            scheduleRequest.setOnResponseListener((response, responseCode) -> {
                if (responseCode != PrimeRequest.ResponseCode.NO_ERROR)
                    new ErrorMessage(activity, responseCode, true);
            });
            Prime.Send(scheduleRequest);
        }
    }


    public SortedMap<Prime.Color, Double> getIntensitiesAtCurrentTime() {
        return getIntensitiesAtTime(mCurrentTime);
    }
    /**
     * Keys are ordered by Color.getPosition; two colors with the same position would count as one
     * key, and the later one would overwrite the earlier.
     */
    public SortedMap<Prime.Color, Double> getIntensitiesAtTime(int time) {
        SortedMap<Prime.Color, Double> currentIntensities = new TreeMap<>((Prime.Color o1, Prime.Color o2)
            -> o1.getPosition() < o2.getPosition() ? -1 : (o1.getPosition() > o2.getPosition() ? 1 : 0));
        for (ColorModel colorModel : mColors) {
            int intensityAtTime = colorModel.getIntensityAtTime(time);
            currentIntensities.put(colorModel.getColorName(), (double) intensityAtTime);
        }
        return currentIntensities;
    }

    /**
     * Mutates the ramp: a point within 4 minutes of time is moved onto time (483 becomes 480),
     * otherwise a new point with the interpolated intensity is added. Returns the live point
     * objects, one per color in list order, so callers can edit them in place.
     */
    public List<PointModel> getPointsAtTime(int time) {
        List<PointModel> pointsOfTime = new List<>();
        for (ColorModel colorModel : mColors) {
            int intensityAtTime = colorModel.getIntensityAtTime(time);
            PointModel existingPoint = null;
            for (PointModel point : colorModel.getPoints()) {
                if (Math.abs(point.getTime() - time) < 5) {
                    existingPoint = point;
                    existingPoint.setTime(time);
                    break;
                }
            }
            if (existingPoint == null) {
                PointModel newPoint = new PointModel();
                newPoint.setTime(time).setIntensity(intensityAtTime);
                colorModel.addPoint(newPoint);
                existingPoint = newPoint;
            }
            pointsOfTime.add(existingPoint);
        }
        return pointsOfTime;
    }

    public boolean doPointsExistAtTime(int time) {

        // Rounds to the nearest 10 minutes and wraps, e.g. 1437 gives 143.7, rounded to 144, so
        // 1440, which becomes 0.
        int closestTen = Math.round(time/10f)*10 % 1440;
        boolean pointsExist = false;

        search:
        for (ColorModel colorModel : mColors) {
            for (PointModel point : colorModel.getPoints()) {
                // Any point of any color within 4 minutes of that slot counts.
                if (Math.abs(point.getTime() - closestTen) < 5) {
                    pointsExist = true;
                    break search;
                }
            }
        }
        return pointsExist;
    }

    /**
     * Updates easy setup
     * Rebuilds every color's points from sunrise, sunset and ramp time.
     * Returns false and changes nothing if the ramps would overlap, sunrise equals sunset
     * or the ramp time is 0.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    public boolean updateEasySetup(Integer sunrise, Integer sunset, Integer rampTime) {

        // A null argument keeps the current value.
        int testSunrise = sunrise == null ? mSunrise : sunrise;
        int testSunset = sunset == null ? mSunset : sunset;
        int testRampTime = rampTime == null ? mRampTime : rampTime;

        // The up ramp must fit between sunrise and sunset, and the down ramp between sunset and
        // the next sunrise. Defaults 480, 1080, 60 give a 600-minute day and an 840-minute night,
        // so this passes; a ramp of 700 would fail.
        if (testSunset > testSunrise && (testSunset - testSunrise < testRampTime || testSunrise - (testSunset - 1440) < testRampTime)) return false;
        else if (testSunrise > testSunset && (testSunrise - testSunset < testRampTime || testSunset - (testSunrise - 1440) < testRampTime)) return false;
        else if (testSunrise == testSunset) return false;
        else if (testRampTime == 0) return false;
        else {
            mSunrise = testSunrise;
            mSunset = testSunset;
            mRampTime = testRampTime;
            for (ColorModel colorModel : mColors) {
                int targetIntensity = colorModel.getEasySetupMax();
                int minIntensity = colorModel.getEasySetupMin();

                // Existing points are discarded without an undo backup.
                colorModel.getPoints().clear();

                // Four points per color: minimum at sunrise, maximum after the up ramp, maximum at
                // sunset, minimum after the down ramp; the ramp ends wrap past midnight, e.g.
                // sunset 1410 plus 60 gives 30.
                colorModel.addPoint(mSunrise, minIntensity);
                colorModel.addPoint((mSunrise + mRampTime) % 1440, targetIntensity);
                colorModel.addPoint(mSunset, targetIntensity);
                colorModel.addPoint((mSunset + mRampTime) % 1440, minIntensity);

                // Guarantee that points remain sorted
                Collections.sort(colorModel.getPoints());

                // Add first point (00:00) if it does not exist
                if (mSunrise != 0 && mSunset != 0 && (mSunrise + mRampTime) % 1440 != 0 && (mSunset + mRampTime) % 1440 != 0) {
                    // After sorting, index 0 is the earliest point and index 3 the latest, moved
                    // back one day; the line between them is evaluated at 0. With sunrise 480,
                    // sunset 1410, ramp 60, min 0 and max 1000: x0 = 30, y0 = 0, x1 = -30, y1 =
                    // 1000, so the midnight value is 500.
                    double x0 = colorModel.getPoints().get(0).getTime();
                    double x1 = colorModel.getPoints().get(3).getTime() - 1440;
                    double y0 = colorModel.getPoints().get(0).getIntensity();
                    double y1 = colorModel.getPoints().get(3).getIntensity();
                    double computedY = y0 - ((y1 - y0) / (x1 - x0) * x0);
                    PointModel pointModel = new PointModel();
                    pointModel.setTime(0).setIntensity((int) computedY);
                    // Inserted at the front; the sort below puts it in order.
                    colorModel.getPoints().add(0, pointModel);
                }

                colorModel.uniquePoints();

                // Perform sort one more time now that 00:00 is added
                Collections.sort(colorModel.getPoints());
            }
            return true;
        }
    }

    /**
     * Computes the checksum written into the ramp XML header
     * @param xmlString input string to compute a checksum with
     * @return the checksum of the string.
     */
    static int checksum(String xmlString) {
        // Whitespace is stripped first, so layout does not change the result. Each step computes
        // hash * 31 + c with int overflow wrapping, e.g. "ab" gives 97, then 97 * 31 + 98 = 3105.
        int hash = 0;
        char[] stringArray = xmlString.replaceAll("\\s+","").toCharArray();
        int stringLength = stringArray.length;
        int i=0;
        while (i < stringLength) {
            hash = (hash << 5) - hash + stringArray[i++];
        }
        // A negative hash is flipped with bitwise NOT, giving -hash - 1, so the result is never
        // negative.
        if (hash < 0) hash = ~hash;
        return hash;
    }

    /**
     * Saved ramps live under the app's internal files directory; the folder is created on first
     * use.
     */
    private static File getRampDirectory(Context context) {
        File sharedPreferencesRoot = context.getFilesDir();
        File rampFolder = new File(sharedPreferencesRoot, RAMP_FOLDER);
        if (!rampFolder.exists()) rampFolder.mkdir();
        return rampFolder;
    }

    /**
     * Deletes only the shareable copies in the external cache folder; a null listing, such as for
     * a missing folder, makes this return early.
     */
    public void clearDownloadableFiles(Context context) {
        File cacheRoot = context.getExternalCacheDir();
        File rampFolder = new File(cacheRoot, RAMP_FOLDER);
        File[] files = rampFolder.listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }
    /**
     * Writes to a fixed name in the external cache and overwrites any earlier copy, unlike
     * save(String, Context), which picks a free name; returns null if writing fails.
     */
    public File getRampDownloadableFile(Context context) {
        File cacheRoot = context.getExternalCacheDir();
        File rampFolder = new File(cacheRoot, RAMP_FOLDER);
        rampFolder.mkdir();
        String filename = mRampName == null ? RAMP_DEFAULT_NAME : mRampName;
        File rampFile = new File(rampFolder, filename + ".aip");
        try (FileOutputStream outputStream = new FileOutputStream(rampFile)) {
            outputStream.write(getXmlString().getBytes());
        } catch (Exception e) { e.printStackTrace(); return null; }
        return rampFile;
    }
    /**
     * The checksum covers only the colors block, which is built without whitespace, so it is the
     * same text the header describes.
     */
    private String getXmlString() {
        String xmlPrefix = "<?xml version='1.0' encoding='UTF-8' standalone='yes' ?>\n<ramp>\n";
        String xmlSuffix = "</ramp>\n";
        String xmlHeaderPrefix = "\t<header>\n\t\t<version>2</version>\n\t\t<checksum>";
        String xmlHeaderSuffix = "</checksum>\n\t</header>\n";
        String xmlColors = "<colors>";
        for (ColorModel colorModel : mColors) {
            // Each color gets its own element named by its lowercased enum name, holding one point
            // element per point with intensity and time.
            xmlColors += "<" + colorModel.getColorName().toString().toLowerCase() + ">";
            for (PointModel pointModel : colorModel.getPoints()) {
                xmlColors += "<point>";
                xmlColors += "<intensity>" + pointModel.getIntensity() + "</intensity>";
                xmlColors += "<time>" + pointModel.getTime() + "</time>";
                xmlColors += "</point>";
            }
            xmlColors += "</" + colorModel.getColorName().toString().toLowerCase() + ">";
        }
        xmlColors += "</colors>";
        String xmlHeader = xmlHeaderPrefix + checksum(xmlColors) + xmlHeaderSuffix;
        return xmlPrefix + xmlHeader + xmlColors + xmlSuffix;
    }

    /**
     * Saves this ramp as an .aip file in the ramp directory and sets its URI
     * @param rampName name of the given ramp; a "-n" suffix is appended if the file already exists
     * @param context Context object given by operating system
     * @return the URI of the saved file, or null if writing failed
     */
    public Uri save(String rampName, Context context) {

        // Sanitize file name to not include '/'
        rampName = rampName.replace("/","");
        // After removing '/', a name left empty falls back to the default name.
        if (rampName.isEmpty()) rampName = RAMP_DEFAULT_NAME;

        // Rename file if it already exists
        File rampFolder = getRampDirectory(context);
        String renameCount = "";
        int renameNumber = 0;
        boolean nameIsFree = false;
        // Rescans the whole folder after each clash: if "x.aip" exists it tries "x-1.aip", then
        // "x-2.aip", until no file matches.
        while (!nameIsFree) {
            nameIsFree = true;
            for (File testFile : rampFolder.listFiles()) {
                if (testFile.getName().equals(rampName + renameCount + ".aip")) {
                    nameIsFree = false;
                    renameCount = "-" + ++renameNumber;
                    break;
                }
            }
        }
        File myRamp = new File(rampFolder, rampName + renameCount + ".aip");
        try (FileOutputStream outputStream = new FileOutputStream(myRamp)) {
            outputStream.write(getXmlString().getBytes());
        } catch (Exception e) { e.printStackTrace(); return null; }

        // mURI changes only after a successful write.
        mURI = Uri.fromFile(myRamp);
        return mURI;
    }

    public void delete() {
        // Compares against the Uri.EMPTY instance; mURI is left as it was after the file is
        // removed.
        if (mURI != Uri.EMPTY) {
            File rampFile = new File(mURI.getPath());
            if (rampFile.exists()) rampFile.delete();
        }
    }

    /**
     * Each file is parsed with RampParser; unparsable, unnamed and default-named ramps are
     * skipped. The rest are trimmed to the colors in localRampModel and adjusted for
     * displayProducts before being returned.
     */
    public static List<RampModel> getSavedRamps(Context context, RampModel localRampModel, List<Product> displayProducts) {
        List<RampModel> savedRamps = new List<>();
        File savedRampsFolder = getRampDirectory(context);
        for (File file : savedRampsFolder.listFiles()) {
            RampModel temp = RampParser.parse(file);
            if (temp != null && temp.getRampName() != null) {
                if (!temp.getRampName().equals(RAMP_DEFAULT_NAME)) {
                    temp.keepColorsInRamp(localRampModel);
                    temp.fixForProducts(displayProducts);
                    savedRamps.add(temp);
                }
            }
        }
        return savedRamps;
    }

    /**
     * Colors are collected first and removed after the loop, so mColors is not changed while it is
     * being iterated.
     */
    private void keepColorsInRamp(RampModel localRampModel) {
        List<ColorModel> removeList = new List<>();
        cool: for (ColorModel colorModel : getColors()) {
            for (ColorModel localColorModel : localRampModel.getColors()) {
                if (localColorModel.getColorName() == colorModel.getColorName()) continue cool;
            }
            removeList.add(colorModel);
        }
        // remove colors the local ramp does not have
        for (ColorModel colorModel : removeList) {
            mColors.remove(colorModel);
        }
    }

    /**
     * Gathers every distinct point time across all colors, in ascending order. At each time every
     * color's interpolated intensity goes into colorList, PowerSlidersFragment adjusts that hash,
     * and each color's point there is set to the smaller of the adjusted value and the available
     * maximum. A color without a point at that time gets one inserted, but only if it has a later
     * point; past its last point nothing is added.
     */
    public void fixForProducts(List<Product> displayProducts) {
        List<Integer> allPoints = new List<>();
        for (ColorModel colorModel : getColors()) {
           for (PointModel pointModel : colorModel.getPoints()) {
                if (!allPoints.contains(pointModel.getTime())) allPoints.add(pointModel.getTime());
            }
        }
        Collections.sort(allPoints);
        AiFiColorList colorList = new AiFiColorList();
        for (Integer times : allPoints) {
            colorList.empty();
            for (ColorModel colorModel : getColors()) {
                findIntersection(colorList, colorModel, times);
            }
            PowerSlidersFragment.adjustIntensities(null, colorList.getColorHash(), displayProducts);
            HashMap<Prime.Color, Double> availableMax = PowerSlidersFragment.getAvailableMax(colorList.getColorHash(), displayProducts);

            for (ColorModel colorModel : getColors()) {
                for (int i=0; i<colorModel.getPoints().size(); i++) {
                    PointModel pointModel = colorModel.getPoints().get(i);

                    // A color missing from availableMax gets 0 available power, so its intensity
                    // at this time becomes 0.
                    double availablePower = availableMax.containsKey(colorModel.getColorName())
                            ? availableMax.get(colorModel.getColorName()) : 0;
                    double adjustedColorValue = colorList.getColorValue(colorModel.getColorName());
                    double intensity = Math.min(availablePower, adjustedColorValue);

                    if (pointModel.getTime() == times) {
                        pointModel.setIntensity((int) intensity);
                        break;
                    }
                    else if (pointModel.getTime() > times) {
                        colorModel.addPoint(times, (int) intensity);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Puts one value for colorModel at times into colorList: the exact point if present, else
     * linear interpolation between the surrounding points. A color with no points adds nothing.
     */
    private void findIntersection(AiFiColorList colorList, ColorModel colorModel, Integer times) {
        double intensity = 0;
        for (int i=0; i<colorModel.getPoints().size(); i++) {
            PointModel pointModel = colorModel.getPoints().get(i);
            if (pointModel.getTime() == times) {
                colorList.addColor(colorModel.getColorName(), pointModel.getIntensity());
                return;
            }
            else if (i < colorModel.getPoints().size() - 1) {
                if (times >= pointModel.getTime() && times < colorModel.getPoints().get(i+1).getTime()) {
                    // Find slope
                    double a = (colorModel.getPoints().get(i+1).getIntensity()-pointModel.getIntensity());
                    double b = (colorModel.getPoints().get(i+1).getTime()-pointModel.getTime());
                    double m = a/b;

                    // Find intercept
                    // Note - Used first point on slope to find intercept
                    double x = pointModel.getTime();
                    double y = pointModel.getIntensity();
                    double B = y-(m*x);

                    // Find computed Y from line
                    intensity = (m*times) + B;
                    colorList.addColor(colorModel.getColorName(), intensity);
                    return;
                }
            }
            // Reached only when no earlier point matched: extrapolates from the last point toward
            // the first point's intensity over the span up to 1439. Example: points 480 with 0 and
            // 1080 with 1000, times 1200: slope is -1000/359, about -2.786, giving about 665.7. A
            // single point gives slope 0 and its own intensity.
            if (i == colorModel.getPoints().size() - 1) {
                // Find slope
                double a = (colorModel.getPoints().get(0).getIntensity()-colorModel.getPoints().get(i).getIntensity());
                double b = 1439 - (colorModel.getPoints().get(i).getTime());
                double m = a/b;

                // Find intercept
                // Note - Used first point on slope to find intercept
                double x = pointModel.getTime();
                double y = pointModel.getIntensity();
                double B = y-(m*x);

                // Find computed Y from line
                intensity = (m*times) + B;
                colorList.addColor(colorModel.getColorName(), intensity);
            }
        }
    }

    /**
     * Same deep copy as duplicate, including each color's easy setup minimum and maximum.
     */
    public List<ColorModel> getColorsCopy() {
        List<ColorModel> colorModelList = new List<>();
        for (ColorModel colorModel : mColors) {
            ColorModel tempColor = new ColorModel();
            tempColor.setColorName(colorModel.getColorName());
            tempColor.setEasySetupMin(colorModel.getEasySetupMin());
            tempColor.setEasySetupMax(colorModel.getEasySetupMax());
            for (PointModel pointModel : colorModel.getPoints()) {
                tempColor.addPoint(pointModel.getTime(), pointModel.getIntensity());
            }
            colorModelList.add(tempColor);
        }
        return colorModelList;
    }

    /**
     * Times are listed in order of first appearance, colors first and then points, not sorted.
     */
    public List<Integer> getUniquePointTimes() {
        List<Integer> times = new List<>();
        for (ColorModel color : getColors()) {
            for (PointModel point : color.getPoints()) {
                if (!times.contains(point.getTime())) {
                    times.add(point.getTime());
                }
            }
        }
        return times;
    }

    /**
     * Replaces all schedule points. Times come from getRequiredPoints, which can drop a midnight
     * point, while intensities are read from the full ramp. Past maxSupportedPoints the remaining
     * times are skipped; since the time list is unsorted, which times survive depends on color and
     * point order. The result is sorted and fixFlags is called at the end.
     */
    public void apply(PointSchedule schedule, List<MobiusProduct> mobiusProducts, List<DeviceTypes.VisualID> visualIDList, int maxSupportedPoints) {
        schedule.points.clear();
        RampModel rampModel = new RampModel();
        rampModel.setColors(getRequiredPoints());
        List<Integer> times = rampModel.getUniquePointTimes();

        for (int time : times) {
            if (schedule.points.size() < maxSupportedPoints) {

                SortedMap<Prime.Color, Double> primeColors = getIntensitiesAtTime(time);
                Point point = new Point(time, new LightPrimitive(new Hashtable<DeviceTypes.VisualID, Short>()));
                visualIDList.each(visualID -> {
                    // Every visual ID starts at 0 except Brightness, which starts at 1000.
                    point.getLightPrimitive().add(visualID, visualID == DeviceTypes.VisualID.Brightness ? (short) 1000 : 0);
                });
                for (DeviceTypes.VisualID visualID : visualIDList) {
                    if (visualID.aiString() != null) {
                        Prime.Color color = Prime.Color.init(visualID.aiString());
                        if (color != null) {
                            Double d = primeColors.get(color);
                            if (d != null) {
                                // Clamps to 0..2000 before the short cast, e.g. 2500 becomes 2000
                                // and -3 becomes 0.
                                point.getLightPrimitive().set(visualID, (short) Math.max(Math.min(d, 2000), 0));
                            }
                        }
                    }
                }

                // The Mobius product limits are applied after the color values are filled in,
                // before the point joins the schedule.
                MobiusSlidersFragment.adjustIntensities(null, point.getLightPrimitive(), mobiusProducts);
                schedule.add(point);
            }
        }
        schedule.sort();
        schedule.fixFlags();
    }

    public String getRampName() {
        return mRampName;
    }

    public void setRampName(String rampName) {
        this.mRampName = rampName;
    }


    public int getActualTime() {
        return mActualTime;
    }

    public List<ColorModel> getColors() {
        return mColors;
    }

    public int getCurrentTime() {
        return mCurrentTime;
    }

    public Date getLastModified() {
        return mLastModified;
    }

    public int getRampTime() {
        return mRampTime;
    }

    public int getSunrise() {
        return mSunrise;
    }

    public int getSunset() {
        return mSunset;
    }

    public Uri getURI() {
        return mURI;
    }

    /**
     * Stores the given list itself without copying or sorting it.
     */
    public void setColors(List<ColorModel> colors) {
        mColors = colors;
    }

    public void setCurrentTime(int time) {
        // Not wrapped to one day, unlike setActualTime.
        this.mCurrentTime = time;
    }

    public void setLastModified(Date lastModified) {
        this.mLastModified = lastModified;
    }

    public void setRampTime(int rampTime) {
        this.mRampTime = rampTime;
    }

    /**
     * These setters skip updateEasySetup's checks and do not rebuild any points.
     */
    public void setSunrise(int sunrise) {
        this.mSunrise = sunrise;
    }

    public void setSunset(int sunset) {
        this.mSunset = sunset;
    }

    public void setURI(Uri URI) {
        this.mURI = URI;
    }
}
