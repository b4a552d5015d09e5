// Thin class under an outside name: a number node (integer or real) of the plist tree.
package com.longevitysoft.android.b.a.a;

public class j extends h {
    private final float number;

    public j(float number) {
        this.number = number;
    }

    public float a() {
        return number;
    }

    @Override
    public String toString() {
        return String.valueOf(number);
    }
}
