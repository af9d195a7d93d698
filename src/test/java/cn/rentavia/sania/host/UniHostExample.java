package cn.rentavia.sania.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

/**
 * Example host run (left out of the normal test run):
 * {@code mvn -q test -Dtest=UniHostExample -Dcalls=examples/calls.jsonl}.
 * Each line of the calls file is {"module", "method", "options"} (and "picked", the file a person
 * picks when the method opens the document picker); the method and its JSON reply are printed.
 * A line {"uts": FUNCTION, "args": [...]} calls a function of the UTS module with positional
 * arguments, as uni-app x does; what it returns and the callbacks it calls are printed.
 * A line {"runWork": NAME} is the host's own: it meets the named job's network and time
 * conditions so that WorkManager runs it, and prints the job's state after the run.
 * A line {"allow": [PERMISSION, ...]} is the person's answer to the permission prompt that the
 * app's JS opens through uni-app: the host grants those permissions and prints what it granted.
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {

    @Rule
    public final UniHost host = new UniHost();

    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls", "examples/calls.jsonl");
        host.controlWorkManager();
        for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
            if (line.isBlank()) {
                continue;
            }
            JSONObject call = JSONObject.parseObject(line);
            if (call.containsKey("uts")) {
                System.out.println(call.getString("uts") + " -> "
                        + host.callUts(call.getString("uts"), call.getJSONArray("args")).toJSONString());
                continue;
            }
            if (call.containsKey("allow")) {
                String[] asked = call.getJSONArray("allow").toArray(new String[0]);
                shadowOf(host.app).grantPermissions(asked);
                System.out.println("allow -> granted " + Arrays.toString(Arrays.stream(asked)
                        .filter(p -> host.app.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED)
                        .toArray()));
                continue;
            }
            if (call.containsKey("runWork")) {
                System.out.println("runWork " + call.getString("runWork") + " -> "
                        + host.runWork(call.getString("runWork")).getState());
                continue;
            }
            String module = call.getString("module");
            String method = call.getString("method");
            JSONObject reply = host.call(module, method,
                    call.containsKey("options") ? call.getJSONObject("options") : new JSONObject(),
                    call.getString("picked"));
            System.out.println(module + "." + method + " -> " + reply.toJSONString());
        }
    }
}
