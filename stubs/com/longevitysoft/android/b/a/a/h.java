// Thin class under an outside name: base of the nodes of the plist tree built by the plist XML
// parser (com.longevitysoft.android.b.a.e).
package com.longevitysoft.android.b.a.a;

public abstract class h {
    /** A leaf that is neither a number nor a container (string, date, data), holding its value. */
    public static class Value extends h {
        private final Object value;

        public Value(Object value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }
}
