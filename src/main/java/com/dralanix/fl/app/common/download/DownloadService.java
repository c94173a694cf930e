/*
 * Downloads firmware on the IntentService worker thread, from the URL saved under "DownloadUrl",
 * into a fixed file in the public Downloads folder. Local "DownloadProgress" broadcasts carry a
 * Download extra. Any failure, including a non-200 answer, is logged and answered with one
 * "DownloadFail" broadcast instead. Once opened, the connection is disconnected on both paths.
 */
package com.dralanix.fl.app.common.download;

import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.dralanix.fl.app.common.util.PLog;
import com.dralanix.fl.app.common.util.SharedPreferenceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载固件：地址为保存的 "DownloadUrl"，存到公共下载目录的 app_motor_control.bin，
 * 以本地广播发送 "DownloadProgress"（读取中 0 到 100，写完后 101）或 "DownloadFail"
 */
public class DownloadService extends IntentService {

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The name is fixed, so each run overwrites the file from the previous download.
        File outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "app_motor_control.bin");
        HttpURLConnection connection = null;
        try {
            // With no saved URL the empty default makes new URL throw MalformedURLException, which
            // ends in DownloadFail.
            connection = (HttpURLConnection) new URL(SharedPreferenceUtil.getInstance().getString("DownloadUrl", "")).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            // getContentLength is -1 when the server sends no length; the progress formula then
            // reports 0 until the 101 at the end.
            long total = connection.getContentLength();
            outputFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(outputFile);
            try {
                byte[] buffer = new byte[4096];
                long read = 0;
                // Starting at -1 lets the first computed percent always differ, so only changed
                // percents are broadcast after that.
                int lastProgress = -1;
                int count;
                sendProgress(0);
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    read += count;
                    // The product is computed in long so large files don't overflow. For example,
                    // total 10000 and read 4096 give 409600 / 10000 = 40.
                    int progress = total > 0 ? (int) (read * 100 / total) : 0;
                    if (progress != lastProgress) {
                        lastProgress = progress;
                        sendProgress(progress);
                    }
                }
            } finally {
                // Both streams are closed even when a read or write throws, before the outer catch
                // reports the failure.
                in.close();
                out.close();
            }
            // 101 is sent only after both streams are closed, so a receiver seeing it can read the
            // complete file.
            sendProgress(101);
        } catch (Exception e) {
            PLog.e("download:" + e);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("DownloadFail"));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendProgress(int progress) {
        Intent intent = new Intent("DownloadProgress");
        intent.putExtra("download", new Download(progress));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
