/*
 * A Product for a narrated book that adds description, author, publisher and narration text.
 * fromParse copies these strings, the comic and chapter flags, and the URLs of the thumbnail and
 * full image files from a Parse object.
 */
package com.mellavia.shop.model;

import com.parse.ParseFile;
import com.parse.ParseObject;

public class NarratedBook extends Product {
	
	private String description;
	private String author;
	private String publisher;
	private String narration;
	
	
	/**
	 * 
	 * @param caster ParseObject
	 * @return a Narrated Book mapped with data downloaded from Parse
	 */
	public static NarratedBook fromParse( ParseObject caster ){
		
		// Only the fields read below are set; the other Product flags stay false and unlockLabel
		// stays Unlock.
		NarratedBook narratedBook = new NarratedBook();
		ParseFile f;
		
		narratedBook.setProductId( caster.getString("productId") );
		narratedBook.setTitle( caster.getString("title") );
		narratedBook.setDescription( caster.getString("description") );
		narratedBook.setAuthor( caster.getString("author"));
		narratedBook.setPublisher( caster.getString("publisher") );
		narratedBook.setNarration( caster.getString("narration") );
		// These two flags decide what Product.getCategory reports, and comic wins when both are
		// true.
		narratedBook.setComic( caster.getBoolean("isComic") );
		narratedBook.setChapter( caster.getBoolean("isChapter") );
		
		// A missing file leaves the URL null, while a value that is not a ParseFile makes the cast
		// throw.
		f = (ParseFile) caster.get("imageThumb");
		if (f!=null) narratedBook.setImageThumb( f.getUrl().toString() );
		
		f = (ParseFile) caster.get("image");
		if (f!=null) narratedBook.setImage( f.getUrl().toString() );
		
		return narratedBook;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getNarration() {
		return narration;
	}

	public void setNarration(String narration) {
		this.narration = narration;
	}
}
