/*
 * Base record for a store item: an id, a title, thumbnail and image URLs, an unlock label and a
 * set of boolean state flags, each with plain accessors. Subclasses fill the content fields from
 * Parse, and the other flags, such as purchased, locked or hidden, are set through their setters.
 */
package com.mellavia.shop.model;

import java.io.Serializable;

public class Product implements Serializable {

	/**
	 * unlockLabel starts as Unlock until setUnlockLabel replaces it.
	 */
	private String productId, title, imageThumb, image, unlockLabel="Unlock";
	/**
	 * isChapter has only a setter and is read solely by getCategory.
	 */
	private boolean isComic, isChapter, isFeatured, isNew, isPurchased, isHidden, isFree, isLocked, isPreviewable, isBundle;
	
   /**
	 * 
	 * @return the category this Product belongs to
	 */
	public String getCategory(){
		// Comic takes precedence: isComic true gives Comics whatever isChapter is, isComic false
		// with isChapter true gives Chapter Books, and both false give Picture Books.
		return (isComic?"Comics":(isChapter?"Chapter Books":"Picture Books") );
	}
	
	public String getProductId() {
		return productId;
	}
	
	public void setProductId(String productId) {
		this.productId = productId;
	}
	
	public String getTitle() {
		return title;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	
	public String getImageThumb() {
		return imageThumb;
	}
	
	public void setImageThumb(String imageThumb) {
		this.imageThumb = imageThumb;
	}
	
	public String getImage() {
		return image;
	}
	
	public void setImage(String image) {
		this.image = image;
	}


	public String getUnlockLabel() {
		return unlockLabel;
	}


	public void setUnlockLabel(String unlockLabel) {
		this.unlockLabel = unlockLabel;
	}


	public boolean isFree() {
		return isFree;
	}


	public void setFree(boolean isFree) {
		this.isFree = isFree;
	}


	public boolean isPreviewable() {
		return isPreviewable;
	}


	public void setPreviewable(boolean isPreviewable) {
		this.isPreviewable = isPreviewable;
	}


	public boolean isBundle() {
		return isBundle;
	}


	public void setBundle(boolean isBundle) {
		this.isBundle = isBundle;
	}


	public boolean isFeatured() {
		return isFeatured;
	}


	public void setFeatured(boolean isFeatured) {
		this.isFeatured = isFeatured;
	}


	public boolean isPurchased() {
		return isPurchased;
	}


	public void setPurchased(boolean isPurchased) {
		this.isPurchased = isPurchased;
	}


	public boolean isNew() {
		return isNew;
	}


	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}


	public boolean isComic() {
		return isComic;
	}


	public void setComic(boolean isComic) {
		this.isComic = isComic;
	}


	public boolean isHidden() {
		return isHidden;
	}


	public void setHidden(boolean isHidden) {
		this.isHidden = isHidden;
	}

	public boolean isLocked() {
		return isLocked;
	}

	public void setLocked( boolean isLocked ) {
		this.isLocked = isLocked;
	}

	public void setChapter( boolean isChapter ) {
		this.isChapter = isChapter;
	}
	
}
