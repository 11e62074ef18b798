package com.mivivio.prime.primeEffects;

/**
 * Hold the time and probability for a single weather event. This class holds a start and end time along with a
 * probability that it happens, an intensity for the event, and a selection flag to determine if it is currently
 * selected or not.
 */
class WeatherEvent {
    /**
     * Is this point the currently selected point?
     */
    private boolean mSelected;

    /**
     * The unique identifier for this storm event.
     */
    private int mId;

    /**
     * The time when the event starts at (Value from PrimeHD is in minutes, e.g. 1:00 AM = 60).
     */
    private int mStartTime;

    /**
     * The time when the event ends (Value from PrimeHD is in minutes, e.g. 1:00 PM = 780).
     */
    private int mEndTime;

    /**
     * The amount of intensity.
     */
    private int mIntensity;

    /**
     * The probability that the event occurs.
     */
    private int mProbability;

    /**
     * Is this event splitting 12 AM, in which case, the event is drawn as two parts?
     */
    private boolean mSplit;

    /**
     * The constructor for a new WeatherEvent.
     *
     * @param isSelected the selected state of this point
     * @param id The unique identifier for this storm event.
     * @param startTime the time to start storm data
     * @param endTime the time to end storm data
     * @param intensity the amount of intensity
     * @param probability the probability that this storm event occurs
     */
    WeatherEvent(boolean isSelected, int id, int startTime, int endTime, int intensity, int probability) {
        mSelected = isSelected;
        // The id also indexes the activity's per-event timers, so it must stay in 0–999.
        mId = id;
        mStartTime = startTime;
        mEndTime = endTime;
        mIntensity = intensity;
        mProbability = probability;
        // An event is split when it crosses midnight, e.g. start 1320 and end 120 (22:00–02:00).
        // Equal times are not split. The constructor does not wrap its times.
        mSplit = mStartTime > mEndTime;
    }

    /**
     * Set the start time for this WeatherEvent.
     *
     * @param startTime the new start time to set (Value passed in is in minutes, e.g. 1A.M. = 60).
     */
    void setStartTime(int startTime) {
        mStartTime = fixTime(startTime);
        // The split flag must be recomputed after every time change.
        mSplit = mStartTime > mEndTime;
    }

    /**
     * Set the end time for this WeatherEvent; fix the time if necessary.
     *
     * @param endTime the new end time to set (Value passed in is in minutes, e.g. 1P.M. = 780).
     */
    void setEndTime(int endTime) {
        mEndTime = fixTime(endTime);
        mSplit = mStartTime > mEndTime;
    }

    /**
     * Check on the time and bring it into bounds if necessary (0 to 23:59); time is handled in minutes (e.g. 1 A.M. =
     * 60).
     *
     * @param time the time in minutes
     * @return the corrected time
     */
    private int fixTime(int time) {
        // Only one day is added or removed: -60 becomes 1380 and 1500 becomes 60. Only input from
        // -1440 to 2879 ends up in 0–1439; for example, 3000 becomes 1560.
        if (time < 0) {
            time += 24 * 60;
        }
        else if (time >= 24 * 60) {
            time -= 24 * 60;
        }

        return time;
    }

    /**
     * Get the end time, measured in number of minutes since the start of the day (e.g. 1 A.M. = 60).
     *
     * @return the end time
     */
    int getEndTime() {
        return mEndTime;
    }

    /**
     * Get the unique identifier for this storm event.
     *
     * @return The unique identifier for this storm event.
     */
    public int getId() {
        return mId;
    }

    /**
     * Get the intensity for this event.
     *
     * @return the intensity
     */
    public int getIntensity() {
        return mIntensity;
    }

    /**
     * Get the probability that this event happens.
     *
     * @return the probability
     */
    public int getProbability() {
        return mProbability;
    }

    /**
     * Get the time in minutes since the start of the day (e.g. 1 A.M. = 60).
     *
     * @return the start time
     */
    int getStartTime() {
        return mStartTime;
    }

    /**
     * Is this point the currently selected point?
     *
     * @return true if this point is selected, false if not
     */
    public boolean isSelected() {
        return mSelected;
    }

    /**
     * Is this point splitting 12 AM, in which case it needs to be drawn as two parts?
     *
     * @return true if this points spans 12 AM
     */
    public boolean isSplit() {
        return mSplit;
    }

    /**
     * Set the unique identifier for this storm event.
     *
     * @param id The unique identifier for this storm event.
     */
    public void setId(int id) {
        mId = id;
    }

    /**
     * Set the intensity of this event.
     *
     * @param intensity the new intensity
     */
    public void setIntensity(int intensity) {
        mIntensity = intensity;
    }

    /**
     * Set the probability for this event.
     *
     * @param probability the new probability
     */
    public void setProbability(int probability) {
        mProbability = probability;
    }

    /**
     * Make this point the current selected point.
     *
     * @param selectFlag true to select this point, false to not
     */
    public void setSelected(boolean selectFlag) {
        mSelected = selectFlag;
    }
}
