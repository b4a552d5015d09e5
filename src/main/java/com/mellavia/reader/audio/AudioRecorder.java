package com.mellavia.reader.audio;

import android.media.MediaRecorder;

import com.milero.mebooks.AppManager;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into a file of the open book's folder, the file a hotspot's narration
 * is then played from.
 */
public class AudioRecorder {

	private String fileName;
	private MediaRecorder recorder;

	public AudioRecorder(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Starts recording into fileName in the book's folder, replacing any earlier recording there.
	 */
	public void startRecording(String fileName, AppManager appManager) {
		this.fileName = fileName;
		recorder = new MediaRecorder();
		// MediaRecorder takes these in this order: source, output format, encoder, file, then
		// prepare and start.
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(new File(appManager.getDownloadPath(), this.fileName).getPath());
		try {
			recorder.prepare();
			recorder.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void stopRecording() {
		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// Thrown when nothing was recorded, e.g. a press released at once
			e.printStackTrace();
		}
		// Release follows the stop even when it threw, so the microphone is freed either way.
		recorder.release();
	}
}
