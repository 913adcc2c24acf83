/*
 * Static helpers that read the system clock in the default time zone and turn it into formatted
 * strings, whole-day counts, weekday and month names, ages and a flat month grid for a calendar
 * view. Most methods build a fresh SimpleDateFormat, format or parse with it, and read fields from
 * a Calendar, so no state is shared between calls. Every day-difference method goes through
 * getStringToTimeStamp, which falls back to the current time when a string fails to parse, and
 * then truncates the difference to whole 24-hour days. getDays and getMonth_DateBeanList work out
 * weekday layout with plain arithmetic instead of Calendar.
 */
package com.cocos.game.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class QsTimeUtils {

    public QsTimeUtils() {
    }

    // 按 showStyle 返回当前日期  0是 M月dd日   1是 MM.dd   2是 yyyy-MM-dd   3是 yyyy/MM/dd   4是 yyyy年M月dd日
    //                 5是 yyyy年MM月dd日   6是 MM月dd日   7是 M.dd   8是 M-dd   9是 MM-dd   10是 M/dd   11是 MM/dd   其他值同0
    public static String getClock_date_with_showStyle(int showStyle) {
        // Preloads the style-0 pattern, so any showStyle outside 0 to 11 falls through the chain
        // and still returns the M月dd日 form.
        String result = QsTimeUtils.getCurrentDate_string("M月dd日");
        if (showStyle == 0) {
            result = QsTimeUtils.getCurrentDate_string("M月dd日");
        } else if (showStyle == 1) {
            result = QsTimeUtils.getCurrentDate_string("MM.dd");
        } else if (showStyle == 2) {
            result = QsTimeUtils.getCurrentDate_string("yyyy-MM-dd");
        } else if (showStyle == 3) {
            result = QsTimeUtils.getCurrentDate_string("yyyy/MM/dd");
        } else if (showStyle == 4) {
            result = QsTimeUtils.getCurrentDate_string("yyyy年M月dd日");
        } else if (showStyle == 5) {
            result = QsTimeUtils.getCurrentDate_string("yyyy年MM月dd日");
        } else if (showStyle == 6) {
            result = QsTimeUtils.getCurrentDate_string("MM月dd日");
        } else if (showStyle == 7) {
            result = QsTimeUtils.getCurrentDate_string("M.dd");
        } else if (showStyle == 8) {
            result = QsTimeUtils.getCurrentDate_string("M-dd");
        } else if (showStyle == 9) {
            result = QsTimeUtils.getCurrentDate_string("MM-dd");
        } else if (showStyle == 10) {
            result = QsTimeUtils.getCurrentDate_string("M/dd");
        } else if (showStyle == 11) {
            result = QsTimeUtils.getCurrentDate_string("MM/dd");
        }
        return result;
    }

    /**
     * 描述：获取当前日期的字符串
     *
     * @param format 日期格式，为空时使用 yyyy-MM-dd HH:mm:ss
     * @return String类型的日期
     */
    public static String getCurrentDate_string(String format) {
        // Null and empty input both fall back to the full date-time pattern. Any other string goes
        // straight to SimpleDateFormat, whose constructor throws IllegalArgumentException for an
        // invalid pattern letter.
        if (format == null || format.equals("")) {
            format =  "yyyy-MM-dd HH:mm:ss";
        }
        java.util.Date date = new java.util.Date();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat(format);
        return sdf.format(date);
    }

    // 当前小时（24小时制）
    public static int getCurrentHour() {
        // HOUR_OF_DAY gives 0 to 23 in the default time zone.
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    // 当前时间 yyyy-MM-dd HH:mm:ss
    public static String getCurrentTime() {
        Date date = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(date);
    }

    // 计算从1900年1月1日到 year 年 month 月1日的天数
    public static int getDays(int year, int month) {
        int monthDays = 0;
        int yearDays = 0;
        // Adds 366 or 365 for every year from 1900 up to, but not including, year, using the
        // Gregorian rule. 1900 itself counts 365 because it is divisible by 100 but not by 400, so
        // getDays(1901, 1) is 365. A year below 1900 skips this loop entirely.
        for (int y = 1900; y < year; y++) {
            if (y % 4 == 0 && y % 100 != 0 || y % 400 == 0) {
                yearDays += 366;
            } else {
                yearDays += 365;
            }
        }
        // Adds the length of each month before month in the target year. For example,
        // getDays(1900, 3) is 31 + 28 = 59, and month 1 or lower adds nothing.
        for (int m = 1; m < month; m++) {
            if (m != 2) {
                if (m != 4 && m != 6 && m != 9 && m != 11) {
                    monthDays += 31;
                } else {
                    monthDays += 30;
                }
            } else if (year % 4 == 0 && year % 100 != 0 || year % 400 == 0) {
                monthDays += 29;
            } else {
                monthDays += 28;
            }
        }
        return yearDays + monthDays;
    }

    // yyyy-MM-dd 转为 yyyy.MM.dd 星期X，null 返回空串
    public static String getDeadlineString(String deadline) {
        if (deadline != null) {
            // The regex "-" matches only the literal hyphen, so each separator becomes a dot. The
            // weekday is parsed from the original hyphenated string, and a string that does not
            // parse yields the current weekday.
            return deadline.replaceAll("-", ".") + " " + getWeek(deadline, "yyyy-MM-dd");
        }
        return "";
    }


    // 根据生日和年龄在整个阶段的百分比，比如 0岁的时候就是100%
    public static double getLeftPercent_double_from_birth_and_age(String birth, int judgeAge) {
        // Starts as today, so if birth fails to parse the target is today and the future count
        // below becomes 0.
        String future_day = getCurrentDate_string("yyyy-MM-dd");

        // 按照周岁 算到达了多少周岁刚开始那一天
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date judgeDate = sdf.parse(birth);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(judgeDate);
            // Adding judgeAge years lands on the day that age is reached. Calendar moves a 29
            // February birth to 28 February in a non-leap target year.
            calendar.add(Calendar.YEAR, judgeAge);
            future_day = sdf.format(calendar.getTime());
        } catch (Exception e) {
        }

        // future counts whole days from today's midnight to that day, and is 0 once it has passed.
        // past counts whole days from birth to today's midnight.
        long future = get_future_to_today000000_day(future_day, "yyyy-MM-dd");
        long past = get_today000000_to_lastTime_day(birth, "yyyy-MM-dd");

        // past is widened to double before dividing, so the result is the share of the span
        // already elapsed. For example, past 3650 and future 365 give 3650 / 4015 ≈ 0.909. When
        // both are 0, as for a birth date of today, the division yields NaN.
        return (double) past / (future + past);
    }


    // 根据生日和年龄在整个阶段的百分比，比如 0岁的时候就是100%
    public static String getLeftPercent_from_birth_and_age(String birth, int judgeAge) {
        double left_percent = getLeftPercent_double_from_birth_and_age(birth, judgeAge);
        // Scales to percent with six decimals and a literal percent sign, so 0.9090909… prints as
        // 90.909091%.
        return String.format("%.6f%%", left_percent*100);
    }


    /**
     * 描述：计算传入的string和当前日期的天数
     *
     * @param dateTime 日期,如果小于当前日期，则输出0
     * @param format   日期格式yyyy-MM-dd HH:mm:ss
     * @return 返回Long类型的天数
     */
    public static long get_future_tocurrent_day(String dateTime, String format) {

        // This value is truncated to the whole second, so the current milliseconds play no part in
        // the difference.
        long end = getCurrentDate_timestamp();
        long start = getStringToTimeStamp(dateTime, format);

        long diffMillis = start - end;
        if (diffMillis <= 0l) {
            return 0l;
        }
        // 24 * 3600 * 1000 is evaluated as int (86,400,000), which fits before it is widened. The
        // integer division drops any partial day: a target 36 hours ahead gives 1, and anything at
        // or before now gives 0.
        long oneDayMillis = 24 * 3600 * 1000;

        return diffMillis / oneDayMillis;
    }

    /**
     * 描述：计算下一次生日到今天还有多少天
     *
     * @param birth 日期   yyyy-MM-dd 格式
     * @return 返回Long类型的天数
     */
    public static long get_lastest_birthDay_day(String birth) {

        // 判断今年的生日是否已过，未过用今年的生日，否则用明年的
        String today_string = getCurrentDate_string("yyyy-MM-dd");

        String now_year = getCurrentDate_string("yyyy");
        int now_year_int = Integer.parseInt(now_year);

        // substring(4) keeps everything after the first four characters, such as -03-15, and
        // grafts it onto this year and next year. birth must therefore start with exactly four
        // year characters.
        String anya_birth = now_year_int + birth.substring(4, birth.length());

        String nex_year_anya_birth = (now_year_int + 1) + birth.substring(4, birth.length());

        long end = getCurrentDate_timestamp();
        long start = 0;
        // Zero-padded yyyy-MM-dd strings sort in date order, so a string comparison decides
        // whether this year's birthday is still ahead. A birthday falling today counts as ahead.
        if (anya_birth.compareTo(today_string) >= 0) {
            // Aiming at 23:59:59 of the birthday makes a birthday today give under one day, and so
            // 0. A birthday tomorrow gives between one and two days, and so 1.
            start = getStringToTimeStamp(anya_birth + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
        } else {
            start = getStringToTimeStamp(nex_year_anya_birth + " 23:59:59", "yyyy-MM-dd HH:mm:ss");
        }

        //计算相差天数
        long diffMillis = start - end;
        if (diffMillis <= 0l) {
            return 0l;
        }
        long oneDayMillis = 24 * 3600 * 1000;
        return diffMillis / oneDayMillis;
    }

    /**
     * 描述：计算传入的string和今天00：00:00的天数
     *
     * @param dateTime 日期,如果小于当前日期，则输出0
     * @param format   日期格式yyyy-MM-dd HH:mm:ss
     * @return 返回Long类型的天数
     */
    public static long get_future_to_today000000_day(String dateTime, String format) {

        // For a plain yyyy-MM-dd input both ends sit on midnight, so the result is the exact
        // calendar-day gap: tomorrow gives 1, and today or any earlier day gives 0.
        long end = getToday_000000_timestamp();
        long start = getStringToTimeStamp(dateTime, format);

        long diffMillis = start - end;
        if (diffMillis <= 0l) {
            return 0l;
        }
        long oneDayMillis = 24 * 3600 * 1000;

        return diffMillis / oneDayMillis;
    }


    /**
     * 描述：计算传入的string和当前日期的天数
     *
     * @param dateTime 日期,如果大于当前日期，则输出0
     * @param format   日期格式yyyy-MM-dd HH:mm:ss
     * @return 返回Long类型的天数
     */
    public static long get_current_lastTime_day(String dateTime, String format) {

        // Mirror of get_future_tocurrent_day: the parsed time is subtracted from now, so past
        // dates give positive whole days and future ones give 0.
        long end = getCurrentDate_timestamp();
        long start = getStringToTimeStamp(dateTime, format);

        long diffMillis = end - start;
        if (diffMillis <= 0l) {
            return 0l;
        }
        long oneDayMillis = 24 * 3600 * 1000;

        return diffMillis / oneDayMillis;
    }


    /**
     * 描述：计算传入的string和今天00：00:00的天数
     *
     * @param dateTime 日期,如果大于当前日期，则输出0
     * @param format   日期格式yyyy-MM-dd HH:mm:ss
     * @return 返回Long类型的天数
     */
    public static long get_today000000_to_lastTime_day(String dateTime, String format) {

        // With both ends at midnight, a yyyy-MM-dd date one day back gives 1 and today gives 0.
        // getLeftPercent_double_from_birth_and_age uses this count for the days already lived.
        long end = getToday_000000_timestamp();
        long start = getStringToTimeStamp(dateTime, format);

        long diffMillis = end - start;
        if (diffMillis <= 0l) {
            return 0l;
        }
        long oneDayMillis = 24 * 3600 * 1000;

        return diffMillis / oneDayMillis;
    }

    // 明天此刻按 format 格式化的字符串
    public static String get_tomorrow_time(String format) {
        Calendar calendar = Calendar.getInstance();
        // Adding to DAY_OF_MONTH rolls over month and year ends and keeps the current time of day.
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat(format).format(calendar.getTime());
    }


    /**
     * 描述：获取当前日期的时间戳
     *
     * @return timestamp类型的日期
     */
    protected static long getCurrentDate_timestamp() {
        java.util.Date date = new java.util.Date();
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formatting to seconds and parsing back truncates the current instant to the whole
        // second.
        return getStringToTimeStamp(sdf.format(date), "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 描述：获取今天00:00:00的时间戳
     *
     * @return timestamp类型的日期
     */
    public static long getToday_000000_timestamp() {
        java.util.Date date = new java.util.Date();
        // In a SimpleDateFormat pattern the digits and colons of 00:00:00 are literal text.
        // Formatting therefore prints midnight, and parsing with the same pattern reads it back as
        // the start of today in the default time zone.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("yyyy-MM-dd 00:00:00");
        return getStringToTimeStamp(sdf.format(date), "yyyy-MM-dd 00:00:00");
    }

    /**
     * 描述：将String型的日期转换为时间戳，解析失败时返回当前时间
     *
     * @param date   日期
     * @param format 日期格式
     * @return 毫秒时间戳
     */
    public static long getStringToTimeStamp(String date, String format) {
        SimpleDateFormat formatter = new SimpleDateFormat(
                format);
        // Preset to now, so a string that fails to parse yields the current time rather than an
        // exception. Callers computing day gaps then see a gap of about 0.
        Date datetime = new Date();

        try {
            datetime = formatter.parse(date);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return datetime.getTime();
    }

    // 毫秒时长转为 X天XX小时XX分钟XX秒，非正数返回空串
    public static String getString_from_timestamp(long millis) {
        String result = "";
        if (millis > 0L) {
            // Each smaller unit subtracts the larger units already taken. For example, 90061000 ms
            // gives 1 day, 1 hour, 1 minute and 1 second, printed as 1天01小时01分钟01秒.
            long days = millis / 86400000L;
            long hours = millis / 3600000L - 24L * days;
            long minutes = millis / 60000L - 1440L * days - hours * 60L;
            long seconds = millis / 1000L - 86400L * days - 3600L * hours - 60L * minutes;
            if (days > 0L) {
                result = days + "天";
            }
            // For positive millis, hours, minutes and seconds are never negative, so all three
            // always appear, zero-padded below 10. Only the day part is dropped when it is 0:
            // 61000 ms gives 00小时01分钟01秒.
            if (hours >= 0L) {
                if (hours < 10L) {
                    result = result + "0" + hours + "小时";
                } else {
                    result = result + hours + "小时";
                }
            }
            if (minutes >= 0L) {
                if (minutes < 10L) {
                    result = result + "0" + minutes + "分钟";
                } else {
                    result = result + minutes + "分钟";
                }
            }
            if (seconds >= 0L) {
                if (seconds < 10L) {
                    return result + "0" + seconds + "秒";
                }
                return result + seconds + "秒";
            }
        }
        return result;
    }


    /**
     * @param str eg:2011-11-24
     * @return 星期X
     */
    public static String getWeek(String str, String format) {
        String Week = "";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        //使用默认时区和语言环境获得一个日历。
        Calendar c = Calendar.getInstance();
        try {
            // A parse failure leaves the calendar at the current instant, so the current weekday
            // is returned.
            c.setTime(sdf.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so exactly one branch matches.
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            Week += "星期天";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 2) {
            Week += "星期一";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 3) {
            Week += "星期二";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 4) {
            Week += "星期三";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 5) {
            Week += "星期四";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 6) {
            Week += "星期五";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 7) {
            Week += "星期六";
        }
        return Week;
    }
    /**
     * Each list starts on Sunday, so DAY_OF_WEEK minus 1 indexes it directly. Style 0 returns 星期X,
     * 1 returns 周X, and any other value returns the English name. The str parameter is reused to
     * hold the result.
     */
    public static String getWeek_with_style(String str, String format, int style) {
        List<String> weekCn = new ArrayList<String>() {{
            add("星期天");
            add("星期一");
            add("星期二");
            add("星期三");
            add("星期四");
            add("星期五");
            add("星期六");

        }};
        List<String> weekZhou = new ArrayList<String>() {{
            add("周日");
            add("周一");
            add("周二");
            add("周三");
            add("周四");
            add("周五");
            add("周六");

        }};
        List<String> weekEn = new ArrayList<String>() {{
            add("Sunday");
            add("Monday");
            add("Tuesday");
            add("Wednesday");
            add("Thursday");
            add("Friday");
            add("Saturday");

        }};

        SimpleDateFormat sdf = new SimpleDateFormat(format);
        //使用默认时区和语言环境获得一个日历。
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (style == 0) {
            str = weekCn.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        } else if (style == 1) {
            str = weekZhou.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        } else {
            str = weekEn.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        }

        return str;
    }

    /**
     * @param str eg:2011-11-24
     * @return 大写的英文星期
     */
    public static String getWeek_en(String str, String format) {
        String Week = "";
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        //使用默认时区和语言环境获得一个日历。
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 1) {
            // Sunday is uppercased here and every other name by the final toUpperCase, so all
            // results come out in capitals, such as MONDAY.
            Week += "Sunday".toUpperCase();
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 2) {
            Week += "Monday";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 3) {
            Week += "Tuesday";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 4) {
            Week += "Wednesday";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 5) {
            Week += "Thursday";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 6) {
            Week += "Friday";
        }
        if (c.get(Calendar.DAY_OF_WEEK) == 7) {
            Week += "Saturday";
        }
        return Week.toUpperCase();
    }

    public static String getWeek_only_with_style(int style) {

        // Formats today and parses it back, which sets the calendar to today's midnight. Only the
        // weekday is read, using the same style mapping as getWeek_with_style.
        String str = getCurrentDate_string("yyyy-MM-dd");


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //使用默认时区和语言环境获得一个日历。
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(sdf.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        List<String> weekCn = new ArrayList<String>() {{
            add("星期天");
            add("星期一");
            add("星期二");
            add("星期三");
            add("星期四");
            add("星期五");
            add("星期六");

        }};
        List<String> weekZhou = new ArrayList<String>() {{
            add("周日");
            add("周一");
            add("周二");
            add("周三");
            add("周四");
            add("周五");
            add("周六");

        }};
        List<String> weekEn = new ArrayList<String>() {{
            add("Sunday");
            add("Monday");
            add("Tuesday");
            add("Wednesday");
            add("Thursday");
            add("Friday");
            add("Saturday");

        }};

        if (style == 0) {
            str = weekCn.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        } else if (style == 1) {
            str = weekZhou.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        } else {
            str = weekEn.get(c.get(Calendar.DAY_OF_WEEK) - 1);
        }
        return str;
    }


    /**
     * @param str   eg:2011-11-24
     * @param value 1 返回中文月份，其他返回英文月份
     * @return 月份名称
     */
    public static String getMonth(String str, String format, int value) {
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        //使用默认时区和语言环境获得一个日历。
        Calendar c = Calendar.getInstance();
        try {
            // A parse failure leaves the calendar at now, so the current month is named.
            c.setTime(sdf.parse(str));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String[] months = {"January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"};
        String[] months_cn = {"1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月"};
        if (value == 1) {
            months = months_cn;
        }
        // Calendar.MONTH is 0-based, so it indexes both arrays directly: 0 gives January or 1月.
        // value 1 selects the Chinese names; getYearMonth_string_with_showStyle passes 2 to get
        // English.
        return months[c.get(Calendar.MONTH)];
    }



    //给定的年月，返回当月的day列表数据，前面是星期表头，然后是月初空位和日期，末尾补空位，按7天一行展示
    public static List<String> getMonth_DateBeanList(int year, int month) {
        // A flat list read seven entries per row. It holds a Sunday-to-Saturday header row, then
        // leading "space" placeholders, the day numbers, and trailing placeholders that bring the
        // size to a multiple of 7.
        List<String> payloadEntity = new ArrayList<>();

        int totalDays = QsTimeUtils.getDays(year, month); // 从1900年1月1日到本月1号的天数

        // Per the mapping beside it, a remainder of 0 means the 1st falls on Monday, and each
        // higher remainder moves one day on, up to 7 for Sunday. For example, getDays(1900, 3) =
        // 59 and 59 % 7 = 3, so firstWeekDay is 4.
        int firstWeekDay = totalDays % 7 == 0 ? 1 : totalDays % 7 + 1; // 本月1号是周几  周一-》1  周二-》2  周三-》3  周四-》4  周五-》5  周六-》6  周日-》7

        // 填充周数组   7天
        payloadEntity.add("日");
        payloadEntity.add("一");
        payloadEntity.add("二");
        payloadEntity.add("三");
        payloadEntity.add("四");
        payloadEntity.add("五");
        payloadEntity.add("六");

        // 填充1号之前占的空位
        // Sunday (7) takes no space, as the Sunday column comes first.
        for (int i = 1; i <= firstWeekDay % 7 ; i++) {

            // With firstWeekDay 4, four placeholders fill the Sunday to Wednesday columns.
            payloadEntity.add("space");
        }
        // 预填充 第一周数据
        for (int i = 1; i <= 7-firstWeekDay ; i++) {
            payloadEntity.add(i + "");
        }
        int calcDay = 0;
        // Month lengths repeat the rules in getDays. Any month outside 1 to 12 is treated as 31
        // days.
        switch (month) {
            case 1:
                calcDay = 31;
                break;
            case 2:
                calcDay = year % 4 == 0 && year % 100 != 0 || year % 400 == 0 ? 29 : 28;
                break;
            case 3:
                calcDay = 31;
                break;
            case 4:
                calcDay = 30;
                break;
            case 5:
                calcDay = 31;
                break;
            case 6:
                calcDay = 30;
                break;
            case 7:
                calcDay = 31;
                break;
            case 8:
                calcDay = 31;
                break;
            case 9:
                calcDay = 30;
                break;
            case 10:
                calcDay = 31;
                break;
            case 11:
                calcDay = 30;
                break;
            case 12:
                calcDay = 31;
                break;
            default:
                calcDay = 31;
                break;
        }
        // 8 - firstWeekDay is one past the last day placed in the first row, so no day is repeated
        // or skipped.
        for (int i = 8-firstWeekDay; i <= calcDay ; i++) {
            payloadEntity.add(i + "");
        }

        // 最后一周 末尾填充空位占位
        int checkDayBound = payloadEntity.size();
        // The header is exactly 7 entries, so counting it does not change the remainder. The outer
        // % 7 keeps an already full row from gaining seven extra placeholders; for example, size
        // 38 gets 4.
        for (int i = 1; i <= (7-checkDayBound%7) % 7 ; i++) {
            payloadEntity.add("space");
        }
        // Prints the finished grid to standard output on every call.
        System.out.println(payloadEntity);

        return payloadEntity;
    }


    /**
     * @param showStyle 0是 yyyy年M月  1是 yyyy年MM月  2是 yyyy-MM  3是 yyyy/MM  4是 yyyy.MM  5是 M月  6是英文月份  其他值同1
     * @return 当前年月的字符串
     */
    public static String getYearMonth_string_with_showStyle(int showStyle) {
        // Preset to style 1, so unlisted values return the yyyy年MM月 form.
        String result = QsTimeUtils.getCurrentDate_string("yyyy年MM月");
        if (showStyle == 0) {
            result = QsTimeUtils.getCurrentDate_string("yyyy年M月");
        } else if (showStyle == 1) {
            result = QsTimeUtils.getCurrentDate_string("yyyy年MM月");

        } else if (showStyle == 2) {
            result = QsTimeUtils.getCurrentDate_string("yyyy-MM");

        } else if (showStyle == 3) {
            result = QsTimeUtils.getCurrentDate_string("yyyy/MM");

        } else if (showStyle == 4) {
            result = QsTimeUtils.getCurrentDate_string("yyyy.MM");

        } else if (showStyle == 5) {
            result = QsTimeUtils.getCurrentDate_string("M月");

        } else if (showStyle == 6) {
            String time = QsTimeUtils.getCurrentDate_string("yyyy-MM-dd");
            // Formats today and passes it to getMonth with value 2, which selects the English
            // month name.
            result = QsTimeUtils.getMonth(time, "yyyy-MM-dd", 2);
        }
        return result;
    }

    /**
     * @param birth 生日 yyyy-MM-dd
     * @return 根据生日计算的周岁，出错时返回0
     */
    public static int getAge(String birth) {
        int years = 0;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            Date judgeDate = sdf.parse(birth);
            Calendar today = Calendar.getInstance();
            // A birth date after now throws inside the try and is caught below, so it returns 0
            // just like an unparsable string.
            if (today.getTime().before(judgeDate)) {
                throw new IllegalArgumentException("The birthDay is before Now.It's unbelievable!");
            }


            // Reads today's fields before the same Calendar is reset to the birth date.
            int yearNow = today.get(Calendar.YEAR);
            int monthNow = today.get(Calendar.MONTH);
            int dayOfMonthNow = today.get(Calendar.DAY_OF_MONTH);

            today.setTime(judgeDate);
            int yearBirth = today.get(Calendar.YEAR);
            int monthBirth = today.get(Calendar.MONTH);
            int dayOfMonthBirth = today.get(Calendar.DAY_OF_MONTH);

            int age = yearNow - yearBirth;   //计算整岁数

            // Both sides use 0-based months, so the comparison is consistent. One year comes off
            // when the birth month is still ahead, or when it is this month and the birth day is
            // still ahead. For example, birth month index 5 day 20 with today month 5 day 10 gives
            // yearNow - yearBirth - 1.
            if (monthNow <= monthBirth) {
                if (monthNow == monthBirth) {
                    if (dayOfMonthNow < dayOfMonthBirth) age--;//当前日期在生日之前，年龄减一
                } else {

                    age--;//当前月份在生日之前，年龄减一

                }

            }
            years = age;
        } catch (Exception e) {

        }

        return years;
    }

    public static boolean isDay_equals(String compareDay) {
        // Pattern d gives the day of month without padding, so compareDay must look like 5, not
        // 05, to match. A null compareDay returns false.
        String currentDay = QsTimeUtils.getCurrentDate_string("d");

        if (compareDay != null && currentDay != null) {
            if (compareDay.equals(currentDay)) {
                return true;
            }
        }

        return false;
    }
}
