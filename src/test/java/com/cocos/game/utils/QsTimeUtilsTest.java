/*
 * Checks QsTimeUtils calendar helpers. getDays counts the days from 1900-01-01 to the first of a
 * given month, and other helpers give weekday names, a formatted deadline, ages and a month grid.
 * The tests also cover leap-year rules, month lengths and bad or empty input.
 */
package com.cocos.game.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

public class QsTimeUtilsTest {
    @Test
    public void answersDaysWeekdaysAndAges() {
        assertEquals(0, QsTimeUtils.getDays(1900, 1));
        assertEquals("星期四", QsTimeUtils.getWeek("2024-02-29", "yyyy-MM-dd"));
        assertEquals("2024.02.29 星期四", QsTimeUtils.getDeadlineString("2024-02-29"));
        Calendar tenYearsAgo = Calendar.getInstance();
        tenYearsAgo.add(Calendar.YEAR, -10);
        tenYearsAgo.add(Calendar.DAY_OF_MONTH, -1);
        // Going back ten years and one more day means this year's birthday has already passed, so
        // the age is exactly 10 on any run date.
        assertEquals(10, QsTimeUtils.getAge(new SimpleDateFormat("yyyy-MM-dd").format(tenYearsAgo.getTime())));
    }

    @Test
    public void countsLeapYearsAndMonthEdges() {
        // January plus February 1900 gives 31 + 28.
        assertEquals(59, QsTimeUtils.getDays(1900, 3));        // 1900 is not a leap year
        // 1900 to 1999 is 100 × 365 plus 24 leap days (1900 excluded), and 31 + 29 follow in 2000.
        assertEquals(36524 + 60, QsTimeUtils.getDays(2000, 3)); // 2000 is
        // 1904 is a leap year, so it spans 366 days.
        assertEquals(366, QsTimeUtils.getDays(1905, 1) - QsTimeUtils.getDays(1904, 1));
        // The gap between May and April is April's 30 days.
        assertEquals(30, QsTimeUtils.getDays(2023, 5) - QsTimeUtils.getDays(2023, 4));
    }

    @Test
    public void aMonthStartingOnSundayHasNoBlankFirstRow() {
        // September 2024 starts on a Sunday: the header row, then day 1 in the Sunday column.
        List<String> days = QsTimeUtils.getMonth_DateBeanList(2024, 9);
        // Indexes 0 to 6 hold the header row, so index 7 is the first Sunday cell.
        assertEquals("1", days.get(7));
        assertEquals(42, days.size());
    }

    @Test
    public void wrongOrFutureBirthDatesGiveZero() {
        // A slash-separated date does not parse and a future date is not an age, so both give 0.
        assertEquals(0, QsTimeUtils.getAge("2024/02/29"));
        assertEquals(0, QsTimeUtils.getAge("2999-01-01"));
        assertEquals("", QsTimeUtils.getDeadlineString(null));
        assertFalse(QsTimeUtils.isDay_equals(null));
    }
}
