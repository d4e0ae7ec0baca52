package com.talvario.drivewell.testing;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a Bluetooth tag that has not been activated yet: the tag's side of the GATT exchange
 * that the app's VehicleTagLinker and TagAuthorizer implement, over Robolectric's BluetoothGatt shadow.
 * It offers the tag service with its command and auth characteristics; a read of the auth
 * characteristic gives a 16-byte challenge and the flags byte (bit 1 = not activated; this tag
 * requires no authorisation, bit 0 clear). It records the commands written to it; it activates when
 * the activation instruction that the server stand-in issues for its challenge arrives (byte 0x20,
 * then the challenge: a stand-in format shared with stubs/server/app_server.py, not the real tag's).
 */
public final class TagStandIn implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    static final UUID SERVICE = UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95");
    static final UUID COMMAND = UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C");
    static final UUID AUTH = UUID.fromString("9736cbd5-3f0c-476b-8a39-ed0c72885bce");
    static final int READ_WRITE = BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE;

    public final BluetoothDevice device;
    public final List<byte[]> commands = new ArrayList<>();
    public volatile boolean activated;
    private final byte[] challenge = new byte[16];

    public TagStandIn(BluetoothDevice device) {
        this.device = device;
        new Random().nextBytes(challenge);
        shadowOf(device).setGattConnectionInterceptor(this);
    }

    /** The app connects: the tag's service becomes discoverable on that connection. */
    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(COMMAND, READ_WRITE, 0) {
            @Override
            public boolean setValue(byte[] value) {
                received(value);
                return super.setValue(value);
            }
        });
        service.addCharacteristic(new BluetoothGattCharacteristic(AUTH, READ_WRITE, 0) {
            @Override
            public byte[] getValue() {
                byte[] value = Arrays.copyOf(challenge, 17);
                value[16] = (byte) (activated ? 0 : 2);
                return value;
            }
        });
        shadowOf(gatt).addDiscoverableService(service);
    }

    /** The link comes up: the OS reports the connection of the app's pending GATT client. */
    public boolean connect() {
        if (shadowOf(device).getBluetoothGatts().isEmpty()) return false;
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return true;
    }

    public synchronized boolean blinked() {
        for (byte[] c : commands) if (c.length == 2 && c[0] == 0x13 && c[1] == 0x01) return true;
        return false;
    }

    private synchronized void received(byte[] value) {
        commands.add(value.clone());
        if (value.length == 17 && value[0] == 0x20 && Arrays.equals(Arrays.copyOfRange(value, 1, 17), challenge)) {
            activated = true;
        }
    }
}
