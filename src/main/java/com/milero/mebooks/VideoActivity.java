package com.milero.mebooks;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Plays the asset video named by EXTRA_VIDEO full screen and closes when it ends.
 */
public class VideoActivity extends Activity {

	public static final String EXTRA_VIDEO = "EXTRA_VIDEO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VideoView videoView = new VideoView(this);
		setContentView(videoView);
		// The activity closes itself once the video ends.
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});

		// The player cannot read from the assets, so the video is copied to the cache first.
		String name = getIntent().getStringExtra(EXTRA_VIDEO);
		// EXTRA_VIDEO must be set, since File throws on a null name; an earlier copy is
		// overwritten.
		File video = new File(getCacheDir(), name);
		try {
			InputStream in = getAssets().open(name);
			FileOutputStream out = new FileOutputStream(video);
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			finish();
			return;
		}

		videoView.setVideoPath(video.getPath());
		videoView.start();
	}
}
