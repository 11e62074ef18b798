package com.mivivio.prime.mobius.deviceSetup.identifyDevice;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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
import com.c2.comm.model.TDevice;
import com.c2.comm.model.TankList;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.responses.FsciConfirmResponse;
import com.c2.comm.responses.Response;

/**
 * Connects to a device over BLE and has it signal (blink) so the user can tell which one it is,
 * then disconnects. Shows how that went; the user closes it.
 */
public class IdentifyDeviceDialog extends DialogFragment
{
	private static final String KEY_DEVICE = "device";

	/**
	 * Set by create(), which also puts it in the arguments for a dialog restored after the process
	 * was killed.
	 */
	public static TDevice device;

	private TextView mainLabel;

	public static IdentifyDeviceDialog create(TDevice device)
	{
		IdentifyDeviceDialog.device = device;
		IdentifyDeviceDialog dialog = new IdentifyDeviceDialog();
		Bundle args = new Bundle();
		args.putString(KEY_DEVICE, TankList.getGson().toJson(device, TDevice.class));
		dialog.setArguments(args);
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
		mainLabel = v.findViewById(R.id.mainLabel);
		TextView subLabel = v.findViewById(R.id.subLabel);
		if (device == null)
		{
			device = TankList.getGson().fromJson(requireArguments().getString(KEY_DEVICE), TDevice.class);
		}
		subLabel.setText(device.toString());

		// A recreated dialog only shows; the device was signalled the first time.
		if (savedInstanceState == null)
		{
			identify();
		}
		return v;
	}

	private void identify()
	{
		mainLabel.setText(R.string.connecting);
		final TDevice target = device;
		Connector.create(target, M.Connection.BLE, (connected) -> {
			if (connected == null)
			{
				show(R.string.failed_to_connect);
				return;
			}
			SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(target, response -> {
				FsciConfirmResponse confirm = new FsciConfirmResponse(response);
				show(confirm.getResponseCode() == Response.ResponseCode.NO_ERROR ? R.string.success : R.string.communication_error);
				Comm.disconnect(target);
			});
			// The same signal the flow list sends to a long-pressed pump.
			request.addAttribute(M.C2Attribute.Signal, new byte[][]{{1, 3}});
			Comm.sendRequest(getContext(), request);
		});
	}

	/**
	 * Posted to the UI thread because it is called from the connection callbacks. Does nothing
	 * once detached from the activity.
	 */
	private void show(int text)
	{
		if (getActivity() != null)
		{
			getActivity().runOnUiThread(() -> mainLabel.setText(text));
		}
	}
}
