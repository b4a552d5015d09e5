// Stand-in for a piece of the host: Robolectric 4.18.1 binds RegionIterator's natives only up to
// SDK 34, so on SDK 35 every region iterated as no rectangles at all. This iterates the region as
// the graphics library does: bands of rows with the same spans, one rectangle per span and band,
// top to bottom and left to right, read off the region with Region.contains.
package device;

import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.RegionIterator;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

@Implements(value = RegionIterator.class, minSdk = 35)
public class RegionIteratorStandIn {

    private final List<Rect> rects = new ArrayList<>();
    private int next;

    @Implementation
    protected void __constructor__(Region region) {
        Rect bounds = region.getBounds();
        List<Integer> band = null;
        int bandTop = bounds.top;
        for (int y = bounds.top; y <= bounds.bottom; y++) {
            // The row's spans as start, end pairs; the row under the bounds has none
            List<Integer> spans = new ArrayList<>();
            for (int x = bounds.left; y < bounds.bottom && x < bounds.right; x++) {
                if (region.contains(x, y) == (spans.size() % 2 == 0)) spans.add(x);
            }
            if (spans.size() % 2 == 1) spans.add(bounds.right);
            if (!spans.equals(band)) {
                for (int i = 0; band != null && i < band.size(); i += 2) {
                    rects.add(new Rect(band.get(i), bandTop, band.get(i + 1), y));
                }
                band = spans;
                bandTop = y;
            }
        }
    }

    @Implementation
    protected boolean next(Rect rect) {
        if (next == rects.size()) return false;
        rect.set(rects.get(next++));
        return true;
    }
}
