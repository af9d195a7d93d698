/*
 * Room type converters that store date-times, zone IDs and two enums as text columns and read them
 * back. Writes map null to null, and so do the date-time and zone readers. The enum readers never
 * throw on bad input and fall back to a default or null instead.
 */
package cn.zenvirex.dailyschedule.schedulelib.data.converter;

import androidx.room.TypeConverter;

import cn.zenvirex.dailyschedule.schedulelib.domain.constant.CustomLongPlayStyle;
import cn.zenvirex.dailyschedule.schedulelib.domain.constant.RemindAnchor;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

public class RoomTypeConverters {

    /**
     * ISO form with no offset or zone, so the stored text names a wall-clock time only.
     */
    private static final DateTimeFormatter LOCAL_DATE_TIME_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

    @TypeConverter
    public static String localDateTimeToString(LocalDateTime value) {
        return value == null ? null : value.format(LOCAL_DATE_TIME_FORMAT);
    }

    @TypeConverter
    public static LocalDateTime stringToLocalDateTime(String value) {
        // Text not in ISO local form makes parse throw DateTimeParseException; unlike the enum
        // readers there is no fallback here.
        return value == null ? null : LocalDateTime.parse(value, LOCAL_DATE_TIME_FORMAT);
    }

    @TypeConverter
    public static String zoneIdToString(ZoneId value) {
        return value == null ? null : value.getId();
    }

    @TypeConverter
    public static ZoneId stringToZoneId(String value) {
        // ZoneId.of throws on an unknown or malformed ID.
        return value == null ? null : ZoneId.of(value);
    }

    @TypeConverter
    public static String remindAnchorToString(RemindAnchor value) {
        return value == null ? null : value.name();
    }

    @TypeConverter
    public static RemindAnchor stringToRemindAnchor(String value) {
        // Null and any unknown name both read as START, so a row never yields a null anchor.
        if (value == null) return RemindAnchor.START;
        try {
            return RemindAnchor.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return RemindAnchor.START;
        }
    }

    @TypeConverter
    public static String customLongPlayStyleToString(CustomLongPlayStyle value) {
        return value == null ? null : value.name();
    }

    @TypeConverter
    public static CustomLongPlayStyle stringToCustomLongPlayStyle(String value) {
        // Unlike the anchor reader, null, empty or unknown names read as null rather than a
        // default.
        if (value == null || value.isEmpty()) return null;
        try {
            return CustomLongPlayStyle.valueOf(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
