/*
 * Downloads one or more change-log documents, parses each into version entries, and once every one
 * has been counted merges them into a single formatted, scrollable text. The list of addresses
 * arrives as a JSON intent extra; the addresses, the loaded count and the parsed lists are saved
 * with the instance state so a recreated activity can rebuild the text without fetching again.
 * Each response raises the loaded count and asks for a redraw, which happens only through the
 * handler that exists between onResume and onPause. Until the count reaches the number of
 * addresses the progress bar stays visible.
 */
package com.mivivio.prime.primeMain;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mivivio.comm.DataRequest;
import com.mivivio.comm.DataRequester;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.util.ArrayList;

/** The activity is used to display the change logs.
 *
 */
public class ChangeLogActivity extends BaseActivity {
    public static final String KEY_CHANGE_LOGS = "CHANGE_LOGS";
    private static final String KEY_CHANGE_LOGS_LOADED = "CHANGE_LOGS_LOADED";
    private static final String KEY_CHANGE_LOG_INFO = "CHANGE_LOG_INFO";
    /**
     * Pixels per density-independent pixel, used for the margins when drawing.
     */
    private float mPx; // Used to scale objects

    private ArrayList<String> mChangeLogs = new ArrayList<>(); // URL's of firmware change logs
    /**
     * One parsed list per document that answered and parsed, in arrival order; merged only when
     * drawing.
     */
    private ArrayList<ArrayList<ChangeLogInfo>> mChangeLogInfo = new ArrayList<>();
    /**
     * Counts responses that carried a stream, including ones whose parse failed, and is compared
     * with the address count to decide whether everything has arrived.
     */
    private int mChangeLogsLoaded = 0;
    /**
     * Not saved, so a recreated activity fetches again if its restored count was short.
     */
    private boolean mChangeLogsRequested = false; // True once this instance has sent the requests

    private TextView mChangeLogTextView;
    private ProgressBar mLoadingView;
    Handler mHandler;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_log);

        // Converts 1 dp to pixels, e.g. 2.0 on a density-2 screen, so margins scale with the
        // display.
        mPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                1, getResources().getDisplayMetrics());

        Gson gson = new Gson();
        if (savedInstanceState != null) {
            mChangeLogsLoaded =
                    savedInstanceState.getInt(KEY_CHANGE_LOGS_LOADED, 0);
            mChangeLogs = gson.fromJson(savedInstanceState.getString(KEY_CHANGE_LOGS, ""),
                    new TypeToken<ArrayList<String>>(){}.getType());
            mChangeLogInfo = gson.fromJson(savedInstanceState.getString(KEY_CHANGE_LOG_INFO, "[]"),
                    new TypeToken<ArrayList<ArrayList<ChangeLogInfo>>>(){}.getType());
        } else {
            mChangeLogs = gson.fromJson(getIntent().getStringExtra(KEY_CHANGE_LOGS),
                    new TypeToken<ArrayList<String>>(){}.getType());
        }

        mLoadingView = findViewById(R.id.progressBar);

        mChangeLogTextView = findViewById(R.id.changeLogText);
        mChangeLogTextView.setMovementMethod(new ScrollingMovementMethod());
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();
        mHandler = new Handler();

        // With an empty address list 0 >= 0 holds, so the empty text is drawn at once and the
        // progress bar hidden.
        if (mChangeLogsLoaded >= mChangeLogs.size()) {
            populateChangeLogs();
        } else if (!mChangeLogsRequested) {
            getChangeLogs();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();
        // Drops redraws still queued, and nulling the handler makes populateChangeLogs skip
        // posting while paused; onResume rebuilds from the stored state.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    /**
     * Get the change logs.
     */
    private void getChangeLogs() {
        mChangeLogsRequested = true;
        // Every URL is fetched below, so the count and logs restored from a saved state start
        // again.
        mChangeLogsLoaded = 0;
        mChangeLogInfo.clear();
        // Get all the change logs
        for (String url : mChangeLogs) {
            DataRequest dataRequest = new DataRequest(url);
            dataRequest.setOnDataReceived((InputStream inputStream) -> {
                // A null stream shows an error and leaves the count unchanged, so the progress bar
                // keeps showing.
                if (inputStream != null) {
                    ArrayList<ChangeLogInfo> changeLogs =
                            ChangeLogParser.parse(inputStream);
                    if (changeLogs != null) {
                        mChangeLogInfo.add(changeLogs);
                    }
                    // Counted even when parsing returned null, so a bad document still lets the
                    // rest be shown.
                    mChangeLogsLoaded++;
                    populateChangeLogs();
                } else {
                    // So some error occurred while attempting to get and parse the change log
                    new ErrorMessage(this, PrimeRequest.ResponseCode.GENERAL_ERROR, true);
                }
            });
            DataRequester.Send(dataRequest);
        }
    }

    /**
     * Populate the text view with the change logs.
     */
    private void populateChangeLogs() {
        // The count is checked again when the runnable runs, so partial responses post nothing
        // visible.
        Runnable r = () -> {
            if (mChangeLogsLoaded >= mChangeLogs.size()) {
                mLoadingView.setVisibility(View.INVISIBLE);
                SpannableStringBuilder sb = new SpannableStringBuilder();
                sb.append("\n"); // Required for center_vertical to work correctly

                // Merge the change logs
                ArrayList<ChangeLogInfo> changeLogInfo = ChangeLogInfo.merge(mChangeLogInfo);

                // Append them after formatting the text
                for (ChangeLogInfo changeLogInfo1 : changeLogInfo) {
                    // Entries sharing a firmware code were combined by merge and come out sorted,
                    // so each version heading appears once.
                    String version = getString(R.string.version_, changeLogInfo1.getVersion());
                    sb.append(version);
                    // Bold covers only the version text just appended, found by subtracting its
                    // length from the builder's end.
                    sb.setSpan(
                            new StyleSpan(Typeface.BOLD),
                            sb.length() - version.length(),
                            sb.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.append("\n");
                    for (String changeLog : changeLogInfo1.getChanges()) {
                        String changeText = getString(R.string.change_format, changeLog);
                        int leftMargin = (int)(mPx*20);
                        int firstLineMargin = (int)(mPx*40);
                        sb.append(changeText);
                        sb.setSpan(
                                new LeadingMarginSpan.Standard(firstLineMargin, leftMargin),
                                sb.length() - changeText.length(),
                                sb.length(),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        // Same range as the margin span, drawn at nine tenths of the normal size.
                        sb.setSpan(new RelativeSizeSpan(0.9f),
                                sb.length() - changeText.length(),
                                sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    sb.append("\n");
                }

                int leftMargin = (int)(mPx*20);
                // One 20 dp margin across the whole text, on top of the per-change margins.
                sb.setSpan(new LeadingMarginSpan.Standard(leftMargin), 0, sb.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                mChangeLogTextView.setText(sb, TextView.BufferType.SPANNABLE);
            }
        };

        // Attempt to always reflect the correct status
        if (mHandler != null) {
            mHandler.post(r);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the list of firmware version change logs that need to be loaded
        Gson gson = new Gson();
        String changeLogs = gson.toJson(mChangeLogs);
        outState.putString(KEY_CHANGE_LOGS, changeLogs);
        // Saved together with the URL list and the logs parsed so far. On restore, onResume
        // compares the two to choose between fetching and rebuilding.
        outState.putInt(KEY_CHANGE_LOGS_LOADED, mChangeLogsLoaded);
        outState.putString(KEY_CHANGE_LOG_INFO, gson.toJson(mChangeLogInfo));
    }
}
