/*
 * Adapter that shows each bitmap of the list as an img_list_item row labelled with its 1-based
 * position, so position 0 shows "1".
 */
package com.mellavia.comicReader.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.milero.happystudio.R;

import java.util.ArrayList;

public class ThumbnailAdapter extends ArrayAdapter<Bitmap> {
	Context context;
	private ArrayList<Bitmap> bitmaps;

	public ThumbnailAdapter(Context c, ArrayList<Bitmap> bitmaps) {
		super(c, R.layout.img_list_item, bitmaps);
		this.context = c;
		// The list is kept to read bitmaps by position; it is the same list handed to the
		// superclass.
		this.bitmaps = bitmaps;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each call inflates a new row and does not use convertView.
		View itemView = inflater.inflate(R.layout.img_list_item, parent, false);
		TextView number = (TextView)itemView.findViewById(R.id.numberPag);
		ImageView img = (ImageView)itemView.findViewById(R.id.img);
		number.setText(""+(position+1));
		img.setImageBitmap(bitmaps.get(position));
		return itemView;
	}
}
