/*
 * Collects an email, a password and a mail-subscription choice, and passes them with a ParseUser
 * and this fragment to BookGateway.signUp. The click handler set in onCreateView checks both
 * fields, hides the keyboard and shows a loading state before that call. Two public methods end
 * that state. finishAccountCreation sets ShopActivity.showMyBooksOnResume and finishes the host
 * activity, and showSignUpError restores the idle button and shows the error in a MessageDialog.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.mellavia.shop.customViewClasses.MessageDialog;
import com.mellavia.shop.main.BookGateway;
import com.mellavia.shop.main.ShopActivity;
import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;
import com.parse.ParseAnonymousUtils;
import com.parse.ParseUser;

public class CreateAccountFragment extends Fragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.trackScreen("Shop create account");
	}
	EditText emailInput;
	EditText passwordInput;
	CheckBox subscribeCheckBox;
	Button createButton;
	ProgressBar progressBar;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.create_account, container, false);

		emailInput = (EditText) rootView.findViewById(R.id.txt_email);
		passwordInput = (EditText) rootView.findViewById(R.id.txt_pass);
		subscribeCheckBox = (CheckBox) rootView.findViewById(R.id.checkBox_mail_suscrip);
		progressBar = (ProgressBar) rootView.findViewById(R.id.pb);
		
		createButton = (Button) rootView.findViewById(R.id.create_button);
		createButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Both fields must be non-empty. isEmpty does not trim, so spaces count, and a
				// failed check leaves the screen unchanged with no message.
				if(!emailInput.getText().toString().isEmpty() && !passwordInput.getText().toString().isEmpty()){
					//Hide keyboards
					InputMethodManager keyboard = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					keyboard.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
					keyboard.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
					
					//Show Loading
					createButton.setText("Signing up...");
					progressBar.setVisibility(View.VISIBLE);
					
					//Create user
					ParseUser user =	ParseUser.getCurrentUser();
					// An existing current user, anonymous or not, is passed on unchanged; only
					// when there is none is a new, unsaved ParseUser made.
					if (user!=null){
							if (ParseAnonymousUtils.isLinked(user)){
							//Sign up with login
						}
					}else{
						user = new ParseUser();
					}
					
					//Get bookgateway instance
					BookGateway bookGateway = BookGateway.getInstance(getActivity());
					//Sign up user
					bookGateway.signUp(CreateAccountFragment.this, user,emailInput.getText().toString(), passwordInput.getText().toString(),
							subscribeCheckBox.isChecked());
						
				}
			}
		});

		return rootView;
	}

	public void finishAccountCreation(){
		try{
			// The flag is set before finish so it is already in place when the activity ends. Any
			// exception, including from a null activity once the fragment is detached, is caught
			// and ignored, which leaves the flag set.
			ShopActivity.showMyBooksOnResume = true;
			getActivity().finish();
		}catch (Exception e){
			
		}
	}
	public void showSignUpError(String errorMessage) {
		createButton.setText("Create account");
		progressBar.setVisibility(View.INVISIBLE);
		
		new MessageDialog(getActivity(), "Sign up failed", errorMessage)
		.setNegativeButton(android.R.string.ok, null)
		.show();
		
	}
}
