/*
 * Shows a single editable tank name on a setup wizard page and keeps it in that page's data. The
 * host activity supplies the page through PageFragmentCallbacks in onAttach, and onCreate looks
 * the page up by the key stored in the arguments. On the first resume the fragment asks the device
 * for its "tank_name" dictionary item and puts the returned value into the text field. Every text
 * change is written into the page data, so later resumes and recreations restore the name from the
 * page instead of asking the device again.
 */
package com.mivivio.prime.primeWizard.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mivivio.comm.OnResponseListener;
import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetDictionaryItemRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.primeWizard.PrimeSetupActivity;
import com.mivivio.prime.primeWizard.model.TankNamePage;

import org.json.JSONException;
import org.json.JSONObject;

public class TankNameFragment extends Fragment {
    /**
     * Bundle key under which create() stores the page key that onCreate reads back.
     */
    private static final String ARG_KEY = "key";

    private PageFragmentCallbacks mCallbacks;
    private TankNamePage mPage;
    private TextView mTankName;
    /**
     * Becomes true once the device has answered with NO_ERROR or INVALID_URI; it is saved in
     * onSaveInstanceState so a recreated fragment does not repeat the request.
     */
    private boolean mLoaded = false;
    private Prime.RequestTask mDictionaryRequest;
    private Handler mHandler;


    public static TankNameFragment create(String key) {
        Bundle args = new Bundle();
        args.putString(ARG_KEY, key);
        TankNameFragment fragment = new TankNameFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public TankNameFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This relies on onAttach running before onCreate to set mCallbacks, and on the returned
        // page being a TankNamePage, or the cast throws.
        if (getArguments() != null) {
            String mKey = getArguments().getString(ARG_KEY);
            mPage = (TankNamePage) mCallbacks.onGetPage(mKey);
        }

        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_tank_name, container, false);
        // The handler is bound to the thread that runs onCreateView, and updateTankName posts
        // through it so the field is set on that thread.
        mHandler = new Handler();

        if (savedInstanceState != null) {
            mLoaded = savedInstanceState.getBoolean("LOADED", false);
        }

        mTankName = (TextView) rootView.findViewById(R.id.tank_name);
        mTankName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // This also runs when the text is set in code, so a name loaded from the device is
                // copied into the page data under "_" as well.
                mPage.getData().putString("_", mTankName.getText().toString());
                mPage.notifyDataChanged();
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Until a usable answer arrives, every resume sends the request again.
        if (!mLoaded) {
            GetDictionaryItemRequest getDictionaryItemRequest = new GetDictionaryItemRequest(PrimeSetupActivity.IP_ADDRESS, "tank_name");
            getDictionaryItemRequest.setOnResponseListener(new OnResponseListener() {
                @Override
                public void onResponse(JSONObject response, PrimeRequest.ResponseCode responseCode) {
                    // The name is applied only while the fragment still has an activity; a reply
                    // missing "value" is logged and leaves the field unchanged.
                    if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                        mLoaded = true;
                        if (getActivity() != null) {
                            try {
                                String tankName = response.getString("value");
                                updateTankName(tankName);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }
                    } else if (responseCode == PrimeRequest.ResponseCode.INVALID_URI) {
                        mLoaded = true;
                    } else {
                        new ErrorMessage(getActivity(), responseCode, true);
                    }
                }
            });
            // The task is kept so that onPause can cancel it if the fragment leaves the screen
            // before the reply arrives.
            mDictionaryRequest = Prime.SendAndReturn(getDictionaryItemRequest);
        } else {
            mTankName.setText(mPage.getData().getString("_"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDictionaryRequest != null) {
            mDictionaryRequest.cancel(true);
        }
    }

    private void updateTankName(final String tankName) {
        Runnable updateTankNameRunnable = new Runnable() {
            @Override
            public void run() {
                mTankName.setText(tankName);
            }
        };
        // The handler is null after onDestroy, so a reply that arrives late is dropped.
        if (mHandler != null) {
            mHandler.post(updateTankNameRunnable);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof PageFragmentCallbacks)) {
            throw new ClassCastException("Activity must implement PageFragmentCallbacks");
        }
        mCallbacks = (PageFragmentCallbacks) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runnables still queued are removed so they cannot touch the view after the fragment is
        // destroyed.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("LOADED", mLoaded);
    }
}
