/*
 * Holds one CurlView's latest touch point and pressure as mutable shared state.
 */
package com.mellavia.reader.curl;

import android.graphics.PointF;

class TouchState {
	/**
	 * Created once in the constructor and then overwritten in place, so holders of this reference
	 * see each new position.
	 */
	PointF point;
	float pressure;
	final CurlView view;
	
	TouchState(CurlView view) {
		this.view = view;
		this.point = new PointF();
	}
}
