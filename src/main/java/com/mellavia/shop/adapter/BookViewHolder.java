/*
 * Caches the four child views of a book list row between getView calls.
 */
package com.mellavia.shop.adapter;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

class BookViewHolder {

	public ImageView cover;
	public TextView title;
	public TextView subtitle;
	public Button priceButton;
}
