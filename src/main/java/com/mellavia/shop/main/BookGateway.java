package com.mellavia.shop.main;

import android.content.Context;
import android.util.Log;

import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.model.ActionPreview;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductLabel;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.userProfile.CreateAccountFragment;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.MeBooks;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.parse.SignUpCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class BookGateway 
{
	private static BookGateway instance = null;
	private static Pattern colorPattern;
	
	// holds the parse data
	static ArrayList<ProductLabel> categories;
	static ArrayList<ActionPreview> allBooks;
	static ArrayList<NarratedBook> collections;

	static ArrayList<ActionPreview> pictureBooks;
	static ArrayList<ActionPreview> chapterBooks;
	static ArrayList<ActionPreview> comicBooks;
	
	// holds the current category, picture books by default
	static String category = "Picture Books";
	
	Context context;
	
	/***
	 * resets all book caches
	 */
	public void clearCache(){
		allBooks = null;
		pictureBooks = null;
		chapterBooks = null;
		comicBooks = null;

	}
	
	public static ArrayList<NarratedBook> getCollections(){
		return collections;
	}

	public void setBooks(ArrayList<ActionPreview> filteredGroup) 
	{
		if (category.equalsIgnoreCase("Picture Books") || category.equalsIgnoreCase("My Books"))
		{
			pictureBooks = filteredGroup;
		}
		
		else if (category.equals("Chapter Books"))
		{
			chapterBooks = filteredGroup;
		}
		
		else if (category.equals("Comics"))
		{
			comicBooks = filteredGroup;
		}
		
	}
	
	public static ArrayList<ProductLabel> getCategories(){
		return categories;
	}


	public static ArrayList<ActionPreview> getBooksForCategory() 
	{
		ArrayList<ActionPreview> books = null;
		
		if (category == null)return null;
	
		
		// grab cached data
		if (category.equalsIgnoreCase("Picture Books") || category.equalsIgnoreCase("My Books"))
		{
			books = pictureBooks;
		}
		
		else if (category.equals("Chapter Books"))
		{
			books = chapterBooks;
		}
		
		else if (category.equals("Comics"))
		{
			books = comicBooks;
		}
		
		return books;
	}


	
	private BookGateway(Context context){
		this.context = context;
	}
	
	public static BookGateway getInstance(Context context){
		if(instance == null){
			instance = new BookGateway(context.getApplicationContext());
			colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6})$");
		}
		return instance;
	}

	
	public void loadProducts(final ShopActivity activity)
	{	
		ParseQuery<ProductBook> query = ParseQuery.getQuery("ProductBook");
		query.whereNotEqualTo("isDemo", true);
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("title");
		query.setLimit(1500);
		query.findInBackground(new FindCallback<ProductBook>() {
			  public void done(List<ProductBook> bookList, ParseException e) 
			  {
			      if (e == null) 
			      {
			    	  ArrayList<ActionPreview> books = new ArrayList<ActionPreview>();
			    	    
			    	    // reconfigure list 
			    	    for (int b=0;b<bookList.size();b++)
			    	    {   	
			    	    	ProductBook book = bookList.get(b);
			    	    	book.setIndex(b);
			    	    	ActionPreview preview = new ActionPreview(book.getIndex(), book.getTitle(), book.getDescription(), book.getAuthor(), book.getIllustrator(), book.getProductId(), book);
			    	    	preview.setShareUrl(book.getShareUrl());
			    	    	preview.setUniqueKey(UUID.randomUUID().toString());
			        	    preview.setTags(book.getTags());
						  	preview.setBackground(book.getBackground());
						  	preview.setSecondaryColor(book.getSecondaryColor());
						  	preview.setLabel(book.getLabel());
						  	preview.setLabelColor(book.getLabelColor());
						  	preview.setAdult(book.isAdult());
						  	preview.setAdultCover(book.getThumbnail());
			    	    	books.add(preview);
			    	    }
			    	    
			    	    setBooks(books);
			    	    allBooks = books;
			    	    
			    	    if (activity != null)activity.onLoadFinished();
			      } 
			      
			      else 
			      {
			          if (activity != null)activity.onLoadFailed(e);
			      }
			      
			   }
			});
	}
	
	public void loadPurchasedBooks(final BookListAdapter adapter)
	{
		
		// load collections if user isn't logged in
		if (ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
		{
			loadCollections(adapter);
			return;
		}
		
		ParseQuery<PurchasedBook> query = ParseQuery.getQuery("PurchasedBook");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.orderByDescending("createdAt");
		query.setLimit(500);
		query.findInBackground(new FindCallback<PurchasedBook>() 
		{
			  public void done(List<PurchasedBook> bookList, ParseException e) 
			  {
				  
			      if (e == null) 
			      {
			    	  
	    	    	  AppManager.getInstance().downloadedProducts.clear();
	    	    	  
	    	    	  // save products to app manager (as offline cache)
	    	    	  for (PurchasedBook book : bookList)
	    	    	  {
	    	    		  
	    	    		  ParseQuery<ProductBook> productQuery = ParseQuery.getQuery("ProductBook");
	     					Log.w("ShopActivity", "ProductBook queried at likelihood of storage: "+book.getProductId());	    	    		  productQuery.whereEqualTo("productId", book.getProductId());
	     					productQuery.getFirstInBackground(new GetCallback<ProductBook>() {
	     							  public void done(ProductBook object, ParseException e) 
	     							  {
	     								  
	     							      if (e == null) 
	     							      {
	     							    	  
	     							    	  // append series order to book
	     							    	  for (int s=0;s<collections.size();s++)
	     							    	  {
	     							    		  for (int u=0;u<collections.get(s).getProductBooks().size();u++)
	     							    		  {
	     							    			  if (collections.get(s).getProductBooks().get(u).equalsIgnoreCase(object.getProductId()))
	     							    			  {
	     							    				  object.saveTemp("seriesTitle", collections.get(s).getTitle());
	     							    				  object.saveTemp("seriesOrder", collections.get(s).getOrder(u));
	     							    				  object.saveTemp("isSeries", true);
	     							    			  }
	     							    		  }
	     							    	  }
	     							    	  
	     							    	  // set book title
	     							    	  object.saveTemp("title", object.getTitle());
	     							    	  
	     							    	  
	     							    	  // identify owned
	     							    	  object.saveTemp("isOwned", true);
	     							    	  
	     							    	  // cache books for later
	     							    	  AppManager.getInstance().downloadedProducts.add(new DownloadedProduct(object));
	     							    	  
	     							    	  ArrayList<ActionPreview> books = new ArrayList<ActionPreview>();

	     							    	  ActionPreview preview = null;
	     							    	  for (int u=0;u<AppManager.getInstance().downloadedProducts.size();u++)
	     							    	  {
	     							    		  preview = new ActionPreview(0, AppManager.getInstance().downloadedProducts.get(u).getTitle(), 
	     							    				  AppManager.getInstance().downloadedProducts.get(u).getDescription(), AppManager.getInstance().downloadedProducts.get(u).getAuthor(),
	     							    				  AppManager.getInstance().downloadedProducts.get(u).getIllustrator(), AppManager.getInstance().downloadedProducts.get(u).getProductId());
	     							    		  preview.setUniqueKey(u+"");
	     							    		  preview.setTags(AppManager.getInstance().downloadedProducts.get(u).getTags());
	     							    		  preview.setSourceBook(AppManager.getInstance().downloadedProducts.get(u).getSourceBook());
	     							        	  	preview.setBackground(AppManager.getInstance().downloadedProducts.get(u).getBackground());
	     							        	  	preview.setSecondaryColor(AppManager.getInstance().downloadedProducts.get(u).getSecondaryColor());
	     							        	  	preview.setLabel(AppManager.getInstance().downloadedProducts.get(u).getLabel());
	     							        	  	preview.setLabelColor(AppManager.getInstance().downloadedProducts.get(u).getLabelColor());
	     							        	  	preview.setAdult(AppManager.getInstance().downloadedProducts.get(u).isAdult());
	     							        	  	preview.setCreatedDate(AppManager.getInstance().downloadedProducts.get(u).getCreatedAt());
	     							        	  	preview.setShareUrl(AppManager.getInstance().downloadedProducts.get(u).getShareUrl());
	     							        	  	preview.setSeriesTitle(AppManager.getInstance().downloadedProducts.get(u).getSeriesTitle());
	     							        	  	preview.setOwnershipStatus(AppManager.getInstance().downloadedProducts.get(u).getOwnershipStatus());
	     							        	  	
	     							    		  books.add(preview);
	     							    	  }
	     							    	  
	     							    	  adapter.setPreviews(books);
	     							    	  adapter.notifyDataSetChanged();
	     							    	 
	     							      } 
	     							      
	     							      else 
	     							      {
	     							        // something went wrong
	     							      }
	     							    }
	     							  });
	    	    	  }

			      } 
			      
			      else 
			      {
			    	  // something went wrong
			      }
			  }
			});
	}
	
	public void loadCollections(final BookListAdapter adapter)
	{
		ParseQuery<NarratedBook> query = ParseQuery.getQuery("ProductCollection");

		// setup query
		if (category.equalsIgnoreCase("Picture Books"))
		{
			query.whereNotEqualTo("isComic", true);
			query.whereNotEqualTo("isChapter", true);
		}
		
		else if (category.equals("Chapter Books"))
		{
			query.whereEqualTo("isChapter", true);
		}
		
		else if (category.equals("Comics"))
		{
			query.whereEqualTo("isComic", true);
		}
		
		query.whereMatchesKeyInQuery("productId", "productId", ParseQuery.getQuery("HappyReadersTitles"));
		
		query.whereNotEqualTo("isDemo", true);
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("seriesOrder");
		query.setLimit(1000);
		query.findInBackground(new FindCallback<NarratedBook>() 
		{
			  public void done(List<NarratedBook> bookList, ParseException e) 
			  {
			      if (e == null) 
			      {
			    	    collections = new ArrayList<NarratedBook>();
			    	    ArrayList<ActionPreview> previews = new ArrayList<ActionPreview>();
			    	    ActionPreview preview;
			    	    NarratedBook currentAudio;
			    	    NarratedBook collection;
			    	    
			    	    // build the collection list
			    	    for (int p=0;p<bookList.size();p++)
			    	    {
			    	    	boolean exists = false;
			    	    	collection = bookList.get(p);
			    	    	
			    	    	// append IAB value
			    	    	collection.setValue(AppManager.getInstance().getSkuPrice(collection.getInAppID()));
			    	    	
			    	    	for (int u=0;u<collections.size();u++)
			    	    	{
			    	    		// check by id
			    	    		currentAudio = collections.get(u);
			    	    		if (currentAudio.getProductId().equalsIgnoreCase(collection.getProductId())){
			    	    			exists = true;
			    	    			break;
			    	    		}
			    	    		
			    	    		// check by unique key
			    	    		if (!currentAudio.getUniqueKey().equalsIgnoreCase("")){
			    	    			if (currentAudio.getUniqueKey().equalsIgnoreCase(collection.getUniqueKey()+"")){
			    	    				exists = true;
			    	    				break;
			    	    			}
			    	    		}
			    	    	}
			    	    	
			    	    	if (!exists)
			    	    	{
			    	    		// add new preview
					    	    preview = new ActionPreview(0, collection.getTitle(), collection.getSubtitle(), collection.getAuthor(), collection.getIllustrator(), collection.getProductId(), collection);
					    	    preview.setIAPID(collection.getInAppID());
					    	    preview.setValue(AppManager.getInstance().getSkuPrice(collection.getInAppID()));
					    	    preview.setUniqueKey(collection.getUniqueKey());
					    	    preview.setTags(collection.getTags());
					    	    preview.setOwnershipStatus(0);
					    	    preview.setAgeRange(collection.getAgeRange());
					    	    preview.setBookCount(collection.getProductBooks().size()+" "+"Items");
					    	    
					    	    if (collection.getThumbnail() != null)
					    	    {
					    	    	preview.setCoverURL(collection.getThumbnail().getUrl());
					    	    	preview.setPin(ApplicationConstants.PIN_COLLECTION);
					    	    }
					    	    
					    	    collections.add(collection);
					    	    previews.add(preview);
			    	    	}
			    	    	
			    	    }
			    	    
			    	    adapter.setPreviews(previews);
			    	    adapter.notifyDataSetChanged();
			    	    
			      } 
			      
			      else 
			      {
			    	  // something went wrong
			      }
			  }
			});
	}
	
	public void loadUserPurchases(final BookListAdapter adapter)
	{
		if (ParseUser.getCurrentUser() != null)
		{
			ParseQuery<PurchasedBook> query = ParseQuery.getQuery("PurchasedBook");
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			query.orderByDescending("createdAt");
			query.setLimit(500);
			query.findInBackground(new FindCallback<PurchasedBook>() {
				  public void done(List<PurchasedBook> bookList, ParseException e) 
				  {
				      if (e == null) 
				      {
				    	  
				    	  if (AppManager.getInstance().downloadedProducts == null)AppManager.getInstance().downloadedProducts = new ArrayList<DownloadedProduct>();
				    	  AppManager.getInstance().downloadedProducts.clear();
				    	  
				    	  // save products to app manager (as offline cache)
				    	  for (PurchasedBook book : bookList)
				    	  {
		    	    		  String resolveId = book.getProductId();
		    	    		  
				    		  // save product to app manager (as offline cache)
					    		ParseQuery<ProductBook> productQuery = ParseQuery.getQuery("ProductBook");
		     					Log.w("ShopActivity", "ProductBook queried at likelihood of storage: "+resolveId);
		     					productQuery.whereEqualTo("productId", resolveId);
		     					productQuery.getFirstInBackground(new GetCallback<ProductBook>() {
		     							  public void done(ProductBook object, ParseException e) 
		     							  {
		     								  
		     							      if (e == null) 
		     							      {
		     							    	  
		     							    	  // save book description
		     							    	  object.saveTemp("title", object.getTitle());
		     							    	  
		     							    	  if (AppManager.getInstance().downloadedProducts == null)AppManager.getInstance().downloadedProducts = new ArrayList<DownloadedProduct>();
		     							    	  AppManager.getInstance().downloadedProducts.add(new DownloadedProduct(object));
		     							    	  
		     							    	  // fill the adapter
		     							    	  ArrayList<ActionPreview> previews = new ArrayList<ActionPreview>();
		     							    	  ActionPreview currentPreview = null;
		     							    	  	    	  
		     							    	  for (int u=0;u<AppManager.getInstance().downloadedProducts.size();u++)
		     							    	  {
		     							    		  currentPreview = new ActionPreview(0, AppManager.getInstance().downloadedProducts.get(u).getTitle(), 
		     							    				  AppManager.getInstance().downloadedProducts.get(u).getDescription(), AppManager.getInstance().downloadedProducts.get(u).getAuthor(),
		     							    				  AppManager.getInstance().downloadedProducts.get(u).getIllustrator(), AppManager.getInstance().downloadedProducts.get(u).getProductId());
		     							    		  currentPreview.setUniqueKey(u+"");
		     							    		  currentPreview.setTags(AppManager.getInstance().downloadedProducts.get(u).getTags());
		     							    		  currentPreview.setSourceBook(AppManager.getInstance().downloadedProducts.get(u).getSourceBook());
		     							    		  currentPreview.setOwnershipStatus(2); // just added (no files)
		     							    		  currentPreview.setPin(ApplicationConstants.PIN_OWNED);
		     							    		  
		     							    		  if (AppManager.getInstance().downloadedProducts.get(u).getThumbnail() != null)
		     							    		  {
		     							    			  currentPreview.setCoverURL(AppManager.getInstance().downloadedProducts.get(u).getThumbnail().getUrl());
		     							    		  }
		     							    		  
		     							    		  previews.add(currentPreview);
		     							    	  }

		     							    	  adapter.setPreviews(previews);
		     							    	  adapter.notifyDataSetChanged();
		     							    	  
		     							      } 
		     							      
		     							      else 
		     							      {
		     							    	  // something went wrong
		     							      }
		     							  }
		     							});
		     					
		     					}
				      } 
				      
				      else 
				      {
				    	  // something went wrong 
				      }
				  }
				});
			}
		
		else
		{
			loadBooksByIds(adapter, new ArrayList<String>());
		}
	}
	
	public void loadBooksByIds(final BookListAdapter adapter, ArrayList<String> excludingIds)
	{
		// add the downloaded product IDs
		ArrayList<DownloadedProduct> products = AppManager.getInstance().downloadedProducts;
		for (int u=0;u<products.size();u++)excludingIds.add(products.get(u).productId);
		
		String[] ids = new String[excludingIds.size()];
		for (int s=0;s<excludingIds.size();s++)ids[s] = excludingIds.get(s);
		
		ParseQuery<ProductBook> query = ParseQuery.getQuery("ProductBook");
		query.whereContainedIn("productId", Arrays.asList(ids));
		query.setLimit(500);
		
		query.findInBackground(new FindCallback<ProductBook>() {
			  public void done(List<ProductBook> bookList, ParseException e) 
			  {
			      if (e == null) 
			      {
			    	    
			    	    ArrayList<ActionPreview> previews = new ArrayList<ActionPreview>();
			    	    ActionPreview preview;
			    	    
			    	    // fill the adapter
			    	    for (int b=0;b<bookList.size();b++)
			    	    {
			    	    	preview = new ActionPreview(0, bookList.get(b).getTitle(), 
			    	    			bookList.get(b).getDescription(), bookList.get(b).getAuthor(),
			    	    			bookList.get(b).getIllustrator(), bookList.get(b).getProductId());
			    	    	
			    	    	preview.setUniqueKey(b+"");
			    	    	preview.setTags(bookList.get(b).getTags());
			    	    	preview.setSourceBook(bookList.get(b));
			    	    	
			    	    	// configure ownership
			    	    	if (bookList.get(b).getIsOwned()){
			    	    		preview.setOwnershipStatus(1); // purchased (not downloaded)
			    	    		preview.setPin(ApplicationConstants.PIN_OWNED);
			    	    	}
			    	    	
			    	    	if (bookList.get(b).getIsPreviewable()){
			    	    		preview.setOwnershipStatus(0); // not purchased/preview
			    	    		preview.setPin(ApplicationConstants.PIN_PREVIEW);
			    	    	}
			    	    	
			    	    	if (bookList.get(b).getThumbnail() != null)
			    	    	{
			    	    		preview.setCoverURL(bookList.get(b).getThumbnail().getUrl());
			    	    	}
			    	    	
			    	    	previews.add(preview);
			    	    }

			    	    adapter.setPreviews(previews);
			    	    adapter.notifyDataSetChanged();
			    	    
			      } 
			      
			      else 
			      {
			    	  // something went wrong 
			      }
			  }
			});
	}
	
	public void loadBooksExcluding(final BookListAdapter adapter, final ArrayList<BundleProduct> excludingBooks)
	{
		ParseQuery<ProductBook> query = ParseQuery.getQuery("ProductBook");
		
		// setup query
		if (category.equalsIgnoreCase("Picture Books"))
		{
			query.whereNotEqualTo("isComic", true);
			query.whereNotEqualTo("isChapter", true);
		}
		
		else if (category.equals("Chapter Books"))
		{
			query.whereEqualTo("isChapter", true);
		}
		
		else if (category.equals("Comics"))
		{
			query.whereEqualTo("isComic", true);
		}
		
		query.whereMatchesKeyInQuery("productId", "productId", ParseQuery.getQuery("HappyReadersTitles"));
		query.whereNotEqualTo("isDemo", true);
		query.whereNotContainedIn("productId", Arrays.asList(collectProductIds(excludingBooks)));
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("title");
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ProductBook>() {
			  public void done(List<ProductBook> bookList, ParseException e) 
			  {
			      if (e == null) 
			      {
			    	    
			    	    ArrayList<ActionPreview> books = new ArrayList<ActionPreview>();
			    	    ActionPreview preview;
			    	    
			    	    // reconfigure previews
			    	    for (int i=0;i<bookList.size();i++)
			    	    {
			    	    	if (excludingBooks != null){
				    	    	if (bookList.get(i).bookBelongsTo(excludingBooks))continue;
			    	    	}
			    	    	
			    	    	preview = new ActionPreview(i, bookList.get(i).getTitle(), 
			    	  		    	    			bookList.get(i).getDescription(), bookList.get(i).getAuthor(),
			    	  		    	    			bookList.get(i).getIllustrator(), bookList.get(i).getProductId(),
			    	  		    	    			bookList.get(i));
			    	  		    	    	
			    	    	preview.setUniqueKey(i+"");
			    	    	preview.setTags(bookList.get(i).getTags());
			    	  		preview.setBackground(bookList.get(i).getBackground());
			    	  	  	preview.setSecondaryColor(bookList.get(i).getSecondaryColor());
			    	  	  	preview.setLabel(bookList.get(i).getLabel());
			    	  	  	preview.setLabelColor(bookList.get(i).getLabelColor());
			    	  	  	preview.setAdult(bookList.get(i).isAdult());
			    	  	    preview.setCreatedDate(bookList.get(i).getCreatedAt());
			    	  	    preview.setIsFeatured(bookList.get(i).getIsFeatured());
			    	  	    preview.setShareUrl(bookList.get(i).getShareUrl());
						  	preview.setAdultCover(bookList.get(i).getThumbnail());
			    	  		    	    	
			    	    	// mark the book as new if it is in the product queue
			    	    	if (ProductQueue.getInstance() != null)
			    	    	{
			    	    		for (int r=0;r<ProductQueue.getInstance().getQueue().size();r++)
			    	    		{
			    	    			if (ProductQueue.getInstance().getQueue().get(r).isMatchedTo(bookList.get(i)))
			    	    			{
			    	    				preview.setBadgeText("New");
			    	    			}
			    	    		}
			    	    	}
			    	    	
			    	    	// apply seasonal label if applicable
			    	    	if (bookList.get(i).isSeasonal())
			    	    	{
			    	    		preview.setLabel("Seasonal");
			    	    	}
			    	    	
			    	    	books.add(preview);
			    	    	
			    	    }
			    	    
			    	    adapter.setPreviews(books);
			    	    adapter.notifyDataSetChanged();
			    	    
			      } 
			      
			      else 
			      {
			    	  // something went wrong 
			      }
			  }
			});
	}
	
	public void loadSeriesBooks(final BookListAdapter adapter, final BundleProduct series)
	{
		ParseQuery<ProductBook> query = ParseQuery.getQuery("ProductBook");
		
		// setup query
		if (category.equalsIgnoreCase("Picture Books"))
		{
			query.whereNotEqualTo("isComic", true);
			query.whereNotEqualTo("isChapter", true);
		}
		
		else if (category.equals("Chapter Books"))
		{
			query.whereEqualTo("isChapter", true);
		}
		
		else if (category.equals("Comics"))
		{
			query.whereEqualTo("isComic", true);
		}
		
		query.whereNotEqualTo("isDemo", true);
		query.whereContainedIn("productId", series.getProductBooks());
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("seriesOrder");
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ProductBook>() {
			  public void done(List<ProductBook> bookList, ParseException e) 
			  {
			      if (e == null) 
			      {
			    	    
			    	    ArrayList<ActionPreview> books = new ArrayList<ActionPreview>();
			    	    ActionPreview preview;
			    	    
			    	    // reconfigure previews
			    	    for (int i=0;i<bookList.size();i++)
			    	    {
			    	    	preview = new ActionPreview(i, bookList.get(i).getTitle(), 
			    	    			bookList.get(i).getDescription(), bookList.get(i).getAuthor(),
			    	    			bookList.get(i).getIllustrator(), bookList.get(i).getProductId());
			    	    	
			    	    	preview.setUniqueKey(i+"");
			    	    	preview.setTags(bookList.get(i).getTags());
			    	  	  	preview.setCreatedDate(bookList.get(i).getCreatedAt());
			    	  	  	preview.setSourceBook(bookList.get(i));
			    	  	  	preview.setSampleBook(bookList.get(i));
			    	  	  	
			    	  	  	// not purchased/sample only until found in the local repository
			    	  	  	preview.setOwnershipStatus(0);
			    	  	  	preview.setPin(ApplicationConstants.PIN_SAMPLE);
			    	  	  	
			    	  	    // walk the local book repository and 
			    	  	    // apply ownership status if book is owned
			    	  	    for (int b=0;b<AppManager.getInstance().downloadedProducts.size();b++)
			    	  	    {
			    	  	    	if (AppManager.getInstance().downloadedProducts.get(b).getProductId().equalsIgnoreCase(bookList.get(i).getProductId()))
			    	  	    	{
			    	  	    		preview.setOwnershipStatus(1); // owned
			    	  	    		break;
			    	  	    	}
			    	  	    }
			    	  	    
			    	  	    // get pin status for this book
			    	  	    if (preview.getOwnershipStatus() == 1)preview.setPin(ApplicationConstants.PIN_OWNED);
			    	  	    if (preview.getOwnershipStatus() == 0)preview.setPin(ApplicationConstants.PIN_PREVIEW);
			    	  	  	
			    	  	  	// apply background if passed from the server
			    	  	  	if (bookList.get(i).getBackground() != null)
						  	{
			    	  	  		preview.setBackground(bookList.get(i).getBackground());
			    	  	  	
			    	  	  		if (preview.getBackground().length() > 0)
			    	  	  		{
			    	  	  			if (colorPattern.matcher(preview.getBackground()).matches())
			    	  	  			{
			    	  	  				preview.setBackgroundColor(bookList.get(i).getBackground());
			    	  	  			}
			    	  	  		}
						  	}
			    	  	  		
			    	  	  	// apply secondary color if passed from the server
			    	  	  	if (bookList.get(i).getSecondaryColor() != null)
						  	{
			    	  	  		preview.setSecondaryColor(bookList.get(i).getSecondaryColor());
						  	}
			    	  	  	
			    	  	  	// apply banner label if passed from server
			    	  	  	if (bookList.get(i).getLabel() != null)
						  	{
			    	  	  		preview.setLabel(bookList.get(i).getLabel());
						  	}
			    	  	  	
			    	  	  	// apply banner text color
			    	  	  	if (bookList.get(i).getLabelColor() != null)
						  	{
			    	  	  		preview.setLabelColor(bookList.get(i).getLabelColor());
						  	}
			    	  	  	
			    	  	  	// apply share URL
			    	  	  	if (bookList.get(i).getShareUrl() != null)
						  	{
			    	  	  		preview.setShareUrl(bookList.get(i).getShareUrl());
						  	}
			    	  	  	
			    	  	  	// apply adult status (for modal warning)
			    	  	  	preview.setAdult(bookList.get(i).isAdult());
			    	  	  	
			    	  	  	// apply a thumbnail if passed from the server
			    	  	  	if (bookList.get(i).getThumbnail() != null)
						  	{
			    	  	  		preview.setAdultCover(bookList.get(i).getThumbnail());
			    	  	  		preview.setPin(ApplicationConstants.PIN_WARNING);
						  	}

			    	    	books.add(preview);
			    	    }
			    	    
			    	    adapter.setPreviews(books);
			    	    adapter.notifyDataSetChanged();
			    	    
			      } 
			      
			      else 
			      {
			    	  // something went wrong 
			      }
			  }
			});
	}
	
	
	/***
	 * loads featured books
	 */
	public void loadFeatured()
	{
		
		ParseQuery<Featured> query = ParseQuery.getQuery("Featured");
		
		if (category.equalsIgnoreCase("Picture Books") || category.equalsIgnoreCase("My Books"))
		{
			query.whereNotEqualTo("isComic", true);
			query.whereNotEqualTo("isChapter", true);
		}
		
		else if (category.equals("Chapter Books"))
		{
			query.whereEqualTo("isChapter", true);
		}
		
		else if (category.equals("Comics"))
		{
			query.whereEqualTo("isComic", true);
		}
		
        query.orderByAscending("displayOrder");
        query.setLimit(1000);
        query.findInBackground(new FindCallback<Featured>() {
            public void done(List<Featured> scoreList, ParseException e) {
                if (e == null) {
                	
                	if (FeaturedCache.getInstance() == null)new FeaturedCache();
                	FeaturedCache.getInstance().fillCache(scoreList);
                	
                	Log.w("ShopActivity", "Loaded featured books.");
                	
                } else {
                	Log.w("ShopActivity", "Error: " + e.getMessage()); 
                }
            }
        });
	}
	
	public void loadBookDetail(final ItemDetailFragment fragment, String productId)
	{
		
		ParseQuery<ProductBook> query = ParseQuery.getQuery("ProductBook");
		
		if (category.equalsIgnoreCase("Picture Books"))
		{
			query.whereNotEqualTo("isComic", true);
			query.whereNotEqualTo("isChapter", true);
		}
		
		else if (category.equals("Chapter Books"))
		{
			query.whereEqualTo("isChapter", true);
		}
		
		else if (category.equals("Comics"))
		{
			query.whereEqualTo("isComic", true);
		}
		
		query.whereEqualTo("productId", productId);
		query.whereNotEqualTo("isDemo", true);
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory()); // only show region friendly content
		query.setLimit(1000);
		query.findInBackground(new FindCallback<ProductBook>() {
			  public void done(List<ProductBook> bookList, ParseException e) 
			  {
			      if (e == null) 
			      {
			    	  ProductBook book = bookList.get(0);
			    	  fragment.setupView(book);
			      } 
			      else 
			      {
			    	  // something went wrong
			      }
			  }
			});
	}
	
	public void loadCollectionDetail(final CollectionDetailListFragment fragment, String collectionId)
	{
		
		ParseQuery<NarratedBook> query = ParseQuery.getQuery("ProductCollection");
		
		if (category.equalsIgnoreCase("Picture Books"))
		{
			query.whereNotEqualTo("isComic", true);
			query.whereNotEqualTo("isChapter", true);
		}
		
		else if (category.equals("Chapter Books"))
		{
			query.whereEqualTo("isChapter", true);
		}
		
		else if (category.equals("Comics"))
		{
			query.whereEqualTo("isComic", true);
		}
		
		query.whereEqualTo("productId", collectionId);
		query.whereNotEqualTo("isDemo", true);
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory()); // only show region friendly content
		query.setLimit(100);
		query.findInBackground(new FindCallback<NarratedBook>() {
			  public void done(List<NarratedBook> collectionList, ParseException e) {
			      if (e == null) 
			      {
			    	  NarratedBook collection = collectionList.get(0);
			    	  fragment.setupView(collection);
			      } 
			      else 
			      {
			    	  // something went wrong
			      }
			  }
			});
	}
	
	public void signUp(final CreateAccountFragment fragment, final ParseUser user, final String username, String password, final boolean subscribe)
	{
		
		user.setEmail(username);
		user.setUsername(username);
		user.setPassword(password);
	 
		user.signUpInBackground(new SignUpCallback() {
		  public void done(ParseException e) {
		    if (e == null) 
		    {
		    	if (subscribe)
		    	{
		    		new MailchimpSubscribeTask(BookGateway.this, username).execute();
		    	}
		    	
		    	savePurchasedBook(fragment, user);
		    	
		    } else {
		      // Sign up didn't succeed. Look at the ParseException
		      // to figure out what went wrong
		      fragment.signUpFailed(e);
		    }
		  }
		});
	}
	
	private void savePurchasedBook(final CreateAccountFragment fragment, final ParseUser user)
	{
		ParseObject book = new ParseObject("PurchasedBook");
		book.put("productId", AppManager.getInstance().getProductId());
		book.put("source", "android");
		book.put("user", user);
		
		book.saveInBackground(new SaveCallback() {
			  public void done(ParseException e) {
				  
			    if (e == null) {
			      // Success!
			    	saveAlternatePurchase(fragment, user);
			    } else {
			      // Failure!
			    	fragment.signUpFailed(e);
			    }
			  }
			});
	}
	
	/**
	 * saves the alternate product as a purchased book for the user
	 */
	private void saveAlternatePurchase(final CreateAccountFragment fragment, ParseUser user)
	{
		ParseObject book = new ParseObject("PurchasedBook");
		book.put("productId", AppManager.getInstance().getAlternateProductId());
		book.put("source", "android");
		book.put("user", user);
		
		book.saveInBackground(new SaveCallback() {
			  public void done(ParseException e) 
			  {
				  
			    if (e == null) {
			      // Success!
			    	fragment.signUpFinish();
			    } else {
			      // Failure!
			    	fragment.signUpFailed(e);
			    }
			  }
			});
		
	}
	

	public void searchByTag(final BookListAdapter adapter, String query)
	{
		ParseQuery<ProductBook> searchQuery = ParseQuery.getQuery("ProductBook");
		
		// setup query
		if (category.equalsIgnoreCase("Picture Books"))
		{
			searchQuery.whereNotEqualTo("isComic", true);
			searchQuery.whereNotEqualTo("isChapter", true);
		}
		
		else if (category.equals("Chapter Books"))
		{
			searchQuery.whereEqualTo("isChapter", true);
		}
		
		else if (category.equals("Comics"))
		{
			searchQuery.whereEqualTo("isComic", true);
		}
		
		searchQuery.whereNotEqualTo("isDemo", true);
		searchQuery.whereContains("tags", query);
		searchQuery.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory()); // only show region friendly content
		searchQuery.orderByAscending("title");
		searchQuery.setLimit(1000);
		searchQuery.findInBackground(new FindCallback<ProductBook>() {
			  public void done(List<ProductBook> bookList, ParseException e) 
			  {
			    if (e == null) 
			    {
			    	    
			    	    ArrayList<ActionPreview> books = new ArrayList<ActionPreview>();
			    	    ActionPreview preview;
			    	    
			    	    // reconfigure previews
			    	    for (int i=0;i<bookList.size();i++)
			    	    {
			    	    	preview = new ActionPreview(i, bookList.get(i).getTitle(), 
			    	  		    	    			bookList.get(i).getDescription(), bookList.get(i).getAuthor(),
			    	  		    	    			bookList.get(i).getIllustrator(), bookList.get(i).getProductId(),
			    	  		    	    			bookList.get(i));
			    	  		    	    	
			    	    	preview.setUniqueKey(i+"");
			    	    	preview.setTags(bookList.get(i).getTags());
			    	  		preview.setBackground(bookList.get(i).getBackground());
			    	  	  	preview.setSecondaryColor(bookList.get(i).getSecondaryColor());
			    	  	  	preview.setLabel(bookList.get(i).getLabel());
			    	  	  	preview.setLabelColor(bookList.get(i).getLabelColor());
			    	  	  	preview.setAdult(bookList.get(i).isAdult());
			    	  	    preview.setCreatedDate(bookList.get(i).getCreatedAt());
			    	  	    preview.setIsFeatured(bookList.get(i).getIsFeatured());
			    	  	    preview.setShareUrl(bookList.get(i).getShareUrl());
						  	preview.setAdultCover(bookList.get(i).getThumbnail());
			    	  		    	    	
			    	    	// mark the book as new if it is in the product queue
			    	    	if (ProductQueue.getInstance() != null)
			    	    	{
			    	    		for (int r=0;r<ProductQueue.getInstance().getQueue().size();r++)
			    	    		{
			    	    			if (ProductQueue.getInstance().getQueue().get(r).isMatchedTo(bookList.get(i)))
			    	    			{
			    	    				preview.setBadgeText("New");
			    	    			}
			    	    		}
			    	    	}
			    	    	
			    	    	// apply seasonal label if applicable
			    	    	if (bookList.get(i).isSeasonal())
			    	    	{
			    	    		preview.setLabel("Seasonal");
			    	    	}
			    	    	
			    	    	books.add(preview);
			    	    }

			    	    adapter.setPreviews(books);
			    	    adapter.notifyDataSetChanged();
			      } 
			      
			      else 
			      {
	    	  		// something went wrong 
			      }
			  }
			});
	}
	
	public void loadTicker(final MeBooks activity)
	{
		ParseQuery<Ticker> query = ParseQuery.getQuery("Ticker");
		
		query.orderByAscending("DisplayOrder");
		query.findInBackground(new FindCallback<Ticker>() 
		{
			  public void done(List<Ticker> textList, ParseException e) 
			  {
			      if (e == null) 
			      {
			    	  AppManager.getInstance().setTicker(textList);
			    	  activity.setData();
			      } 
			      
			      else 
			      {
			    	  // something went wrong
			      }
			  }
			});
	}
	
	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		BookGateway.category = category;
	}
	
	/***************** MODEL MAPPERS ******************/
	
	/**
	 * merges bundle and collection models then applies data from local repositories
	 */
	private ArrayList<Product> mergeProducts(ArrayList<BundleProduct> bundles, ArrayList<NarratedBook> collections){
		
		ArrayList<Product> products = new ArrayList<Product>();
		
		// merge bundle products
		for (int u=0;u<bundles.size();u++){
			products.add(bundles.get(u));
		}
		
		// merge collections products
		for (int u=0;u<collections.size();u++){
			products.add(collections.get(u));
		}
		
		// apply previewable status for wishlist items
		ArrayList<String> wl = AppManager.getInstance().wishList;
		if (wl != null){
			for (int u=0;u<products.size();u++){
				for (int s=0;s<wl.size();s++){
					if (products.get(u).getProductId().equalsIgnoreCase(wl.get(s))){
						products.get(u).setPreviewable(true);
					}
				}
			}
		}
		
		// apply loaded product status
		ArrayList<DownloadedProduct> downloaded = AppManager.getInstance().downloadedProducts;
		for (int u=0;u<products.size();u++){
			for (int s=0;s<downloaded.size();s++){
				if (products.get(u).getProductId().equalsIgnoreCase(downloaded.get(s).getProductId())){
					products.get(u).setFree(true);
				}
			}
		}
		
		// apply queued product status
		for (int u=0;u<products.size();u++){
			for (int s=0;s<ProductQueue.getInstance().getQueue().size();s++){
				if (products.get(u).getProductId().equalsIgnoreCase(ProductQueue.getInstance().getQueue().get(s).getProductId())
				&& !ProductQueue.getInstance().getQueue().get(s).isNew()){
					products.get(u).setFeatured(true);
					products.get(u).setNew(false);
				} else if (products.get(u).getProductId().equalsIgnoreCase(ProductQueue.getInstance().getQueue().get(s).getProductId())
				&& ProductQueue.getInstance().getQueue().get(s).isNew()){
					products.get(u).setFeatured(false);
					products.get(u).setNew(true);
				}
			}
		}
		
		return products;
	}
	
	/**
	 * collects the product IDs of all books in the given bundles
	 */
	private String[] collectProductIds(ArrayList<BundleProduct> bundles){
		
		ArrayList<String> products = new ArrayList<String>();
		
		// merge bundle products
		for (int u=0;u<bundles.size();u++){
			for (int s=0;s<bundles.get(u).getProductBooks().size();s++){
				products.add(bundles.get(u).getProductBooks().get(s));
			}
		}
		
		String[] excluded = new String[products.size()];
		for (int u=0;u<products.size();u++){
			excluded[u] = products.get(u);
		}
		
		return excluded;
	}
	
}
