/*
 * Serializes the whole comic held by AppManager to JSON with Gson and writes it to the comic data
 * path; HotspotView's saveToDisk starts it. As an IntentService it handles each start on one
 * worker thread, in turn, and ignores the intent's contents.
 */
package com.mellavia.comicReader.hotspot;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.gson.Gson;
import com.milero.mebooks.AppManager;

import java.io.FileWriter;
import java.io.IOException;

/*
 * Writes the current comic data to disk in the background.
 */
public class WriteToDiskIntent extends IntentService {

    public WriteToDiskIntent() {
        super("WriteToDiskIntentService");


    }

    @Override
    protected void onHandleIntent(Intent intent) {
	    
	    AppManager appManager = (AppManager)getApplicationContext();
	    FileWriter fw = null;

        try {
        	Log.d("********SAVING********", "Saving from Service");
        	
            Gson serializer = new Gson();
            String json = serializer.toJson(appManager.getComic());
            // FileWriter without the append flag truncates first, so each save replaces the
            // previous contents; finally closes it even after a failed write.
            fw = new FileWriter(appManager.getComicDataPath());
            fw.write(json);
            // If serializing or writing throws, the error is only printed.
        } catch (Exception ex) {
	        ex.printStackTrace();
        } finally {
            try {
                if (fw != null)
                    fw.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
