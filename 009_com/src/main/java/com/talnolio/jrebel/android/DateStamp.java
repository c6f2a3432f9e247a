package com.talnolio.jrebel.android;

import org.joda.time.DateTime;

public final class DateStamp {
    public final DateTime dateTime;

    public DateStamp(DateTime dateTime) {
        this.dateTime = dateTime;
    }

    public static DateStamp now() {
        return new DateStamp(DateTime.now());
    }
}
