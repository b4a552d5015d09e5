/*
 * Base list fragment for the shop screens that sells, downloads and deletes books through Google
 * Play in-app billing, Parse and a shared download queue. onCreate binds the billing service and
 * registers a DownloadReceiver; taps go through onProductClicked, which either opens, deletes,
 * starts a download or shows the unlock dialog for buying or redeeming a code. Paid or redeemed
 * products reach startDownload, which fills the ProductQueue singleton and starts
 * DownloadBookService; the service's broadcasts then move the queue head through downloading,
 * installing and installed. Product flags carry these states: isNew downloading, isFeatured
 * waiting, isPurchased installing, isFree installed.
 */
package com.mellavia.shop.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.mellavia.shop.adapter.BookListAdapter;
import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.model.BundleProduct;
import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.model.NarratedBook;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.model.SkuDetail;
import com.mellavia.shop.services.DeleteBookService;
import com.mellavia.shop.services.DownloadBookService;
import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.MeBooks;
import com.parse.FindCallback;
import com.parse.LogInCallback;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public abstract class IABFragment extends ListFragment {

    /**
     * Name of the one subclass that should act on download broadcasts; the receiver is registered
     * on the application context, so several fragments may hear each broadcast and only the one
     * whose class matches this value reacts.
     */
    public static String fragmentType = "";
    public static boolean showPrices = true;
    public static boolean showDownloadButtons = true;
    public static boolean showDeleteButtons = true;
    private DownloadReceiver downloadReceiver;
    /**
     * Set when a finished download could not be matched in a collection list, so the next onResume
     * of a list fragment rebuilds every product's state from the shared lists.
     */
    public static boolean refreshOnResume = false;
    // MeBooks refreshes its shelf on UNZIP_COMPLETE only while the shop's fragments are loaded
    public static boolean isLoaded = true;
    private UnlockDialog unlockDialog;
    /**
     * SKU the unlock dialog was opened for; RedeemCodeCallback binds a redeemed code to it and
     * downloads it.
     */
    String pendingProductId;
    ArrayList<String> pendingSkus;
    /**
     * SKUs sent in the latest price query, lower-cased, at most 20.
     */
    ArrayList<String> currentBatch = new ArrayList<>();
    Hashtable<String, String> skuPrices = new Hashtable<>();
    /**
     * Index in pendingSkus of the next SKU to query; reset to 0 by setPendingSkus.
     */
    int batchOffset = 0;
    /**
     * Null until BillingConnection connects and again after a disconnect, so every billing call
     * checks it first.
     */
    public IInAppBillingService billingService;
    public BookListAdapter adapter;

    // Entry points for the listener classes of this package
    static void resumeDownloadsOf(IABFragment fragment) {
        fragment.resumeDownloads();
    }

    static void savePurchaseFor(IABFragment fragment, ParseUser user, Product p) {
        fragment.savePurchase(user, p);
    }

    static ArrayList<String> fetchOwnedPurchasesOf(IABFragment fragment) {
        return fragment.fetchOwnedPurchases();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs only for list fragments and only once per refreshOnResume request, since the flag
        // is cleared right away.
        if ((this instanceof ProductListFragment || this instanceof CollectionDetailListFragment) && refreshOnResume && adapter != null) {
            refreshOnResume = false;
            ArrayList<Product> productosLista = adapter.getBooks();
            if (productosLista != null) {
                // Products saved as purchased are added to this list by savePurchase, so marking
                // them previewable here lets a tap download them instead of asking to buy.
                ArrayList<String> wishList = AppManager.getInstance().wishList;
                for (int j = 0; j < wishList.size(); j++) {
                    for (int i = 0; i < productosLista.size(); i++) {
                        if (wishList.get(j).equalsIgnoreCase(productosLista.get(i).getProductId())) {
                            productosLista.get(i).setPreviewable(true);
                        }
                    }
                }
            }

            // The head of the download queue is shown as downloading
            Product firstQueuedProduct = ProductQueue.getInstance().peek();
            if (firstQueuedProduct != null) {
                Product p = adapter.findBookById(firstQueuedProduct.getProductId());
                if (p != null) {
                    p.setFeatured(false);
                    p.setNew(true);
                    p.setPurchased(false);
                    p.setFree(false);
                }
                //All waiting elements should be marked as featured (waiting)
                LinkedList<Product> queue = ProductQueue.getInstance().getQueue();
                // Entries after the head are waiting; e.g. a queue of three gives index 0
                // downloading and indexes 1 and 2 waiting.
                if (queue.size() > 1) {
                    for (int i = 1; i < queue.size(); i++) {
                        p = adapter.findBookById(queue.get(i).getProductId());
                        if (p != null) {
                            p.setFeatured(true);
                            p.setNew(false);
                            p.setPurchased(false);
                            p.setFree(false);
                        }
                    }
                }
            }


            // Clears the installed flag on every non-bundle first, so a book deleted since the
            // last visit does not keep showing as installed after the loop below re-marks only
            // what is still downloaded.
            if (productosLista != null) {
                for (int i = 0; i < productosLista.size(); i++) {
                    if (!(productosLista.get(i) instanceof BundleProduct)) {
                        productosLista.get(i).setFree(false);
                    }
                }
            }


            ArrayList<DownloadedProduct> purchased = AppManager.getInstance().downloadedProducts;

            if (productosLista != null) {
                // Matches are case-insensitive and stop at the first list entry with the same ID;
                // bundles are never marked installed.
                for (int i = 0; i < purchased.size(); i++) {
                    for (int j = 0; j < productosLista.size(); j++) {
                        if (!(productosLista.get(j) instanceof BundleProduct)) {
                            if (purchased.get(i).getProductId().equalsIgnoreCase(productosLista.get(j).getProductId())) {
                                productosLista.get(j).setNew(false);
                                productosLista.get(j).setFree(true);
                                productosLista.get(j).setPurchased(false);
                                productosLista.get(j).setFeatured(false);
                                break;
                            }
                        }
                    }
                }
            }
            // Only one redraw, after all flag changes are done.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Asks the billing service, API version 3, for owned in-app items and collects their product
     * IDs; a response code other than 0 yields an empty list.
     */
    private ArrayList<String> fetchOwnedPurchases() {
        ArrayList<String> owned = new ArrayList<>();

        try {
            // Synchronous remote call on the billing binder; billingService must already be
            // connected, or the exception is caught below and an empty list comes back.
            Bundle ownedItems = billingService.getPurchases(3, getActivity().getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response == 0) {
                ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                for (int i = 0; i < ownedSkus.size(); ++i) {
                    String data = ownedSkus.get(i);

                    // Each entry is the JSON record of one purchase
                    JSONObject jObj = new JSONObject(data);
                    String productId = jObj.getString("productId");

                    Log.d("***********", "OWNED: " + productId);
                    owned.add(productId);
                }
            }

            // Reached only when no exception occurred; a JSON or remote failure leaves recentIds
            // unchanged and returns the IDs gathered before the failure.
            AppManager.getInstance().recentIds = owned;
        } catch (Exception e) {
            Log.e("loadPurchases", e.toString());
        }

        return owned;
    }

    //************ ↓↓*** BILLING IN APP *************
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Explicit package plus the bind action of the Play billing service.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        // Binding and registering on the application context means onDestroy must unbind and
        // unregister on that same context.
        getActivity().getApplicationContext().bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        //Receiver for the broadcasts of the download and delete services
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mellavia.mebooks.intent.action.PROGRESO");
        filter.addAction("com.mellavia.mebooks.intent.action.DOWNLOAD_COMPLETE");
        filter.addAction("com.mellavia.mebooks.intent.action.UNZIP_COMPLETE");
        filter.addAction("com.mellavia.mebooks.intent.action.ERROR_DOWNLOADING");
        filter.addAction("com.mellavia.mebooks.intent.action.FILENOTFOUND_DOWNLOADING");
        filter.addAction("com.mellavia.mebooks.intent.action.DELETE_COMPLETE");

        // One receiver per fragment instance; it keeps a reference to this fragment to update its
        // list or detail view.
        downloadReceiver = new DownloadReceiver(this);
        getActivity().getApplicationContext().registerReceiver(downloadReceiver, filter);
    }

    /**
     * Restarts the download service for the next queued product, first showing that product as
     * downloading; with an empty queue nothing happens.
     */
    private void resumeDownloads() {
        if (ProductQueue.getInstance().hasItems()) {

            if (this instanceof ItemDetailFragment) {
                // The detail screen updates its own views instead of an adapter.
                String sku = ProductQueue.getInstance().peek().getProductId();
                ((ItemDetailFragment) this).onDownloadStarted(sku);
            } else if (adapter != null) {
                Product product = adapter.findBookById(ProductQueue.getInstance().peek().getProductId());
                if (product != null) {
                    product.setNew(true);
                    product.setFeatured(false);
                    adapter.notifyDataSetChanged();
                }
            }

            Intent intent = new Intent(getActivity(), DownloadBookService.class);
            getActivity().startService(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only once the connection has delivered a service.
        if (billingService != null) {
            getActivity().getApplicationContext().unbindService(billingConnection);
        }

        getActivity().getApplicationContext().unregisterReceiver(downloadReceiver);
    }

    /**
     * Connection callbacks fill and clear billingService.
     */
    ServiceConnection billingConnection = new BillingConnection(this);

    /**
     * Returns one SkuDetail per JSON entry of DETAILS_LIST, or null when billing is not connected,
     * the response code is not 0, or any call or parse fails; callers must handle null apart from
     * an empty list.
     */
    public ArrayList<SkuDetail> querySkuDetails(ArrayList<String> skuList) {
        if (billingService != null) {
            try {
                ArrayList<SkuDetail> skuDetails = new ArrayList<SkuDetail>();
                Bundle query = new Bundle();
                // Google Play reads the SKUs to describe from this key of the query bundle.
                query.putStringArrayList("ITEM_ID_LIST", skuList);

                Bundle skuDetailsBundle = billingService.getSkuDetails(3,
                        getActivity().getPackageName(), "inapp", query);

                int response = skuDetailsBundle.getInt("RESPONSE_CODE");

                if (response == 0) {
                    ArrayList<String> skuDetailsJsonList = skuDetailsBundle.getStringArrayList("DETAILS_LIST");
                    for (String thisResponse : skuDetailsJsonList) {
                        JSONObject object = new JSONObject(thisResponse);
                        SkuDetail sku = new SkuDetail(object);
                        skuDetails.add(sku);
                    }

                    return skuDetails;
                }
            } catch (Exception e) {
                Log.e("ERROR", String.format(
                        "Failed to call getSkuDetails %s", e.toString()));
            }
        }

        return null;
    }

    /**
     * Takes up to 20 SKUs starting at batchOffset and queries them in the background; e.g. 45
     * pending SKUs give batches 0 to 19, 20 to 39 and 40 to 44, and a call after that sends an
     * empty batch. setPendingSkus must run first so pendingSkus is set.
     */
    public void loadNextBatch() {
        currentBatch = new ArrayList<>();
        int batchSize = 20;
        int newBatchOffset = batchOffset + batchSize;
        for (int i = batchOffset; i < newBatchOffset; i++) {
            // The loop counter only bounds the count; batchOffset itself walks the list and stops
            // at its end.
            if (batchOffset < pendingSkus.size()) {
                // SKUs are sent in lower case.
                currentBatch.add(pendingSkus.get(batchOffset).toLowerCase());
                ++batchOffset;
            }
        }

        SkuDetailsTask task = new SkuDetailsTask(this);
        task.execute(currentBatch);
    }

    /**
     * Subclasses receive the price table and the full pending list once a batch has been answered.
     */
    abstract void onSkuDetailsLoaded(Hashtable<String, String> skuPrices, ArrayList<String> pendingSkus);

    /**
     * Starts price loading from the first SKU; while billing is not connected the list is dropped
     * and nothing is queried.
     */
    public void setPendingSkus(ArrayList<String> skus) {
        if (billingService != null) {
            //Aquí se setean los skus de los productos que queremos comprar
            this.pendingSkus = skus;
            batchOffset = 0;
            loadNextBatch();
        }
    }
    //************ ↑↑*** BILLING IN APP *************

    public void onProductClicked(Product p) {
        // Locked is set on finished installs, so such a product opens in the reading activity,
        // which starts as a new task with the product ID and comic flag as extras.
        if (p.isLocked()) {
            Intent intent = new Intent(getActivity(), MeBooks.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("com.milero.mebooks.EXTRA_OPEN_PRODUCT_ID", p.getProductId());
            intent.putExtra("com.milero.mebooks.EXTRA_OPEN_IS_COMIC", p.isComic());
            startActivity(intent);
        } else if (p.isFree()) {
            if (p instanceof NarratedBook) {
                Analytics.trackEvent("Shop Item Delete Button", "Tap", "Delete button tapped: " + p.getTitle());
            } else {
                Analytics.trackEvent("Shop Collection Delete Button", "Tap", "Collection delete button tapped: " + p.getTitle());
            }
            // The row is hidden at once; DELETE_COMPLETE later unhides it and clears its installed
            // flag.
            p.setHidden(true);
            adapter.notifyDataSetChanged();
            Intent i = new Intent(getActivity(), DeleteBookService.class);
            i.putExtra("PRODUCT_ID", p.getProductId());
            i.putExtra("PRODUCT_TYPE", p.getCategory());
            getActivity().startService(i);

            Log.e("BUY ITEM", "isInstalled");
        } else if (p.getUnlockLabel().equalsIgnoreCase("They're all yours now")) {
            Log.e("BUY ITEM", "They're all yours now");
        } else if (p.getUnlockLabel().equalsIgnoreCase("Purchasing")) {
            Log.e("BUY ITEM", "Purchasing");
        } else if (p.isNew()) {
            Log.e("BUY ITEM", "isDownloading");
        } else if (p.isPurchased()) {
            Log.e("BUY ITEM", "isInstalling");
        } else if (p.isFeatured()) {
            Log.e("BUY ITEM", "isWaiting");
        } else if (p.getProductId().equalsIgnoreCase("lonely_crow_mb") || p.getProductId().equalsIgnoreCase("abc_of_animals_and_mb") || p.isPreviewable() || p.isBundle()) {

            if (p instanceof NarratedBook) {
                Analytics.trackEvent("Shop Item Download Button", "Tap", "Item download button tapped: " + p.getTitle());
            } else {
                Analytics.trackEvent("Shop Collection Download Button", "Tap", "Collection download button tapped: " + p.getTitle());
            }

            // The label changes before startDownload so the row shows the new state even when the
            // product ends up waiting in the queue.
            p.setUnlockLabel("Downloading");
            adapter.notifyDataSetChanged();
            startDownload(p.getProductId());


            Log.e("BUY ITEM", "isPurchasedInParseAccount OR isOwned");
        } else if (p.getUnlockLabel().equalsIgnoreCase("Loading")) {
            Log.e("BUY ITEM", "Loading");
        } else {

            if (p instanceof NarratedBook) {
                Analytics.trackEvent("Shop Item Price Button", "Tap", "Item price button tapped: " + p.getTitle());
            } else {
                Analytics.trackEvent("Shop Collection Price Button", "Tap", "Collection price button tapped: " + p.getTitle());
            }

            // Remembers the SKU in pendingProductId for the purchase or code redemption that
            // follows.
            showUnlockDialog(p.getProductId());
            Log.e("SKU want to buy", p.getProductId());
        }
    }

    public void showUnlockDialog(String sku) {
        pendingProductId = sku;
        FragmentManager fm = getActivity().getSupportFragmentManager();
        unlockDialog = new UnlockDialog();
        unlockDialog.setTargetFragment(this, 0);
        unlockDialog.show(fm, "unlock");
    }

    /**
     * Requires showUnlockDialog to have run, since the code is read from that dialog's input
     * field.
     */
    public void redeemCode() {
        String code = unlockDialog.codeInput.getText().toString();

        // Looks up codes whose Code field equals the typed text; RedeemCodeCallback checks the
        // first match.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Codes_01");
        query.whereEqualTo("Code", code);

        query.findInBackground(new RedeemCodeCallback(this));
    }

    /**
     * A SKU not present in this fragment's adapter is ignored, so nothing is saved or downloaded.
     */
    public void onItemPurchased(final String sku) {

        Product p = adapter.findBookById(sku);
        if (p != null) {
            purchaseItem(p);
            Log.e("ProductListFragment", "Item purchased: " + sku);
        }
    }

    /**
     * The download starts right away and does not wait for the Parse login or the purchase record
     * to be saved.
     */
    public void purchaseItem(Product p) {
        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser == null) {
            // With no current user an anonymous account is created first, and the purchase is
            // saved from its callback.
            ParseAnonymousUtils.logIn(new AnonymousLoginCallback(this, p));
        } else {
            savePurchase(currentUser, p);
        }
        startDownload(p.getProductId());

    }

    /**
     * Stores the purchase on Parse for the user and adds the ID to the local wish list, which
     * onResume uses to make the product downloadable.
     */
    private void savePurchase(ParseUser user, Product p) {
        String productId = p.getProductId();
        ParseObject purchaseBook = new ParseObject("PurchasedBook");
        purchaseBook.put("productId", productId);
        purchaseBook.put("source", "android");
        purchaseBook.put("user", user);
        purchaseBook.saveInBackground();
        AppManager am = AppManager.getInstance();
        am.wishList.add(productId);


        // A bundle also records each contained book as a separate purchase, so every one of them
        // becomes downloadable by itself.
        if (p instanceof BundleProduct) {
            BundleProduct b = (BundleProduct) p;
            for (int i = 0; i < b.getProductBooks().size(); i++) {
                ParseObject purchaseBundleBooks = new ParseObject("PurchasedBook");
                purchaseBundleBooks.put("productId", b.getProductBooks().get(i));
                purchaseBundleBooks.put("user", user);
                purchaseBundleBooks.put("source", "android");
                purchaseBundleBooks.saveInBackground();
                am.wishList.add(b.getProductBooks().get(i));
            }
        }
    }

    /**
     * Puts the product into the download queue and starts the service when nothing was running; a
     * SKU missing from the adapter only shows an error toast.
     */
    public void startDownload(String sku) {
        Product p = adapter.findBookById(sku);
        if (p != null) {

            // Marks the product as paid for, which lets onProductClicked download it again later
            // without buying.
            p.setBundle(true);

            if (p instanceof BundleProduct) {
                p.setUnlockLabel("They're all yours now");

                // Read before enqueueing so the service is only started when this call filled an
                // empty queue.
                boolean hadItemsInQueue = ProductQueue.getInstance().hasItems();

                BundleProduct pv = (BundleProduct) p;
                ArrayList<Product> productos = adapter.getBooks();
                // Contained books already installed, downloading or waiting are skipped, so no
                // book is queued twice; each one added is shown as waiting.
                for (int i = 1; i < productos.size(); i++) {
                    if (pv.getProductBooks().contains(productos.get(i).getProductId())) {
                        Product p2 = productos.get(i);
                        if (!p2.isFree() && !p2.isNew() && !p2.isFeatured()) {
                            Log.d("*******", "Waiting: " + p2.getProductId());
                            p2.setFeatured(true);
                            ProductQueue.getInstance().enqueue(p2);
                        }
                    }
                }

                // When the queue was empty, its head becomes the downloading item and the service
                // starts; otherwise the new entries wait behind the running download.
                if (!hadItemsInQueue && ProductQueue.getInstance().hasItems()) {
                    ProductQueue.getInstance().peek().setUnlockLabel("Downloading");
                    ProductQueue.getInstance().peek().setFeatured(false);
                    ProductQueue.getInstance().peek().setNew(true);
                    adapter.notifyDataSetChanged();
                    startDownloadService();
                } else {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Queue behind a running download, or start downloading right away
                if (ProductQueue.getInstance().hasItems()) {
                    p.setFeatured(true);
                    ProductQueue.getInstance().enqueue(p);
                    adapter.notifyDataSetChanged();
                } else {
                    p.setNew(true);
                    p.setFeatured(false);
                    ProductQueue.getInstance().enqueue(p);
                    adapter.notifyDataSetChanged();
                    startDownloadService();
                }
            }
        } else {
            Toast.makeText(getActivity(), "Error downloading item", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Starts DownloadBookService without extras.
     */
    private void startDownloadService() {
        Intent intent = new Intent(getActivity(), DownloadBookService.class);
        getActivity().startService(intent);
    }

    /**
     * Turns the download and delete service broadcasts into queue changes and view updates; each
     * branch acts only when this receiver's fragment is of the class named in fragmentType.
     */
    public static class DownloadReceiver extends BroadcastReceiver {

        final IABFragment fragment;

        public DownloadReceiver(IABFragment fragment) {
            super();
            this.fragment = fragment;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Progress updates only the matching fragment; other registered fragments ignore it.
            if (intent.getAction().equals("com.mellavia.mebooks.intent.action.PROGRESO") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
                // The reported value is taken as absolute, with 0 when the extra is absent.
                int progreso = Math.abs(intent.getIntExtra("progreso", 0));
                // Accumulate the progress deltas reported by the download service
                ProductQueue.downloadProgress = ProductQueue.downloadProgress + Math.abs(ProductQueue.lastReportedProgress - progreso);
                ProductQueue.lastReportedProgress = progreso;
                Product product = ProductQueue.getInstance().peek();
                // No queued product means no item to show progress for.
                if (product == null) return;
                if (fragment instanceof ItemDetailFragment) {
                    ((ItemDetailFragment) fragment).onDownloadProgress(ProductQueue.downloadProgress, product.getProductId());
                } else {
                    product.setNew(true);
                    if (fragment.adapter != null) {
                        ArrayList<Product> products = fragment.adapter.getBooks();
                        if (products != null) {
                            // pos stays 0 when the product is not in the list, which is why the
                            // row's ID is checked again before its button is written.
                            int pos = 0;
                            for (int i = 0; i < products.size(); i++) {
                                if (products.get(i).getProductId().equalsIgnoreCase(product.getProductId())) {
                                    pos = i;
                                    break;
                                }
                            }
                            // the list's positions count its header rows
                            int firstVisibleItem = fragment.getListView().getFirstVisiblePosition() - fragment.getListView().getHeaderViewsCount();
                            int lastVisibleItem = fragment.getListView().getLastVisiblePosition() - fragment.getListView().getHeaderViewsCount();
                            if (product != null && (pos >= firstVisibleItem) && (pos <= lastVisibleItem)) {
                                // getChildAt uses indexes of the visible children, hence the
                                // offset from the first visible row.
                                View view = fragment.getListView().getChildAt(pos - firstVisibleItem);
                                if (view != null) {
                                    if (products.get(pos).getProductId().equalsIgnoreCase(product.getProductId())) {
                                        Button btnPrice = (Button) view.findViewById(R.id.button_price);
                                        // Writes the percentage straight onto the visible row's
                                        // price button without rebuilding the list.
                                        btnPrice.setText(ProductQueue.downloadProgress + "%");
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.ERROR_DOWNLOADING") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
                // A failed download is removed from the queue, so resumeDownloadsOf below starts
                // the next one.
                Product product = ProductQueue.getInstance().poll();
                if (product == null) return;

                if (fragment instanceof ItemDetailFragment) {
                    ((ItemDetailFragment) fragment).onDownloadFinished(product.getProductId(), "Oops! There was a download error. Please try again.");
                } else if (fragment.adapter != null) {
                    Product libroToUpdate = fragment.adapter.findBookById(product.getProductId());
                    if (libroToUpdate != null) {
                        libroToUpdate.setNew(false);
                        // Marks the product as paid for so a later tap downloads it again without
                        // buying.
                        libroToUpdate.setBundle(true);
                        fragment.adapter.notifyDataSetChanged();
                        MessageDialog.showMessage(fragment.getActivity(), "Me Books", "Oops! There was a download error. Please try again.");
                    }
                } else {
                    // Without an adapter only the queued product object is reset.
                    product.setNew(false);
                    product.setBundle(true);
                }

                IABFragment.resumeDownloadsOf(fragment);
            } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.FILENOTFOUND_DOWNLOADING") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
                // Same handling as a download error, with a different message for a missing file.
                Product product = ProductQueue.getInstance().poll();
                if (product == null) return;

                if (fragment instanceof ItemDetailFragment) {
                    ((ItemDetailFragment) fragment).onDownloadFinished(product.getProductId(), "Oops! This book is not available at the moment. Please try again later or contact us at support@storefront.example");
                } else if (fragment.adapter != null) {
                    Product libroToUpdate = fragment.adapter.findBookById(product.getProductId());
                    if (libroToUpdate != null) {
                        libroToUpdate.setNew(false);
                        libroToUpdate.setBundle(true);
                        fragment.adapter.notifyDataSetChanged();
                        MessageDialog.showMessage(fragment.getActivity(), "Me Books", "Oops! This book is not available at the moment. Please try again later or contact us at support@storefront.example");
                    }
                } else {
                    product.setNew(false);
                    product.setBundle(true);
                }
                IABFragment.resumeDownloadsOf(fragment);
            } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.DOWNLOAD_COMPLETE") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
                Log.e("ACTION_DOWNLOAD_COMPLETE", "ACTION_DOWNLOAD_COMPLETE***** " + IABFragment.fragmentType);
                // The head stays queued here: it is only installing, and UNZIP_COMPLETE removes
                // it.
                if (ProductQueue.getInstance().peek() == null) return;
                if (fragment instanceof ItemDetailFragment) {
                    String sku = ProductQueue.getInstance().peek().getProductId();
                    ((ItemDetailFragment) fragment).onInstallStarted(sku);
                } else if (fragment.adapter != null) {
                    Product libroToUpdate = fragment.adapter.findBookById(ProductQueue.getInstance().peek().getProductId());
                    if (libroToUpdate != null) {
                        libroToUpdate.setNew(false);
                        // Shows the row as installing.
                        libroToUpdate.setPurchased(true);
                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.UNZIP_COMPLETE")
                    && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
                Log.e("ACTION_UNZIP_COMPLETE", "ACTION_UNZIP_COMPLETE***** " + IABFragment.fragmentType);
                // Removes the finished product from the queue and records it as downloaded, which
                // onResume uses to mark it installed.
                Product product = ProductQueue.getInstance().poll();
                if (product == null) return;
                AppManager am = AppManager.getInstance();

                if (product != null) {
                    am.downloadedProducts.add(new DownloadedProduct(product.getProductId(), product.getCategory()));
                }


                if (fragment instanceof ItemDetailFragment) {
                    ((ItemDetailFragment) fragment).onBookReady(product.getProductId());

                } else if (fragment.adapter != null) {
                    Product p = fragment.adapter.findBookById(product.getProductId());
                    if (p != null) {
                        p.setPurchased(false);
                        // Installed and locked, so the next tap opens the book instead of
                        // downloading it.
                        p.setFree(true);
                        p.setLocked(true);
                        p.setFeatured(false);
                        fragment.adapter.notifyDataSetChanged();
                    } else {
                        Log.e("NO ENCONTRADO", "NO ENCONTRADO EN ADAPTER 2********");
                        // A collection list that lacks the product asks for a full state refresh
                        // on the next onResume.
                        if (fragment instanceof CollectionDetailListFragment) {
                            IABFragment.refreshOnResume = true;
                        }
                    }
                }

                // Starts the next queued download, if any.
                IABFragment.resumeDownloadsOf(fragment);
            } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.DELETE_COMPLETE") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
                // The delete service reports the deleted ID in this extra.
                String libroBajado = intent.getStringExtra("productIdDeleted");
                AppManager am = AppManager.getInstance();

                // Removes only the first downloaded entry whose ID matches, ignoring case.
                for (int i = 0; i < am.downloadedProducts.size(); i++) {
                    if (am.downloadedProducts.get(i).getProductId().equalsIgnoreCase(libroBajado)) {
                        am.downloadedProducts.remove(i);
                        break;
                    }
                }
                if (fragment instanceof ItemDetailFragment) {
                    ((ItemDetailFragment) fragment).onBookDeleted();
                } else {
                    if (fragment.adapter != null) {
                        Product p = fragment.adapter.findBookById(libroBajado);
                        if (p != null) {
                            // Clears installed and shows the row again that onProductClicked hid
                            // when the delete started.
                            p.setFree(false);
                            p.setHidden(false);

                            fragment.adapter.notifyDataSetChanged();
                        }
                    }
                }


            }
        }
    }

    /**
     * Keeps the owning fragment's billingService in step with the binding's state.
     */
    static class BillingConnection implements ServiceConnection {
        final IABFragment fragment;

        BillingConnection(IABFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Wraps the binder in the billing interface used by the query and purchase calls.
            this.fragment.billingService = IInAppBillingService.Stub.asInterface(service);
            Log.d("****Servicio conectado*****", "CONECTADO******");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            this.fragment.billingService = null;
        }
    }

    /**
     * Checks a redemption code found on Parse and, when accepted, counts the use, binds the code
     * to the pending product and downloads it.
     */
    static class RedeemCodeCallback
            implements FindCallback<ParseObject> {
        final IABFragment fragment;

        RedeemCodeCallback(IABFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void done(List<ParseObject> codes, ParseException e) {
            if (e == null) {
                if (codes.size() > 0) {
                    ParseObject code = codes.get(0);
                    String productId = code.getString("ProductID");
                    Number redeemCount = code.getNumber("RedeemCount");
                    // A code is accepted while its count is at most 2, so it can be redeemed three
                    // times; e.g. counts null, 1 and 2 pass and become 1, 2 and 3, and the fourth
                    // try is refused.
                    if ((redeemCount != null) && (redeemCount.intValue() > 2)) {
                        MessageDialog.showMessage(this.fragment.getActivity(), "Error", "Code has already been redeemed");
                        return;
                    }
                    // A code with no product yet takes the pending one; a code bound to another
                    // product is refused.
                    if ((productId == null) || (productId.equalsIgnoreCase(this.fragment.pendingProductId))) {
                        if (redeemCount != null) {
                            code.put("RedeemCount", redeemCount.intValue() + 1);
                        } else {
                            code.put("RedeemCount", 1);
                        }
                        code.put("ProductID", this.fragment.pendingProductId);
                        // The updated count and product are saved in the background while the
                        // download starts without waiting.
                        code.saveInBackground();
                        this.fragment.startDownload(this.fragment.pendingProductId);
                        return;
                    }
                    MessageDialog.showMessage(this.fragment.getActivity(), "Error", "Code has already been redeemed");
                    return;
                }
                MessageDialog.showMessage(this.fragment.getActivity(), "Error", "Code does not exist");
            }
        }
    }

    /**
     * Saves the purchase for the new anonymous user; on a login error nothing is saved, though
     * purchaseItem has already started the download.
     */
    static class AnonymousLoginCallback implements LogInCallback {
        final IABFragment fragment;
        final Product product;

        AnonymousLoginCallback(IABFragment fragment, Product product) {
            this.fragment = fragment;
            this.product = product;
        }

        @Override
        public void done(ParseUser user, ParseException e) {
            if (e != null)
                return;
            IABFragment.savePurchaseFor(this.fragment, user, this.product);
        }
    }
}
