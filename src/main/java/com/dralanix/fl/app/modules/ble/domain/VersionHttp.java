/*
 * Gson fills these fields by name from the version server's JSON, and a missing key leaves the
 * field null.
 */
package com.dralanix.fl.app.modules.ble.domain;

/**
 * 版本服务器的回复：整数版本号（文字）、固件下载地址、更新说明
 */
public class VersionHttp {

    private String versionNub;
    private String url;
    private String info;

    public String getVersionNub() {
        return versionNub;
    }

    public String getUrl() {
        return url;
    }

    public String getInfo() {
        return info;
    }
}
