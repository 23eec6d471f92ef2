/*
 * Runnable that posts the given parameter map to the install report path through HttpClient.post.
 * It only logs the returned code and hands no result to any listener.
 */
package com.fm.openinstall.core;

import com.fm.openinstall.util.Logger;

import java.util.Map;

/**
 * 向服务器报告使用了本地渠道数据的安装
 *
 */
final class ReportInstallTask implements Runnable {

    private Map params;

    ReportInstallTask(Map params) {
        this.params = params;
    }

    @Override
    public void run() {
        Response response = HttpClient.post("https://openlink.cc/report/install/", this.params);
        Logger.log("reportInstall : code = " + response.getCode());
    }
}
