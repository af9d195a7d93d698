package cn.rentavia.sania.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.provider.CalendarContract;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import cn.rentavia.sania.hemera.HemeraAppProxy;
import cn.zenvirex.dailyschedule.schedulelib.data.repository.ScheduleEventLogRepository;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEventLogEntity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import device.AndroidKeyStoreStandIn;
import device.CalendarProviderStandIn;

import io.dcloud.feature.uniapp.UniHostActivity;
import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.uniapp.IUniError;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;
import io.dcloud.uts.UTSObject;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import uts.sdk.modules.sanerutsRangersApp.AppHookProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * The uni-app host's part under Robolectric: runs the plug-in's hook at app creation, holds one
 * SDK instance around the launcher activity, creates modules by name, calls their
 * {@code @UniJSMethod}s as the bridge does and waits for the reply. Like uni-app it forwards
 * permission results (the person allows) and activity results (the picked document) to the module.
 *
 * <p>Used as a JUnit rule. Robolectric gives each test a new application but keeps static fields,
 * so after a test the process-wide singletons are dropped, as a new process would have them.
 */
public final class UniHost extends ExternalResource {

    private static final Map<String, String> MODULES = Map.of(
            "HemeraModule", "cn.rentavia.sania.hemera.HemeraModule",
            "WeChatPayModule", "cn.rentavia.sania.pay.WeChatPayModule");

    public Application app;
    public Activity activity;
    private UniSDKInstance instance;
    private final Map<String, UniModule> modules = new HashMap<>();
    private ShadowActivity.PermissionsRequest answeredRequest;

    @Override
    protected void before() {
        app = RuntimeEnvironment.getApplication();
        // Process start: Android creates the manifest's content providers (Robolectric does not).
        try {
            for (ProviderInfo provider : app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(
                        Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // the device's key store, which Robolectric lacks
        AndroidKeyStoreStandIn.install();
        // and its calendar provider, holding one calendar the app may write
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
        ContentValues calendar = new ContentValues();
        calendar.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, CalendarContract.Calendars.CAL_ACCESS_OWNER);
        app.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, calendar);
        // uni-app runs the plug-in's registered hooksClass when the app is created.
        new HemeraAppProxy().onCreate(app);
        // Robolectric's media player must be told about each source; every source is a 1 s sound.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        Robolectric.setupContentProvider(HostDocumentsProvider.class, HostDocumentsProvider.AUTHORITY);
        activity = Robolectric.setupActivity(UniHostActivity.class);
        instance = new UniSDKInstance(activity);
        // uni-app x: the UTS module's hook at app creation, and the handles UTSAndroid hands out
        new AppHookProxy().onCreate(app);
        UTSAndroid.attach(app, activity);
    }

    @Override
    protected void after() {
        try {
            // Work still queued on the modules' and WorkManager's threads ends with the process.
            for (UniModule module : modules.values()) {
                for (Field field : module.getClass().getDeclaredFields()) {
                    if (ExecutorService.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        awaitShutdown((ExecutorService) field.get(module));
                    }
                }
            }
            Object workExecutor = WorkManagerImpl.getInstance(app).getConfiguration().getExecutor();
            if (workExecutor instanceof ExecutorService) {
                awaitShutdown((ExecutorService) workExecutor);
            }
            Object db = staticField("cn.zenvirex.dailyschedule.schedulelib.data.AppDatabase", "instance", null);
            if (db != null) {
                ((androidx.room.RoomDatabase) db).close();
            }
            staticField("cn.rentavia.sania.hemera.SaniaHemeraRuntime", "installed", false);
            staticField("cn.zenvirex.dailyschedule.schedulelib.notification.RemindSounds", "config", null);
            staticField("cn.zenvirex.dailyschedule.schedulelib.preferences.RemindPreferencesStore", "instance", null);
            staticField("cn.zenvirex.dailyschedule.schedulelib.preferences.PriorityRemindProfileStore", "instance", null);
            staticField("cn.zenvirex.dailyschedule.schedulelib.preferences.RemindPreferencesDataStore", "instance", null);
            staticField("androidx.work.impl.WorkManagerImpl", "sDelegatedInstance", null);
            staticField("androidx.work.impl.WorkManagerImpl", "sDefaultInstance", null);
            staticField("androidx.startup.AppInitializer", "sInstance", null);
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void awaitShutdown(ExecutorService executor) throws InterruptedException {
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
    }

    /** Sets a static field and returns its old value. */
    private static Object staticField(String className, String name, Object value) throws ReflectiveOperationException {
        Field field = Class.forName(className).getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, value);
        return old;
    }

    /**
     * Lets the host meet WorkManager's conditions (network, period) for a job: WorkManager's test
     * driver takes over scheduling, and work runs on a thread of its own.
     */
    public void controlWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build());
    }

    /** Meets the conditions of the named unique job, waits for the run to end and returns its state. */
    public WorkInfo runWork(String uniqueName) throws Exception {
        WorkInfo before = workInfo(uniqueName);
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        if (before.getNextScheduleTimeMillis() > System.currentTimeMillis()) {
            driver.setPeriodDelayMet(before.getId());
        }
        driver.setAllConstraintsMet(before.getId());
        long deadline = System.currentTimeMillis() + 20_000;
        while (true) {
            WorkInfo now = workInfo(uniqueName);
            boolean ran = now.getNextScheduleTimeMillis() != before.getNextScheduleTimeMillis()
                    || now.getRunAttemptCount() != before.getRunAttemptCount() || now.getState().isFinished();
            if (ran && now.getState() != WorkInfo.State.RUNNING) {
                return now;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(uniqueName + " did not run");
            }
            Thread.sleep(20);
        }
    }

    public WorkInfo workInfo(String uniqueName) throws Exception {
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(uniqueName).get().get(0);
    }

    /** Room refuses the main thread, as on a device: a query from a test runs on a thread of its own. */
    public static <T> T offMain(Callable<T> query) throws Exception {
        FutureTask<T> task = new FutureTask<>(query);
        new Thread(task, "test-query").start();
        return task.get();
    }

    /** The event log's rows of one type, oldest first. */
    public List<ScheduleEventLogEntity> eventLogs(String type) throws Exception {
        return offMain(() -> ScheduleEventLogRepository.from(app).queryAllSync()).stream()
                .filter(e -> type.equals(e.eventType)).collect(Collectors.toList());
    }

    /** Runs the main looper until the condition holds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.call()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
        }
    }

    public UniModule module(String name) {
        return modules.computeIfAbsent(name, n -> {
            try {
                UniModule module = (UniModule) Class.forName(MODULES.get(n)).getDeclaredConstructor().newInstance();
                module.mUniSDKInstance = instance;
                return module;
            } catch (ReflectiveOperationException | NullPointerException e) {
                throw new IllegalArgumentException("unknown module " + n, e);
            }
        });
    }

    /**
     * Calls a UTS module function (the ...ByJs functions) with positional JS arguments, as
     * uni-app x does: JS objects become the parameter's type, and each callback key of an options
     * object becomes a UTSCallback. Returns {"return": value, "callbacks": [{"name", "args"}]}.
     */
    public JSONObject callUts(String function, JSONArray args) throws Exception {
        JSONArray callbacks = new JSONArray();
        for (Method m : Class.forName("uts.sdk.modules.sanerutsRangersApp.IndexKt").getMethods()) {
            if (!m.getName().equals(function) || m.getParameterCount() != args.size()) {
                continue;
            }
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toUts(args.get(i), m.getParameterTypes()[i], callbacks);
            }
            JSONObject result = new JSONObject();
            result.put("return", describe(m.invoke(null, values)));
            result.put("callbacks", callbacks);
            return result;
        }
        throw new IllegalArgumentException("no UTS function " + function + "/" + args.size());
    }

    private static Object toUts(Object arg, Class<?> type, JSONArray callbacks) throws Exception {
        if (type == org.json.JSONObject.class) {
            return new org.json.JSONObject(((JSONObject) arg).toJSONString());
        }
        if (UTSJSONObject.class.isAssignableFrom(type)) {
            Object options = type.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> field : ((JSONObject) arg).entrySet()) {
                Method setter = findSetter(type, field.getKey());
                if (setter.getParameterTypes()[0] == UTSCallback.class) {
                    String name = field.getKey();
                    setter.invoke(options, new UTSCallback() {
                        @Override
                        public Object invoke(Object... results) {
                            JSONObject call = new JSONObject();
                            call.put("name", name);
                            JSONArray described = new JSONArray();
                            for (Object r : results) {
                                described.add(describe(r));
                            }
                            call.put("args", described);
                            callbacks.add(call);
                            return null;
                        }
                    });
                } else {
                    setter.invoke(options, field.getValue());
                }
            }
            return options;
        }
        if (type == int.class) {
            return ((Number) arg).intValue();
        }
        return arg;
    }

    private static Method findSetter(Class<?> type, String key) {
        String name = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == 1) {
                return m;
            }
        }
        throw new IllegalArgumentException("no option " + key);
    }

    /** A UTS value as JS sees it: errors by their fields, objects by their properties. */
    private static Object describe(Object value) {
        if (value instanceof IUniError) {
            IUniError error = (IUniError) value;
            JSONObject json = new JSONObject();
            json.put("errSubject", error.getErrSubject());
            json.put("errCode", error.getErrCode());
            json.put("errMsg", error.getErrMsg());
            return json;
        }
        if (value instanceof UTSObject) {
            return JSON.toJSON(value);
        }
        return value;
    }

    public JSONObject call(String module, String method, String optionsJson) {
        return call(module, method, JSONObject.parseObject(optionsJson), null);
    }

    /**
     * @param picked the file a person picks if the method opens the document picker
     */
    public JSONObject call(String moduleName, String method, JSONObject options, String picked) {
        UniModule module = module(moduleName);
        AtomicReference<Object> reply = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        UniJSCallback callback = data -> {
            reply.set(data);
            done.countDown();
        };
        try {
            Method m = module.getClass().getMethod(method, JSONObject.class, UniJSCallback.class);
            if (m.getAnnotation(UniJSMethod.class) == null) {
                throw new IllegalArgumentException(method + " is not a JS method");
            }
            m.invoke(module, options, callback);
            long deadline = System.currentTimeMillis() + 20_000;
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper();
                answerPermissionPrompt(module);
                answerActivityForResult(module, picked);
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError(method + " did not reply");
                }
            }
        } catch (ReflectiveOperationException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
        Object data = reply.get();
        return data instanceof JSONObject ? (JSONObject) data : JSONObject.parseObject(String.valueOf(data));
    }

    private void answerPermissionPrompt(UniModule module) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answeredRequest) {
            return;
        }
        answeredRequest = request;
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        module.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    private void answerActivityForResult(UniModule module, String picked) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        if (started == null) {
            return;
        }
        if (Intent.ACTION_OPEN_DOCUMENT.equals(started.intent.getAction()) && picked != null) {
            Intent result = new Intent().setData(HostDocumentsProvider.uriOf(picked))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            module.onActivityResult(started.requestCode, Activity.RESULT_OK, result);
        } else {
            module.onActivityResult(started.requestCode, Activity.RESULT_CANCELED, null);
        }
    }
}
