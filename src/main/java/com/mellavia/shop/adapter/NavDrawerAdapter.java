/*
 * Supplies navigation drawer rows from the nav_drawer_items string array. Each row shows one item
 * in a rounded font and has a background colour picked by its position. The font is loaded from
 * assets once in the constructor and shared by all rows.
 */
package com.mellavia.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milero.happystudio.R;

public class NavDrawerAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Indexed directly by getNavItem, so a position must lie in 0..length-1.
	 */
	public String[] navItems;
	private Typeface typeface;

    @Override
    public Object getItem(int position) {
        return getNavItem(position);
    }

    public NavDrawerAdapter(Context context) {
		this.context = context;
		navItems = context.getResources().getStringArray(R.array.nav_drawer_items);
		typeface = Typeface.createFromAsset(context.getAssets(),
                "museosansrounded.ttf");
	}

	@Override
	public int getCount() {
		return navItems.length;
	}

	public String getNavItem(int position) {
		return navItems[position];
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids follow the array order.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; its background, font and text are all set again below,
		// so nothing from an earlier position remains.
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.drawer_list_item, null);
		}
		String title = getNavItem(position);
		TextView titleTextView = (TextView) row.findViewById(R.id.title);

		row.setBackgroundColor(getItemColor(position));
		titleTextView.setTypeface(typeface);
		titleTextView.setText(title);
		return row;
	}
	
	/**
	 * Positions 0 to 6 each get a fixed colour, and any later position, such as 7, falls back to
	 * black; the hex strings are parsed on every call.
	 */
	private int getItemColor(int position){
		int color;
		switch (position) {
		case 0:
			color = Color.parseColor("#4bb7d8");
			break;
		case 1:
			color = Color.parseColor("#21409a");
			break;
		case 2:
			color = Color.parseColor("#7f4099");
			break;
		case 3:
			color = Color.parseColor("#f070ab");
			break;
		case 4:
			color = Color.parseColor("#bf2227");
			break;
		case 5:
			color = Color.parseColor("#f26623");
			break;
		case 6:
			color = Color.parseColor("#72cf8e");
			break;
		default:
			color = Color.parseColor("#000000");
			break;
		}
		return color;
	}

}
