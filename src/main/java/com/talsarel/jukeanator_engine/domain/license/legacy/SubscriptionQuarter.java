/*
 * Represents a calendar quarter as an immutable quarter-number and year pair, built by parsing
 * text such as 2Q2027, from a date, or by stepping with plus. Every date and instant comes from
 * firstDay. lastDay follows from it, and expiry is the start of lastDay in a zone. The hour count,
 * the expired check and the seven-day warning check all measure against that expiry, using the
 * zone carried by the supplied now.
 */
package com.talsarel.jukeanator_engine.domain.license.legacy;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A JukeANATOR subscription quarter, expressed as {@code &lt;N&gt;Q&lt;year&gt;} &#0151; e.g.
 * {@code 2Q2027}. A subscription runs for a calendar quarter and expires at the start of the
 * quarter's last day. All parsing, formatting and expiry computation lives here.
 */
public final class SubscriptionQuarter implements Comparable<SubscriptionQuarter> {

  /** Hours in one legacy quarter. */
  public static final int LEGACY_HOURS_PER_QUARTER = 2192;

  /**
   * Anchored and case-sensitive: one digit 1 to 4, an upper-case Q, then exactly four digits, so
   * 2q2027, 5Q2027 and 2Q27 all fail.
   */
  private static final Pattern FORMAT = Pattern.compile("^([1-4])Q(\\d{4})$");

  private final int quarter;
  private final int year;

  /**
   * @param quarter 1..4
   * @param year    the year
   */
  public SubscriptionQuarter(final int quarter, final int year) {
    // Only the quarter is range-checked; any int year is accepted here.
    if (quarter < 1 || quarter > 4) {
      throw new IllegalArgumentException("Quarter must be 1-4: " + quarter);
    }
    this.quarter = quarter;
    this.year = year;
  }

  /**
   * Parses a quarter from text such as {@code "2Q2027"}.
   *
   * @throws IllegalArgumentException if the text is not a valid quarter
   */
  public static SubscriptionQuarter parse(final String text) {
    // Null becomes the empty string, which never matches, so null and blank input both end in the
    // IllegalArgumentException below; surrounding whitespace is ignored.
    final Matcher m = FORMAT.matcher(text == null ? "" : text.trim());
    if (!m.matches()) {
      throw new IllegalArgumentException("Invalid quarter: " + text);
    }
    // Both groups are short digit runs, so parseInt cannot fail here.
    return new SubscriptionQuarter(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
  }

  /** Returns {@code true} if the text is a well-formed quarter such as {@code "2Q2027"}. */
  public static boolean isValid(final String text) {
    return text != null && FORMAT.matcher(text.trim()).matches();
  }

  /** The quarter that contains the given date. */
  public static SubscriptionQuarter of(final LocalDate date) {
    // Integer division maps months 1-3 to 1, 4-6 to 2 and so on; for May, (5 - 1) / 3 + 1 = 2.
    return new SubscriptionQuarter(((date.getMonthValue() - 1) / 3) + 1, date.getYear());
  }

  /** The quarter containing the current date in the given time zone. */
  public static SubscriptionQuarter current(final ZoneId zone) {
    return of(LocalDate.now(zone));
  }

  /** The quarter one year ahead of the current quarter. */
  public static SubscriptionQuarter nextYearQuarter(final ZoneId zone) {
    // Four quarters ahead is the same quarter number in the next year, e.g. 3Q2026 becomes 3Q2027.
    return current(zone).plus(4);
  }

  /**
   * A quarter {@code quarters} after (or before, if negative) this one, carrying across year
   * boundaries.
   */
  public SubscriptionQuarter plus(final int quarters) {
    // Flattens to a running quarter index so the step can cross years, and floorMod and floorDiv
    // keep negative steps correct. For 1Q2027 plus -1 the index is 2027*4 + 0 - 1 = 8107, giving
    // quarter 8107 mod 4 + 1 = 4 and year 2026.
    final int index = (this.year * 4) + (this.quarter - 1) + quarters;
    return new SubscriptionQuarter(Math.floorMod(index, 4) + 1, Math.floorDiv(index, 4));
  }

  /** @return the quarter number 1..4 */
  public int getQuarter() {
    return this.quarter;
  }

  /** @return the year */
  public int getYear() {
    return this.year;
  }

  /** The first calendar day of the quarter. */
  public LocalDate firstDay() {
    // Quarter 3 starts in month (3 - 1) * 3 + 1 = 7, i.e. 1 July.
    return LocalDate.of(this.year, ((this.quarter - 1) * 3) + 1, 1);
  }

  /** The last calendar day of the quarter. */
  public LocalDate lastDay() {
    // Adding three months and stepping back a day handles 30- and 31-day month ends: for quarter
    // 1, 1 January + 3 months = 1 April, minus one day = 31 March.
    return firstDay().plusMonths(3).minusDays(1);
  }

  /** The instant the subscription lapses: the start of {@link #lastDay()}, in {@code zone}. */
  public ZonedDateTime expiry(final ZoneId zone) {
    // For 2Q2027 this is 2027-06-30T00:00 in the zone, so the quarter's last day itself is not
    // covered.
    return lastDay().atStartOfDay(zone);
  }

  /** Whole hours remaining until expiry, clamped into {@code [0, Integer.MAX_VALUE]}. */
  public int hoursUntilExpiry(final ZonedDateTime now) {
    // The expiry zone is taken from now, so the same quarter yields different instants for callers
    // in different zones. toHours truncates, so 30 minutes left reports 0, and any time past
    // expiry gives a negative count that the clamp turns into 0.
    final long hours = Duration.between(now, expiry(now.getZone())).toHours();
    return (int) Math.max(0, Math.min(Integer.MAX_VALUE, hours));
  }

  /** Whether {@code now} is at or after the expiry instant. */
  public boolean isExpired(final ZonedDateTime now) {
    // Exactly at the expiry instant already counts as expired.
    return !now.isBefore(expiry(now.getZone()));
  }

  /** Whether {@code now} is at or after seven days before expiry (the warning window). */
  public boolean isInWarningWindow(final ZonedDateTime now) {
    // For 2Q2027 the window opens at 2027-06-23T00:00 and stays open after expiry, so expired
    // quarters also report true.
    return !now.isBefore(expiry(now.getZone()).minusDays(7));
  }

  /** The wall-clock expiry with no zone. */
  public LocalDateTime expiryLocal() {
    return lastDay().atStartOfDay();
  }

  @Override
  public int compareTo(final SubscriptionQuarter o) {
    // Orders by a year-then-quarter key, so it agrees with equals; 4Q2026 sorts before 1Q2027
    // because 8108 < 8109.
    return Integer.compare(this.year * 4 + this.quarter, o.year * 4 + o.quarter);
  }

  @Override
  public String toString() {
    return this.quarter + "Q" + this.year;
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof SubscriptionQuarter that
            && this.quarter == that.quarter
            && this.year == that.year;
  }

  @Override
  public int hashCode() {
    return Objects.hash(this.quarter, this.year);
  }
}
