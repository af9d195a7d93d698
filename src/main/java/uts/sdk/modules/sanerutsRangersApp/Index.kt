/*
 * Connects JS calls to the ByteDance conversion SDK and supplies a sample async and sync API. Each
 * ByJs function only forwards its arguments to the plain function of the same name, so all
 * behaviour lives in the plain functions. initSdk takes a fastjson JSONObject, while the event
 * functions take org.json objects. myApi answers through callbacks, and paramA alone decides the
 * outcome, while myApiSync returns its result directly.
 */
package uts.sdk.modules.sanerutsRangersApp

import android.app.Activity
import android.content.Context

import com.alibaba.fastjson.JSONObject
import com.bytedance.ads.convert.BDConvert
import com.bytedance.ads.convert.config.BDConvertConfig
import com.bytedance.ads.convert.event.ConvertReportHelper

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.console

import org.json.JSONException

/// 定义一个我的 UTS 错误主题
val UniErrorSubject = "uts-api";
/// 定义一个我的错误码
val MyAPIErrors = Map<Number, String> (
    _uA(
        _uA(9010001, "custom error mseeage1"),
        _uA(9010002, "custom error mseeage2")
    ),
);

// API插件异步实现
val myApi: (options: MyApiOptions) -> Unit = { options: MyApiOptions ->
    if (options.paramA) {
        // 返回结果
        val result = MyApiResult(85, true, "some message");
        // 执行
        options.success?.invoke(result);
        // complete runs after success with the same MyApiResult, so it sees every outcome.
        options.complete?.invoke(result);
    } else {
        // 返回错误
        val failImpl = MyApiFailImpl(9010001);
        // 执行
        options.fail?.invoke(failImpl);
        // complete takes Any, so it can also receive the failure; for example, paramA false yields
        // code 9010001 with its message from MyAPIErrors.
        options.complete?.invoke(failImpl);
    }
}

// API插件同步实现
val myApiSync = { paramA: Boolean ->
    // 返回结果
    val result = MyApiResult(85, paramA, "some message");
    result
}

// 初始化sdk
fun initSdk(params: JSONObject) {
    // Both lookups may return null, and the !! in the init call then throws NullPointerException,
    // so this needs a live app context and uni activity.
    val appContext: Context? = UTSAndroid.getAppContext();
    val uniActivity: Activity? = UTSAndroid.getUniActivity();
    val config = BDConvertConfig();
    config.setAutoSendLaunchEvent(true);
    config.setEnableLog(false);
    config.setPlaySessionEnable(true);
    config.setEnableOAID(true);
    BDConvert.init(appContext!!, config, uniActivity!!)
}

// 跟踪自定义事件
fun customEvent(eventType: String, eventParams: org.json.JSONObject) {
    // The caller chooses the event name here, while gameAddictionEvent and stayTimeEvent make this
    // same call with fixed names.
    ConvertReportHelper.onEventV3(eventType, eventParams);
}

// 注册事件
@Throws(JSONException::class)
fun registerEvent(type: String, isSuccess: Boolean) {
    // Exceptions from the SDK helper are not caught here, and @Throws lets Java callers handle
    // JSONException.
    ConvertReportHelper.onEventRegister(type, isSuccess);
}

// 交易事件
@Throws(JSONException::class)
fun purchaseEvent(type: String, name: String, id: String, num: Int, payChannel: String, currency: String, isSuccess: Boolean, amount: Int) {
    ConvertReportHelper.onEventPurchase(type, name, id, num, payChannel, currency, isSuccess, amount);
}

// 防沉迷系统事件
fun gameAddictionEvent(eventParams: org.json.JSONObject) {
    ConvertReportHelper.onEventV3("game_addiction", eventParams);
}

fun registerWithOptionalData(eventParams: org.json.JSONObject) {
    console.log(eventParams);
}

// 停留时长事件
fun stayTimeEvent(eventParams: org.json.JSONObject) {
    ConvertReportHelper.onEventV3("stay_time", eventParams);
}

// 获取clickid（目前固定返回空字符串）
fun getClickId(): String {
    return "";
}

// 供 JS 调用：把 JS 回调包装成 MyApiOptions 后执行异步实现
fun myApiByJs(options: MyApiOptionsJSONObject) {
    // Each JS UTSCallback is wrapped in a typed lambda, and a null JS callback makes its lambda a
    // no-op, so myApi gets non-null callbacks.
    myApi(MyApiOptions(
        options.paramA,
        { res: MyApiResult -> options.success?.invoke(res) },
        { res: MyApiFail -> options.fail?.invoke(res) },
        { res: Any -> options.complete?.invoke(res) }
    ));
}

fun myApiSyncByJs(paramA: Boolean): MyApiResult {
    // A new result is built on every call, with fieldB mirroring paramA and fieldA always 85.
    return myApiSync(paramA);
}

fun initSdkByJs(params: JSONObject) {
    initSdk(params);
}

fun customEventByJs(eventType: String, eventParams: org.json.JSONObject) {
    customEvent(eventType, eventParams);
}

@Throws(JSONException::class)
fun registerEventByJs(type: String, isSuccess: Boolean) {
    registerEvent(type, isSuccess);
}

@Throws(JSONException::class)
fun purchaseEventByJs(type: String, name: String, id: String, num: Int, payChannel: String, currency: String, isSuccess: Boolean, amount: Int) {
    purchaseEvent(type, name, id, num, payChannel, currency, isSuccess, amount);
}

fun gameAddictionEventByJs(eventParams: org.json.JSONObject) {
    gameAddictionEvent(eventParams);
}

fun registerWithOptionalDataByJs(eventParams: org.json.JSONObject) {
    registerWithOptionalData(eventParams);
}

fun stayTimeEventByJs(eventParams: org.json.JSONObject) {
    stayTimeEvent(eventParams);
}

fun getClickIdByJs(): String {
    return getClickId();
}
