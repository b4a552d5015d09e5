// Thin class under an outside name: the handler of the plist XML parser (e); it builds the tree
// of nodes from what the parser read and holds the resulting plist.
package com.longevitysoft.android.b.a;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.longevitysoft.android.b.a.a.a_2;
import com.longevitysoft.android.b.a.a.d_2;
import com.longevitysoft.android.b.a.a.g;
import com.longevitysoft.android.b.a.a.h;
import com.longevitysoft.android.b.a.a.j;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class b_2 {
    private g plist;

    public g a() {
        return plist;
    }

    void a(NSObject root) {
        plist = new g(toNode(root));
    }

    private static h toNode(NSObject object) {
        if (object instanceof NSDictionary) {
            Map<String, h> entries = new LinkedHashMap<String, h>();
            for (Map.Entry<String, NSObject> entry : ((NSDictionary) object).entrySet())
                entries.put(entry.getKey(), toNode(entry.getValue()));
            return new d_2(entries);
        }
        if (object instanceof NSArray) {
            ArrayList<h> items = new ArrayList<h>();
            for (NSObject item : ((NSArray) object).getArray())
                items.add(toNode(item));
            return new a_2(items);
        }
        if (object instanceof NSNumber)
            return new j(((NSNumber) object).floatValue());
        return new h.Value(object.toJavaObject());
    }
}
