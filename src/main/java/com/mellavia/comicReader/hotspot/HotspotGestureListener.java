/*
 * Turns gestures on a HotspotView into hotspot playback and editing by reading and writing the
 * view's shared flags and lists. A single tap on a hotspot with audio plays its narration and adds
 * a PageState to the app manager's reader pages. A double tap selects a hotspot by setting
 * readOnly and lastIndex, and a fling that starts on that same hotspot then deletes it. While
 * readOnly is set, a single tap clears the selection instead.
 */
package com.mellavia.comicReader.hotspot;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Path;
import android.media.MediaPlayer;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.mellavia.reader.audio.BookAudioPlayer;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.state.PageState;
import com.milero.mebooks.Analytics;

import java.io.IOException;
import java.util.ArrayList;

class HotspotGestureListener extends GestureDetector.SimpleOnGestureListener {
	final HotspotView view;

	HotspotGestureListener(HotspotView view) {
		super();
		this.view = view;
	}

	/**
	 * On a hit outside selection mode, plays the recording cue from the app's assets and hands the
	 * player to a HotspotCompletionListener built on this listener.
	 */
	@Override
	public void onLongPress(MotionEvent event) {
		super.onLongPress(event);
		if (view.hitsPath(event.getX(), event.getY()) && !view.readOnly) {
			AssetManager am = view.context.getAssets();
			AssetFileDescriptor afd = null;
			try {
				afd = am.openFd("Sounds/ui_record.mp3");
			} catch (IOException e) {
				e.printStackTrace();
			}
			MediaPlayer player = new MediaPlayer();
			try {
				// Asset files sit inside the package, so the player needs the descriptor's start
				// offset and length as well as the descriptor; the descriptor is closed once the
				// player has it.
				player.setDataSource(afd.getFileDescriptor(),
						afd.getStartOffset(), afd.getLength());
				afd.close();
				player.prepare();
				player.start();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			player.setOnCompletionListener(new HotspotCompletionListener(this));
		}
	}

	/**
	 * Claiming every down event lets the detector go on to report the taps, double taps and flings
	 * handled below.
	 */
	@Override
	public boolean onDown(MotionEvent event) {
		return true;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent event) {
		float xTap = event.getX();
		float yTap = event.getY();
		// The index from hotspotIndexAt is used directly on the current page's hotspot list.
		int pathIndex = view.hotspotIndexAt(xTap, yTap);
		if (pathIndex >= 0 && !view.readOnly
				&& view.hitsPath(event.getX(), event.getY())) {
			Hotspot clickedSpot = view.appManager
					.getComic().getPages().get(view.pageIndex)
					.getHotspots().get(pathIndex);
			if (clickedSpot != null && clickedSpot.getAudioFile() != null) {
				PageState narration = new PageState();
				narration.setHighlighted(true);
				narration.setPageCount(pathIndex);
				view.narrationPlayer = new BookAudioPlayer(clickedSpot.getAudioFile(),
						view.context, view.handler);
				view.narrationPlayer.playIfNotSilent();
				narration.setAudio(view.narrationPlayer);
				narration.setPath(view.pathAt(xTap, yTap));
				// This entry is what onDoubleTap scans, so a hotspot with narration stored this
				// way is not selected.
				view.appManager.getReaderPages().add(narration);
				view.drawEnabled = true;
				view.showDraft = false;
				view.invalidate();
				Analytics.trackEvent("Comic Reader Hotspot", "Listen", "Listen hotspot");
			}
		} else {
			if (view.readOnly) {
				view.inSelect = true;
				view.readOnly = false;
				view.drawEnabled = true;
				view.playSound("ui_deselect.mp3");
				view.showDraft = false;
				view.invalidate();
			}
		}
		return true;
	}
	
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Path np = view.pathAt(e.getX(), e.getY());
		boolean playing = false;
		for (PageState p : view.appManager
				.getReaderPages()) {
			// Path.equals is Object identity, so this matches only when pathAt returns the same
			// Path instance that was stored on tap; a double tap outside every path has none.
			if (np != null && np.equals(p.getPath())) {
				playing = true;
				break;
			}
		}
		if (!view.readOnly && !playing
				&& view.hitsPath(e.getX(), e.getY())) {
			view.playSound("ui_select.mp3");
			view.readOnly = true;
			view.inSelect = false;
			view.drawEnabled = true;

			float x = e.getX();
			float y = e.getY();
			// onFling compares against lastIndex, so only the hotspot chosen here can be flung
			// away.
			view.selectedIndex = view.pathIndexAt(x, y);
			view.lastIndex = view.selectedIndex;
			view.showDraft = false;
			view.invalidate();
		}
		return true;
	}



	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		int index = view.pathIndexAt(e1.getX(), e1.getY());
		// Deletes only when the fling starts on the selected hotspot and moves over 20 px
		// vertically, or over 20 px horizontally with vertical speed above 50; a move from
		// (100,100) to (130,105) at velocityY 30 is ignored.
		if (view.hitsPath(e1.getX(), e1.getY()) && index == view.lastIndex
				&& ((Math.abs(e1.getY() - e2.getY()) > 20) || ((Math.abs(e1
						.getX() - e2.getX()) > 20) && (Math
						.abs(velocityY) > 50)))) {
			if (view.readOnly == true) {
				Analytics.trackEvent("Comic Reader Hotspot", "Remove", "Remove hotspot");
				view.playSound("ui_delete.mp3");
				view.selectedIndex = view.pathIndexAt(e1.getX(), e1.getY());
				view.hotspots.remove(view.selectedIndex);
				view.needsSave = true;
				int p = 0;
				ArrayList<Path> paths = new ArrayList<Path>();
				view.selectedIndex = view.pathIndexAt(e1.getX(), e1.getY());
				// Rebuilds the path list without the removed index through a temporary list, so
				// paths stay aligned with hotspots.
				for (Path path : view.hotspotPaths) {
					if (p != view.selectedIndex) {
						paths.add(path);
					}
					p++;
				}
				view.points.clear();
				view.hotspotPaths.clear();
				for (Path np : paths) {
					view.hotspotPaths.add(np);
				}

				// The page model gets a cloned list, so it and view.hotspots are separate lists.
				ArrayList<Hotspot> hots = (ArrayList<Hotspot>) view.hotspots
						.clone();
				view.appManager
						.getComic().getPages().get(view.pageIndex)
						.setHotspots(hots);
				view.invalidate();
				view.readOnly = false;
				view.dragged = true;
			}
		}
		return true;
	}
}
