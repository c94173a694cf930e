/*
 * Checks BLEDeviceAction's framing against the scooter stub. Commands from the connected app must
 * arrive in call order as head 0xAA, a length byte, the payload, an XOR byte and end 0x55. Replies
 * split across several notifications must be joined, and bytes ahead of the 0xAA head must be
 * skipped.
 */
package com.dralanix.fl.app.modules.ble.forlib;

import static org.junit.Assert.assertArrayEquals;

import com.dralanix.fl.app.Phone;
import com.dralanix.fl.app.R;
import com.dralanix.fl.app.common.util.Util;
import com.dralanix.fl.app.modules.main.ui.MainActivity;
import com.dralanix.fl.app.stubs.Host;

import org.junit.Test;

public class BLEDeviceActionTest extends Phone {

    /** The packet with its XOR and end byte 0x55 appended. */
    private static byte[] sealed(int... bytes) {
        // The XOR covers every given byte, head and length included. For example, sealed(0xaa,
        // 0x02) gives {0xAA, 0x02, 0xA8, 0x55}.
        byte[] packet = new byte[bytes.length + 2];
        for (int i = 0; i < bytes.length; i++) {
            packet[i] = (byte) bytes[i];
            packet[bytes.length] ^= (byte) bytes[i];
        }
        packet[bytes.length + 1] = 0x55;
        return packet;
    }

    @Test
    public void commandsCarryTheirLengthChannelXorAndEnd() {
        MainActivity main = connect();
        // Counting from here ignores whatever connect already sent, such as the password check.
        final int before = scooter.received.size();
        main.bleDeviceAction.setOrder(1, 2);
        main.bleDeviceAction.setVerifyOrder(Util.passwdToByte("123456"));
        main.bleDeviceAction.setPwdOrder(Util.passwdToByte("654321"));
        main.bleDeviceAction.readyUpdate(new byte[]{1, 2, 4});
        Host.waitFor("four commands", () -> scooter.received.size() == before + 4);
        // In each expected packet the length byte equals the full sealed size: 8 given bytes plus
        // 2 makes 0x0a, and 12 plus 2 makes 0x0e.
        assertArrayEquals(sealed(0xaa, 0x0a, 1, 1, 3, 0, 2, 0), scooter.received.get(before));
        assertArrayEquals(sealed(0xaa, 0x0e, 2, 3, 3, 0, 1, 2, 3, 4, 5, 6), scooter.received.get(before + 1));
        assertArrayEquals(sealed(0xaa, 0x0e, 1, 3, 3, 0, 6, 5, 4, 3, 2, 1), scooter.received.get(before + 2));
        // 18 given bytes plus XOR and end make 20, that is 0x14.
        assertArrayEquals(sealed(0xaa, 0x14, 1, 2, 3, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), scooter.received.get(before + 3));
    }

    @Test
    public void repliesAreJoinedAcrossNotificationsAndABadHeadIsDropped() {
        connect();
        // A 33-byte state packet with speed 33 and battery 70; every other field stays 0.
        byte[] state = new byte[33];
        state[0] = (byte) 0xaa;
        state[1] = 0x21;
        state[2] = 33;
        state[9] = 70;
        state[32] = 0x55;
        // The three numbers add up to the packet's 33 bytes, so the state reaches the app in three
        // notifications.
        scooter.notifyRaw(state, 7, 20, 6);
        Host.waitFor("speed 33", () -> text(R.id.main_speed_tv).equals("33"));
        byte[] joined = new byte[3 + 33];
        // Three leading bytes, one of them a length-like 0x21, sit ahead of the real head and must
        // not be taken as the start of a frame.
        joined[1] = 0x21;
        System.arraycopy(state, 0, joined, 3, 33);
        // A different speed proves the second packet was parsed and not the first one shown again.
        joined[3 + 2] = 21;
        // 3 + 20 + 13 = 36, the leading bytes plus the packet.
        scooter.notifyRaw(joined, 3, 20, 13);
        Host.waitFor("speed 21", () -> text(R.id.main_speed_tv).equals("21"));
        // A 9-byte reply split 4 + 5 that carries command 7 with error code 1, which the app must
        // turn into this notice.
        scooter.notifyRaw(sealed(0xaa, 0x09, 7, 1, 3, 0, 1), 4, 5);
        waitForNotice("Not allowed while the scooter is running");
    }
}
