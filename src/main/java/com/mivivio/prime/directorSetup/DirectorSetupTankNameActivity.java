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
 * Setup step for naming a new director; the name becomes the device's name. Next leads to the
 * network step.
 */
public class DirectorSetupTankNameActivity extends BaseActivity {

	private DirectorSetupModel model = new DirectorSetupModel();

	private TextView mTankName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_tank_name);

		if (savedInstanceState != null) {
			model = DirectorSetupModel.load(savedInstanceState);
		} else {
			model = DirectorSetupModel.load(getIntent());
		}
		// The connect step sets no name, and getStringExtra gives null for it.
		if (model.tankName == null) {
			model.tankName = "";
		}

		mTankName = findViewById(R.id.tank_name);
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
				// Each edit updates the model and re-checks whether Next may be enabled.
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
		int id = item.getItemId();

		if (id == R.id.action_next) {
			Intent intent = new Intent(getApplicationContext(), DirectorSetupNetworkActivity.class);
			model.save(intent);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem next = menu.findItem(R.id.action_next);
		// Next is enabled only for a non-empty name.
		next.setEnabled(!model.tankName.isEmpty());

		return super.onPrepareOptionsMenu(menu);
	}
}
