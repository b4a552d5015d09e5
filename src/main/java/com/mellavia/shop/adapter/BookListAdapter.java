/*
 * Backs a shop list of products. Each of the three constructors records one owning fragment,
 * starts with an empty list and asks the BookGateway singleton to load products for a bundle, a
 * tag or the current category. The list is later replaced through setBooks, updateBooks or
 * storeBooks, and applyStatusUpdates changes labels and bundle flags in place. getView turns each
 * product's type, flags and label into a cover, texts and a coloured price button; both the button
 * text and the click routing depend on which fragment field is set.
 */
package com.mellavia.shop.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.mellavia.shop.main.BookGateway;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.main.CollectionDetailListFragment;
import com.mellavia.shop.main.ProductListFragment;
import com.mellavia.shop.utils.ShopUtils;
import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Hashtable;

public class BookListAdapter extends BaseAdapter {

	/**
	 * Replaced wholesale by setBooks, updateBooks and storeBooks, and changed in place by
	 * applyStatusUpdates through each product's setters.
	 */
	private ArrayList<Product> books;
	private Context context;
    /**
     * Set only by the bundle constructor; when non-null, bundle rows show download or installed
     * states instead of "View".
     */
    CollectionDetailListFragment collectionFragment;
    /**
     * Set by the tag and category constructors; updateBooks gives it pending SKUs, and it opens
     * non-narrated rows by position.
     */
    ProductListFragment productFragment;

    @Override
	public Object getItem(int position) {
		return getBook(position);
	}

	public BookListAdapter(Context context, CollectionDetailListFragment listFragment, BundleProduct bundle) {
		this.books = new ArrayList<Product>();
		this.context = context;
        collectionFragment = listFragment;
        BookGateway.getInstance(context).loadSeriesBooks(this, bundle);
	}

	public  BookListAdapter(Context context, ProductListFragment listFragment, String tag){
        this.books = new ArrayList<Product>();
        this.context = context;
        productFragment = listFragment;
        BookGateway.getInstance(context).searchByTag(this, tag);
    }

    /**
     * In the "My Books" category (case ignored) this loads the user's purchases; any other
     * category loads purchased books.
     */
    public  BookListAdapter(ProductListFragment listFragment, Context context){
        this.books = new ArrayList<Product>();
        this.context = context;
        productFragment = listFragment;
        if (BookGateway.getInstance(context).getCategory().equalsIgnoreCase("My Books")){
            BookGateway.getInstance(context).loadUserPurchases(this);
        } else if (books.isEmpty()) {
            BookGateway.getInstance(context).loadPurchasedBooks(this);
        }
    }

	@Override
	public int getCount() {
		return books.size();
	}

    /**
     * Throws for a position outside 0..getCount()-1, as ArrayList.get does.
     */
    public Product getBook(int position) {
		return books.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Rows are recycled: the child views are looked up once when a row is inflated and are
		// cached in a BookViewHolder tag that a reused convertView hands back.
		BookViewHolder holder;
		View row = convertView;
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.book_list_item, null);

			holder = new BookViewHolder();
			holder.cover = (ImageView) row.findViewById(R.id.img_item);
			holder.title = (TextView) row.findViewById(R.id.title_item);
			holder.subtitle = (TextView) row.findViewById(R.id.subtitle_item);
			holder.priceButton = (Button) row.findViewById(R.id.button_price);

			row.setTag(holder);

		} else {
			holder = (BookViewHolder) row.getTag();
		}


        // Without a thumbnail, the launcher icon is set directly, which also replaces the image a
        // recycled row still shows; Picasso uses the same icon as its placeholder.
        final Product product = books.get(position);
        if (product.getImageThumb() != null){
            Picasso.with(context)
                    .load(product.getImageThumb())
                    .placeholder(R.drawable.ic_launcher)
                    .into(holder.cover);
        } else {
            holder.cover.setImageResource(R.drawable.ic_launcher);
        }

        holder.title.setText(product.getTitle());
        if (product instanceof BundleProduct){
            holder.subtitle.setText(((BundleProduct) product).getDescriptionInner());
            holder.priceButton.setBackgroundResource(R.drawable.boton_precio_azul);
        } else if (product instanceof NarratedBook) {
            holder.subtitle.setText(((NarratedBook) product).getAuthor());
            holder.priceButton.setBackgroundResource(R.drawable.boton_precio_verde);
        }

        // Not focusable, so the button does not take focus from the list row.
        holder.priceButton.setFocusable(false);
        // The first matching case wins, in this order: bundle, then featured but not new
        // ("Waiting"), then a "Purchasing" label, then the flags new, hidden, purchased, locked
        // and free. For example, a product that is both new and purchased shows "Downloading", not
        // "Installing".
        if (product instanceof BundleProduct){
            holder.priceButton.setBackgroundResource(R.drawable.boton_precio_azul);
            holder.priceButton.setTextColor(Color.WHITE);
            // Inside a collection, a bundle labelled "They're all yours now" shows that label
            // greyed, a previewable or bundle-flagged one offers "Download", and any other shows
            // its own unlock label.
            if (collectionFragment != null){
                if (product.getUnlockLabel().equalsIgnoreCase("They're all yours now")){
                    holder.priceButton.setBackgroundResource(R.drawable.boton_precio_installed);
                    holder.priceButton.setTextColor(context.getResources().getColor(R.color.grey_installed_button));
                    holder.priceButton.setText(product.getUnlockLabel());
                } else if (product.isPreviewable() || product.isBundle()){
                    holder.priceButton.setBackgroundResource(R.drawable.boton_precio_azul);
                    holder.priceButton.setTextColor(Color.WHITE);
                    holder.priceButton.setText("Download");
                }else {
                    holder.priceButton.setText(product.getUnlockLabel());
                }
            } else {
                holder.priceButton.setText("View");
            }
        } else if (product.isFeatured() && !product.isNew()) {
            holder.priceButton.setBackgroundResource(R.drawable.boton_precio_rosa);
            holder.priceButton.setTextColor(Color.WHITE);
            holder.priceButton.setText("Waiting");
        }
        else if(product.getUnlockLabel().equalsIgnoreCase("Purchasing")) {
            holder.priceButton.setBackgroundResource(R.drawable.boton_precio_azul);
            holder.priceButton.setTextColor(Color.WHITE);
            holder.priceButton.setText("Purchasing");
        } else {
            if(product.isNew()){
                holder.priceButton.setBackgroundResource(R.drawable.boton_precio_azul);
                holder.priceButton.setTextColor(Color.WHITE);
                holder.priceButton.setText("Downloading");
            } else if (product.isHidden()) {
                holder.priceButton.setBackgroundResource(R.drawable.boton_precio_installed);
                holder.priceButton.setTextColor(context.getResources().getColor(R.color.grey_installed_button));
                holder.priceButton.setText("Deleting");
            } else if (product.isPurchased()) {
                holder.priceButton.setBackgroundResource(R.drawable.boton_precio_azul);
                holder.priceButton.setTextColor(Color.WHITE);
                holder.priceButton.setText("Installing");
            } else if (product.isLocked()){
                holder.priceButton.setBackgroundResource(R.drawable.boton_precio_read);
                holder.priceButton.setTextColor(Color.WHITE);
                holder.priceButton.setText("Read");
            } else if (product.isFree()){
                holder.priceButton.setBackgroundResource(R.drawable.boton_precio_installed);
                holder.priceButton.setTextColor(Color.BLACK);
                holder.priceButton.setText("Delete");
            } else if (product.getProductId().equalsIgnoreCase("lonely_crow_mb") || product.getProductId().equalsIgnoreCase("abc_of_animals_and_mb") || product.isPreviewable() || product.isBundle()) {
               holder.priceButton.setBackgroundResource(R.drawable.boton_precio_azul);
               holder.priceButton.setTextColor(Color.WHITE);
               holder.priceButton.setText("Download");
            } else {
                holder.priceButton.setText("Unlock");
                holder.priceButton.setTextColor(Color.WHITE);
            }
        }

		// A new listener is attached on every bind and replaces a recycled row's old one, so
		// product and position refer to this row.
		holder.priceButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
                // Narrated books go to the collection fragment if one is set, else to the product
                // fragment. Other products open by position in the product fragment, with an
                // analytics event, or else go to the collection fragment.
                if (product instanceof NarratedBook){
                    if (collectionFragment != null){
                        collectionFragment.onProductClicked(product);
                    }
                    else if (productFragment != null) {
                        productFragment.onProductClicked(product);
                    }
                } else {
                    if (productFragment != null){
                        Analytics.trackEvent("Shop View Collection Blue Button", "Tap", "View collection blue button tapped: " + product.getTitle());
                        productFragment.openItem(position);
                    } else {
                        if (collectionFragment != null) {
                            collectionFragment.onProductClicked(product);
                        }
                    }
                }

            }
		});

		return row;
	}

	/**
	 * statusList is keyed by lowercased product id, so key "abc" matches product id "ABC". A found
	 * status replaces the unlock label unless that label already reads "They're all yours now".
	 * Bundle ids match ignoring case and only ever set the flag to true; a null bundles list skips
	 * that pass. One redraw follows both passes.
	 */
	public void applyStatusUpdates(Hashtable<String, String> statusList, ArrayList<String> bundles) {
        String status;
        for(int i=0;i<books.size();i++){
            status = statusList.get(books.get(i).getProductId().toLowerCase());
            if (status!= null && !books.get(i).getUnlockLabel().equalsIgnoreCase("They're all yours now")){
                books.get(i).setUnlockLabel(status);
            }
        }

		if (bundles!=null){
            for (int i=0;i<books.size();i++){
                for (int k=0;k<bundles.size();k++){
                    if (books.get(i).getProductId().equalsIgnoreCase(bundles.get(k)))
                        books.get(i).setBundle(true);
                }
            }
        }

		notifyDataSetChanged();
	}

	/**
	 * Scans from index 1 onward. If every product there is free, featured or new, the product at
	 * index 0 gets "They're all yours now"; for example, [bundle, free, new] qualifies and
	 * [bundle, free, paid] does not. A one-item list always qualifies.
	 */
	public void setBooks(ArrayList<Product> books) {
        boolean bundleReady = true;
        for (int i=1;i< books.size();i++){
            if (!books.get(i).isFree() &&  !books.get(i).isFeatured() && !books.get(i).isNew()){
                bundleReady = false;
                break;
            }
        }
        if (bundleReady == true){
            books.get(0).setUnlockLabel("They're all yours now");
        }
        // The list is adopted by reference, and its lowercased ids go to the collection fragment
        // as pending SKUs.
        this.books = books;
		notifyDataSetChanged();

        ArrayList<String> titles = ShopUtils.toLowerCaseIds(books);
        if (collectionFragment != null) {
            collectionFragment.setPendingSkus(titles);
        }

    }

    /**
     * Adopts newBooks by reference. For a product fragment in "My Books", an empty list triggers
     * loadOwnedProducts; in other categories, a non-empty list hands over its lowercased ids as
     * pending SKUs.
     */
    public void updateBooks(ArrayList<Product> newBooks){
        
    	this.books = newBooks;

        if (productFragment != null){
            if (BookGateway.getInstance(context).getCategory().equalsIgnoreCase("My Books")){
                    if (books.size()==0)
                        productFragment.loadOwnedProducts();
            } else {
                ArrayList<String> titles = ShopUtils.toLowerCaseIds(newBooks);
                if (newBooks.size() > 0)
                    productFragment.setPendingSkus(titles);
            }

        }

        notifyDataSetChanged();
    }
		
	/**
	 * Linear scan; when ids differ only in case, the first one in list order wins.
	 */
	public Product findBookById(String productId){
		for(int i=0; i<books.size();i++){
			// This matches the product id, ignoring case; no match returns null.
			if(books.get(i).getProductId().equalsIgnoreCase(productId))
				return books.get(i);
		}
		return null;
	}
		
	/**
	 * Returns null rather than an empty list when nothing is loaded.
	 */
	public ArrayList<Product> getBooks(){
		if(!books.isEmpty())
			return books;
		else
			return null;
	}
	
	/**
	 * No notifyDataSetChanged here, so attached views show the new list only after a later notify.
	 */
	public void storeBooks(ArrayList<Product> storedBooks) {
       this.books = storedBooks;
	}
}
