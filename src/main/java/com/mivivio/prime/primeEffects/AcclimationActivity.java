/*
 * Screen for editing an acclimation setting: an on/off flag, start and end moments held as
 * "yyyy-MM-dd HH:mm:ss" strings, and a per-colour intensity between 0 and 1000. The values come
 * from the saved instance state or, on first launch, from the launching intent's ENABLED, START,
 * END and INTENSITIES extras, with the intensities carried as Gson JSON. An inner adapter lays the
 * list out as fixed header and setting cells followed by one slider cell per colour, and the
 * sliders show each intensity as a reduction percent. Date and time picker fragments write back
 * through onDateChanged and onTimeChanged. Every change ends in setReturnValues, which checks the
 * dates and rebuilds the result intent, so the caller always gets the latest state.
 */
package com.mivivio.prime.primeEffects;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.primeControl.controller.TimePickerFragment;
import com.mivivio.prime.primeSettings.AppCompatListActivity;
import com.mivivio.prime.primeSettings.DatePickerFragment;
import com.mivivio.prime.utilities.ArrayUtilities;
import com.mivivio.prime.utilities.TimeUtilities;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class AcclimationActivity extends AppCompatListActivity implements
        DatePickerFragment.DateChangedListener, TimePickerFragment.TimerPickerListener {

    /**
     * Keys passed to the picker fragments and handed back in their callbacks, telling start edits
     * from end edits.
     */
    private static final String KEY_ACCLIMATION_START_DATE = "START_DATE";
    private static final String KEY_ACCLIMATION_START_TIME = "START_TIME";
    private static final String KEY_ACCLIMATION_END_DATE = "END_DATE";
    private static final String KEY_ACCLIMATION_END_TIME = "END_TIME";
    /**
     * Every parse and format in this class goes through this one format; Locale.ENGLISH keeps the
     * stored strings the same whatever the device locale is.
     */
    public static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private AcclimationAdapter mAdapter;
    /**
     * Start moment in dateFormat's pattern; each start field read or written parses this string
     * again.
     */
    private String mStart;
    private String mEnd;
    private boolean mEnabled;
    /**
     * Scratch calendar shared by all the field getters and setters; each call first resets it from
     * the string it works on.
     */
    private Calendar mCalendar;

    /**
     * Orders colours by getPosition, so the slider cells follow that order; two colours with the
     * same position would count as one key.
     */
    private Comparator<Prime.Color> mComparator = (color, color1) -> {
        if (color.getPosition() < color1.getPosition()) {
            return -1;
        } else if (color.getPosition() > color1.getPosition()) {
            return 1;
        } else {
            return 0;
        }
    };
    /**
     * Keyed with the position comparator, so entries iterate in display order, which
     * getColorAtPosition depends on.
     */
    private SortedMap<Prime.Color, Integer> mIntensities = new TreeMap<>(mComparator);


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(android.R.layout.list_content);
        mCalendar = Calendar.getInstance();

        Gson gson = new Gson();

        // Saved state wins over the intent, so slider changes survive recreation instead of being
        // reset to the caller's values.
        if (savedInstanceState != null) {
            //restore the data from the last instance
            mEnabled = savedInstanceState.getBoolean("ENABLED");
            mStart = savedInstanceState.getString("START");
            mEnd = savedInstanceState.getString("END");

            String json = savedInstanceState.getString("INTENSITIES");
            Type fooType = new TypeToken<TreeMap<Prime.Color, Integer>>() {
            }.getType();
            // Gson builds its own TreeMap in the enum's natural order; copying the entries into
            // mIntensities re-sorts them by position.
            TreeMap<Prime.Color, Integer> data = gson.fromJson(json, fooType);

            for (Prime.Color color : data.keySet()) {
                mIntensities.put(color, data.get(color));
            }
        } else {
            //restore the values from the caller's intent
            Intent intent = getIntent();
            mEnabled = intent.getBooleanExtra("ENABLED", false);
            mStart = intent.getStringExtra("START");
            mEnd = intent.getStringExtra("END");

            // Precondition: the intent must carry INTENSITIES as a JSON map, because data is used
            // below without a null check.
            String json = intent.getStringExtra("INTENSITIES");
            Type fooType = new TypeToken<TreeMap<Prime.Color, Integer>>() {
            }.getType();
            TreeMap<Prime.Color, Integer> data = gson.fromJson(json, fooType);

            for (Prime.Color color : data.keySet()) {
                mIntensities.put(color, data.get(color));
            }
        }


        // Called once before any edit, so backing out straight away still returns the values that
        // came in, after validation.
        setReturnValues();

        ListView listView = getListView();

        listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
        listView.setFooterDividersEnabled(false);

        // The footer is added as not selectable; it is not one of the adapter's cells, so getCells
        // never covers its position.
        listView.addFooterView(getLayoutInflater().inflate(R.layout.list_footer, listView, false), null, false);

        //build the list
        mAdapter = new AcclimationAdapter();
        setListAdapter(mAdapter);
    }


    /**
     * Reads one Calendar field of the start moment; if mStart cannot be parsed it returns 0.
     */
    private int getStartField(int field) {
        try {
            Date tmp = dateFormat.parse(mStart);
            mCalendar.setTime(tmp);
            return mCalendar.get(field);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Changes one field and writes mStart back in the same format; on a parse failure mStart stays
     * unchanged. Calendar is lenient by default, so an out-of-range result rolls over into the
     * next field.
     */
    private void setStartField(int field, int value) {
        try {
            Date tmp = dateFormat.parse(mStart);
            mCalendar.setTime(tmp);
            mCalendar.set(field, value);
            mStart = dateFormat.format(mCalendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as getStartField, applied to mEnd.
     */
    private int getEndField(int field) {
        try {
            Date tmp = dateFormat.parse(mEnd);
            mCalendar.setTime(tmp);
            return mCalendar.get(field);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * Same as setStartField, applied to mEnd.
     */
    private void setEndField(int field, int value) {
        try {
            Date tmp = dateFormat.parse(mEnd);

            mCalendar.setTime(tmp);
            mCalendar.set(field, value);
            mEnd = dateFormat.format(mCalendar.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ENABLED", mEnabled);
        outState.putString("START", mStart);
        outState.putString("END", mEnd);

        Gson gson = new Gson();
        // The intensities are stored as JSON so that onCreate can read them back through the same
        // Gson path it uses for the intent.
        String json = gson.toJson(mIntensities);
        outState.putString("INTENSITIES", json);
    }


    private class AcclimationAdapter extends BaseAdapter {
        /**
         * Fixed cell ids are 1 to 9; colour cells use 20 and up so they never clash with these.
         */
        static final int ENABLE_HEADER = 1;
        static final int ENABLE_CELL = 2;
        static final int START_HEADER = 3;
        static final int START_DATE = 4;
        static final int STATE_TIME = 5;
        static final int END_HEADER = 6;
        static final int END_DATE = 7;
        static final int END_TIME = 8;
        static final int COLOR_HEADER = 9;

        /**
         * Rebuilt on every call, so the cell list always matches the current size of mIntensities.
         */
        public int[] getCells() {
            //build initial cells
            int[] cells = {
                    ENABLE_HEADER,
                    ENABLE_CELL,
                    START_HEADER,
                    START_DATE,
                    STATE_TIME,
                    END_HEADER,
                    END_DATE,
                    END_TIME,
                    COLOR_HEADER
            };

            //build the color cells
            int[] colors = new int[mIntensities.size()];
            for (int i = 0; i < mIntensities.size(); i++) {
                // With three colours the colour ids are 20, 21 and 22, placed after the nine fixed
                // cells.
                colors[i] = 20 + i;
            }

            //combine all the cells together
            cells = ArrayUtilities.merge(cells, colors);

            return cells;
        }

        @Override
        public int getCount() {
            return getCells().length;
        }

        @Override
        public long getItemId(int position) {
            // The id is the cell type or colour id, not the list position.
            return getCells()[position];
        }

        @Override
        public Object getItem(int position) {
            return getCells()[position];
        }

        @Override
        public View getView(int position, View view, ViewGroup listView) {
            if (view == null) {
                // Every cell type shares this one layout, so a recycled row can be any earlier
                // type; hence the reset below.
                view = getLayoutInflater().inflate(R.layout.list_item_generic, null);
            }
            // Reset every time, because header cells replace the background with a plain colour
            // that a recycled row would otherwise keep.
            view.setBackgroundResource(R.drawable.list_item_background);

            //load all the widgets into memory
            TextView footer = view.findViewById(R.id.footer);
            TextView header = view.findViewById(R.id.header);
            ImageView icon = view.findViewById(R.id.icon);
            TextView title = view.findViewById(R.id.label);
            TextView description = view.findViewById(R.id.description);
            Switch listSwitch = view.findViewById(R.id.list_switch);
            SeekBar seekBar = view.findViewById(R.id.seekBar);
            TextView seekBarLabel = view.findViewById(R.id.seekBar_label);

            //hide everything in case we have items from previous cells
            footer.setVisibility(View.GONE);
            header.setVisibility(View.GONE);
            icon.setVisibility(View.GONE);
            title.setVisibility(View.GONE);
            description.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);
            seekBar.setVisibility(View.GONE);
            seekBarLabel.setVisibility(View.GONE);

            //load in the right widgets
            int cell = getCells()[position];
            switch (cell) {
                case ENABLE_HEADER:
                    header.setText("");
                    header.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;
                case ENABLE_CELL:
                    icon.setImageResource(R.drawable.icon_acclimation);
                    icon.setVisibility(View.VISIBLE);
                    title.setText(R.string.acclimation);
                    title.setVisibility(View.VISIBLE);
                    listSwitch.setChecked(mEnabled);
                    listSwitch.setVisibility(View.VISIBLE);
                    // A new listener is attached on each bind, replacing the one a recycled row
                    // carried for its earlier cell.
                    listSwitch.setOnCheckedChangeListener((compoundButton, enabled) -> {
                        mEnabled = enabled;
                        setReturnValues();
                    });
                    break;
                case START_HEADER:
                    header.setText(R.string.start_acclimation);
                    header.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;
                case START_DATE:
                    title.setText(R.string.start_date);
                    title.setVisibility(View.VISIBLE);
                    String value = TimeUtilities.getDateString(getStartField(Calendar.DAY_OF_MONTH), getStartField(Calendar.MONTH), getStartField(Calendar.YEAR));
                    description.setText(value);
                    description.setVisibility(View.VISIBLE);
                    break;
                case STATE_TIME:
                    title.setText(R.string.start_time);
                    title.setVisibility(View.VISIBLE);

                    //convert the hours and minutes to minutes from midnight
                    int start = getStartField(Calendar.HOUR_OF_DAY) * 60 + getStartField(Calendar.MINUTE);
                    description.setText(com.c2.comm.utilities.TimeUtilities.convertMinuteToTime(start, false, false));
                    description.setVisibility(View.VISIBLE);
                    break;
                case END_HEADER:
                    header.setText(R.string.end_acclimation);
                    header.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;
                case END_DATE:
                    title.setText(R.string.end_date);
                    title.setVisibility(View.VISIBLE);
                    value = TimeUtilities.getDateString(getEndField(Calendar.DAY_OF_MONTH), getEndField(Calendar.MONTH), getEndField(Calendar.YEAR));
                    description.setText(value);
                    description.setVisibility(View.VISIBLE);
                    break;
                case END_TIME:
                    title.setText(R.string.end_time);
                    title.setVisibility(View.VISIBLE);

                    //convert the hours and minutes to minutes from midnight
                    int end = getEndField(Calendar.HOUR_OF_DAY) * 60 + getEndField(Calendar.MINUTE);
                    description.setText(com.c2.comm.utilities.TimeUtilities.convertMinuteToTime(end, false, false));
                    description.setVisibility(View.VISIBLE);
                    break;
                case COLOR_HEADER:
                    header.setText(R.string.starting_reduction_percent);
                    header.setVisibility(View.VISIBLE);
                    view.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;
                default:
                    // Any other id is a colour cell; its list position maps to an entry of
                    // mIntensities.
                    Map.Entry<Prime.Color, Integer> color = getColorAtPosition(position);
                    if (color != null) {
                        int pct = convertMaxIntensityToReductionPercent(color.getValue());
                        // Removing the old listener first stops setProgress from firing a recycled
                        // row's callback and writing this progress into another colour.
                        seekBar.setOnSeekBarChangeListener(null);
                        seekBar.setProgress(pct);
                        seekBar.setVisibility(View.VISIBLE);
                        // The tag carries the colour's name, which the listener uses to find which
                        // entry to update.
                        seekBar.setTag(color.getKey().toString());
                        seekBarLabel.setText(String.valueOf(convertMaxIntensityToReductionPercent(color.getValue())));
                        seekBarLabel.setVisibility(View.VISIBLE);

                        //alter the bar color
                        seekBar.getProgressDrawable().setColorFilter(color.getKey().getColor(), PorterDuff.Mode.SRC_ATOP);
                        seekBar.getThumb().setColorFilter(color.getKey().getColor(), PorterDuff.Mode.SRC_ATOP);

                        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar, int progress, boolean b) {
                                // The label sits next to the slider in the same parent, so it is
                                // found there by id rather than through the adapter.
                                ViewGroup viewGroup = (ViewGroup) seekBar.getParent();

                                if (viewGroup == null) {
                                    return;
                                }

                                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                                    View currView = viewGroup.getChildAt(i);

                                    if (!(currView instanceof TextView)) {
                                        continue;
                                    }

                                    if (currView.getId() == R.id.seekBar_label) {
                                        ((TextView) currView).setText(String.valueOf(progress));
                                        break;
                                    }

                                }

                                //get the color associated with this seekbar
                                String name = seekBar.getTag().toString();
                                // Matches the tag against each enum constant's string form,
                                // ignoring case.
                                for (Prime.Color c : Prime.Color.values()) {
                                    if (name.equalsIgnoreCase(c.toString())) {
                                        //update the intensity
                                        int intensity = convertPercentReductionToMaxIntensity(progress);
                                        // The map is updated while dragging, but the result intent
                                        // only changes when the drag ends.
                                        mIntensities.put(c, intensity);
                                    }
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                                // Rebuilds the result once per drag instead of once per progress
                                // step.
                                setReturnValues();
                            }
                        });
                    }
                    break;
            }

            return view;
        }
    }


    /**
     * Colour cells start at list position 9, the same value as COLOR_HEADER, so position 9 gives
     * the first entry and 10 the second; a position past the last entry returns null.
     */
    private Map.Entry<Prime.Color, Integer> getColorAtPosition(int position) {
        int pos = AcclimationAdapter.COLOR_HEADER;
        for (Map.Entry<Prime.Color, Integer> color : mIntensities.entrySet()) {
            if (pos == position) {
                return color;
            }

            pos++;
        }

        return null;
    }


    /**
     * Convert from a max intensity value to a reduction percent.
     *
     * @param intensity The max intensity value.
     * @return The reduction percent
     */
    private static int convertMaxIntensityToReductionPercent(int intensity) {
        //the intensities are between 0 and 1000. Reduce it down to a percent.
        float pct = intensity / 10.0f;

        //invert the value
        pct = 100 - Math.round(pct);

        return (int) pct;
    }

    /**
     * Convert from a reduction percent value to a max intensity.
     *
     * @param reductionPercent The reduction percent
     * @return The max intensity
     */
    private static int convertPercentReductionToMaxIntensity(int reductionPercent) {
        // Inverse of the conversion above: 24 gives 1000 - 240 = 760, so a value can shift by up
        // to 5 on a round trip.
        return 1000 - (reductionPercent * 10);
    }


    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // The position indexes getCells, so cells other than the four date and time rows ignore
        // the click.
        switch (mAdapter.getCells()[position]) {
            case AcclimationAdapter.START_DATE:
                DatePickerFragment.create(
                        KEY_ACCLIMATION_START_DATE,
                        getStartField(Calendar.DAY_OF_MONTH), getStartField(Calendar.MONTH), getStartField(Calendar.YEAR)
                ).show(getSupportFragmentManager(), "start_date");
                break;
            case AcclimationAdapter.STATE_TIME:
                TimePickerFragment.create(
                        KEY_ACCLIMATION_START_TIME,
                        getStartField(Calendar.HOUR_OF_DAY), getStartField(Calendar.MINUTE),
                        false, 1
                ).show(getSupportFragmentManager(), "start_time");
                break;
            case AcclimationAdapter.END_DATE:
                DatePickerFragment.create(
                        KEY_ACCLIMATION_END_DATE,
                        getEndField(Calendar.DAY_OF_MONTH), getEndField(Calendar.MONTH), getEndField(Calendar.YEAR)
                ).show(getSupportFragmentManager(), "end_date");
                break;
            case AcclimationAdapter.END_TIME:
                TimePickerFragment.create(
                        KEY_ACCLIMATION_END_TIME,
                        getEndField(Calendar.HOUR_OF_DAY), getEndField(Calendar.MINUTE),
                        false, 1
                ).show(getSupportFragmentManager(), "end_time");
                break;
            default:
                break;
        }
    }


    /**
     * Parses both moments and, only while enabled, reports an end before the start or a present
     * moment outside the range. If either check fails, ENABLED is sent back as false while the
     * dates and intensities are still returned. A failed parse leaves its value at 0: a start that
     * parses with an end that does not gives end 0 < start, which reports END_BEFORE_START.
     */
    public void setReturnValues() {
        long start = 0;
        long end = 0;
        long todayValue = 0;
        boolean errors = false;

        try {
            start = dateFormat.parse(mStart).getTime();
            end = dateFormat.parse(mEnd).getTime();
            //today is only taken when both dates could be read
            todayValue = (new Date()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (end < start && mEnabled) {
            new ErrorMessage(this, PrimeRequest.ResponseCode.END_BEFORE_START, false);
            errors = true;
        } else if ((todayValue > end || todayValue < start) && mEnabled) {
            new ErrorMessage(this, PrimeRequest.ResponseCode.TODAY_NOT_INCLUDED, false);
            errors = true;
        }

        Intent data = new Intent();
        data.putExtra("ENABLED", mEnabled && !errors);
        data.putExtra("START", mStart);
        data.putExtra("END", mEnd);

        Gson gson = new Gson();
        String json = gson.toJson(mIntensities);
        data.putExtra("INTENSITIES", json);

        // RESULT_OK is set even when there are errors; the caller sees the problem only through
        // the ENABLED flag.
        setResult(RESULT_OK, data);
    }

    @Override
    public void onDateChanged(String key, int year, int month, int dayOfMonth) {
        if (key.equals(KEY_ACCLIMATION_START_DATE)) {
            // Day reset to 1 first, then year, month and day applied, each parsed and re-formatted
            // in turn by setStartField.
            setStartField(Calendar.DAY_OF_MONTH, 1);
            // Resetting the day to 1 first stops leniency from moving the date: going from Jan 31
            // to February with day 31 still set would roll into March.
            setStartField(Calendar.YEAR, year);
            setStartField(Calendar.MONTH, month);
            setStartField(Calendar.DAY_OF_MONTH, dayOfMonth);
        } else if (key.equals(KEY_ACCLIMATION_END_DATE)) {
            setEndField(Calendar.DAY_OF_MONTH, 1);
            setEndField(Calendar.YEAR, year);
            setEndField(Calendar.MONTH, month);
            setEndField(Calendar.DAY_OF_MONTH, dayOfMonth);
        }
        // The list is refreshed so the date rows show the new values before the result is rebuilt.
        mAdapter.notifyDataSetChanged();
        setReturnValues();
    }

    @Override
    public void onTimeChanged(String key, int hourOfDay, int minuteOfHour) {
        if (key.equals(KEY_ACCLIMATION_START_TIME)) {
            // The hour and minute are set one after the other, each by its own parse and format of
            // the stored string.
            setStartField(Calendar.HOUR_OF_DAY, hourOfDay);
            setStartField(Calendar.MINUTE, minuteOfHour);
        } else if (key.equals(KEY_ACCLIMATION_END_TIME)) {
            setEndField(Calendar.HOUR_OF_DAY, hourOfDay);
            setEndField(Calendar.MINUTE, minuteOfHour);
        }

        // Here the result is rebuilt before the list refresh; neither step depends on the other.
        setReturnValues();
        mAdapter.notifyDataSetChanged();
    }
}
