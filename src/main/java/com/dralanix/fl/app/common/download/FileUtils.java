/*
 * Reads a whole file into memory through a 4 KB buffer. Any failure to open or read it is logged
 * and turned into a null result, so callers must check for null before using the bytes.
 */
package com.dralanix.fl.app.common.download;

import com.dralanix.fl.app.common.util.PLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileUtils {

    /**
     * 读出整个文件；读不到时返回 null
     */
    public static byte[] File2byte(File file) {
        try {
            InputStream in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The input stream is closed even when a read throws; the in-memory output needs
                // no closing.
                in.close();
            }
            return out.toByteArray();
        } catch (Exception e) {
            PLog.e("File2byte:" + e);
            return null;
        }
    }
}
