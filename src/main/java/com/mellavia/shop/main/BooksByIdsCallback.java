/*
 * Builds the book list from the records fetched for a set of ids and pushes it into the list
 * adapter.
 */
package com.mellavia.shop.main;

import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

class BooksByIdsCallback implements FindCallback<ParseObject>{

	final BookGateway gateway;
	final BookListAdapter adapter;

	BooksByIdsCallback(BookGateway gateway, BookListAdapter adapter) {
		this.gateway = gateway;
		this.adapter = adapter;

	}

	@Override
	public void done(final List<ParseObject> bookList, ParseException e) {
		if(e == null)
		{
			ArrayList<NarratedBook> itemArray = new ArrayList<NarratedBook>();

			for (int i = 0; i < bookList.size(); i++) {
				// Records without a product id are skipped, and each kept book is flagged as a
				// bundle item before merging.
				if(bookList.get(i).getString("productId") != null)
				{
					NarratedBook tempBook= NarratedBook.fromParse(bookList.get(i));
					tempBook.setBundle(true);
					itemArray.add(tempBook);
				}
			}
			// No collections take part here, so an empty bundle list is merged with the books
			// alone. On a failed query nothing is done, and the adapter keeps its previous
			// contents.
			ArrayList<BundleProduct> emptyList = new ArrayList<BundleProduct>();
			ArrayList<Product> products = gateway.mergeProducts(emptyList, itemArray);



			adapter.updateBooks(products);


		}

	}

}
