/*
 * Hosts SelectSlavesBaseFragment, where the user chooses child devices, and passes it the device
 * address taken from the setup model. The fragment instance is stored through the FragmentManager,
 * so it is reused after recreation. Each invalidateOptionsMenu copies the fragment's chosen
 * devices into model.children. Next carries the model to the network selection screen.
 */
package com.mivivio.prime.primeSetup;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentManager;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;

public class AifiSetupSlavesActivity extends BaseActivity implements AifiSetupIpProvider {

	SelectSlavesBaseFragment mSlavesFragment;

	AifiSetupModel model = new AifiSetupModel();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fragment_frame_layout);

		FragmentManager manager = getSupportFragmentManager();

		if (savedInstanceState != null) {
			model = AifiSetupModel.load(savedInstanceState);
			// Reuses the fragment saved under "SLAVES_FRAGMENT" instead of adding a second one.
			mSlavesFragment = (SelectSlavesBaseFragment) manager.getFragment(savedInstanceState, "SLAVES_FRAGMENT");
		} else {
			model = AifiSetupModel.load(getIntent());
		}

		if (mSlavesFragment == null) {
			mSlavesFragment = new SelectSlavesBaseFragment();

			manager.beginTransaction().replace(R.id.fragment_container, mSlavesFragment).commit();
		}
		// Set on both paths, so a restored fragment also gets the address.
		mSlavesFragment.mIpAddress = model.ipAddress;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		model.save(outState);

		getSupportFragmentManager().putFragment(outState, "SLAVES_FRAGMENT", mSlavesFragment);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_next, menu);

		MenuItem next = menu.findItem(R.id.action_next);
		// Next is always enabled, so continuing with no child devices is allowed.
		next.setEnabled(true);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_next) {
			Intent intent = new Intent(getApplicationContext(), AifiSetupNetworkActivity.class);
			model.save(intent);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * model.children is refreshed only when this runs; a selection made without a later menu
	 * invalidation is not carried to the next screen.
	 */
	public void invalidateOptionsMenu() {
		super.invalidateOptionsMenu();
		model.children = mSlavesFragment.getSavedPrimes();
	}

	@Override
	public String getIpAddress() {
		return model.ipAddress;
	}

}
