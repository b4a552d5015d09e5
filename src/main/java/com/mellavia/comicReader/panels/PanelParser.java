/*
 * Turns the string jsonInput into panels grouped by page. A b_2 is handed to an e before the
 * string is passed to it, and the result is read back from that b_2. The code then takes the
 * "Pages" entry and, for each of its elements, that element's "Panels" entry, building one Panel
 * per element from its "height", "width", "x" and "y" values. Pages and panels keep their input
 * order, one inner list per page.
 */
package com.mellavia.comicReader.panels;

import android.util.Log;

import com.longevitysoft.android.b.a.a.a_2;
import com.longevitysoft.android.b.a.a.d_2;
import com.longevitysoft.android.b.a.a.g;
import com.longevitysoft.android.b.a.a.h;
import com.longevitysoft.android.b.a.a.j;
import com.longevitysoft.android.b.a.b_2;
import com.longevitysoft.android.b.a.e;

import java.util.ArrayList;
import java.util.Map;

public class PanelParser {
	public ArrayList<ArrayList<Panel>> parsePanels(String jsonInput){
		ArrayList<ArrayList<Panel>> panels = new ArrayList<ArrayList<Panel>>();
        e parser = new e();
		b_2 storage = new b_2();
        parser.a(storage);
        parser.a(jsonInput);
        g test = storage.a();
        // Logs the whole result's text under a tag of asterisks.
        Log.d("*********", "" + test.toString());
        // A missing key leaves null, so the next call on it throws NullPointerException; a value
        // of another type throws ClassCastException at the cast.
        a_2 pgs = (a_2) ((d_2) test.a()).a().get("Pages");
        for(int i = 0; i < pgs.size(); i++){
        	a_2 pg = (a_2) ((d_2) pgs.b(i)).a().get("Panels");
        	ArrayList<Panel> pageLayout = new ArrayList<Panel>();
	        for(int k = 0; k < pg.size(); k++){
		        Map<String, h> jObj = ((d_2) pg.b(k)).a();
		        
		        j pHeight = (j) jObj.get("height");
		        j pWidth = (j) jObj.get("width");
		        j x = (j) jObj.get("x");
		        j y = (j) jObj.get("y");
		        
		        Panel panel = new Panel();
		        // Any of the four keys missing on a panel makes these calls throw in the same way,
		        // so no partial list is returned.
		        panel.setHeight(pHeight.a());
		        panel.setWidth(pWidth.a());
		        panel.setX(x.a());
		        panel.setY(y.a());
		        
		        pageLayout.add(panel);
	        }
	        panels.add(pageLayout);
        }
        return panels;
	}
}
