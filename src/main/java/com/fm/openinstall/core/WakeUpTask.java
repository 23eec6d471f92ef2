/*
 * Runs the server decode of an "h" wake-up link. doInBackground posts appKey, package and platform
 * to the decode URL that RequestManager built. onPostExecute then runs on the UI thread and parses
 * the reply into AppData for the listener. Every outcome ends with the manager's reportLink: a
 * successful parse, an unparsable body and a non-zero code alike. The parsed channel, or "", is
 * passed along with the original link string.
 */
package com.fm.openinstall.core;

import android.os.AsyncTask;

import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * openinstall唤醒任务
 *
 */
final class WakeUpTask extends AsyncTask {

    private String url;
	/**
	 * Needed to queue the link report through the manager's shared pool.
	 */
	private RequestManager manager;
    private HashMap params;

    private AppWakeUpListener listener;
    /**
     * The full Uri string of the wake-up, sent to reportLink as the url field.
     */
    private String linkData;

    WakeUpTask(RequestManager manager, String url, HashMap params, AppWakeUpListener listener, String linkData) {
    	this.manager = manager;
        this.url = url;
        this.params = params;
        this.listener = listener;
        this.linkData = linkData;
    }

    @Override
    protected final Object doInBackground(Object[] objects) {
        // Its Response is what onPostExecute receives and casts.
        return HttpClient.post(url, this.params);
    }

    @Override
    protected final void onPostExecute(Object result) {
        Response response = (Response) result;
        // Unlike InstallTask, an empty body gets no special case. It reaches JSONObject, which
        // throws for it, so it ends as DATA_ERROR.
        if (response.getCode() == 0) {
            // 服务器正常返回
            Logger.log("executeLink : remote data = " + response.getMessage());

            // 解析数据
            try {
                JSONObject jsonObject = new JSONObject(response.getMessage());

                AppData appData = new AppData();
                if (jsonObject.has("c")) {
                    appData.setChannel(jsonObject.getString("c"));
                }
                if (jsonObject.has("d")) {
                    appData.setData(jsonObject.getString("d"));
                }

                // 回调数据方法
                if (this.listener != null) {
                    this.listener.onWakeUpFinish(appData, null);
                }

                // 解析正确，向服务器发送 channelCode 和 url
                this.manager.reportLink(appData.getChannel(), this.linkData);
            } catch (JSONException e) {
                // A parse failure gives DATA_ERROR carrying the exception text, and it is still
                // followed by a report with an empty channel.
                if (this.listener != null) {
                    com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                            com.fm.openinstall.model.Error.DATA_ERROR, e.toString());
                    listener.onWakeUpFinish(null, error);

                }
                // 解析发生错误，channelCode 为空
                this.manager.reportLink("", this.linkData);
            }
        } else {
            // A non-zero code is forwarded unchanged as the Error code with the server message.
            Logger.log("executeLink : remote error = " + response.getMessage());
            if (this.listener != null) {
            	com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
            	        response.getCode(), response.getMessage());
                listener.onWakeUpFinish(null, error);
            }
            // 没有正确返回渠道码，向服务器发送 channelCode=""
            this.manager.reportLink("", this.linkData);
        }
    }

}
