// Thin class under an outside name: an array node of the plist tree.
package com.longevitysoft.android.b.a.a;

import java.util.List;

public class a_2 extends h {
    private final List<h> items;

    public a_2(List<h> items) {
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public h b(int index) {
        return items.get(index);
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
