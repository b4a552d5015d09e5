package com.mellavia.reader.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays a short interface sound from the app's assets. The descriptor is null when the asset
 * could not be opened; such a player stays quiet.
 */
public class SoundEffectPlayer {

	private final Context context;
	private final AssetFileDescriptor afd;
	private MediaPlayer player;

	public SoundEffectPlayer(Context context, AssetFileDescriptor afd) {
		this.context = context;
		this.afd = afd;
	}

	/**
	 * Plays the sound unless the ringer is silent or on vibrate. The player is released when the
	 * sound ends.
	 */
	public void playIfNotSilent() {
		AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// No player is made for a missing asset or a quiet ringer.
		if (afd == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)
			return;

		// A fresh player for each play; the field points to the latest one.
		player = new MediaPlayer();
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				// Cleared so isPlaying and reset see no player once the sound is over.
				player = null;
			}
		});
		try {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Once setDataSource returns, the player no longer needs the caller's descriptor, so
			// it is closed before prepare.
			afd.close();
			player.prepare();
			player.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	public void reset() {
		if (player != null)
			player.reset();
	}
}
