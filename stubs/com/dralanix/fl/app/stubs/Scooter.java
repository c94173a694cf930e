/*
 * A scooter on Robolectric's Bluetooth shadows that a test drives through its public fields and
 * methods: it takes over each GATT connection, handles framed commands after a fixed 15 ms delay
 * on one radio thread, and pushes replies and state packets straight into the app's callback.
 */
package com.dralanix.fl.app.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.dralanix.fl.app.modules.ble.forlib.BLEConstants;
import com.dralanix.fl.app.modules.ble.forlib.BLEErrorCode;
import com.dralanix.fl.app.modules.ble.forlib.BLEFlagCode;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Executors;

/**
 * Stand-in for the scooter, a BLE device, built on Robolectric's Bluetooth shadows. It advertises
 * to LE scans, accepts a GATT connection with the write, notify and name services of BLEConstants,
 * checks each command it is sent (head, length byte, XOR, end) and answers with 9-byte replies on
 * the command's channel: password check and change against its own password, the control
 * commands of BLEFlagCode applied to its own state (refused with a BLEErrorCode where the rule
 * says so), and the firmware steps. After login and each change it sends its state as a 33-byte
 * packet in BLERealTimeData's layout, split into notifications of at most 20 bytes. Its answers go
 * out on one radio thread, as a phone's Bluetooth stack delivers them, a connection interval later.
 */
public class Scooter {

    private static final int HEAD = 0xaa, END = 0x55, DEVICE_TYPE = 0x03;

    public final String address;
    public final int rssi;
    private String name;
    private String password;

    // What a rider changes
    public volatile int speed;
    public volatile int battery = 80;
    public volatile int currentMile;
    public volatile int allMile;
    public volatile boolean comError, motorError, controllerError;
    /** A scooter whose hardware is below 2 has no high gear. */
    public volatile int hardwareVersion = 2;
    /** Off, it neither advertises nor accepts connections. */
    public volatile boolean poweredOn = true;
    /** A faulty GATT server fails the service discovery. */
    public volatile boolean brokenGattServer;

    // Its own state
    public volatile int gear, lock, autoBalance, sensitivity, version = 11;
    public volatile int calibrations;
    /** Every well-formed command received, in order. */
    public final List<byte[]> received = new CopyOnWriteArrayList<>();

    private final BluetoothDevice device;
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "radio");
        thread.setDaemon(true);
        return thread;
    });
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyCharacteristic;
    private boolean loggedIn;
    private ByteArrayOutputStream image;
    private int imageXor;

    public Scooter(String name, String address, String password, int rssi) {
        this.name = name;
        this.address = address;
        this.password = password;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setGattConnectionInterceptor(this::onNewGattConnection);
    }

    public String name() {
        return name;
    }

    public String password() {
        return password;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    /** Answers the LE scans that are running. */
    public void advertise() {
        if (!poweredOn) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback scan : shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks()) {
            // A real LE scan delivers the advertising record's bytes with each result; here the
            // record is always empty, so nothing the app reads from it is present.
            scan.onLeScan(device, rssi, new byte[0]);
        }
    }

    /** Sends its state, as after a change a rider makes. */
    public void update() {
        radio.execute(this::sendState);
    }

    /** Sends raw bytes as notifications of the given sizes. */
    public void notifyRaw(final byte[] bytes, final int... sizes) {
        radio.execute(() -> {
            int from = 0;
            for (int size : sizes) {
                send(Arrays.copyOfRange(bytes, from, from + size));
                from += size;
            }
        });
    }

    /** Drops the connection, as when the scooter goes out of range or is switched off. */
    public void drop() {
        final BluetoothGatt connected = gatt;
        if (connected != null) {
            radio.execute(connected::disconnect);
        }
    }

    private void onNewGattConnection(final BluetoothGatt newGatt) {
        // When the device is unreachable, Android's stack ends a connection attempt made with
        // autoConnect off by calling onConnectionStateChange after a timeout; here the app gets no
        // callback at all.
        if (!poweredOn) {
            return;
        }
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Radio());
        BluetoothGattService write = new BluetoothGattService(BLEConstants.WriteServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        write.addCharacteristic(new BluetoothGattCharacteristic(BLEConstants.RWCharacteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService notify = new BluetoothGattService(BLEConstants.NotifyServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // No client configuration descriptor is added, so the app's lookup for one finds nothing
        // to write, whereas a BLE peripheral carries it and notifies only after the client enables
        // notifications there.
        notifyCharacteristic = new BluetoothGattCharacteristic(BLEConstants.NCharacteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addCharacteristic(notifyCharacteristic);
        BluetoothGattService nameService = new BluetoothGattService(BLEConstants.RNameServiceUUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic nameCharacteristic = new BluetoothGattCharacteristic(BLEConstants.RNameCharacteristicUUID,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        nameCharacteristic.setValue(name);
        nameService.addCharacteristic(nameCharacteristic);
        shadowOf(newGatt).addDiscoverableService(write);
        shadowOf(newGatt).addDiscoverableService(notify);
        shadowOf(newGatt).addDiscoverableService(nameService);
        // The link comes up after connectGatt has returned.
        new Handler(Looper.getMainLooper()).post(() -> {
            gatt = newGatt;
            loggedIn = false;
            newGatt.connect();
        });
    }

    /**
     * Between the phone's GATT client and the app's callback: sees what is written. A name write
     * completes a connection interval later, and until then the phone's GATT client, which has one
     * operation out at a time, refuses a read.
     */
    private class Radio extends BluetoothGattCallback {
        private volatile boolean writing;

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
                loggedIn = false;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, brokenGattServer ? BluetoothGatt.GATT_FAILURE : status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (!writing) {
                app.onCharacteristicRead(g, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue().clone();
            if (BLEConstants.RNameCharacteristicUUID.equals(characteristic.getUuid())) {
                name = new String(value);
                shadowOf(device).setName(name);
                writing = true;
                radio.schedule(() -> {
                    writing = false;
                    app.onCharacteristicWrite(g, characteristic, status);
                }, 15, TimeUnit.MILLISECONDS);
                return;
            } else {
                // A command reaches the scooter a connection interval after the write returns.
                radio.schedule(() -> receive(value), 15, TimeUnit.MILLISECONDS);
            }
            app.onCharacteristicWrite(g, characteristic, status);
        }
    }

    private void receive(byte[] packet) {
        int n = packet.length;
        if (n < 4 || (packet[0] & 0xff) != HEAD) {
            return;
        }
        int command = packet[2], channel = packet[3];
        if ((packet[1] & 0xff) != n || (packet[n - 1] & 0xff) != END || xor(packet, 0, n - 2) != packet[n - 2]) {
            reply(command, channel, BLEErrorCode.BLE_EC_COMMAN_ERR);
            return;
        }
        received.add(packet);
        if (channel == BLEFlagCode.CHANNEL_LOGIN) {
            login(command, digits(packet));
        } else if (!loggedIn) {
            reply(command, channel, BLEErrorCode.BLE_EC_PSW_ERR);
        } else if (channel == BLEFlagCode.CHANNEL_CONCTROL) {
            int error = control(command, packet[6]);
            reply(command, channel, error);
            if (error == BLEErrorCode.BLE_EC_OK) {
                sendState();
            }
        } else if (channel == BLEFlagCode.CHANNEL_UPDATE) {
            update(command, packet);
        }
    }

    private void login(int command, String digits) {
        if (command == BLEFlagCode.MC_PHONE_VERIFY_PSW) {
            loggedIn = digits.equals(password);
            reply(command, BLEFlagCode.CHANNEL_LOGIN, loggedIn ? BLEErrorCode.BLE_EC_OK : BLEErrorCode.BLE_EC_PSW_ERR);
            if (loggedIn) {
                sendState();
            }
        } else if (command == BLEFlagCode.MC_PHONE_CHANGE_PSW && loggedIn) {
            password = digits;
            reply(command, BLEFlagCode.CHANNEL_LOGIN, BLEErrorCode.BLE_EC_OK);
        } else {
            reply(command, BLEFlagCode.CHANNEL_LOGIN, BLEErrorCode.BLE_EC_PSW_ERR);
        }
    }

    private int control(int property, int value) {
        boolean running = speed > 0 || autoBalance == BLEFlagCode.AutoBalance_Open;
        switch (property) {
            case BLEFlagCode.MC_PHONE_GEARS_PRO:
                if (lock == BLEFlagCode.Lock_Close) return BLEErrorCode.BLE_EC_LOCK_ERR;
                if (value == BLEFlagCode.Gear_Height && hardwareVersion < 2) return BLEErrorCode.BLE_EC_HSPEED_ERR;
                if (value < 0 || value > BLEFlagCode.Gear_Height) return BLEErrorCode.BLE_EC_COMMAN_ERR;
                gear = value;
                return BLEErrorCode.BLE_EC_OK;
            case BLEFlagCode.MC_PHONE_SENSIT_PRO:
                if (value < 0 || value > BLEFlagCode.Sensit_Height) return BLEErrorCode.BLE_EC_COMMAN_ERR;
                sensitivity = value;
                return BLEErrorCode.BLE_EC_OK;
            case BLEFlagCode.MC_PHONE_LOCK_PRO:
                if (running) return BLEErrorCode.BLE_EC_RUN_ERR;
                if (value != BLEFlagCode.Lock_Open && value != BLEFlagCode.Lock_Close) return BLEErrorCode.BLE_EC_COMMAN_ERR;
                lock = value;
                return BLEErrorCode.BLE_EC_OK;
            case BLEFlagCode.MC_PHONE_CALIBRA_PRO:
                if (lock == BLEFlagCode.Lock_Close) return BLEErrorCode.BLE_EC_LOCK_ERR;
                if (running) return BLEErrorCode.BLE_EC_RUN_ERR;
                calibrations++;
                return BLEErrorCode.BLE_EC_OK;
            case BLEFlagCode.MC_PHONE_AUTOBALANCE_PRO:
                if (lock == BLEFlagCode.Lock_Close) return BLEErrorCode.BLE_EC_LOCK_ERR;
                if (value != BLEFlagCode.AutoBalance_Close && value != BLEFlagCode.AutoBalance_Open) return BLEErrorCode.BLE_EC_COMMAN_ERR;
                autoBalance = value;
                return BLEErrorCode.BLE_EC_OK;
            default:
                return BLEErrorCode.BLE_EC_COMMAN_ERR;
        }
    }

    /**
     * Firmware steps: 1 ready (byte 7 the image's XOR; refused while the wheels turn), 3 twelve
     * bytes of image, 4 end (the image's first byte becomes its version), 5 abandoned.
     */
    private void update(int step, byte[] packet) {
        if (step == BLEFlagCode.MC_PHONE_DFU_CREAT_PRO) {
            if (speed > 0) {
                reply(step, BLEFlagCode.CHANNEL_UPDATE, BLEErrorCode.BLE_EC_DFU_SET_ERR);
                return;
            }
            image = new ByteArrayOutputStream();
            imageXor = packet[7];
            reply(step, BLEFlagCode.CHANNEL_UPDATE, BLEErrorCode.BLE_EC_OK);
        } else if (step == BLEFlagCode.MC_PHONE_DFU_WRITE_PRO && image != null) {
            image.write(packet, 6, 12);
            reply(step, BLEFlagCode.CHANNEL_UPDATE, BLEErrorCode.BLE_EC_OK);
        } else if (step == BLEFlagCode.MC_PHONE_DFU_CLOSE_PRO && image != null) {
            byte[] written = image.toByteArray();
            image = null;
            boolean intact = written.length > 0 && xor(written, 0, written.length) == imageXor;
            if (intact) {
                version = written[0] & 0xff;
            }
            reply(step, BLEFlagCode.CHANNEL_UPDATE, intact ? BLEErrorCode.BLE_EC_DFU_SUCCESS : BLEErrorCode.BLE_EC_DFU_ERR);
        } else if (step == BLEFlagCode.MC_PHONE_DFU_DEL_PRO) {
            image = null;
        } else {
            reply(step, BLEFlagCode.CHANNEL_UPDATE, BLEErrorCode.BLE_EC_COMMAN_ERR);
        }
    }

    private void reply(int command, int channel, int error) {
        byte[] packet = {(byte) HEAD, 0x09, (byte) command, (byte) channel, DEVICE_TYPE, 0, (byte) error, 0, (byte) END};
        packet[7] = xor(packet, 0, 7);
        send(packet);
    }

    private void sendState() {
        byte[] p = new byte[33];
        p[0] = (byte) HEAD;
        p[1] = 33;
        p[2] = (byte) speed;
        p[3] = (byte) (currentMile >> 8);
        p[4] = (byte) currentMile;
        for (int i = 0; i < 4; i++) {
            p[5 + i] = (byte) (allMile >> (24 - 8 * i));
        }
        p[9] = (byte) battery;
        p[10] = (byte) gear;
        p[11] = (byte) lock;
        p[12] = (byte) autoBalance;
        p[13] = (byte) sensitivity;
        p[14] = (byte) (comError ? 1 : 0);
        p[15] = (byte) (motorError ? 1 : 0);
        p[16] = (byte) (controllerError ? 1 : 0);
        p[17] = (byte) version;
        p[31] = xor(p, 0, 31);
        p[32] = (byte) END;
        for (int from = 0; from < p.length; from += 20) {
            send(Arrays.copyOfRange(p, from, Math.min(from + 20, p.length)));
        }
    }

    private void send(byte[] chunk) {
        BluetoothGatt connected = gatt;
        if (connected == null) {
            return;
        }
        notifyCharacteristic.setValue(chunk);
        // The app's callback is called whether or not it enabled notifications with
        // setCharacteristicNotification, while Android delivers onCharacteristicChanged only after
        // that call.
        app.onCharacteristicChanged(connected, notifyCharacteristic);
    }

    private static String digits(byte[] packet) {
        StringBuilder sb = new StringBuilder();
        for (int i = 6; i < 12 && i < packet.length - 2; i++) {
            sb.append(packet[i]);
        }
        return sb.toString();
    }

    static byte xor(byte[] data, int from, int to) {
        byte sum = 0;
        for (int i = from; i < to; i++) {
            sum ^= data[i];
        }
        return sum;
    }
}
