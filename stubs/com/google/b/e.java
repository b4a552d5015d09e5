// Thin class under an outside name: JSON mapper, hands on to Gson.
package com.google.b;

import com.google.gson.Gson;

import java.io.Reader;

public class e {
    private final Gson gson = new Gson();

    public String a(Object src) {
        return gson.toJson(src);
    }

    public <T> T a(Reader json, Class<T> type) {
        return gson.fromJson(json, type);
    }
}
