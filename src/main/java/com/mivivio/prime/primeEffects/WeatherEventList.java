/*
 * Keeps one process-wide list of weather events on a 0–1440 minute daily clock, sorted by start
 * time, plus an enabled flag. getInstance restores the list from Gson JSON in a Bundle only on its
 * first call, and saveWeatherList writes that key back. Events enter through addEvent or
 * setStorms, and both re-sort. checkTimeValidity skips every selected event, so an event being
 * edited is never tested against itself. An event whose start is after its end wraps past
 * midnight.
 */
package com.mivivio.prime.primeEffects;

import android.os.Bundle;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class WeatherEventList {
    private List<WeatherEvent> mEvents = new ArrayList<>();
    /**
     * Orders by start minute only; Collections.sort is stable, so equal starts keep insertion
     * order. transient keeps Gson from writing this field into the saved JSON.
     */
    private transient Comparator<WeatherEvent> comparator = (event1, event2) -> event1.getStartTime() < event2.getStartTime() ? -1 : (event1.getStartTime() > event2.getStartTime() ? 1 : 0);
    private boolean mEnabled;

    private static WeatherEventList instance;

    public static WeatherEventList getInstance(Bundle savedInstanceState) {
        if (instance == null) {
            if (savedInstanceState != null && savedInstanceState.getString("WEATHER_EVENT_LIST") != null) {
                instance = new Gson().fromJson(savedInstanceState.getString("WEATHER_EVENT_LIST"), WeatherEventList.class);
            } else {
                instance = new WeatherEventList();
            }
        }
        return instance;
    }

    public static WeatherEventList getInstance() {
        return getInstance(null);
    }

    private WeatherEventList() {

    }

    /**
     * Writes the events and the enabled flag under the key getInstance reads, so the list can be
     * rebuilt while the instance is still null.
     */
    public void saveWeatherList(Bundle savedInstance) {
        Gson gson = new Gson();
        String json = gson.toJson(this);
        savedInstance.putString("WEATHER_EVENT_LIST", json);
    }

    /**
     * An id of 0 asks for the lowest free id. Every insert re-sorts, so index stepping and
     * getEventAtTime follow start order. No overlap check is done here.
     */
    void addEvent(boolean selected, int id, int startTime, int endTime, int intensity, int probability) {
        if (id == 0) {
            id = getUniqueId();
        }
        mEvents.add(new WeatherEvent(selected, id, startTime, endTime, intensity, probability));
        sort();
    }

    WeatherEvent getSelectedEvent() {
        for (WeatherEvent event : mEvents) {
            if (event.isSelected()) {
                return event;
            }
        }
        return null;
    }

    void clearSelection() {
        for (WeatherEvent event : mEvents) {
            event.setSelected(false);
        }
    }

    /**
     * Returns the first event in start order whose span holds the minute, with the end excluded.
     * For a wrapping span from 1380 to 60, minutes 1380–1439 and 0–59 both match.
     */
    WeatherEvent getEventAtTime(int time) {
        for (WeatherEvent event : mEvents) {
            int eventStart = event.getStartTime();
            int eventEnd = event.getEndTime();
            if (eventStart > eventEnd && (time >= eventStart || time < eventEnd)) {
                // event spans midnight
                return event;
            } else if (time >= eventStart && time < eventEnd) {
                return event;
            }
        }
        return null;
    }

    void deleteSelected() {
        mEvents.remove(getSelectedEvent());
    }

    /**
     * Rejects a zero-length span or any overlap with an unselected event. A wrapping side is cut
     * into a piece up to 1440 and a piece from 0. The from-0 piece is skipped when its end is 0,
     * because equal starts count as overlap and would make the empty piece clash. Two wrapping
     * spans always clash, since both cover midnight. Example: an existing span 60–120 and a
     * candidate 100–200 give false.
     */
    boolean checkTimeValidity(int startTime, int endTime) {
        boolean timesValid = true;
        if (startTime == endTime) {
            timesValid = false;
        }
        for (WeatherEvent event : mEvents) {
            int spanStart = event.getStartTime();
            int spanEnd = event.getEndTime();
            if (!event.isSelected()) {
                if (event.isSplit() && startTime < endTime) {
                    if ((spanEnd > 0 && checkBoundOverlap(0, spanEnd, startTime, endTime)) || checkBoundOverlap(spanStart, 1440, startTime, endTime)) {
                        timesValid = false;
                        break;
                    }
                } else if (!event.isSplit() && startTime < endTime && checkBoundOverlap(spanStart, spanEnd, startTime, endTime)) {
                    timesValid = false;
                    break;
                } else if (event.isSplit() && startTime > endTime) {
                    timesValid = false;
                    break;
                } else if (!event.isSplit() && startTime > endTime) {
                    if (checkBoundOverlap(spanStart, spanEnd, startTime, 1440) || (endTime > 0 && checkBoundOverlap(spanStart, spanEnd, 0, endTime))) {
                        timesValid = false;
                        break;
                    }
                }
            }
        }
        return timesValid;
    }

    public void sort() {
        Collections.sort(mEvents, comparator);
    }

    /**
     * Steps back in start order and wraps, so index 0 of 3 events becomes -1 + 3 = 2. With nothing
     * selected it picks the first event, and with an empty list it does nothing.
     */
    void selectPrevious() {
        int selectedIndex;
        if (getSelectedEvent() != null) {
            selectedIndex = mEvents.indexOf(getSelectedEvent()) - 1;
            if (selectedIndex < 0) {
                selectedIndex += mEvents.size();
            }
            clearSelection();
            mEvents.get(selectedIndex).setSelected(true);
        } else if (mEvents.size() > 0) {
            mEvents.get(0).setSelected(true);
        }
    }

    /**
     * Steps forward and wraps with a modulo, so index 2 of 3 becomes 0. With nothing selected it
     * picks the last event.
     */
    void selectNext() {
        int selectedIndex;
        if (getSelectedEvent() != null) {
            selectedIndex = mEvents.indexOf(getSelectedEvent()) + 1;
            selectedIndex %= mEvents.size();
            clearSelection();
            mEvents.get(selectedIndex).setSelected(true);
        } else if (mEvents.size() > 0) {
            mEvents.get(mEvents.size() - 1).setSelected(true);
        }
    }

    /**
     * Rebuilds the list from an enable flag and a storms array. A malformed entry stops parsing at
     * that point, keeps the storms already added and only prints the error.
     */
    void setStorms(JSONObject storms) {
        mEvents.clear();
        try {
            mEnabled = storms.getBoolean("enable");
            JSONArray jsonArray = storms.getJSONArray("storms");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject storm = jsonArray.getJSONObject(i);
                addEvent(false, storm.getInt("id"), storm.getInt("start"), storm.getInt("end"), storm.getInt("intensity"), storm.getInt("probability"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lowest id from 1 to 999 not in use. If all are taken it returns 0, the same
     * value addEvent reads as "assign one".
     */
    private int getUniqueId() {
        int uniqueId = 0;
        for (int i = 1; i < 1000; i++) {
            boolean unique = true;
            for (WeatherEvent event : mEvents) {
                if (event.getId() == i) {
                    unique = false;
                }
            }
            if (unique) {
                uniqueId = i;
                break;
            }
        }
        return uniqueId;
    }

    WeatherEvent getStormById(int stormId) {
        for (WeatherEvent event : mEvents) {
            if (event.getId() == stormId) {
                return event;
            }
        }
        return null;
    }

    /**
     * Counts as overlap when one span strictly crosses into the other or when they share a start
     * or an end. Spans that only touch, such as 60–120 and 120–180, do not overlap, so events may
     * sit end to end.
     */
    private boolean checkBoundOverlap(int start1, int end1, int start2, int end2) {
        return (start1 > start2 && start1 < end2) ||
                (end1 > start2 && end1 < end2) ||
                (start2 > start1 && start2 < end1) ||
                (end2 > start1 && end2 < end1) ||
                (end1 == end2) || (start1 == start2);
    }

    public List<WeatherEvent> getEvents() {
        return mEvents;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean mEnabled) {
        this.mEnabled = mEnabled;
    }
}
