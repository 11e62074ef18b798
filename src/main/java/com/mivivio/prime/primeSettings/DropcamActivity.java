/*
 * Lists camera settings for the selected device and, when a camera is fully configured, shows its
 * still image in a list footer refreshed on a timer. The device's key/value dictionary is fetched
 * once; mLoaded blocks repeat fetches and survives recreation. The dictionary is read through
 * dropcamEnabled, dropcamId and dropcamKey, and saveDictionary writes all of it back. Pasting an
 * embed code fetches the page its src points to, extracts a 32-character uuid, and takes the key
 * from the URL's last path segment. UI updates go through mHandler, which exists only between
 * onResume and onPause, so updates posted while paused are dropped.
 */
package com.mivivio.prime.primeSettings;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mivivio.comm.DataRequest;
import com.mivivio.comm.DataRequester;
import com.mivivio.comm.Image;
import com.mivivio.comm.ImageRequest;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetDictionaryRequest;
import com.mivivio.comm.PrimeRequests.SetDictionaryRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeMain.Dictionary;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

public class DropcamActivity extends AppCompatListActivity {

    /**
     * Serves as both the SharedPreferences file name and the key within it; the stored value is
     * the refresh period in milliseconds, 300 or 5000.
     */
    public static final String KEY_DROPCAM_REFRESH_RATE = "DROPCAM_REFRESH_RATE";

    private static final String KEY_LOADED = "LOADED";

    private DropcamAdapter mAdapter;
    private DeviceList mDeviceList;
    private Dictionary mDictionary = new Dictionary();
    private Handler mHandler;
    private View mFooterView;
    private ImageView mDropcamImage;
    private Timer mTimer;
    /**
     * False while an image request is outstanding, so timer ticks never stack requests; the
     * initial true lets the first tick send.
     */
    private boolean mResponded = true;
    private boolean mLoaded = false;
    /**
     * Timer period in milliseconds; 300 is the fast setting and the default, 5000 the slow one.
     */
    private int mDropcamRate = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(android.R.layout.list_content);
        mDeviceList = DeviceList.get(this);

        // Restoring mLoaded together with the dictionary lets onResume skip the refetch after
        // recreation.
        if (savedInstanceState != null) {
            mLoaded = savedInstanceState.getBoolean(KEY_LOADED, false);
            mDictionary = Dictionary.load(savedInstanceState);
        }

        SharedPreferences preferences = getSharedPreferences(KEY_DROPCAM_REFRESH_RATE, MODE_PRIVATE);
        mDropcamRate = preferences.getInt(KEY_DROPCAM_REFRESH_RATE, 300);

        ListView listView = getListView();
        listView.setBackgroundColor(getResources().getColor(R.color.list_footer_background, null));
        listView.setFooterDividersEnabled(false);

        // The footer holding the camera image is inflated once here, but updateDisplay attaches it
        // only while the camera is fully configured.
        mFooterView = getLayoutInflater().inflate(R.layout.footer_dropcam, listView, false);
        mDropcamImage = mFooterView.findViewById(R.id.dropcam_image);

        mAdapter = new DropcamAdapter();
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A fresh Handler is created on each resume; onPause nulls it, which is how callbacks that
        // land later know to skip their UI work.
        mHandler = new Handler();

        if (!mLoaded) {
            GetDictionaryRequest dictionaryRequest = new GetDictionaryRequest(mDeviceList.getSelectedDeviceHostName());

            dictionaryRequest.setOnResponseListener((response, code) -> {
                if (code == PrimeRequest.ResponseCode.NO_ERROR) {
                    // Set even if parsing below throws, so the rows still appear and no refetch
                    // happens.
                    mLoaded = true;
                    try {
                        mDictionary.setDictionary(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // The response may arrive after onPause, when mHandler is null; the timer
                        // is then not started and updateDisplay posts nothing.
                        if (mHandler != null) {
                            startTimer();
                        }
                        updateDisplay();
                    }
                } else {
                    new ErrorMessage(this, code, true);
                }
            });

            Prime.Send(dictionaryRequest);
        } else {
            // The dictionary is already loaded, for example when returning from a pause or after
            // recreation, so only the timer and display restart.
            startTimer();
            updateDisplay();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling stops future ticks; the next onResume or a rate change creates a new Timer.
        if (mTimer != null) {
            mTimer.cancel();
        }

        // Drops image and display updates already queued so they do not run while paused.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // Positions map directly to cell constants through getCells, so the order of that array
        // decides what each row does.
        int cell = mAdapter.getCells()[position];
        switch (cell) {
            // The switch row handles its own changes through its listener, and the id row takes no
            // click.
            case DropcamAdapter.ENABLE_CELL:
                break;

            case DropcamAdapter.ID_CELL:
                break;

            case DropcamAdapter.REFRESH_RATE_SLOW:
            {
                SharedPreferences preferences = getSharedPreferences(KEY_DROPCAM_REFRESH_RATE, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                // The new rate is saved for later sessions, the rows redraw to move the checkmark,
                // and the timer restarts so the new period takes effect at once.
                mDropcamRate = 5000;
                editor.putInt(KEY_DROPCAM_REFRESH_RATE, 5000);
                editor.apply();
                mAdapter.notifyDataSetChanged();

                startTimer();
                break;
            }

            case DropcamAdapter.REFRESH_RATE_FAST:
            {
                SharedPreferences preferences = getSharedPreferences(KEY_DROPCAM_REFRESH_RATE, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();

                mDropcamRate = 300;
                editor.putInt(KEY_DROPCAM_REFRESH_RATE, 300);
                editor.apply();
                mAdapter.notifyDataSetChanged();

                startTimer();
                break;
            }

            case DropcamAdapter.PASTE_CELL: {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = clipboard.getPrimaryClip();
                // getItemAt(0) is only reached when clipData is non-null.
                if (clipData != null && clipData.getItemAt(0) != null) {
                    // The pasted embed code carries the stream URL in its src attribute
                    String clipboardText = clipData.getItemAt(0).coerceToText(this).toString();
                    // Splitting on double quotes puts each attribute value in the element after
                    // its name; for example <iframe src="//host/embed/abc"> gives ["<iframe src=",
                    // "//host/embed/abc", ">"], so the element after the one containing src is the
                    // URL.
                    String[] elements = clipboardText.split(Pattern.quote("\""));
                    for (int i = 0; i < elements.length; i++) {
                        if (elements[i].contains("src")) {
                            if (i != elements.length - 1) {
                                String url = elements[i + 1];
                                // A scheme-relative value such as //host/path gets https: prefixed
                                // so it can be requested and later parsed as a URL.
                                if (url.contains("https:") || url.contains("http:")) {
                                    searchForUUID(url);
                                } else {
                                    searchForUUID("https:" + url);
                                }
                                // Only the first src that has a following element is tried; the
                                // outcome of the lookup is reported from inside searchForUUID.
                                return;
                            }
                        }
                    }
                }

                // Reached when the clipboard is empty, holds no src, or src is the last element.
                new ErrorMessage(this, PrimeRequest.ResponseCode.DROPCAM_ID_NOT_FOUND, false);
                break;
            }
        }
    }

    /**
     * Any previous Timer is cancelled first so a rate change never leaves two timers running.
     */
    private void startTimer() {
        if (mTimer != null) {
            mTimer.cancel();
        }

        mTimer = new Timer();

        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The tick runs on the Timer thread, so the check and the request are posted to
                // the main thread. The guard skips a tick while a request is in flight or the
                // camera lacks any of: enabled flag, 32-character id, non-empty key.
                Runnable runnable = () -> {
                    if (mResponded && dropcamEnabled() && dropcamId().length() == 32 && !dropcamKey().isEmpty()) {
                        sendDropcamRequest();
                    }
                };

                if (mHandler != null) {
                    mHandler.post(runnable);
                }
            }
        };

        // The first tick is immediate, then one every mDropcamRate ms; at 300 ms a response slower
        // than the period makes the following ticks skip until mResponded is true again.
        mTimer.schedule(timerTask, 0, mDropcamRate);
    }

    private void searchForUUID(String url) {
        DataRequest dataRequest = new DataRequest(url);

        dataRequest.setOnDataReceived(data -> {
            if (data != null) {
                ByteArrayOutputStream byteArrayOutputStream;
                InputStream stream = data;

                try {
                    byteArrayOutputStream = new ByteArrayOutputStream();

                    int buffer;
                    byte[] database = new byte[1024];

                    // Reads the whole response into memory in 1024-byte chunks before parsing.
                    while ((buffer = stream.read(database)) != -1) {
                        byteArrayOutputStream.write(database, 0, buffer);
                    }

                    String comp = new String(byteArrayOutputStream.toByteArray());
                    // Splitting on & and = turns query-style text into alternating names and
                    // values; for example "a=1&uuid=X" gives [a, 1, uuid, X], so the element after
                    // one containing uuid is the candidate id.
                    String[] elements = comp.split("[&=]");

                    for (int i = 0; i < elements.length; i++) {
                        if (elements[i].contains("uuid")) {
                            if (i < elements.length - 1) {
                                String uuid = elements[i + 1];
                                // Only a 32-character value is accepted; other lengths let the
                                // scan continue to later matches.
                                if (uuid.length() == 32) {
                                    if (mHandler != null) {
                                        mHandler.post(() -> {
                                            String key = "";

                                            try {
                                                URL formedUrl = new URL(url);
                                                String[] urlElements = formedUrl.getPath().split("/");
                                                if (urlElements.length > 0) {
                                                    key = urlElements[urlElements.length - 1];
                                                }
                                            } catch (Exception exception) {
                                                exception.printStackTrace();
                                            }

                                            mDictionary.put("dropcam_key", key);
                                            mDictionary.put("dropcam_id", uuid);
                                            mDictionary.put("dropcam_enabled", "true");

                                            // Set so the next timer tick can send an image request
                                            // with the new id.
                                            mResponded = true;
                                            updateDisplay();
                                            saveDictionary();
                                        });

                                        // Returning here skips the not-found error below; when
                                        // mHandler is null the loop continues instead and the scan
                                        // ends in that error.
                                        return;
                                    }
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached for null data, a read failure, no 32-character uuid, or a uuid found while
            // paused.
            new ErrorMessage(this, PrimeRequest.ResponseCode.DROPCAM_ID_NOT_FOUND, false);
        });

        DataRequester.Send(dataRequest);
    }

    private void sendDropcamRequest() {
        // Cleared before sending so timer ticks skip until the callback sets it again.
        mResponded = false;

        String url = "https://nexusapi-us1.camera.home.nest.com/get_image?uuid=" + dropcamId() + "&width=1280&public=" + dropcamKey();
        ImageRequest request = new ImageRequest("nexusapi-us1.camera.home.nest.com", url);
        // A received image sets mResponded to true. With no image, mResponded follows finished, so
        // a request that ends without an image lets the next tick retry, while an unfinished one
        // keeps ticks blocked.
        request.setOnImageReceived((image, finished) -> {
            if (image != null) {
                mResponded = true;
                updateDropcamImage(image);
            } else {
                mResponded = finished;
            }
        });

        Image.Send(request);
    }

    private void updateDropcamImage(Bitmap bitmap) {
        Runnable runnable = () -> {
            mDropcamImage.setImageBitmap(bitmap);
        };

        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * Sends every dictionary entry, not only the changed ones, to the selected device.
     */
    private void saveDictionary() {
        SetDictionaryRequest setDictionaryRequest = new SetDictionaryRequest(mDeviceList.getSelectedDeviceHostName());

        for (String key : mDictionary.keys()) {
            String value = mDictionary.get(key);
            setDictionaryRequest.setDictionaryItem(key, value);
        }

        setDictionaryRequest.setOnResponseListener((response, code) -> {
            if (code != PrimeRequest.ResponseCode.NO_ERROR) {
                new ErrorMessage(this, code, true);
            }
        });

        Prime.Send(setDictionaryRequest);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(KEY_LOADED, mLoaded);
        mDictionary.save(outState);
    }

    /**
     * Posted to the main thread because network callbacks call this too. The footer is attached
     * only when the camera is fully configured and not yet attached; otherwise it is removed.
     */
    private void updateDisplay() {
        Runnable runnable = () -> {
            mAdapter.notifyDataSetChanged();

            if (dropcamEnabled() && dropcamId().length() == 32 && !dropcamKey().isEmpty()) {
                // getParent() is null while the footer is detached, which prevents adding it
                // twice.
                if (mFooterView.getParent() == null) {
                    getListView().addFooterView(mFooterView, null, false);
                }
            } else {
                getListView().removeFooterView(mFooterView);
            }
        };

        if (mHandler != null) {
            mHandler.post(runnable);
        }
    }

    /**
     * A missing key counts as disabled, and any value other than exactly "true" is false.
     */
    private boolean dropcamEnabled() {
        if (mDictionary.containsKey("dropcam_enabled")) {
            return mDictionary.get("dropcam_enabled").equals("true");
        }

        return false;
    }

    private String dropcamId() {
        if (mDictionary.containsKey("dropcam_id")) {
            return mDictionary.get("dropcam_id");
        }

        return "";
    }

    private String dropcamKey() {
        if (mDictionary.containsKey("dropcam_key")) {
            return mDictionary.get("dropcam_key");
        }

        return "";
    }

    /**
     * Builds rows from a fixed array of cell constants; each constant doubles as the item and its
     * id, so click handling can switch on it.
     */
    private class DropcamAdapter extends BaseAdapter {

        static final int ENABLE_HEADER = 1;
        static final int ENABLE_CELL = 2;
        static final int ID_CELL = 3;
        static final int REFRESH_RATE_HEADER = 4;
        static final int REFRESH_RATE_SLOW = 5;
        static final int REFRESH_RATE_FAST = 6;
        static final int PASTE_HEADER = 7;
        static final int PASTE_CELL = 8;

        DropcamAdapter() {
            super();
        }

        public int[] getCells() {
            // Before the dictionary loads, the list is empty, so no row can act on default values.
            if (mLoaded) {
                return new int[] {
                        ENABLE_HEADER,
                        ENABLE_CELL,
                        ID_CELL,
                        REFRESH_RATE_HEADER,
                        REFRESH_RATE_SLOW,
                        REFRESH_RATE_FAST,
                        PASTE_HEADER,
                        PASTE_CELL
                };
            }

            return new int[] {};
        }

        @Override
        public int getCount() {
            return getCells().length;
        }

        @Override
        public long getItemId(int position) {
            return getCells()[position];
        }

        @Override
        public Object getItem(int position) {
            return getCells()[position];
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every child is hidden and the background reset before each
            // cell type shows only what it needs.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.list_item_generic, parent, false);
            }

            convertView.setBackgroundResource(R.drawable.list_item_background);

            TextView footerTextView = convertView.findViewById(R.id.footer);
            TextView headerTextView = convertView.findViewById(R.id.header);
            ImageView iconImageView = convertView.findViewById(R.id.icon);
            TextView labelTextView = convertView.findViewById(R.id.label);
            TextView descriptionTextView = convertView.findViewById(R.id.description);
            Switch listSwitch = convertView.findViewById(R.id.list_switch);
            ImageView iconRightImageView = convertView.findViewById(R.id.icon_right);

            footerTextView.setVisibility(View.GONE);
            headerTextView.setVisibility(View.GONE);
            iconImageView.setVisibility(View.GONE);
            labelTextView.setVisibility(View.GONE);
            descriptionTextView.setVisibility(View.GONE);
            listSwitch.setVisibility(View.GONE);
            iconRightImageView.setVisibility(View.GONE);

            switch (getCells()[position]) {
                case ENABLE_HEADER:
                    headerTextView.setText("");
                    headerTextView.setVisibility(View.VISIBLE);

                    convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;

                case ENABLE_CELL:
                    iconImageView.setImageResource(R.drawable.icon_dropcam);
                    iconImageView.setVisibility(View.VISIBLE);

                    labelTextView.setText(R.string.dropcam);
                    labelTextView.setVisibility(View.VISIBLE);

                    // The switch is checked only when the camera is enabled and fully configured,
                    // and it can be toggled only once a 32-character id and a key exist.
                    listSwitch.setChecked(dropcamEnabled() && dropcamId().length() == 32 && !dropcamKey().isEmpty());
                    listSwitch.setEnabled(dropcamId().length() == 32 && !dropcamKey().isEmpty());
                    listSwitch.setVisibility(View.VISIBLE);
                    // Toggling writes the flag, sends the whole dictionary to the device, and
                    // re-evaluates the footer.
                    listSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        mDictionary.put("dropcam_enabled", isChecked ? "true" : "false");
                        saveDictionary();
                        updateDisplay();
                    });
                    break;

                case ID_CELL:
                    labelTextView.setText(R.string.dropcam_id);
                    labelTextView.setVisibility(View.VISIBLE);

                    // The stored id is shown only when it is usable together with a key; otherwise
                    // a sample string is shown.
                    String subText = dropcamId().length() == 32 && !dropcamKey().isEmpty()
                            ? dropcamId()
                            : getString(R.string.dropcam_id_sample);
                    descriptionTextView.setText(subText);
                    descriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    break;

                case REFRESH_RATE_HEADER:
                    headerTextView.setText(R.string.refresh_rate);
                    headerTextView.setVisibility(View.VISIBLE);

                    convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;

                case REFRESH_RATE_SLOW:
                    labelTextView.setText(R.string.slow);
                    labelTextView.setVisibility(View.VISIBLE);

                    // The checkmark follows the exact stored period, so only a value of 5000 or
                    // 300 marks a row.
                    iconRightImageView.setVisibility(mDropcamRate == 5000 ? View.VISIBLE : View.GONE);
                    break;

                case REFRESH_RATE_FAST:
                    labelTextView.setText(R.string.fast);
                    labelTextView.setVisibility(View.VISIBLE);

                    iconRightImageView.setVisibility(mDropcamRate == 300 ? View.VISIBLE : View.GONE);
                    break;

                case PASTE_HEADER:
                    headerTextView.setText("");
                    headerTextView.setVisibility(View.VISIBLE);

                    convertView.setBackgroundColor(getResources().getColor(R.color.list_header_background, null));
                    break;

                case PASTE_CELL:
                    labelTextView.setText(R.string.dropcam_paste);
                    labelTextView.setVisibility(View.VISIBLE);
                    break;

                default:
                    break;
            }

            return convertView;
        }
    }
}
