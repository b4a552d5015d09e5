// Thin class under an outside name: a dict node of the plist tree, its entries by key.
package com.longevitysoft.android.b.a.a;

import java.util.Map;

public class d_2 extends h {
    private final Map<String, h> entries;

    public d_2(Map<String, h> entries) {
        this.entries = entries;
    }

    public Map<String, h> a() {
        return entries;
    }

    @Override
    public String toString() {
        return entries.toString();
    }
}
