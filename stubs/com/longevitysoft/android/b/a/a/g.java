// Thin class under an outside name: a parsed plist, holding the root node of its tree.
package com.longevitysoft.android.b.a.a;

public class g {
    private final h root;

    public g(h root) {
        this.root = root;
    }

    public h a() {
        return root;
    }

    @Override
    public String toString() {
        return String.valueOf(root);
    }
}
