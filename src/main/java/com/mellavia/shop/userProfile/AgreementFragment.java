/*
 * Shows the app's terms to the user as styled text and, when the agree button is tapped, swaps
 * this screen for CreateAccountFragment. A caller may first pass a login state through
 * setLoginState. onCreate records the screen view, and onCreateView inflates the layout and keeps
 * the relativeLayout1 view in a field. onActivityCreated then uses the login state to decide
 * whether to hide that view, converts agreementHtml into the text view and wires the button. The
 * swap is a fragment transaction that replaces whatever sits in the content_account container and
 * pushes this screen onto the back stack, so Back returns here and the view-building methods run
 * again.
 */
package com.mellavia.shop.userProfile;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milero.happystudio.R;
import com.milero.mebooks.Analytics;

/**
 * Holds no state that survives re-creation by the system: agreementHtml is fixed, and loginState
 * and layout are plain fields that are never written to or read from a Bundle. A fragment rebuilt
 * by the framework therefore starts with loginState null and the layout shown. Because the
 * agreement is a single compile-time constant, it is stored once in the class file. It must stay
 * within the 65535-byte limit the class file format sets for one constant string in modified
 * UTF-8. Much longer text would have to be split into non-constant pieces or loaded from
 * resources.
 */
public class AgreementFragment extends Fragment{
	
	/**
	 * The text is one HTML string built only from literals, so the + joins happen at compile time
	 * and cost nothing at run time. It is rendered with Html.fromHtml, which knows a limited tag
	 * set: p, b and sup are styled, unknown tags are dropped but their text is kept, and &nbsp;
	 * becomes a non-breaking space. New markup should be checked on a device before relying on it.
	 * Clause numbers inside the text are typed by hand, so adding or removing a clause means
	 * renumbering the later clauses and cross-references such as the one in 7.3.
	 */
	String agreementHtml = "<p>This document sets out the terms and conditions<b></b>(<b>terms</b>) on which Storyleaf Co. (registration No. <span>01234567</span>) having its registered office at 5<span><sup>TH</sup></span> Floor, 10 Sample Road, London EX1 1AA (<b>we, us or our</b>) provides you (<b>you or your</b>) with access to the Storyleaf app.</p>"+
	"<p>Please read these terms very carefully. you acknowledge and agree that by tapping on Agree, you signify that you have read, understood, and agree to be bound by these terms. If you do not accept these terms, you will not be able to use the Storyleaf app.</p>"+
	"<p><b>1. Definitions</b></p><p><b>App </b>means the object code form of the Storyleaf mobile application(s), available for download through the Apple, Windows, Google Play and Amazon app stores.</p><p><b>Free Content</b>"+
	" means the e-books available in the App free of charge.</p><p><b>Paid-for Content</b> means the e-books available in the App for which you are required to pay to download.</p>"+
	"<p><b>Service </b>means the App, and use of the Service means use of the App.</p><p><b>2. Information about Storyleaf</b></p>"+
	"<p><b>2.1</b> The Storyleaf App is owned and managed by Storyleaf Co. (<b>Storyleaf</b>). All information supplied through the Service is managed by Storyleaf Co..</p>"+
	"<p><b>2.2</b> Storyleaf Co. can be contacted by writing to c/o Ledgerline Partners, 5<span><sup>th</sup></span> Floor, 10 Sample Road, London EX1 1AA.</p>"+
	"<p><b>2.3</b> By using the Service, you warrant that:</p><p>2.3.1 you are legally capable of entering into binding contracts;and</p><p>2.3.2 you are 18 years old or above.</p>"+
	"<p><b>3. Use of the Service</b></p><p><b>3.1</b> Subject to these Terms, we hereby grant to you a non-exclusive, non-transferable, terminable licence to download, install and use the App on your mobile device. This licence is"+
	" in respect of your use of the Service for your own personal, non-commercial purposes only.</p><p><b>3.2&nbsp;</b><span><b></b></span>Except as expressly permitted in these Terms, you shall not, and shall not permit others to (i) modify, translate, create derivative copies of or copy the App, in whole or in part;"+
	"(ii) reverse engineer, decompile, disassemble or otherwise reduce the object code of the App to source code form;(iii) distribute, sub-licence, assign, share, timeshare, sell, rent, lease, grant a security interest in,"+
	" use for service bureau purposes, or otherwise transfer the App or your right to use the App;(iv) remove or modify any copyright, trademark, or other proprietary notices belonging to us or our licensors contained within the App;"+
	"or (v) use the App in any manner not expressly authorised by these Terms.</p><p><b>3.3 </b>We will use our reasonable endeavours to make the Service available to you at all times, but we cannot guarantee that the Service will be uninterrupted or fault free.</p>"+
	"<p><b>3.4</b> We reserve the right to make changes to the Service or part thereof from time to time including without limitation, the removal, modification and/or variation of any elements, features and functionalities of the Service.</p>"+
	"<p><b>3.5</b> Without prejudice to our other rights and remedies, we reserve the right to temporarily or permanently suspend or disable your access to the Service at any time without notice to you in the event you breach any of the provisions herein.</p>"+
	"<p><b>3.6</b> In the event that we, in our sole discretion, consider that you are making any illegal and/or unauthorised use of the Service, and/or your use of the Service is in breach of these Terms, we reserve the right to take any action that we deem necessary,"+
	" including terminating without notice your use of the Service and, in the case of illegal use, instigating legal proceedings.</p><p><b>4. Content within the App and Registration</b></p><p><b>4.1 </b>Use of the App is provided free of charge.</p>"+
	"<p><b>4.2</b> You may access additional Free Content by registering with us and setting up an account. By registering with us, you consent to us conducting verification and security procedures in respect of the information provided by you during the registration process.</p>"+
	"<p><b>4.3</b> Where you register with us, you hereby warrant that the information provided by you to us is true, accurate and correct. You further warrant that you shall promptly notify us in the event of any changes to such information provided.</p>"+
	"<p><b>4.4</b> You shall keep any login details and/or password confidential and secure. Without prejudice to our rights and remedies, we reserve the right to promptly disable your login details and suspend access to the App in the event we have any reason to believe that you have breached any of the provisions set out herein.</p>"+
	"<p><b>4.5 </b>You may purchase Paid-for Content, by pressing the relevant icon in the App. To proceed with the download, you will need to indicate your intention to proceed by pressing Confirm in-app purchase.</p>"+
	"<p><b>4.6 </b>You acknowledge and agree that, by pressing Confirm in-app purchase:</p><p>4.6.1 the content will be downloaded to your mobile device;and</p><p>4.6.2 the price indicated for the particular download shall be deducted from your account with the app store from which you downloaded the App.</p>"+
	"<p><b>5. Use of App</b></p><p><b>5.1</b> Where you access the Services through an App, you acknowledge and agree that:</p><p>5.1.1 Storyleaf is in no way linked, connected or affiliated with Apple, Amazon, Google Play, Windows or Android;</p><p>5.1.2 Access to and use of the Service may be limited by your network carrier and will be limited if you are attempting to access the App from outside the United Kingdom;</p>"+
	"<p>5.1.3 You acknowledge you will not be able to access and use certain functionalities of the App unless you have internet access through a GPRS, 3G or Wi-Fi connected mobile device. All traffic charges or access charges incurred due to the use of the App are subject to your agreed terms with your mobile network provider.</p>"+
	"<p>5.1.4 Neither your airtime provider nor any app store or kiosk or kiosk operator (including but not limited to GooglePlay App Store, Apple AppStore, Amazon and Windows Phone Marketplace) shall bear any responsibility or liability whatsoever in relation to sale, distribution, functionality, accessibility, support or performance or non-performance of the App;</p>"+
	"<p>5.1.5 Your airtime provider and any App kiosk or kiosk operator (including but not limited to GooglePlay App Store, Apple AppStore, Amazon and Windows Phone Marketplace) are third party beneficiaries in respect of this clause 5.1 and accordingly have the right to enforce the provisions of this clause 5.1;</p><p>5.1.6 Storyleaf is solely responsible for providing any support and maintenance in respect of the App; and</p>"+
	"<p>5.1.7 you will comply with any applicable third party terms and conditions in your use of the App.</p><p><b>5.2</b> Further, where you access the Services via an App obtained from the Apple AppStore, you acknowledge and agree that:</p>"+
	"<p>5.2.1 You are not located in a country that is subject to a US Government embargo or that has been designated by the US Government as a terrorist supporting country;</p><p>5.2.2 You are not listed on any US Government list of prohibited or restricted parties;</p>"+
	"<p>5.2.3 these Terms are concluded between you and Storyleaf and accordingly Apple is not a party to these Terms;</p><p>5.2.4 Apple has no obligation to provide any maintenance and support services in respect of the App;</p>"+
	"<p>5.2.5 if the App fails to conform to any warranty herein, you may notify Apple following which Apple will refund you the purchase price paid for the App (if any). Apple will have no further liability whatsoever in respect of any such failure;</p>"+
	"<p>5.2.6 Apple has no responsibility to address any claims by you or any third party whatsoever with respect to the App;</p><p>5.2.7 Apple shall not be responsible for any claims made by any third party that the App infringes any third party intellectual property rights;and</p>"+
	"<p>5.2.8 AppStore and Apple are trade marks of Apple Inc.</p><p><b>5.3 </b>Further, where you access the Services via an App obtained from the Windows Phone Marketplace, you acknowledge and agree that you may install and"+
	" use one copy of the App on up a maximum of five mobile devices you personally own or control and which are affiliated with the Windows Live ID associated with your Windows Phone Marketplace account. You may not install or use a copy of the App on a device you do not own or control.</p>"+
	"<p><b>6. Your Obligations</b></p><p><b>6.1 </b>You shall, at all times:</p>"+
	"<p>6.1.1 Comply with all applicable laws, regulations, directives and legislations in your use of the Service;</p><p>6.1.2 Comply with any guidelines provided or reasonable instructions issued by us from time to time in respect of your use of the Service;</p>"+
	"<p>6.1.3 Not do anything likely to impair, interfere with or damage or cause harm or distress to any persons using the Service;</p>"+
	"<p>6.1.4 Not use the Service and/or any knowledge, information, know-how and/or expertise derived from using the Service to commit any criminal act;</p>"+
	"<p>6.1.5 Not use the Service and/or not do anything that shall or be reasonably deemed to infringe any intellectual property rights or other rights of any third parties;</p>"+
	"<p>6.1.6 Ensure your mobile device:</p><p>6.1.6.1 Complies with the minimum specifications required by the app store or kiosk from which you downloaded the App, for your mobile device to install and use all features of the App; and</p>"+
	"<p>6.1.6.2 contains adequate anti-virus protection; and you acknowledge that we will not be liable for any loss or damage caused by a virus or other technologically harmful material that may infect your mobile device due to your use of the App.</p>"+
	"<p><b>7. Term and Termination</b></p><p><b>7.1</b> These Terms will remain in full force and effect while you use the Service.</p>"+
	"<p><b>7.2</b> We may, at any time and for any reason, terminate these Terms with you and deny you access to the Service. In the event of termination of these Terms for any reason, you must not attempt to use the Service.</p>"+
	"<p><b>7.3</b> Sections 3.2, 3.3 and 4 to 11 inclusive shall survive termination of these Terms for any reason, and shall be valid and enforceable against you.</p>"+
	"<p><b>8. Intellectual Property</b></p><p><b>8.1</b> Other than in relation to any links to third party websites, we own or have a licence to use all right,"+
	" title and interest in and to the App, including without limitation all copyright and any other intellectual property rights therein. These Terms shall not be construed to convey title to or ownership of the App or the content contained therein to you."+
	" All rights in and to the App or content not expressly granted to you are reserved by us.</p><p><b>8.2</b> You are granted a non-transferable, non-exclusive, royalty-free, revocable licence to view the content for your personal use only.</p>"+
	"<p><b>8.3</b> You are expressly prohibited from removing, modifying, altering or using any registered or unregistered marks/logos owned by us, and doing anything which may be seen to take unfair advantage of our reputation and goodwill or"+
	" could be considered an infringement of any of the intellectual property rights owned and/or licensed to us, without first obtaining our written permission.</p>"+
	"<p><b>9. Warranties</b></p><p><b>9.1</b> Any content, information or material provided to you as part of the Service is provided on an as is basis for your convenience only. Such content, information and material does not constitute advice or a recommendation and therefore it should not be solely relied on to assist in making or refraining from making a decision, or to assist in deciding on a course of action. To the maximum extent permitted by law, we expressly exclude all representations, warranties, obligations and liabilities in connection with the Service, and any content, information or materials provided therein.</p>"+
	"<p><b>9.2 </b>We provide the App and the content therein for your enjoyment. However, we make no warranties and assume no responsibility for any of the Free Content or Paid-for Content, the quality or content of the same. Where you access any of the Free Content or Paid-for Content, you do so entirely at your own risk.</p>"+
	"<p><b>9.3</b> Links to third party websites and companies may appear on the App. We accept no responsibility for the availability, suitability,"+
	" reliability or content of such third party websites and do not necessarily endorse the views expressed within them.</p><p><b>10. Liability</b></p><p><b>10.1 </b>Use of the App is provided free of charge.</p>"+
	"<p><b>10.2</b> Subject to clauses 9.3 and 9.4, our maximum aggregate liability under, arising from or in connection with these Terms, whether arising in contract, tort (including negligence) or otherwise shall not exceed the lower of 50 or the total paid by you for Paid-for Content in the 12 months preceding any such claim.</p>"+
	"<p><b>10.3</b> We shall not be responsible for any:</p><p>10.3.1 losses, damages, costs and expenses which were not reasonably foreseeable to be incurred by you and could not have been reasonably foreseeable by you or us on entering these Terms;or</p>"+
	"<p>10.3.2 loss of profits, contracts or business, loss of an anticipated outcome or anticipated savings.</p><p><b>10.4</b> We accept and do not limit our liability to you for the following categories:</p>"+
	"<p>10.4.1 death or personal injury;</p><p>10.4.2 negligent misrepresentation, fraud or fraudulent misrepresentation;</p>"+
	"<p>10.4.3 any breach of the obligations implied by section 12 of the Sale of Goods Act 1979 or section 2 of the Supply of Goods and Services Act 1982.</p><p><b>11. Data Protection and Privacy</b></p><p><b>11.1</b> We are committed to protecting (i) your privacy;and (ii) the confidentiality of the information provided by you using the App. For the purposes of the Data Protection Act 1988, the data controller is Storyleaf Co. c/o Ledgerline Partners, 5<span><sup>th</sup></span> Floor, 10 Sample Road, London EX1 1AA.</p>"+
	"<p><b>11.2 </b>Where you provide any personal information through the App, for example where you register and set up an account, we shall use that information for the following purposes:</p><p>11.2.1 to assist in providing you with the Service;</p><p>11.2.2 to inform you about changes to the Service;and</p>"+
	"<p>11.2.3 to inform you about additional content and features of the App.</p><p><b>11.3 </b>Where we contact you in relation to any of the purposes in clause 11.2, we will only do so by email. If you do not want us to do so,"+
	" you can opt out at any time either by clicking on the Opt out link in any email from us or by changing your preferences in the My Account section of the App.</p><p><b>11.4 </b>We may disclose your personal information to third parties:</p>"+
	"<p>11.4.1 in the event that we sell or buy any business or assets or Storyleaf Co. is acquired by a third party;or</p><p>11.4.2 if we are required to do so in order to comply with any legal obligation, or in order to enforce these Terms.</p>"+
	"<p><b>11.5 </b>All information you provide to us is stored on our secure servers. These servers may be located outside the European Economic Area (EEA), and accordingly your data may be transferred and stored outside the EEA. By submitting your personal data, you agree to this transfer and/or storing. We will take all steps reasonably necessary to ensure that your data is treated securely and in accordance with data protection principles. Unfortunately, the transmission of information via the internet is not completely secure. Although we will do our best to protect your personal data, we cannot guarantee the security of your data transmitted to our App;"+
	"any transmission is at your own risk. Once we have received your information, we will use strict procedures and security features to try to prevent unauthorised access.</p>"+
	"<p><b>12. General</b></p><p><b>12.1</b> You may print and keep a copy of these Terms, which form the entire agreement between you and us and supersede any other communications or advertising with respect to the Service.</p>"+
	"<p><b>12.2</b> These Terms may only be modified with our prior written consent. We may alter or amend these Terms at any time, with immediate effect and without notice. By continuing to use the Service after such alteration, you will be deemed to have accepted any amendment to these Terms.</p>"+
	"<p><b>12.3</b> These Terms and their performance shall be governed by and construed in accordance with the laws of England and the parties hereby submit to the non-exclusive jurisdiction of the courts of England.</p>"+
	"<p><b>12.4</b> You shall comply with all foreign and local laws and regulations which apply to your use of the App in whatever country you are physically located, including without limitation, consumer law, export control laws and regulations.</p>"+
	"<p><b>12.5</b> You agree that because of the unique nature of the App, and our proprietary rights therein, a demonstrated breach of these Terms by you would irreparably harm us and monetary damages would be inadequate compensation. Therefore, you agree that we shall be entitled to preliminary and permanent injunctive relief, as determined by any court of competent jurisdiction to enforce the provisions of these Terms.</p>"+
	"<p><b>12.6</b> If any provision of these Terms is declared void, illegal, or unenforceable, the remainder of these Terms will be valid and enforceable to the extent permitted by applicable law. In such event, the parties agree to use their best efforts to replace the invalid or unenforceable provision by a provision that, to the extent permitted by the applicable law, achieves the purposes intended under the invalid or unenforceable provision.</p>"+
	"<p><b>12.7</b> Any failure by any party to these Terms to enforce at any time any term or condition under these Terms will not be considered a waiver of that party's right thereafter to enforce each and every term and condition of these Terms.</p>"+
	"<p><b>12.8</b> Neither party will be responsible for delays resulting from circumstances beyond the reasonable control of such party, provided that the nonperforming party uses reasonable efforts to avoid or remove such causes of non-performance and continues performance hereunder with reasonable dispatch whenever such causes are removed.</p>"+
	"<p><b>12.9</b> Nothing in these Terms shall give, directly or indirectly, any third party any enforceable benefit or any right of action against us and such third parties shall not be entitled to enforce any term of these Terms against us.</p>"+
	"<p><b>12.10</b> If you feel that any materials appearing on the App are offensive, objectionable or potentially defamatory please email us at hello@storyleaf.example providing full details of the nature of your complaint and the materials to which the complaint relates.</p>";
	/**
	 * Runs once per fragment instance, not each time its view is built. So the screen name below
	 * is sent once, even if the user goes on to the account screen and comes back with Back, which
	 * destroys and rebuilds only the view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The superclass call is required; Fragment checks that it was made and throws
		// SuperNotCalledException when an override skips it.
		super.onCreate(savedInstanceState);
		// The fixed label names this screen to Analytics; the other two fragments in this package
		// send labels of the same "Shop ..." form from their own onCreate.
		Analytics.trackScreen("Shop agreement");
	}
	
	/**
	 * Null until setLoginState is called. Only a value equal to "UserLogued" ignoring case has any
	 * effect: "userlogued" hides the layout, while null, an empty string or any other text leaves
	 * it shown.
	 */
	String loginState = null;
	/**
	 * Must be called before onActivityCreated runs for the value to shape the current view. A
	 * later call only takes effect the next time the view is rebuilt, such as on returning from
	 * the back stack.
	 */
	public void setLoginState(String state){
		loginState = state;
	}
	
	/**
	 * Assigned in onCreateView and read in onActivityCreated, which runs after it, so it is set by
	 * the time it is read as long as the layout contains relativeLayout1. Each rebuild of the view
	 * replaces it with the new instance.
	 */
	RelativeLayout layout;
	
	/**
	 * Builds only the view. Filling the text and wiring the button wait for onActivityCreated,
	 * when the fragment's view has been added to the activity and the activity-wide lookups there
	 * can find it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself. Passing container still lets the root's layout parameters be resolved
		// against it; attaching here as well would make the manager's own add fail, since the view
		// would already have a parent.
		View rootView = inflater.inflate(R.layout.agreement_account, container, false);
		
		// The cast requires relativeLayout1 in agreement_account to be a RelativeLayout or a
		// subclass; any other view type throws ClassCastException as soon as the view is created.
		layout = (RelativeLayout) rootView.findViewById(R.id.relativeLayout1);

		// The returned root is handed to the fragment manager, which places it in the container
		// and removes it again when this fragment is replaced by the transaction below.
		return rootView;
	}

	/**
	 * Runs after onCreateView each time the view is created, including when Back pops the account
	 * screen and this fragment returns. The visibility check, the text and the listener are
	 * therefore applied again to the fresh views.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Required first, for the same reason as the superclass call in onCreate.
		super.onActivityCreated(savedInstanceState);
		
		// Testing for null before calling equalsIgnoreCase avoids a NullPointerException when
		// setLoginState was never called.
		if (loginState!=null && loginState.equalsIgnoreCase("UserLogued")){
			// GONE takes the view out of layout so siblings placed relative to it can use its
			// space, which INVISIBLE would not do. Nothing here makes it visible again, but a
			// rebuilt view starts from the visibility set in the layout file.
			layout.setVisibility(View.GONE);
		}

		// Looked up through the activity rather than the inflated root, so the search covers the
		// whole window and returns the first view with this id. It relies on the fragment's view
		// already being in the activity's hierarchy and on no other attached view using
		// textView_Agreement.
		TextView agreement = (TextView) getActivity().findViewById(R.id.textView_Agreement);
		// fromHtml parses the whole string each time this method runs, on the main thread, and
		// returns a Spanned whose bold and paragraph styling the TextView keeps.
		agreement.setText(Html.fromHtml(agreementHtml));
		
		// Found the same way as the text view, through the activity, with the same reliance on the
		// fragment's view being attached.
		Button agree = (Button) getActivity().findViewById(R.id.agree_button);
		// The anonymous listener keeps a reference to this fragment, so getFragmentManager below
		// is resolved at tap time, to the manager the fragment belongs to then.
		agree.setOnClickListener(new OnClickListener() {
			
			// The clicked view argument is not used; every tap takes the same path.
			@Override
			public void onClick(View arg0) {
				//Replace AgreementFragment
				FragmentManager fragmentManager = getFragmentManager();
				// A new instance is made on each tap, so its fields start empty every time the
				// account screen opens.
				CreateAccountFragment account = new CreateAccountFragment();
				
				if (account != null){
					// setCustomAnimations must come before replace because it only applies to
					// operations added after it; its four resources are the enter and exit
					// animations for this step, then those used when Back reverses it. replace
					// removes every fragment in content_account, and addToBackStack lets Back
					// restore the previous state. commit schedules the transaction on the main
					// thread rather than running it at once, and throws IllegalStateException if
					// the activity has already saved its state.
					fragmentManager.beginTransaction().addToBackStack("agreementFragment")
						.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
						.replace(R.id.content_account, account, "createAccountFragment").commit();
				}
				
			}
		});
	}
}
