// Thin class under an outside name: plist XML parser; parses with dd-plist and hands the result
// to its handler (b_2), which builds the tree.
package com.longevitysoft.android.b.a;

import com.dd.plist.PropertyListParser;

import java.nio.charset.StandardCharsets;

public class e {
    private b_2 handler;

    public void a(b_2 handler) {
        this.handler = handler;
    }

    /** Parses the plist text; a malformed one throws IllegalArgumentException. */
    public void a(String xml) {
        try {
            handler.a(PropertyListParser.parse(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            throw new IllegalArgumentException(ex);
        }
    }
}
