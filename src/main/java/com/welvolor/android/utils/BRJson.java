package com.welvolor.android.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;

/**
 * JSON conversion through Gson.
 */
public class BRJson {
    private static final Gson gson = new Gson();

    public static String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Fills {@code bean} with the fields of {@code data} (a JSON object or its text).
     */
    public static <T> T toBean(Object data, final T bean) {
        // The creator hands Gson this bean instead of a new instance, so fields missing from data
        // keep their values. A Gson is built per call because the creator is tied to one bean.
        Gson filler = new GsonBuilder()
                .registerTypeAdapter(bean.getClass(), (InstanceCreator<T>) type -> bean).create();
        filler.fromJson(String.valueOf(data), bean.getClass());
        return bean;
    }
}
