/*
 * Lets the user pick child primes and sends them to the selected prime as one set-primes request,
 * then opens the waiting screen. onSelectPrime keeps the newline-joined selection as an array,
 * which enables or disables the connect item and supplies both the request's entries and the child
 * count. The target host comes from the device list in onCreate; mView and mMasterConnected are
 * taken from the base fragment.
 */
package com.mivivio.prime.primeLayout;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.SetPrimesRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.SelectSlavesBaseFragment;

import java.util.regex.Pattern;

public class SelectSlavesLayoutFragment extends SelectSlavesBaseFragment {

    private String[] mPrimeList;

    /** {@inheritDoc} */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get IP Address to use
        DeviceList deviceList = DeviceList.get(getActivity());
        // Host name of the currently selected device; every request from this fragment goes there.
        mIpAddress = deviceList.getSelectedDeviceHostName();

        setHasOptionsMenu(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MenuItem connect = menu.findItem(R.id.action_connect);
        // An empty selection splits to a single empty string, so checking the first element covers
        // the nothing-selected case.
        if (mPrimeList[0] == null || mPrimeList[0].isEmpty()) {
            connect.setEnabled(false);
        } else {
            connect.setEnabled(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.menu_child_devices, menu);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_connect: {
                if (mPrimeList[0] != null) {
                    // Create the set primes request
                    SetPrimesRequest setPrimesRequest = new SetPrimesRequest(mIpAddress);
                    for (String prime : mPrimeList) {
                        setPrimesRequest.addPrime(prime);
                    }
                    // The reply may arrive after the fragment has been detached, so a null
                    // activity ends the callback before the context is touched.
                    setPrimesRequest.setOnResponseListener((jsonObject, responseCode) -> {
                        if (getActivity() == null) return;
                        if (responseCode == PrimeRequest.ResponseCode.NO_ERROR) {
                            // Open activity
                            Intent intent = new Intent(getActivity().getApplicationContext(),
                                    AssimilateMessageActivity.class);
                            // Counts every split element; for "a\nb" that is 2, which the waiting
                            // screen turns into its time estimate.
                            intent.putExtra(AssimilateMessageActivity.CHILD_COUNT, mPrimeList.length);
                            intent.putExtra(AssimilateMessageActivity.CONFIGURING_NETWORK, false);
                            intent.putExtra(AssimilateMessageActivity.ALREADY_CONNECTED, mMasterConnected);
                            startActivity(intent);
                        } else {
                            // Some error
                            new ErrorMessage(getActivity(), responseCode, true);
                        }
                    });
                    Prime.Send(setPrimesRequest);
                }
                break;
            }
        }
        // Returns the base class's result even when the connect item was handled here.
        return super.onOptionsItemSelected(item);
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(layoutInflater, container, savedInstanceState);
        return mView;
    }

    /** {@inheritDoc} */
    @Override
    public void onSelectPrime(String primes) {
        // Quoted so the newline is matched literally; trailing empty strings are dropped by split,
        // so "a\nb\n" gives two entries.
        mPrimeList = primes.split(Pattern.quote("\n"));
        super.onSelectPrime(primes);
    }
}
