/*
 * Built-in theme settings, kept as a key-to-string table that the static initializer fills once,
 * when the class is first used. get returns the stored string, or an empty string for a key that
 * is not present, so callers see "" rather than null. Every value is kept as text: six-digit hex
 * colors with a leading #, whole numbers and hyphenated icon names.
 */
package in.pelnovel.app;

import java.util.HashMap;
import java.util.Map;

final class ThemeDefaults {
    /**
     * A plain mutable HashMap visible across the package, so anything put into it later changes
     * what get returns.
     */
    static final Map<String, String> VALUES = new HashMap<>();

    /**
     * The containsKey check turns absent keys into "". Every value the initializer stores is
     * non-null.
     */
    static String get(String key) {
        return VALUES.containsKey(key) ? VALUES.get(key) : "";
    }

    static {
        // The table size values all sit within the 12..40 range that TablePreferences enforces,
        // and table_default equals table_min. Both family values appear in
        // TablePreferences.FAMILIES.
        VALUES.put("table_padding_vertical", "6");
        VALUES.put("table_padding_horizontal", "8");
        VALUES.put("table_min", "16");
        VALUES.put("table_max", "32");
        VALUES.put("table_default", "16");
        VALUES.put("table_family", "monospace");
        VALUES.put("app_family", "sans-serif");
        VALUES.put("surface", "#ffffff");
        VALUES.put("heading", "#36134f");
        VALUES.put("muted", "#665276");
        VALUES.put("toolbar_bg", "#7800bd");
        VALUES.put("toolbar_text", "#ffffff");
        VALUES.put("button_bg", "#7800bd");
        VALUES.put("button_text", "#ffffff");
        VALUES.put("button_secondary_bg", "#ffffff");
        VALUES.put("button_secondary_text", "#552477");
        VALUES.put("input_bg", "#ffffff");
        VALUES.put("input_text", "#36134f");
        VALUES.put("input_hint", "#665276");
        VALUES.put("footer_bg", "#f1e7fa");
        VALUES.put("footer_text", "#665276");
        VALUES.put("link", "#552477");
        VALUES.put("icon_size", "22");
        VALUES.put("card_icon_size", "22");
        VALUES.put("table_header_bg", "#6500a3");
        VALUES.put("table_header_text", "#ffffff");
        VALUES.put("table_even", "#ffffff");
        VALUES.put("table_odd", "#faf7fd");
        VALUES.put("table_date_bg", "#f5eefb");
        VALUES.put("table_date_text", "#46156a");
        VALUES.put("table_number", "#291337");
        VALUES.put("table_match_bg", "#d5b1ef");
        VALUES.put("table_match_text", "#35104d");
        VALUES.put("table_grid", "#e5dbee");
        VALUES.put("upcoming_bg", "#ecd8ff");
        VALUES.put("upcoming_text", "#6500a3");
        VALUES.put("pending_bg", "#eeeafa");
        VALUES.put("pending_text", "#514078");
        VALUES.put("error_text", "#b3261e");
        VALUES.put("preview_bg", "#f8f4fc");
        VALUES.put("tab_active_bg", "#7800bd");
        VALUES.put("tab_active_text", "#ffffff");
        VALUES.put("tab_bg", "#ffffff");
        VALUES.put("tab_text", "#552477");
        VALUES.put("lucky_active_bg", "#7800bd");
        VALUES.put("lucky_active_text", "#ffffff");
        VALUES.put("lucky_bg", "#f1e7fa");
        VALUES.put("lucky_text", "#552477");
        VALUES.put("digits_royal_bg", "#ead8f7");
        VALUES.put("digits_royal_text", "#552477");
        VALUES.put("digits_dear_bg", "#f3e9fc");
        VALUES.put("digits_dear_text", "#552477");
        VALUES.put("fax_royal_bg", "#f0e5fa");
        VALUES.put("fax_royal_text", "#552477");
        VALUES.put("fax_dear_bg", "#e6d4f5");
        VALUES.put("fax_dear_text", "#552477");
        VALUES.put("lucky_royal_bg", "#e8d7f8");
        VALUES.put("lucky_royal_text", "#552477");
        VALUES.put("lucky_dear_bg", "#f2e8fa");
        VALUES.put("lucky_dear_text", "#552477");
        // Each action button has a group of bg, text, icon_color, icon and image keys. The icon
        // names use the same words as the ic_lucide drawables, hyphenated, as with calendar-days
        // and ic_lucide_calendar_days.
        VALUES.put("combination_bg", "#7800bd");
        VALUES.put("combination_text", "#ffffff");
        VALUES.put("combination_icon_color", "#ffffff");
        VALUES.put("combination_icon", "list");
        VALUES.put("combination_image", "0");
        VALUES.put("share_bg", "#7800bd");
        VALUES.put("share_text", "#ffffff");
        VALUES.put("share_icon_color", "#ffffff");
        VALUES.put("share_icon", "share-2");
        VALUES.put("share_image", "0");
        VALUES.put("rate_bg", "#7800bd");
        VALUES.put("rate_text", "#ffffff");
        VALUES.put("rate_icon_color", "#ffffff");
        VALUES.put("rate_icon", "star");
        VALUES.put("rate_image", "0");
        VALUES.put("youtube_bg", "#7800bd");
        VALUES.put("youtube_text", "#ffffff");
        VALUES.put("youtube_icon_color", "#ffffff");
        VALUES.put("youtube_icon", "youtube");
        VALUES.put("youtube_image", "0");
        VALUES.put("website_bg", "#7800bd");
        VALUES.put("website_text", "#ffffff");
        VALUES.put("website_icon_color", "#ffffff");
        VALUES.put("website_icon", "globe");
        VALUES.put("website_image", "0");
        VALUES.put("calendar_bg", "#7800bd");
        VALUES.put("calendar_text", "#ffffff");
        VALUES.put("calendar_icon_color", "#ffffff");
        VALUES.put("calendar_icon", "calendar-days");
        VALUES.put("calendar_image", "0");
        // back and refresh define no text key, so get returns "" for back_text and refresh_text.
        VALUES.put("back_bg", "#7800bd");
        VALUES.put("back_icon_color", "#ffffff");
        VALUES.put("back_icon", "chevron-left");
        VALUES.put("back_image", "0");
        VALUES.put("refresh_bg", "#7800bd");
        VALUES.put("refresh_icon_color", "#ffffff");
        VALUES.put("refresh_icon", "refresh-cw");
        VALUES.put("refresh_image", "0");
        VALUES.put("close_bg", "#7800bd");
        VALUES.put("close_text", "#ffffff");
        VALUES.put("close_icon_color", "#ffffff");
        VALUES.put("close_icon", "x");
        VALUES.put("close_image", "0");
        VALUES.put("original_bg", "#7800bd");
        VALUES.put("original_text", "#ffffff");
        VALUES.put("original_icon_color", "#ffffff");
        VALUES.put("original_icon", "external-link");
        VALUES.put("original_image", "0");
        // The digit menu icon has its own icon_bg color, which the action buttons above lack.
        VALUES.put("digit_menu_bg", "#ffffff");
        VALUES.put("digit_menu_text", "#552477");
        VALUES.put("digit_menu_icon_color", "#ffffff");
        VALUES.put("digit_menu_icon_bg", "#7800bd");
        VALUES.put("hero_text", "#ffffff");
        VALUES.put("hero_subtitle", "#f1e7fa");
        VALUES.put("card_shadow", "2");
        // Section keys come in two runs: icons, images and icon colors here, then bg, text and
        // icon_bg after hero_bg.
        VALUES.put("section_digits_icon", "ticket");
        VALUES.put("section_digits_image", "0");
        VALUES.put("section_digits_icon_color", "#ffffff");
        VALUES.put("section_fax_icon", "eye");
        VALUES.put("section_fax_image", "0");
        VALUES.put("section_fax_icon_color", "#ffffff");
        VALUES.put("section_lucky_icon", "search");
        VALUES.put("section_lucky_image", "0");
        VALUES.put("section_lucky_icon_color", "#ffffff");
        VALUES.put("hero_bg", "#7800bd");
        VALUES.put("section_digits_bg", "#f0e4fa");
        VALUES.put("section_digits_text", "#36134f");
        VALUES.put("section_digits_icon_bg", "#6500a3");
        VALUES.put("section_fax_bg", "#7800bd");
        VALUES.put("section_fax_text", "#ffffff");
        VALUES.put("section_fax_icon_bg", "#6500a3");
        VALUES.put("section_lucky_bg", "#e7ddf5");
        VALUES.put("section_lucky_text", "#36134f");
        VALUES.put("section_lucky_icon_bg", "#6500a3");
    }
}
