/*
 * Builds product directories under external storage. Picture Books and Chapter Books, in any case,
 * use the products directory; every other category uses its comics subdirectory.
 */
package com.mellavia.shop.utils;

import android.os.Environment;

public class ProductPaths {
    public final static String productsDir =  Environment.getExternalStorageDirectory()+"/.MeBooks/products/";
    public final static String productsDirString = ""+productsDir;
    public final static String comicsDir =  productsDir + "comics/";
    static
    public String getDirectoryFor(String category){
        if (category.equalsIgnoreCase("Picture Books") || category.equalsIgnoreCase("Chapter Books")){
            return productsDirString;
        } else {
            return comicsDir;
        }
    }
}
