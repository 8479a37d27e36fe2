/*
 * Date and draw-time arithmetic, all in India Standard Time and on yyyy-MM-dd strings, which
 * compare correctly as plain strings because every field is zero-padded and fixed-width. The month
 * helpers build the history range for a month. The current month gets a rolling 35-day window
 * ending today, and a past month runs from its 1st to its last day. Also formats draw times,
 * counts down to a draw and lists digit permutations.
 */
package in.pelnovel.app;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TimeZone;
import java.util.TreeSet;

public final class ResultLogic {
    public static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");
    public static final int RECENT_HISTORY_DAYS = 35;

    /**
     * Only "dear" gets the first schedule; any other game gets the second.
     */
    public static String[] draws(String game) {
        return game.equals("dear") ? new String[]{"13:00", "18:00", "20:00"} : new String[]{"14:00", "19:00", "21:00"};
    }

    /**
     * Expects HH:mm: "13:00" gives 1 PM and "00:30" gives 12:30 AM, because hours 0 and 12 both
     * show as 12.
     */
    public static String label(String draw) {
        int hour = Integer.parseInt(draw.substring(0, 2));
        String minutes = draw.substring(3, 5);
        return ((hour % 12 == 0 ? 12 : hour % 12) + (minutes.equals("00") ? "" : ":" + minutes)) + (hour < 12 ? " AM" : " PM");
    }

    public static String today() { return day(new Date()); }

    public static String day(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(IST);
        return format.format(date);
    }

    /**
     * Strict parsing rejects values such as month 13, and any failure returns today instead of
     * throwing.
     */
    public static String shift(String value, int days) {
        try {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            parser.setTimeZone(IST);
            parser.setLenient(false);
            Calendar calendar = Calendar.getInstance(IST);
            calendar.setTime(parser.parse(value));
            calendar.add(Calendar.DAY_OF_MONTH, days);
            return day(calendar.getTime());
        } catch (Exception ignored) {
            return today();
        }
    }

    public static String monthStart(String value) { return value.substring(0, 7) + "-01"; }

    /**
     * Actual length of the month, so a leap-year February gives 29.
     */
    public static int monthDays(String value) {
        Calendar calendar = Calendar.getInstance(IST);
        calendar.clear();
        calendar.set(Integer.parseInt(value.substring(0, 4)), Integer.parseInt(value.substring(5, 7)) - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static String monthEnd(String value) {
        return value.substring(0, 7) + String.format(Locale.US, "-%02d", monthDays(value));
    }

    public static String monthLabel(String value) {
        return new DateFormatSymbols(Locale.US).getMonths()[Integer.parseInt(value.substring(5, 7)) - 1] + " " + value.substring(0, 4);
    }

    public static String requestEnd(String value) {
        String end = monthEnd(value);
        return end.compareTo(today()) > 0 ? today() : end;
    }

    public static String historyEnd(String value, String today) {
        String end = monthEnd(value);
        return end.compareTo(today) <= 0 ? end : today;
    }

    public static boolean currentMonth(String value, String today) {
        return value.substring(0, 7).equals(today.substring(0, 7));
    }

    /**
     * Returns zero when the month lies after today's month, because end is then today and falls
     * outside it. The current month always gets 35 rows, and a past month gets its day count, such
     * as 30.
     */
    public static int historyRowCount(String value, String today) {
        String end = historyEnd(value, today);
        if (!end.startsWith(value.substring(0, 7))) return 0;
        return currentMonth(value, today) ? RECENT_HISTORY_DAYS : Integer.parseInt(end.substring(8));
    }

    /**
     * The current month starts 34 days before today, so the window covers 35 days inclusive,
     * matching historyRowCount.
     */
    public static String historyStart(String value, String today) {
        return currentMonth(value, today) ? shift(today, 1 - RECENT_HISTORY_DAYS) : monthStart(value);
    }

    public static long remainingSeconds(String date, String draw, long now) {
        try {
            if (!date.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}") ||
                    !draw.matches("[0-9]{2}:[0-9]{2}")) throw new IllegalArgumentException("Invalid date or draw");
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            format.setTimeZone(IST);
            format.setLenient(false);
            long target = format.parse(date + " " + draw).getTime();
            // Rounds up to whole seconds: 1500 ms left gives 2 and 1 ms gives 1, while a draw
            // already past gives 0. Regex, parse and other failures are all rethrown as
            // IllegalArgumentException.
            return Math.max(0, (target - now + 999) / 1000);
        } catch (Exception error) {
            throw new IllegalArgumentException("Invalid date or draw", error);
        }
    }

    public static String suffix(String value, int count) {
        // Returns the last count characters, or the whole string when it is shorter; an empty
        // value shows a dash.
        return value.isEmpty() ? "—" : value.substring(Math.max(0, value.length() - count));
    }

    public static SortedSet<String> combinations(String input) {
        if (!input.matches("[0-9]{1,4}")) throw new IllegalArgumentException("Enter 1 to 4 digits.");
        // The TreeSet drops duplicates and sorts, so "112" has six permutations but yields 112,
        // 121 and 211. Four digits give at most 24 strings.
        TreeSet<String> result = new TreeSet<>();
        permute("", input, result);
        return result;
    }

    private static void permute(String prefix, String remaining, Set<String> result) {
        if (remaining.isEmpty()) {
            result.add(prefix);
            return;
        }
        for (int index = 0; index < remaining.length(); index++) {
            permute(prefix + remaining.charAt(index), remaining.substring(0, index) + remaining.substring(index + 1), result);
        }
    }
}
