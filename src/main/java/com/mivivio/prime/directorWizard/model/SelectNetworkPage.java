/*
 * Wizard page for choosing a network. It creates a SelectNetworkFragment under its key and reads
 * the SSID, password and security flag from its data bundle under the three keys below. It adds no
 * review items.
 */
package com.mivivio.prime.directorWizard.model;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.mivivio.prime.directorWizard.ui.SelectNetworkFragment;
import com.mivivio.prime.primeWizard.model.ModelCallbacks;
import com.mivivio.prime.primeWizard.model.Page;
import com.mivivio.prime.primeWizard.model.ReviewItem;

import java.util.ArrayList;

public class SelectNetworkPage extends Page {
    public static final String SSID_DATA_KEY = "_1";
    public static final String PASS_DATA_KEY = "_2";
    public static final String SEC_DATA_KEY = "_3";

    public SelectNetworkPage(ModelCallbacks callbacks, int index) {
        super(callbacks,index);
    }

    @Override
    public Fragment createFragment() {
        return SelectNetworkFragment.create(getKey());
    }

    @Override
    public void getReviewItems(ArrayList<ReviewItem> dest, Context context) {

    }

    @Override
    public boolean isCompleted() {
        // Complete when an SSID is set and either the security flag is false or a password is also
        // set; an absent flag reads as false through getBoolean. For example, SSID set, flag true
        // and an empty password gives false.
        return (!TextUtils.isEmpty(mData.getString(SSID_DATA_KEY)) && !mData.getBoolean(SEC_DATA_KEY))
                || (!TextUtils.isEmpty(mData.getString(SSID_DATA_KEY)) && mData.getBoolean(SEC_DATA_KEY)
                && !TextUtils.isEmpty(mData.getString(PASS_DATA_KEY)));
    }
}
