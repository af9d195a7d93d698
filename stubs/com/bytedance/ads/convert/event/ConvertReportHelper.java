/*
 * Each report call is turned into one JSON entry by record, which appends it to EVENTS in call
 * order under a lock and never removes it, so a host can read back what was reported.
 */
package com.bytedance.ads.convert.event;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the ad-conversion SDK (not served): each event is recorded as
 * {"event": name, "params": {...}} and logged; nothing is sent anywhere.
 */
public final class ConvertReportHelper {
    public static final List<JSONObject> EVENTS = new ArrayList<>();

    private ConvertReportHelper() {
    }

    public static void onEventV3(String event, JSONObject params) {
        record(event, params);
    }

    public static void onEventRegister(String type, boolean isSuccess) throws JSONException {
        record("register", new JSONObject().put("type", type).put("is_success", isSuccess));
    }

    public static void onEventPurchase(String type, String name, String id, int num,
                                       String payChannel, String currency, boolean isSuccess,
                                       int amount) throws JSONException {
        record("purchase", new JSONObject().put("type", type).put("name", name).put("id", id)
                .put("num", num).put("pay_channel", payChannel).put("currency", currency)
                .put("is_success", isSuccess).put("amount", amount));
    }

    private static synchronized void record(String event, JSONObject params) {
        JSONObject entry = new JSONObject();
        try {
            entry.put("event", event).put("params", params);
        } catch (JSONException ignored) {
        }
        EVENTS.add(entry);
        Log.i("ConvertReportHelper", entry.toString());
    }
}
