/*
 * Lays tappable hotspot outlines over a spread of two pages. It turns each page's stored point
 * lists into closed paths and draws them in colours that mark selection, editing or playing audio.
 * A drag of more than 8 pixels traces a new outline. On release, an outline that is big enough is
 * kept in hotspotPaths, and its points, stored as fractions of the page, go into the page's
 * hotspot list and are flagged for saving. Holding still for longPressDelay milliseconds starts an
 * audio recording, and the release attaches the recording to the hotspot under the finger. Before
 * use, setCurlView must be called and then initialize; the shared application object supplies the
 * book and the playing page states that onDraw reads.
 */
package com.mellavia.reader.curl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.RegionIterator;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mellavia.reader.audio.AudioRecorder;
import com.mellavia.reader.audio.SoundEffectPlayer;
import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Page;
import com.mellavia.reader.model.Points;
import com.mellavia.reader.services.WriteToDiskIntent;
import com.mellavia.reader.state.PageState;
import com.milero.mebooks.AppManager;

import java.io.IOException;
import java.util.ArrayList;

public class HotspotView extends View {
    /**
     * The touched page's own hotspot list, taken on each touch-down, or null when the touch lands
     * on the page slot left of the cover; saveHotspot appends to it.
     */
    private ArrayList<Hotspot> hotspots;
    /**
     * Made fresh on every touch-down; saveHotspot gives it the stroke's points before adding it.
     */
    private Hotspot newHotspot;
    private Paint magentaFillPaint;
    private Paint magentaStrokePaint;
    private Paint cyanStrokePaint;
    private Paint cyanFillPaint;
    private Paint redFillPaint;
    private Paint redStrokePaint;
    private Paint orangeFillPaint;
    private Paint orangeStrokePaint;
    /**
     * View-pixel outlines of both visible pages, left page first, in load order; indexOfPathAt,
     * isOnPath and selectedIndex all count positions in this list.
     */
    ArrayList<Path> hotspotPaths;
    /**
     * The outline being traced; each touch-down replaces it with an empty Path, and it only gets a
     * starting moveTo when the touch may draw.
     */
    private Path currentPath;
    private RectF pathBounds;
    /**
     * Where the current touch began; ACTION_UP closes the outline back to this point.
     */
    private PointF touchDownPoint;
    /**
     * Latest touch position, held on the page half where the touch started; the long press uses it
     * to pick the hotspot and name the recording.
     */
    PointF currentPoint;
    boolean showHotspots;
    AppManager appManager;
    Context context;
    private GestureDetector gestureDetector;
    boolean isDrawing;
    /**
     * While true, touches reach only the gesture detector; set through setAnimating.
     */
    private boolean animating;
    boolean recording;
    boolean editing;
    boolean highlighting;
    /**
     * True once a drag has started the creation cue sound; it keeps later moves from starting the
     * cue again until release or stopAudio clears it.
     */
    boolean audioPlayingInBackground;
    boolean dragged;
    /**
     * Set when a hotspot is added or a recording starts; hideHotspots starts the write service
     * once and clears it.
     */
    boolean pendingSave;
    boolean shrinkMode;
    int hotspotIndex = -1;
    private Path pendingPath = null;

    String audioFileName;
    AudioRecorder hotspotRecorder;
    CurlView curlView;
    SoundEffectPlayer soundPlayer;

    /**
     * View-pixel points of the current stroke, touch-down point first; saveHotspot turns them into
     * page fractions, and getPageNumberIndex reads the first one in edit mode.
     */
    ArrayList<PointF> touchPoints;


    public int pageWidth;
    /**
     * Position in hotspotPaths drawn as selected; -1 when no hotspot is under the finger.
     */
    int selectedIndex;
    /**
     * Long-press delay in milliseconds, counted from touch-down.
     */
    public static int longPressDelay = 500;
    /**
     * The four sizes are copied from CurlActivity's static fields in initialize; each width is
     * also the x at which the right page starts.
     */
    private int portraitHeight;
    private int landscapeHeight;
    private int landscapeWidth;
    private int portraitWidth;
    private boolean touchOnHotspot;

    public HotspotView(Context context) {
        super(context);
        this.context = context;
        this.gestureDetector = new GestureDetector(context,  new HotspotGestureListener(this));
        // The application object must be an AppManager, since the cast fails otherwise; it holds
        // the installed book and the reader page states.
        this.appManager = (AppManager) context.getApplicationContext();
        // Every constructor registers for "PLAYBACK_FINISHED" so that the playing highlight is
        // cleared when audio ends; onDetachedFromWindow unregisters, when the reader's window goes.
        LocalBroadcastManager.getInstance(this.context).registerReceiver(messageReceiver,
                new IntentFilter("PLAYBACK_FINISHED"));
    }

    public HotspotView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.gestureDetector = new GestureDetector(context,  new HotspotGestureListener(this));
        this.appManager = (AppManager) context.getApplicationContext();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(messageReceiver,
                new IntentFilter("PLAYBACK_FINISHED"));
    }

    public HotspotView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        this.gestureDetector = new GestureDetector(context,  new HotspotGestureListener(this));
        this.appManager = (AppManager) context.getApplicationContext();
        LocalBroadcastManager.getInstance(this.context).registerReceiver(messageReceiver,
                new IntentFilter("PLAYBACK_FINISHED"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(this.context).unregisterReceiver(messageReceiver);
    }


    /**
     * Plays a file from the assets' Sounds folder through a new SoundEffectPlayer, which replaces
     * the field. If the asset cannot be opened, the error is printed and the player is built with
     * a null descriptor.
     */
    void playSound(String soundFile){
        AssetManager manager = context.getAssets();
        AssetFileDescriptor assetFileDescriptor = null;
        try {
            assetFileDescriptor = manager.openFd("Sounds/" + soundFile);
        } catch (IOException e) {
            e.printStackTrace();
        }

        soundPlayer = new SoundEffectPlayer(context, assetFileDescriptor);
        soundPlayer.playIfNotSilent();
    }


    public void stopAudio(){
        // Clearing the flag first lets the next drag play the creation cue again; with no player
        // made yet, nothing else happens.
        audioPlayingInBackground = false;
        if(soundPlayer != null){
            soundPlayer.reset();
        }
    }

    /**
     * Builds four colour pairs, each a fill and a dashed stroke at alpha 0x66. Magenta is the
     * default, red marks the hotspot picked for recording, orange the one picked in edit mode, and
     * cyan one whose audio is playing.
     */
    private void initPaints() {
        magentaFillPaint = new Paint();
        magentaFillPaint.setARGB(0x66, 0xff, 0, 0xff);
        magentaFillPaint.setStyle(Paint.Style.FILL);
        magentaFillPaint.setPathEffect(new DashPathEffect(new float[]{ 10.0f, 20.0f }, 0.0f));
        magentaFillPaint.setStrokeWidth(4.0f);
        magentaFillPaint.setAntiAlias(true);

        magentaStrokePaint = new Paint();
        magentaStrokePaint.setARGB(0x66, 0xff, 0, 0xff);
        magentaStrokePaint.setStyle(Paint.Style.STROKE);
        magentaStrokePaint.setPathEffect(new DashPathEffect(new float[]{ 20.0f, 10.0f }, 5.0f));
        magentaStrokePaint.setStrokeWidth(4.0f);
        magentaStrokePaint.setAntiAlias(true);

        cyanFillPaint = new Paint();
        cyanFillPaint.setARGB(0x66, 0, 0xff, 0xff);
        cyanFillPaint.setStyle(Paint.Style.FILL);
        cyanFillPaint.setPathEffect(new DashPathEffect(new float[]{ 10.0f, 20.0f }, 0.0f));
        cyanFillPaint.setStrokeWidth(4.0f);
        cyanFillPaint.setAntiAlias(true);

        cyanStrokePaint = new Paint();
        cyanStrokePaint.setARGB(0x66, 0, 0xff, 0xff);
        cyanStrokePaint.setStyle(Paint.Style.STROKE);
        cyanStrokePaint.setPathEffect(new DashPathEffect(new float[]{ 20.0f, 10.0f }, 5.0f));
        cyanStrokePaint.setStrokeWidth(4.0f);
        cyanStrokePaint.setAntiAlias(true);

        redFillPaint = new Paint();
        redFillPaint.setARGB(0x66, 0xff, 0, 0);
        redFillPaint.setStyle(Paint.Style.FILL);
        redFillPaint.setPathEffect(new DashPathEffect(new float[]{ 10.0f, 20.0f }, 0.0f));
        redFillPaint.setStrokeWidth(4.0f);
        redFillPaint.setAntiAlias(true);

        redStrokePaint = new Paint();
        redStrokePaint.setARGB(0x66, 0xff, 0, 0);
        redStrokePaint.setStyle(Paint.Style.STROKE);
        redStrokePaint.setPathEffect(new DashPathEffect(new float[]{ 20.0f, 10.0f }, 5.0f));
        redStrokePaint.setStrokeWidth(4.0f);
        redStrokePaint.setAntiAlias(true);

        orangeFillPaint = new Paint();
        orangeFillPaint.setARGB(0x66, 0xff, 0x7f, 0);
        orangeFillPaint.setStyle(Paint.Style.FILL);
        orangeFillPaint.setPathEffect(new DashPathEffect(new float[]{ 10.0f, 20.0f }, 0.0f));
        orangeFillPaint.setStrokeWidth(4.0f);
        orangeFillPaint.setAntiAlias(true);

        orangeStrokePaint = new Paint();
        orangeStrokePaint.setARGB(0x66, 0xff, 0x7f, 0);
        orangeStrokePaint.setStyle(Paint.Style.STROKE);
        orangeStrokePaint.setPathEffect(new DashPathEffect(new float[]{ 20.0f, 10.0f }, 5.0f));
        orangeStrokePaint.setStrokeWidth(4.0f);
        orangeStrokePaint.setAntiAlias(true);
    }

    /**
     * Must run after setCurlView, because it reads the curl view's current index. It resets the
     * mode flags, takes the page sizes, and rebuilds the paths from the left page (index*2-1) and
     * then the right page (index*2). On spread 0 the left index is -1, which loadPageHotspots
     * skips. Any exception while loading is printed and leaves the paths loaded before it.
     */
    public void initialize () {
        this.recording = false;
        this.editing = false;
        this.highlighting = false;
        this.pendingSave = false;
        this.shrinkMode = false;
        initPaints();
        landscapeWidth = CurlActivity.scaledPageWidth;
        landscapeHeight = CurlActivity.scaledPageHeight;
        portraitWidth = CurlActivity.centerOffset;
        portraitHeight = CurlActivity.bookHeight;
        hotspots = new ArrayList <Hotspot>();
        hotspotPaths = new ArrayList<Path>();
        currentPath = new Path();
        pathBounds = new RectF();
        pathBounds.set(-1.7883435f, 1.0f, 1.7883435f, -1.0f);

        try {
            loadPageHotspots(this.curlView.getCurrentIndex() * 2 - 1);
            loadPageHotspots(this.curlView.getCurrentIndex() * 2);
        }catch (Exception e){
            System.err.println(e.getLocalizedMessage());
        }

    }


    /**
     * Appends one closed path per stored hotspot of the given page to hotspotPaths, in list order,
     * and hands each playing hotspot's path to its PageState. A negative index loads nothing.
     */
    void loadPageHotspots(int pageNumberIndex){
        if(pageNumberIndex > -1) {
            animating = false;
            showHotspots = true;
            isDrawing = false;
            int count = 0;
            if (this.appManager.getInstalledBook().getPages().get(pageNumberIndex).getHotspots() != null ) {
                for (Hotspot h : this.appManager.getInstalledBook().getPages().get(pageNumberIndex).getHotspots()) {
                    currentPath = new Path();

                    if (h.getPoints() != null) {
                        boolean first = true;
                        for (Points p : h.getPoints()) {
                            // Negative coordinates are clamped; values below 2 are page-relative and get scaled to the view
                            if (p.getX() < 0 || p.getY() < 0) {
                                // These setters change the stored point itself, so the clamped
                                // value stays in the book and is what saveHotspot-free later loads
                                // see.
                                if (p.getX() < 0) p.setX(0f);
                                if (p.getY() < 0) p.setY(0f);
                            } else {
                                // Either coordinate under 2 makes both scale, so (1.5, 300) also
                                // has its y multiplied. The scaled copy replaces only the loop
                                // variable, never the stored point. Example on an even page with
                                // viewport 1000 by 800: (0.5, 0.25) becomes (750, 200).
                                if (p.getX() < 2 || p.getY() < 2)
                                    p = scalePoint(p, pageNumberIndex);
                            }
                            if (first) {
                                currentPath.moveTo(p.getX(), p.getY());
                                first = false;
                            } else {
                                currentPath.lineTo(p.getX(), p.getY());
                                this.invalidate();
                            }

                        }

                        // Closes the outline with a line back to the first point, scaled by the
                        // same rule; a hotspot with an empty point list adds no path.
                        if (h.getPoints().size() > 0) {
                            if (h.getPoints().get(0).getX() < 2 || h.getPoints().get(0).getY() < 2) {
                                Points p = scalePoint(h.getPoints().get(0), pageNumberIndex);
                                currentPath.lineTo(p.getX(), p.getY());
                            } else {
                                currentPath.lineTo(h.getPoints().get(0).getX(), h.getPoints().get(0).getY());
                            }
                            hotspotPaths.add(currentPath);
                        }



                        // count is the hotspot's position among those that have a point list. A
                        // playing PageState for this page and position takes this exact Path
                        // object, which onDraw then compares against to pick cyan.
                        for (PageState ps : appManager.getReaderPages()) {
                            if (ps.getPage() == pageNumberIndex && ps.getPageCount() == count && ps.getAudio().isPlaying()) {
                                ps.setPath(currentPath);
                                break;
                            }
                        }
                        count++;
                    }
                }
            }
        }
    }

    /**
     * Hides the overlay and leaves recording mode; if anything changed since the last save, it
     * starts the write service once.
     */
    public void hideHotspots(){
        showHotspots = false;
        this.recording = false;
        this.invalidate();
        if(pendingSave){
            pendingSave = false;
            writeBookToDisk(appManager.getInstalledBook());
        }
    }

    @Override
    protected void onDraw (Canvas canvas) {
        if (showHotspots) {

            // The stroke in progress is drawn under the stored outlines, except while a recording
            // highlight is shown.
            if (!highlighting) {
                if (isDrawing) {
                    canvas.drawPath (currentPath, magentaFillPaint);
                    canvas.drawPath(currentPath, magentaStrokePaint);
                }
            }
            // The modes are checked in the order highlighting, editing, shrinkMode, so only the
            // first one that is set decides how selectedIndex is drawn; count follows the
            // hotspotPaths order.
            int count = 0;
            for (Path hotPath : hotspotPaths) {
                if (highlighting) {
                    if (count == selectedIndex) {
                        canvas.drawPath(hotPath, redFillPaint);
                        canvas.drawPath(hotPath, redStrokePaint);
                    } else {
                        canvas.drawPath(hotPath, magentaFillPaint);
                        canvas.drawPath(hotPath, magentaStrokePaint);
                    }
                } else if (editing) {
                    if (count == selectedIndex) {
                        Matrix scaleMatrix = new Matrix();
                        RectF r = new RectF();
                        hotPath.computeBounds(r, true);
                        // A scaled copy is drawn, so the stored path keeps its size: the selection
                        // shows 1.25 times as large on every redraw in edit mode.
                        scaleMatrix.setScale (1.25f, 1.25f, r.centerX(), r.centerY());
                        Path scaledPath = new Path();
                        hotPath.transform(scaleMatrix, scaledPath);
                        canvas.drawPath(scaledPath, orangeFillPaint);
                        canvas.drawPath(scaledPath, orangeStrokePaint);
                    } else {
                        canvas.drawPath(hotPath, magentaFillPaint);
                        canvas.drawPath(hotPath, magentaStrokePaint);
                    }
                } else if (shrinkMode){
                    if(count == selectedIndex){
                        Matrix scaleMatrix = new Matrix();
                        RectF r = new RectF();
                        hotPath.computeBounds(r, true);
                        // Also a scaled copy: each redraw shows it 0.8 times as large, once.
                        // onTouchEvent sets shrinkMode to false on every touch.
                        scaleMatrix.setScale (0.8f, 0.8f, r.centerX(), r.centerY());
                        Path scaledPath = new Path();
                        hotPath.transform(scaleMatrix, scaledPath);
                        canvas.drawPath(scaledPath, magentaFillPaint);
                        canvas.drawPath(scaledPath, magentaStrokePaint);
                    } else {
                        canvas.drawPath(hotPath, magentaFillPaint);
                        canvas.drawPath(hotPath, magentaStrokePaint);
                    }
                } else{
                    // Hotspots whose audio is playing are drawn in cyan
                    boolean playing = false;
                    // Scans every reader page state for each outline; with no playing states,
                    // every outline is magenta.
                    for(PageState ps : this.appManager.getReaderPages()){
                        if(hotPath.equals(ps.getPath())){
                            canvas.drawPath(hotPath, cyanFillPaint);
                            canvas.drawPath(hotPath, cyanStrokePaint);
                            playing = true;
                            break;
                        }
                    }
                    if(!playing){
                        canvas.drawPath(hotPath, magentaFillPaint);
                        canvas.drawPath(hotPath, magentaStrokePaint);
                    }
                }
                count ++;

            }
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent ev){
        // The event always goes to the gesture detector first, and its result is what this method
        // returns, whatever the switch below does.
        boolean consumed = gestureDetector.onTouchEvent(ev);
        int width;
        if (!animating) {
            shrinkMode = false;
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    showHotspots = true;
                    // A move past 8 pixels or the release cancels this, so the runnable only fires
                    // on a still hold.
                    handler.postDelayed(longPressRunnable, longPressDelay);
                    touchDownPoint = new PointF(ev.getX(), ev.getY());
                    currentPoint = new PointF();
                    newHotspot = new Hotspot();
                    currentPoint.x = ev.getX();
                    currentPoint.y = ev.getY();
                    currentPath = new Path();
                    // Picks the page from currentPoint, which must be set just above. The page's
                    // own list is kept, so saveHotspot adds to it directly; left of the cover, where
                    // no page is, there is none.
                    hotspots = this.getPageNumberIndex() < 0 ? null : this.appManager.getInstalledBook().getPages().get(this.getPageNumberIndex()).getHotspots();
                    dragged = false;
                    touchPoints = new ArrayList<PointF>();
                    touchOnHotspot = true;
                    if (!editing) {
                        // A touch that starts inside an existing hotspot never starts a new path.
                        // It can only long-press to record. Nor does one on no page or on the cover,
                        // which hold no hotspots.
                        if (!isOnPath(currentPoint.x, currentPoint.y) && hotspots != null) {
                            touchOnHotspot = false;
                            currentPath.moveTo(currentPoint.x, currentPoint.y);
                        }
                    }
                    // The touch-down point is always first in touchPoints, even when no path was
                    // started.
                    touchPoints.add(touchDownPoint);


                    break;

                case MotionEvent.ACTION_MOVE:

                    // width is the x at which the right page begins: the scaled page width in
                    // landscape and the centre offset in portrait.
                    if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                        width = landscapeWidth;
                    } else {
                        width = portraitWidth;
                    }

                    PointF tp;

                    // Keep the stroke on the page half where the touch started
                    if (touchDownPoint.x < width) {
                        // Example with width 600: a stroke begun at x 200 that moves to x 750 is
                        // held at 600, and one begun at 700 that moves to 500 is held at 601.
                        int x = (int) ev.getX();
                        if (x > width) {
                            x = width;
                        }
                        tp = new PointF(x, ev.getY());
                        currentPoint.x = ev.getX();
                        currentPoint.y = ev.getY();

                        if (currentPoint.x > width)
                            currentPoint.x = width;
                    } else {
                        int x = (int) ev.getX();
                        if (x < width) {
                            x = width + 1;
                        }
                        tp = new PointF(x, ev.getY());
                        currentPoint.x = ev.getX();
                        currentPoint.y = ev.getY();

                        if (currentPoint.x < width)
                            currentPoint.x = width + 1;
                    }

                    // The distance is measured from touch-down to the clamped point, so sliding
                    // along the page edge still counts.
                    double dist = Math.sqrt(Math.pow(currentPoint.x - touchDownPoint.x, 2) + Math.pow(currentPoint.y - touchDownPoint.y, 2));
                    if (dist > 8) {
                        handler.removeCallbacks(longPressRunnable);

                        // While recording, moves add nothing. In edit mode, points are collected
                        // but no path is drawn. A touch that began on a hotspot or off the pages
                        // draws nothing.
                        if (!recording) {
                            if (editing) {
                                touchPoints.add(tp);
                            } else if (showHotspots && !touchOnHotspot) {

                                // The creation cue starts on the first qualifying move only; later
                                // moves find audioPlayingInBackground set and skip it.
                                if (soundPlayer == null) {
                                    Log.d("AUDIOPLAYER", "Playing player = null");
                                    audioPlayingInBackground = true;
                                    playSound("ui_create_hotspot.mp3");

                                } else {
                                    if (!audioPlayingInBackground) {
                                        Log.d("AUDIOPLAYER", "Playing background = false");
                                        audioPlayingInBackground = true;
                                        playSound("ui_create_hotspot.mp3");

                                    }
                                }
                                // isDrawing makes onDraw show currentPath. The path takes the
                                // float point, while touchPoints stores the same x truncated to an
                                // int.
                                isDrawing = true;
                                touchPoints.add(tp);
                                currentPath.lineTo(currentPoint.x, currentPoint.y);
                                this.invalidate();
                            }
                        }
                    } else {
                        handler.sendEmptyMessage(0);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    handler.removeCallbacks(longPressRunnable);
                    // A release after a long press stops the recorder and stores the file name on
                    // the hotspot under the release point, indexed in the page's own list;
                    // releasing outside every hotspot stores nothing.
                    if (recording) {
                        hotspotRecorder.stopRecording();
                        recording = false;
                        showHotspots = true;
                        highlighting = false;
                        int index = hotspotIndexAt (ev.getX(), ev.getY());

                        if (index > -1) {
                            this.appManager.getInstalledBook().getPages().get(this.getPageNumberIndex()).getHotspots().get(index).setAudioFile(audioFileName);
                        } else {
                            selectedIndex = -1;
                        }
                        this.invalidate();
                    } else {

                        // A release in normal mode stops the creation cue, then closes the outline
                        // back to the touch-down point.
                        if (showHotspots && !editing && !dragged) {
                            if (audioPlayingInBackground) {
                                audioPlayingInBackground = false;
                                Log.d("AUDIOPLAYER", "Stop Audio Background");
                                stopAudio();
                                soundPlayer = null;
                            }
                            currentPoint.x = touchDownPoint.x;
                            currentPoint.y = touchDownPoint.y;

                            if (currentPath != null) {

                                // The outline is only kept when its start lies outside every
                                // stored outline. A tap with no move ends here as a single point;
                                // its region is empty, so it fails isLargeEnough and is reset.
                                if (!isOnPath(currentPoint.x, currentPoint.y)) {
                                    currentPath.lineTo(currentPoint.x, currentPoint.y);
                                    if (isLargeEnough(currentPath)) {
                                        hotspotPaths.add(currentPath);
                                        saveHotspot();
                                    } else

                                    {
                                        currentPath.reset();
                                        this.invalidate();
                                    }
                                }
                            }
                        }
                    }
                    break;
            }
        }
        return consumed;
    }

    private boolean isLargeEnough (Path p) {
        // The path must cover enough area, split into enough region rectangles
        RectF r = new RectF();
        p.computeBounds (r, true);
        Region reg = new Region();
        // The clip region is the path's bounds truncated to whole pixels, so the region holds
        // exactly the filled outline.
        reg.setPath (p, new Region ((int)r.left, (int) r.top, (int) r.right, (int) r.bottom));
        RegionIterator i = new RegionIterator(reg);
        Rect re = new Rect();
        int count = 0;
        float totalArea = 0;
        // Each rectangle is one band of the filled region, so the count grows with the height and
        // slant of the edges. A filled axis-aligned 50 by 50 square gives area 2500 but only one
        // rectangle, so it fails the count test.
        while (i.next(re)) {
            count++;
            totalArea += (re.width() * re.height());
        }
        if (totalArea < 2000f) {
            return false;
        }
        if (count < 30) {
            return false;
        }

        return true;
    }


    /**
     * Stores the stroke as page fractions: x over the page width, after the width is subtracted
     * for points on the right page, and y over the page height. Example in portrait with width 400
     * and height 600: touch (500, 300) becomes (0.25, 0.5). Such values sit under the 2 that
     * loadPageHotspots and hotspotIndexAt use to tell fractions from view pixels.
     */
    private void saveHotspot () {
        ArrayList<Points> points = new ArrayList<Points>();
        for ( PointF p : touchPoints) {
            Points point = new Points();
            if ((getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                if (p.x > portraitWidth) {
                    point.setX((p.x - portraitWidth) / portraitWidth);
                    point.setY(p.y / portraitHeight);
                } else {
                    point.setX(p.x / portraitWidth);
                    point.setY(p.y / portraitHeight);
                }
            } else {
                if (p.x > landscapeWidth) {
                    point.setX((p.x - landscapeWidth) / landscapeWidth);
                    point.setY(p.y / landscapeHeight);
                    System.out.println("supera el ancho");
                }else {
                    point.setX(p.x / landscapeWidth);
                    point.setY(p.y / landscapeHeight);
                }
            }
            points.add(point);
        }

        // Only outside edit mode, it appends the hotspot to the page's list, hands the page a
        // shallow copy of that list and flags the book for saving. In edit mode the converted
        // points are dropped.
        if (!editing) {
            newHotspot.setPoints(points);
            hotspots.add(newHotspot);
            ArrayList<Hotspot> hotspotsAux = (ArrayList<Hotspot>) hotspots.clone();
            this.appManager.getInstalledBook().getPages().get(this.getPageNumberIndex()).setHotspots(hotspotsAux);
            isDrawing = false;
            this.invalidate();
            pendingSave = true;
        }

    }

    /**
     * Starts the WriteToDiskIntent service with an intent that carries no extras.
     */
    private void writeBookToDisk(BookInstalled installedBook){
        Intent msgIntent = new Intent(this.context, WriteToDiskIntent.class);
        this.context.startService(msgIntent);
    }

    public CurlView getCurlView() {
        return this.curlView;
    }
    public void setCurlView(CurlView curlView) {
        this.curlView = curlView;
    }
    /**
     * Maps a page fraction to view pixels. Odd (left) pages span x from 0 to half the viewport,
     * even (right) pages the other half, and y spans the full height. With viewport 1000 by 800,
     * (0.5, 0.25) on an odd page becomes (250, 200). It returns a new Points and leaves the input
     * as it is.
     */
    public Points scalePoint(Points originalPoint, int pageNumberIndex) {
        Points scaledPoint = new Points();
        scaledPoint.setX(originalPoint.getX());
        scaledPoint.setY(originalPoint.getY());

        if (pageNumberIndex % 2 == 0) {
            scaledPoint.setX((originalPoint.getX() * this.curlView.getViewPortWidth() / 2) + (this.curlView.getViewPortWidth()/2));
        } else {
            scaledPoint.setX(originalPoint.getX() * this.curlView.getViewPortWidth() / 2);
        }
        scaledPoint.setY(originalPoint.getY() * this.curlView.getViewPortHeight());

        return scaledPoint;

    }

    public void setAnimating(boolean animating) {
        this.animating = animating;
    }

    /**
     * Names the recording page_hotspot. On spread 3, the third hotspot of the left page gives
     * "5_2", and no hotspot under the point gives "5_-1". The side is chosen against pageWidth /
     * 2, while hotspotIndexAt picks its page by viewport width.
     */
    final void buildAudioFileName() {
        if (currentPoint.x < pageWidth / 2) {
            audioFileName = this.curlView.getCurrentIndex() * 2 - 1 + "_" + hotspotIndexAt (currentPoint.x, currentPoint.y);

        } else {
            audioFileName = this.curlView.getCurrentIndex() * 2 + "_" + hotspotIndexAt (currentPoint.x, currentPoint.y);

        }
    }

    /**
     * The left half of the viewport maps to page index*2-1 and the right half to index*2. In edit
     * mode the first touch point decides, otherwise currentPoint does, so that one must be set. On
     * spread 0 the left half gives -1, which callers treat as no page.
     */
    final int getPageNumberIndex () {
        if (editing) {
            if (touchPoints.get(0).x < this.curlView.getViewPortWidth()/2)
                return this.curlView.getCurrentIndex() * 2 - 1;
            return  this.curlView.getCurrentIndex() * 2;
        } else {
            if (currentPoint.x < this.curlView.getViewPortWidth() / 2) {
                return this.curlView.getCurrentIndex() * 2 - 1;
            } else {
                return this.curlView.getCurrentIndex() * 2;
            }
        }
    }

    /**
     * Runs on the thread that built the view, after playback ends. It empties the reader page
     * states, so no outline matches in onDraw and all of them return to magenta, then it redraws.
     */
    Handler refreshHandler = new Handler () {
        @Override
        public void handleMessage (Message m) {
            showHotspots = true;
            ArrayList<PageState> pageStates = appManager.getReaderPages();
            for(int i = pageStates.size() - 1; i >= 0; i--){
                PageState ps = pageStates.get(i);
                pageStates.remove(ps);
            }
            appManager.setReaderPages(pageStates);

            if(appManager.getReaderPages().size() == 0 ){
                appManager.getReaderPages().clear();
            }
            invalidate();
        }
    };

    /**
     * Posts and cancels longPressRunnable on the thread that built the view.
     */
    final Handler handler = new Handler();
    /**
     * Fires after a hold of longPressDelay ms that neither moved past 8 pixels nor ended. Outside
     * edit mode, it plays the record cue, marks in red the outline under currentPoint, waits for
     * the cue, then names and starts the recording. pendingSave makes hideHotspots write the book
     * later.
     */
    Runnable longPressRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i("info", "LongPress");
            if (!editing) {
                playSound("ui_record.mp3");
                pendingSave = true;
                recording = true;
                showHotspots = true;
                highlighting = true;
                selectedIndex = indexOfPathAt(currentPoint.x, currentPoint.y);
                HotspotView.this.invalidate();
                // Waits until the cue sound has finished before recording
                while(soundPlayer.isPlaying()){}
                hotspotRecorder = new AudioRecorder(audioFileName);
                buildAudioFileName();
                hotspotRecorder.startRecording(audioFileName, appManager);
            }
        }
    };

    /**
     * Handles PLAYBACK_FINISHED: clears the application's current reader page and leaves the
     * redraw to refreshHandler; the message extra is only logged.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            HotspotView.this.appManager.setCurrentReaderPage(null);
            Log.d("receiver", "Got message: " + message);
            refreshHandler.sendEmptyMessage(0);
        }
    };


    /**
     * Each of the next three tests clips a path to its own bounds as a Region and checks the pixel
     * at the truncated coordinates, and the first hit in hotspotPaths order wins. This one returns
     * that path, or null when none holds the point.
     */
    final Path findPathAt (float x, float y) {
        Path result = null;
        for (Path p : hotspotPaths) {
            RectF r = new RectF();
            p.computeBounds (r, true);
            Region reg = new Region();
            reg.setPath (p, new Region ((int)r.left, (int)r.top, (int)r.right, (int)r.bottom));
            if (reg.contains((int)x,(int)y)) {
                result = p;
                return result;
            }
        }
        return result;
    }

    /**
     * Returns a position counted across both pages' outlines, or -1 when none holds the point.
     */
    final int indexOfPathAt (float x, float y) {
        int count = 0;
        for (Path p : hotspotPaths) {
            RectF r = new RectF();
            p.computeBounds (r, true);
            Region reg = new Region();
            reg.setPath (p, new Region ((int)r.left, (int)r.top, (int)r.right, (int)r.bottom));
            if (reg.contains((int)x,(int)y)) {
                return count;
            }
            count++;
        }
        return -1;
    }

    /**
     * The same test as indexOfPathAt, reduced to true or false.
     */
    final boolean isOnPath (float x, float y) {
        boolean result = false;
        for (Path p : hotspotPaths) {
            RectF r = new RectF();
            p.computeBounds (r, true);
            Region reg = new Region();
            reg.setPath (p, new Region ((int)r.left, (int)r.top, (int)r.right, (int)r.bottom));
            if (reg.contains((int)x,(int)y)) {
                result = true;
                return result;
            }
        }
        return result;
    }

    /**
     * Hit-tests the page's stored hotspots rather than hotspotPaths, rebuilding each one from its
     * points. The index matches the page's hotspot list; -1 where no page or no list is.
     */
    public int hotspotIndexAt (float x, float y) {

        if (this.getPageNumberIndex() < 0 || this.appManager.getInstalledBook().getPages().get(this.getPageNumberIndex()).getHotspots() == null)
            return -1;
        int count = 0;
        for (Hotspot h : this.appManager.getInstalledBook().getPages().get(this.getPageNumberIndex()).getHotspots()) {
            RectF r = new RectF();
            Path path = new Path();
            if (h.getPoints() != null) {
                boolean first = true;
                for (Points p : h.getPoints()) {
                    // Stored points are not clamped here, so a negative coordinate counts as under
                    // 2 and is scaled too.
                    if (p.getX() < 2 || p.getY() < 2) {
                        p = scalePoint(p, this.getPageNumberIndex());
                    }
                    // The first point gets both moveTo and a zero-length lineTo, and close then
                    // joins the last point back to it.
                    if (first) {
                        path.moveTo(p.getX(), p.getY());
                        first = false;
                    }
                    path.lineTo(p.getX(), p.getY());
                }
            }
            path.close();
            path.computeBounds (r, true);
            Region reg = new Region();
            reg.setPath (path, new Region ((int)r.left, (int)r.top, (int)r.right, (int)r.bottom));

            if (reg.contains((int)x,(int)y)) {
                return count;
            }
            count ++;
        }
        return -1;
    }
}
