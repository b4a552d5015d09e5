// Device stand-in (a device is not rebuilt): runs the app under Robolectric, its host. It boots
// AppManager, connects the billing stand-in to the billing BIND intent, lets Robolectric's media
// player and recorder take the app's files and its interface sounds, draws the top window on
// every tick as a screen does, launches MeBooks and then reads typed commands:
//   show | tap <id name, text or content description> | type <id name> <text> | fling <id name> left|right | back
//   tap2 <x> <y> | rotate land|port | wait <ms> | shot <file.png> | quit
//   path <id name> <x1> <y1> <x2> <y2> ... (a touch path in the view's coordinates) | hold <id name> <x> <y> (a long press)
// Activities and services that the app starts are started here, as a device would.
package device;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.milero.mebooks.MeBooks;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {RegionIteratorStandIn.class, MediaPlayerStandIn.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Device.class);
        if (!result.wasSuccessful()) {
            result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    public final ArrayDeque<ActivityController<? extends Activity>> activities = new ArrayDeque<>();
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    public BillingStandIn billing;
    static Device current;

    @Test
    public void run() throws Exception {
        boot();
        launch(new Intent(RuntimeEnvironment.getApplication(), MeBooks.class));
        pump(1000);
        System.out.println("ready");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty()) continue;
            try {
                if (!command(words)) System.exit(0);
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            System.out.println("ok");
        }
    }

    /** Connects the stand-ins that a device would have to the app that Robolectric booted. */
    public void boot() {
        current = this;
        Application app = RuntimeEnvironment.getApplication();
        // An asset sound comes as a descriptor of the resources apk: it is known by its play time
        DataSource.setFileDescriptorTransform((fd, offset) -> "sound of " + mp3Millis(fd, offset) + " ms at " + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(lengthOf(source), 0));
        billing = new BillingStandIn(app);
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "BillingService"), billing);
    }

    /** The book's files play for a second; the interface sounds for their play time. */
    static int lengthOf(DataSource source) {
        try {
            Field path = DataSource.class.getDeclaredField("dataSource");
            path.setAccessible(true);
            String name = (String) path.get(source);
            return name.startsWith("sound of ") ? Integer.parseInt(name.split(" ")[2]) : 1000;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The play time of the MP3 frames from the offset on, to the first bytes that are no frame. */
    static int mp3Millis(FileDescriptor fd, long offset) {
        int[] mpeg1Kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
        int[] mpeg2Kbps = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        // Read at positions, and left open: the descriptor is the app's
        FileChannel in = new FileInputStream(fd).getChannel();
        ByteBuffer header = ByteBuffer.allocate(4);
        double millis = 0;
        try {
            for (long at = offset; in.read(header, at) == 4; header.clear()) {
                int h = header.getInt(0);
                int version = (h >>> 19) & 3, kbps = (h >>> 12) & 15, rate = (h >>> 10) & 3;
                if (h >>> 21 != 0x7FF || version == 1 || kbps == 0 || kbps == 15 || rate == 3) break;
                // Layer III: MPEG 1 (3) has 1152 samples a frame, MPEG 2 (2) and 2.5 (0) half that
                int samples = version == 3 ? 1152 : 576;
                int hertz = new int[] {44100, 48000, 32000}[rate] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
                int bitrate = 1000 * (version == 3 ? mpeg1Kbps : mpeg2Kbps)[kbps];
                millis += samples * 1000.0 / hertz;
                at += samples / 8 * bitrate / hertz + ((h >>> 9) & 1);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return (int) Math.round(millis);
    }

    boolean command(String[] w) throws Exception {
        switch (w[0]) {
            case "show":
                for (View root : roots()) show(root, "");
                break;
            case "tap":
                tap(find(w.length > 2 ? w[1] + " " + w[2] : w[1]));
                pump(300);
                break;
            case "type":
                ((TextView) find(w[1])).setText(w.length > 2 ? w[2] : "");
                pump(100);
                break;
            case "fling":
                fling(find(w[1]), "left".equals(w[2]));
                pump(1000);
                break;
            case "tap2":
                doubleTap(roots().get(roots().size() - 1), Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                pump(300);
                break;
            case "path":
                String[] xy = w[2].split("\\s+");
                float[] points = new float[xy.length];
                for (int i = 0; i < xy.length; i++) points[i] = Float.parseFloat(xy[i]);
                touch(find(w[1]), points);
                pump(300);
                break;
            case "hold":
                String[] at = w[2].split("\\s+");
                hold(find(w[1]), Float.parseFloat(at[0]), Float.parseFloat(at[1]));
                pump(300);
                break;
            case "rotate":
                // The top activity is made again for the new orientation, as a device does
                RuntimeEnvironment.setQualifiers("+" + w[1]);
                // Only the top activity is recreated; one below keeps the old configuration when
                // it comes back, where a device recreates it.
                activities.peek().configurationChange().visible();
                pump(300);
                break;
            case "back":
                back();
                pump(300);
                break;
            case "wait":
                pump(Long.parseLong(w[1]));
                break;
            case "shot":
                shot(w[1]);
                break;
            case "quit":
                return false;
            default:
                System.out.println("unknown command");
        }
        return true;
    }

    /** Runs the main looper and the background work for a while, starting what the app asked for. */
    public void pump(long ms) {
        // App time moves 20 ms a cycle whatever the cycle took, so it falls behind the wall clock
        // that ends the loop; a device's clocks move together.
        long end = System.currentTimeMillis() + ms;
        do {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            startRequested();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            frame();
        } while (System.currentTimeMillis() < end);
    }

    Bitmap screen;

    /** Draws the top window, as a screen does on every frame: what moves in computeScroll moves on. */
    void frame() {
        try {
            List<View> windows = roots();
            View top = windows.isEmpty() ? null : windows.get(windows.size() - 1);
            if (top == null || top.getWidth() == 0 || top.getHeight() == 0) return;
            if (screen == null || screen.getWidth() != top.getWidth() || screen.getHeight() != top.getHeight())
                screen = Bitmap.createBitmap(top.getWidth(), top.getHeight(), Bitmap.Config.ARGB_8888);
            top.draw(new android.graphics.Canvas(screen));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    void startRequested() {
        ShadowApplication app = Shadows.shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStoppedService()) != null) {
            ServiceController<? extends Service> s = intent.getComponent() == null ? null
                    : services.remove(intent.getComponent().getClassName());
            if (s != null) s.destroy();
        }
        while ((intent = app.getNextStartedService()) != null) {
            if (intent.getComponent() == null) continue;
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> s = services.get(name);
            if (s == null) {
                try {
                    s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                services.put(name, s);
            }
            // Every start is given startId 1; a device gives each start of a running service a
            // higher one.
            s.withIntent(intent).startCommand(0, 1);
        }
        for (ActivityController<? extends Activity> c : activities) {
            Activity a = c.get();
            billing.answerPurchase(a);
            while ((intent = Shadows.shadowOf(a).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null) launch(intent);
            }
        }
        while ((intent = app.getNextStartedActivity()) != null) {
            if (intent.getComponent() != null) launch(intent);
        }
        ActivityController<? extends Activity> top = activities.peek();
        // Only a finishing top activity is removed, one per cycle; a device also destroys
        // finishing activities below it.
        if (top != null && top.get().isFinishing()) {
            activities.pop().pause().stop().destroy();
            ActivityController<? extends Activity> under = activities.peek();
            if (under != null) under.restart().resume();
        }
    }

    @SuppressWarnings("unchecked")
    public void launch(Intent intent) {
        ActivityController<? extends Activity> under = activities.peek();
        if (under != null) under.pause().stop();
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            // Always a new instance on top: intent flags and launch modes, which a device applies,
            // are ignored.
            activities.push(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The windows on screen, the top one last: the activity's and its dialogs'. */
    @SuppressWarnings("unchecked")
    public static List<View> roots() throws Exception {
        Class<?> globalType = Class.forName("android.view.WindowManagerGlobal");
        Object global = globalType.getMethod("getInstance").invoke(null);
        Field views = globalType.getDeclaredField("mViews");
        views.setAccessible(true);
        List<View> shown = new ArrayList<>();
        for (View v : (List<View>) views.get(global)) {
            // the windows of the activities under the top one stay attached: they are not on screen
            if (current != null && !current.activities.isEmpty()
                    && v == current.activities.peek().get().getWindow().getDecorView()) shown.clear();
            if (v.isShown()) shown.add(v);
        }
        return shown;
    }

    void show(View v, String indent) {
        if (!v.isShown()) return;
        String id = v.getId() > 0 ? name(v) : "-";
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\""
                : v.getContentDescription() != null ? " [" + v.getContentDescription() + "]" : "";
        System.out.println(indent + id + " " + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) show(g.getChildAt(i), indent + "  ");
        }
    }

    static String name(View v) {
        try {
            return v.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "#" + v.getId();
        }
    }

    /** The shown view with this id name or text, searched from the top window down; one on screen first (not a pager's other page). */
    public static View find(String key) throws Exception {
        List<View> windows = roots();
        for (int i = windows.size() - 1; i >= 0; i--) {
            View found = find(windows.get(i), key, true);
            if (found == null) found = find(windows.get(i), key, false);
            if (found != null) return found;
        }
        throw new IllegalArgumentException("no view " + key);
    }

    static View find(View v, String key, boolean onScreen) {
        if (!v.isShown() || onScreen && !v.getGlobalVisibleRect(new android.graphics.Rect())) return null;
        if ((v.getId() > 0 && key.equals(name(v)))
                || (v instanceof TextView && key.contentEquals(((TextView) v).getText()))
                || key.equals(String.valueOf(v.getContentDescription()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), key, onScreen);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A click where the view listens for one; a row of a list gets an item click; else a touch. */
    public static void tap(View v) {
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent()) {
            if (row.hasOnClickListeners()) {
                row.performClick();
                return;
            }
            if (row.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        long now = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Two quick taps at a point of the window, as a finger gives them. */
    public static void doubleTap(View window, float x, float y) {
        long now = SystemClock.uptimeMillis();
        for (long t = now; t <= now + 100; t += 100) {
            window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /** A quick horizontal swipe across the view: left turns forward, right turns back. */
    public static void fling(View v, boolean left) {
        long now = SystemClock.uptimeMillis();
        float from = v.getWidth() * (left ? 0.8f : 0.2f), to = v.getWidth() * (left ? 0.2f : 0.8f);
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            float x = from + (to - from) * i / 5;
            v.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, to, y, 0));
    }

    /** A finger drawn through the points of the view, 20 ms apart: down at the first, up at the last. */
    public static void touch(View v, float... xy) {
        long now = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        for (int i = 0; i < n; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            v.dispatchTouchEvent(MotionEvent.obtain(now, now + i * 20, action, xy[2 * i], xy[2 * i + 1], 0));
        }
    }

    /** A finger held still at a point of the view for a second of the main looper's time, past the long-press timeouts. */
    public static void hold(View v, float x, float y) {
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(1000, java.util.concurrent.TimeUnit.MILLISECONDS);
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, x, y, 0));
    }

    public void back() throws Exception {
        List<View> windows = roots();
        View top = windows.get(windows.size() - 1);
        // Through the window, as the key comes on a device: the activity's onKeyDown sees it too
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** A screenshot of the top window, drawn with Robolectric's native graphics. */
    public static void shot(String file) throws Exception {
        List<View> windows = roots();
        View top = windows.get(windows.size() - 1);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, top.getWidth()), Math.max(1, top.getHeight()), Bitmap.Config.ARGB_8888);
        top.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
