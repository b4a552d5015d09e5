/*
 * Static helpers for shop screens: playing a sound asset, setting the action bar title font,
 * checking connectivity, mapping products to lowercased ids, and sizing a dimmed dialog window
 * from screen height and density.
 */
package com.mellavia.shop.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import com.mellavia.reader.audio.SoundEffectPlayer;
import com.mellavia.shop.model.Product;

import java.io.IOException;
import java.util.ArrayList;

public class ShopUtils {
    /**
     * If openFd throws, the trace is printed and the player is still built, with a null
     * descriptor.
     */
    public static void loadAsset(Context context, String assetName){
        AssetManager asset = context.getAssets();
        AssetFileDescriptor afd = null;
        try {
            afd = asset.openFd(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        SoundEffectPlayer sfx = new SoundEffectPlayer(context, afd);
        sfx.playIfNotSilent();
    }

    static
    public void applyActionBarFont(Activity a) {
       // Finds the platform's action bar title view by its resource name in the android package.
       int actionBarTitle = a.getResources().getIdentifier("action_bar_title", "id", "android");
       TextView tv = (TextView) a.findViewById(actionBarTitle);

       Typeface typeFace = Typeface.createFromAsset( a.getAssets(),"museosansrounded.ttf");
       tv.setTypeface(typeFace);
    }
    
    static
    public boolean isNetworkAvailable(Context c) {
	    ConnectivityManager manager = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo ni = manager.getActiveNetworkInfo();
	    // No active network counts as unavailable; otherwise the result is whether that network is
	    // connected.
	    return ni != null && ni.isConnected();
	}

    /**
     * Collects the lowercased product ids, in the same order as the products.
     */
    public static ArrayList<String> toLowerCaseIds(ArrayList<Product> products){
        ArrayList<String> lowerIds = new ArrayList<String>();
        for(int i=0;i<products.size();i++){
            lowerIds.add(products.get(i).getProductId().toLowerCase());
        }
        return lowerIds;
    }

    /**
     * Dims whatever is behind the window at half strength. Landscape uses the full screen height;
     * portrait uses half the height plus 250dp, so a 1920px screen at 320dpi gives 960 + 500 =
     * 1460px. Width is 700dp, which is 1400px at 320dpi.
     */
    public  static void setupDialogWindow(Activity a){
    /*
	* Setup window
	* */
        a.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams lp = a.getWindow().getAttributes();
        if(a.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.height = getScreenHeight(a);
        }
        else{
            lp.height = getScreenHeight(a)/2 + (int)dpToPx(250f, a.getBaseContext());
        }
        lp.width = (int)dpToPx(700f, a.getBaseContext());
        lp.alpha = 1.0f;
        lp.dimAmount = 0.5f;
        a.getWindow().setAttributes(lp);
    }

    public static int getScreenHeight(Activity a){
        Display display = a.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }

    /**
     * Scales by densityDpi/160, taking 160dpi as one pixel per dp: 250dp at 320dpi is 250 × 2 =
     * 500px.
     */
    public static float dpToPx(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }
}
