/*
 * Maps a priority number to display text. The values 0, 1 and 3 have fixed labels; any other
 * value, such as 2, becomes the prefix followed by "2".
 */
package cn.zenvirex.dailyschedule.schedulelib.domain.constant;

/** 日程优先级的显示标签 */
public final class SchedulePriority {

    private SchedulePriority() {
    }

    public static String displayLabel(int priority) {
        switch (priority) {
            case 0:
                return "普通";
            case 1:
                return "重要";
            case 3:
                return "低";
            default:
                return "优先级 " + priority;
        }
    }
}
