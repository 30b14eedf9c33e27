package com.adventnet.servicedesk.common;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Money amounts between the server locale's written form ("1,234.50") and the plain form that is
 * parsed and stored ("1234.5").
 */
public class LocaleUtil {

    private static LocaleUtil instance = null;

    public static synchronized LocaleUtil getInstance() {
        if (instance == null) {
            instance = new LocaleUtil();
        }
        return instance;
    }

    private static Number parse(String text) {
        if (text == null || text.trim().length() == 0) {
            return null;
        }
        ParsePosition pos = new ParsePosition(0);
        Number n = NumberFormat.getNumberInstance(Locale.getDefault()).parse(text.trim(), pos);
        return pos.getIndex() == text.trim().length() ? n : null;
    }

    /** The plain form of an amount written in the locale; the text itself when it is no number. */
    public String getLocaleValue(String text) {
        Number n = parse(text);
        return n == null ? text : BigDecimal.valueOf(n.doubleValue()).toPlainString();
    }

    /** The amount written in the locale with two decimals; the text itself when it is no number. */
    public String getLocaleNumber(String text) {
        Number n = parse(text);
        if (n == null) {
            return text;
        }
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(Locale.getDefault());
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(n.doubleValue());
    }

    /** A stored amount ("1234.5") written in the locale. */
    public String getValueString(String stored) {
        try {
            NumberFormat format = NumberFormat.getNumberInstance(Locale.getDefault());
            format.setMaximumFractionDigits(340);
            return getLocaleNumber(format.format(Double.parseDouble(stored)));
        } catch (NumberFormatException e) {
            return stored;
        }
    }
}
