/*
 * Spells an amount given as text in Chinese capital numerals; non-numeric text throws
 * NumberFormatException.
 */
package io.v.nutz.util;

import cn.hutool.core.convert.Convert;

public class MoneyUtil {

    /**
     * 金额转人民币大写, 如 1234.5 -> 壹仟贰佰叁拾肆元伍角
     */
    public static String toRMBUpper(String money) {
        return Convert.digitToChinese(Double.valueOf(money));
    }
}
