/*
 * Bridges uni-app JavaScript calls to the WeChat Open SDK to start a withholding contract, either
 * by opening a signing mini program or by sending a pay request that carries the signing. Both
 * entry points read parameters from options.data when that key exists, or from options itself.
 * Each one creates the shared IWXAPI from the supplied app id, then posts the installed-check and
 * sendReq to the main looper. The JS callback is held in a field and consumed by sendCallback,
 * which reports one {success, msg} object and then clears it. onResp maps an SDK response into the
 * same callback if one is still held.
 */
package cn.rentavia.sania.pay;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

/**
 * Acts as both the JS module and the SDK event handler, so wxApi and callback are shared between
 * the launch methods and onResp.
 */
public class WeChatPayModule extends UniModule implements IWXAPIEventHandler {

    String TAG = "WeChatPayModule";

    /**
     * Created lazily by initWxApi and never replaced afterwards, so the first non-blank app id
     * seen by this module instance is the one registered.
     */
    private IWXAPI wxApi;
    /**
     * Pending JS callback; each entry method overwrites it, and sendCallback nulls it after one
     * use.
     */
    private UniJSCallback callback;

    private void initWxApi(String appId) {
        // Does nothing when an instance already exists, when there is no SDK instance to supply a
        // Context, or when appId is blank. Callers then find wxApi still null inside their posted
        // task and report that.
        if (wxApi == null && mUniSDKInstance != null) {
            if (!isEmpty(appId)) {
                wxApi = WXAPIFactory.createWXAPI(mUniSDKInstance.getContext(), appId, true);
                wxApi.registerApp(appId);
            }
        }
    }

    @UniJSMethod(uiThread = true)
    public void startWithholdByMiniProgram(JSONObject options, UniJSCallback callback) {
        if (options == null) {
            this.callback = callback;
            sendCallback(false, "参数不能为空");
            return;
        }

        //传入的就是签约参数
        JSONObject signData = options.containsKey("data") ? options.getJSONObject("data") : options;
        // Resolved before the branch because the mini-program path needs it; the lookup order is
        // wxAppId, appid, appId, and the first non-blank value wins.
        String wxAppId = getFirstNotEmpty(signData, "wxAppId", "appid", "appId");

        //传入的就是支付参数
        if (isPayReqSignFlow(signData)) {
            // Passes the original options rather than signData, because startWithholdByPayReq
            // repeats the data unwrap and stores the callback itself.
            startWithholdByPayReq(options, callback);
            return;
        }

        this.callback = callback;

        if (isEmpty(wxAppId)) {
            sendCallback(false, "微信 AppId 缺失：请在本次调用参数中传入 appid/appId/wxAppId");
            return;
        }

        //传入的是签约参数
        initWxApi(wxAppId);

        Log.e(TAG, "startWithhold options=" + options.toJSONString()
                + ", signData=" + (signData != null ? signData.toJSONString() : "null")
                + ", resolvedWxAppId=" + wxAppId
                + ", wxApi=" + wxApi);

        if (signData == null) {
            sendCallback(false, "签约参数缺失：data 为空");
            return;
        }

        String signScene = signData.getString("signScene");
        String miniprogramUsername = signData.getString("miniprogramUsername");
        String miniprogramPath = signData.getString("miniprogramPath");
        String preEntrustwebId = signData.getString("preEntrustwebId");
        String contractCode = signData.getString("contractCode");
        String signUrl = signData.getString("signUrl");

        // The posted task reads wxApi at the moment it runs, while the scene and mini-program
        // fields are captured as locals here.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (wxApi == null) {
                Log.e(TAG, "wxApi is null before sign launch");
                sendCallback(false, "微信 SDK 未初始化（wxApi 为空），appId=" + wxAppId);
                return;
            }

            boolean installed = wxApi.isWXAppInstalled();
            Log.e(TAG, "wxApi.isWXAppInstalled=" + installed);

            if (!installed) {
                sendCallback(false, "未检测到微信客户端，请确认是否安装了官方微信 App");
                return;
            }

            // Only LAUNCH_MINIPROGRAM is handled. Any other scene, including a missing one, falls
            // through to the final failure, which echoes signUrl back.
            if ("LAUNCH_MINIPROGRAM".equals(signScene)) {
                if (miniprogramUsername != null && !miniprogramUsername.isEmpty()
                        && miniprogramPath != null && !miniprogramPath.isEmpty()) {
                    WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                    req.userName = miniprogramUsername;
                    req.path = miniprogramPath;
                    // Targets the released build of the mini program rather than a test or preview
                    // build.
                    req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                    Log.e(TAG, "launch mini program sign, userName=" + req.userName
                            + ", path=" + req.path
                            + ", signScene=" + signScene
                            + ", preEntrustwebId=" + preEntrustwebId
                            + ", contractCode=" + contractCode);
                    boolean sendResult = wxApi.sendReq(req);
                    Log.e(TAG, "wxApi.sendReq(miniProgram) result=" + sendResult);
                    if (!sendResult) {
                        sendCallback(false, "拉起微信签约小程序失败：sendReq=false"
                                + ", userName=" + req.userName
                                + ", path=" + req.path);
                        return;
                    }
                    // Success here only means WeChat accepted the launch request, not that the
                    // contract was signed.
                    sendCallback(true, "已拉起微信签约小程序，请在微信内完成签约");
                    return;
                }

                sendCallback(false, "signScene=LAUNCH_MINIPROGRAM 但缺少 miniprogramUsername/miniprogramPath"
                        + ", preEntrustwebId=" + preEntrustwebId
                        + ", contractCode=" + contractCode);
                return;
            }

            sendCallback(false, "暂不支持该签约场景 signScene=" + signScene + "，当前仅支持 LAUNCH_MINIPROGRAM。可用 signUrl=" + signUrl);
        });
    }

    @UniJSMethod(uiThread = true)
    public void startWithholdByPayReq(JSONObject options, UniJSCallback callback) {
        this.callback = callback;
        if (options == null) {
            sendCallback(false, "参数不能为空");
            return;
        }

        // Uses the same unwrap rule as startWithholdByMiniProgram, so the same parameters work
        // with or without a data wrapper.
        JSONObject payData = options.containsKey("data") ? options.getJSONObject("data") : options;
        if (payData == null) {
            sendCallback(false, "支付中签约参数缺失：data 为空");
            return;
        }

        String optionsWxAppId = getFirstNotEmpty(payData, "wxAppId", "appid", "appId");
        if (isEmpty(optionsWxAppId)) {
            sendCallback(false, "微信 AppId 缺失：请在本次调用参数中传入 appid/appId/wxAppId");
            return;
        }

        initWxApi(optionsWxAppId);

        Log.e(TAG, "startWithholdPayReq options=" + options.toJSONString()
                + ", payData=" + payData.toJSONString()
                + ", resolvedWxAppId=" + optionsWxAppId
                + ", wxApi=" + wxApi);

        // 支持 appid 和 appId 两种写法（微信含大小写）
        String appId = getFirstNotEmpty(payData, "appid", "appId");
        // The PayReq app id prefers appid/appId and falls back to wxAppId. For
        // {"wxAppId":"A","appid":"B"}, initWxApi registers A, but the request carries B.
        if (isEmpty(appId)) {
            appId = optionsWxAppId;
        }
        // Accepts several spellings for each field; within each list, the first non-blank entry is
        // used.
        String partnerId = getFirstNotEmpty(payData, "partnerid", "partnerId", "mch_id", "mchId");
        String prepayId = getFirstNotEmpty(payData, "prepayid", "prepayId", "prepay_id");
        String packageValue = getFirstNotEmpty(payData, "package", "packageValue");
        String nonceStr = getFirstNotEmpty(payData, "noncestr", "nonceStr");
        String timeStamp = getFirstNotEmpty(payData, "timestamp", "timeStamp");
        String sign = getFirstNotEmpty(payData, "sign");
        final String wxAppId = appId;

        // All seven fields are required, and a whitespace-only value counts as missing; the
        // failure message includes the full payData so the caller can see what arrived.
        if (isEmpty(wxAppId) || isEmpty(partnerId) || isEmpty(prepayId) || isEmpty(packageValue)
                || isEmpty(nonceStr) || isEmpty(timeStamp) || isEmpty(sign)) {
            sendCallback(false, "参数缺失：appid/partnerid/prepayid/package/noncestr/timestamp/sign 为必填。实际参数="
                    + payData.toJSONString());
            return;
        }

        new Handler(Looper.getMainLooper()).post(() -> {
            if (wxApi == null) {
                sendCallback(false, "微信 SDK 未初始化（wxApi 为空）");
                return;
            }

            if (!wxApi.isWXAppInstalled()) {
                sendCallback(false, "未检测到微信客户端，请确认是否安装了官方微信 App");
                return;
            }

            PayReq request = new PayReq();
            request.appId = wxAppId;
            request.partnerId = partnerId;
            request.prepayId = prepayId;
            request.packageValue = packageValue;
            request.nonceStr = nonceStr;
            request.timeStamp = timeStamp;
            request.sign = sign;
            Log.e(TAG, "startWithholdPayReq build req, appId=" + request.appId
                    + ", partnerId=" + request.partnerId
                    + ", prepayId=" + request.prepayId
                    + ", packageValue=" + request.packageValue
                    + ", nonceStr=" + request.nonceStr
                    + ", timeStamp=" + request.timeStamp
                    + ", sign=" + request.sign);
            // A false return means the SDK refused to send the request, so a failure is reported
            // instead of the launched message.
            boolean sendResult = wxApi.sendReq(request);
            Log.e(TAG, "startWithholdPayReq sendReq result=" + sendResult);
            if (!sendResult) {
                sendCallback(false, "支付中签约拉起失败：sendReq=false，请检查支付参数和微信侧配置");
                return;
            }
            sendCallback(true, "已拉起微信支付中签约，请在微信内完成流程");
        });
    }

    /**
     * Decides that the input is a pay request only when prepay id, sign and partner id are all
     * non-blank. For example, {"prepay_id":"p","sign":"s","mch_id":"m"} qualifies, while the same
     * object without sign goes down the mini-program path.
     */
    private boolean isPayReqSignFlow(JSONObject signData) {
        if (signData == null) {
            return false;
        }
        String prepayId = getFirstNotEmpty(signData, "prepayid", "prepayId", "prepay_id");
        String sign = getFirstNotEmpty(signData, "sign");
        String partnerId = getFirstNotEmpty(signData, "partnerid", "partnerId", "mch_id", "mchId");
        return !isEmpty(prepayId) && !isEmpty(sign) && !isEmpty(partnerId);
    }

    /**
     * Returns the raw, untrimmed value of the first key whose value is not blank. For example,
     * with keys appid, appId and {"appid":" ","appId":"x"}, the result is "x"; it returns null for
     * a null object or when no key matches.
     */
    private String getFirstNotEmpty(JSONObject json, String... keys) {
        if (json == null) {
            return null;
        }
        for (String key : keys) {
            String value = json.getString(key);
            if (!isEmpty(value)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Trims before testing, so " " is treated like null.
     */
    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Delivers at most one result per stored callback: after invoke the field is nulled, and later
     * calls do nothing until an entry method stores a new one.
     */
    private void sendCallback(boolean success, String msg) {
        if (callback != null) {
            JSONObject result = new JSONObject();

            result.put("success", success);
            result.put("msg", msg);

            callback.invoke(result);
            callback = null;
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    /**
     * Reports only if a callback is still held; once a launch method has already sent its own
     * result, the field is null and this response is dropped.
     */
    @Override
    public void onResp(BaseResp baseResp) {
        // errCode：0=成功；-2=用户取消；其余视为失败
        if (baseResp.errCode == BaseResp.ErrCode.ERR_OK) {
            sendCallback(true, "代扣成功");
        } else if (baseResp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            sendCallback(false, "用户取消代扣");
        } else {
            // Appends the response object's string form so the JS side receives whatever detail
            // that representation carries.
            sendCallback(false, "代扣失败：" + baseResp);
        }
    }
}
