/*
 * Drives the device setup wizard on top of PagerActivity. It resolves an optional tank by id, from
 * saved state or the launching intent, and supplies up to five pages. The pages are trimmed
 * according to how many tanks exist and whether a tank was given. Before each page change it
 * copies data between the pages: the chosen tank, the entered tank name, the selected devices, and
 * the update entries that decide which devices reach the progress page.
 */
package com.mivivio.prime.mobius.deviceSetup;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mivivio.prime.launcher.LauncherActivity;
import com.mivivio.prime.mobius.deviceSetup.addTank.AddTankFragment;
import com.mivivio.prime.mobius.deviceSetup.addTank.AddToTankFragment;
import com.mivivio.prime.mobius.deviceSetup.foundDevices.ChooseDevicesFragment;
import com.mivivio.prime.mobius.deviceSetup.progress.DeviceSetupProgressFragment;
import com.mivivio.prime.mobius.settings.firmwareUpdate.UpdateEntry;
import com.mivivio.prime.mobius.settings.firmwareUpdate.UpdateFragment;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Tank;
import com.c2.comm.model.TankList;
import com.c2.comm.utilities.List;

public class DeviceSetupActivity extends PagerActivity
{
	public static final String KEY_TANK_ID = "KEY_TANK_ID";
	
	
	private Tank tank;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Saved state takes priority over the intent; the stored id is matched against the ids in
		// TankList.
		if (savedInstanceState != null)
		{
			if (savedInstanceState.containsKey(KEY_TANK_ID))
			{
				tank = TankList.list(this).getTanks().find(t -> {
                    return t.getId() == savedInstanceState.getInt(KEY_TANK_ID);
				});
			}
		}
		else if (getIntent() != null)
		{
			Intent intent = getIntent();
			
			if (intent.hasExtra(KEY_TANK_ID))
			{
				tank = TankList.list(this).getTanks().find(t -> {
                    return t.getId() == intent.getIntExtra(KEY_TANK_ID, 0);
				});
			}
		}
		
		// The tank must be resolved before super.onCreate, because on a fresh start
		// PagerActivity.onCreate calls pages(), which reads it.
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected List<Fragment> pages()
	{
		// Page order matters because the removals below work by index 0. With no tanks, only the
		// first page is dropped and the wizard opens on AddTankFragment (4 pages). With tanks and
		// a given tank, both of the first two pages go and it opens on ChooseDevicesFragment (3
		// pages).
		List<Fragment> fragments = new List<>();
		
		fragments.add(new AddToTankFragment());
		
		fragments.add(new AddTankFragment());
		
		fragments.add(new ChooseDevicesFragment());
		
		// Resetting the shared static entries keeps a previous run's entries from changing the
		// size() > 0 choice made when the progress page is entered.
		UpdateFragment.entries = new List<>();
		fragments.add(new UpdateFragment());
		
		fragments.add(new DeviceSetupProgressFragment());
		
		if (TankList.list(getApplicationContext()).count() == 0)
		{
			fragments.remove(0);
		}
		else if (tank != null)
		{
			fragments.remove(0);/// Remove the Add To Tank Fragment
			fragments.remove(0); /// Remove the tank Name Fragment
		}
		
		return fragments;
	}
	
	@Override
	public void prepareForPageChange(Class<? extends Fragment> next, boolean forward)
	{
		super.prepareForPageChange(next, forward);
		
		// Each lookup yields null for a page that pages() removed, hence the null checks below.
		AddToTankFragment addToTankFragment = (AddToTankFragment) mPages.find(f -> {
            return f instanceof AddToTankFragment;
		});
		
		
		AddTankFragment addTankFragment = (AddTankFragment) mPages.find(f -> {
            return f instanceof AddTankFragment;
		});
		
		ChooseDevicesFragment chooseDevicesFragment = (ChooseDevicesFragment) mPages.find(f -> {
            return f instanceof ChooseDevicesFragment;
		});
		
		UpdateFragment updateFragment = (UpdateFragment) mPages.find(f -> {
            return f instanceof UpdateFragment;
		});
		
		DeviceSetupProgressFragment setupProgressFragment = (DeviceSetupProgressFragment) mPages.find(f -> {
            return f instanceof DeviceSetupProgressFragment;
		});
		
		// The tank passed in is the default; a tank picked on AddToTankFragment overrides it.
		Tank newTank = tank;
		
		if (addToTankFragment != null && (addToTankFragment.currentTank != null))
		{
			newTank = addToTankFragment.currentTank;
		}
		
		if (addTankFragment != null && (chooseDevicesFragment != null))
		{
			chooseDevicesFragment.tankName = addTankFragment.getName();
		}
		
		if (chooseDevicesFragment != null)
		{
			chooseDevicesFragment.currentTank = newTank;
		}
		
		if (setupProgressFragment != null)
		{
			setupProgressFragment.currentTank = newTank;
		}
		
		
		if (setupProgressFragment != null && (addTankFragment != null))
		{
			setupProgressFragment.tankName = addTankFragment.getName();
		}
		
		
		// Entering the update page with forward true rebuilds the entries, one UpdateEntry per
		// selected device. forward is false when goToPage re-shows the same index (onResume), so
		// the entries are kept then.
		if (next == UpdateFragment.class && updateFragment != null && chooseDevicesFragment != null && forward)
		{
			System.out.println("Update Fragment Devices Changed");
			
			UpdateFragment.entries = chooseDevicesFragment.getSelectedDevices().map(UpdateEntry::new);
		}
		else if ((next == DeviceSetupProgressFragment.class && chooseDevicesFragment != null && updateFragment != null && (setupProgressFragment != null)))
		{
			setupProgressFragment.devices = (UpdateFragment.entries.size() > 0 ? UpdateFragment.entries.filter(e -> {
                return !e.needsUpdate() && e.device.loaded(BasicInfoProcess.class) != null && e.device.loaded(BasicInfoProcess.class);
			}).map(entry -> entry.device) : chooseDevicesFragment.getSelectedDevices());
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Only the tank id is saved; onCreate finds the tank again from TankList.
		if (tank != null)
		{
			outState.putInt(KEY_TANK_ID, tank.getId());
		}
	}
	
	/**
	 * Ignores a null activity. Otherwise it opens LauncherActivity in a new task and clears the
	 * current one, on the UI thread.
	 */
	public static void showIfNoDevices(final Activity activity)
	{
		if (activity != null)
		{
			activity.runOnUiThread(() -> {
                Intent intent = new Intent(activity, LauncherActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                activity.startActivity(intent);
			});
		}

	}
}
