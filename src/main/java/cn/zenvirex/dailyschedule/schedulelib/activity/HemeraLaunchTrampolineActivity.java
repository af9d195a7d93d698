/*
 * Forwards a reminder launch to the host app and then closes itself. It copies the route, schedule
 * id and title extras from its intent into HemeraLaunchHelper.openHostAppFromReminder.
 */
package cn.zenvirex.dailyschedule.schedulelib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.zenvirex.dailyschedule.schedulelib.launch.HemeraLaunchHelper;

/**
 * 提醒冷启动转发
 */
public final class HemeraLaunchTrampolineActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each extra falls back when the intent is null: the strings become null and the id
        // becomes -1.
        Intent src = getIntent();
        String callbackRoute = src != null
                ? src.getStringExtra(HemeraLaunchHelper.EXTRA_CALLBACK_ROUTE)
                : null;
        long scheduleId = src != null
                ? src.getLongExtra(HemeraLaunchHelper.EXTRA_SCHEDULE_ID, -1L)
                : -1L;
        String scheduleTitle = src != null
                ? src.getStringExtra(HemeraLaunchHelper.EXTRA_SCHEDULE_TITLE)
                : null;
        HemeraLaunchHelper.openHostAppFromReminder(this, callbackRoute, scheduleId, scheduleTitle);
        // Finishing straight after the hand-off means this activity never leaves a screen of its
        // own behind.
        finish();
    }
}
