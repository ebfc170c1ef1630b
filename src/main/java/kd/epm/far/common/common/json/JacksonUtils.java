/*
 * Converts objects to and from JSON text through one ObjectMapper that all callers share. Each
 * method turns Jackson's checked IOException into an IllegalArgumentException that keeps the cause
 * and its message.
 */
package kd.epm.far.common.common.json;

import java.io.IOException;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

/**
 * JSON through Jackson. Unknown properties are ignored; IO errors become unchecked exceptions.
 */
public class JacksonUtils {

    /**
     * With FAIL_ON_UNKNOWN_PROPERTIES off, JSON fields that the target class lacks are dropped
     * instead of failing. With FAIL_ON_EMPTY_BEANS off, an object with no serializable properties
     * is written as {} instead of throwing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

    public static String toJson(Object obj) {
        try {
            return MAPPER.writeValueAsString(obj);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * The TypeReference form keeps generic element types; for example, List<Long> gives Long
     * elements, where List.class would give Integers or plain maps.
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
