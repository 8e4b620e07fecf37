/*
 * Static JSON helpers built around one shared Jackson ObjectMapper. Each helper wraps the checked
 * exception in an unchecked one with Throwables.propagate. Because propagate always throws, the
 * trailing return null lines are never reached.
 */
package com.zalsanix.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Throwables;

import java.io.IOException;
import java.io.InputStream;

public class JsonUtils
{
    /**
     * One mapper is shared by every call. Jackson's ObjectMapper can be shared across threads once
     * it is configured.
     */
    private static final ObjectMapper jsonObjectMapper = createObjectMapper();

    public static ObjectMapper createObjectMapper()
    {
        // With visibility NONE for every accessor, only explicitly annotated properties are read
        // or written. Unknown JSON fields are ignored instead of causing an error.
        return new ObjectMapper()
                .configure(SerializationFeature.USE_EQUALITY_FOR_OBJECT_ID, true)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE);
    }

    public static <T> T fromJson(String content, Class<T> valueType)
    {
        try
        {
            return jsonObjectMapper.readValue(content, valueType);
        }
        catch (IOException e)
        {
            // Rethrows the IOException wrapped in a RuntimeException, so callers never see null
            // returned for a parse error.
            Throwables.propagate(e);
        }

        return null;
    }

    public static <T> T fromJson(String content, TypeReference<T> typeReference)
    {
        try
        {
            return jsonObjectMapper.readValue(content, typeReference);
        }
        catch (IOException e)
        {
            Throwables.propagate(e);
        }

        return null;
    }

    public static <T> T fromJson(InputStream source, Class<T> valueType)
    {
        try
        {
            return jsonObjectMapper.readValue(source, valueType);
        }
        catch (IOException e)
        {
            Throwables.propagate(e);
        }

        return null;
    }

    public static String toJson(Object value)
    {
        try
        {
            return jsonObjectMapper.writeValueAsString(value);
        }
        catch (JsonProcessingException e)
        {
            Throwables.propagate(e);
        }

        return null;
    }
}
