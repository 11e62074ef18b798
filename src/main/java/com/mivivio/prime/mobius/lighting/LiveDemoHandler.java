package com.mivivio.prime.mobius.lighting;

import android.content.Context;

import com.c2.comm.Comm;
import com.c2.comm.M;
import com.c2.comm.model.CommDevice;
import com.c2.comm.model.Scene;
import com.c2.comm.model.TDevice;
import com.c2.comm.model.Tank;
import com.c2.comm.model.schedule.LightPrimitive;
import com.c2.comm.model.schedule.Primitive;
import com.c2.comm.requests.SetC2AttrFsciRequest;
import com.c2.comm.utilities.List;

import java.util.Date;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that handles live demo mode, sending demo scenes to the devices of a tank
 */
public class LiveDemoHandler {
	public final boolean enabled = true;
	/**
	 * Starts true so the first call may send. It is false from a send until that request's
	 * callback runs.
	 */
	private boolean responded = true;
	private boolean sendAgain = false;
	private short lastTimeout = 60;
	private Primitive lastPrimitive;
	private TDevice lastDevice;
	private Timer sendTimer = new Timer();
	private boolean timerValid = false;
	/**
	 * Initialised at construction, so a send within 500 ms of creating the handler is deferred to
	 * the timer rather than sent at once.
	 */
	private Date lastSent = new Date();
	/**
	 * Minimum gap between sends, in milliseconds. For calls at 0, 100 and 300 ms, the first is
	 * sent and the later ones collapse into a single resend carrying the primitive from the 300 ms
	 * call.
	 */
	private final long SEND_INTERVAL = 500;
	private Byte lastSubGroup = null;
	private List<TDevice> lastExclude = new List<>();
	private final LiveDemoHandlerDelegate delegate;

	/**
	 * Interface for classes communicating with the live demo handler
	 */
	public interface LiveDemoHandlerDelegate {
		Context getContext();
		Tank getTank();
	}

	/**
	 * Constructor
	 * @param delegate The delegate communicating with the handler
	 */
	public LiveDemoHandler(LiveDemoHandlerDelegate delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sends a primitive to all devices of the tank
	 * @param primitive The primitive to send to display on the device(s)
	 * @param timeout The timeout of the demo scene
	 */
	public void send(Primitive primitive, short timeout) {
		send(primitive, timeout, null, null, new List<TDevice>());
	}

	/**
	 * Sends a primitive to the devices of the tank, with a list of devices to exclude from the request
	 * @param primitive The primitive to send to display on the device(s)
	 * @param timeout The timeout of the demo scene
	 * @param exclude The list of devices to exclude from the request
	 */
	public void send(Primitive primitive, short timeout, List<TDevice> exclude) {
		send(primitive, timeout, null, null, exclude);
	}

	/**
	 * Sends a primitive to a specific subgroup in the tank
	 * @param primitive The primitive to send to display on the device(s)
	 * @param timeout The timeout of the demo scene
	 * @param subGroup Which subgroup in the tank to send the request to
	 */
	public void send(Primitive primitive, short timeout, byte subGroup) {
		send(primitive, timeout, null, subGroup, new List<TDevice>());
	}

	/**
	 * Sends a primitive to a single device
	 * @param primitive The primitive to send to display on the device
	 * @param timeout The timeout of the demo scene
	 * @param targetDevice The device to send the request to
	 */
	public void send(Primitive primitive, short timeout, TDevice targetDevice) {
		send(primitive, timeout, targetDevice, null, new List<TDevice>());
	}

	/**
	 * Sends a primitive to the device parameters using the handler
	 * @param primitive The primitive to send to display on the device(s)
	 * @param timeout The timeout of the demo scene
	 * @param targetDevice The device to send the request to, or null to broadcast to the tank
	 * @param subGroup Which subgroup in the tank to send the request to, or null
	 * @param exclude The list of devices to exclude from the request
	 */
	public synchronized void send(Primitive primitive, short timeout, TDevice targetDevice, Byte subGroup, List<TDevice> exclude) {
		//Remember settings for resending
		lastPrimitive = primitive;
		// Parameters are stored before the throttle check so that any deferred resend uses the
		// newest call's values, not the one that was blocked.
		lastTimeout = timeout;
		lastDevice = targetDevice;
		lastSubGroup = subGroup;
		lastExclude = exclude;

		//Use the target device, otherwise prefer a connected device that is not Bluetooth-only
		List<CommDevice> cds = Comm.findConnectedDevices(delegate.getTank());
		CommDevice device;
		// An explicit target is used even if it is not among the connected devices.
		if(targetDevice != null) device = targetDevice;
		else if(cds.contains(device1 -> !device1.model.bluetoothOnly())) device = cds.find(device1 -> !device1.model.bluetoothOnly());
		else if(cds.size() > 0) device = cds.get(0);
		else device = null;

		// Send only if the previous request was answered and enough time has passed since the last send
		if(device != null && responded && new Date().getTime() - lastSent.getTime() > SEND_INTERVAL) {
			// Mark the handler as waiting for a response
			responded = sendAgain = false;

			//Create a storage list for our scenes we are going to use
			List<Scene> fscis = new List<>();

			//If we are only sending to one device, the filter list should only have that device, otherwise use the tank's devices
			List<TDevice> filter = targetDevice != null ? new List<TDevice>() {{ add(targetDevice); }} : delegate.getTank().devices;

			//If a subgroup is given, only keep devices in that subgroup
			if(subGroup != null) filter = filter.filter(td -> subGroup.equals(Tank.parseSubGroupBitmap(td.groupMask == null ? Tank.createGroupBitmap(delegate.getTank().group) : td.groupMask)));

			//Clear devices in the exclude list from the filter
			if(exclude.size() > 0) filter = filter.filter(td -> !exclude.contains(td));

			// Loop through devices whose demo scene matches the primitive type and collect their distinct scenes
			for(TDevice td : filter)
				if(td.scenes != null && td.scenes.demoScene.primitiveType == primitive.primitiveType())
				{
					//If we are sending a light primitive, we want to create a full empty light primitive and overlay the changes we want
					if(primitive instanceof LightPrimitive)
					{
						if(td.visuals != null)
						{
							// Starts every visual at 0 so that channels the overlay does not set
							// are off. Without visuals, the overlay is applied to the existing
							// light primitive.
							LightPrimitive p = new LightPrimitive(new Hashtable<M.VisualID, Short>());
							td.visuals.values().each(value -> p.add(value, (short)0));
							td.scenes.demoScene.setLightPrimitive(p);
						}
						td.scenes.demoScene.getLightPrimitive().overlay((LightPrimitive)primitive);
					}
					//Otherwise just set the demoScene to a new scene with the given primitive
					else
					{
						td.scenes.demoScene = new Scene(0, primitive);
					}
					// Clears the active scene before the demo scene is marked active.
					td.scenes.setActive(null);
					td.scenes.demoScene.id = 1; td.scenes.demoScene.timeout = timeout; td.scenes.demoScene.active(true);
					// Devices sharing the same primitive type and data get one scene entry, so
					// identical data is not added twice.
					if(!fscis.contains(t -> t.primitiveType == td.scenes.demoScene.primitiveType && t.primitiveData.elementsEqual(td.scenes.demoScene.primitiveData)))
					fscis.add(td.scenes.demoScene);
				}

			// Create the scene request
			SetC2AttrFsciRequest request = new SetC2AttrFsciRequest(device, sfmr -> { synchronized(LiveDemoHandler.this) {
				// Runs when the request is answered. A call that arrived while waiting is replayed
				// SEND_INTERVAL later.
				responded = true;
				if(sendAgain) {
					// A cancelled java.util.Timer cannot schedule again, so a fresh Timer replaces
					// it.
					sendTimer.cancel();
					sendTimer = new Timer();
					timerValid = true;
					sendTimer.schedule(new TimerTask() { public void run() { sendLastPrimitive(); } }, SEND_INTERVAL);
				}
			}});
			// The interval is measured from when the request is built, not from the response.
			lastSent = new Date();

			//Add live demo scenes to our request
			for(Scene scene : fscis) {
				// If any filtered device supports LiveDemoScene, every scene uses that format.
				// Otherwise all scenes use the Nero format.
				if(filter.contains(d -> d.isSupported(M.C2Attribute.LiveDemoScene)))
					request.addAttribute(M.C2Attribute.LiveDemoScene, new byte[][]{scene.getLiveDemoData()});
				else
					request.addAttribute(M.C2Attribute.LiveDemoSceneNero, new byte[][]{scene.getData()});
			}

			// Send scene request
			if(targetDevice == null)
			{
				// Use the subgroup unless it is missing or 0, otherwise the tank's group
				byte group = subGroup != null && subGroup != 0 ? subGroup : delegate.getTank().group;
				// Devices with no group mask are read as 0L here, unlike the filter above, which
				// falls back to the tank's group bitmap.
				List<CommDevice> sdDevices;
				if(subGroup != null && subGroup != 0) {
					// List of devices is devices in specific subgroup
					sdDevices = delegate.getTank().devices.filter(d -> Tank.parseSubGroupBitmap(d.groupMask != null ? d.groupMask : 0L) == group).map(td -> td);
				} else {
					// List of devices is all devices in tank
					sdDevices = delegate.getTank().devices.map(td -> td);
				}
				// A subgroup of 0 is treated as no subgroup, and the tank's group is used instead.
				request.setGroup(group);
				Comm.broadcast(sdDevices, request);
			}
			else Comm.sendRequest(Comm.context(), request);
		}

		//If the previous request is still pending, send again once it is answered; otherwise schedule a resend if none is scheduled
		else if(!responded) sendAgain = true;
		else if (!timerValid) {
			// timerValid ensures at most one pending resend timer.
			sendTimer.cancel();
			sendTimer = new Timer();
			timerValid = true;
			sendTimer.schedule(new TimerTask() { public void run() { sendLastPrimitive(); } }, SEND_INTERVAL);
		}
	}

	/**
	 * Sends the last primitive we used with the handler
	 */
	private synchronized void sendLastPrimitive() {
		// Cleared before resending, so that a throttled resend can schedule another timer.
		timerValid = false;
	    if(lastPrimitive != null) send(lastPrimitive, lastTimeout, lastDevice, lastSubGroup, lastExclude);
    }
}
