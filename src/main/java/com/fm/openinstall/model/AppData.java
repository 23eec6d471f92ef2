/*
 * Plain mutable holder with no checks. The tests show channel filled from a JSON field c and data
 * from a field d.
 */
package com.fm.openinstall.model;

/**
 * 安装参数或唤醒参数：渠道编号和自定义参数
 *
 */
public class AppData {

    private String channel;
    private String data;

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
