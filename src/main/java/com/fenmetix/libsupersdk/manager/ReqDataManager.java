/*
 * Builds the request objects that the SDK's login, bind, binding-status, init-bind and order-check
 * calls send. Each public builder puts its own arguments into a map under fixed snake_case keys
 * and passes it to generateReqData. That method adds a common block of device, version and package
 * fields drawn from DataManager and DataHelper, the app id and channel, a sign over the data map,
 * the optional extra map and a timestamp. All state is read from those shared singletons, so they
 * must be filled before any builder is called.
 */
package com.fenmetix.libsupersdk.manager;

import android.text.TextUtils;

import com.fenmetix.libsupersdk.model.AReqData;
import com.fenmetix.libsupersdk.util.AndroidUtil;
import com.fenmetix.libsupersdk.util.DataHelper;
import com.fenmetix.libsupersdk.util.EncryptUtil;
import com.fenmetix.libsupersdk.util.MetaInfMd5Util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ReqDataManager {

    /**
     * A null argument is stored as a null value under its key, because HashMap accepts null
     * values, so the key is still present in the data map.
     */
    public static AReqData generateLoginData(String sdkUid, String accessToken, String refreshToken, Map<String, String> extra) {
        Map<String, String> data = new HashMap<>();
        data.put("sdk_uid", sdkUid);
        data.put("access_token", accessToken);
        data.put("refresh_token", refreshToken);
        return generateReqData(data, extra);
    }

    public static AReqData generateLoginBindData(String sdkUid, String superSdkUid, String accessToken, String refreshToken, Map<String, String> extra) {
        Map<String, String> data = new HashMap<>();
        data.put("sdk_uid", sdkUid);
        data.put("supersdk_uid", superSdkUid);
        data.put("access_token", accessToken);
        data.put("refresh_token", refreshToken);
        return generateReqData(data, extra);
    }

    public static AReqData generateBindUserData(String bindChannelId, String superSdkUid, String sdkUid, String accessToken,
                                                String refreshToken, Map<String, String> extra) {
        Map<String, String> data = new HashMap<>();
        data.put("bind_channel_id", bindChannelId);
        data.put("supersdk_uid", superSdkUid);
        data.put("sdk_uid", sdkUid);
        data.put("access_token", accessToken);
        data.put("refresh_token", refreshToken);
        return generateReqData(data, extra);
    }

    /**
     * Passes an empty extra map, so the resulting request never has extra set.
     */
    public static AReqData generateInitBindData(String appId, String channelId) {
        Map<String, String> data = new HashMap<>();
        data.put("app_id", appId);
        data.put("channel_id", channelId);
        return generateReqData(data, Collections.<String, String>emptyMap());
    }

    public static AReqData generateBindUserStatus(String bindChannelId, String appId, String superSdkUid, String accessToken,
                                                  Map<String, String> extra) {
        Map<String, String> data = new HashMap<>();
        data.put("app_id", appId);
        data.put("bind_channel_id", bindChannelId);
        data.put("supersdk_uid", superSdkUid);
        data.put("access_token", accessToken);
        return generateReqData(data, extra);
    }

    public static AReqData generateCheckOrderData(String superSdkUid, String orderId, Map<String, String> extra) {
        Map<String, String> data = new HashMap<>();
        data.put("supersdk_uid", superSdkUid);
        data.put("order_id", orderId);
        return generateReqData(data, extra);
    }


    /**
     * Delegates with an empty common map, so only the device and package fields built below make
     * up the common block.
     */
    public static AReqData generateReqData(Map<String, String> data, Map<String, String> extra) {
        return generateReqData(data, extra, Collections.<String, String>emptyMap());
    }

    public static AReqData generateReqData(Map<String, String> data, Map<String, String> extra, Map<String, String> common) {
        // An empty anonymous subclass is what creates the instance here.
        AReqData aReqData = new AReqData() {
        };
        // data
        if (data != null && data.size() != 0) {
            // A null or empty data map is skipped, so setData is never called and the sign below
            // uses whatever getData returns without it.
            aReqData.setData(data);
        }
        // common
        Map<String, Object> commonRet = new HashMap<>(common);
        commonRet.put("device_id", DataManager.getInstance().getDeviceId());
        // A value stored through DataHelper is preferred. DataManager's value is used only when
        // the stored one is null or empty.
        String ryDeviceDataId = DataHelper.instance().getDataByKey("reyun_deviceid");
        if (TextUtils.isEmpty(ryDeviceDataId)) {
            commonRet.put("ry_device_id", DataManager.getInstance().getRyDeviceId());
        } else {
            commonRet.put("ry_device_id", ryDeviceDataId);
        }

        String ryDistinctId = DataHelper.instance().getDataByKey("ry_distinctid");
        // Unlike imei, oaid and the other ids put below without a check, these two keys are left
        // out entirely when empty.
        if (!TextUtils.isEmpty(ryDistinctId)) {
            commonRet.put("ry_distinctid", ryDistinctId);
        }
        String gaid = DataHelper.instance().getDataByKey("ry_gaid");
        if (!TextUtils.isEmpty(gaid)) {
            commonRet.put("ry_gaid", gaid);
        }
        commonRet.put("imei", DataManager.getInstance().getRyImei());
        commonRet.put("oaid", DataManager.getInstance().getRyOaid());
        commonRet.put("androidid", DataManager.getInstance().getRyAndroidId());
        commonRet.put("tz", DataManager.getInstance().getRyTz());
        commonRet.put("mac", DataManager.getInstance().getRyMac());

        commonRet.put("device_version", DataManager.getInstance().getDeviceVersion());
        commonRet.put("os_version", DataManager.getInstance().getOsVersion());
        commonRet.put("framework_version", DataManager.getInstance().getFrameworkVersion());
        commonRet.put("sdk_version", DataManager.getInstance().getSdkVersion());
        commonRet.put("sdk_inner_version", DataManager.getInstance().getSdkInnerVersion());
        commonRet.put("app_inner_version", DataManager.getInstance().getAppVersionCode());
        commonRet.put("app_version", DataManager.getInstance().getAppVersionName());
        commonRet.put("platform", "Android");

        // The package name, signing-certificate SHA-1 and META-INF digest are all read from the
        // activity held by DataManager.
        commonRet.put("package_name", AndroidUtil.getPackageName(DataManager.getInstance().getActivity()));
        commonRet.put("package_sign", AndroidUtil.getCertificateSHA1Fingerprint(DataManager.getInstance().getActivity()));
        commonRet.put("package_meta_md5", MetaInfMd5Util.getMetaInfoMd5(DataManager.getInstance().getActivity()));

        aReqData.setCommon(commonRet);
        aReqData.setAppId(DataManager.getInstance().getAppId());
        aReqData.setAppChannelId(DataManager.getInstance().getAppChannelId());
        // Only the data map and the app secret go into the sign. Common, extra and time are not
        // inputs, so changing them never changes the sign, but setData must run before this line.
        aReqData.setSign(EncryptUtil.generateSign(aReqData.getData(), DataManager.getInstance().getAppSecret()));
        // extra
        if (extra != null && extra.size() != 0) {
            aReqData.setExtra(extra);
        }
        // time
        aReqData.setTime(System.currentTimeMillis());
        return aReqData;
    }
}
