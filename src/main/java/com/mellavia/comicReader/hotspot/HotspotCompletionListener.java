/*
 * Once a MediaPlayer finishes, puts the gesture listener's view into recording mode: it marks data
 * for saving, selects the on-screen path under the last touch point, redraws highlighted and
 * starts an AudioRecorder that the view's touch-up handler later stops.
 */
package com.mellavia.comicReader.hotspot;

import android.media.MediaPlayer;

import com.mellavia.reader.audio.AudioRecorder;

class HotspotCompletionListener implements MediaPlayer.OnCompletionListener {

	final HotspotGestureListener listener;
	
	HotspotCompletionListener(HotspotGestureListener hotspotGestureListener) {
		listener = hotspotGestureListener;
	}
	
	@Override
	public void onCompletion(MediaPlayer player) {
		listener.view.needsSave = true;
        listener.view.playingAudio = true;
    	listener.view.drawEnabled = true;
    	listener.view.highlighting = true;
    	listener.view.selectedIndex = listener.view.pathIndexAt(listener.view.currentPoint.x, listener.view.currentPoint.y);

		listener.view.invalidate();
    	
    	// Book counter 3 and selected index 2 give "3_2"; with no path under the point the index
    	// is -1, giving "3_-1".
    	listener.view.audioName = listener.view.appManager.getBookCounter() + "_" + listener.view.selectedIndex;
		listener.view.audioSession = new AudioRecorder(listener.view.audioName);
		listener.view.audioSession.startRecording(listener.view.audioName, listener.view.appManager);
	}
}
