/*
 * Routes install and wake-up requests. install tries Utils.getLocalData first and goes to the
 * network only when that is empty or carries a market field. wakeUp picks its path by the first
 * Uri segment: "h" asks the server to decode the second segment, and "c" decodes it locally as
 * URL-safe Base64 JSON. All background work shares one fixed pool of five threads: InstallTask and
 * WakeUpTask via executeOnExecutor, and the report tasks via execute. Every request body carries
 * appKey, the package name and platform "android". release must be called last, because it nulls
 * the context that every method uses.
 */
package com.fm.openinstall.core;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.util.Logger;
import com.fm.openinstall.util.Utils;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发生请求的管理类<br>
 * 线程池管理
 *
 */
public final class RequestManager {

    private String appKey;
    private Context context;

    /**
     * Shared by the AsyncTasks and the report Runnables. After release's shutdown it accepts no
     * new work.
     */
    private ExecutorService executor;

    public RequestManager(Context context, String appKey) {
        this.context = context;
        this.appKey = appKey;
        this.executor = Executors.newFixedThreadPool(5);

        Utils.init();
    }

    public final void install(final AppInstallListener listener) {
        // Expected to be a JSON string. Null or empty goes straight to the network path.
        final String localData = Utils.getLocalData(this.context);

        if (TextUtils.isEmpty(localData)) {
            // 读取本地数据为空时，走正常请求逻辑
            requestInstall(listener);
            return;
        }

        // 解析数据
        Logger.log("executeInstall : local data = " + localData);

        try {
            JSONObject jsonObject = new JSONObject(localData);
            // With a market id, the local values are not returned: the id is stored under
            // PREF_MARKET and the server is asked instead. Without one, the stored id is reset to
            // "", so a value from an earlier call does not remain.
            if (jsonObject.has("m")) { // 存在市场标识时保存并走远程请求
                final String marketId = jsonObject.getString("m");
                Response.savePrefString(this.context, Response.PREF_MARKET, marketId);
                requestInstall(listener);
                return;
            } else {
                Response.savePrefString(this.context, Response.PREF_MARKET, "");
            }

            // 使用本地数据
            AppData data = new AppData();
            if (jsonObject.has("c")) {
                data.setChannel(jsonObject.getString("c"));
            }
            if (jsonObject.has("d")) {
                data.setData(jsonObject.getString("d"));
            }

            // Called synchronously on the caller's thread, before the install report is queued.
            if (listener != null) {
                listener.onInstallFinish(data, null);
            }

            String channel = data.getChannel();
            HashMap map = new HashMap<>();
            String packageName = this.context.getPackageName();
            map.put("appKey", appKey);
            map.put("pkg", packageName);
            map.put("platform", "android");
            // An absent "c" leaves channel null, which is sent as "".
            map.put("channelCode", channel == null ? "" : channel);
            // The report runs on the pool, and its result never reaches the listener.
            executor.execute(new ReportInstallTask(map));

        } catch (JSONException e) {
            // 解析发生错误
            Logger.log("executeInstall : local data parse error ");
            // A local parse failure gives DATA_ERROR with an empty message; no network request or
            // report follows.
            if (listener != null) {
                com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                        com.fm.openinstall.model.Error.DATA_ERROR, "");
                listener.onInstallFinish(null, error);
            }
        }
    }

    // 远程请求调用
    private void requestInstall(AppInstallListener listener) {
        // Offline gives NETWORK_NULL, which OpenInstall's wrapper leaves retryable because the
        // first-launch flag is kept.
        if (!Utils.isNetworkAvailable(this.context)) {
            if (listener != null) {
                com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                        com.fm.openinstall.model.Error.NETWORK_NULL, "network unavailable");
                listener.onInstallFinish(null, error);
            }
            return;
        }

        // The three fixed fields are put on top of the map from Utils.createParams and replace any
        // entries with the same names.
        Map map = Utils.createParams();
        String packageName = this.context.getPackageName();
        map.put("appKey", appKey);
        map.put("pkg", packageName);
        map.put("platform", "android");

        InstallTask task = new InstallTask(map, listener);
        // The empty array is ignored, because InstallTask.doInBackground uses only its own params.
        task.executeOnExecutor(executor, new String[0]);
    }


    public final void wakeUp(Uri uri, AppWakeUpListener listener) {
        // The full Uri string is kept for reportLink. uri must be non-null, which
        // OpenInstall.isValidIntent ensures before calling.
        String uriString = uri.toString();

        Logger.log("executeLink : uri.getPath() = " + uri.getPath());

        List<String> pathSegments = uri.getPathSegments();
        // A Uri whose path is empty or only "/" has no segments. It gives DATA_ERROR and sends no
        // report.
        if (pathSegments == null || pathSegments.size() <= 0) {
            // 路径没有数据 - 报告没有匹配openinstall
            Logger.log("executeLink : Uri don't match OpenInstall");
            if (listener != null) {
                com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                        com.fm.openinstall.model.Error.DATA_ERROR, "");
                listener.onWakeUpFinish(null, error);
            }
            return;
        }

        String segment0 = pathSegments.get(0);
        // Case-insensitive, so "H" also takes this path.
        if (segment0.equalsIgnoreCase("h")) {
            // 第一个路径为 h 时，通过远程请求解析
            if (pathSegments.size() != 2) {
                // 返回空数据
                if (listener != null) {
                    // A wrong segment count, such as /h or /h/a/b, gives success with an empty
                    // AppData plus a report with an empty channel, not an error.
                    AppData data = new AppData();
                    listener.onWakeUpFinish(data, null);
                }
                reportLink("", uriString);
                return;
            }

            // 远程请求渠道码和自定义参数
            if (!Utils.isNetworkAvailable(this.context)) {
                // 网络未连接
                if (listener != null) {
                    // Offline on the "h" path: NETWORK_NULL and no report, unlike the
                    // malformed-link case above.
                    com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                            com.fm.openinstall.model.Error.NETWORK_NULL, "network unavailable");
                    listener.onWakeUpFinish(null, error);
                }
                return;
            }

            // The second segment is appended to the decode URL as it arrives from the Uri.
            String urlLink = "https://openlink.cc/decode/" + pathSegments.get(1);
            HashMap postBody = new HashMap<>();
            String packageName = this.context.getPackageName();
            postBody.put("appKey", appKey);
            postBody.put("pkg", packageName);
            postBody.put("platform", "android");

            // The manager reference lets WakeUpTask call reportLink once the reply has been
            // parsed.
            WakeUpTask task = new WakeUpTask(this, urlLink, postBody, listener, uriString);
            task.executeOnExecutor(executor, new String[0]);
            return;
        }

        if (segment0.equalsIgnoreCase("c")) {
            // 第一个路径为 c 时，第二个路径是Base64编码的数据
            if (pathSegments.size() != 2) {
                // 返回空数据
                if (listener != null) {
                    AppData appData = new AppData();
                    listener.onWakeUpFinish(appData, null);
                }
                reportLink("", uriString);
                return;
            }

            String encodedString = pathSegments.get(1);
            try {
                // URL_SAFE expects '-' and '_' in place of '+' and '/'. Input that is not valid
                // Base64 throws IllegalArgumentException, caught below.
                byte[] data = Base64.decode(encodedString, Base64.URL_SAFE);
                Charset charset = Charset.forName("UTF-8");
                String localData = new String(data, charset);

                Logger.log("executeLink : local data = " + localData);
                // For example, a segment that decodes to {"c":"abc"} yields channel "abc" with no
                // data, followed by reportLink("abc", uriString).
                JSONObject jsonObject = new JSONObject(localData);

                AppData appData = new AppData();
                if (jsonObject.has("c")) {
                    appData.setChannel(jsonObject.getString("c"));
                }
                if (jsonObject.has("d")) {
                    appData.setData(jsonObject.getString("d"));
                }

                if (listener != null) {
                    listener.onWakeUpFinish(appData, null);
                }

                // 解析正确，向服务器发送 channelCode 和 url
                reportLink(appData.getChannel(), uriString);
            } catch (JSONException | IllegalArgumentException e) {
                // Not valid Base64 ends here too, as DATA_ERROR.
                Logger.log("executeLink : local data parse error");
                if (listener != null) {
                    com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                            com.fm.openinstall.model.Error.DATA_ERROR, e.toString());
                    listener.onWakeUpFinish(null, error);
                }
                // 解析发生错误，channelCode 为空
                reportLink("", uriString);
            }

            return;
        }

        // 既不是"h"也不是"c"
        Logger.log("executeLink : Uri don't match OpenInstall");
        // Other first segments, such as "x", give DATA_ERROR and no report, whereas malformed "h"
        // or "c" links still send one.
        if (listener != null) {
            com.fm.openinstall.model.Error error = new com.fm.openinstall.model.Error(
                    com.fm.openinstall.model.Error.DATA_ERROR, "");
            listener.onWakeUpFinish(null, error);
        }
    }

    // 向服务器报告唤醒的 url 和渠道码
    void reportLink(String channelCode, String url) {
        // Package-private so that WakeUpTask can call it. It only builds the map and queues a
        // ReportLinkTask; the listener never sees the outcome.
        HashMap map = new HashMap<>();
        String packageName = this.context.getPackageName();
        map.put("appKey", appKey);
        map.put("pkg", packageName);
        map.put("platform", "android");
        map.put("url", url);

        // 传递channel，不能为null
        map.put("channelCode", channelCode == null ? "" : channelCode);

        // Once release has run, the pool no longer accepts tasks.
        executor.execute(new ReportLinkTask(map));
    }

    public final void release() {
        // The context is cleared and the pool shut down once its queued tasks end. The appKey stays.
        this.context = null;
        // shutdown lets queued and running tasks finish but rejects new ones, and it returns
        // without waiting.
        this.executor.shutdown();
    }

}
