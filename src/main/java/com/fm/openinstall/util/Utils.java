/*
 * Static helpers behind requests and local channel lookup. init caches the device model and OS
 * release, and createParams copies them into a fresh map for each request. getMetaData reads
 * manifest meta-data, and getLocalData pulls channel text out of the installed APK's signing block
 * or ZIP comment. isNetworkAvailable checks connectivity before network calls.
 */
package com.fm.openinstall.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.fm.openinstall.apk.ApkSigningInfo;
import com.fm.openinstall.apk.BlockList;
import com.fm.openinstall.core.Response;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * 设备信息、元数据、渠道数据和网络状态
 *
 */
public final class Utils {

    /** ID of the pair in the APK Signing Block that holds the channel data. */
    public static final int CHANNEL_BLOCK_ID = 0x464d4f49;

    private static String model;
    private static String os;

    /**
     * 读取服务器用来匹配安装的设备信息
     */
    public static void init() {
        // Build fields are read once here and cached. createParams called before init therefore
        // holds null values, which HttpClient sends as the text null.
        model = Build.MODEL;
        os = Build.VERSION.RELEASE;
    }

    /**
     * Returns a new raw HashMap on each call, so keys a caller adds never reach other requests.
     */
    public static HashMap createParams() {
        HashMap map = new HashMap<>();
        map.put("model", model);
        map.put("os", os);
        return map;
    }

    /**
     * @return the meta-data string under name, or null
     */
    public static String getMetaData(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data. getString also gives null
            // for a missing name or a non-string value.
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 读取APK中的渠道数据：先找APK签名块中的值，再找EOCD的注释
     *
     * @return the data as UTF-8, or null
     */
    public static String getLocalData(Context context) {
        // Opens the installed APK read-only. A missing file throws FileNotFoundException, an
        // IOException, so the tests' missing.apk makes this return null.
        try (RandomAccessFile file = new RandomAccessFile(context.getApplicationInfo().sourceDir, "r")) {
            // readSigningBlock gives null when the file has no EOCD record, as ResponseTest shows
            // with 300 zero bytes.
            ApkSigningInfo info = Response.readSigningBlock(file.getChannel());
            if (info == null) {
                return null;
            }
            BlockList blockList = info.getBlockList();
            // A value under CHANNEL_BLOCK_ID wins. The EOCD comment is used only when there is no
            // signing block or no such pair.
            byte[] value = blockList == null ? null : blockList.get(CHANNEL_BLOCK_ID);
            if (value == null) {
                value = info.getEndOfCentralDirectory().comment;
            }
            // The comment itself is null when the record has none, so the result is null.
            // Otherwise the bytes are decoded as UTF-8; a comment of {"c":"zip"} becomes that JSON
            // text.
            return value == null ? null : new String(value, Charset.forName("UTF-8"));
        } catch (IOException e) {
            Logger.log("getLocalData : " + e);
            return null;
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active, which the tests arrange to get
        // NETWORK_NULL. A network that exists but is still connecting also counts as unavailable.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
