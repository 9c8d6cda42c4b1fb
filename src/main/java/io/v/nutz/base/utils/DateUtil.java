/*
 * Reads the system clock in the default zone on each call: getDate gives ISO yyyy-MM-dd,
 * getDateTime gives yyyy-MM-dd HH:mm:ss, and getYear gives the year number.
 */
package io.v.nutz.base.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

public class DateUtil {

    public static String getDate() {
        return LocalDate.now().toString();
    }

    public static String getDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    public static int getYear() {
        return LocalDate.now().getYear();
    }
}
