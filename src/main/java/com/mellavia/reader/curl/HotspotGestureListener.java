package com.mellavia.reader.curl;

import android.content.Context;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.AudioManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.Toast;

import com.mellavia.reader.audio.BookAudioPlayer;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Page;
import com.mellavia.reader.model.Points;
import com.mellavia.reader.state.PageState;
import com.milero.mebooks.Analytics;

/**
 * Handles taps, double taps and flings on hotspots.
 */
class HotspotGestureListener extends GestureDetector.SimpleOnGestureListener {

	final HotspotView view;

	HotspotGestureListener(HotspotView view) {
		this.view = view;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Always true, so every down event is reported as handled.
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {

		try {
			float x = e.getX();
			float y = e.getY();
			int hotspotIndex = view.hotspotIndexAt(x, y);

			// Playback starts only outside edit mode and on a hotspot path. A tap elsewhere while
			// editing leaves edit mode instead.
			if (( hotspotIndex >= 0 ) && ! view.editing &&
					 view.isOnPath( e.getX(), e.getY() ) ) {

				int pn = view.getPageNumberIndex();
				
				Page p = view.appManager.getInstalledBook().getPages().get(pn);
				Hotspot hotSpot = p.getHotspots().get( hotspotIndex );
				
				if (hotSpot != null &&hotSpot.getAudioFile() != null) {
					
					AudioManager audioManager = (AudioManager)view.context.getSystemService(Context.AUDIO_SERVICE);

					// Playback needs normal ringer mode; in silent or vibrate mode a toast is
					// shown instead.
					if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
						
						for (PageState entry : view.appManager.getReaderPages()) {
							// Matched on hotspot index and page. Returning right after the remove
							// stops iteration over the changed list.
							if (entry.getPageCount() == hotspotIndex && entry.getPage() == pn) {
								entry.getAudio().stop();
								view.appManager.getReaderPages().remove(entry);
								view.invalidate();
								return true;
							}
						}
						
						PageState pageState = new PageState();
						pageState.setHighlighted(true);
						pageState.setPage( pn );
						pageState.setPageCount( hotspotIndex );
						
						BookAudioPlayer audio = new BookAudioPlayer(
								hotSpot.getAudioFile(), view.context, view.refreshHandler);
						
						audio.playIfNotSilent();
						pageState.setAudio(audio);
						// The stored path is what onDoubleTap compares against to skip playing
						// hotspots.
						pageState.setPath(view.findPathAt(x, y));
						view.appManager.getReaderPages().add(pageState);
						
						view.showHotspots = true;
						view.isDrawing = false;
						view.invalidate();
						Analytics.trackEvent("Book Reader Hotspot", "Listen", "Listen hotspot");
					} else {
						Toast.makeText(view.context, "Please turn the volume on", Toast.LENGTH_LONG).show();
					}
				}
			} else if (view.editing) {
				view.shrinkMode = true;
				view.editing = false;
				view.showHotspots = true;
				view.playSound("ui_deselect.mp3");
				view.isDrawing = false;
				view.invalidate();
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		boolean selected = false;
		Path selectedPath = view.findPathAt(e.getX(), e.getY());

		for (PageState entry : view.appManager.getReaderPages()) {
			// Paths are compared with equals against those stored when playback started.
			if ((selectedPath != null ) &&
			     selectedPath.equals(entry.getPath()) ) {
				selected = true;
				break;
			}
		}
		
		// Edit mode starts only from a double tap on a path that is not currently playing.
		if (! view.editing &&
			selected == false &&
		    view.isOnPath( e.getX(), e.getY()
			) ) {
		
			view.editing = true;
			view.shrinkMode = false;
			view.showHotspots = true;
			float x = e.getX();
			float y = e.getY();
			view.playSound("ui_select.mp3");
			view.selectedIndex = view.indexOfPathAt(x, y);
			// Records hotspotIndex, which a later fling uses to pick the hotspot to delete.
			findHotspotAt(x, y);
			view.isDrawing = false;
			view.invalidate();
		}
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2,
			float velocityX, float velocityY) {

		try {
			// Any vertical move over 20 px qualifies on its own. The velocity and background-audio
			// checks apply only to the horizontal case.
			if ((Math.abs(e1.getY() - e2.getY()) > 20 ||
					(Math.abs(e1.getX() - e2.getX()) > 20 &&
					Math.abs(velocityY) > 50 &&
					! view.audioPlayingInBackground ))) {
				// Only in edit mode is the hotspot deleted from the page, and the cleanup below run.
				if (view.editing) {
					if (removeTouchedHotspot(e1, e2)) {
						Analytics.trackEvent("Book Reader Hotspot", "Remove", "Remove hotspot");
						
						view.playSound("ui_delete.mp3");
						Log.d("HotSpotView", "Intersecting");

						try {
							// The deleted hotspot's audio is the entry holding its path, the one at
							// selectedIndex. Any failure is swallowed, and the cleanup still runs.
							for (PageState ps : view.appManager.getReaderPages()) {
								if (ps.getPath() == view.hotspotPaths.get(view.selectedIndex) && ps.getAudio().isPlaying()) {

									ps.getAudio().stop();
									view.appManager.getReaderPages().remove(ps);
									break;
								}
							}
						} catch (Exception e3) {

						}

						view.pendingSave = true;
						view.touchPoints.clear();
						view.hotspotPaths.clear();
						// The paths of both pages of the spread are loaded again: index 3 loads pages 5 and 6.
						view.loadPageHotspots(view.curlView.getCurrentIndex() * 2 - 1);
						view.loadPageHotspots(view.curlView.getCurrentIndex() * 2);
						view.invalidate();
						view.editing = false;
						view.dragged = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Stores the index of the hotspot on the current page that contains the
	 * given point.
	 */
	private void findHotspotAt(float x, float y) {
		int pageIndex = view.getPageNumberIndex();
		int index = 0;
		for (Hotspot hotspot : view.appManager.getInstalledBook().getPages().get(pageIndex).getHotspots()) {
			RectF bounds = new RectF();
			Path path = new Path();
			if (hotspot.getPoints() != null) {
				boolean first = true;
				for (Points points : hotspot.getPoints()) {
					// Relative coordinates are converted to screen coordinates
					if (points.getX() < 2.0F || points.getY() < 2.0F) {
						points = view.scalePoint(points, pageIndex);
					}
					if (first) {
						path.moveTo(points.getX(), points.getY());
						first = false;
					}
					// The first point gets both a moveTo and a lineTo, adding a zero-length
					// segment.
					path.lineTo(points.getX(), points.getY());
				}
				path.close();
				path.computeBounds(bounds, true);
				Region region = new Region();
				// The clip region is the path's own bounds, so the region is exactly the filled
				// polygon.
				region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
				if (region.contains((int) x, (int) y)) {
					// Only the first containing hotspot is recorded. If none contains the point,
					// hotspotIndex keeps its earlier value.
					view.hotspotIndex = index;
					return;
				}
			}
			// Hotspots with null points still advance the index, so it stays aligned with the
			// list.
			index++;
		}
	}

	/**
	 * Removes the touched hotspot if any touch point lies inside it.
	 */
	private boolean removeTouchedHotspot(MotionEvent e1, MotionEvent e2) {
		int pageIndex = view.getPageNumberIndex();
		if (pageIndex != -1) {
			Hotspot hotspot;
			try {
				// An out-of-range or -1 index throws here and yields false.
				hotspot = view.appManager.getInstalledBook().getPages().get(pageIndex).getHotspots().get(view.hotspotIndex);
			} catch (Exception e) {
				return false;
			}
			RectF bounds = new RectF();
			Path path = new Path();
			// Null points leave an empty path, whose region contains nothing, so false is
			// returned.
			if (hotspot.getPoints() != null) {
				boolean first = true;
				for (Points points : hotspot.getPoints()) {
					// Relative coordinates are converted to screen coordinates
					if (points.getX() < 2.0F || points.getY() < 2.0F) {
						points = view.scalePoint(points, pageIndex);
					}
					if (first) {
						path.moveTo(points.getX(), points.getY());
						first = false;
					}
					path.lineTo(points.getX(), points.getY());
				}
			}
			path.close();
			path.computeBounds(bounds, true);
			Region region = new Region();
			region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
			// The first touch point inside the hotspot removes it. The index is reset to -1, so a
			// second fling cannot remove another entry.
			for (PointF point : view.touchPoints) {
				if (region.contains((int) point.x, (int) point.y)) {
					view.appManager.getInstalledBook().getPages().get(pageIndex).getHotspots().remove(view.hotspotIndex);
					view.hotspotIndex = -1;
					return true;
				}
			}
		}
		return false;
	}
}
