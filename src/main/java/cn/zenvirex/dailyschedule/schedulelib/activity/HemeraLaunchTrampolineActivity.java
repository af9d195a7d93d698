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
        Intent src = getIntent();
        String callbackRoute = src != null
                ? src.getStringExtra("extra_callback_route")
                : null;
        long scheduleId = src != null
                ? src.getLongExtra("extra_schedule_id", -1L)
                : -1L;
        String scheduleTitle = src != null
                ? src.getStringExtra("extra_schedule_title")
                : null;
        // A null launch intent gives a null route, schedule id -1 and a null title, and these are
        // passed to the helper unchanged.
        HemeraLaunchHelper.openHostAppFromReminder(this, callbackRoute, scheduleId, scheduleTitle);
        // Finishes at once so this activity does not stay open.
        finish();
    }
}
