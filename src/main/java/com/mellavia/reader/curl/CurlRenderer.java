package com.mellavia.reader.curl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL renderer for CurlView.
 * 
 */
public class CurlRenderer implements GLSurfaceView.Renderer {

	/** Background color. */
	private int backgroundColor;
	/** Curl meshes. */
	private Vector<CurlMesh> curls;
	/** Meshes view rect. */
	private RectF leftRect, rightRect;
	/** Callback. */
	private CurlCallback callback;
	/** View mode, 1 for one page, 2 for two pages. */
	private int pageMode = 1;
	
	/** Margins. */
	private RectF margins = new RectF();

	/** Screen size. */
	private int viewWidth, viewHeight;
	/** Page rectangle. */
	private RectF pageRect = new RectF();

	/**
	 * Constructor for the renderer.
	 */
	public CurlRenderer(CurlCallback callback) {
		this.callback = callback;
		curls = new Vector<CurlMesh>();
		leftRect = new RectF();
		rightRect = new RectF();
	}

	/**
	 * Adds CurlMesh to this renderer.
	 */
	public synchronized void addCurl(CurlMesh mesh) {
		// Remove any earlier instance so the mesh is added only once
		removeCurl(mesh);
		curls.add(mesh);
	}

	/**
	 * Returns the left rect for side 1, the right rect for side 2, otherwise
	 * null.
	 */
	public RectF getRect(int side) {

		RectF r = null;
		if (side == 1) {
			r = leftRect;
		} else if (side == 2) {
			r = rightRect;
		}
		return r;
	}

	/**
	 * Synchronized with addCurl and removeCurl, so the list cannot change while meshes are drawn.
	 * onFrame runs before drawing so its changes show in this frame.
	 */
	@Override
	public synchronized void onDrawFrame(GL10 gl) {
		callback.onFrame();

		gl.glClearColor(Color.red(backgroundColor) / 255f,
				Color.green(backgroundColor) / 255f,
				Color.blue(backgroundColor) / 255f,
				Color.alpha(backgroundColor) / 255f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

		// Resets the modelview matrix every frame. With depth testing off, meshes later in the
		// list draw on top.
		gl.glLoadIdentity();


		// Draw everything
		for (int i = 0; i < curls.size(); i++)
			curls.get(i).draw(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		gl.glViewport(0, 0, width, height);
		setViewSize(width, height);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluOrtho2D(gl, pageRect.left, pageRect.right, pageRect.bottom,
				pageRect.top);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();

	}

	/**
	 * Sets the view size and lays the pages out for it. CurlView also calls it from
	 * onSizeChanged on the UI thread, so the page rects and screenToWorld are ready before the GL
	 * surface reports its size, and where no GL surface comes at all.
	 */
	public synchronized void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;

		// World space spans -ratio..ratio across and 1 at the top to -1 at the bottom. For
		// 800x480, ratio is 1.667. Because top > bottom, pageRect.height() is negative (-2).
		float ratio = (float) width / height;

		pageRect.top = 1;
		pageRect.bottom = -1;
		pageRect.left = -ratio;
		pageRect.right = ratio;

		// Must follow the viewWidth/viewHeight assignments, which updateLayout uses to size the
		// requested bitmaps.
		updateLayout();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
		gl.glShadeModel(GL10.GL_SMOOTH);

		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
		gl.glHint(GL10.GL_POLYGON_SMOOTH_HINT, GL10.GL_NICEST);

		gl.glEnable(GL10.GL_LINE_SMOOTH);

		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);

		// Runs last, so the callback sees a fully configured GL state.
		callback.onSurfaceReady();
	}

	/**
	 * Removes CurlMesh from this renderer.
	 */
	public synchronized void removeCurl(CurlMesh mesh) {
		// Loops until no copy is left, removing every duplicate.
		while (curls.remove(mesh))
			;
	}

	/**
	 * Sets background color.
	 * 
	 * @param color
	 *            Color.
	 */
	public void setBackgroundColor(int color) {
		this.backgroundColor = color;
	}

	/**
	 * Set margins (or padding). Default is 0.
	 * 
	 * @param left
	 *            Left margin as a fraction of the page width.
	 * @param top
	 *            Top margin as a fraction of the page height.
	 * @param right
	 *            Right margin as a fraction of the page width.
	 * @param bottom
	 *            Bottom margin as a fraction of the page height.
	 */
	public synchronized void setMargins(float left, float top, float right,
			float bottom) {
		margins.left = left;
		margins.top = top;
		margins.right = right;
		margins.bottom = bottom;
		updateLayout();
	}

	/**
	 * Sets view mode. Should be either 1 for one page, or 2 for two pages.
	 * 
	 * @param mode
	 *            New view mode.
	 */
	public synchronized void setPageMode(int mode) {
		// Any value other than 1 or 2 is ignored and the mode stays unchanged.
		if (mode == 1) {
			pageMode = mode;
			updateLayout();
		} else if (mode == 2) {
			pageMode = mode;
			updateLayout();
		}
	}

	public void screenToWorld(PointF point) {
		point.x = pageRect.left + pageRect.width() * point.x / viewWidth;
		// The double minus adds height() here, which is negative. This maps screen y 0 to 1 and
		// screen y viewHeight to -1.
		point.y = pageRect.top - -pageRect.height() * point.y / viewHeight;
	}

	/**
	 * Updates layout with new margins.
	 */
	private void updateLayout() {

		// An empty pageRect means onSurfaceChanged has not run yet. Margin or mode changes then
		// skip layout and request no bitmaps.
		if (pageRect.width() != 0 && pageRect.height() != 0) {

			if (pageMode == 1) {
				rightRect.set(pageRect);
				rightRect.left += pageRect.width() * margins.left;
				rightRect.right -= pageRect.width() * margins.right;
				// pageRect.height() is negative, so adding it times the margin moves top downward.
				// Likewise bottom moves upward.
				rightRect.top += pageRect.height() * margins.top;
				rightRect.bottom -= pageRect.height() * margins.bottom;

				// In one-page mode the left rect is a full page width off-screen to the left:
				// -5..-1.667 for ratio 1.667 with zero margins.
				leftRect.set(rightRect);
				leftRect.offset(-rightRect.width(), 0);

				// Converts world width back to pixels. Both heights below are negative, so bitmapH
				// comes out positive. With 800 px and zero margins, one-page mode asks for 800 px.
				int bitmapW = (int) (rightRect.width() * viewWidth / pageRect
						.width());
				int bitmapH = (int) (rightRect.height() * viewHeight / pageRect
						.height());
				callback.requestBitmaps(bitmapW, bitmapH);

			} else if (pageMode == 2) {
				rightRect.set(pageRect);
				rightRect.left += pageRect.width() * margins.left;
				rightRect.right -= pageRect.width() * margins.right;
				rightRect.top += pageRect.height() * margins.top;
				rightRect.bottom -= pageRect.height() * margins.bottom;

				leftRect.set(rightRect);
				// Splits at the midpoint, so each page gets half the width: 400 px on an 800 px
				// view.
				leftRect.right = (leftRect.right + leftRect.left) / 2;
				rightRect.left = leftRect.right;

				int bitmapW = (int) (rightRect.width() * viewWidth / pageRect
						.width());
				int bitmapH = (int) (rightRect.height() * viewHeight / pageRect
						.height());
				callback.requestBitmaps(bitmapW, bitmapH);

			}
		}
	}
}
