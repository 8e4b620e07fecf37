package com.zalsanix.persistence.ws;

/**
 * Jackson deserializer for date text in WS_DATE_FORMAT, for example "2015-03-21". The date is
 * midnight of that day in the device's default time zone.
 */
public class DateDeserializer extends DateTimeDeserializer {

    public DateDeserializer() {
        super(Formats.WS_DATE_FORMAT);
    }
}
