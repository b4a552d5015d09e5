package com.mellavia.reader.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;

import com.milero.mebooks.AppManager;

import java.io.File;

/**
 * Plays the narration of a hotspot: a file in the open book's folder (the plist's
 * PrerecordingFilename, or a recording made in edit mode). When it ends, the handler gets an
 * empty message so the view can drop the playing highlight.
 */
public class BookAudioPlayer {

	private final String audioFile;
	private final Context context;
	/**
	 * One player for every play: setDataSource works only on a reset player, so call reset()
	 * before playing again.
	 */
	private final MediaPlayer player = new MediaPlayer();

	public BookAudioPlayer(String audioFile, Context context, final Handler handler) {
		this.audioFile = audioFile;
		this.context = context;
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Sent on completion only; stop() sends nothing.
				handler.sendEmptyMessage(0);
			}
		});
	}

	/**
	 * Plays the narration unless the ringer is silent or on vibrate.
	 */
	public void playIfNotSilent() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// Vibrate counts as silent here, as does any mode but normal.
		if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;

		try {
			// The file is looked up in the download path when playing, not when the player is
			// made.
			player.setDataSource(new File(AppManager.getInstance().getDownloadPath(), audioFile).getPath());
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		return player.isPlaying();
	}

	public void stop() {
		player.stop();
	}

	public void reset() {
		player.reset();
	}
}
