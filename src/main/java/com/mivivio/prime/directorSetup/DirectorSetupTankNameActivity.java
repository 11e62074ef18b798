/*
 * Setup step where the user names the new Director before choosing its network. The
 * DirectorSetupModel is read from saved state or the launching Intent. A text watcher copies each
 * edit into model.tankName and invalidates the menu. The model is saved into outState and into the
 * Intent for DirectorSetupNetworkActivity. onPrepareOptionsMenu enables Next only while the name
 * is non-empty.
 */
package com.mivivio.prime.directorSetup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.mivivio.prime.R;
import com.mivivio.prime.launcher.BaseActivity;

/**
 * Director setup step for naming the new Director. Next, enabled once the name isn't empty, leads
 * to the network step with the name in the model.
 */
public class DirectorSetupTankNameActivity extends BaseActivity {

	private DirectorSetupModel model;

	private TextView mTankName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_director_setup_tank_name);

		if (savedInstanceState != null) {
			model = DirectorSetupModel.load(savedInstanceState);
		} else {
			model = DirectorSetupModel.load(getIntent());
		}
		// The launcher passes no name, and a missing extra loads as null.
		if (model.tankName == null)
			model.tankName = "";

		mTankName = findViewById(R.id.tank_name);
		// Filling the field before adding the watcher keeps the restore from reaching
		// afterTextChanged.
		mTankName.setText(model.tankName);
		mTankName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				model.tankName = mTankName.getText().toString();
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		model.save(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_next, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_next) {
			Intent intent = new Intent(getApplicationContext(), DirectorSetupNetworkActivity.class);
			model.save(intent);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// This relies on onCreate having replaced a null tankName with an empty string; without
		// that, isEmpty would throw here before any typing.
		menu.findItem(R.id.action_next).setEnabled(!model.tankName.isEmpty());

		return super.onPrepareOptionsMenu(menu);
	}
}
