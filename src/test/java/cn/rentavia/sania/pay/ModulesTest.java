/*
 * Drives the WeChat withholding module and the UTS RangersApp functions through the UniHost rule,
 * using host.call for module methods and host.callUts for UTS functions. Tests assert on the
 * reply's success and msg fields, on the callbacks list and return value of UTS replies, and on
 * the static state that the conversion SDK classes keep in BDConvert's fields and
 * ConvertReportHelper.EVENTS.
 */
package cn.rentavia.sania.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.rentavia.sania.host.UniHost;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bytedance.ads.convert.BDConvert;
import com.bytedance.ads.convert.event.ConvertReportHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The WeChat withholding module and the UTS RangersApp module, called as the host calls them.
 * WeChat is not installed here, so a well-formed call ends in the SDK's "not installed" answer.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * Compared whole against msg, so any change to the SDK's wording breaks every assertion that
     * uses it.
     */
    private static final String NOT_INSTALLED = "未检测到微信客户端，请确认是否安装了官方微信 App";
    /**
     * Pay request fields without noncestr: they steer startWithholdByMiniProgram into the PayReq
     * flow, and they satisfy startWithholdByPayReq only once noncestr is appended.
     */
    private static final String PAY_FIELDS = "\"appid\":\"wx01\",\"partnerid\":\"1900000109\",\"prepayid\":\"wx2014\","
            + "\"package\":\"Sign=WXPay\",\"timestamp\":\"1412000000\",\"sign\":\"C380BEC2\"";

    @Rule
    public final UniHost host = new UniHost();

    /**
     * Calls a WeChatPayModule method with its options given as a JSON string and returns the
     * module's reply object.
     */
    private JSONObject pay(String method, String options) {
        return host.call("WeChatPayModule", method, options);
    }

    @Test
    public void weChatCallsGetNotInstalledOrTheMissingFieldsReply() {
        // A complete mini-program sign request passes the parameter checks and fails only at the
        // installation check.
        JSONObject signed = pay("startWithholdByMiniProgram", "{\"data\":{\"appId\":\"wx01\",\"signScene\":\"LAUNCH_MINIPROGRAM\","
                + "\"miniprogramUsername\":\"gh_01\",\"miniprogramPath\":\"pages/sign/index\"}}");
        assertFalse(signed.getBooleanValue("success"));
        assertEquals(NOT_INSTALLED, signed.getString("msg"));
        // Without appId the module answers before the installation check; only the start of the
        // message is checked.
        assertTrue(pay("startWithholdByMiniProgram", "{\"data\":{\"signScene\":\"LAUNCH_MINIPROGRAM\"}}")
                .getString("msg").startsWith("微信 AppId 缺失"));
        // prepayid, sign and partnerid hand the call to the PayReq flow, which wants noncestr too
        assertTrue(pay("startWithholdByMiniProgram", "{\"data\":{" + PAY_FIELDS + "}}").getString("msg").startsWith("参数缺失"));

        // With noncestr appended every field is present, so the PayReq call also reaches the
        // installation check.
        assertEquals(NOT_INSTALLED, pay("startWithholdByPayReq", "{" + PAY_FIELDS + ",\"noncestr\":\"5K8264IL\"}").getString("msg"));
        JSONObject missing = pay("startWithholdByPayReq", "{" + PAY_FIELDS + "}");
        assertFalse(missing.getBooleanValue("success"));
        assertTrue(missing.getString("msg").startsWith("参数缺失"));
    }

    /**
     * Parses args as a JSON array of positional arguments; the reply holds the function's result
     * under "return" and the callbacks it called under "callbacks".
     */
    private JSONObject uts(String function, String args) throws Exception {
        return host.callUts(function, JSONArray.parseArray(args));
    }

    @Test
    public void myApiCallsSuccessOrFailThenComplete() throws Exception {
        // Callback slots are filled with 1 as placeholders; paramA true takes the success path, so
        // exactly two callbacks are recorded, success and then complete, and fail is never called.
        JSONArray ok = uts("myApiByJs", "[{\"paramA\":true,\"success\":1,\"fail\":1,\"complete\":1}]").getJSONArray("callbacks");
        assertEquals(2, ok.size());
        assertEquals("success", ok.getJSONObject(0).getString("name"));
        assertEquals(85, ok.getJSONObject(0).getJSONArray("args").getJSONObject(0).getIntValue("fieldA"));
        assertEquals("complete", ok.getJSONObject(1).getString("name"));

        // paramA false reports the error through fail first, then complete.
        JSONArray failed = uts("myApiByJs", "[{\"paramA\":false,\"fail\":1,\"complete\":1}]").getJSONArray("callbacks");
        JSONObject error = failed.getJSONObject(0).getJSONArray("args").getJSONObject(0);
        assertEquals("fail", failed.getJSONObject(0).getString("name"));
        assertEquals(9010001, error.getIntValue("errCode"));
        assertEquals("custom error mseeage1", error.getString("errMsg"));
        assertEquals("complete", failed.getJSONObject(1).getString("name"));

        // The synchronous variant returns its object directly under "return"; a false argument
        // gives fieldB false.
        assertFalse(uts("myApiSyncByJs", "[false]").getJSONObject("return").getBooleanValue("fieldB"));
    }

    @Test
    public void eventsAndInitReachTheConversionSdk() throws Exception {
        // Empty options still store the app, the activity and a config with autoSendLaunchEvent
        // set on BDConvert's static fields.
        uts("initSdkByJs", "[{}]");
        assertSame(host.app, BDConvert.context);
        assertSame(host.activity, BDConvert.activity);
        assertTrue(BDConvert.config.autoSendLaunchEvent);

        // Eight positional arguments; the amount 19800 and the name 年卡 must both appear in the
        // params of the last reported event.
        uts("purchaseEventByJs", "[\"vip\",\"年卡\",\"sku_1\",1,\"wechat\",\"CNY\",true,19800]");
        org.json.JSONObject last = ConvertReportHelper.EVENTS.get(ConvertReportHelper.EVENTS.size() - 1);
        assertEquals("purchase", last.getString("event"));
        assertEquals(19800, last.getJSONObject("params").getInt("amount"));
        assertEquals("年卡", last.getJSONObject("params").getString("name"));

        uts("stayTimeEventByJs", "[{\"seconds\":30}]");
        last = ConvertReportHelper.EVENTS.get(ConvertReportHelper.EVENTS.size() - 1);
        assertEquals("stay_time", last.getString("event"));
        assertEquals(30, last.getJSONObject("params").getInt("seconds"));
        // With no click id recorded, the getter returns an empty string rather than null.
        assertEquals("", uts("getClickIdByJs", "[]").getString("return"));
    }
}
