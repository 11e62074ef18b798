package com.mivivio.prime.pump.settings.firmwareUpdate;

import com.c2.comm.model.CommDevice;

import java.util.List;

/**
 * Callbacks for a firmware transfer. Every callback except parsedOtapFileHeader names its
 * CommDevice, so one listener can follow several devices at once.
 */
public interface OtapSupportListener {

    // Parsed the OTAP file header
    void parsedOtapFileHeader( List< String > headerKeys, int otapPackets );

    // update progress
    void progressUpdate( CommDevice device, float progressPercent );

    // transfer is complete
    void transferComplete( CommDevice device, boolean cancelled );

    // An error has occurred
    void errorNotification( CommDevice device, OtapSupport.OtapCommand command, OtapSupport.OtapStatus status );

    // Device has re-connected after firmware reboot
    void deviceReconnectedAfterUpdate( CommDevice device );

    // Device has not reconnected in the expected time frame
    void deviceFailedToReconnectAfterUpdate( CommDevice device );

    // Device has disconnected to apply the update
    void deviceDisconnectedToUpdate( CommDevice device );

    void clientHasLatestFirmware( CommDevice device, String firmwareVersion );
}
