/*
 * Stand-in, not product code: a Robolectric shadow of BluetoothGatt that hands the bytes the app
 * writes to the simulated device behind the connection (DeviceStandIn). Tests register it with
 * @Config(shadows = StandInGatt.class).
 */
package standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class StandInGatt extends ShadowBluetoothGatt {
    DeviceStandIn.Link link;

    @Override
    public boolean writeIncomingCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean written = super.writeIncomingCharacteristic(characteristic);
        if (written && link != null) {
            link.written(characteristic, characteristic.getValue().clone());
        }
        return written;
    }
}
