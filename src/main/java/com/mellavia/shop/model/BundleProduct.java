/*
 * A Product for a bundle that adds an inner and an outer description and a list of strings from
 * productBooks, all filled from a Parse object by fromParse.
 */
package com.mellavia.shop.model;

import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.List;

public class BundleProduct extends Product{
	
	String descriptionInner;
	String descriptionOuter;
	List<String> productBooks;
	
	public static BundleProduct fromParse( ParseObject caster ){
		
		BundleProduct product = new BundleProduct();
		ParseFile f;
		
		product.setProductId( caster.getString("productId") );
		product.setTitle( caster.getString("title"));
		product.setDescriptionInner( caster.getString("descriptionInner"));
		product.setDescriptionOuter( caster.getString("descriptionOuter"));
		product.setComic( caster.getBoolean("isComic") );
		product.setChapter( caster.getBoolean("isChapter") );
		
		// Unlike ActionPreview, this cast is not guarded, so a non-file value under imageThumb or
		// image throws out of fromParse; a missing value only leaves the URL null.
		f = (ParseFile) caster.get("imageThumb");
		if (f!=null) product.setImageThumb( f.getUrl().toString() );
		
		f = (ParseFile) caster.get("image");
		if (f!=null) product.setImage( f.getUrl().toString() );
		
		// The list is stored exactly as getList returns it, which is null when the key is absent.
		product.setProductBooks( caster.getList("productBooks") );
		
		return product;
	}
	
	public String getDescriptionInner() {
		return descriptionInner;
	}
	public void setDescriptionInner(String descriptionInner) {
		this.descriptionInner = descriptionInner;
	}
	public void setDescriptionOuter(String descriptionOuter) {
		this.descriptionOuter = descriptionOuter;
	}
	
	public List<String> getProductBooks() {
		return productBooks;
	}
	public void setProductBooks(List<String> productBooks) {
		this.productBooks = productBooks;
	}
}
