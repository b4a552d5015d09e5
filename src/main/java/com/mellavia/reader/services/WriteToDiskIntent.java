package com.mellavia.reader.services;

import android.app.IntentService;
import android.content.Intent;

import com.google.gson.Gson;
import com.milero.mebooks.AppManager;

import java.io.FileWriter;

/**
 * Runs each queued intent on one background worker thread, so writes never overlap and the
 * caller's thread never waits.
 */
public class WriteToDiskIntent extends IntentService {
	
    public WriteToDiskIntent() {
        super("WriteToDiskIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// do the actual work
    	// such as write the file to disk. 
        // This will be done in a separate thread so the user won't feel any delay
    	
    	AppManager app = (AppManager) getApplicationContext();
    	
    	try{
			
			// Serializes whatever getInstalledBook returns to JSON text; any failure here or below
			// is only printed, never reported back.
			String json = new Gson().toJson(app.getInstalledBook());
		
			// Overwrites the whole file at the unzip path rather than appending; closed also when
			// write throws.
			try (FileWriter writer = new FileWriter(app.getUnzipPath())) {
				writer.write(json);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
    }
}
