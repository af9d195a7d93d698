/*
 * Declares an empty final class with no fields or methods.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification;

public final class RemindNotifications$$ExternalSyntheticBackport0 {
}
