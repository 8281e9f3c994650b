// Stand-in for an outside library that cannot be fetched here: only the members this project
// calls, written from its callers.
package edu.sc.seis.fissuresUtil.chooser;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * A DecimalFormat that threads take turns on, with ASCII digits whatever the locale.
 */
public class ThreadSafeDecimalFormat {

    public ThreadSafeDecimalFormat(String pattern) {
        format = new DecimalFormat(pattern, DecimalFormatSymbols.getInstance(Locale.ROOT));
    }

    public synchronized String format(long number) {
        return format.format(number);
    }

    private final DecimalFormat format;
}
