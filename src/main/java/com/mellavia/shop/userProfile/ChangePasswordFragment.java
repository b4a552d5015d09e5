/*
 * Sends a password-reset request for the typed email address through Parse and reports the outcome
 * in a dialog. onCreateView keeps the email field, button and progress bar in fields, and
 * onActivityCreated, which runs after it, wires the button. A click with text shows a loading
 * state, hides the keyboard and starts the background request, whose callback shows a message and
 * restores the idle state on either result.
 */
package com.mellavia.shop.userProfile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellavia.shop.customViewClasses.MessageDialog;
import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.RequestPasswordResetCallback;

public class ChangePasswordFragment extends Fragment {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.trackScreen("Shop change password");
	}
	
	TextView emailView;
	Button changeButton;
	ProgressBar progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.change_password, container, false);

		emailView = (TextView) rootView.findViewById(R.id.editText_email);
		changeButton = (Button) rootView.findViewById(R.id.change_button);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
			changeButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// isEmpty does not trim, so a field holding only spaces is sent as is, while
					// an empty field makes the tap do nothing.
					if(!emailView.getText().toString().isEmpty()){
						//show progress bar
						changeButton.setText("Loading...");
						progressBar.setVisibility(View.VISIBLE);
						//Hide keyboards
						InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						keyboard.hideSoftInputFromWindow(emailView.getWindowToken(), 0);
						
						//make request
						ParseUser.requestPasswordResetInBackground(emailView.getText().toString(), new RequestPasswordResetCallback() {
							
							@Override
							public void done(ParseException e) {
								// A null exception means the request succeeded. The message
								// rereads the field at this moment, so text edited while waiting
								// appears instead of the address that was sent.
								if (e == null) {
								  // An email was successfully sent with reset instructions.
								  MessageDialog.showMessage(getActivity(), "Success!", "\nWe just sent an email to "+emailView.getText().toString()+ " to get you back up and running.\n");
								  // Both branches restore the same idle label and hide the bar;
								  // INVISIBLE keeps the bar's space, so the layout does not shift.
								  changeButton.setText("Request password reset");
								  progressBar.setVisibility(View.INVISIBLE);
								} else {
								  // Something went wrong.
								  MessageDialog.showMessage(getActivity(), "Password reset failed!", "Something went wrong.");
								  changeButton.setText("Request password reset");
								  progressBar.setVisibility(View.INVISIBLE);
								}
							}
						});
							
					}
				}
				
			});
	}
	
}
