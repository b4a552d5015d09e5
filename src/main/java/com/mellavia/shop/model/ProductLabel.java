package com.mellavia.shop.model;

import com.milero.mebooks.AppManager;

/**
 * Purchase option whose displayed price depends on the device and locale.
 */
public class ProductLabel {

	private String title, price, regionalPrice, localPrice, note;
	private boolean isComic, isChapter;

	/**
	 * Purchase option wrapper
	 * @param title text presented to the user
	 * @param price default price
	 * @param regionalPrice price for the US locale
	 * @param localPrice price used on Samsung devices
	 * @param note note text
	 */
	public ProductLabel( 	String title, String price,
							String regionalPrice, String localPrice,
							String note ) {

		this.title = title;
		this.price = price;
		this.regionalPrice = regionalPrice;
		this.localPrice = localPrice;
		this.note = note;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Samsung devices take precedence over the US locale, so a US Samsung device gets localPrice,
	 * not regionalPrice.
	 */
	public String getPrice() {

		return (
			AppManager.getInstance().isSamsungDevice() ? localPrice
			: AppManager.getInstance().isUsLocale() ? regionalPrice
					: price
		);
	}

	public String getNote() {
		return note;
	}

	public void setChapter( boolean isChapter ) {
		this.isChapter = isChapter;
	}

	public void setComic( boolean isComic ) {
		this.isComic = isComic;
	}

	/**
	 * Same precedence as Product: Comics before Chapter Books, with Picture Books as the default.
	 */
	public String getCategory(){
		return (isComic?"Comics":(isChapter?"Chapter Books":"Picture Books") );
	}
}
