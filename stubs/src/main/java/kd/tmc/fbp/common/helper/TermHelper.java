/* Replacement of the shared treasury library (small working version). */
package kd.tmc.fbp.common.helper;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * Terms in one plain format: years, months and days, each part optional but at least one, in
 * that order, e.g. "1y2m15d", "6m", "90d". A term is added as whole months (12 per year) first,
 * then days.
 */
public final class TermHelper {

    private static final Pattern TERM = Pattern.compile("^(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)d)?$");

    private TermHelper() {
    }

    /** Whole calendar days from begin to end (negative when end is before begin). */
    public static int getDiffDays(Date begin, Date end) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(begin), toLocalDate(end));
    }

    /** The base date plus the term; null when either is missing or the term is malformed. */
    public static Date getDateByBaseDate4ymd(String term, Date base) {
        int[] parts = parse(term);
        if (parts == null || base == null) {
            return null;
        }
        LocalDate date = toLocalDate(base).plusMonths(parts[0] * 12L + parts[1]).plusDays(parts[2]);
        return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** The term from start to end, never below zero ("0d" when end is not after start). */
    public static String callTermLargeEqualZore(Date start, Date end) {
        LocalDate from = toLocalDate(start);
        LocalDate to = toLocalDate(end);
        if (!to.isAfter(from)) {
            return "0d";
        }
        long months = ChronoUnit.MONTHS.between(from, to);
        long days = ChronoUnit.DAYS.between(from.plusMonths(months), to);
        StringBuilder term = new StringBuilder();
        if (months / 12 > 0) {
            term.append(months / 12).append('y');
        }
        if (months % 12 > 0) {
            term.append(months % 12).append('m');
        }
        if (days > 0 || term.length() == 0) {
            term.append(days).append('d');
        }
        return term.toString();
    }

    /** Checks a typed term; shows a tip and answers false when it is malformed. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (parse(term) != null) {
            return true;
        }
        view.showTipNotification(ResManager.loadKDString("期限格式不正确，请按“1y2m15d”（年y、月m、日d）录入。",
                "TermHelper_0", "tmc-fbd-formplugin"));
        return false;
    }

    /** Years, months and days of a term, or null when it is malformed. */
    private static int[] parse(String term) {
        if (term == null) {
            return null;
        }
        Matcher m = TERM.matcher(term.trim().toLowerCase());
        if (term.trim().isEmpty() || !m.matches()) {
            return null;
        }
        int[] parts = new int[3];
        for (int i = 0; i < 3; i++) {
            parts[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
        }
        return parts;
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
