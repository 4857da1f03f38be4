package com.scoreloop.client.android.core.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class Formats {

    /**
     * The server's date strings: UTC, e.g. "2011-05-04T10:15:30Z". It is shared by the main thread
     * and the disk thread (DiskAsyncTask), so formatting and parsing are synchronized.
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {

        private static final long serialVersionUID = 1L;

        {
            setTimeZone(TimeZone.getTimeZone("UTC"));
        }

        // DateFormat.format(Date) and parse(String) both end in these overloads, so the common
        // calls are synchronized too.
        @Override
        public synchronized StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition pos) {
            return super.format(date, toAppendTo, pos);
        }

        @Override
        public synchronized Date parse(final String text, final ParsePosition pos) {
            return super.parse(text, pos);
        }
    };

    private Formats() {
    }
}
