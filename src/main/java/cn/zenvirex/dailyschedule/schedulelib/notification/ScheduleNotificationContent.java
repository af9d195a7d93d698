/*
 * Builds the display data for a schedule reminder notification from a schedule and its tags,
 * carries it across an Intent as extras, and renders it into a collapsed and an expanded
 * RemoteViews. Instances come from from() or legacyPlainText(). putToIntent writes each field
 * under its EXTRA_ key, and fromIntent reads them back, trimming blank strings to null and filling
 * in defaults. The collapsed view uses titleOnly, the first tag, the extra tag count and the
 * suffix. The expanded view uses the full tag chip list, the remark and the location. Tag color
 * strings are parsed to ints and then mapped onto one of a fixed set of chip background drawables.
 */
package cn.zenvirex.dailyschedule.schedulelib.notification;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cn.zenvirex.dailyschedule.schedulelib.R;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.ScheduleEntity;
import cn.zenvirex.dailyschedule.schedulelib.domain.entity.TagEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知栏展示数据：
 * - 折叠态：标题 + 单个日程标签/正文；
 * - 展开态：标题 + 多标签 + 备注 + 地点。
 */
public final class ScheduleNotificationContent {

    /**
     * Intent extra keys shared by putToIntent and fromIntent; a field only survives the round trip
     * if both sides use the same key.
     */
    static final String EXTRA_TITLE = "extra_schedule_ntf_title";
    static final String EXTRA_TITLE_ONLY = "extra_schedule_ntf_title_only";
    static final String EXTRA_PLAIN_TEXT = "extra_schedule_ntf_plain_text";
    static final String EXTRA_TAG_NAME = "extra_schedule_ntf_tag_name";
    static final String EXTRA_TAG_COLOR = "extra_schedule_ntf_tag_color";
    static final String EXTRA_EXTRA_TAG_COUNT = "extra_schedule_ntf_extra_tag_count";
    static final String EXTRA_SUFFIX_TEXT = "extra_schedule_ntf_suffix_text";
    static final String EXTRA_REMARK_TEXT = "extra_schedule_ntf_remark_text";
    static final String EXTRA_LOCATION_TEXT = "extra_schedule_ntf_location_text";
    static final String EXTRA_EXPANDED_TAG_NAMES = "extra_schedule_ntf_expanded_tag_names";
    static final String EXTRA_EXPANDED_TAG_COLORS = "extra_schedule_ntf_expanded_tag_colors";

    /**
     * Fallback for missing or unparsable tag colors; it is also the drawable chosen in
     * resolveTagChipDrawable for any color outside its known set.
     */
    private static final int DEFAULT_TAG_COLOR = 0xFFE6F1DE;
    /**
     * Text color applied to every chip, both the collapsed single chip and each expanded chip.
     */
    private static final int TAG_TEXT_COLOR = 0xDE000000;
    /**
     * When there are more expanded tags than this, only MAX-1 chips are shown and a "+N" view
     * takes the last slot. For example, 8 tags show 5 chips plus "+3". It must equal the length of
     * EXPANDED_TAG_CHIP_VIEW_IDS, because the binding loop indexes both the same way.
     */
    private static final int MAX_EXPANDED_TAG_CHIPS = 6;

    /**
     * Chip slot views in the expanded layout, in display order; slot i shows expandedTags[i].
     */
    private static final int[] EXPANDED_TAG_CHIP_VIEW_IDS = {
            R.id.schedule_notification_tag_chip_0,
            R.id.schedule_notification_tag_chip_1,
            R.id.schedule_notification_tag_chip_2,
            R.id.schedule_notification_tag_chip_3,
            R.id.schedule_notification_tag_chip_4,
            R.id.schedule_notification_tag_chip_5
    };

    public final String title;
    /**
     * When true, the collapsed view hides its whole body and plainText is empty.
     */
    public final boolean titleOnly;
    /**
     * Single-line form of the body: the collapsed chip text and the suffix joined by a space.
     */
    public final String plainText;
    public final String firstTagName;
    public final int firstTagColor;
    public final int extraTagCount;
    /**
     * Remark if present, otherwise location; shown beside the tag in the collapsed view.
     */
    public final String suffixText;
    public final String remarkText;
    public final String locationText;
    /**
     * Never null: each construction path passes TagChip.EMPTY or a built array, and the
     * constructor is private.
     */
    public final TagChip[] expandedTags;

    private ScheduleNotificationContent(
            String title,
            boolean titleOnly,
            String plainText,
            String firstTagName,
            int firstTagColor,
            int extraTagCount,
            String suffixText,
            String remarkText,
            String locationText,
            TagChip[] expandedTags
    ) {
        this.title = title;
        this.titleOnly = titleOnly;
        this.plainText = plainText;
        this.firstTagName = firstTagName;
        this.firstTagColor = firstTagColor;
        this.extraTagCount = extraTagCount;
        this.suffixText = suffixText;
        this.remarkText = remarkText;
        this.locationText = locationText;
        this.expandedTags = expandedTags;
    }

    /**
     * Wraps an already-formatted body string without tags or location. An empty string makes the
     * content title-only. Otherwise the same text becomes both suffix and remark, so the collapsed
     * and expanded views both show it.
     */
    @NonNull
    public static ScheduleNotificationContent legacyPlainText(@NonNull String title, @NonNull String plainText) {
        return new ScheduleNotificationContent(
                title,
                plainText.isEmpty(),
                plainText,
                null,
                DEFAULT_TAG_COLOR,
                0,
                plainText.isEmpty() ? null : plainText,
                plainText.isEmpty() ? null : plainText,
                null,
                TagChip.EMPTY
        );
    }

    /**
     * A null schedule or a blank title gives the fixed fallback title. Trace: tags " Work " and
     * "Home", no remark, location "Room 3" gives tagName "Work", extraCount 1, suffix "Room 3" and
     * plainText "Work +1 Room 3".
     */
    @NonNull
    public static ScheduleNotificationContent from(@Nullable ScheduleEntity schedule, @NonNull List<TagEntity> tags) {
        String displayTitle = schedule != null && schedule.title != null && !schedule.title.isEmpty()
                ? schedule.title
                : "日程提醒";
        TagEntity firstTag = tags.isEmpty() ? null : tags.get(0);
        // Counts every tag after the first, including ones with blank names, which
        // buildExpandedTags drops, so this count can exceed expandedTags.length - 1.
        int extraCount = Math.max(0, tags.size() - 1);
        String remarkRaw = schedule != null ? trimToNull(schedule.remark) : null;
        String locationRaw = schedule != null ? trimToNull(schedule.location) : null;
        // Remark wins over location for the single collapsed suffix.
        String suffixRaw = remarkRaw != null ? remarkRaw : locationRaw;
        TagChip[] expandedTags = buildExpandedTags(tags);
        // Only the first tag is checked; if its name is blank, the collapsed view shows no chip
        // even when later tags have names.
        boolean hasTag = firstTag != null && firstTag.tagName != null && !firstTag.tagName.trim().isEmpty();
        // Title-only ignores later tags: it depends solely on the first tag, the remark and the
        // location.
        boolean titleOnly = !hasTag && remarkRaw == null && locationRaw == null;
        String tagName = hasTag ? firstTag.tagName.trim() : null;
        int tagColor = hasTag ? parseTagColor(firstTag.color) : DEFAULT_TAG_COLOR;

        String plainText = buildPlainText(tagName, extraCount, suffixRaw, titleOnly);
        return new ScheduleNotificationContent(
                displayTitle,
                titleOnly,
                plainText,
                tagName,
                tagColor,
                extraCount,
                suffixRaw,
                remarkRaw,
                locationRaw,
                expandedTags
        );
    }

    /**
     * Null strings are left out rather than written, so fromIntent sees them as absent. Expanded
     * tags go out as two parallel arrays of equal length, and only when non-empty.
     */
    public void putToIntent(@NonNull Intent intent) {
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TITLE_ONLY, titleOnly);
        intent.putExtra(EXTRA_PLAIN_TEXT, plainText);
        if (firstTagName != null) {
            intent.putExtra(EXTRA_TAG_NAME, firstTagName);
        }
        intent.putExtra(EXTRA_TAG_COLOR, firstTagColor);
        intent.putExtra(EXTRA_EXTRA_TAG_COUNT, extraTagCount);
        if (suffixText != null) {
            intent.putExtra(EXTRA_SUFFIX_TEXT, suffixText);
        }
        if (remarkText != null) {
            intent.putExtra(EXTRA_REMARK_TEXT, remarkText);
        }
        if (locationText != null) {
            intent.putExtra(EXTRA_LOCATION_TEXT, locationText);
        }
        if (expandedTags.length > 0) {
            String[] names = new String[expandedTags.length];
            int[] colors = new int[expandedTags.length];
            for (int i = 0; i < expandedTags.length; i++) {
                names[i] = expandedTags[i].name;
                colors[i] = expandedTags[i].color;
            }
            intent.putExtra(EXTRA_EXPANDED_TAG_NAMES, names);
            intent.putExtra(EXTRA_EXPANDED_TAG_COLORS, colors);
        }
    }

    /**
     * Returns null when the title extra is missing or null, so callers can tell an Intent that
     * carries no content. titleOnly is read as stored, not recomputed, and defaults to false.
     */
    @Nullable
    public static ScheduleNotificationContent fromIntent(@NonNull Intent intent) {
        if (!intent.hasExtra(EXTRA_TITLE)) {
            return null;
        }
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title == null) {
            return null;
        }
        boolean titleOnly = intent.getBooleanExtra(EXTRA_TITLE_ONLY, false);
        String plainText = intent.getStringExtra(EXTRA_PLAIN_TEXT);
        if (plainText == null) {
            plainText = "";
        }
        String tagName = intent.getStringExtra(EXTRA_TAG_NAME);
        int tagColor = intent.getIntExtra(EXTRA_TAG_COLOR, DEFAULT_TAG_COLOR);
        int extraTagCount = intent.getIntExtra(EXTRA_EXTRA_TAG_COUNT, 0);
        String suffixText = intent.getStringExtra(EXTRA_SUFFIX_TEXT);
        String remarkText = intent.getStringExtra(EXTRA_REMARK_TEXT);
        String locationText = intent.getStringExtra(EXTRA_LOCATION_TEXT);
        TagChip[] expandedTags = readExpandedTagsFromIntent(intent);
        // If only the suffix extra is present, it is reused as the remark so the expanded view
        // still has body text.
        if (remarkText == null && locationText == null && suffixText != null) {
            remarkText = suffixText;
        }
        return new ScheduleNotificationContent(
                title,
                titleOnly,
                plainText,
                trimToNull(tagName),
                tagColor,
                extraTagCount,
                trimToNull(suffixText),
                trimToNull(remarkText),
                trimToNull(locationText),
                expandedTags
        );
    }

    /**
     * Rebuilds chips from the parallel name and color arrays. Missing names or an empty name array
     * give no chips. A missing color array, or one whose length differs, is replaced entirely with
     * default colors. A blank name drops its color too, which keeps the pairs aligned.
     */
    @NonNull
    private static TagChip[] readExpandedTagsFromIntent(@NonNull Intent intent) {
        String[] names = intent.getStringArrayExtra(EXTRA_EXPANDED_TAG_NAMES);
        int[] colors = intent.getIntArrayExtra(EXTRA_EXPANDED_TAG_COLORS);
        if (names == null || names.length == 0) {
            return TagChip.EMPTY;
        }
        if (colors == null || colors.length != names.length) {
            colors = new int[names.length];
            for (int i = 0; i < colors.length; i++) {
                colors[i] = DEFAULT_TAG_COLOR;
            }
        }
        List<TagChip> chips = new ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            String name = trimToNull(names[i]);
            if (name == null) {
                continue;
            }
            chips.add(new TagChip(name, colors[i]));
        }
        return chips.toArray(TagChip.EMPTY);
    }

    /** 折叠态：标题 + 单标签 / 单行正文。 */
    @NonNull
    public RemoteViews buildContentRemoteViews(@NonNull Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_schedule_content);
        rv.setTextViewText(R.id.schedule_notification_title, title);

        // Returns early, so tag and suffix visibility are left untouched; the hidden body covers
        // them.
        if (titleOnly) {
            rv.setViewVisibility(R.id.schedule_notification_body, View.GONE);
            return rv;
        } else {
            rv.setViewVisibility(R.id.schedule_notification_body, View.VISIBLE);
        }

        if (firstTagName != null) {
            rv.setViewVisibility(R.id.schedule_notification_tag, View.VISIBLE);
            // Shows the first tag name with "+N" for the remaining tags; for example, "Work +2".
            rv.setTextViewText(R.id.schedule_notification_tag, formatTagChipText(firstTagName, extraTagCount));
            applyTagChipBackground(rv, R.id.schedule_notification_tag, firstTagColor);
            rv.setTextColor(R.id.schedule_notification_tag, TAG_TEXT_COLOR);
        } else {
            rv.setViewVisibility(R.id.schedule_notification_tag, View.GONE);
        }

        if (suffixText != null) {
            rv.setViewVisibility(R.id.schedule_notification_suffix, View.VISIBLE);
            rv.setTextViewText(R.id.schedule_notification_suffix, suffixText);
        } else {
            rv.setViewVisibility(R.id.schedule_notification_suffix, View.GONE);
        }

        return rv;
    }

    /** 展开态：标题 + 多标签 + 备注 + 地点。 */
    @NonNull
    public RemoteViews buildBigContentRemoteViews(@NonNull Context context) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.notification_schedule_content_big);
        rv.setTextViewText(R.id.schedule_notification_title, title);
        // Chips are bound first; remark and location rows are then each shown or hidden depending
        // on whether their text is null.
        bindExpandedTagChips(rv);

        if (remarkText != null) {
            rv.setViewVisibility(R.id.schedule_notification_remark, View.VISIBLE);
            rv.setTextViewText(R.id.schedule_notification_remark, remarkText);
        } else {
            rv.setViewVisibility(R.id.schedule_notification_remark, View.GONE);
        }

        if (locationText != null) {
            rv.setViewVisibility(R.id.schedule_notification_location, View.VISIBLE);
            rv.setTextViewText(R.id.schedule_notification_location, locationText);
        } else {
            rv.setViewVisibility(R.id.schedule_notification_location, View.GONE);
        }

        return rv;
    }

    /**
     * With no chips, the whole tag row is hidden. Otherwise every slot is set either visible with
     * a name, background and text color, or gone, and the "+N" view is toggled by the overflow
     * check.
     */
    private void bindExpandedTagChips(@NonNull RemoteViews rv) {
        if (expandedTags.length == 0) {
            rv.setViewVisibility(R.id.schedule_notification_tag_row, View.GONE);
            hideAllExpandedTagChips(rv);
            return;
        }

        rv.setViewVisibility(R.id.schedule_notification_tag_row, View.VISIBLE);
        boolean hasOverflow = expandedTags.length > MAX_EXPANDED_TAG_CHIPS;
        // Worked numbers: 6 tags fit exactly, giving 6 chips and no "+N". 7 tags overflow, giving
        // 5 chips and "+2", because one slot is given up for the counter.
        int visibleCount = hasOverflow ? MAX_EXPANDED_TAG_CHIPS - 1 : expandedTags.length;

        for (int i = 0; i < EXPANDED_TAG_CHIP_VIEW_IDS.length; i++) {
            int viewId = EXPANDED_TAG_CHIP_VIEW_IDS[i];
            if (i < visibleCount) {
                TagChip chip = expandedTags[i];
                rv.setViewVisibility(viewId, View.VISIBLE);
                rv.setTextViewText(viewId, chip.name);
                applyTagChipBackground(rv, viewId, chip.color);
                rv.setTextColor(viewId, TAG_TEXT_COLOR);
            } else {
                rv.setViewVisibility(viewId, View.GONE);
            }
        }

        if (hasOverflow) {
            int extra = expandedTags.length - visibleCount;
            rv.setViewVisibility(R.id.schedule_notification_tag_chip_more, View.VISIBLE);
            rv.setTextViewText(R.id.schedule_notification_tag_chip_more, "+" + extra);
        } else {
            rv.setViewVisibility(R.id.schedule_notification_tag_chip_more, View.GONE);
        }
    }

    private static void hideAllExpandedTagChips(@NonNull RemoteViews rv) {
        for (int viewId : EXPANDED_TAG_CHIP_VIEW_IDS) {
            rv.setViewVisibility(viewId, View.GONE);
        }
        rv.setViewVisibility(R.id.schedule_notification_tag_chip_more, View.GONE);
    }

    /**
     * Keeps only tags with a non-blank name, trimmed, with the color parsed or defaulted; order
     * follows the input list.
     */
    @NonNull
    private static TagChip[] buildExpandedTags(@NonNull List<TagEntity> tags) {
        if (tags.isEmpty()) {
            return TagChip.EMPTY;
        }
        List<TagChip> chips = new ArrayList<>();
        for (TagEntity tag : tags) {
            if (tag.tagName == null || tag.tagName.trim().isEmpty()) {
                continue;
            }
            chips.add(new TagChip(tag.tagName.trim(), parseTagColor(tag.color)));
        }
        return chips.toArray(TagChip.EMPTY);
    }

    /**
     * Kept for older callers; renders the collapsed layout.
     */
    @Deprecated
    @NonNull
    public RemoteViews buildBodyRemoteViews(@NonNull Context context) {
        return buildContentRemoteViews(context);
    }

    @Deprecated
    @NonNull
    public RemoteViews buildRemoteViews(@NonNull Context context) {
        return buildContentRemoteViews(context);
    }

    private static void applyTagChipBackground(@NonNull RemoteViews rv, int viewId, int color) {
        // RemoteViews can only call whitelisted setters by name, so the chip background is set as
        // a drawable resource picked from the color rather than as a raw color value.
        rv.setInt(viewId, "setBackgroundResource", resolveTagChipDrawable(color));
    }

    private static int resolveTagChipDrawable(int color) {
        // OR-ing in a full alpha byte makes the match ignore alpha, so a translucent form of a
        // listed color picks the same drawable. Colors outside the six cases fall back to the
        // default chip.
        switch (color | 0xFF000000) {
            case 0xFFE6F1DE:
                return R.drawable.notification_tag_chip_e6f1de;
            case 0xFFE1EFFA:
                return R.drawable.notification_tag_chip_e1effa;
            case 0xFFF9E6E3:
                return R.drawable.notification_tag_chip_f9e6e3;
            case 0xFFFAEDBF:
                return R.drawable.notification_tag_chip_faedbf;
            case 0xFFFAEAD3:
                return R.drawable.notification_tag_chip_faead3;
            case 0xFFEDEBE6:
                return R.drawable.notification_tag_chip_edebe6;
            default:
                return R.drawable.notification_tag_chip_e6f1de;
        }
    }

    @NonNull
    private static String formatTagChipText(@NonNull String tagName, int extraTagCount) {
        // The "+N" suffix is added only when more than one tag exists.
        return extraTagCount > 0 ? tagName + " +" + extraTagCount : tagName;
    }

    /**
     * Returns "" when title-only. Otherwise it joins the chip text and the suffix with one space,
     * skipping the separator if either part is missing; for example, tag "Work" with no suffix
     * gives "Work".
     */
    @NonNull
    private static String buildPlainText(
            @Nullable String tagName,
            int extraTagCount,
            @Nullable String suffixText,
            boolean titleOnly
    ) {
        if (titleOnly) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        if (tagName != null) {
            sb.append(formatTagChipText(tagName, extraTagCount));
        }
        if (suffixText != null) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(suffixText);
        }
        return sb.toString();
    }

    /**
     * Turns null, empty or whitespace-only input into null, so the rest of the class checks only
     * for null.
     */
    @Nullable
    private static String trimToNull(@Nullable String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a few color names, and throws
     * IllegalArgumentException otherwise. Both that case and blank input map to the default color.
     */
    static int parseTagColor(@Nullable String colorStr) {
        if (colorStr == null || colorStr.trim().isEmpty()) {
            return DEFAULT_TAG_COLOR;
        }
        try {
            return Color.parseColor(colorStr.trim());
        } catch (IllegalArgumentException e) {
            return DEFAULT_TAG_COLOR;
        }
    }

    /** 单个标签展示模型。 */
    static final class TagChip {
        /**
         * Shared zero-length array; it means "no tags" and serves as the type argument to toArray.
         */
        static final TagChip[] EMPTY = new TagChip[0];

        final String name;
        final int color;

        TagChip(@NonNull String name, int color) {
            this.name = name;
            this.color = color;
        }
    }
}
