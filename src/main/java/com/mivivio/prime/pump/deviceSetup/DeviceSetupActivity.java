/*
 * Drives a four-step device setup wizard whose pages are fragments stacked in four overlapping
 * containers, with only one visible at a time. Pages call back through DeviceSetupInterface to
 * move forward or back, to reach the two action-bar buttons, and to read data collected by other
 * pages, which this activity fetches from fixed list positions. goToPage is the single place that
 * hides the keyboard, updates the progress bar and title, slides containers and tells each page
 * whether it is current. Page fragments and the current index are saved in the instance state and
 * reattached on recreation.
 */
package com.mivivio.prime.pump.deviceSetup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;
import com.mivivio.prime.pump.deviceSetup.addTank.AddTankFragment;
import com.mivivio.prime.pump.deviceSetup.addTank.AddToTankFragment;
import com.mivivio.prime.pump.deviceSetup.foundDevices.DevicesFoundFragment;
import com.mivivio.prime.pump.deviceSetup.progress.DeviceSetupProgressFragment;
import com.mivivio.prime.pump.model.TDevice;
import com.mivivio.prime.pump.model.Tank;

import java.util.ArrayList;

public class DeviceSetupActivity extends BaseActivity implements DeviceSetupInterface {

    /**
     * Bundle keys; each page fragment is stored under the prefix plus its index, e.g. "PAGE_KEY_2"
     * for the add-tank page.
     */
    private static final String
            KEY_CURRENT_PAGE_INDEX = "CURRENT_PAGE_INDEX",
            PAGE_KEY_PREFIX = "PAGE_KEY_";

    /**
     * Parallel lists: page i always lives in container i, so both must hold the same number of
     * entries in the same order.
     */
    private ArrayList<FrameLayout> mPageContainers;
    private ArrayList<DeviceSetupPageFragment> mPages;
    private TextView mTitleText;
    private TextView mSubtitleText;
    private FragmentManager mFragmentManager;
    private SeekBar mProgressView;
    /**
     * Index into mPages of the page shown; also the base for the offsets passed to forward and
     * backward.
     */
    private int mCurrentPageIndex;
    private Button mLeftButton;
    private Button mRightButton;

    public DeviceSetupActivity() {
        super();
        mPageContainers = new ArrayList<>();
        mPages = new ArrayList<>();
        mCurrentPageIndex = 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_setup);
        mTitleText = (TextView) findViewById(R.id.titleText);
        mSubtitleText = (TextView) findViewById(R.id.subtitleText);
        mProgressView = (SeekBar) findViewById(R.id.progressBar);

        // Four containers, matching pageCount(), must be added in this order before any page is
        // placed in them.
        mPageContainers.add((FrameLayout) findViewById(R.id.pageContainer1));
        mPageContainers.add((FrameLayout) findViewById(R.id.pageContainer2));
        mPageContainers.add((FrameLayout) findViewById(R.id.pageContainer3));
        mPageContainers.add((FrameLayout) findViewById(R.id.pageContainer4));

        showActionBar();

        mFragmentManager = getSupportFragmentManager();

        // On recreation the fragment manager has already restored the fragments, so they are
        // looked up by the keys written in onSaveInstanceState instead of being created again.
        if (savedInstanceState != null) {
            mCurrentPageIndex = savedInstanceState.getInt(KEY_CURRENT_PAGE_INDEX);
            for (int i = 0; i < pageCount(); i++) {
                mPages.add((DeviceSetupPageFragment) mFragmentManager.getFragment(savedInstanceState, PAGE_KEY_PREFIX + String.valueOf(i)));
            }
        }

        // Fresh start: the order here fixes the indices that getSelectedDevices, getCurrentTank
        // and getTankName read (0, 1, 2) and the offsets pages pass to forward and backward.
        if (mPages.size() == 0) {
            DeviceSetupPageFragment page = new DevicesFoundFragment();
            mPages.add(page);
            page = new AddToTankFragment();
            mPages.add(page);
            page = new AddTankFragment();
            mPages.add(page);
            page = new DeviceSetupProgressFragment();
            mPages.add(page);
            for (int i = 0; i < mPages.size(); i++) {
                mPages.get(i).setArguments(savedInstanceState);
                // Each page is committed into the container at the same index, tagged "page_0" to
                // "page_3".
                mFragmentManager.beginTransaction().add(mPageContainers.get(i).getId(), mPages.get(i), "page_" + String.valueOf(i)).commit();
            }
        }

        // Runs on both paths because the page callback is a plain field that is not saved, so
        // restored fragments come back without it.
        for (DeviceSetupPageFragment page : mPages) {
            page.setPageInterface(this);
        }

        // Shows the saved or first page without sliding.
        goToPage(mCurrentPageIndex, false, false);
    }

    /**
     * Builds the custom action-bar view holding the shared left and right buttons; the buttons are
     * captured only when the activity has a support action bar.
     */
    private void showActionBar() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        View v = inflater.inflate(R.layout.action_bar_device_setup, null);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            mLeftButton = (Button) v.findViewById(R.id.left_button);
            mRightButton = (Button) v.findViewById(R.id.right_button);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(v, params);
        }

    }


    @Override
    protected void onResume() {
        super.onResume();

    }

    /**
     * Saves the page index and a reference to each page fragment so onCreate can pair them back up
     * in the same order.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(KEY_CURRENT_PAGE_INDEX, mCurrentPageIndex);
        for (int i = 0; i < mPages.size(); i++) {
            mFragmentManager.putFragment(outState, PAGE_KEY_PREFIX + String.valueOf(i), mPages.get(i));
        }
    }

    @Override
    public void close() {
        finish();
    }

    /**
     * Moves by an offset relative to the current page; a target outside the page range is ignored
     * inside goToPage.
     */
    @Override
    public void forward(int amount) {
        goToPage(mCurrentPageIndex + amount, true);

    }

    @Override
    public void backward(int amount) {
        goToPage(mCurrentPageIndex - amount, false);

    }

    @Override
    public Button getLeftButton() {
        return mLeftButton;
    }

    @Override
    public Button getRightButton() {
        return mRightButton;
    }

    /**
     * Animated variant used by forward and backward.
     */
    private void goToPage(int index, boolean forward) {
        goToPage(index, forward, true);
    }

    private void goToPage(int index, boolean forward, boolean animate) {
        // The keyboard is hidden before the range check, so even a rejected move closes it.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

        // Out-of-range targets, such as backward from page 0, leave the wizard unchanged.
        if (index < 0 || index >= mPages.size()) {
            return;
        }

        // Both buttons are hidden here and shown again only when the new page's setCurrent
        // configures them, so a page that does not set a button leaves it hidden.
        mLeftButton.setVisibility(View.GONE);
        mRightButton.setVisibility(View.GONE);

        // Progress is the 1-based page position as a percentage with integer division: index 0 of
        // 4 gives 25, index 3 gives 100.
        mProgressView.setProgress(((index + 1) * 100) / mPages.size());

        TranslateAnimation outAnimation;
        TranslateAnimation inAnimation;

        // The outgoing page slides one parent width away in the travel direction while the
        // incoming page slides in from the opposite side, both over 300 ms.
        if (animate) {
            outAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, forward ? -1.0f : 1.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            inAnimation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, forward ? 1.0f : -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
            outAnimation.setDuration(300);
            inAnimation.setDuration(300);
            outAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // mCurrentPageIndex was already set to the target when the animations started,
                    // so the title, visibility and setCurrent here apply to the new page.
                    mTitleText.setText(mPages.get(mCurrentPageIndex).getTitle());
                    mSubtitleText.setText(mPages.get(mCurrentPageIndex).getSubtitle());
                    for (int i = 0; i < mPages.size(); i++) {
                        mPages.get(i).setCurrent(i == mCurrentPageIndex);
                        mPageContainers.get(i).setVisibility(i == mCurrentPageIndex ? View.VISIBLE : View.INVISIBLE);
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });

            mPageContainers.get(mCurrentPageIndex).startAnimation(outAnimation);
            mPageContainers.get(index).startAnimation(inAnimation);

            // Assigned after both animations start so the outgoing container was looked up by the
            // old index.
            mCurrentPageIndex = index;

        } else {

            // Without animation the switch is applied at once, and translation is reset so no
            // container stays offset from an earlier slide.
            mCurrentPageIndex = index;
            mTitleText.setText(mPages.get(mCurrentPageIndex).getTitle());
            mSubtitleText.setText(mPages.get(mCurrentPageIndex).getSubtitle());


            for (int i = 0; i < mPages.size(); i++) {
                mPages.get(i).setCurrent(i == mCurrentPageIndex);
                mPageContainers.get(i).setVisibility(i == mCurrentPageIndex ? View.VISIBLE : View.INVISIBLE);
                mPageContainers.get(i).setTranslationX(0);
            }
        }

    }

    @Nullable
    @Override
    public Tank getCurrentTank() {
        // Index 1 is the tank-picker page in the order set up in onCreate; null when no existing
        // tank has been picked.
        DeviceSetupPageFragment page = mPages.get(1);
        if(page instanceof AddToTankFragment) {
            return ((AddToTankFragment)page).getCurrentTank();
        }
        return null;
    }

    @Override
    public ArrayList<TDevice> getSelectedDevices() {
        // Returns an empty list rather than null when page 0 is not the device list.
        DeviceSetupPageFragment page = mPages.get(0);
        if(page instanceof DevicesFoundFragment) {
            return ((DevicesFoundFragment)page).getSelectedDevices();
        }
        return new ArrayList<>();
    }

    @Override
    public String getTankName() {
        // Falls back to the new_tank string when page 2 is not the add-tank page.
        DeviceSetupPageFragment page = mPages.get(2);
        if(page instanceof AddTankFragment) {
            return ((AddTankFragment)page).getTankName();
        }
        return getString(R.string.new_tank);
    }

    /**
     * Must equal the number of containers and pages created in onCreate, since restoration reads
     * exactly this many saved keys.
     */
    private int pageCount() {
        return 4;
    }
}
