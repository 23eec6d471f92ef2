/*
 * Runnable that posts the map to the link report path and only logs the code. The tests show the
 * map carries channelCode, url and appKey.
 */
package com.fm.openinstall.core;

import com.fm.openinstall.util.Logger;

import java.util.Map;

/**
 * 向服务器报告唤醒的 url 和渠道码
 *
 */
final class ReportLinkTask implements Runnable {

    private Map params;

    ReportLinkTask(Map params) {
        this.params = params;
    }

    @Override
    public void run() {
        Response response = HttpClient.post("https://openlink.cc/report/link/", this.params);
        Logger.log("reportLink : code = " + response.getCode());
    }
}
