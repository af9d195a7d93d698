/*
 * Exercises the module's schedule calls through the UniHost rule, which creates HemeraModule by
 * name, invokes a JS method with parsed options and blocks until the module replies with JSON
 * whose code is 0 on success. The first test runs one schedule through tag lookup, creation with
 * reminders, reading back and deletion. The second test checks that two schedules given identical
 * reminders without ids each keep all of their own.
 */
package cn.rentavia.sania.hemera;

import static org.junit.Assert.assertEquals;

import cn.rentavia.sania.host.UniHost;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HemeraModuleScheduleTest {

    /**
     * The rule builds a fresh app, activity and SDK instance before each test, and after each test
     * it closes the database and resets static singletons, so no rows carry over between tests.
     */
    @Rule
    public final UniHost host = new UniHost();

    /**
     * The host caches one module instance per name, so every call in a test reaches the same
     * module.
     */
    private JSONObject call(String method, String options) {
        return host.call("HemeraModule", method, options);
    }

    @Test
    public void createGetDeleteScheduleWithRemindersAndTag() {
        JSONObject tag = call("saveTag", "{\"tagName\":\"工作\",\"color\":\"#E6F1DE\"}");
        assertEquals(0, tag.getIntValue("code"));
        long tagId = tag.getJSONObject("data").getLongValue("tagId");

        // Starts one hour ahead (3,600,000 ms) and ends 30 minutes later (1,800,000 ms).
        long start = System.currentTimeMillis() + 3_600_000L;
        JSONObject created = call("createSchedule", "{\"title\":\"周会\",\"startTime\":" + start
                + ",\"endTime\":" + (start + 1_800_000L) + ",\"priority\":1,\"tagIds\":[" + tagId + "],"
                + "\"reminders\":[{\"anchor\":\"START\",\"advanceSeconds\":600},{\"anchor\":\"END\",\"advanceSeconds\":0}]}");
        // The whole reply is the failure message, so an error code comes with its reason.
        assertEquals(created.toJSONString(), 0, created.getIntValue("code"));
        long id = created.getJSONObject("data").getLongValue("scheduleId");

        JSONObject got = call("getSchedule", "{\"id\":" + id + "}").getJSONObject("data");
        assertEquals("周会", got.getString("title"));
        assertEquals(2, got.getJSONArray("reminders").size());
        assertEquals(1, got.getJSONArray("tags").size());
        assertEquals("工作", got.getJSONArray("tags").getJSONObject(0).getString("tagName"));

        assertEquals(0, call("deleteSchedule", "{\"id\":" + id + "}").getIntValue("code"));
        JSONObject gone = call("getSchedule", "{\"id\":" + id + "}");
        // A missing schedule is reported as code 1 with a message, not as empty data.
        assertEquals(1, gone.getIntValue("code"));
        assertEquals("schedule not found", gone.getString("msg"));
    }

    @Test
    public void idLessRemindersOfTwoSchedulesKeepTheirOwn() {
        StringBuilder reminders = new StringBuilder("[{\"anchor\":\"START\",\"advanceSeconds\":0}");
        for (int i = 1; i < 100; i++) {
            reminders.append(",{\"anchor\":\"START\",\"advanceSeconds\":").append(i).append('}');
        }
        String fields = ",\"startTime\":" + (System.currentTimeMillis() + 3_600_000L) + ",\"reminders\":" + reminders + "]}";
        // Both schedules get the same id-less reminder list, so each must still report all 100
        // afterwards.
        long first = call("createSchedule", "{\"title\":\"甲\"" + fields).getJSONObject("data").getLongValue("scheduleId");
        long second = call("createSchedule", "{\"title\":\"乙\"" + fields).getJSONObject("data").getLongValue("scheduleId");
        assertEquals(100, call("getSchedule", "{\"id\":" + first + "}").getJSONObject("data").getJSONArray("reminders").size());
        assertEquals(100, call("getSchedule", "{\"id\":" + second + "}").getJSONObject("data").getJSONArray("reminders").size());
    }
}
