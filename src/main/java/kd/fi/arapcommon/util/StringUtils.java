/*
 * Null-or-empty checks; a string of only spaces counts as not empty.
 */
package kd.fi.arapcommon.util;

/**
 * 字符串工具
 */
public class StringUtils {

    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
