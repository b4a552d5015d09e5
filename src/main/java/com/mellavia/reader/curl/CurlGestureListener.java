/*
 * Turns confirmed taps and horizontal flings on a CurlView into hotspot audio toggles and page
 * curls, writing straight into the view's shared fields. A tap on a hotspot stops and drops the
 * matching reader-page entry, or else starts that hotspot's audio and adds a new highlighted
 * entry. A fling first runs updateDragPoint, which maps the start point into world coordinates,
 * clamps it to the page rects and starts a curl. If curlState is then 1 or 2, it sets an animation
 * target and requests a render. In portrait it also shifts or restores the book.
 */
package com.mellavia.reader.curl;

import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mellavia.reader.audio.BookAudioPlayer;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Page;
import com.mellavia.reader.state.PageState;

/**
 * Listens for taps on hotspots and flings that curl pages.
 */
class CurlGestureListener extends GestureDetector.SimpleOnGestureListener {

	final CurlView view;
	/**
	 * Cached from the renderer by updateDragPoint, so the rightward fling branch can read
	 * rightRect only after that call.
	 */
	private RectF leftRect, rightRect;
	private PageState hotspotEntry = new PageState();

	CurlGestureListener(CurlView view) {
		this.view = view;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		try {

			float x = e.getX();
			float y = e.getY();
			int hotspotIndex = this.view.hotspotIndexAt(x, y);

			if (hotspotIndex >= 0) {
				Page p = view.appManager.getInstalledBook().getPages()
						.get(view.pageIndexAt(x));
				Hotspot hotSpot = p.getHotspots().get(hotspotIndex);

				// An existing entry with the same page and hotspot index toggles off. Returning
				// right after the remove stops iteration over the changed list.
				for (PageState entry : view.appManager.getReaderPages()) {

					if (entry.getPageCount() == hotspotIndex
							&& entry.getPage() == view.pageIndexAt(x)) {
						entry.getAudio().stop();
						view.appManager.getReaderPages().remove(entry);
						return true;
					}
				}

				// The hotspot index is stored as the page count, and later taps match on it
				// together with the page.
				PageState pageState = new PageState();
				pageState.setHighlighted(true);
				pageState.setPage(view.pageIndexAt(x));
				pageState.setPageCount(hotspotIndex);
				BookAudioPlayer audio = new BookAudioPlayer(
						hotSpot.getAudioFile(), view.context, view.refreshHandler);
				audio.playIfNotSilent();
				pageState.setAudio(audio);
				view.appManager.getReaderPages().add(pageState);

				return true;
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		// Every tap is reported as handled; an exception is printed.
		return true;
	}

	/**
	 * Rejects gestures whose vertical travel exceeds 250. Callers go by view.curlState rather than
	 * by the returned value.
	 */
	private boolean updateDragPoint(MotionEvent e1, MotionEvent e2) {
		if (Math.abs(e1.getY() - e2.getY()) > 250.0F)
			return false;

		// Cycles through 0 to 4 and wraps back to 0, and onFling uses it to index curlPositions.
		if (view.curlPositionIndex >= 4) {
			view.curlPositionIndex = 0;
		} else {
			view.curlPositionIndex++;
		}
		
		rightRect = view.renderer.getRect(2);
		leftRect = view.renderer.getRect(1);
		
		// The curl starts from the gesture's first event, not from where the finger lifted.
		view.touchState.point.set(e1.getX(), e1.getY());
		Log.d("Point", "X = " + e1.getX());
		Log.d("Point", "Y = " + e1.getY());

		view.renderer.screenToWorld(view.touchState.point);

		if (view.enableTouchPressure) {
			view.touchState.pressure = e1.getPressure();
		} else {
			view.touchState.pressure = 0.8F;
		}

		view.dragPos.set(view.touchState.point);

		// World y grows upward, so top is the upper limit. With top 0.9, a y of 1.2 becomes 0.9.
		if (view.dragPos.y > rightRect.top)
			view.dragPos.y = rightRect.top;
		else if (view.dragPos.y < rightRect.bottom)
			view.dragPos.y = rightRect.bottom;

		// In two-page mode, anything left of the right page curls side 1 backward. Anything else
		// curls side 2 forward, and on the last page only when allowLastPageCurl is set.
		if (view.viewMode == 2) {

			if (view.dragPos.x < rightRect.left && view.currentIndex > 0) {

				view.dragPos.x = leftRect.left;
				view.startCurl(1);

			} else if (view.dragPos.x >= rightRect.left && view.currentIndex < view.pageProvider.getPageCount()) {

				view.dragPos.x = rightRect.right;

				if (view.allowLastPageCurl || view.currentIndex < view.pageProvider.getPageCount() - 1) {
					view.startCurl(2);
				} else
					return false;

			}

		} else if (view.viewMode == 1) {

			// In one-page mode the split is the right rect's midpoint, so with left -0.5 and right
			// 0.5, x below 0 curls backward.
			float curlXRange = (rightRect.right + rightRect.left) / 2;

			if (view.dragPos.x < curlXRange && view.currentIndex > 0) {
				view.dragPos.x = rightRect.left;
				view.startCurl(1);

			} else if (view.dragPos.x >= curlXRange && view.currentIndex < view.pageProvider.getPageCount()) {
				view.dragPos.x = rightRect.right;

				if (view.allowLastPageCurl || view.currentIndex < view.pageProvider.getPageCount() - 1) {
					view.startCurl(2);
				} else
					return false;
			}
		}

		if (view.curlState == 0)
			return false;
		return false;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			float velocityX, float velocityY) {
		try {
			// A leftward fling needs its start more than 30 right of its end and a horizontal
			// speed above 50.
			if (e1.getX() - e2.getX() > 30
					&& Math.abs(velocityX) > 50) {

				if (e1.getX() > (view.viewWidth / 2)) {
					updateDragPoint(e1, e2);
					if (view.curlState == 1 || view.curlState == 2) {
						view.animationSource.set(view.touchState.point);
						view.animationStartTime = System.currentTimeMillis();

						view.dragPos.x = 0;
						view.animationTarget.set(view.dragPos);
						// The target is the left rect's left edge, and the x zeroed just above is
						// overwritten here.
						view.animationTarget.x = view.renderer.getRect(1).left;

						view.animationTargetEvent = 1;
						view.animate = true;
						
						view.updateCurlPos(view.curlPositions[view.curlPositionIndex]);
						view.requestRender();
						
						if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

							// The Handler binds to the calling thread's looper and runs the
							// restore 250 ms later.
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									view.activity.restoreBookPosition();
								}
							}, 250);
						}
					}
				} else {
					if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						view.activity.shiftBookLeft();
					}
				}

			} else if (e2.getX() - e1.getX() > 30
					&& Math.abs(velocityX) > 50 && view.currentIndex > 0) {
						
				if (e1.getX() < (view.viewWidth / 2)) {
					updateDragPoint(e1, e2);
					if (view.curlState == 1 || view.curlState == 2) {
						view.dragPos.x = rightRect.right;
						view.animationTarget.set(view.dragPos);
						// The target is the right edge when side 2 curls or in two-page mode,
						// otherwise the right page's left edge.
						if (view.curlState == 2 || view.viewMode == 2) {
							view.animationTarget.x = rightRect.right;
						} else {
							view.animationTarget.x = rightRect.left;
						}

						view.animationTargetEvent = 2;
						view.animate = true;

						view.updateCurlPos(view.curlPositions[view.curlPositionIndex]);
						view.requestRender();
						
						if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								public void run() {
									view.activity.shiftBookLeft();
								}
							}, 250);
						}
					}
				} else {
					if (view.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
						view.activity.restoreBookPosition();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return true;
	}
}
