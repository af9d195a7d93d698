/*
 * Moves a Gregorian date-time forward by one lunar month or one lunar year through hutool's
 * ChineseDate and LunarInfo. It then converts back while keeping the original time of day, and it
 * can also render a date as lunar text.
 */
package cn.zenvirex.dailyschedule.schedulelib.scheduler;

import cn.hutool.core.date.ChineseDate;
import cn.hutool.core.date.chinese.LunarInfo;

import java.time.LocalDateTime;

/** 农历推进（月/年粒度），处理闰月与月份天数差异。 */
public final class LunarUtil {

    private LunarUtil() {}

    /** 按农历月粒度推进 {@code current}，时间部分与 {@code current} 保持一致。 */
    public static LocalDateTime nextLunarMonth(LocalDateTime current) {
        ChineseDate next = calcNextMonth(new ChineseDate(current.toLocalDate()));
        return toLocalDateTime(next, current);
    }

    /** 按农历年粒度推进 {@code current}，时间部分与 {@code current} 保持一致。 */
    public static LocalDateTime nextLunarYear(LocalDateTime current) {
        ChineseDate next = calcNextYear(new ChineseDate(current.toLocalDate()));
        return toLocalDateTime(next, current);
    }

    /** 将 {@code dateTime} 对应的公历日期转换为农历文本（年份为数字）。 */
    public static String formatLunar(LocalDateTime dateTime) {
        ChineseDate cd = new ChineseDate(dateTime.toLocalDate());
        String leap = cd.isLeapMonth() ? "闰" : "";
        return cd.getChineseYear() + "年" + leap + cd.getChineseMonth() + cd.getChineseDay();
    }

    private static ChineseDate calcNextMonth(ChineseDate cd) {
        int year = cd.getChineseYear();
        int month = cd.getMonth();
        int day = cd.getDay();
        boolean leap = cd.isLeapMonth();

        int leapMonth = LunarInfo.leapMonth(cd.getChineseYear());
        boolean nextLeap;
        int nextMonth;

        // Example: if the year's leap month is 4 and the date is in the regular 4th month, the
        // next month is leap 4; from leap 4 the else branch moves on to month 5.
        if (month == leapMonth && !leap) {
            // 当前月之后紧跟同号闰月：推进到该闰月。
            nextMonth = month;
            nextLeap = true;
        } else {
            nextMonth = month;
            nextLeap = false;
            nextMonth++;
        }

        if (nextMonth == 13) {
            nextMonth = 1;
            year++;
        }

        // The day is clamped rather than rolled over: day 30 moving into a 29-day month becomes
        // day 29.
        int monthDays = LunarInfo.monthDays(year, nextMonth);
        if (day > monthDays) {
            day = monthDays;
        }

        return new ChineseDate(year, nextMonth, day, nextLeap);
    }

    private static ChineseDate calcNextYear(ChineseDate cd) {
        int year = cd.getChineseYear();
        int month = cd.getMonth();
        int day = cd.getDay();

        // Unlike calcNextMonth, this never clamps. If the target month is shorter than the day,
        // whole years are skipped until one whose month is long enough, so day 30 is kept.
        year++;

        int monthDays = LunarInfo.monthDays(year, month);
        while (day > monthDays) {
            year++;
            monthDays = LunarInfo.monthDays(year, month);
        }

        return new ChineseDate(year, month, day);
    }

    private static LocalDateTime toLocalDateTime(ChineseDate cd, LocalDateTime timeSource) {
        // getGregorianMonthBase1 gives the 1-based month that LocalDateTime.of expects; hour,
        // minute, second and nano are copied from timeSource.
        return LocalDateTime.of(
                cd.getGregorianYear(),
                cd.getGregorianMonthBase1(),
                cd.getGregorianDay(),
                timeSource.getHour(),
                timeSource.getMinute(),
                timeSource.getSecond(),
                timeSource.getNano()
        );
    }
}
