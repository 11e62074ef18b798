/*
 * Models the network choice page. Its data holds an SSID, a password, a security flag and a
 * connected flag under the short keys below. The fragment edits these values, and this class turns
 * them into a review line and a completion check.
 */
package com.mivivio.prime.primeWizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivivio.prime.R;
import com.mivivio.prime.primeWizard.ui.SelectNetworkFragment;

import java.util.ArrayList;

public class SelectNetworkPage extends Page {
    public static final String SSID_DATA_KEY = "_1";
    public static final String PASS_DATA_KEY = "_2";
    public static final String SEC_DATA_KEY = "_3";
    public static final String SEC_TYPE_DATA_KEY = "_4";
    public static final String CONN_DATA_KEY = "_5";
    public static final String TYPE_DATA_KEY = "_6";

    public SelectNetworkPage(ModelCallbacks callbacks, int title) {
        super(callbacks, title);
    }

    @Override
    public Fragment createFragment() {
        return SelectNetworkFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest, Context context) {
        // A true connected flag with no SSID shows the already-connected text. Otherwise the SSID
        // is shown, or the none text when it is empty.
        if(mData.getBoolean(CONN_DATA_KEY) && TextUtils.isEmpty(mData.getString(SSID_DATA_KEY))){
            dest.add(new ReviewItem(getTitle(),
                    context.getString(R.string.already_connected),
                    getKey(),true));
        }else{
            dest.add(new ReviewItem(getTitle(),
                    TextUtils.isEmpty(mData.getString(SSID_DATA_KEY)) ? context.getString(R.string.none) : mData.getString(SSID_DATA_KEY),
                    getKey(), true));
        }
    }

    @Override
    public boolean isCompleted() {
        // The page is incomplete in just one case: an SSID is set, the security flag is true and
        // the password is empty. Leaving the SSID empty counts as complete.
        if(TextUtils.isEmpty(mData.getString(SSID_DATA_KEY))){
            return true;
        }
        if(!TextUtils.isEmpty(mData.getString(SSID_DATA_KEY)) && !mData.getBoolean(SEC_DATA_KEY)){
            return true;
        }
        if(!TextUtils.isEmpty(mData.getString(SSID_DATA_KEY)) && mData.getBoolean(SEC_DATA_KEY)
                && !TextUtils.isEmpty(mData.getString(PASS_DATA_KEY))){
            return true;
        }
        return false;
    }
}
