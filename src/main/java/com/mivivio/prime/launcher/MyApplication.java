/*
 * Sets up shared communication state when the process starts and tracks when the app as a whole
 * moves to the background or foreground. onCreate sets the MYAI flag and gives Prime the app
 * context. It installs a cookie store that accepts all cookies, then creates the Timepiece and
 * initialises BluetoothCentral and the bug-report library with invocation turned off. Activity
 * pause and resume callbacks drive a one-second debounce. A background broadcast goes out only if
 * no other pause or resume follows within that second. The first resume after that sends the
 * become-active broadcast.
 */
package com.mivivio.prime.launcher;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.c2.comm.Comm;
import com.c2.comm.DeviceTypes;
import com.c2.comm.bluetooth.BluetoothCentral;
import com.c2.comm.utilities.Timepiece;
import com.instabug.library.Feature;
import com.instabug.library.Instabug;
import com.instabug.library.invocation.InstabugInvocationEvent;
import com.mivivio.comm.MyCookieStore;
import com.mivivio.comm.Prime;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import java.util.Timer;
import java.util.TimerTask;

public class MyApplication extends MultiDexApplication
{
	private Timepiece timepiece;

	private Timer backgroundTimer = new Timer();
	/**
	 * Starts true so the first resume after launch also sends the become-active broadcast.
	 */
	private boolean inBackground = true;
	/**
	 * Generation counter bumped by every pause and resume. A timer task fires only if it still
	 * matches the value it captured.
	 */
	private int pauseCount;


	@Override
	public void onCreate()
	{
		super.onCreate();

		DeviceTypes.MYAI = true;

		// Prime opens device connections through this context, and cloud and device logins keep
		// their cookies in MyCookieStore.
		Prime.setContext(this);
		// Becomes the process-wide default for java.net cookie handling.
		CookieHandler.setDefault(new CookieManager(new MyCookieStore(this), CookiePolicy.ACCEPT_ALL));

		timepiece = new Timepiece(this);

		BluetoothCentral.initialize(this);

		// Also set in attachBaseContext, which runs earlier.
		Comm.application = this;

		new Instabug.Builder(this, "YOUR_INSTABUG_TOKEN")
			.setInvocationEvents(InstabugInvocationEvent.NONE)
			.build(Feature.State.DISABLED);

		registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState)
			{

			}

			@Override
			public void onActivityStarted(Activity activity)
			{

			}

			@Override
			public void onActivityResumed(Activity activity)
			{
				// Locked because the background task runs on the Timer thread and touches the same
				// fields.
				synchronized (MyApplication.this) {
					if (inBackground) {
						Intent intent = new Intent(DeviceTypes.DID_BECOME_ACTIVE_NOTIFICATION);
						// Limits delivery to receivers in this app's package.
						intent.setPackage(getPackageName());
						sendBroadcast(intent);
						timepiece.applicationWillEnterForeground(getApplicationContext());
					}

					// A cancelled Timer cannot schedule again, which is why onActivityPaused
					// creates a new one.
					backgroundTimer.cancel();
					pauseCount++;
					inBackground = false;
				}
			}

			@Override
			public void onActivityPaused(Activity activity)
			{
				synchronized (MyApplication.this) {
					backgroundTimer.cancel();
					backgroundTimer = new Timer();
					// Example: a pause sets the count to 5 and the task captures 5. Moving to
					// another activity resumes it within the second, making the count 6, so the
					// task returns without broadcasting.
					final int pause = ++pauseCount;
					backgroundTimer.schedule(new TimerTask() {
						@Override
						public void run()
						{
							synchronized (MyApplication.this) {
								if (pause != pauseCount) {
									return;
								}
								Intent intent = new Intent(DeviceTypes.WILL_RESIGN_ACTIVE_NOTIFICATION);
								intent.setPackage(getPackageName());
								sendBroadcast(intent);
								timepiece.applicationDidEnterBackground(getApplicationContext());
								// Arms the become-active broadcast for the next resume.
								inBackground = true;
							}
						}
					}, 1000);
				}
			}

			@Override
			public void onActivityStopped(Activity activity)
			{

			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState)
			{

			}

			@Override
			public void onActivityDestroyed(Activity activity)
			{

			}
		});
	}

	@Override
	protected void attachBaseContext(Context base)
	{
		super.attachBaseContext(base);

		// Set before onCreate runs, so code reaching Comm during startup already sees the
		// application.
		Comm.application = this;
	}


}
