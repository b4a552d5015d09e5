/*
 * Lets the user trace hotspot shapes on a page of the comic held by AppManager, and draws the
 * hotspots in colors set by the current mode. A touch down outside existing shapes starts a path,
 * moves more than 8 pixels from the start extend it, and the lift closes it. Shapes that pass an
 * area test become Hotspot entries stored as fractions of the view size, and cancelDrawing saves
 * them through WriteToDiskIntent. hotspotPaths holds on-screen Paths and hotspots the stored
 * models. During a recording the lift instead stops it and attaches its name to the hotspot under
 * the finger. setup must run before any touch.
 */
package com.mellavia.comicReader.hotspot;

import android.content.Context;
import android.content.Intent;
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
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mellavia.reader.audio.AudioRecorder;
import com.mellavia.reader.audio.SoundEffectPlayer;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Points;
import com.mellavia.reader.state.PageState;
import com.milero.mebooks.AppManager;

import java.io.IOException;
import java.util.ArrayList;

public class HotspotView extends View {

    Context context;
    /**
     * Index into the comic's pages; it selects whose hotspots are loaded, hit-tested and extended.
     */
    int pageIndex;

    // Arrays
    ArrayList<Hotspot> hotspots;
    /**
     * Screen-space paths drawn by onDraw and searched by pathIndexAt, pathAt and hitsPath;
     * loadHotspots builds one per hotspot that has points, and each finished shape is appended, so
     * a hotspot without points shifts later positions here against hotspots.
     */
    ArrayList<Path> hotspotPaths;

    // Paints
    private Paint newFill;
    private Paint newStroke;
    private Paint attachedFill;
    private Paint attachedStroke;
    private Paint activeFill;
    private Paint activeStroke;
    private Paint highlightFill;
    private Paint highlightStroke;

    // Points
    private PointF downPoint;
    /**
     * Latest touch position, shared with HotspotCompletionListener, which selects the path under
     * it; on lift it is reset to downPoint so the closing line returns to the start.
     */
    PointF currentPoint;
    /**
     * Raw screen points of the current stroke: the down point plus every move point farther than 8
     * pixels from it; finishHotspot turns them into stored fractions.
     */
    ArrayList<PointF> points;

    // Paths
    private Path currentPath;

    // Touch
    private boolean touchDisabled;
    /**
     * True when the stroke began inside an existing path or in read-only mode; it keeps moves from
     * extending currentPath, which then has no starting moveTo.
     */
    private boolean startInside;

    /**
     * Fresh model made on every touch down; it reaches the page's list only once finishHotspot
     * gives it points.
     */
    private Hotspot newHotspot;
    /**
     * Cleared on each touch down and not set elsewhere in this class; a lift closes the shape only
     * while it is false.
     */
    boolean dragged;
    /**
     * selectedIndex is a position in hotspotPaths that onDraw styles specially; -1 matches no
     * path.
     */
    int selectedIndex, lastIndex;

    // Gestures
    private GestureDetector gestureDetector;

    // View size per orientation
    private int portraitWidth;
    /**
     * Sizes per orientation given to setup; stored points are these sizes' fractions, so a point
     * keeps its relative place when the view turns.
     */
    private int portraitHeight;
    private int landscapeWidth;
    private int landscapeHeight;

    // Audio Vars
    boolean playingAudio;
    /**
     * Recorder started by HotspotCompletionListener and stopped on the next lift while
     * playingAudio is true.
     */
    AudioRecorder audioSession;
    /**
     * Book counter and path index joined by an underscore; on lift it becomes the audio file of
     * the hotspot under the finger.
     */
    String audioName;

    // Sound Vars
    private SoundEffectPlayer soundPlayer;
    /**
     * Set when the creation sound starts so it plays once per stroke; cleared on lift and by
     * stopSound.
     */
    boolean soundPlayed;

    // Misc Vars
    AppManager appContext;
    /**
     * Set when a hotspot is added or a recording starts; cancelDrawing clears it and starts the
     * background save.
     */
    boolean needsSave = false;
    /**
     * Set false in setup and not changed elsewhere in this class; when true, touches collect
     * points but build no path, and onDraw enlarges the selected path in the highlight colors.
     */
    boolean readOnly = false;
    /**
     * onDraw paints nothing while false; cancelDrawing clears it, and touch downs, recording end,
     * loadHotspots and the handler set it.
     */
    boolean drawEnabled = false;
    /**
     * Whether onDraw paints currentPath; moves turn it on, and a finished shape or loadHotspots
     * turns it off because the path then already sits in hotspotPaths.
     */
    boolean showDraft = true;
    /**
     * Cleared on every enabled touch and not set true in this class; while true, edit mode draws
     * the selected path shrunk.
     */
    boolean inSelect;
    /**
     * Recording mode: onDraw skips the draft and draws the selected path in the active colors and
     * all others in the new colors.
     */
    boolean highlighting = false;

    boolean refreshPending = false;
    // Clears the reader pages and redraws the view.
    Handler handler = new Handler() {
        // Any message, whatever its contents, re-enables drawing and empties AppManager's reader
        // pages, so on the next draw no path matches a reader page and none gets the attached
        // colors; appManager is only set in setup, so messages must not arrive before it.
        @Override
        public void handleMessage(final Message msg) {
            drawEnabled = true;
            refreshPending = false;
            ArrayList<PageState> readerPages = appManager.getReaderPages();
            // Removed from the last down, so every entry goes.
            for (int i = readerPages.size() - 1; i >= 0; i--) {
                // remove(Object) drops the first equal entry, which may lie before index i, but
                // each pass still removes exactly one entry, so n passes leave the list empty.
                readerPages.remove(readerPages.get(i));
            }
            appManager.setReaderPages(readerPages);
            if (appManager.getReaderPages().size() == 0) {
                appManager.getReaderPages().clear();
            }
            invalidate();
        }
    };

    AppManager appManager;

    /**
     * Only forwards to View; onDraw paints nothing until drawEnabled is set, and touches need the
     * gesture detector that setup creates.
     */
    public HotspotView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Draws the draft first, then each path in hotspotPaths in a style chosen by mode: recording,
     * read-only, plain editing, or selection within editing; later paths paint over earlier ones
     * where they overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (drawEnabled) {
        	
        	if (!highlighting) {
        		if (showDraft) {
        			// Draw current path
        			canvas.drawPath(currentPath, newFill);
	        		canvas.drawPath(currentPath, newStroke);
        		}
    		}

            // i tracks the position in hotspotPaths, the same index pathIndexAt returns, so it can
            // be compared with selectedIndex.
            int i = 0; // counter

            for (Path p: hotspotPaths) { // draw each hotspot path

            	if (highlighting) {
            		if (i == selectedIndex) {
	            		canvas.drawPath(p, activeFill);
	            		canvas.drawPath(p, activeStroke);
            		}
            		else {
            			canvas.drawPath(p, newFill);
            			canvas.drawPath(p, newStroke);
            		}
            	}                
                else if (readOnly) {
                    if (i == selectedIndex) {
                    	
            			Matrix scaleMatrix = new Matrix();
            			
        		        RectF bounds = new RectF();  
        		        // Bounds from 100 to 300 center at 200, so the 1.25 scale below draws the
        		        // copy over 75 to 325.
        		        p.computeBounds(bounds, true);
        		        
        		        // The selection is drawn 25% larger about its center, from a scaled copy,
        		        // so the stored path keeps its size.
        		        scaleMatrix.setScale((float) 1.25, (float) 1.25, bounds.centerX(), bounds.centerY());
                    	
        		        Path scaled = new Path();
        		        p.transform(scaleMatrix, scaled);
                    		
                        canvas.drawPath(scaled, highlightFill);
                        canvas.drawPath(scaled, highlightStroke);
                    }
                    else {

	                    // With no reader pages nothing can be attached, so every unselected path
	                    // gets the new colors.
	                    if (appManager.getReaderPages().size() > 0) {
	                    	// A path is painted once, in the attached colors if any reader page
	                    	// holds an equal path, else in the new colors.
	                    	boolean attached = false;
	                    	for(PageState pageState : appManager.getReaderPages()) {
		
			                	if (p.equals(pageState.getPath())) {
				                    canvas.drawPath(p, attachedFill);
				                    canvas.drawPath(p, attachedStroke);
				                    attached = true;
				                    break;
			                    }
			                }
	                    	if (!attached) {
			                        canvas.drawPath(p, newFill);
			                        canvas.drawPath(p, newStroke);
	                    	}
		                }
		                else {
		                    canvas.drawPath(p, newFill);
		                    canvas.drawPath(p, newStroke);
		                }
                    }
                }
                else {
                    // Outside selection, editing draws paths held by a reader page as attached and
                    // the rest as new.
                    if(!inSelect){
                        boolean attached = false;
	                    // As in the read-only branch, a path is painted once, in the attached
	                    // colors if any reader page holds an equal path.
	                    for(PageState pageState : appManager.getReaderPages()){
			                if(p.equals(pageState.getPath())){
		                        canvas.drawPath(p, attachedFill);
		                        canvas.drawPath(p, attachedStroke);
		                        attached = true;
		                        break;
			                }
		                }
	                    if(!attached){
	                        canvas.drawPath(p, newFill);
	                        canvas.drawPath(p, newStroke);
	                    }
                    }
                    else{
                        if(i == selectedIndex){
	            			Matrix scaleMatrix = new Matrix();
	        		        RectF bounds = new RectF();
	        		        p.computeBounds(bounds, true);
	        		        // As above, a scaled copy is drawn, here 20% smaller.
	        		        scaleMatrix.setScale((float) 0.8, (float) 0.8, bounds.centerX(), bounds.centerY());
	        		        // For bounds 100 to 300 the 0.8 copy spans 120 to 280, still centered
	        		        // on 200.
	        		        Path scaled = new Path();
	        		        p.transform(scaleMatrix, scaled);
	        		        canvas.drawPath(scaled, newFill);
	        		        canvas.drawPath(scaled, newStroke);
                        }
                        else{
                    		canvas.drawPath(p, newFill);
                    		canvas.drawPath(p, newStroke);
                        }
                    }
                }
                i++;
            }
        }
    }

    /**
     * Feeds every event to the gesture detector first, even while touch is disabled, and returns
     * only the detector's result; Android delivers a gesture's later events only to a view that
     * returned true for its down, so moves and lifts reach this code only when the detector
     * reports the down as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        
    	boolean handled = gestureDetector.onTouchEvent(motionEvent);
    	
        if (!touchDisabled) {
            // Any enabled touch ends selection styling for later draws.
            inSelect = false;
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    drawEnabled = true;

                    // Get a new point
                    downPoint = new PointF(motionEvent.getX(),
                            motionEvent.getY());

                    // Set the points that should be current
                    currentPoint = new PointF();

                    // Create new temporary hotspot
                    newHotspot = new Hotspot();

                    // Set current point
                    currentPoint.x = motionEvent.getX();
                    currentPoint.y = motionEvent.getY();

                    // Denotes starting point for spline
                    currentPath = new Path();
                    dragged = false;
                    // currentPath and points are fresh objects on each down rather than reset: the
                    // finished path lives on inside hotspotPaths, so resetting it would wipe a
                    // stored shape.
                    points = new ArrayList<PointF>();

                    /*
                     * This will not start a shape if it is touching one that
                     * alread exists.
                     */
                    startInside = true;
                    // A path starts only when editable and the finger lands outside every existing
                    // path; otherwise currentPath stays empty and startInside stops moves from
                    // extending it.
                    if (!readOnly && !hitsPath(currentPoint.x, currentPoint.y)) {
                        startInside = false;
                        currentPath.moveTo(currentPoint.x, currentPoint.y);
                    }
                    // The down point is kept in every case, so points holds at least one entry by
                    // the time of the lift.
                    points.add(downPoint);
                    break;

                case MotionEvent.ACTION_UP:
                	
                	// A lift during recording ends it instead of closing a shape.
                	if (playingAudio) {
                		// Stops the session begun by HotspotCompletionListener; turning
                		// highlighting off returns onDraw to the normal styles.
                		audioSession.stopRecording();
                		playingAudio = false;
                		drawEnabled = true;
                		highlighting = false;
                		
                    	// hotspotIndexAt indexes the stored hotspots, unlike the path index used
                    	// in audioName, and tests the lift position, not the point where the
                    	// recording began.
                    	int index = hotspotIndexAt(motionEvent.getX(), motionEvent.getY());
                    	if (index > -1) {
                    		appManager.getComic().getPages()
                    			.get(pageIndex).getHotspots().get(index).setAudioFile(audioName);	
                    	}
                    	else {
                    		// With no hotspot under the finger no hotspot gets the name, and the
                    		// selection is cleared.
                    		selectedIndex = -1;
                    	}
                    	
                		invalidate();
                    	
                    } else {

	                    // Shapes close only in edit mode, while drawing is on and dragged is
	                    // false.
	                    if (drawEnabled && !readOnly && !dragged) {

	                        /* Close the path back to the point where the touch started.
	                         */
	                        if(soundPlayed){
	                            // Stops the creation sound started on the first qualifying move as
	                            // the stroke ends.
	                            soundPlayed = false;
	                            stopSound();
	                        }

	                        // Resetting to the down point makes the closing line return to the
	                        // stroke's start.
	                        currentPoint.x = downPoint.x;
	                        currentPoint.y = downPoint.y;
	
	                        // Re-testing the start point also covers strokes that began inside a
	                        // path: their start still hits it, so no empty path is closed or
	                        // added.
	                        if (currentPath != null
	                                && !hitsPath(currentPoint.x, currentPoint.y)) {
	                            currentPath.lineTo(currentPoint.x,
	                                    currentPoint.y);
		                        // A valid path is appended to hotspotPaths before finishHotspot
		                        // appends its Hotspot, so both land at the ends of their lists; a
		                        // rejected path is cleared and redrawn away.
		                        if (isValidShape(currentPath, points)) {
		                            hotspotPaths.add(currentPath);
		                            finishHotspot();
		                        } else {
		                            currentPath.reset();
		                            invalidate();
		                        }
	                        }
	                    }
                	}
                    break;

                case MotionEvent.ACTION_MOVE:
                    // thisPoint is a separate object because currentPoint is reused for the whole
                    // stroke; storing currentPoint would make every entry in points the same
                    // moving point.
                    PointF thisPoint = new PointF(motionEvent.getX(),
                            motionEvent.getY());
                    currentPoint.x = motionEvent.getX();
                    currentPoint.y = motionEvent.getY();
                    // Distance is measured from the down point, not the previous one: with a down
                    // at (100,100), a move to (105,105) is about 7.07 and ignored, while (106,106)
                    // is about 8.49 and kept; moves back inside that radius are dropped.
                    double distance = Math.sqrt(Math.pow(currentPoint.x - downPoint.x, 2)
                            + Math.pow(currentPoint.y - downPoint.y, 2));
                    // During a recording, moves neither collect points nor draw.
                    if (distance > 8 && !playingAudio) {
                        // Read-only strokes collect points but build no path.
                        if (readOnly) {
                            points.add(thisPoint);
                        } else {
                            if (drawEnabled && !startInside) {
                                // soundPlayed limits the creation sound to the first qualifying
                                // move of each stroke.
                                if(!soundPlayed){
                                    soundPlayed = true;
                                    playSound("ui_create_hotspot.mp3");
                                }
	                            showDraft = true;
	                            points.add(thisPoint);
	                            currentPath.lineTo(currentPoint.x,
	                                    currentPoint.y);
		                        invalidate();
                            }
                        }
                    }
                    break;
            }
        }
        return handled;
    }

    /*
     * Setup the canvas area.
     */
    public void setup(Context context, int pageIndex, int landscapeWidth, int landscapeHeight, int portraitWidth, int portraitHeight) {
        this.context = context;
        this.pageIndex = pageIndex;

        // appContext must be set before createPaints, which reads isPendingUpdate from it; it and
        // appManager are the same application object, reached through this.context and the
        // parameter.
        appContext = (AppManager)this.context.getApplicationContext();

        this.landscapeWidth = landscapeWidth;
        this.landscapeHeight = landscapeHeight;
        this.portraitWidth = portraitWidth;
        this.portraitHeight = portraitHeight;
        // The chained assignment resets all five flags to false for a fresh page.
        playingAudio = readOnly = highlighting = needsSave = inSelect = false;
        
        appManager = (AppManager)context.getApplicationContext();
        
        // Prepare hotspot arrays and paths
        hotspots = new ArrayList<Hotspot>();
        hotspotPaths = new ArrayList<Path>();
        // The empty list made above is replaced by the list returned by getHotspots, so
        // finishHotspot appends to that list.
        hotspots = appManager.getComic().getPages().get(pageIndex).getHotspots();
        
        createPaints();

        // The gesture listener gets this view, through which HotspotCompletionListener later
        // reaches its fields.
        gestureDetector = new GestureDetector(context, new HotspotGestureListener(this));

        // loadHotspots appends to hotspotPaths, which was just made empty, so each loaded path
        // appears once.
        loadHotspots();
    }

    public void cancelDrawing() {
        // Turning drawing off makes the following redraw paint nothing.
        drawEnabled = false;
        playingAudio = false;
        invalidate();
        if (needsSave) {
            // The flag is cleared before the service starts, so a repeated call with no new
            // changes queues no second save.
            needsSave = false;
            saveToDisk();
        }
    }

    private void saveToDisk() {
        // The intent carries no data; the service reads the whole comic from AppManager.
        Intent intent = new Intent(context, WriteToDiskIntent.class);

        context.startService(intent);
    }

    private void createPaints() {
        // strokeWidth 4 is used as is, or halved by integer division to 2 in the pending-update
        // set.
        int strokeWidth = 4;
        // Both sets share colors; the pending-update set draws thinner lines, except attachedFill
        // which keeps 4, and dashes newStroke 10 on and 5 off instead of 20 on and 10 off.
        if (!appContext.isPendingUpdate()) {
            // The new paints are magenta, the attached ones cyan, the active ones red for the
            // recording selection and the highlight ones orange for the read-only selection.
            newFill = new Paint();
            // Fills use alpha 102 of 255, about 40%, so the page shows through; the stroke paints
            // are opaque.
            newFill.setARGB(102, 255, 0, 255);
            newFill.setStyle(Paint.Style.FILL);
            // Dash intervals alternate on and off lengths, here 10 on and 20 off, starting at
            // phase 0 while the other paints start 5 into their pattern.
            newFill.setPathEffect(new DashPathEffect(new float[] { 10, 20}, 0));
            newFill.setStrokeWidth(strokeWidth);
            newFill.setAntiAlias(true);

            newStroke = new Paint();
            newStroke.setARGB(255, 255, 0, 255);
            newStroke.setStyle(Paint.Style.STROKE);
            newStroke.setPathEffect(new DashPathEffect(new float[] { 20, 10},
                    5));
            newStroke.setStrokeWidth(strokeWidth);
            newStroke.setAntiAlias(true);

            attachedFill = new Paint();
            attachedFill.setARGB(102, 0, 255, 255);
            attachedFill.setStyle(Paint.Style.FILL);
            attachedFill.setPathEffect(new DashPathEffect(new float[] { 10, 20},
                    5));
            attachedFill.setStrokeWidth(strokeWidth);
            attachedFill.setAntiAlias(true);

            attachedStroke = new Paint();
            attachedStroke.setARGB(255, 0, 255, 255);
            attachedStroke.setStyle(Paint.Style.STROKE);
            attachedStroke.setPathEffect(new DashPathEffect(new float[] { 20, 10},
                    5));
            attachedStroke.setStrokeWidth(strokeWidth);
            attachedStroke.setAntiAlias(true);

            activeFill = new Paint();
            activeFill.setARGB(102, 255, 0, 0);
            activeFill.setStyle(Paint.Style.FILL);
            activeFill.setPathEffect(new DashPathEffect(new float[] { 10, 20},
                    5));
            activeFill.setStrokeWidth(strokeWidth);
            activeFill.setAntiAlias(true);

            activeStroke = new Paint();
            activeStroke.setARGB(255, 255, 0, 0);
            activeStroke.setStyle(Paint.Style.STROKE);
            activeStroke.setPathEffect(new DashPathEffect(new float[] { 20, 10},
                    5));
            activeStroke.setStrokeWidth(strokeWidth);
            activeStroke.setAntiAlias(true);

            highlightFill = new Paint();
            highlightFill.setARGB(102, 255, 127, 0);
            highlightFill.setStyle(Paint.Style.FILL);
            highlightFill.setPathEffect(new DashPathEffect(new float[] { 10, 20},
                    5));
            highlightFill.setStrokeWidth(strokeWidth);
            highlightFill.setAntiAlias(true);

            highlightStroke = new Paint();
            highlightStroke.setARGB(255, 255, 127, 0);
            highlightStroke.setStyle(Paint.Style.STROKE);
            highlightStroke.setPathEffect(new DashPathEffect(new float[] { 20, 10},
                    5));
            highlightStroke.setStrokeWidth(strokeWidth);
            highlightStroke.setAntiAlias(true);
        } else {
            newFill = new Paint();
            newFill.setARGB(102, 255, 0, 255);
            newFill.setStyle(Paint.Style.FILL);
            newFill.setPathEffect(new DashPathEffect(new float[] { 10, 20}, 0));
            newFill.setStrokeWidth(strokeWidth / 2);
            newFill.setAntiAlias(true);

            newStroke = new Paint();
            newStroke.setARGB(255, 255, 0, 255);
            newStroke.setStyle(Paint.Style.STROKE);
            newStroke.setPathEffect(new DashPathEffect(new float[] { 10, 5},
                    5));
            newStroke.setStrokeWidth(strokeWidth / 2);
            newStroke.setAntiAlias(true);

            attachedFill = new Paint();
            attachedFill.setARGB(102, 0, 255, 255);
            attachedFill.setStyle(Paint.Style.FILL);
            attachedFill.setPathEffect(new DashPathEffect(new float[] { 10, 20},
                    5));
            attachedFill.setStrokeWidth(strokeWidth);
            attachedFill.setAntiAlias(true);

            attachedStroke = new Paint();
            attachedStroke.setARGB(255, 0, 255, 255);
            attachedStroke.setStyle(Paint.Style.STROKE);
            attachedStroke.setPathEffect(new DashPathEffect(new float[] { 20, 10},
                    5));
            attachedStroke.setStrokeWidth(strokeWidth / 2);
            attachedStroke.setAntiAlias(true);

            activeFill = new Paint();
            activeFill.setARGB(102, 255, 0, 0);
            activeFill.setStyle(Paint.Style.FILL);
            activeFill.setPathEffect(new DashPathEffect(new float[] { 10, 20},
                    5));
            activeFill.setStrokeWidth(strokeWidth / 2);
            activeFill.setAntiAlias(true);

            activeStroke = new Paint();
            activeStroke.setARGB(255, 255, 0, 0);
            activeStroke.setStyle(Paint.Style.STROKE);
            activeStroke.setPathEffect(new DashPathEffect(new float[] { 20, 10},
                    5));
            activeStroke.setStrokeWidth(strokeWidth / 2);
            activeStroke.setAntiAlias(true);

            highlightFill = new Paint();
            highlightFill.setARGB(102, 255, 127, 0);
            highlightFill.setStyle(Paint.Style.FILL);
            highlightFill.setPathEffect(new DashPathEffect(new float[] { 10, 20},
                    5));
            highlightFill.setStrokeWidth(strokeWidth / 2);
            highlightFill.setAntiAlias(true);

            highlightStroke = new Paint();
            highlightStroke.setARGB(255, 255, 127, 0);
            highlightStroke.setStyle(Paint.Style.STROKE);
            highlightStroke.setPathEffect(new DashPathEffect(new float[] { 20, 10},
                    5));
            highlightStroke.setStrokeWidth(strokeWidth / 2);
            highlightStroke.setAntiAlias(true);
        }
    }

    /* Wrap up hotspot creation after user lifts finger.
     */
    private void finishHotspot() {
        // Runs after the caller appended currentPath to hotspotPaths; points holds the stroke's
        // raw screen coordinates, without the closing point.
        ArrayList<Points> points_static = new ArrayList<Points>();
        for (PointF p: points) {
            Points point = new Points();
            // Store coordinates relative to the view size of the current orientation
            float X = 0;
            float Y = 0;
            // Each point becomes a fraction of the current orientation's size, e.g. y 450 in a
            // 600-high landscape view becomes 0.75; the sizes must be nonzero, since float
            // division by zero yields Infinity or NaN.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                X = p.x/portraitWidth;
                Y = p.y/portraitHeight;
            }
            else {
                X = p.x/landscapeWidth;
                Y = p.y/landscapeHeight;
            }
            point.setX(X);
            point.setY(Y);
            points_static.add(point);
        }
        if (!readOnly) {
            newHotspot.setPoints(points_static);

            // The Hotspot joins the end of the list, matching the path just appended to
            // hotspotPaths.
            hotspots.add(newHotspot);
            // The page gets a shallow clone: a new ArrayList holding the same Hotspot objects.
            ArrayList<Hotspot> tempArray = (ArrayList<Hotspot>)hotspots.clone();
            appManager.getComic().getPages().get(pageIndex).setHotspots(tempArray);

            showDraft = false;

            invalidate();

            // needsSave makes the next cancelDrawing write the comic to disk.
            needsSave = true;
        }
    }

    /*
     * Method to determine whether the shape created covers a large enough area.
     */
    private boolean isValidShape(Path path, ArrayList<PointF> points) {
        // Rasterizes the path into a Region clipped to its integer bounds and walks the region's
        // rectangles, counting them and summing their areas; the shape passes only with enough
        // area and enough rectangles.
        int rectCount = 0;
        float pathArea = 0;
        int strictMargin;
        int pointLengthMinimum;
        // With a pending update the limits drop to area 500 and 15 rectangles, from 2000 and 30.
        if (appContext.isPendingUpdate()) {
            strictMargin = 500;
            pointLengthMinimum = 15;
        }
        else {
            strictMargin = 2000;
            pointLengthMinimum = 30;
        }

        RectF bounds = new RectF();
        path.computeBounds(bounds, true);

        Region region = new Region();
        
        // Casting the bounds to int truncates them, so the clip can cut a fractional right or
        // bottom edge.
        region.setPath(path, new Region((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom));

        RegionIterator iterator = new RegionIterator(region);
        Rect rect = new Rect();
        // A region splits into non-overlapping rectangles band by band, so a freehand outline
        // yields many while a plain axis-aligned rectangle yields a single one and fails the count
        // test.
        while (iterator.next(rect)) {
            rectCount++;
            pathArea += rect.width()*rect.height();
        }

        // In normal mode an area of 2500 over 40 rectangles passes, while the same area in 1
        // rectangle fails.
        return !(pathArea < strictMargin) && (rectCount >= pointLengthMinimum);
    }

    /* Rebuild the on-screen paths from the stored hotspot points, scaled
    * to the view size of the current orientation.
    */
    private void loadHotspots() {
        // Enables drawing and touch and hides the draft, since currentPath is reused below for
        // each loaded path.
        touchDisabled = false;
        drawEnabled = true;
        showDraft = false;

        int width;
        int height;

        // Any orientation other than landscape uses the portrait size.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = landscapeWidth;
            height = landscapeHeight;
        }
        else {
            width = portraitWidth;
            height = portraitHeight;
        }
        // A null hotspot list loads nothing and leaves hotspotPaths empty.
        if ((appManager.getComic().getPages().get(pageIndex).getHotspots()) != null) {
            hotspots = appManager.getComic().getPages().get(pageIndex).getHotspots();

            int i = 0;

            for (Hotspot hotspot: appManager.getComic().getPages().get(pageIndex).getHotspots()) {
                currentPath = new Path();

                // Hotspots with null or empty points get no path, so later paths sit at lower
                // positions in hotspotPaths than their hotspots do in the page's list.
                if (hotspot.getPoints() != null) {
                    boolean first = true;

                    for (Points point: hotspot.getPoints()) {
                        if (first) {
                            // Stored fractions times the current size give screen coordinates,
                            // e.g. 0.25 of width 1280 is 320.
                            currentPath.moveTo((point.getX()*width), (point.getY()*height));
                            first = false;
                        } else {
                            currentPath.lineTo((point.getX()*width), (point.getY()*height));
                            invalidate();
                        }
                    }
                    if (hotspot.getPoints().size() > 0) {
                        // The extra line back to the first point closes the outline for the stroke
                        // paint.
                        currentPath.lineTo((hotspot.getPoints().get(0).getX()*width)
                                , (hotspot.getPoints().get(0).getY()*height));

                        hotspotPaths.add(currentPath);
                    }

                    i++;
                }
            }
        }
    }

    /*
     * Get index of the stored hotspot that contains X/Y, or -1 if none does.
     */
    public int hotspotIndexAt(float x, float y) {
        // Counts every stored hotspot, including those without points, so the result indexes the
        // page's hotspot list, not hotspotPaths; where shapes overlap, the first one wins.
        int index = 0;

        int width;
        int height;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            width = landscapeWidth;
            height = landscapeHeight;
        }
        else {
            width = portraitWidth;
            height = portraitHeight;
        }

        // Paths are rebuilt from stored points at current size.
        for (Hotspot hotspot: appManager.getComic().getPages().get(pageIndex).getHotspots()) {


            RectF areaRect = new RectF();
            Path tempPath = new Path();
            boolean first = true;

            if (hotspot.getPoints() != null) {
                for (Points point: hotspot.getPoints()) {
                    if (first) {
                        // The first point is both moved to and lined to, adding a zero-length
                        // segment that leaves the shape unchanged.
                        tempPath.moveTo((point.getX()*width), (point.getY()*height));
                        first = false;
                    }
                    tempPath.lineTo((point.getX()*width), (point.getY()*height));
                }
            }

            // close() adds the edge back to the start, which loadHotspots draws with lineTo
            // instead.
            tempPath.close();

            // A hotspot with null points leaves an empty path whose region contains nothing, yet
            // index still advances past it.
            tempPath.computeBounds(areaRect, true);

            Region reg = new Region();

            reg.setPath(tempPath, new Region((int)areaRect.left, (int)areaRect.top,
                    (int)areaRect.right, (int)areaRect.bottom));

            // The int cast truncates the touch coordinates, e.g. 10.9 tests pixel 10.
            if (reg.contains((int) x, (int) y)) {
                return index;
            }

            index++;
        }
        return -1;
    }
    
    /**
     * Tests the on-screen paths, not the stored points that hotspotIndexAt rebuilds from.
     */
    final int pathIndexAt(float x, float y) {
        // Returns the first matching position in hotspotPaths, the index onDraw compares with
        // selectedIndex, or -1.
        int index = 0;
        
        for (Path hotspotPath: hotspotPaths) {
            
        	RectF areaRect = new RectF();
            hotspotPath.computeBounds(areaRect, true);
            
            Region reg = new Region();

            reg.setPath(hotspotPath, new Region((int)areaRect.left, (int)areaRect.top,
                    (int)areaRect.right, (int)areaRect.bottom));

            if (reg.contains((int) x, (int) y)) {
                return index;
            }
            
            index++;
        }
        return -1;
    }

    /**
     * Returns the first Path object in hotspotPaths whose filled region contains the truncated
     * point, or null when none does.
     */
    final Path pathAt(float x, float y) {
        Path returnPath = null;
        int index = 0;
        for (Path hotspotPath: hotspotPaths) {
            RectF areaRect = new RectF();
            hotspotPath.computeBounds(areaRect, true);
            
            Region reg = new Region();

            reg.setPath(hotspotPath, new Region((int)areaRect.left, (int)areaRect.top,
                    (int)areaRect.right, (int)areaRect.bottom));

            if (reg.contains((int) x, (int) y)) {
                return hotspotPath;
            }

            index++;
        }
        return returnPath;
    }
    
    /**
     * True when any on-screen path's region contains the truncated point; touch handling uses it
     * to keep new shapes from starting or closing inside existing ones.
     */
    final boolean hitsPath(float x, float y) {
        for (Path hotspotPath: hotspotPaths) {

            RectF areaRect = new RectF();
            hotspotPath.computeBounds(areaRect, true);

            Region reg = new Region();

            reg.setPath(hotspotPath, new Region((int)areaRect.left, (int)areaRect.top,
                    (int)areaRect.right, (int)areaRect.bottom));

            if (reg.contains((int) x, (int) y)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Opens the named file under the Sounds asset folder and plays it through a new
     * SoundEffectPlayer, which replaces any earlier one in soundPlayer.
     */
    final void playSound(String soundEffectName) {
        AssetManager assetManager = context.getAssets();
        AssetFileDescriptor afd = null;

        try {
            afd = assetManager.openFd("Sounds/" + soundEffectName);
        } catch (IOException e) {
            // On failure the error is printed and afd stays null, and it is still passed to
            // SoundEffectPlayer.
            e.printStackTrace();
        }

        soundPlayer = new SoundEffectPlayer(context, afd);
        soundPlayer.playIfNotSilent();
    }
    
    /**
     * Resets and drops the current player so the next playSound starts fresh; the null check lets
     * it run when no sound has started.
     */
    public void stopSound(){
        soundPlayed = false;
        if(soundPlayer != null)
            soundPlayer.reset();
        soundPlayer = null;
    }
    
    com.mellavia.reader.audio.BookAudioPlayer narrationPlayer;

}
