/*
 * Sends one form-encoded POST to the mailing-list URL from resources on the AsyncTask background
 * thread, subscribing the given email. AppManager's usesPrimaryMailingList picks the list id, and
 * the remaining fields turn off double opt-in, updating of existing entries, interest replacement
 * and welcome mail. The response is only logged, and protocol and I/O errors are printed and
 * swallowed, so nothing reports back to the caller.
 */
package com.mellavia.shop.main;

import android.os.AsyncTask;
import android.util.Log;

import com.milero.happystudio.R;
import com.milero.mebooks.AppManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

class MailchimpSubscribeTask extends AsyncTask<Void, Void, Void>
{
	final BookGateway gateway;
	String email;
	
	public MailchimpSubscribeTask(BookGateway gateway, String email)
	{
		this.gateway = gateway;
		this.email = email;
	}
	
    @Override
    protected Void doInBackground(Void... params) 
    {
    	
		HttpClient httpclient = new DefaultHttpClient();
		// Resolved through the gateway's application context.
		HttpPost httppost = new HttpPost(gateway.context.getString(R.string.mailing_list_url));
		  
		// The initial capacity of 8 matches the eight pairs added below.
		List<NameValuePair> parameters = new ArrayList<NameValuePair>(8);
		parameters.add(new BasicNameValuePair("apikey", "YOUR_MAILCHIMP_API_KEY"));
          	
		// choose what list to use for MailChimp
		if (AppManager.getInstance().usesPrimaryMailingList())
		{
			parameters.add(new BasicNameValuePair("id", "YOUR_MAILCHIMP_LIST_ID"));
		}
		else
		{
			parameters.add(new BasicNameValuePair("id", "YOUR_MAILCHIMP_ALTERNATE_LIST_ID"));
		}
          
		parameters.add(new BasicNameValuePair("email_address", email));
		parameters.add(new BasicNameValuePair("email_type", "html"));
		parameters.add(new BasicNameValuePair("double_optin", "false"));
		parameters.add(new BasicNameValuePair("update_existing", "false"));
		parameters.add(new BasicNameValuePair("replace_interests", "false"));
		parameters.add(new BasicNameValuePair("send_welcome", "false"));
		
		// Add the parameters
		try 
		{
			httppost.setEntity(new UrlEncodedFormEntity(parameters));
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}
		
		// Execute HTTP Post Request
		try 
		{
			HttpResponse response = httpclient.execute(httppost);
			Log.d("Http Response:", response.toString());
		} 
		catch (ClientProtocolException e) 
		{
			e.printStackTrace();
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Reached after success or after a caught exception, and releases the client's
		// connections.
		httpclient.getConnectionManager().shutdown();
		
        return null;
    }
}
