/*
 * Parcelable holder for one download progress value, sent as the "download" extra of progress
 * broadcasts. The single int is the only thing written and read back, so writeToParcel and the
 * Parcel constructor must stay in step.
 */
package com.dralanix.fl.app.common.download;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 下载进度：0 到 100 为读取中，101 为文件已写完
 */
public class Download implements Parcelable {

    private int progress;

    public Download(int progress) {
        this.progress = progress;
    }

    protected Download(Parcel in) {
        progress = in.readInt();
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(progress);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android rebuilds a Download from a parcel through this public static CREATOR field.
     */
    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };
}
