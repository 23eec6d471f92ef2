/*
 * Callback that OpenInstall.getInstall invokes with either channel data or an Error.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 安装参数获取后被调用，appData 与 error 之一为 null
 *
 */
public interface AppInstallListener {
    void onInstallFinish(AppData appData, Error error);
}
