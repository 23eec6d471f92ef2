/*
 * Callback that OpenInstall.getWakeUp invokes with either the link's data or an Error.
 */
package com.fm.openinstall.listener;

import com.fm.openinstall.model.AppData;
import com.fm.openinstall.model.Error;

/**
 * 唤醒参数获取后被调用，appData 与 error 之一为 null
 *
 */
public interface AppWakeUpListener {
    void onWakeUpFinish(AppData appData, Error error);
}
