/*
 * Holds panels grouped by page, outer list per page and inner per panel, storing and returning the
 * given list itself.
 */
package com.mellavia.comicReader.panels;

import java.io.Serializable;
import java.util.ArrayList;

public class PageLayout implements Serializable{
	private ArrayList<ArrayList<Panel>> pages;
	
	public PageLayout(ArrayList<ArrayList<Panel>> pages){
		this.pages = pages;
	}
	public ArrayList<ArrayList<Panel>> getPages() {
		return this.pages;
	}
}
