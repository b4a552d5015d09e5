package com.mellavia.reader.curl;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Points;
import com.milero.mebooks.AppManager;

/**
 * The book: a spread of two pages whose pages turn by fling. currentIndex is the spread shown,
 * page currentIndex * 2 - 1 on the left and currentIndex * 2 on the right. The page provider
 * fills sheets: sheet i is page 2i on its front and page 2i + 1 on its back, so the right page
 * is sheet currentIndex and the left page the back of sheet currentIndex - 1.
 */
public class CurlView extends GLSurfaceView implements CurlCallback {

	// Curl state: 0 none, 1 the left page turning back, 2 the right page turning over
	int curlState = 0;
	// View mode, 1 for one page, 2 for a two-page spread
	int viewMode = 1;
	/**
	 * 0 is the cover spread: no left page, page 0 on the right.
	 */
	int currentIndex = 0;
	boolean allowLastPageCurl;
	boolean enableTouchPressure;
	private boolean editMode;
	// True from the start of a page turn to its end
	boolean animating;

	// Set by the gesture listener once the turn's target is known
	boolean animate;
	private int animationDuration = 300;
	long animationStartTime;
	PointF animationSource = new PointF();
	PointF animationTarget = new PointF();
	// 1 the turning page ends on the left, 2 it ends on the right
	int animationTargetEvent;

	PointF dragPos = new PointF();
	private PointF curlDir = new PointF();
	TouchState touchState;
	// Grips a turn is curled by, one after the other, so that consecutive turns curl a little
	// differently: a lighter grip curls wider
	TouchState[] curlPositions = new TouchState[5];
	int curlPositionIndex;

	int viewWidth;
	int viewHeight;
	private int pageBitmapWidth = -1;
	private int pageBitmapHeight = -1;

	private CurlMesh pageLeft = new CurlMesh();
	private CurlMesh pageRight = new CurlMesh();
	private CurlMesh pageCurl = new CurlMesh();
	CurlRenderer renderer;
	PageProvider pageProvider;
	private BitmapSizeListener sizeChangedObserver;
	private GestureDetector gestureDetector;
	CurlActivity activity;
	Context context;
	AppManager appManager;

	public CurlView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.appManager = (AppManager) context.getApplicationContext();
		this.gestureDetector = new GestureDetector(context, new CurlGestureListener(this));

		touchState = new TouchState(this);
		for (int i = 0; i < curlPositions.length; i++) {
			curlPositions[i] = new TouchState(this);
			// Pressures 0.5, 0.6, 0.7, 0.8 and 0.9.
			curlPositions[i].pressure = 0.5f + i * 0.1f;
		}

		renderer = new CurlRenderer(this);
		setRenderer(renderer);
		// Frames are drawn only on requestRender, so every change to the meshes has to request
		// one.
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Told by a narration player that its audio ended: the hotspots no longer playing leave the
	 * playing list, so a tap plays them again.
	 */
	Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message m) {
			// Goes backwards so a removal does not shift the next element past the loop.
			for (int i = appManager.getReaderPages().size() - 1; i >= 0; i--) {
				if (!appManager.getReaderPages().get(i).getAudio().isPlaying())
					appManager.getReaderPages().remove(i);
			}
		}
	};

	private final Runnable curlEnd = new Runnable() {
		@Override
		public void run() {
			finishCurl();
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		// No new gesture while a page turns
		if (animate)
			return false;
		gestureDetector.onTouchEvent(me);
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		renderer.setViewSize(w, h);
		// setSizeChangedObserver has to be called before the view is first sized.
		sizeChangedObserver.onSizeChanged(w, h);
	}

	/**
	 * Starts a page turn: 1 lays the left page back over to the right, 2 turns the right page over
	 * to the left. The gesture listener then sets the target; onFrame draws the turn and
	 * finishCurl ends it, posted on the UI thread for animationDuration from now, so the turn ends
	 * whether or not the GL thread draws.
	 */
	void startCurl(int page) {
		curlState = page;
		animating = true;
		animationSource.set(touchState.point);
		animationStartTime = System.currentTimeMillis();
		curlPositions[curlPositionIndex].point.set(touchState.point);
		updatePages();
		postDelayed(curlEnd, animationDuration);
	}

	/**
	 * Curls the turning page at the grip: the fold runs through the grip's point, at right angles
	 * to the line from the drag point.
	 */
	void updateCurlPos(TouchState grip) {
		// A 600 px wide right page curls at radius 100 with pressure 0.5 and 20 with 0.9.
		double radius = renderer.getRect(2).width() / 3 * (1f - grip.pressure);
		curlDir.set(grip.point.x - dragPos.x, grip.point.y - dragPos.y);
		pageCurl.setCurlPos(grip.point, curlDir, radius);
	}

	/**
	 * Ends a page turn: a right page laid over to the left shows the next spread, a left page laid
	 * back to the right the one before. The spread gets its bitmaps and the index is kept for the
	 * book.
	 */
	private void finishCurl() {
		// The lock updatePages takes too; index, curl state and meshes change together under it.
		synchronized (renderer) {
			// A turn ending on the side it started from keeps the index.
			if (animationTargetEvent == 1 && curlState == 2) {
				currentIndex++;
			} else if (animationTargetEvent == 2 && curlState == 1) {
				currentIndex--;
			}
			curlState = 0;
			animate = false;
			animating = false;
			updatePages();
		}
		// Saved under the book's name after every turn, one that fell back included.
		appManager.getSettingsStore().setPageIndex(appManager.getInstalledBook().getName(), currentIndex);
		requestRender();
	}

	/**
	 * Puts the spread of currentIndex on the meshes with bitmaps from the page provider. While a
	 * page turns its sheet is on the curl mesh, and the sheet beneath it shows on its side.
	 */
	private void updatePages() {
		// Until requestBitmaps gives a size nothing is shown; setCurrentIndex only stores the
		// index.
		if (pageBitmapWidth <= 0 || pageBitmapHeight <= 0)
			return;

		synchronized (renderer) {
			renderer.removeCurl(pageLeft);
			renderer.removeCurl(pageRight);
			renderer.removeCurl(pageCurl);

			int leftIndex = currentIndex - 1;
			int rightIndex = currentIndex;
			// The turning sheet goes on the curl mesh and its side shows the sheet beneath. Spread
			// 3: a right turn curls sheet 3 and shows 4 and 2; a left turn curls 2 and shows 1 and
			// 3.
			int curlIndex = -1;
			if (curlState == 1) {
				curlIndex = leftIndex--;
			} else if (curlState == 2) {
				curlIndex = rightIndex++;
			}

			// No right page past the last sheet.
			if (rightIndex < pageProvider.getPageCount()) {
				showPage(pageRight, rightIndex, renderer.getRect(2), false);
			}
			// Left page only in two-page mode and from spread 1 on.
			if (leftIndex >= 0 && viewMode == 2) {
				showPage(pageLeft, leftIndex, renderer.getRect(1), true);
			}
			// Drawn last, so on top of the others
			if (curlState != 0) {
				// getRect(1) is the left side and getRect(2) the right; a page curling from the
				// left shows its back, so it is flipped.
				showPage(pageCurl, curlIndex, renderer.getRect(curlState), curlState == 1);
			}
		}
	}

	private void showPage(CurlMesh mesh, int index, RectF rect, boolean flipTexture) {
		pageProvider.fillPageBitmaps(mesh.getPageBitmaps(), index, pageBitmapWidth, pageBitmapHeight);
		mesh.setRect(rect);
		mesh.setFlipTexture(flipTexture);
		mesh.reset();
		renderer.addCurl(mesh);
	}

	/**
	 * Moves the turning page from animationSource to animationTarget over animationDuration.
	 */
	@Override
	public void onFrame() {
		if (!animate)
			return;
		TouchState grip = curlPositions[curlPositionIndex];
		// Clamped to 1: 150 ms into a 300 ms turn puts the grip halfway, and anything past 300 ms
		// at the target.
		float t = Math.min(1f, (float) (System.currentTimeMillis() - animationStartTime) / animationDuration);
		grip.point.set(animationSource.x + (animationTarget.x - animationSource.x) * t,
				animationSource.y + (animationTarget.y - animationSource.y) * t);
		updateCurlPos(grip);
		// The last frame requests none; the turn ends in finishCurl, posted at startCurl.
		if (t < 1f)
			requestRender();
	}

	@Override
	public void requestBitmaps(int w, int h) {
		pageBitmapWidth = w;
		pageBitmapHeight = h;
		updatePages();
	}

	@Override
	public void onSurfaceReady() {
		pageLeft.resetTexture();
		pageRight.resetTexture();
		pageCurl.resetTexture();
	}

	/**
	 * Page under x: the left page of the spread on the left half, the right page on the right.
	 */
	int pageIndexAt(float x) {
		// Integer half: on a 1080 px view, x below 540 is the left page; on spread 0 that is page
		// -1, no page.
		if (x < viewWidth / 2)
			return currentIndex * 2 - 1;
		return currentIndex * 2;
	}

	/**
	 * Index of the hotspot of the page under the point, or -1; -1 also left of the cover, where no
	 * page is, and on the cover, which holds no hotspots.
	 */
	int hotspotIndexAt(float x, float y) {
		int page = pageIndexAt(x);
		if (page < 0 || appManager.getInstalledBook().getPages().get(page).getHotspots() == null)
			return -1;
		int count = 0;
		for (Hotspot h : appManager.getInstalledBook().getPages().get(page).getHotspots()) {
			Path path = new Path();
			if (h.getPoints() != null) {
				boolean first = true;
				for (Points p : h.getPoints()) {
					// Values below 2 are fractions of the page
					if (p.getX() < 2 || p.getY() < 2)
						p = activity.hotspotView.scalePoint(p, page);
					if (first) {
						path.moveTo(p.getX(), p.getY());
						first = false;
					} else {
						path.lineTo(p.getX(), p.getY());
					}
				}
			}
			path.close();
			RectF r = new RectF();
			path.computeBounds(r, true);
			Region region = new Region();
			// The clip is the path's bounds cut down to whole pixels.
			region.setPath(path, new Region((int) r.left, (int) r.top, (int) r.right, (int) r.bottom));
			// The first hotspot containing the point wins; count also counts hotspots with no
			// points, whose empty path contains nothing.
			if (region.contains((int) x, (int) y))
				return count;
			count++;
		}
		return -1;
	}

	/**
	 * Sets the view mode, 1 for one page, 2 for a two-page spread.
	 */
	public void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		renderer.setPageMode(viewMode);
	}

	/**
	 * The color is the renderer's: a background of the view itself would cover the GL surface.
	 */
	@Override
	public void setBackgroundColor(int color) {
		renderer.setBackgroundColor(color);
		requestRender();
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
		updatePages();
		requestRender();
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setPageProvider(PageProvider pageProvider) {
		this.pageProvider = pageProvider;
	}

	public void setSizeChangedObserver(BitmapSizeListener sizeChangedObserver) {
		this.sizeChangedObserver = sizeChangedObserver;
	}

	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		this.allowLastPageCurl = allowLastPageCurl;
	}

	public void setActivity(CurlActivity activity) {
		this.activity = activity;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setEditMode(boolean editMode) {
		this.editMode = editMode;
	}

	public int getViewPortWidth() {
		return viewWidth;
	}

	public int getViewPortHeight() {
		return viewHeight;
	}
}
