/*
 * Static entry point for the SDK. init stores the application context and builds one
 * RequestManager, and getInstall and getWakeUp hand their work to it, so both need init to have
 * run first. Install calls are gated by a boolean first-launch flag in the "FM_config"
 * preferences. A wrapping listener clears that flag only on a definite answer, and each call also
 * bumps a repeat counter. A wake-up Intent is accepted once, only when its data Uri host contains
 * the expected domain, and is then remembered in a static set. destory releases the manager so
 * that init can run again.
 */
package com.fm.openinstall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.fm.openinstall.core.RequestManager;
import com.fm.openinstall.core.Response;
import com.fm.openinstall.listener.AppInstallListener;
import com.fm.openinstall.listener.AppWakeUpListener;
import com.fm.openinstall.model.AppData;
import com.fm.openinstall.util.Logger;
import com.fm.openinstall.util.Utils;

import java.util.HashSet;

/**
 * openinstall主类
 *
 */
public class OpenInstall {

    /**
     * Set by init. isValidInstall and the context-free getInstall read preferences through it, so
     * they need init first.
     */
    private static Context appContext;
    /**
     * Built once per init cycle. destory sets it to null so that the next init creates a fresh
     * manager.
     */
    private static RequestManager requestManager;
    /**
     * Intents already passed to the manager. Membership relies on Intent's equals and hashCode,
     * and nothing here ever removes entries, including destory.
     */
    private static HashSet<Intent> handledIntents = new HashSet<>();
    /**
     * volatile makes a write on one thread visible to others, but the check at the start of init
     * and the assignment at its end are separate steps.
     */
    private static volatile boolean initialized = false;

    /**
     * 使用 com.openinstall.APP_KEY 配置的appKey进行初始化
     * @param context 用于context.getApplicationContext()
     */
    public static void init(Context context) {
        // Reads the app key from manifest meta-data. A null or empty result throws
        // IllegalArgumentException in the overload below.
        Utils.init();
        String appKey = Utils.getMetaData(context, "com.openinstall.APP_KEY");
        init(context, appKey);
    }

    /**
     * @param context 用于context.getApplicationContext()
     * @param appKey  应用的appKey
     */
    public static void init(Context context, String appKey) {
        // A repeated init is ignored, even with a different appKey, until destory resets the flag.
        if (initialized) return;

        if (TextUtils.isEmpty(appKey)) {
            throw new IllegalArgumentException("appKey is null or empty");
        }
        // Keeps the application context, so the static field does not hold on to a passed-in
        // Activity.
        OpenInstall.appContext = context.getApplicationContext();

        // After destory this is null again, so a new manager is created with the current appKey.
        if (requestManager == null) {
            requestManager = new RequestManager(appContext, appKey);
        }

        initialized = true;
    }

    /**
     * 开启debug会打印更多log信息
     * @param debug true / false
     */
    public static void setDebug(boolean debug) {
        Logger.debug = debug;
    }

    /**
     * 验证是否新安装，防止重装
     * @return  true 表示可用来进行安装调用
     */
    public static boolean isValidInstall() {
        // Same file as Response.FLAGS_PREF_NAME. A missing "FM_first" key defaults to true, so a
        // fresh install stays valid until clearFirstOnAnswer writes false.
        SharedPreferences preferences = appContext.getSharedPreferences("FM_config", Context.MODE_PRIVATE);
        return preferences.getBoolean("FM_first", true);
    }

    /**
     * 获取安装参数（渠道编号和自定义参数）<br>
     *
     * @param activity 用于读写调用记录
     * @param listener 安装参数获取后被调用
     *
     * @see #isValidInstall()
     *
     */
    public static void getInstall(Activity activity, AppInstallListener listener) {
        if (!isValidInstall()) { // 如果已经被调用，即不是新安装
            if (listener != null) {
                listener.onInstallFinish(null, new com.fm.openinstall.model.Error(
                        com.fm.openinstall.model.Error.INVALID_INSTALL, "this install is invalid for openinstall"));
            }
            return;
        }
        // Read before dispatch and written back plus one afterwards, whatever the outcome, so it
        // counts calls rather than successes. If local data answers at once, the listener runs
        // before this counter is saved.
        int repeat = Response.getPrefInt(activity, "FM_repeat");

        // The first-launch flag is cleared when an answer arrives, so a call made offline, or whose
        // request fails, leaves the install call for later.
        requestManager.install(clearFirstOnAnswer(activity, listener));

        // 增加调用次数的记录
        Response.savePrefInt(activity, "FM_repeat", repeat + 1);
    }

    /**
     * 获取安装参数（渠道编号和自定义参数）<br>
     *
     * @param listener 安装参数获取后被调用
     *
     * @see #isValidInstall()
     *
     */
    public static void getInstall(AppInstallListener listener) {
        if (!isValidInstall()) { // 如果已经被调用，即不是新安装
            if (listener != null) {
                listener.onInstallFinish(null, new com.fm.openinstall.model.Error(
                        com.fm.openinstall.model.Error.INVALID_INSTALL, "this install is invalid for openinstall"));
            }
            return;
        }
        // Same flow as the Activity overload, but it goes through the application context; both
        // overloads reach the same preference file.
        int repeat = Response.getPrefInt(appContext, "FM_repeat");

        requestManager.install(clearFirstOnAnswer(appContext, listener));

        // 增加调用次数的记录
        Response.savePrefInt(appContext, "FM_repeat", repeat + 1);
    }

    /**
     * The flag is set false when error is null or its code is DATA_ERROR or INVALID_INSTALL, so
     * later isValidInstall calls return false. Any other code leaves the flag set and getInstall
     * can be retried. The caller's listener, if present, then gets the same values unchanged.
     */
    private static AppInstallListener clearFirstOnAnswer(final Context context, final AppInstallListener listener) {
        return new AppInstallListener() {
            @Override
            public void onInstallFinish(AppData appData, com.fm.openinstall.model.Error error) {
                // No network, a failed connection and an HTTP error status keep the flag.
                if (error == null || error.getCode() == com.fm.openinstall.model.Error.DATA_ERROR
                        || error.getCode() == com.fm.openinstall.model.Error.INVALID_INSTALL) {
                    // 清除第一次启动的标记
                    Response.clearPrefFlag(context, "FM_first");
                }
                if (listener != null) {
                    listener.onInstallFinish(appData, error);
                }
            }
        };
    }

    /**
     * 验证Intent是否可用，防止重复处理Intent<br>
     * 只有未处理过且Uri的host包含openlink.cc的Intent才可用
     *
     */
    public static boolean isValidIntent(Intent intent) {
        // Returns false for null, for an already handled Intent, for missing data and for a host
        // that does not match; only the host match returns true.
        if (intent == null) {
            Logger.log("isValidIntent : intent is null");
            return false;
        }
        if (handledIntents.contains(intent)) {
            Logger.log("isValidIntent : intent has handled");
            // 已经被使用过的Intent无法再次使用
            return false;
        }
        Uri uri = intent.getData(); // 检查Uri是否空
        if (uri != null) {
            String host = uri.getHost(); // 检查host是否匹配
            // A substring test, so any host containing the domain passes, for example a subdomain
            // of it.
            if (host != null && host.contains("openlink.cc")) {
                Logger.log("isValidIntent : intent is valid, uri = "+uri.toString());
                return true;
            } else {
                Logger.log("isValidIntent : this scheme host is "+ host +", OpenInstall don't parse it");
                return false;
            }
        } else {
            Logger.log("isValidIntent : intent.getData() is null");
            return  false;
        }
    }


    /**
     * 获取唤醒参数，使用Activity的Intent<br>
     * 通过此接口你可以获取唤起App时传递的自定义参数或渠道编号<br>
     *
     * @param activity 提供唤醒的Intent
     * @param listener 唤醒参数获取后被调用
     *
     */
    public static void getWakeUp(Activity activity, AppWakeUpListener listener) {
        // An Activity that keeps the same Intent object across calls is rejected the second time,
        // because the first call added it to handledIntents.
        Intent intent = activity.getIntent();
        if (!isValidIntent(intent)) {  // 如果已经被调用过，不能再次使用
            if (listener != null) {
                listener.onWakeUpFinish(null, new com.fm.openinstall.model.Error(
                        com.fm.openinstall.model.Error.INVALID_INTENT, "the intent is invalid for openinstall"));
            }
            return;
        }

        Uri uri = intent.getData();
        // The Intent is marked handled before the request runs, so it is used up even when the
        // request later fails or the device is offline.
        handledIntents.add(intent);
        requestManager.wakeUp(uri, listener);
    }

    /**
     * 获取唤醒参数<br>
     * 通过此接口你可以获取唤起App时传递的自定义参数或渠道编号<br>
     *
     * @param intent 唤醒的参数
     * @param listener 唤醒参数获取后被调用
     *
     */
    public static void getWakeUp(Intent intent, AppWakeUpListener listener) {
        if (!isValidIntent(intent)) {  // 如果已经被调用过，不能再次使用
            if (listener != null) {
                listener.onWakeUpFinish(null, new com.fm.openinstall.model.Error(
                        com.fm.openinstall.model.Error.INVALID_INTENT, "the intent is invalid for openinstall"));
            }
            return;
        }

        Uri uri = intent.getData();
        // Same once-only marking as the Activity overload, for an Intent supplied directly.
        handledIntents.add(intent);
        requestManager.wakeUp(uri, listener);
    }

    /**
     * 释放请求管理器并重置初始化状态
     */
    public static void destory() {
        // release clears the manager's context and shuts down its pool. handledIntents and
        // Logger.debug stay as they are.
        if (requestManager != null) {
            requestManager.release();
        }
        requestManager = null;
        initialized = false;
    }
}
