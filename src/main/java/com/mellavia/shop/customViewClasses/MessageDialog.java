package com.mellavia.shop.customViewClasses;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.milero.happystudio.R;

/**
 * @see Use MessageDialog.showMessage( context, title, message) to display a dialog
 */
public class MessageDialog extends AlertDialog.Builder {

	/**
	 * Constructor for MessageDialog
	 * @param context context where the Alert will be displayed
	 * @param title title to display
	 * @param message message to display
	 */
	public MessageDialog(Context context, String title, String message) {
		// The context is wrapped in the app theme so the dialog is styled consistently wherever it
		// is shown.
		super( new ContextThemeWrapper( context, R.style.AppBaseTheme ) );
		
		LayoutInflater inflater = ( (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE ));
		// The layout must contain a title TextView and a message view of type
		// MeBooksRegularTextView, or the casts fail.
		View v = inflater.inflate( R.layout.me_books_dialog, null );
		
		((TextView)v.findViewById(R.id.title)).setText(title);
		((MeBooksRegularTextView)v.findViewById(R.id.message)).setText(message);
		
		setView(v);
	}
	
	/**
	 * displays a MessageDialog with the specified message in OK mode
	 * @param context anything that extends context 
	 * @param title title to be displayed
	 * @param message message to be displayed
	 */
	public static void showMessage( Context context, String title, String message ){
		// Any failure while building or showing, such as a finishing activity, is logged and the
		// dialog is skipped.
		try{
			new MessageDialog( context, title, message )
				.setNegativeButton( android.R.string.ok, null )
				.show();
		} catch (Exception e){
			Log.e("MeBooksDialog","Error showing dialog");
		}
	}
	
}
