/*
 * Each process the host creates, main or sub-process, gets the reminder sound runtime installed
 * through SaniaHemeraRuntime.ensureInitialized, which does nothing on later calls.
 */
package cn.rentavia.sania.hemera;

import android.app.Application;

import io.dcloud.feature.uniapp.UniAppHookProxy;

/**
 * 在 uni-app 主进程/子进程创建时安装 remind-core 运行时。
 */
public final class HemeraAppProxy implements UniAppHookProxy {

    @Override
    public void onCreate(Application application) {
        SaniaHemeraRuntime.ensureInitialized(application);
    }

    @Override
    public void onSubProcessCreate(Application application) {
        SaniaHemeraRuntime.ensureInitialized(application);
    }
}
