/*
 * Shows one collection as a list of its books under a featured-image header, and opens a book's
 * detail screen on tap. It starts either with a collection object from its arguments, drawn as
 * soon as its activity exists, or with only a collection id, in which case it asks the gateway to
 * load the collection and draws it when showCollection is called back. The header view is inflated
 * in onCreateView and used later, so drawing must come after view creation. Store status updates
 * from the billing base class are passed through to the adapter.
 */
package com.mellavia.shop.main;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.b.a.g;
import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.NarratedBook;
import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Hashtable;

public class CollectionDetailListFragment extends IABFragment {

    /**
     * Either this or collectionId is set from the arguments; collection is also replaced when a
     * loaded collection arrives.
     */
    BundleProduct collection;
    String collectionId;
    private View headerView;
    /**
     * True between onDestroy and the next onResume.
     */
    boolean destroyed;

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;

    }

    @Override
    public void onResume() {
        super.onResume();
        fragmentType = "CollectionDetailListFragment";
        destroyed = false;
    }

    public static CollectionDetailListFragment createWithCollection(BundleProduct selectedCollection) {

        Bundle args = new Bundle();
        // The key is read back in onCreate; the collection travels as a Serializable.
        args.putSerializable("selected_collection", selectedCollection);

        CollectionDetailListFragment fragment = new CollectionDetailListFragment();
        fragment.setArguments(args);
        return (fragment);

    }

    public static CollectionDetailListFragment createWithCollectionId(String selectedCollectionId) {

        Bundle args = new Bundle();
        args.putString("collection_id", selectedCollectionId);

        CollectionDetailListFragment fragment = new CollectionDetailListFragment();
        fragment.setArguments(args);
        return (fragment);

    }

    @Override
    void onSkuDetailsLoaded(Hashtable<String, String> skuMap, ArrayList<String> purchasesArray) {
        // This relies on the adapter, which exists only after showCollectionBooks has run.
        adapter.applyStatusUpdates(skuMap, purchasesArray);
    }

    private void showCollectionBooks() {
        // Featured image
        ImageView featuredImage = (ImageView) headerView.findViewById(R.id.featured_image);
        ProgressBar loadingProgressBar = (ProgressBar) headerView.findViewById(R.id.featured_progressbar);
        // The collection is already known here, so the header's loading spinner is hidden before
        // the image loads.
        loadingProgressBar.setVisibility(View.GONE);
        Picasso.with(getActivity())
                .load(collection.getImage())
                .into(featuredImage);

        // The header is added before the adapter is set, as older ListView versions require, and
        // is marked not selectable.
        getListView().addHeaderView(headerView, null, false);

        adapter = new BookListAdapter(getActivity(), this, collection);
        getListView().setAdapter(adapter);

        // set item click listener
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // the header and the first list row open nothing
                if (position > 1) {
                    // With the header at position 0, a tap at position 2 asks the adapter for book
                    // 1.
                    NarratedBook selectedItem = (NarratedBook) adapter.getBook(position - 1);
                    Intent intent = new Intent(getActivity(), ItemDetailActivity.class);
                    intent.putExtra("com.mellavia.shop.main.SELECTED_ITEM", selectedItem);
                    startActivity(intent);

                }
            }

        });

    }

    public void showCollection(BundleProduct collection) {
        try {
            // Called when a collection loaded by id arrives; any exception while drawing is caught
            // and passed to g.a.
            this.collection = collection;
            //setting the title to the actionbar
            if (getActivity() != null) {
                getActivity().getActionBar().setTitle(this.collection.getTitle());
            }
            showCollectionBooks();
        } catch (Exception e) {
            g.a(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Analytics.trackScreen("Shop collection detail");
        // Both factory methods set arguments with exactly one of these two keys.
        if (getArguments().containsKey("selected_collection")) {
            collection = (BundleProduct) getArguments().getSerializable("selected_collection");
        } else if (getArguments().containsKey("collection_id")) {
            collectionId = getArguments().getString("collection_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View collectionDetailListView = inflater.inflate(R.layout.series_detail, parent, false);
        headerView = View.inflate(getActivity(), R.layout.header_collection, null);
        return (collectionDetailListView);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        // Drawing happens here because it needs both the list view and the activity's action bar.
        // With neither argument nothing is loaded, and the list stays empty.
        if (collection != null) {
            getActivity().getActionBar().setTitle(collection.getTitle());
            showCollectionBooks();
        } else if (collectionId != null) {
            getActivity().getActionBar().setTitle("");
            BookGateway.getInstance(getActivity()).loadCollectionDetail(this, collectionId);
        }
    }

}
