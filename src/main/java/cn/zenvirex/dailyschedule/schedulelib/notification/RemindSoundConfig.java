package cn.zenvirex.dailyschedule.schedulelib.notification;

import android.net.Uri;

/**
 * 日程库音频配置接口。由上层 App 实现并通过 {@link RemindSounds#install(RemindSoundConfig)} 注入。
 * 日程库通过此接口获取默认音频资源（短内容音 + 循环铃声），不直接依赖上层资源文件。
 */
public interface RemindSoundConfig {

    /** 内容提醒默认短内容音 */
    Uri shortNotificationSound();

    /** 默认循环铃声 */
    Uri longAlarmSound();
}
