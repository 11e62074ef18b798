/*
 * Shows a screen confirming a connection to a device, named by serial number, IP address and
 * product from the launching intent or from saved state. On each resume it sends an identity
 * request to that IP. A successful reply refreshes product, serial and firmware, and demo when
 * present, then posts showButton through the handler. showButton offers either setup, which opens
 * the tank-name setup screen with the device details, or adding a demo entry to the device list
 * and returning to the launcher.
 */
package com.mivivio.prime.launcher;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mivivio.comm.Prime;
import com.mivivio.comm.PrimeRequest;
import com.mivivio.comm.PrimeRequests.GetIdentityRequest;
import com.mivivio.prime.ErrorMessage;
import com.mivivio.prime.R;
import com.mivivio.prime.launcher.model.Device;
import com.mivivio.prime.launcher.model.DeviceList;
import com.mivivio.prime.primeSetup.AifiSetupModel;
import com.mivivio.prime.primeSetup.AifiSetupTankNameActivity;

import org.json.JSONException;

import java.util.List;

public class ConnectedAifiActivity extends BaseActivity
{
	public static final String CONNECTED_SERIAL_NUMBER_KEY = "CONNECTED_SERIAL_NUMBER_KEY";
	public static final String CONNECTED_IP_ADDRESS_KEY = "CONNECTED_IP_ADDRESS_KEY";
	public static final String CONNECTED_PRODUCT_KEY = "CONNECTED_PRODUCT_KEY";
	public static final String CONNECTED_FIRMWARE_KEY = "CONNECTED_FIRMWARE_KEY";
	public static final String CONNECTED_DEMO_KEY = "CONNECTED_DEMO_KEY";

	/**
	 * Start as empty strings, but the intent path can leave serial, IP or product null when an
	 * extra is missing.
	 */
	private String mSerialNumber = "";
	private String mIpAddress = "";
	private String mProduct = "";
	private String mFirmware = "";
	private String mDemo = "";

	/**
	 * Lives only between onResume and onPause, and the response listener posts only while it is
	 * non-null.
	 */
	private Handler mHandler;
	private Button mSetupButton;
	private Button mAddButton;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_connected_aifi );

		if( savedInstanceState != null )
		{
			mSerialNumber = savedInstanceState.getString( CONNECTED_SERIAL_NUMBER_KEY, "" );
			mIpAddress = savedInstanceState.getString( CONNECTED_IP_ADDRESS_KEY, "" );
			mProduct = savedInstanceState.getString( CONNECTED_PRODUCT_KEY, "" );
			mFirmware = savedInstanceState.getString( CONNECTED_FIRMWARE_KEY, "" );
			mDemo = savedInstanceState.getString( CONNECTED_DEMO_KEY, "" );
		}
		else
		{
			Intent intent = this.getIntent();
			// Firmware and demo are not taken from the intent, so they stay empty until the
			// identity reply fills them.
			mSerialNumber = intent.getStringExtra( CONNECTED_SERIAL_NUMBER_KEY );
			mIpAddress = intent.getStringExtra( CONNECTED_IP_ADDRESS_KEY );
			mProduct = intent.getStringExtra( CONNECTED_PRODUCT_KEY );
		}

		// The product string picks both the product image and the device name inserted into the
		// welcome text.
		Device.type tankType = DeviceList.getDeviceTypeFromString( mProduct );

		ImageView isoImage = findViewById( R.id.product_iso );
		isoImage.setImageResource( DeviceList.getIsoImageResourceForDevice( tankType ) );
		TextView txtWelcome = findViewById( R.id.youre_connected_message );
		txtWelcome.setText( getString( R.string.youre_connected_message, getString( DeviceList.getStringResourceForDevice( tankType ) ) ) );
		TextView txtSerial = findViewById( R.id.youre_connected_serial );
		txtSerial.setText( mSerialNumber );

		mSetupButton = findViewById( R.id.youre_connected_setup_button );
		mSetupButton.setOnClickListener( (View v) ->
			{
				setupDevice();
			} );

		mAddButton = findViewById( R.id.youre_connected_add_button );
		mAddButton.setOnClickListener( (View v) ->
			{
				addDemoDevice();
			} );

		Button btnDismiss = findViewById( R.id.youre_connected_dismiss );
		btnDismiss.setOnClickListener( (View v) ->
			{
				finish();
			} );
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// A fresh handler on the main looper for each resume, so the identity query is repeated
		// every time the screen returns.
		mHandler = new Handler();
		getIdentity();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Drops any pending showButton post, and the null makes a late reply skip posting.
		mHandler.removeCallbacksAndMessages( null );
		mHandler = null;
	}

	private void getIdentity()
	{
		final GetIdentityRequest request = new GetIdentityRequest( mIpAddress );
		request.setOnResponseListener( ( responseMessage, error ) ->
		{
			if( error == PrimeRequest.ResponseCode.NO_ERROR )
			{
				try
				{
					// Stores the resolved type's prefix rather than the raw reply text, and
					// setupDevice builds the SSID from it.
					mProduct = Device.type.getType( this, responseMessage.getString( "product" ) ).getPrefix();
					mSerialNumber = responseMessage.getString( "serial_number" );
					mFirmware = responseMessage.getString( "firmware" );
					// Demo is optional, and when absent mDemo keeps its earlier value, empty
					// unless restored.
					if(responseMessage.has( "demo" )) {
						mDemo = responseMessage.getString( "demo" );
					}
				}
				catch( JSONException e )
				{
					// Fields read before the failing key stay updated, and a button is still shown
					// below.
					e.printStackTrace();
				}
				// Snapshot the handler, onPause may clear it meanwhile
				Handler handler = mHandler;
				if(handler != null) {
					handler.post( this::showButton );
				}
			}
			else
			{
				// On error no button is revealed.
				new ErrorMessage( this, error, true );
			}
		} );
		Prime.Send( request );
	}

	private void showButton()
	{
		// A reply with "demo" set to any non-empty text shows only the add button, while a missing
		// or empty demo shows only the setup button.
		if(mDemo.isEmpty()) {
			mSetupButton.setVisibility( View.VISIBLE );
			mAddButton.setVisibility( View.GONE );
		}
		else {
			mAddButton.setVisibility( View.VISIBLE );
			mSetupButton.setVisibility( View.GONE );
		}
	}

	private void setupDevice()
	{
		// finish only schedules the close, so the rest of this method still runs and starts the
		// next screen.
		finish();

		AifiSetupModel model = new AifiSetupModel();
		// For example, prefix "P" and serial "ab12" give the SSID "P-AB12".
		model.deviceSsid = mProduct + "-" + mSerialNumber.toUpperCase();
		model.ipAddress = mIpAddress;
		model.firmware = mFirmware;

		Intent intent = new Intent( getApplicationContext(), AifiSetupTankNameActivity.class );
		model.save( intent );
		startActivity( intent );
	}

	private void addDemoDevice()
	{
		DeviceList deviceList = DeviceList.get(this);
		Device.type type = DeviceList.getDeviceTypeFromString( mProduct );
		deviceList.addDevice( type, getString( R.string.demo ), Device.connection.DIRECT, mSerialNumber, Device.subtype.NONE );
		List<Device> list = deviceList.getDeviceList();
		// Looks up the entry by type and by serial ignoring case, then marks the first match as
		// demo master and selects it.
		for( Device device : list )
		{
			if( device.getType() == type && device.getSn().equalsIgnoreCase( mSerialNumber ) )
			{
				device.setDemo( "master" );
				deviceList.setSelectedDevice( device );
				break;
			}
		}

		Intent intent = new Intent( getApplicationContext(), LauncherActivity.class );
		// If the launcher is already in the stack, the activities above it, this one included, are
		// cleared and it receives the reopen flag.
		intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
		intent.putExtra( "REOPEN_DEVICE", true );
		startActivity( intent );
	}

	@Override
	protected void onSaveInstanceState( Bundle outState )
	{
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState( outState );

		// Save our own state
		outState.putString( CONNECTED_SERIAL_NUMBER_KEY, mSerialNumber );
		// Uses the keys onCreate reads back, so all five values survive recreation.
		outState.putString( CONNECTED_IP_ADDRESS_KEY, mIpAddress );
		outState.putString( CONNECTED_PRODUCT_KEY, mProduct );
		outState.putString( CONNECTED_FIRMWARE_KEY, mFirmware );
		outState.putString( CONNECTED_DEMO_KEY, mDemo );
	}
}
