package com.mellavia.shop.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.model.DownloadedProduct;
import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;

import java.util.ArrayList;

public class IABFragment$DownloadReceiver extends BroadcastReceiver {

    final IABFragment fragment;

    public IABFragment$DownloadReceiver(IABFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.mellavia.mebooks.intent.action.PROGRESO") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
            int progreso = Math.abs(intent.getIntExtra("progreso", 0));
            // Accumulate the progress deltas reported by the download service
            ProductQueue.maxSize = ProductQueue.maxSize + Math.abs(ProductQueue.warnSize - progreso);
            ProductQueue.warnSize = progreso;
            Product product = ProductQueue.getInstance().peek();
            if (product == null) return;
            if (fragment instanceof ItemDetailFragment) {
                ((ItemDetailFragment) fragment).onDownloadProgress(ProductQueue.maxSize, product.getProductId());
            } else {
                product.setNew(true);
                if (fragment.adapter != null) {
                    ArrayList<Product> products = fragment.adapter.getBooks();
                    if (products != null) {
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
                            View view = fragment.getListView().getChildAt(pos - firstVisibleItem);
                            if (view != null) {
                                if (products.get(pos).getProductId().equalsIgnoreCase(product.getProductId())) {
                                    Button btnPrice = (Button) view.findViewById(R.id.button_price);
                                    btnPrice.setText(ProductQueue.maxSize + "%");
                                }
                            }
                        }
                    }
                }
            }
        } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.ERROR_DOWNLOADING") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
            Product product = ProductQueue.getInstance().poll();
            if (product == null) return;

            if (fragment instanceof ItemDetailFragment) {
                ((ItemDetailFragment) fragment).onDownloadFinished(product.getProductId(), "Oops! There was a download error. Please try again.");
            } else if (fragment.adapter != null) {
                Product libroToUpdate = fragment.adapter.findBookByTitle(product.getProductId());
                if (libroToUpdate != null) {
                    libroToUpdate.setNew(false);
                    libroToUpdate.setBundle(true);
                    fragment.adapter.notifyDataSetChanged();
                    MessageDialog.showMessage(fragment.getActivity(), "Me Books", "Oops! There was a download error. Please try again.");
                }
            } else {
                product.setNew(false);
                product.setBundle(true);
            }

            IABFragment.resumeDownloadsOf(fragment);
        } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.FILENOTFOUND_DOWNLOADING") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
            Product product = ProductQueue.getInstance().poll();
            if (product == null) return;

            if (fragment instanceof ItemDetailFragment) {
                ((ItemDetailFragment) fragment).onDownloadFinished(product.getProductId(), "Oops! This book is not available at the moment. Please try again later or contact us at support@storefront.example");
            } else if (fragment.adapter != null) {
                Product libroToUpdate = fragment.adapter.findBookByTitle(product.getProductId());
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
            if (ProductQueue.getInstance().peek() == null) return;
            if (fragment instanceof ItemDetailFragment) {
                String sku = ProductQueue.getInstance().peek().getProductId();
                ((ItemDetailFragment) fragment).onInstallStarted(sku);
            } else if (fragment.adapter != null) {
                Product libroToUpdate = fragment.adapter.findBookByTitle(ProductQueue.getInstance().peek().getProductId());
                if (libroToUpdate != null) {
                    libroToUpdate.setNew(false);
                    libroToUpdate.setPurchased(true);
                    fragment.adapter.notifyDataSetChanged();
                }
            }
        } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.UNZIP_COMPLETE")
                && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
            Log.e("ACTION_UNZIP_COMPLETE", "ACTION_UNZIP_COMPLETE***** " + IABFragment.fragmentType);
            Product product = ProductQueue.getInstance().poll();
            if (product == null) return;
            AppManager am = AppManager.getInstance();

            if (product != null) {
                am.downloadedProducts.add(new DownloadedProduct(product.getProductId(), product.getCategory()));
            }


            if (fragment instanceof ItemDetailFragment) {
                ((ItemDetailFragment) fragment).onBookReady(product.getProductId());

            } else if (fragment.adapter != null) {
                Product p = fragment.adapter.findBookByTitle(product.getProductId());
                if (p != null) {
                    p.setPurchased(false);
                    p.setFree(true);
                    p.setLocked(true);
                    p.setFeatured(false);
                    fragment.adapter.notifyDataSetChanged();
                } else {
                    Log.e("NO ENCONTRADO", "NO ENCONTRADO EN ADAPTER 2********");
                    if (fragment instanceof CollectionDetailListFragment) {
                        IABFragment.refreshOnResume = true;
                    }
                }
            }

            IABFragment.resumeDownloadsOf(fragment);
        } else if (intent.getAction().equals("com.mellavia.mebooks.intent.action.DELETE_COMPLETE") && (fragment instanceof ProductListFragment && IABFragment.fragmentType.equalsIgnoreCase("ProductListFragment") || (fragment instanceof CollectionDetailListFragment && IABFragment.fragmentType.equalsIgnoreCase("CollectionDetailListFragment")) || fragment instanceof ItemDetailFragment && IABFragment.fragmentType.equalsIgnoreCase("ItemDetailFragment"))) {
            String libroBajado = intent.getStringExtra("productIdDeleted");
            AppManager am = AppManager.getInstance();

            for (int i = 0; i < am.downloadedProducts.size(); i++) {
                if (am.downloadedProducts.get(i).getProductId().equalsIgnoreCase(libroBajado)) {
                    am.downloadedProducts.remove(i);
                    break;
                }
            }
            if (fragment instanceof ItemDetailFragment) {
                ((ItemDetailFragment) fragment).loadOwnedProducts();
            } else {
                if (fragment.adapter != null) {
                    Product p = fragment.adapter.findBookByTitle(libroBajado);
                    if (p != null) {
                        p.setFree(false);
                        p.setHidden(false);

                        fragment.adapter.notifyDataSetChanged();
                    }
                }
            }


        }
    }
}
