/*
 * Runs the install lookup off the main thread. doInBackground posts the prepared params to the
 * unbind endpoint through HttpClient. onPostExecute then runs on the UI thread and turns the
 * Response into AppData or an Error for the listener. Code 0 with an empty body becomes
 * INVALID_INSTALL, and an unparsable body becomes DATA_ERROR. Any non-zero code is passed on as
 * the error code together with the message.
 */
package com.fm.openinstall.core;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.util.Logger;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * openinstall安装调用任务
 *
 */
final class InstallTask extends AsyncTask {

    /**
     * Built by RequestManager.requestInstall: the map from Utils.createParams plus appKey, pkg and
     * platform.
     */
    private Map params;

    private AppInstallListener listener;

    InstallTask(Map params, AppInstallListener listener) {
        this.params = params;
        this.listener = listener;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // This Response is what onPostExecute receives, and it is cast there without a null check.
        return HttpClient.post("https://openlink.cc/unbind/", this.params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Response response = (Response) result;
        // Non-zero codes pass unchanged into the Error. OpenInstall's wrapper treats them as
        // retryable unless they equal DATA_ERROR or INVALID_INSTALL.
        if (response.getCode() == 0) {
            // 服务器正常返回
            Logger.log("executeInstall : remote data = " + response.getMessage());
            if (TextUtils.isEmpty(response.getMessage())) {
                // 远程数据为空
                Logger.log("executeInstall : remote data is nothing, ignore it");
                if (this.listener != null) {
                    com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                            com.fm.openinstall.model.Error.INVALID_INSTALL, "");
                    listener.onInstallFinish(null, error);
                }
                return;
            }

            // 解析数据
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());

                AppData appData = new AppData();
                // Both keys are optional. A body of {} yields AppData with neither channel nor
                // data set, and it is still reported as success.
                if (jsonObject.has("c")) {
                    appData.setChannel(jsonObject.getString("c"));
                }
                if (jsonObject.has("d")) {
                    appData.setData(jsonObject.getString("d"));
                }
                // 回调数据方法
                if (this.listener != null) {
                    this.listener.onInstallFinish(appData, null);
                }
            } catch (JSONException e) {
                // 解析远程数据错误
                Logger.log("executeInstall : remote data parse error");
                if (this.listener != null) {
                    com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                            com.fm.openinstall.model.Error.DATA_ERROR, e.toString());
                    listener.onInstallFinish(null, error);

                }
            }

        } else {
            // 远程安装调用数据发生错误
            Logger.log("executeInstall : remote error = " + response.getMessage());
            if (this.listener != null) {
                com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                        response.getCode(), response.getMessage());
                this.listener.onInstallFinish(null, error);
            }
        }
    }

}
