/*
 * Downloads the zip of the product at the head of ProductQueue from the CDN into
 * typeDir/productId/ and broadcasts progress while it does. It then unpacks the zip into
 * typeDir/productId/content and deletes the zip. The downloadFailed and fileNotFound flags carry
 * the outcome of downloadZip and extractZip back to onHandleIntent, which uses them to pick which
 * broadcasts to send.
 */
package com.mellavia.shop.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.mellavia.shop.model.Product;
import com.mellavia.shop.model.ProductQueue;
import com.mellavia.shop.utils.ProductPaths;
import com.milero.mebooks.AppManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;

public class DownloadBookService extends IntentService {

	/**
	 * Set to true by a download exception or by a failed extraction.
	 */
	boolean downloadFailed = false;
	boolean fileNotFound = false;
	
	public DownloadBookService() {
		super("DownloadBookService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// These shared static counters are reset before each download.
		ProductQueue.downloadProgress = 0;
		ProductQueue.lastReportedProgress = 0;
		// a service kept alive for the next intent starts each download without the last one's failure
		downloadFailed = false;
		fileNotFound = false;
		// Peek leaves the product in the queue. With an empty queue, nothing is downloaded and
		// nothing is broadcast.
		Product bookQueue = ProductQueue.getInstance().peek();
		if (bookQueue != null) {
			String productoId = bookQueue.getProductId();
			String productType = bookQueue.getCategory();
			this.downloadZip(productoId, productType);
			// Unpacking runs only after a download with no exception. A failed extraction sends
			// ERROR_DOWNLOADING in place of UNZIP_COMPLETE.
			if (!downloadFailed && !fileNotFound) {
				Intent backIntent = new Intent();
				backIntent.setAction("com.mellavia.mebooks.intent.action.DOWNLOAD_COMPLETE");
				this.sendBroadcast(backIntent);
				this.extractZip(productoId, productType);
				Intent backIntentUnzip = new Intent();
				backIntentUnzip.setAction(downloadFailed ? "com.mellavia.mebooks.intent.action.ERROR_DOWNLOADING" : "com.mellavia.mebooks.intent.action.UNZIP_COMPLETE");
				this.sendBroadcast(backIntentUnzip);
			}

		}
	}

	private void downloadZip(String productoId, String productType) {
		try {
			// Builds the URL as the CDN base for the product type, followed by productId and
			// ".zip".
			URL u = new URL(AppManager.getInstance().getCdnBaseUrl(productType)
					+ productoId + ".zip");
			HttpURLConnection c = (HttpURLConnection) u.openConnection();
			c.connect();
			final int lengthOfFile = c.getContentLength();
			InputStream inputStream = new BufferedInputStream(c.getInputStream(),
					8192);
			
			File book = new File(ProductPaths.getDirectoryFor(productType)
					+ productoId + "/");
			// Creates the type directory and the product folder if they are missing.
			book.mkdirs();
			File file = new File(book, productoId + ".zip");

			OutputStream outputStream = new FileOutputStream(file);

			byte data[] = new byte[1024];
			long total = 0;
			int count;
			Log.d("DownloadFile", "Downloading... " );
			// Each chunk of up to 1024 bytes sends a PROGRESO broadcast. For example, after
			// 2,500,000 of 5,000,000 bytes, 250,000,000 / 5,000,000 gives 50.
			while ((count = inputStream.read(data)) != -1) {
				total += count;
				Intent backIntent = new Intent();
				backIntent.setAction("com.mellavia.mebooks.intent.action.PROGRESO");
				// long arithmetic keeps the percentage from overflowing on large files
				backIntent.putExtra("progreso", lengthOfFile > 0 ? (int) (total * 100 / lengthOfFile) : 0);
				this.sendBroadcast(backIntent);	
				outputStream.write(data, 0, count);
			}
			outputStream.flush();
			outputStream.close();
			inputStream.close();

			System.out.println("File Size : " + total);
		} catch (FileNotFoundException ex) {
			Log.d("ERROR**", "FILE NOT FOUND IN THE WEB SERVER!!");
			fileNotFound = true;
			Intent backIntent = new Intent();
			backIntent.setAction("com.mellavia.mebooks.intent.action.FILENOTFOUND_DOWNLOADING");
			this.sendBroadcast(backIntent);
		} catch (Exception e) {
			Log.d("ERROR**", "ERROR DOWNLOADING!!");
			e.printStackTrace();
			downloadFailed = true;
			Intent backIntent = new Intent();
			backIntent.setAction("com.mellavia.mebooks.intent.action.ERROR_DOWNLOADING");
			this.sendBroadcast(backIntent);
		}
	}

	private void extractZip(String productoId, String productType) {

		// This is the same path that downloadZip wrote to.
		String zipFile = ProductPaths.getDirectoryFor(productType)
				+ productoId + "/" + productoId + ".zip";
		File zipfile = new File(zipFile);

		String unzipLocation = ProductPaths.getDirectoryFor(productType)
				+ productoId + "/content";

		try (java.util.zip.ZipFile zipfileObject = new java.util.zip.ZipFile(
					zipfile)) {

			for (java.util.Enumeration e = zipfileObject.entries(); e
					.hasMoreElements();) {
				ZipEntry entry = (ZipEntry) e.nextElement();

				unzipEntry(productoId, zipfileObject, entry, unzipLocation);
			}

			zipfileObject.close();
			// The zip is deleted only after every entry has been extracted. If an exception
			// occurs, the zip stays on disk.
			deleteZipFile(zipFile);

		} catch (Exception e) {
			logMessage("Error while extracting file " + zipfile);
			e.printStackTrace();
			downloadFailed = true;
		}

	}

	private void unzipEntry(String productoId, java.util.zip.ZipFile zipfile,
			ZipEntry entry, String outputDir) throws IOException {

		// Entries with "__MACOSX" anywhere in their name are skipped.
		if(!entry.getName().contains("__MACOSX")){

			// Removes every "productId/" in the name, so "123/img/a.jpg" becomes
			// content/img/a.jpg.
			File outputFile = new File(outputDir, entry.getName().replace(productoId + "/", ""));
			// Skips entries whose resolved path leaves content, such as names that contain "../".
			if (!isInsideDirectory(new File(outputDir), outputFile)) {
				logMessage("Skipping entry outside " + outputDir + ": " + entry.getName());
				return;
			}

			if (entry.isDirectory()) {
				createDirectory(outputFile);
				return;
			}else{
				// Creates the parent folder for files whose directory entry is missing or has not
				// been reached yet.
				if (!outputFile.getParentFile().exists()) {
					createDirectory(outputFile.getParentFile());
				}

				BufferedInputStream inputStream = new BufferedInputStream(
						zipfile.getInputStream(entry));
				BufferedOutputStream outputStream = new BufferedOutputStream(
						new FileOutputStream(outputFile));

				try {
					copyStream(inputStream, outputStream);
				} finally {
					outputStream.close();
					inputStream.close();
				}
			}
		}
	}

	/**
	 * Canonical paths resolve ".." and symbolic links. Adding the separator keeps a sibling such
	 * as "content2" from counting as inside "content".
	 */
	private boolean isInsideDirectory(File directory, File file) throws IOException {
		String basePath = directory.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		return filePath.equals(basePath)
				|| filePath.startsWith(basePath + File.separator);
	}

	private void deleteZipFile(String zipFile) {
		File file = new File(zipFile);
		if(file.exists()){
			file.delete();
		}
	}

	private void createDirectory(File file) {
		logMessage("Creating dir " + file.getName());
		file.mkdirs();
	}

	private void copyStream(InputStream in, OutputStream out)
			throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		// Copies in 1024-byte chunks until the end of the stream. The caller closes both streams.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}

	public void logMessage(String msg) {
		Log.v("unzip", msg);
	}


}
