/*
 * Keeps the shop's catalog state in static fields and starts the Parse queries that fill it. One
 * instance is created lazily from the application context. The static category string decides
 * which cache slot setBooks and getBooksForCategory use, and which isComic/isChapter filters most
 * loaders add. Each loader builds a ParseQuery and passes it to a callback object that gets this
 * gateway and the caller (activity, adapter or fragment), so results arrive asynchronously through
 * those callbacks. mergeProducts joins bundles and collections and marks each product with
 * wishlist, download and queue status taken from AppManager and ProductQueue.
 */
package com.mellavia.shop.main;

import android.content.Context;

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
import com.parse.ParseAnonymousUtils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class BookGateway 
{
	/**
	 * Created lazily by getInstance; every later call returns this same object.
	 */
	private static BookGateway instance = null;
	/**
	 * Set together with the instance; matches '#' followed by exactly six hex digits, so "#A1b2C3"
	 * matches while "#ABC" and "A1B2C3" do not.
	 */
	private static Pattern colorPattern;
	
	// holds the parse data
	static ArrayList<ProductLabel> categories;
	/**
	 * Cleared by clearCache; the three category lists below are the slots that setBooks and
	 * getBooksForCategory write and read.
	 */
	static ArrayList<ActionPreview> allBooks;
	static ArrayList<NarratedBook> collections;

	static ArrayList<ActionPreview> pictureBooks;
	static ArrayList<ActionPreview> chapterBooks;
	static ArrayList<ActionPreview> comicBooks;
	
	// holds the current category, picture books by default
	static String category = "Picture Books";
	
	/**
	 * Holds the application context stored by getInstance; MailchimpSubscribeTask reads string
	 * resources through it.
	 */
	Context context;
	
	/***
	 * resets all book caches
	 */
	public void clearCache(){
		// categories and collections are kept, so only the book lists need reloading.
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
		// "My Books" shares the picture-book slot; a category that matches no branch drops
		// filteredGroup without storing it.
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
		
		// Stays null for an unmatched category, or for a slot that is not yet set or was reset by
		// clearCache, so null tells the caller to load.
		return books;
	}


	
	private BookGateway(Context context){
		this.context = context;
	}
	
	public static BookGateway getInstance(Context context){
		if(instance == null){
			// Only the first call's context is used, and only its application context is kept;
			// context arguments on later calls are ignored.
			instance = new BookGateway(context.getApplicationContext());
			colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6})$");
		}
		return instance;
	}

	
	public void loadProducts(final ShopActivity activity)
	{	
		// Unlike the other book loaders, this adds no category filter: every non-demo book not
		// blocked for the current territory, sorted by title and capped at 1500 rows, goes to
		// ProductsCallback with the activity.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductBook");
		query.whereNotEqualTo("isDemo", true);
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("title");
		query.setLimit(1500);
		query.findInBackground(new ProductsCallback(this, activity));
	}
	
	public void loadPurchasedBooks(final BookListAdapter adapter)
	{
		
		// load collections if user isn't logged in
		if (ParseUser.getCurrentUser() == null || ParseAnonymousUtils.isLinked(ParseUser.getCurrentUser()))
		{
			loadCollections(adapter);
			return;
		}
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("PurchasedBook");
		query.whereEqualTo("user", ParseUser.getCurrentUser());
		query.orderByDescending("createdAt");
		query.setLimit(500);
		query.findInBackground(new PurchasedBooksCallback(this, adapter));
	}
	
	public void loadCollections(final BookListAdapter adapter)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductCollection");

		// setup query
		if (category.equalsIgnoreCase("Picture Books"))
		{
			// Picture Books means neither comic nor chapter; "My Books" and unknown categories add
			// no type filter in this loader.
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
		
		// Keeps only collections whose productId also appears in a HappyReadersTitles row.
		query.whereMatchesKeyInQuery("productId", "productId", ParseQuery.getQuery("HappyReadersTitles"));
		
		query.whereNotEqualTo("isDemo", true);
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("seriesOrder");
		query.setLimit(1000);
		query.findInBackground(new CollectionsCallback(this, adapter));
	}
	
	public void loadUserPurchases(final BookListAdapter adapter)
	{
		// Unlike loadPurchasedBooks, an anonymous user is still a current user here and goes
		// through the PurchasedBook query.
		if (ParseUser.getCurrentUser() != null)
		{
			ParseQuery<ParseObject> query = ParseQuery.getQuery("PurchasedBook");
			query.whereEqualTo("user", ParseUser.getCurrentUser());
			query.orderByDescending("createdAt");
			query.setLimit(500);
			query.findInBackground(new UserPurchasesCallback(this, adapter));
			}
		
		else
		{
			// Without a user the id list starts empty, so only downloaded products are looked up.
			loadBooksByIds(adapter, new ArrayList<String>());
		}
	}
	
	public void loadBooksByIds(final BookListAdapter adapter, ArrayList<String> excludingIds)
	{
		// add the downloaded product IDs
		ArrayList<DownloadedProduct> products = AppManager.getInstance().downloadedProducts;
		// Appends to the caller's list, so the list passed in grows, and duplicates are kept; for
		// example ["a"] with downloads b and c becomes ["a","b","c"].
		for (int u=0;u<products.size();u++)excludingIds.add(products.get(u).productId);
		
		String[] ids = new String[excludingIds.size()];
		for (int s=0;s<excludingIds.size();s++)ids[s] = excludingIds.get(s);
		
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductBook");
		// Selects the books whose productId is in the list (inclusion, not exclusion), up to 500
		// rows.
		query.whereContainedIn("productId", Arrays.asList(ids));
		query.setLimit(500);
		
		query.findInBackground(new BooksByIdsCallback(this, adapter));
	}
	
	public void loadBooksExcluding(final BookListAdapter adapter, final ArrayList<BundleProduct> excludingBooks)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductBook");
		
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
		
		// Limits results to ids listed in HappyReadersTitles and drops every book already in one
		// of the given bundles; the bundles also go to the callback.
		query.whereMatchesKeyInQuery("productId", "productId", ParseQuery.getQuery("HappyReadersTitles"));
		query.whereNotEqualTo("isDemo", true);
		query.whereNotContainedIn("productId", Arrays.asList(collectProductIds(excludingBooks)));
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("title");
		query.setLimit(1000);
		query.findInBackground(new BooksExcludingCallback(this, excludingBooks, adapter));
	}
	
	public void loadSeriesBooks(final BookListAdapter adapter, final BundleProduct series)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductBook");
		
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
		// Only books named by the series bundle, ordered by their seriesOrder field.
		query.whereContainedIn("productId", series.getProductBooks());
		query.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory());
		query.orderByAscending("seriesOrder");
		query.setLimit(1000);
		query.findInBackground(new SeriesBooksCallback(this, series, adapter));
	}
	
	
	/***
	 * loads featured books
	 */
	public void loadFeatured()
	{
		
		// Here "My Books" filters like Picture Books, unlike the other loaders; FeaturedCallback
		// is given only this gateway.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Featured");
		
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
        query.findInBackground(new FeaturedCallback(this));
	}
	
	public void loadBookDetail(final ItemDetailFragment fragment, String productId)
	{
		
		// Looks up one product by id under the current category's type filter, so a book of
		// another type yields no row.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductBook");
		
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
		query.findInBackground(new BookDetailCallback(this, fragment));
	}
	
	public void loadCollectionDetail(final CollectionDetailListFragment fragment, String collectionId)
	{
		
		// A collection id outside the current category's type yields no row.
		ParseQuery<ParseObject> query = ParseQuery.getQuery("ProductCollection");
		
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
		query.findInBackground(new CollectionDetailCallback(this, fragment));
	}
	
	public void signUp(final CreateAccountFragment fragment, final ParseUser user, final String username, String password, final boolean subscribe)
	{
		
		// The username also serves as the email address; subscribe and the user are passed on to
		// AccountSignUpCallback.
		user.setEmail(username);
		user.setUsername(username);
		user.setPassword(password);
	 
		user.signUpInBackground(new AccountSignUpCallback(this, subscribe, username, fragment, user));
	}
	
	void savePurchasedBook(final CreateAccountFragment fragment, final ParseUser user)
	{
		ParseObject book = new ParseObject("PurchasedBook");
		// Records the product id currently held by AppManager as a purchase by this user, tagged
		// with source "android".
		book.put("productId", AppManager.getInstance().getProductId());
		book.put("source", "android");
		book.put("user", user);
		
		book.saveInBackground(new PurchasedBookSaveCallback(this, fragment, user));
	}
	
	/**
	 * saves the alternate product as a purchased book for the user
	 */
	void saveAlternatePurchase(final CreateAccountFragment fragment, ParseUser user)
	{
		ParseObject book = new ParseObject("PurchasedBook");
		// Same record as savePurchasedBook, but for AppManager's alternate product id; its
		// callback is not given the user.
		book.put("productId", AppManager.getInstance().getAlternateProductId());
		book.put("source", "android");
		book.put("user", user);
		
		book.saveInBackground(new AlternatePurchaseSaveCallback(this, fragment));
		
	}
	

	public void searchByTag(final BookListAdapter adapter, String query)
	{
		ParseQuery<ParseObject> searchQuery = ParseQuery.getQuery("ProductBook");
		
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
		// Matches books whose tags field contains the query text, within the current category
		// type, sorted by title.
		searchQuery.whereContains("tags", query);
		searchQuery.whereNotEqualTo("territoriesBlocked", AppManager.getInstance().getTerritory()); // only show region friendly content
		searchQuery.orderByAscending("title");
		searchQuery.setLimit(1000);
		searchQuery.findInBackground(new TagSearchCallback(this, adapter));
	}
	
	public void loadTicker(final MeBooks activity)
	{
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Ticker");
		
		// No type filter and no row limit are set here.
		query.orderByAscending("DisplayOrder");
		query.findInBackground(new TickerCallback(this, activity));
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
	ArrayList<Product> mergeProducts(ArrayList<BundleProduct> bundles, ArrayList<NarratedBook> collections){
		
		// Bundles come first, then collections, each in its given order.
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
		// A null wishlist is skipped; ids are compared ignoring case, and a match makes the
		// product previewable.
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
		// A product that is already downloaded is marked free.
		for (int u=0;u<products.size();u++){
			for (int s=0;s<downloaded.size();s++){
				if (products.get(u).getProductId().equalsIgnoreCase(downloaded.get(s).getProductId())){
					products.get(u).setFree(true);
				}
			}
		}
		
		// apply queued product status
		for (int u=0;u<products.size();u++){
			// Each queue entry with the same id sets the flags: an entry that is not new makes the
			// product featured and not new, and a new entry does the reverse. When several entries
			// match, the last one decides; for example, entries [x old, x new] leave product x new
			// and not featured.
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
		
		// Flattens the product ids of every bundle in order and keeps duplicates; an empty bundle
		// list gives an empty array.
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
