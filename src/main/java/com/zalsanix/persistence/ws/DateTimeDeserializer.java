/*
 * Jackson deserializer that turns a JSON string into a Date using a SimpleDateFormat pattern. The
 * default pattern is the web-service date-time format.
 */
package com.zalsanix.persistence.ws;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeDeserializer extends JsonDeserializer<Date> {

    private final SimpleDateFormat formatter;

    public DateTimeDeserializer() {
        this(Formats.WS_DATE_TIME_FORMAT);
    }

    /**
     * Lets a subclass supply its own pattern while reusing the parsing below.
     */
    protected DateTimeDeserializer(String format) {
        formatter = new SimpleDateFormat(format);
    }

    @Override
    public Date deserialize(final JsonParser jsonParser, final DeserializationContext deserializationContext)
            throws IOException, JsonProcessingException {
        Date date = null;
        try {
            final String text = jsonParser.getText();
            // Null or empty text is not parsed and yields a null Date instead of an error.
            if (!Strings.isNullOrEmpty(text)) {
                date = formatter.parse(text);
            }
        } catch (ParseException e) {
            // Guava's propagate always throws, wrapping the checked ParseException in a
            // RuntimeException, so text that does not match the pattern fails the whole
            // deserialization.
            Throwables.propagate(e);
        }
        return date;
    }

}
