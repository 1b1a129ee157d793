/*
 * Acts as the single entry point a host app calls for SDK setup, login, payment, coupons,
 * user-center screens and real-name checks. init stores the app id, channel and public key, reads
 * base URL, version and locale overrides from manifest meta-data, builds the SDKContainer and
 * requests remote config. login and pay check shared StatusManager flags, lock them and hand off
 * to the container's user and pay SDKs. Those SDKs report back through loginSuccess, loginCancel,
 * loginFail and the inner listeners, which forward to the callbacks the host last supplied. UI
 * actions are not run here but posted as events on BusProvider, and reset and logout clear the
 * login flag.
 */
package com.fenmetix.opensdk;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenmetix.libopensdk.asdk.APaySDK;
import com.fenmetix.libopensdk.asdk.AUserSDK;
import com.fenmetix.libsupersdk.bus.BusProvider;
import com.fenmetix.libopensdk.common.OpenSDKConfigUtil;
import com.fenmetix.libopensdk.constant.OpenSDKPayAction;
import com.fenmetix.libopensdk.constant.OpenSDKUserAction;
import com.fenmetix.libopensdk.event.OpenWalletEvent;
import com.fenmetix.libopensdk.event.RealNameEvent;
import com.fenmetix.libopensdk.event.UserCenterEvent;
import com.fenmetix.libopensdk.event.WXOpenidEvent;
import com.fenmetix.libopensdk.isdk.IAvailableCouponCallback;
import com.fenmetix.libopensdk.isdk.ICouponCallback;
import com.fenmetix.libopensdk.isdk.ILoginListener;
import com.fenmetix.libopensdk.isdk.IPayListener;
import com.fenmetix.libopensdk.isdk.IWXOpenidCallback;
import com.fenmetix.libopensdk.isdk.OpenSDKCallback;
import com.fenmetix.libopensdk.isdk.OpenSDKCouponCallback;
import com.fenmetix.libopensdk.isdk.OpenSDKInitCallback;
import com.fenmetix.libopensdk.isdk.OpenSDKLoginCallback;
import com.fenmetix.libopensdk.isdk.OpenSDKPayCallback;
import com.fenmetix.libopensdk.manager.AnalyticsManager;
import com.fenmetix.libopensdk.manager.DataManager;
import com.fenmetix.libopensdk.manager.StatisticsManager;
import com.fenmetix.libopensdk.manager.StatusManager;
import com.fenmetix.libopensdk.model.CouponInfo;
import com.fenmetix.libopensdk.model.CouponModel;
import com.fenmetix.libopensdk.model.OpenSDKOrderInfo;
import com.fenmetix.libopensdk.model.OpenSDKPayInfo;
import com.fenmetix.libopensdk.model.OpenSDKUserInfo;
import com.fenmetix.libopensdk.model.User;
import com.fenmetix.libopensdk.sdk.SDKContainer;
import com.fenmetix.libopensdk.ui.UIManager;
import com.fenmetix.libopensdk.utils.DateUtil;
import com.fenmetix.libopensdk.utils.LocaleUtil;
import com.fenmetix.libopensdk.utils.OpenSDKUtil;
import com.fenmetix.libsupersdk.util.LogUtil;
import com.fenmetix.libsupersdk.util.AndroidUtil;
import com.fenmetix.libsupersdk.util.DataHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OpenSDKInst {

    public static final String TAG = "OpenSDK";
    public static final String DEVICE_INFO_TAG = "OpenSDK_device_info";
    /**
     * Held weakly so the activity can still be collected. It is null before init and after reset,
     * and getActivity, login, pay and the toasts dereference it directly.
     */
    private WeakReference<Activity> mActivityRef;
    // 登录回调监听
    private OpenSDKLoginCallback mLoginCallback = null;
    // 支付回调监听
    private OpenSDKPayCallback mPayCallback = null;
    private IWXOpenidCallback wxOpenidCallback = null;
    private SDKContainer sdkContainer = null;
    private OpenSDKOrderInfo orderInfo = null;
    private boolean isDebug = false;
    private User mUser;
    private boolean isSupportOneKey = false;
    private String publicKey = "";
    private OpenSDKCallback.Callback otherCallback;
    private String signKey = "";
    private String channel;
    private String grantApp;
    public static final String LOCALE = "OPENSDK_LOCALE";
    private static final String VERSION = "OPENSDK_VERSION";
    private String language = "";
    /**
     * Replaced as a whole in init, so getDeviceId returns null until init has succeeded.
     */
    private Map<String, String> deviceInfo = new HashMap<>();
    private static final String BASEURL = "OPENSDK_BASEURL";
    /**
     * Default router address. init replaces it only when the OPENSDK_BASEURL meta-data is
     * non-empty.
     */
    private String baseUrl = "https://opensdk.example/opensdk-router/";
    private String oauthType = "";
    private boolean isLogin = false;
    private String checkPaymentExtra = "";
    private String version="";
    private static OpenSDKInst instance;
    /**
     * Private so that instance() is the only way to get an object.
     */
    private OpenSDKInst() {
    }

    public static OpenSDKInst instance() {
        // Created lazily on the first call with a plain null check and kept for the life of the
        // process.
        if (instance == null) {
            instance = new OpenSDKInst();
        }
        return instance;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getDeviceId() {
        return deviceInfo.get("device_id");
    }

    public Map<String, String> getDeviceInfo() {
        return deviceInfo;
    }

    public OpenSDKOrderInfo getOrderInfo() {
        return orderInfo;
    }

    public void setOrderInfo(OpenSDKOrderInfo orderInfo) {
        this.orderInfo = orderInfo;
    }

    /**
     * Forwards to whatever callback login last stored. Results that arrive before any login call
     * are dropped because mLoginCallback is still null.
     */
    ILoginListener innerLoginListener = new ILoginListener() {
        @Override
        public void onLoginResult(int code, OpenSDKUserInfo userInfo, String msg) {
            if (mLoginCallback != null) {
                mLoginCallback.onLoginResult(code, userInfo, msg);
            }
        }
    };

    /**
     * Forwards to the callback pay last stored. Results arriving while mPayCallback is null are
     * dropped.
     */
    IPayListener innerPayListener = new IPayListener() {
        @Override
        public void onPayResult(int code, OpenSDKPayInfo payInfo, String msg) {
            if (mPayCallback != null) {
                mPayCallback.onPayResult(code, payInfo, msg);
            }
        }
    };

    public ILoginListener getLoginCallback() {
        return innerLoginListener;
    }

    public IPayListener getPayCallback() {
        return innerPayListener;
    }

    public IWXOpenidCallback getWxOpenidCallback() {
        return wxOpenidCallback;
    }

    public OpenSDKUserInfo getUserInfo() {
        return DataManager.getInstance().getRecentLoginAccount();
    }

    public User getUser() {
        return mUser;
    }

    public void setUser(User user) {
        this.mUser = user;
    }

    /**
     * Returns null when init has never built the container, and login and pay call methods on the
     * result without a check.
     */
    private AUserSDK getUserSDK() {
        if (sdkContainer != null) {
            return sdkContainer.getUserSDK();
        } else {
            return null;
        }
    }

    private APaySDK getPaySDK() {
        if (sdkContainer != null) {
            return sdkContainer.getPaySDK();
        } else {
            return null;
        }
    }

    public Activity getActivity() {
        return mActivityRef.get();
    }


    public String getOauthType() {
        return oauthType;
    }

    public void setOauthType(String oauthType) {
        this.oauthType = oauthType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public OpenSDKCallback.Callback getOtherCallback() {
        return otherCallback;
    }

    /**
     * SDK初始化接口
     */
    public void init(Activity activity, String appId, String channel, String publicKey, OpenSDKInitCallback initCallback) {
        init(activity, appId, channel, publicKey, initCallback, null);
    }

    /**
     * SDK初始化接口
     */
    public void init(Activity activity, String appId, String channel, String publicKey, OpenSDKInitCallback initCallback, OpenSDKCallback.Callback listener) {
        // An empty argument reports INIT_FAIL through initCallback and stores nothing, so earlier
        // state is kept. initCallback itself must not be null.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(channel) || TextUtils.isEmpty(publicKey) || activity == null) {
            initCallback.onInitResult(OpenSDKUserAction.INIT_FAIL.actionCode, "初始化参数不能为空或者null");
            return;
        }
        this.publicKey = publicKey;
        this.channel = channel;
        this.grantApp = appId;
        mActivityRef = new WeakReference<>(activity);
        // Device info is gathered here, so getDeviceId and loadOneKeySupport depend on init having
        // run.
        deviceInfo = OpenSDKUtil.getDeviceInfo(activity, DEVICE_INFO_TAG);
        if (!TextUtils.isEmpty(AndroidUtil.getAppMetaData(activity, BASEURL))) {
            baseUrl = AndroidUtil.getAppMetaData(activity, BASEURL);
        }
        if (!TextUtils.isEmpty(AndroidUtil.getAppMetaData(activity, VERSION))) {
            version = AndroidUtil.getAppMetaData(activity, VERSION);
        }
        // Meta-data language wins, and the system default is the fallback. The comparison below
        // uses the underscore form.
        language = AndroidUtil.getAppMetaData(activity, LOCALE);
        if (TextUtils.isEmpty(language)) {
            language = LocaleUtil.getDefaultLocale();
            LogUtil.d("DefaultLocale: " + LocaleUtil.getDefaultLocale());
        }

        if (!language.equals(LocaleUtil.getDefaultLocale())) {
            LogUtil.d("设置语言与系统语言不同，进行切换");
            // Example: "zh_CN" splits into two parts and becomes Locale("zh", "CN"), while "en"
            // has one part and becomes Locale("en").
            String[] languageArray = language.split("_");
            Locale locale = languageArray.length > 1 ? new Locale(languageArray[0], languageArray[1]) : new Locale(languageArray[0]);
            LocaleUtil.updateResources(activity.getApplicationContext(), locale);
        }
        // Stored in hyphen form from here on, so "zh_CN" is kept as "zh-CN" for later use.
        language = language.replace("_", "-");
        LogUtil.d(language);

        // The container is built before config is requested. otherCallback is assigned last, so it
        // is still the previous value while getConfig runs.
        sdkContainer = SDKContainer.init();
        OpenSDKConfigUtil.getConfig(initCallback);
        otherCallback = listener;
    }


    /**
     * 登录接口
     */
    public void login(OpenSDKLoginCallback loginCallback) {
        // The callback is stored before the checks, so even a rejected call replaces the listener
        // that later results go to.
        this.mLoginCallback = loginCallback;
        if (StatusManager.isInitSuccess() == false) {
            LogUtil.d("初始化成功才能调用登录接口");
            return;
        }
        if (StatusManager.isLogging() == true) {
            LogUtil.d("正在登录，请不要重复点击");
            return;
        }
        // The logging lock is taken before the user SDK starts, which makes a second tap return
        // early at the check above until the lock is released.
        StatusManager.lockLoggingStatus();
        StatisticsManager.getInstance().setBeginLoginTimestamp();
        getUserSDK().init(mActivityRef.get());
    }


    /**
     * 获取微信openid接口
     */
    public void getWXOpenid(IWXOpenidCallback callback) {
        // Only the callback is kept. The request itself goes out as an event, and the handler is
        // expected to answer through getWxOpenidCallback.
        wxOpenidCallback = callback;
        BusProvider.getInstance().post(new WXOpenidEvent());
    }


    /**
     * 判断当天是否有优惠券过期
     */
    public void getTodayExpireCoupon(String userId, final ICouponCallback listener) {
        // An empty user id returns without calling the listener, so the caller gets no answer at
        // all.
        if (TextUtils.isEmpty(userId)) {
            LogUtil.d("SuperSDKUid为空");
            return;
        }
        OpenSDKConfigUtil.getAvailableCoupon(userId, new OpenSDKCouponCallback() {
            @Override
            public void onCouponResult(CouponInfo data) {
                if (data.isOk()) {
                    List<CouponModel> models = data.getCouponModels();
                    if (models.size() == 0) {
                        listener.onCouponGet(false);
                    } else {
                        // Stops at the first coupon that expires today. For example, with three
                        // coupons where the second expires today, the answer is true after two
                        // checks. If none do, or the list is empty or the request failed, the
                        // answer is false.
                        for (int i = 0; i < models.size(); i++) {
                            if (DateUtil.isTodayExpire(models.get(i).getExpireTime())) {
                                listener.onCouponGet(true);
                                return;
                            }
                        }
                        listener.onCouponGet(false);
                    }
                } else {
                    listener.onCouponGet(false);
                }

            }
        });
    }

    /**
     * 判断是否有可用优惠券
     */
    public void hasAvailableCoupon(String userId, final IAvailableCouponCallback listener) {
        if (TextUtils.isEmpty(userId)) {
            LogUtil.d("SuperSDKUid为空");
            return;
        }
        OpenSDKConfigUtil.getAvailableCoupon(userId, new OpenSDKCouponCallback() {
            @Override
            public void onCouponResult(CouponInfo data) {
                if (data.isOk()) {
                    List<CouponModel> models = data.getCouponModels();
                    // True when the request succeeded and returned at least one coupon, otherwise
                    // false.
                    listener.onCouponGet(models.size() > 0);
                } else {
                    listener.onCouponGet(false);
                }
            }
        });
    }

    public boolean isLogin() {
        return isLogin;
    }


    public String getPublicKey() {
        return publicKey;
    }

    public String getChannel() {
        return channel;
    }

    public String getGrantApp() {
        return grantApp;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setLogin(boolean login) {
        isLogin = login;
    }

    public void pay(OpenSDKOrderInfo orderInfo, OpenSDKPayCallback payCallback) {
        // Checks run in order: init success, then login flag, then paying lock. A failed check
        // only logs, so payCallback is never called.
        if (StatusManager.isInitSuccess() == false) {
            LogUtil.d("初始化成功才能调用支付接口");
            return;
        }
        if(!isLogin()){
            LogUtil.d("请先登录再进行支付操作");
            return;
        }
        if (StatusManager.isPaying() == false) {
            StatusManager.lockPayingStatus();
            // The callback and order are replaced only when no payment is in progress, so a call
            // that arrives mid-payment leaves the first payment's listener in place.
            this.mPayCallback = payCallback;
            this.orderInfo = orderInfo;
            // The pay SDK is initialised before the user check, so it runs even when the check
            // below then fails.
            getPaySDK().init(mActivityRef.get());
            if (getUserInfo() == null) {
                // The lock is released before the failure callback, so the host can retry pay from
                // inside that callback.
                StatusManager.unlockPayingStatus();
                this.mPayCallback.onPayResult(OpenSDKPayAction.PAY_FAIL.actionCode, null, "userInfo is null, please login first");
                return;
            }
            getPaySDK().pay(orderInfo);
        } else {
            LogUtil.d("正在支付");
        }

    }

    public OpenSDKUserInfo loadUserInfo() {
        OpenSDKUserInfo userInfo = DataManager.getInstance().getRecentLoginAccount();
        // The stored account's oauth type is used when one exists. Otherwise the current value is
        // kept, so a later setOauthType call does not change it here.
        String oauthType = userInfo != null ? userInfo.getOauthType() : this.oauthType;
        LogUtil.d("loadUserInfo: " + oauthType);
        setOauthType(oauthType);
        return userInfo;
    }

    public void openUserCenter(String userId) {
        if (TextUtils.isEmpty(userId)) {
            // The toast uses the stored activity, so this needs init to have run and reset not to
            // have run since.
            Toast.makeText(mActivityRef.get(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        UserCenterEvent userCenterEvent = new UserCenterEvent();
        userCenterEvent.setData("userId", userId);
        BusProvider.getInstance().post(userCenterEvent);
    }

    public void openCodeBox(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Toast.makeText(mActivityRef.get(), "请先登录", Toast.LENGTH_SHORT).show();
            return;
        }
        UserCenterEvent userCenterEvent = new UserCenterEvent();
        userCenterEvent.setData("userId", userId);
        // Same event type as the user center, told apart only by the extra "type" entry.
        userCenterEvent.setData("type", "codeBox");
        BusProvider.getInstance().post(userCenterEvent);
    }

    public void openMyWallet(String userId) {
        // Unlike the user center, an empty id here only logs and shows nothing to the user.
        if(TextUtils.isEmpty(userId)){
            LogUtil.d("SuperSDKUid为空");
            return;
        }
        OpenWalletEvent openWalletEvent = new OpenWalletEvent();
        openWalletEvent.setData("userId", userId);
        BusProvider.getInstance().post(openWalletEvent);
    }

    public void openForceRealName(Activity realNameContext) {
        RealNameEvent realNameEvent = new RealNameEvent();
        // Both real-name methods post the same event and differ only in the force flag.
        realNameEvent.force = true;
        realNameEvent.setContext(realNameContext);
        BusProvider.getInstance().post(realNameEvent);
    }

    public void openOptionalRealName(Activity realNameContext) {
        RealNameEvent realNameEvent = new RealNameEvent();
        realNameEvent.force = false;
        realNameEvent.setContext(realNameContext);
        BusProvider.getInstance().post(realNameEvent);
    }


    public void setDebug(boolean debug) {
        // Also switches LogUtil's debug mode, so reset turns logging off as well.
        isDebug = debug;
        LogUtil.setDebugMode(debug);
    }

    public boolean isDebug() {
        return isDebug;
    }

    public void loadOneKeySupport() {
        String oneKeySwitch = DataManager.getInstance().getConfigInfo().getOneKeySwitch();
        String oneKeyRate = DataManager.getInstance().getConfigInfo().getOneKeyRate();
        // Boolean.parseBoolean gives false for null or anything other than "true", ignoring case.
        // Because the && short-circuits, the device id and rate are read only when the switch is
        // on, and the rate must then be an integer string.
        boolean switchOpen = Boolean.parseBoolean(oneKeySwitch);
        // 仅在开关打开时才按设备比例判断
        boolean finalOpen = switchOpen && Math.abs(this.getDeviceId().hashCode()) % 100 < Integer.parseInt(oneKeyRate);
        String initSuccess = DataHelper.instance().getDataByKey("jpushOneKeyInitSuccess");
        // Both the rollout check and a stored init flag must be true. The stored flag counts as
        // false when missing.
        isSupportOneKey = finalOpen && Boolean.parseBoolean(initSuccess);
    }

    public boolean isSupportOneKey() {
        return this.isSupportOneKey;
    }

    public void reset() {
        // Clears the login and debug flags, the activity and the order, but keeps callbacks, the
        // user, the container and device info. getActivity and login need init again after this.
        setLogin(false);
        setDebug(false);
        mActivityRef = null;
        orderInfo = null;
    }

    public void loginSuccess() {
        // 设置登录状态为是
        setLogin(true);
        OpenSDKUserInfo userInfo = DataManager.getInstance().getRecentLoginAccount();
        // The most recent account must exist, since its nickname and oauth type are dereferenced
        // with no null check.
        UIManager.getInstance().showLoginSuccessToast(getHideAccount(userInfo.getNickName()));
        // 回调给接入方数据
        getLoginCallback().onLoginResult(OpenSDKUserAction.LOGIN_SUCCESS.actionCode, userInfo, "");
        // 登录完成统计
        StatisticsManager.getInstance().loginSuccessStatistics();
        // 上报登录完成事件
        AnalyticsManager.getInstance().reportEvent("login_finish", AndroidUtil.getStringResource(mActivityRef.get(), "opensdk_" + userInfo.getOauthType().toLowerCase()));
    }

    public void loginCancel() {
        getLoginCallback().onLoginResult(OpenSDKUserAction.LOGIN_CANCEL.actionCode, null, "取消登录");
    }

    public void loginFail(String stateMsg) {
        getLoginCallback().onLoginResult(OpenSDKUserAction.LOGIN_FAIL.actionCode, null, stateMsg);
    }

    public String getHideAccount(String accountStr) {
        // Example: "12345678901" has 11 digits and becomes "123****8901". Any other length or a
        // non-digit string is returned unchanged.
        if (TextUtils.isDigitsOnly(accountStr) && accountStr.length() == 11) {
            // 将手机的中间4位数改成星号
            return accountStr.substring(0, 3) + "****" + accountStr.substring(7);
        } else {
            return accountStr;
        }
    }

    public String getSignKey() {
        return signKey;
    }

    public void setSignKey(String signKey) {
        this.signKey = signKey;
    }

    public String getCheckPaymentExtra() {
        return checkPaymentExtra;
    }

    public void setCheckPaymentExtra(String checkPaymentExtra) {
        this.checkPaymentExtra = checkPaymentExtra;
    }

    public void logout() {
        // Only the flag and the callback change. The stored callback, user and account data are
        // kept, and no event is sent if login was never called.
        setLogin(false);
        if (mLoginCallback != null ) {
            mLoginCallback.onLoginResult(OpenSDKUserAction.LOGOUT_SUCCESS.actionCode, null, "logout");
        }
    }
}
