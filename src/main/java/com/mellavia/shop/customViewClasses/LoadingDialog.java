/*
 * Shows a progress dialog that neither back press nor an outside tap can dismiss, using a custom
 * layout whose title and message views get the strings kept at construction.
 */
package com.mellavia.shop.customViewClasses;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.milero.happystudio.R;

/**
 * Non-cancelable loading dialog with a title and a message
 */
public class LoadingDialog extends ProgressDialog {

	String title;
	String message;
	
	public LoadingDialog(Context context, String title, String message) {
		super(context);
		this.title = title;
		this.message = message;
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The views exist only after this call, so the text is set here rather than in the
		// constructor.
		setContentView(R.layout.progressdialog_simple);
		
		((TextView)findViewById(R.id.title)).setText(title);
		((TextView)findViewById(R.id.message)).setText(message);
	}
}
