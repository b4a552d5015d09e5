/*
 * Runs the page-curl book reader for the book held by the AppManager singleton. onCreate measures
 * the first page image, restores the page index, loads the frame image and wires the CurlView and
 * HotspotView. It then posts a runnable that sizes both views for the current orientation, fades
 * out the wooden frame after one second and plays an opening sound after two seconds. The edit
 * button switches edit mode, which shows the help, controls and close buttons and the hotspot
 * overlay. Reset rebuilds the book from its plist on a worker thread. Exiting resets each reader
 * page's audio, clears the page list and plays a sound.
 */
package com.mellavia.reader.curl;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mellavia.reader.model.BookInstalled;
import com.mellavia.reader.model.Hotspot;
import com.mellavia.reader.model.Page;
import com.mellavia.reader.model.Points;
import com.mellavia.reader.audio.SoundEffectPlayer;
import com.mellavia.reader.services.WriteToDiskIntent;
import com.mellavia.shop.customViewClasses.LoadingDialog;
import com.mellavia.shop.customViewClasses.MessageDialog;
import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;
import com.milero.mebooks.AppManager;
import com.milero.mebooks.VideoActivity;

import plist.PlistException;
import plist.PlistReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity that holds the Book Reader
 */
public class CurlActivity extends Activity {

	// Book X Position
	float curlViewX;
	// Image Width
	int bookImageWidth;
	// Image Height
	int bookImageHeight;
	// Screen Width
	int screenWidth;
	// Screen Height
	int screenHeight;
	// Portrait page width plus the spine
	public static int centerOffset;
	// Portrait book height
	public static int bookHeight;
	// Landscape scaled page width
	public static int scaledPageWidth;
	// Landscape scaled page height
	public static int scaledPageHeight;

	// Current Page Index
	int currentPageIndex;

	int counter = 0;

	// Decelerate Interpolator Animation Timeline Function
	DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

	/**
	 * Main Curl View where the curlable pages are displayed
	 */
	CurlView curlView;

	/**
	 * Hotspot View where the hotspots are displayed
	 */
	HotspotView hotspotView;

	// True when the book is centered horizontally to the screen
	boolean isCentered = true;
	private ImageButton editButton;
	private ImageButton helpButton;
	private ImageButton controlsButton;
	private ImageButton closeButton;
	/**
	 * Shows the book frame drawable; the portrait layout places it at half the screen width, and
	 * shiftBookLeft and restoreBookPosition move it along with the curl view.
	 */
	ImageView pageImageView;
	ImageView woodFrameView;
	/**
	 * Read from pageImageView in onCreate, before the posted layout runnables have run.
	 */
	private int frameX;
	private int frameY;

	// Singleton app instance
	AppManager appManager;
	
	// Reset Dialog
	LoadingDialog resetDialog;

	/**
	 * Moves the book to the left
	 */
	public void shiftBookLeft() {
		// Remembered so restoreBookPosition can return the curl view here; if restore runs before
		// any shift, curlViewX still holds its default of 0.
		curlViewX = curlView.getX();
		pageImageView.animate().x(-screenWidth / 2)
				.setInterpolator(decelerateInterpolator).start();
		// Multiplying before dividing keeps precision in integer math; e.g. bookImageWidth 712 and
		// a view width of 1000 give 712*1000/1424 = 500, times 4 is 2000, so the curl view moves
		// to x = -1000.
		int width = bookImageWidth * pageImageView.getWidth() / 1424;
		width = width * 4;
		curlView.animate().x(-(width / 2))
				.setInterpolator(decelerateInterpolator)
				.setListener(new CurlAnimationEndListener(this)).start();
		// toggleEdit reads this flag to place the hotspot overlay at the same offset as the curl
		// view.
		isCentered = false;
	}

	/**
	 * Restores the book to the center
	 */
	public void restoreBookPosition() {
		// Puts the frame back at half the screen width, the same position the portrait layout
		// runnable gives it.
		pageImageView.animate().x(screenWidth / 2)
				.setInterpolator(decelerateInterpolator).start();
		curlView.animate().x(curlViewX).setInterpolator(decelerateInterpolator)
				.setListener(new CurlAnimationEndListener(this)).start();
		isCentered = true;
	}

	/**
	 * Calculate the width and height of the opened book
	 */
	private void calculateDimensions() {
		// Decodes the whole first page bitmap only to read its size. If decoding fails, the
		// exception is caught and a message dialog is shown, and both dimensions keep their
		// previous values (0 on a new instance).
		Log.e("*********", "Calculating dimensions*****");
		try {
			// Get Width and Height from image of first page
			Bitmap bmp = BitmapFactory.decodeFile(appManager.getDownloadPath() + "/"
					+ appManager.getInstalledBook().getPages().get(0)
							.getName());
			bookImageWidth = bmp.getWidth();
			bookImageHeight = bmp.getHeight();
		} catch (Exception ex) {
			System.err.print("Failed to get size of Image "+ ex.getMessage());
			MessageDialog.showMessage(this,"Error","There was an error opening the book. Please close the reader and reopen it.");
			
		}
	}

	/**
	 * Store book dimensions in state
	 */
	@Override
	protected void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so a recreated activity can skip decoding the first page again; onCreate checks
		// only the width key because both keys are always written together.
		outState.putInt("imageWidth", bookImageWidth);
		outState.putInt("imageHeight", bookImageHeight);
	};

	/**
	 * When created (or passed being killed) pickup from instance state if we
	 * have it
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Analytics.trackScreen("Book reader");
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Get the App Singleton
		appManager = AppManager.getInstance();
		// With no installed book, the reader cleans up and finishes, and none of the view setup
		// below runs.
		if (appManager.getInstalledBook() == null) {
			// Close Reader
			exitReader();
			finish();
		} else {

			// Clears the reader-open flag and marks the app offline while reading; exitReader
			// clears the offline flag again.
			appManager.setReaderOpen(false);
			appManager.setOffline(true);

			// Instantiate static variables
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("imageWidth")) {
					bookImageWidth = savedInstanceState.getInt("imageWidth");
					bookImageHeight = savedInstanceState.getInt("imageHeight");
				} else {
					calculateDimensions();
				}
			} else {
				calculateDimensions();
			}

			// Parse the landscape page position defined on the .plist
			if (appManager.getInstalledBook().getPagePos() != null) {
				// PagePos is expected as "{x,y}": the braces are stripped and the text is split on
				// the comma, so a value without a comma makes values[1] throw out of onCreate.
				String rawPoints = appManager.getInstalledBook().getPagePos()
						.replace("{", "").replace("}", "");
				String[] values = rawPoints.split(",");
				Integer.parseInt(values[1]);
			}

			setContentView(R.layout.activity_curl);

			// Instantiate views
			curlView = (CurlView) findViewById(R.id.curl);
			hotspotView = (HotspotView) findViewById(R.id.hotspotView);

			// Get Screen Dimensions
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
			screenWidth = displayMetrics.widthPixels;

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// We are on portrait, so first read the position from the plist
				final int leftMargin;
				if (appManager.getInstalledBook().getPagePosPortrait() != null) {
					String rawPoints = appManager.getInstalledBook().getPagePosPortrait()
							.replace("{", "").replace("}", "");
					String[] values = rawPoints.split(",");
					// The x value, or the default 56, is in the 1424-wide image units that the
					// layout runnable below scales to screen pixels.
					leftMargin = Integer.parseInt(values[0]);
					Integer.parseInt(values[1]);
				} else {
					leftMargin = 56;
				}

				// When the views finish loading it's a good time to set the
				// book centered
				curlView.post(new Runnable() {

					// Posted to the curl view's queue, so it runs after onCreate has returned; by
					// then pageImageView and currentPageIndex have been assigned further down.
					@Override
					public void run() {
						
						// Temporary 2500x1500 layout, replaced below

						RelativeLayout.LayoutParams curLayoutParams = new RelativeLayout.LayoutParams(
								2500, 1500);
						// Temporary 2500x1500 layout for both views; the sized parameters computed
						// below replace it in the same run.
						curLayoutParams.rightMargin = 4000;
						curlView.setLayoutParams(curLayoutParams);

						RelativeLayout.LayoutParams hotspotParams = new RelativeLayout.LayoutParams(
								2500, 1500);
						hotspotParams.rightMargin = 4000;
						hotspotView.setLayoutParams(hotspotParams);

						// Initial layout positions/scales for pageImageView
						// imageView
						pageImageView.animate().x(screenWidth / 2);

						int width = screenWidth;
						// The width is scaled to roughly twice the screen; e.g. screenWidth 800
						// gives 1600*1024/1424 = 1150, then newOffScreenWidth = 1150*1424/1024 =
						// 1599.
						width = (width * 2) * 1024 / 1424;

						int w = 1424;
						int h = 1024;

						int newOffScreenWidth = (width * w) / h;
						int newOffScreenHeight = (width * bookImageHeight) / h;

						// Width of a single page
						int pageWidth = (bookImageWidth * newOffScreenWidth) / w;

						// Doubles the frame to match the doubled width used for the page sizes.
						pageImageView.setScaleX(2);
						pageImageView.setScaleY(2);

						int spine = (int) dpToPx(3, getBaseContext());
						// Stored in statics so the values stay available after this runnable; e.g.
						// pageWidth 799 plus a 3dp spine of 6px at densityDpi 320 gives 805.
						centerOffset = pageWidth + spine;
						bookHeight = newOffScreenHeight;

						// Two pages plus 6dp, twice the 3dp spine used in centerOffset.
						int moverWidth = pageWidth + pageWidth
								+ (int) dpToPx(6, getBaseContext());

						RelativeLayout.LayoutParams curlLayoutParams = new RelativeLayout.LayoutParams(
								moverWidth, newOffScreenHeight);
						// Converts the plist margin to screen pixels; e.g. 56 with
						// newOffScreenWidth 1599 gives 1599*56/1424 = 62.
						curlLayoutParams.leftMargin = newOffScreenWidth * leftMargin / w;
						curlLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						curlLayoutParams.rightMargin = 4000;
						curlView.setLayoutParams(curlLayoutParams);

						RelativeLayout.LayoutParams hotspotLayoutParams = new RelativeLayout.LayoutParams(
								moverWidth, newOffScreenHeight);
						// The hotspot view copies the curl view's size and margin so hotspot
						// outlines line up with the pages.
						hotspotLayoutParams.leftMargin = curlLayoutParams.leftMargin;
						hotspotLayoutParams
								.addRule(RelativeLayout.CENTER_VERTICAL);
						hotspotLayoutParams.rightMargin = 4000;
						hotspotView.setLayoutParams(hotspotLayoutParams);

						// Index 2 gets an extra shift to the left one second after layout.
						if (currentPageIndex == 2) {
							Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									shiftBookLeft();
								}
							}, 1000);
						}
					}
				});
			} else {

				// When the views finish loading it's a good time to set the
				// book centered
				curlView.post(new Runnable() {

					@Override
					public void run() {

						int width = screenHeight;
						// Landscape sizes from the screen height; e.g. screenHeight 768 gives
						// width 1024, and a 712x1024 page then scales to 512x768.
						width = width * 1024 / 768;

						int w = 1424;
						int h = 1024;

						int scaledOffScreenWidth = (width * bookImageWidth)
								/ w;
						int scaledOffScreenHeight = (screenHeight * bookImageHeight)
								/ h;

						// The height ratio; with the 512x768 page on a 1280x768 screen it is
						// 768/768 = 1, and the width ratio on the next line is 1280/1024 = 1.25.
						float scaleX = (float) screenHeight / scaledOffScreenHeight;

						float scaleY = (float) screenWidth / (scaledOffScreenWidth * 2);

						float scale;
						// Takes the smaller ratio so both pages fit in both directions, then
						// leaves a 10% margin; the example above gives scale 0.9.
						if (scaleX > scaleY) {
							scale = scaleY * 0.9f;
						} else {
							scale = scaleX * 0.9f;
						}
						
						RelativeLayout.LayoutParams layoutParams;

						// With scale 0.9: scaledPageWidth = 460 plus 5dp, and scaledPageHeight =
						// (int)(768*0.98*0.9) = 677.
						scaledPageWidth = ((int) (scaledOffScreenWidth * scale) + (int) dpToPx(5, getBaseContext()));
						scaledPageHeight = (int) (scaledOffScreenHeight * 0.98f * scale);

						// The curl view spans two scaled pages plus 10dp and is centered on both
						// axes; in the example it is 921 plus 10dp wide and 676 high.
						layoutParams = new RelativeLayout.LayoutParams(
								(int) ((scaledOffScreenWidth * 2) * scale) + (int) dpToPx(10, getBaseContext()),
								(int) ((int) (scaledOffScreenHeight * 0.98f) * scale));


						layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						curlView.setLayoutParams(layoutParams);

						// Same size and centering for the hotspot view, so its coordinates match
						// the curl view.
						layoutParams = new RelativeLayout.LayoutParams(
								(int) ((scaledOffScreenWidth * 2) * scale) + (int) dpToPx(10, getBaseContext()),
								(int) ((int) (scaledOffScreenHeight * 0.98f) * scale));

						layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
						hotspotView.setLayoutParams(layoutParams);
					}
				});
			}
			// Retrieve the last saved page index
			currentPageIndex = appManager.getSettingsStore().getPageIndex(
					appManager.getInstalledBook().getName());
			// After a configuration change, the index from onRetainNonConfigurationInstance
			// overrides the stored one.
			if (getLastNonConfigurationInstance() != null) {
				currentPageIndex = (Integer) getLastNonConfigurationInstance();
			}

			pageImageView = (ImageView) findViewById(R.id.imageView1);
			woodFrameView = (ImageView) findViewById(R.id.woodframe);
			Drawable pageImage;

			try {

				FileInputStream frame;
				// The frame image is picked by orientation from the download folder; an
				// IOException is printed, and the view then keeps whatever drawable the layout
				// gave it.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					// Portrait
					frame = new FileInputStream(new File(appManager.getDownloadPath()
									+ "/" + appManager.getContentPath() + "_book_frame_portrait.jpg"));
				} else {
					// Landscape
					frame = new FileInputStream(new File(appManager.getDownloadPath()
									+ "/" + appManager.getContentPath() + "_book_frame_landscape.jpg"));
				}
				pageImage = Drawable.createFromStream(frame, null);
				frame.close();
				pageImageView.setImageDrawable(pageImage);

			} catch (IOException e) {
				e.printStackTrace();
			}

			// Get frame Location
			frameX = (int) pageImageView.getX();
			frameY = (int) pageImageView.getY();

			curlView.setActivity(this);
			curlView.setPageProvider(new PageProviderAdapter(this));
			curlView.setSizeChangedObserver(new SizeChangedListener(this));
			// The index is set after the page provider, so the curl view opens at the saved page.
			curlView.setCurrentIndex(currentPageIndex);
			curlView.setAllowLastPageCurl(true);
			curlView.setBackgroundColor(Color.WHITE);


			// Instantiate animation used to fade in after loading
			Animation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
			fadeInAnimation.setInterpolator(new AccelerateInterpolator());
			fadeInAnimation.setDuration(1000);
			// The curl view fades in from transparent over one second.
			curlView.setAnimation(fadeInAnimation);

			// Initialize Buttons
			editButton = (ImageButton) findViewById(R.id.editButton);
			helpButton = (ImageButton) findViewById(R.id.helpButton);
			controlsButton = (ImageButton) findViewById(R.id.controlsButton);
			closeButton = (ImageButton) findViewById(R.id.closeButton);

			// Only the edit button stays visible; toggleEdit shows the others in edit mode.
			helpButton.setVisibility(View.GONE);
			controlsButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			helpButton.setVisibility(View.GONE);

			// The hotspot overlay is hidden until edit mode is entered.
			hotspotView.setVisibility(View.GONE);

			hotspotView.setCurlView(curlView);

			final Handler handler = new Handler();
			// Posted to the main thread, so the frame animation is set up on the UI thread one
			// second after creation.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					fadeOutWoodFrame();

				}
			}, 1000);

			// Play opening sound
			Timer timer = new Timer();
			// Runs on the Timer's own thread two seconds after creation; cancelling the timer
			// inside the task ends that thread after its single run.
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					AssetManager am = getAssets();
					AssetFileDescriptor afd = null;
					try {
						afd = am.openFd("Sounds/ui_success.mp3");
					} catch (IOException e) {
						e.printStackTrace();
					}
					SoundEffectPlayer sound = new SoundEffectPlayer(
							getBaseContext(), afd);
					sound.playIfNotSilent();
					// Its one task run, the timer's thread ends
					timer.cancel();
				}
			}, 2000);
		}

	}

	// Convert from DP to Pixel
	public static float dpToPx(float dp, Context context) {
		// Scales by densityDpi over 160; e.g. at 480 dpi, 5dp becomes 15px.
		return dp
				* (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

	/**
	 * Fade out the wooden book cover
	 */
	final void fadeOutWoodFrame() {

		// Three-second fade; a view animation does not change visibility once it finishes, so the
		// end listener sets GONE to keep the frame hidden.
		Animation fadeOut = new AlphaAnimation(1f, 0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(3000);

		woodFrameView.setAnimation(fadeOut);
		
		fadeOut.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				woodFrameView.setVisibility(View.GONE);
			}
		});
	}

	// Curl View Listeners
	@Override
	public void onPause() {
		super.onPause();
		// Pause and resume are forwarded to the curl view along with the activity lifecycle.
		curlView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		curlView.onResume();
		// If edit mode is still on after resuming, the hotspots are initialized again.
		if (curlView.isEditMode()) {
			hotspotView.initialize();
		}

	}

	// Back button listener
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The reader cleans up first, then super still handles the key, so the default back
		// behavior follows.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitReader();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();

		// Leaving via the home action does the same audio reset and page clearing as exitReader
		// and also leaves edit mode, but it does not finish the activity, play a sound or clear
		// the offline flag.
		int max = appManager.getReaderPages().size();

		for (int i = 0; i < max; i++) {
			appManager.getReaderPages().get(i).getAudio().reset();
		}

		appManager.getReaderPages().clear();
		appManager.setReaderOpen(false);
		helpButton.setVisibility(View.GONE);
		controlsButton.setVisibility(View.GONE);
		closeButton.setVisibility(View.GONE);
		curlView.setEditMode(false);
		hotspotView.setAnimating(false);
		hotspotView.hideHotspots();
		hotspotView.setVisibility(View.GONE);
	}

	// Current Page index
	@Override
	public Object onRetainNonConfigurationInstance() {
		// onCreate reads this value back through getLastNonConfigurationInstance.
		return curlView.getCurrentIndex();
	}

	// Click the BUTTON_EDIT
	public void toggleEdit(View view) {
		Analytics.trackEvent("Book Reader Edit Button", "Tap",
				"Edit button tapped");
		// Do nothing while animating
		if (curlView.animating)
			return;

		// Taps are ignored while the curl view is animating; otherwise the edit sound plays
		// whether edit mode is turning on or off.
		AssetManager am = getAssets();
		AssetFileDescriptor afd = null;
		try {
			afd = am.openFd("Sounds/ui_edit_mode.mp3");
		} catch (IOException e) {
			e.printStackTrace();
		}
		SoundEffectPlayer sound = new SoundEffectPlayer(getBaseContext(),
				afd);
		sound.playIfNotSilent();

		ImageButton button = (ImageButton) view;

		// Leaving edit mode hides the three extra buttons and the overlay and stops hotspot
		// animation; entering shows them and initializes hotspots.
		if (curlView.isEditMode()) {
			helpButton.setVisibility(View.GONE);
			controlsButton.setVisibility(View.GONE);
			closeButton.setVisibility(View.GONE);
			curlView.setEditMode(false);
			hotspotView.setAnimating(false);
			hotspotView.hideHotspots();
			hotspotView.setVisibility(View.GONE);

		} else {
			helpButton.setVisibility(View.VISIBLE);

			curlView.setEditMode(true);

			helpButton.setVisibility(View.VISIBLE);
			controlsButton.setVisibility(View.VISIBLE);
			closeButton.setVisibility(View.VISIBLE);
			hotspotView.setVisibility(View.VISIBLE);
			hotspotView.initialize();
			// When the book is shifted, the overlay is placed with the same formula as in
			// shiftBookLeft; the 1ms duration makes the move effectively instant.
			if (!isCentered) {
				int width = bookImageWidth * pageImageView.getWidth() / 1424;
				width = width * 4;
				hotspotView.animate().x(-(width / 2)).setDuration(1).start();
			} else {
				hotspotView.animate().x(curlView.getX()).setDuration(1).start();
			}
		}

	}

	// Click on the BUTTON_HELP
	public void showHelp(View view) {
		Analytics.trackEvent("Book Reader Help Button", "Tap",
				"Help button tapped");
		// Opens the tutorial video, passing the file name in the EXTRA_VIDEO extra.
		Intent i = new Intent(getApplicationContext(), VideoActivity.class);
		i.putExtra("EXTRA_VIDEO", "happy_tutorial.mp4");
		startActivityForResult(i, 0);
	}

	// Click The BUTTON_RESET
	public void loadControls(View view) {
		Analytics.trackEvent("Book Reader Reset Button", "Tap",
				"Reset button tapped");
		
		// A non-cancelable confirmation; Yes runs resetBook, and No only closes the dialog.
		MessageDialog alertDialogBuilder = new MessageDialog (this, "Happy Readers", "Are you sure you want to load the original version of this book? This operation will delete all your recordings.");

		// set dialog message
		alertDialogBuilder
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Reset the book
						resetBook();
						
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// If this button is clicked, just close
						// the dialog box and do nothing
						dialog.cancel();
					}
				});

		// show alert dialog
		alertDialogBuilder.show();
	};

	/**
	 * Kill The Reader
	 */
	private void exitReader() {
		// Each reader page's audio is reset before the list is cleared, because clearing first
		// would leave nothing to reset.
		int max = appManager.getReaderPages().size();
		for (int i = 0; i < max; i++) {
			appManager.getReaderPages().get(i).getAudio().reset();
		}

		appManager.getReaderPages().clear();

		appManager.setReaderOpen(false);
		appManager.setOffline(false);

		AssetManager am = getAssets();
		AssetFileDescriptor afd = null;
		try {
			afd = am.openFd("Sounds/ui_back_to_menu.mp3");
		} catch (IOException e) {
			e.printStackTrace();
		}
		SoundEffectPlayer sound = new SoundEffectPlayer(getBaseContext(),
				afd);
		sound.playIfNotSilent();
	}

	// Click on the BUTTON_CLOSE
	public void closeBook(View view) {
		Analytics.trackEvent("Book Reader Close Button", "Tap",
				"Close button tapped");
		exitReader();
		finish();
	}

	/**
	 * Reload the original book information from the plist
	 */
	final void resetBook() {
		
		// The non-cancelable dialog blocks the reader while the plist is parsed off the UI thread.
		resetDialog = new LoadingDialog (this,"MeBooks","Resetting Book...");
		resetDialog.setCancelable(false);
		resetDialog.show();
		
		
		new Thread(new Runnable() {
			public void run() {
				// Load plist information
				File file;
				file = new File(appManager.getDownloadPath()
								+ appManager.getContentPath()
								+ ".plist");

				BookInstalled book = new BookInstalled();
				try {
					// The book is rebuilt from the plist's Title, PageLandscapePos,
					// PagePortraitPos and Hotspots entries.
					Map<String, Object> plist = PlistReader
							.parse(file);

					// Read plist file
					book.setName((String) plist.get("Title"));
					book.setPages(new ArrayList<Page>());
					book.setPagePos((String) plist.get("PageLandscapePos"));
					book.setPagePosPortrait((String) plist
							.get("PagePortraitPos"));

					Object[] hotspotEntries = ((ArrayList<Object>) plist
							.get("Hotspots")).toArray();

					// Each Hotspots entry becomes one hotspot whose Points are "{x,y}" strings;
					// entries are grouped by PageIndex, so indices 3, 3, 5 give page 3 with two
					// hotspots and page 5 with one.
					for (int i = 0; i < hotspotEntries.length; i++) {
						Page page = new Page();

						HashMap<String, Object> pageValues = (HashMap<String, Object>) (hotspotEntries[i]);

						Hotspot hotspot = new Hotspot();

						Object pointEntries[] = ((ArrayList<Object>) pageValues
								.get("Points")).toArray();
						ArrayList<Points> hotspotPoints = new ArrayList<Points>();
						for (int j = 0; j < pointEntries.length; j++) {
							String dataPrev = (String) pointEntries[j];
							String data = dataPrev.replace("{", "").replace(
									"}", "");
							String[] pointValues = data.split(",");
							// Store values
							Points points = new Points();
							points.setX(Float.parseFloat(pointValues[0]));
							points.setY(Float.parseFloat(pointValues[1]));
							hotspotPoints.add(points);
						}
						hotspot.setPoints(hotspotPoints);

						// Get hotspot info
						int id = (Integer) (pageValues.get("PageIndex"));
						String pageName = (String) pageValues.get("Page");
						String audioFile = (String) pageValues
								.get("PrerecordingFilename");
						hotspot.setAudioFile(audioFile);

						page.setId(id);
						page.setName(pageName);

						// If the page already exists, add the hotspot to it
						boolean added = false;
						if (book.getPages() != null
								&& book.getPages().size() > 0) {
							for (Page existing : book.getPages()) {
								// If page exists, just add the hotspot
								if (existing.getId() == page.getId() && existing.getHotspots()!=null) {
									existing.getHotspots().add(hotspot);
									added = true;
									break;
								}
							}
						}
						// If the page wasn't added, create a new one
						if (!added) {
							ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
							hotspots.add(hotspot);
							page.setHotspots(hotspots);
							book.getPages().add(page);
						}
					}

					// Fill in the pages that have no hotspots
					// Sort pages
					Collections.sort(book.getPages());
					int size = book.getPages().size();
					// After sorting, the last page's id is used as maxId, and the first page's
					// name supplies the file-name pattern.
					int maxId = book.getPages().get(size - 1).getId();

					String nameParts[] = book.getPages().get(0).getName()
							.split("\\.");

					// This loop adds pages that have no hotspots. With pages sorted as ids 2 and
					// 5: i=0 adds 0 and 1; i=1 adds 3 and 4, since j must exceed last=2. The
					// remaining passes read the appended pages and add nothing, leaving ids 0 to
					// 5.
					for (int i = 0, last = 0; i < maxId; i++) {
						int nextId = book.getPages().get(i).getId();
						for (int j = i; j <= nextId - 1; j++) {
							if (i == 0 || j > last) {
								// The last two characters of the base name are dropped and
								// replaced by the number; e.g. "book_02.jpg" gives the prefix
								// "book_", so page 3 becomes "book_03.jpg".
								String prefix = nameParts[0].substring(0,
										nameParts[0].length() - 2);
								String path;

								// Numbers below 10 get a leading zero
								if (j < 10) {
									path = prefix + "0" + j + "."
											+ nameParts[1];
								} else {
									path = prefix + j + "."
											+ nameParts[1];
								}

								Page page = new Page();
								ArrayList<Points> points = new ArrayList<Points>();
								ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();
								Hotspot hotspot = new Hotspot();
								Points point = new Points();
								points.add(point);
								hotspots.add(hotspot);

								hotspot.setPoints(points);
								page.setHotspots(hotspots);

								page.setId(j);
								page.setName(path);

								book.getPages().add(page);
							}
						}
						last = nextId;
					}

					// The extra page has id -1 and the name ending "00", e.g. "book_00.jpg"; the
					// list is then sorted again.
					String path = nameParts[0].substring(0,
							nameParts[0].length() - 2);
					path = path + "00." + nameParts[1];

					// Add the last page
					Page page = new Page();
					page.setId(-1);
					page.setName(path);
					book.getPages().add(page);
					Collections.sort(book.getPages());
					// Replaces the shared book from this worker thread; the service started next
					// writes it to disk.
					appManager.setInstalledBook(book);

					// Write the plist file on disk
					Intent intent = new Intent(CurlActivity.this,
							WriteToDiskIntent.class);
					startService(intent);

					// Reset the Hotspot view because the PageID's no longer
					// match the actual IDs in the
					// database.
					runOnUiThread(new Runnable() {
						public void run() {
							if (curlView.isEditMode())
								hotspotView.initialize();
						};
					});

					// The dialog is dismissed on success, and after a PlistException or IOException.
					resetDialog.dismiss();
				} catch (PlistException e) {
					// If parsing or reading fails, setInstalledBook has not run, so the installed
					// book stays as it was and only the dialog is dismissed.
					e.printStackTrace();
					resetDialog.dismiss();
				} catch (IOException e) {
					e.printStackTrace();
					resetDialog.dismiss();
				}

			}
		}).start();
	}
}
