package com.mellavia.reader.model;

import java.util.ArrayList;

/**
 * An outlined area of a page and the narration file it plays.
 */
public class Hotspot {

	/**
	 * The outline's corners. See Points for which values are page fractions and which are pixels.
	 */
	private ArrayList<Points> points;
	private String audioFile;

	public ArrayList<Points> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<Points> points) {
		this.points = points;
	}

	public String getAudioFile() {
		return audioFile;
	}

	public void setAudioFile(String audioFile) {
		this.audioFile = audioFile;
	}
}
