/*
 * Converts a timestamp string into epoch milliseconds by trying several parsers in a fixed order:
 * per-column cached formats, then java.sql.Timestamp's escape format, then a static set of
 * SimpleDateFormat patterns, then ISO date formatters, then ISO date-time formatters. When a
 * column index is passed, the first pattern or formatter that succeeds is cached for that column,
 * so later values from the same column try it first. A cached entry that fails is evicted, and the
 * full search runs again. The pattern set is built once in a static initializer and shared by all
 * instances.
 */
package com.ralvaza.container.helpers;

import static java.time.ZoneId.systemDefault;
import static java.time.format.DateTimeFormatter.BASIC_ISO_DATE;
import static java.time.format.DateTimeFormatter.ISO_DATE;
import static java.time.format.DateTimeFormatter.ISO_DATE_TIME;
import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE;
import static java.time.format.DateTimeFormatter.ISO_LOCAL_DATE_TIME;
import static java.time.format.DateTimeFormatter.ISO_WEEK_DATE;
import static java.time.format.DateTimeFormatter.ISO_ZONED_DATE_TIME;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.time.DateUtils;

public class SimpleDateTimeParser {

    /**
     * Reads an ISO local date-time followed by a single space and a region ID such as
     * Europe/Paris; the region then fixes the instant.
     */
    public static final DateTimeFormatter ISO_LOCAL_DATE_TIME_REGION = new DateTimeFormatterBuilder()
            .append(ISO_LOCAL_DATE_TIME)
            .appendLiteral(" ")
            .appendZoneRegionId()
            .toFormatter();

    /**
     * Filled only by the static initializer. Being a set, it collapses duplicates, such as a style
     * pattern whose localized form is identical.
     */
    private static final Set<String> simpleDateTimeFormats = new HashSet<>(256);
    private static final List<DateTimeFormatter> isoDateFormatters = Arrays.asList(
            ISO_DATE, ISO_LOCAL_DATE, BASIC_ISO_DATE, ISO_WEEK_DATE
    );
    private static final List<DateTimeFormatter> isoDateTimeFormatters = Arrays.asList(
            ISO_DATE_TIME, ISO_LOCAL_DATE_TIME, ISO_ZONED_DATE_TIME, ISO_LOCAL_DATE_TIME_REGION
    );

    /**
     * Caches keyed by column index that remember which simple pattern, ISO date formatter or ISO
     * date-time formatter last worked; concurrent maps let one parser be shared across threads,
     * and putIfAbsent keeps the first format recorded.
     */
    private final ConcurrentMap<Integer, String> columnFormats = new ConcurrentHashMap<>(8);
    private final ConcurrentMap<Integer, DateTimeFormatter> columnDateFormatters = new ConcurrentHashMap<>(8);
    private final ConcurrentMap<Integer, DateTimeFormatter> columnDateTimeFormatters = new ConcurrentHashMap<>(8);

    static {
        initializeSimpleDateTimeFormats();
    }

    private static void initializeSimpleDateTimeFormats() {
        // Adds the default-locale date patterns for all four DateFormat styles, each in both raw
        // and localized form.
        List<Integer> dateStyles = Arrays.asList(
                SimpleDateFormat.SHORT,
                SimpleDateFormat.MEDIUM,
                SimpleDateFormat.LONG,
                SimpleDateFormat.FULL
        );

        for (Integer format : dateStyles) {
            SimpleDateFormat dateFormat = (SimpleDateFormat) SimpleDateFormat.getDateInstance(format);
            simpleDateTimeFormats.add(dateFormat.toPattern());
            simpleDateTimeFormats.add(dateFormat.toLocalizedPattern());
        }

        // Three day/month/year orders, each also with '/' and '.' separators, give 9 date
        // patterns.
        List<String> dataFormats = Arrays.asList(
                "yyyy-M-d", "d-M-yyyy", "M-d-yyyy"
        );
        for (String datePattern : dataFormats) {
            List<String> datePatterns = Arrays.asList(
                    datePattern,
                    datePattern.replace('-', '/'),
                    datePattern.replace('-', '.')
            );
            simpleDateTimeFormats.addAll(datePatterns);

            // Each date pattern is joined with 3 time patterns in 12-hour h and 24-hour HH forms,
            // using 4 joiners, so 9 × 3 × 2 × 4 = 216 combined patterns on top of the plain dates
            // and style patterns.
            List<String> timePatterns = Arrays.asList(
                    "h:mm", "h:mm:ss", "h:mm:ss.SSS"
            );
            for (String timePattern : timePatterns) {
                List<String> timePatternsCombined = Arrays.asList(
                        timePattern,
                        timePattern.replace("h", "HH")
                );

                for (String datePatternCombined : datePatterns) {
                    for (String timePatternCombined : timePatternsCombined) {
                        simpleDateTimeFormats.add(datePatternCombined + ' ' + timePatternCombined);
                        simpleDateTimeFormats.add(datePatternCombined + ' ' + timePatternCombined + " a");
                        simpleDateTimeFormats.add(datePatternCombined + '-' + timePatternCombined);
                        // The quotes make T a literal character in SimpleDateFormat rather than a
                        // pattern letter.
                        simpleDateTimeFormats.add(datePatternCombined + "'T'" + timePatternCombined);
                    }
                }
            }
        }
    }

    public long getTimestampFlexibleFormat(String timestampString) {
        return getTimestampFlexibleFormat(timestampString, null);
    }

    /**
     * A null column disables the per-column caches, so every call does the full search.
     */
    public long getTimestampFlexibleFormat(String timestampString, Integer column) {
        if (timestampString == null || timestampString.isEmpty()) {
            throw new IllegalArgumentException("Failed to parse a string to timestamp: " + timestampString + ", column=" + column);
        }

        String columnFormat = column == null ? null : columnFormats.get(column);
        if (columnFormat != null) {
            try {
                // parseDateStrictly is non-lenient, so a value that no longer fits evicts the
                // cached pattern and falls through to the search below instead of throwing.
                return DateUtils.parseDateStrictly(timestampString, columnFormat).getTime();
            } catch (ParseException e) {
                columnFormats.remove(column);
            }
        }

        DateTimeFormatter columnDateFormatter = column == null ? null : columnDateFormatters.get(column);
        if (columnDateFormatter != null) {
            try {
                // Date-only text becomes midnight at the start of that day in the system default
                // zone.
                return Date.from(LocalDate.parse(timestampString, columnDateFormatter)
                        .atStartOfDay()
                        .atZone(systemDefault()).toInstant())
                        .getTime();
            } catch (DateTimeParseException e) {
                columnDateFormatters.remove(column);
            }
        }

        DateTimeFormatter columnDateTimeFormatter = column == null ? null : columnDateTimeFormatters.get(column);
        if (columnDateTimeFormatter != null) {
            try {
                return columnDateTimeFormatter.withZone(systemDefault()).parse(timestampString, Instant::from)
                        .toEpochMilli();
            } catch (DateTimeParseException e) {
                columnDateTimeFormatters.remove(column);
            }
        }

        try {
            // Timestamp.valueOf accepts the JDBC form with a space between date and time and
            // optional fractional seconds; a success here is not cached per column.
            return Timestamp.valueOf(timestampString).getTime();
        } catch (IllegalArgumentException ignored) {
        }


        // The first pattern that parses wins. Iteration follows HashSet order, so when text fits
        // more than one pattern, such as 3-4-2020 under both d-M-yyyy and M-d-yyyy, which one wins
        // is not fixed by this code.
        for (String format : simpleDateTimeFormats) {
            try {
                long timestamp = DateUtils.parseDateStrictly(timestampString, format).getTime();
                if (column != null) {
                    columnFormats.putIfAbsent(column, format);
                }
                return timestamp;
            } catch (ParseException ignored) {
            }
        }

        for (DateTimeFormatter formatter : isoDateFormatters) {
            try {
                long timestamp = Date.from(LocalDate.parse(timestampString, formatter).atStartOfDay().atZone(systemDefault()).toInstant())
                        .getTime();
                if (column != null) {
                    columnDateFormatters.putIfAbsent(column, formatter);
                }
                return timestamp;
            } catch (DateTimeParseException ignored) {
            }
        }

        for (DateTimeFormatter formatter : isoDateTimeFormatters) {
            try {
                // An offset or zone in the text fixes the instant; text without one is read in the
                // system default zone.
                long timestamp = formatter.withZone(systemDefault()).parse(timestampString, Instant::from).toEpochMilli();
                if (column != null) {
                    columnDateTimeFormatters.putIfAbsent(column, formatter);
                }
                return timestamp;
            } catch (DateTimeParseException ignored) {
            }
        }

        // The echoed input is cut to 50 characters plus "..." to keep the exception message
        // bounded.
        int maxLength = 50;
        if (timestampString.length() > maxLength) {
            timestampString = timestampString.substring(0, maxLength) + "...";
        }
        throw new IllegalArgumentException("Failed to parse a string to timestamp: \"" + timestampString + "\", column=" + column);
    }
}
