/*
 * Byte helpers for the BLE commands: hex text for logs, and digit-string passwords turned into raw
 * byte values.
 */
package com.dralanix.fl.app.common.util;

public class Util {

    /**
     * 字节数组转十六进制字符串，如 {0xaa, 0x0a} 得到 "AA 0A"
     */
    public static String byte2Hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            // The & 0xff keeps negative bytes such as 0xAA from printing as FFFFFFAA.
            sb.append(String.format("%02X ", b & 0xff));
        }
        return sb.toString().trim();
    }

    /**
     * 6位数字密码转为6个字节，每位数字一个字节，取其数值，如 "123456" 得到 {1,2,3,4,5,6}
     */
    public static byte[] passwdToByte(String pwd) {
        byte[] data = new byte[pwd.length()];
        for (int i = 0; i < data.length; i++) {
            // Nothing checks that the characters are digits or that there are six of them; 'a'
            // would give 49.
            data[i] = (byte) (pwd.charAt(i) - '0');
        }
        return data;
    }
}
