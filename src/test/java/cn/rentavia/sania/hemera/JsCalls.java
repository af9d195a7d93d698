package cn.rentavia.sania.hemera;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Calls a module's {@code @UniJSMethod} the way the uni-app bridge does, and waits for its reply.
 */
public final class JsCalls {

    private JsCalls() {
    }

    public static JSONObject call(UniModule module, String method, JSONObject options) {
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
            // The main looper is run while waiting, so work the module posts to it can finish.
            while (!done.await(20, TimeUnit.MILLISECONDS)) {
                ShadowLooper.idleMainLooper();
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

    public static JSONObject call(UniModule module, String method, String optionsJson) {
        return call(module, method, JSONObject.parseObject(optionsJson));
    }
}
