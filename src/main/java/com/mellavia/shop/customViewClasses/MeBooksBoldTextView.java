/*
 * A TextView whose three constructors each load the museosansrounded.ttf font from the app assets
 * and turn on subpixel text rendering.
 */
package com.mellavia.shop.customViewClasses;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class MeBooksBoldTextView extends TextView {
	 
	public MeBooksBoldTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyFont();
	}
 
	public MeBooksBoldTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont();
	}
 
	public MeBooksBoldTextView(Context context) {
		super(context);
		applyFont();
	}
	
	/**
	 * A new Typeface is read from the asset on every call; OR-ing the flag keeps the paint flags
	 * already set.
	 */
	public void applyFont(){
		Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "museosansrounded.ttf");
		setPaintFlags(getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG);
		setTypeface(myTypeface);
	}
	
}
