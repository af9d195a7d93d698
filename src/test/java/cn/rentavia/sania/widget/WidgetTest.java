/*
 * Exercises the plan widget against a PlanBackendProcess built from a token and a plans file that
 * setUp writes fresh for each test. placeWidget saves the token and base URL into PlanDataManager
 * and asks the AppWidgetManager shadow to create the widget, and the fetches this starts finish
 * asynchronously. Tests therefore poll PlanDataManager's cache with UniHost.waitFor before reading
 * anything. rows, shown and tap act as the launcher: they bind the list service, inflate each row,
 * and replay a click by sending the list's template PendingIntent filled in with the row's fill-in
 * intent. The debug-screen helpers find TestActivity's views by their position in its layout.
 */
package cn.rentavia.sania.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import cn.rentavia.sania.VoiceWidgetProvider;
import cn.rentavia.sania.data.PlanDataManager;
import cn.rentavia.sania.debug.TestActivity;
import cn.rentavia.sania.host.PlanBackendProcess;
import cn.rentavia.sania.host.UniHost;

import io.dcloud.feature.uniapp.UniHostActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * The home-screen widget as a launcher hosts it, its config receiver and the debug screen,
 * against the plan backend.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * The same token is given to the backend and saved into PlanDataManager; the debug-screen test
     * types it into the token field as well.
     */
    private static final String TOKEN = "widget-token";
    /**
     * Format of the start and end times written into the plans file, precise to the second.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    @Rule
    public final UniHost host = new UniHost();
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private PlanBackendProcess backend;

    /** Today: one plan already past its end, one not; tomorrow: one more. */
    @Before
    public void setUp() throws Exception {
        // Every time is relative to now, so the split holds whenever the test runs: plan 1 ended a
        // second ago (overdue), plan 2 ends at 23:59:59 today, and plan 3 runs from 09:00 to 18:00
        // tomorrow, giving 2 plans for today and 3 for all.
        LocalDateTime now = LocalDateTime.now();
        String today = now.toLocalDate().atStartOfDay().format(TIME);
        String plans = "[" + plan(1, "早会", today, now.minusSeconds(1).format(TIME))
                + "," + plan(2, "写周报", today, now.toLocalDate().atTime(23, 59, 59).format(TIME))
                + "," + plan(3, "出差", now.plusDays(1).toLocalDate().atTime(9, 0).format(TIME),
                now.plusDays(1).toLocalDate().atTime(18, 0).format(TIME)) + "]";
        // The file sits in a TemporaryFolder, so each test starts from its own copy of the three
        // plans.
        File data = folder.newFile("plans.json");
        Files.write(data.toPath(), plans.getBytes(StandardCharsets.UTF_8));
        backend = new PlanBackendProcess(TOKEN, data.getPath());
    }

    private static String plan(int id, String title, String start, String end) {
        return "{\"planId\":\"" + id + "\",\"title\":\"" + title + "\",\"startTime\":\"" + start
                + "\",\"endTime\":\"" + end + "\",\"completed\":false}";
    }

    @After
    public void tearDown() throws Exception {
        // theDebugScreensSixButtons has already closed the backend by the time this runs, so close
        // runs twice in that test.
        backend.close();
    }

    /**
     * Titles in the widget's local cache for a tab, in cached order; tests poll on these because
     * fetches complete asynchronously.
     */
    private List<String> cachedTitles(String tab) {
        return PlanDataManager.INSTANCE.getPlans(host.app, tab).stream().map(PlanDataManager.Plan::getTitle)
                .collect(Collectors.toList());
    }

    /**
     * True only when the tab has at least one cached plan and every cached plan carries a
     * timestamp no earlier than time; an empty cache counts as not yet fetched, so waitFor keeps
     * polling while a fetch is pending.
     */
    private boolean fetchedSince(String tab, long time) {
        List<PlanDataManager.Plan> plans = PlanDataManager.INSTANCE.getPlans(host.app, tab);
        return !plans.isEmpty() && plans.stream().allMatch(plan -> plan.getTimestamp() >= time);
    }

    /** The launcher binds the widget's list service and reads its rows. */
    private List<RemoteViews> rows() {
        // A fresh service and factory are built on every call, and onDataSetChanged runs first so
        // that the factory reads the current cache, as a launcher does after a data change.
        RemoteViewsService service = Robolectric.buildService(PlanListRemoteViewsService.class).create().get();
        RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(new Intent());
        factory.onDataSetChanged();
        List<RemoteViews> rows = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            rows.add(factory.getViewAt(i));
        }
        return rows;
    }

    private View shown(RemoteViews row) {
        // Inflates the row's RemoteViews into real views with no parent, so their text and colours
        // can be read.
        return row.apply(host.app, null);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * A tap on a view of a list row: the launcher sends the list's template PendingIntent, filled
     * in with the fill-in intent that the row set on that view.
     */
    private void tap(int widgetId, RemoteViews row, int viewId) throws Exception {
        // The template PendingIntent is read from the tag of the list view in the rendered widget.
        View widget = shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widgetId);
        PendingIntent template = (PendingIntent) widget.findViewById(R.id.plan_list_view).getTag();
        // RemoteViews has no public accessor for its actions, so reflection walks mActions for
        // SetOnClickResponse entries; their view id sits in a field of the superclass and their
        // fill-in intent inside mResponse.
        Field actions = RemoteViews.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        for (Object action : (List<?>) actions.get(row)) {
            if (action.getClass().getSimpleName().equals("SetOnClickResponse")) {
                Field id = action.getClass().getSuperclass().getDeclaredField("mViewId");
                id.setAccessible(true);
                Field response = action.getClass().getDeclaredField("mResponse");
                response.setAccessible(true);
                Field fillIn = response.getType().getDeclaredField("mFillIntent");
                fillIn.setAccessible(true);
                // Only the action that targets viewId is sent, and the main looper is idled so the
                // broadcast or activity start it causes is handled before the caller asserts.
                if (id.getInt(action) == viewId) {
                    template.send(host.app, 0, (Intent) fillIn.get(response.get(action)));
                    ShadowLooper.idleMainLooper();
                    return;
                }
            }
        }
        // Reached when the row set no click response on that view.
        throw new AssertionError("no fill-in intent on view " + viewId);
    }

    private int placeWidget() {
        // The token and base URL are saved before createWidget, so the fetch that placing the
        // widget starts can reach the backend.
        PlanDataManager.INSTANCE.saveToken(host.app, TOKEN);
        PlanDataManager.INSTANCE.saveApiBaseUrl(host.app, backend.baseUrl);
        return shadowOf(AppWidgetManager.getInstance(host.app))
                .createWidget(VoiceWidgetProvider.class, R.layout.widget_voice_scrollable);
    }

    @Test
    public void aPlacedWidgetListsTodaysPlansAndSwitchesTabs() throws Exception {
        int widgetId = placeWidget();
        // Waits until both caches hold the seeded counts, 2 for today and 3 for all.
        UniHost.waitFor(() -> cachedTitles("today").size() == 2 && cachedTitles("all").size() == 3);
        List<RemoteViews> rows = rows();
        // Row 0 is 早会, already past its end, so its time is drawn in the overdue colour #DD4425;
        // row 1 ends tonight and keeps #60646C.
        View overdue = shown(rows.get(0));
        assertEquals("早会", text(overdue, R.id.row_title));
        assertEquals(Color.parseColor("#DD4425"), ((TextView) overdue.findViewById(R.id.row_time)).getCurrentTextColor());
        assertEquals(Color.parseColor("#60646C"), ((TextView) shown(rows.get(1)).findViewById(R.id.row_time)).getCurrentTextColor());

        View widget = shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widgetId);
        assertEquals("今天", text(widget, R.id.tab_text));
        // An explicit broadcast to the provider carrying tab "all" switches tabs; after idling,
        // the re-rendered widget shows 全部 and the list service gives all 3 rows.
        host.app.sendBroadcast(new Intent(host.app, VoiceWidgetProvider.class)
                .setAction(VoiceWidgetProvider.ACTION_SWITCH_TAB).putExtra(VoiceWidgetProvider.EXTRA_TAB_TYPE, "all"));
        ShadowLooper.idleMainLooper();
        widget = shadowOf(AppWidgetManager.getInstance(host.app)).getViewFor(widgetId);
        assertEquals("全部", text(widget, R.id.tab_text));
        assertEquals(3, rows().size());
    }

    @Test
    public void tappingARowsCheckboxCompletesThePlanAndTappingTheRowOpensIt() throws Exception {
        int widgetId = placeWidget();
        UniHost.waitFor(() -> cachedTitles("today").size() == 2);
        // Row 1 is 写周报; ticking its checkbox completes it, after which the refetched today cache
        // holds only 早会.
        tap(widgetId, rows().get(1), R.id.row_checkbox);
        UniHost.waitFor(() -> cachedTitles("today").equals(List.of("早会")));
        assertEquals(1, rows().size());

        // Tapping the root of the remaining row opens UniHostActivity with action view_plan_detail
        // and plan_id 1.
        tap(widgetId, rows().get(0), R.id.row_root);
        Intent opened = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UniHostActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("view_plan_detail", opened.getStringExtra("action"));
        assertEquals("1", opened.getStringExtra("plan_id"));
    }

    @Test
    public void theConfigReceiverSavesAndFetchesRefusesAnEmptyTokenAndCachesPushedData() throws Exception {
        // An empty token is refused and nothing is saved, so getToken stays null.
        host.app.sendBroadcast(new Intent(WidgetConfigReceiver.ACTION_UPDATE_CONFIG).setPackage(host.app.getPackageName())
                .putExtra("token", "").putExtra("apiBaseUrl", backend.baseUrl));
        ShadowLooper.idleMainLooper();
        assertNull(PlanDataManager.INSTANCE.getToken(host.app));

        // A non-empty token is saved and starts fetches of both tabs, which the wait below lets
        // finish.
        host.app.sendBroadcast(new Intent(WidgetConfigReceiver.ACTION_UPDATE_CONFIG).setPackage(host.app.getPackageName())
                .putExtra("token", TOKEN).putExtra("apiBaseUrl", backend.baseUrl));
        ShadowLooper.idleMainLooper();
        assertEquals(TOKEN, PlanDataManager.INSTANCE.getToken(host.app));
        UniHost.waitFor(() -> cachedTitles("today").size() == 2 && cachedTitles("all").size() == 3);

        // ACTION_UPDATE_DATA replaces the all cache with the pushed JSON, which uses its own field
        // names (id, timeText, isCompleted), so 3 fetched plans become 1, and it sends an
        // APPWIDGET_UPDATE broadcast.
        host.app.sendBroadcast(new Intent(WidgetConfigReceiver.ACTION_UPDATE_DATA).setPackage(host.app.getPackageName())
                .putExtra("type", "all").putExtra("plansJson",
                        "[{\"id\":\"9\",\"title\":\"推送的\",\"timeText\":\"09:00\",\"isCompleted\":false,\"isOverdue\":false,\"timestamp\":0}]"));
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("推送的"), cachedTitles("all"));
        assertTrue(shadowOf(host.app).getBroadcastIntents().stream().anyMatch(i ->
                AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(i.getAction())));
    }

    /**
     * TestActivity's content view holds a wrapper whose first child is the column of buttons, text
     * fields and info text; a button is matched by the start of its label, such as "1.".
     */
    private static void press(TestActivity screen, String label) {
        ViewGroup column = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        column = (ViewGroup) column.getChildAt(0);
        for (int i = 0; i < column.getChildCount(); i++) {
            View child = column.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().startsWith(label)) {
                child.performClick();
                return;
            }
        }
        throw new AssertionError("no button " + label);
    }

    /**
     * The info text is the second child of that column.
     */
    private static TextView info(TestActivity screen) {
        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        return (TextView) column.getChildAt(1);
    }

    /**
     * By how this test uses them, index 4 is the token field and index 7 the base URL field.
     */
    private static void type(TestActivity screen, int index, String text) {
        ViewGroup column = (ViewGroup) ((ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        ((TextView) column.getChildAt(index)).setText(text);
    }

    @Test
    public void theDebugScreensSixButtons() throws Exception {
        // Button 1 checks the token first and then the base URL, and saves nothing until both are
        // filled in.
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        type(screen, 4, "");
        press(screen, "1.");
        assertEquals("❌ 请输入 Token", info(screen).getText().toString());
        type(screen, 4, TOKEN);
        type(screen, 7, "");
        press(screen, "1.");
        assertEquals("❌ 请输入 API Base URL", info(screen).getText().toString());
        assertNull(PlanDataManager.INSTANCE.getToken(host.app));
        type(screen, 7, backend.baseUrl);
        press(screen, "1.");
        assertEquals(backend.baseUrl, PlanDataManager.INSTANCE.getApiBaseUrl(host.app));

        // Before any widget is placed, button 2 reports that none was found.
        press(screen, "2.");
        assertTrue(info(screen).getText().toString().startsWith("⚠️ 未检测到 Widget"));

        // Button 3 fetches today's plans and lists them: the 2 seeded ones, 早会 among them.
        press(screen, "3.");
        UniHost.waitFor(() -> info(screen).getText().toString().startsWith("✅ 获取到 2 条计划"));
        assertTrue(info(screen).getText().toString().contains("• 早会"));

        // placing the widget fetches both lists again; their caches settle before the pushes below
        long placed = System.currentTimeMillis();
        placeWidget();
        UniHost.waitFor(() -> fetchedSince("today", placed) && fetchedSince("all", placed));
        // refreshed is taken after the placement fetches have settled, so the wait after button 2
        // passes only on caches that this refresh wrote.
        long refreshed = System.currentTimeMillis();
        press(screen, "2.");
        assertTrue(info(screen).getText().toString().startsWith("✅ Widget 已刷新（共 1 个）"));
        UniHost.waitFor(() -> fetchedSince("today", refreshed) && fetchedSince("all", refreshed));
        // each push below refreshes the widget too, which fetches both lists again; with the
        // backend stopped those fetches fail and leave the pushed cache as it is
        backend.close();

        // After idling, the today cache holds exactly the three test items that button 5 pushed.
        press(screen, "5.");
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("测试待办事项 1", "测试待办事项 2", "测试待办事项 3"), cachedTitles("today"));

        // Button 4 reports that it pushed 3 items to the widget.
        press(screen, "4.");
        ShadowLooper.idleMainLooper();
        assertTrue(info(screen).getText().toString().startsWith("✅ 已推送 3 条数据到 Widget"));

        // Button 6 clears the saved token and base URL to empty strings rather than null.
        press(screen, "6.");
        assertEquals("", PlanDataManager.INSTANCE.getToken(host.app));
        assertEquals("", PlanDataManager.INSTANCE.getApiBaseUrl(host.app));
    }
}
