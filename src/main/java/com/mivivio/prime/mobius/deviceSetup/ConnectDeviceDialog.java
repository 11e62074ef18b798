/*
 * Runs a two-step device check inside a dialog the user cannot close. It connects to the device
 * over BLE through Connector, asks Feature.updateFeatures to load BasicInfoProcess, and
 * disconnects once that query answers. The state field records the current step: updateDisplay
 * shows it in the labels, and dismissNow reports state == SUCCESS together with the caller's key
 * to the host Callback. Step and key survive recreation, and onCreateView always calls start(),
 * which resumes an interrupted step or, if the work already ended, only reports and dismisses.
 */
package com.mivivio.prime.mobius.deviceSetup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mivivio.prime.R;
import com.c2.comm.Comm;
import com.c2.comm.Connector;
import com.c2.comm.M;
import com.c2.comm.model.BasicInfoProcess;
import com.c2.comm.model.Feature;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.responses.Response;
import com.c2.comm.utilities.List;

public class ConnectDeviceDialog extends DialogFragment
{
	private static final String KEY_STATE = "STATE";
	private static final String KEY = "KEY";
	private static final String KEY_DEVICE = "DEVICE";
	
	/**
	 * Implemented by the host activity or parent fragment; success is true only when the info
	 * query returned NO_ERROR.
	 */
	public interface Callback
	{
		void connectFinished(String key, boolean success);
	}
	

	/**
	 * Current step; saved as a Gson JSON string under KEY_STATE so a recreated dialog can resume
	 * from it.
	 */
	private enum STATE
	{
		IDLE,
		CONNECT,
		CONNECT_FAILED,
		GET_INFO,
		GET_INFO_FAILED,
		SUCCESS
	}


	private STATE state = STATE.IDLE;
	/**
	 * Handed back unchanged to the callback so the host can tell which request finished; it stays
	 * empty when no key was stored.
	 */
	private String key = "";
	
	/**
	 * Set by create(). Being static, it is not saved in the bundle; only the step and the key are
	 * restored. create() also puts it in the arguments for a dialog restored after the process was
	 * killed.
	 */
	public static TDevice device;
	
	private TextView mainLabel;
	private TextView subLabel;

	private Callback callback;

	/**
	 * Sets the shared static device and also stores a JSON copy in the arguments, so onCreateView
	 * can rebuild it when the static field is null.
	 */
	public static ConnectDeviceDialog create(String key, TDevice device)
	{
		ConnectDeviceDialog dialog = new ConnectDeviceDialog();
		ConnectDeviceDialog.device = device;
		
		Bundle arguments = new Bundle();
		arguments.putString(ConnectDeviceDialog.KEY, key);
		arguments.putString(KEY_DEVICE, TankList.getGson().toJson(device, TDevice.class));
		dialog.setArguments(arguments);
		
		return dialog;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Window window = getDialog().getWindow();
        if (window != null)
        {
            window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        
        View v = inflater.inflate(R.layout.dialog_identify, container, false);

		// Arguments are the default source for the key; a fresh dialog has no KEY_STATE there, so
		// it starts as IDLE.
		Bundle state = getArguments();
		if (device == null)
		{
			device = TankList.getGson().fromJson(state.getString(KEY_DEVICE), TDevice.class);
		}

		// Saved state replaces the arguments so that the step written by onSaveInstanceState is
		// read back.
		if (savedInstanceState != null)
		{
			state = savedInstanceState;
		}

		if (state != null)
		{
			if (state.containsKey(KEY_STATE))
			{
				ConnectDeviceDialog.this.state = TankList.getGson().fromJson(state.getString(KEY_STATE), STATE.class);
			}
			key = state.getString(KEY, "");
		}
		
		Dialog dialog = this.getDialog();
		// Touches outside the dialog and the back key are both ignored; the listener consumes the
		// back-key release, so the only way out is dismissNow.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener((arg0, keyCode, event) -> {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
			{
				return true;
			}
			return false;
		});
		
		mainLabel = v.findViewById(R.id.mainLabel);
		subLabel = v.findViewById(R.id.subLabel);
		
		// Runs on every view creation, including after rotation, so the flow continues at the
		// restored step.
		start();
		
        return v;
    }


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		outState.putString(KEY_STATE, TankList.getGson().toJson(state));
		outState.putString(KEY, key);
	}
	
	/**
	 * Posts the label change to the UI thread so it can be called from the connection callbacks;
	 * when the fragment is detached nothing happens.
	 */
	private void updateDisplay()
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(() -> {
				subLabel.setText("");
				
				switch (state)
				{
					case IDLE:
						mainLabel.setText("");
						break;
					case CONNECT:
					// Both working steps show the same "connecting" text.
					case GET_INFO:
						mainLabel.setText(R.string.connecting);
						break;
					case CONNECT_FAILED:
						mainLabel.setText(R.string.failed_to_connect);
						break;
					case GET_INFO_FAILED:
						mainLabel.setText(R.string.communication_error);
						break;
					case SUCCESS:
						mainLabel.setText(R.string.success);
						break;
				}
			});
		}
	}
	
	/**
	 * IDLE and an interrupted CONNECT both start connecting again, and GET_INFO repeats the query.
	 * SUCCESS and both failure states only report the stored result and close.
	 */
	private void start()
	{
		switch (state)
		{
			case IDLE:
			case CONNECT:
				connect();
				break;
			case GET_INFO:
				getInfo();
				break;
			default:
				dismissNow();
				break;
		}
	}
	
	private void connect()
	{
		state = STATE.CONNECT;
		updateDisplay();
		
		// A non-null device in the callback means the link is up. The query then uses the static
		// device field, which the lambda parameter shadows here. A null device records
		// CONNECT_FAILED; no disconnect is issued on that path.
		Connector.create(device, M.Connection.BLE, (device) -> {
			if (device != null)
			{
				getInfo();
			}
			else
			{
				state = STATE.CONNECT_FAILED;
				dismissNow();
			}
		});
	}



	private void getInfo()
	{
		state = STATE.GET_INFO;
		updateDisplay();
		
		// Asks for one feature only, BasicInfoProcess, through a one-element list built in an
		// instance initializer.
		Feature.updateFeatures(getContext(),device, new List<Class<? extends Feature>>()
		{
			{
				add(BasicInfoProcess.class);
			}

		}, response -> {
			// Any response code other than NO_ERROR counts as a failure.
			if (response.response_code == Response.ResponseCode.NO_ERROR)
			{
				state = STATE.SUCCESS;
			}
			else
			{
				state = STATE.GET_INFO_FAILED;
			}
			dismissNow();

			Comm.disconnect(device);

		});
	}

	/**
	 * Reports the result and then dismisses, both on the UI thread; if the dialog is already
	 * detached, neither happens.
	 */
	private void dismissNow()
	{
		if (getActivity() != null) 
		{
			getActivity().runOnUiThread(() -> {
				callback.connectFinished(key, ConnectDeviceDialog.this.state == STATE.SUCCESS);
				ConnectDeviceDialog.this.dismiss();
			});
		}
	}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		
		// The host activity is tried first and the parent fragment second; the exception is thrown
		// only when the parent-fragment cast fails as well.
		try
		{
			callback = (Callback) context;
		}
		catch(ClassCastException e)
		{
			try
			{
				callback = (Callback) getParentFragment();
			}
			catch(ClassCastException f)
			{
				throw new ClassCastException("Failed to cast Callback");
			}
		}
	}
}
