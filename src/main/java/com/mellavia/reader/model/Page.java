package com.mellavia.reader.model;

import java.util.ArrayList;

/**
 * A page of a book: its index, its image file name and its hotspots. Pages sort by id, so the
 * cover (id -1) comes first.
 */
public class Page implements Comparable<Page> {

	private int id;
	private String name;
	private ArrayList<Hotspot> hotspots;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<Hotspot> getHotspots() {
		return hotspots;
	}

	public void setHotspots(ArrayList<Hotspot> hotspots) {
		this.hotspots = hotspots;
	}

	@Override
	public int compareTo(Page another) {
		// Integer.compare, unlike id - another.id, cannot overflow for ids far apart. Equal ids
		// compare as 0, and another must not be null.
		return Integer.compare(id, another.id);
	}
}
