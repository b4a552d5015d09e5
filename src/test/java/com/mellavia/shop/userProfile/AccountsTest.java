/*
 * Drives account creation and password reset through the shop's drawer against the Parse backend,
 * then checks what the server did: PurchasedBook rows, the mailing-list log and the mail log. Each
 * test opens a screen with openDrawerRow, fills fields found by id name or text, taps, and polls
 * with waitFor because the answers arrive asynchronously. Addresses come from uniqueEmail, and
 * existingUser makes an account through the SDK and logs out so the app still starts signed out.
 */
package com.mellavia.shop.userProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.mellavia.shop.main.ShopActivity;
import com.milero.happystudio.R;
import com.milero.mebooks.AppTestCase;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import device.Device;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/** Create account and password reset, from the shop's drawer, on the seeded backend. */
public class AccountsTest extends AppTestCase {

	/**
	 * The backend writes these logs, and read turns a missing file into an empty string, so a
	 * waitFor on them keeps polling until the entry appears.
	 */
	static final File LIST_LOG = new File("stubs/server/run/list.log");
	static final File MAIL_LOG = new File("stubs/server/run/mail.log");

	@Test
	public void signUpGivesTheTwoFreeBooksPostsTheOptInAndReopensOnMyBooks() throws Exception {
		String email = uniqueEmail();
		ShopActivity shop = openDrawerRow("Create account");
		// The drawer row first shows the agreement, and tapping Agree replaces it with the create
		// form in the same content_account container.
		assertTrue(accountScreen(shop) instanceof AgreementFragment);
		Device.tap(Device.find("Agree"));
		device.pump(300);
		assertTrue(accountScreen(shop) instanceof CreateAccountFragment);
		// The mail subscription box is ticked here, while the opt-out test leaves it clear and
		// expects no list post.
		Device.tap(Device.find("checkBox_mail_suscrip"));
		device.pump(100);
		fillAndCreate(email, "secret1");

		// The shop finishing is taken as a completed sign-up, so the query below runs as the new
		// current user.
		waitFor(shop::isFinishing);
		Set<String> owned = new HashSet<>();
		for (ParseObject book : ParseQuery.getQuery("PurchasedBook").whereEqualTo("user", ParseUser.getCurrentUser()).find()) {
			owned.add(book.getString("productId"));
		}
		assertEquals(Set.of("lonely_crow_mb", "abc_of_animals_and_mb"), owned);
		waitFor(() -> read(LIST_LOG).contains("\"email_address\":\"" + email + "\""));
		ShopActivity reopened = start(ShopActivity.class, new Intent());
		// A fresh shop opening on My Books shows that sign-up left that choice set; freshDevice
		// clears showMyBooksOnResume between tests.
		assertEquals("My Books", reopened.getActionBar().getTitle());
	}

	@Test
	public void emptyEmailOrPasswordDoesNothing() throws Exception {
		openCreateAccount();

		// Each field is left empty while the other is filled, so either empty field alone must
		// block the request.
		fillAndCreate("", "secret1");
		fillAndCreate(uniqueEmail(), "");

		assertEquals("Create account", ((TextView) Device.find("create_button")).getText().toString());
		assertNull(ParseUser.getCurrentUser());
	}

	@Test
	public void takenEmailShowsSignUpFailedWithTheServersMessage() throws Exception {
		String email = existingUser();
		ShopActivity shop = openCreateAccount();

		fillAndCreate(email, "other1");
		waitFor(() -> shown("Sign up failed"));

		assertTrue(shown("Account already exists for this username."));
		assertFalse(shop.isFinishing());
	}

	@Test
	public void withoutTheOptInNothingIsPostedToTheList() throws Exception {
		String email = uniqueEmail();
		ShopActivity shop = openCreateAccount();

		fillAndCreate(email, "secret1");
		waitFor(shop::isFinishing);
		// This gives a list post extra time after finishing to reach the log, so the absence check
		// does not pass just by running early.
		device.pump(300);

		assertFalse(read(LIST_LOG).contains(email));
	}

	@Test
	public void passwordResetMailsTheAddressAndShowsSuccess() throws Exception {
		String email = existingUser();
		openDrawerRow("Reset password");

		((TextView) Device.find("editText_email")).setText(email);
		Device.tap(Device.find("change_button"));
		waitFor(() -> shown("Success!"));

		waitFor(() -> read(MAIL_LOG).contains("To: " + email));
	}

	@Test
	public void unknownAddressShowsResetFailed() throws Exception {
		openDrawerRow("Reset password");

		((TextView) Device.find("editText_email")).setText(uniqueEmail());
		Device.tap(Device.find("change_button"));
		waitFor(() -> shown("Password reset failed!"));
	}

	/** Opens the shop, waits for its list, then picks the drawer's row with this text. */
	ShopActivity openDrawerRow(String row) {
		ShopActivity shop = start(ShopActivity.class, new Intent());
		waitFor(() -> shop.getSupportFragmentManager().findFragmentById(R.id.frame_container) != null);
		ListView drawer = (ListView) shop.findViewById(R.id.list_slidermenu);
		for (int i = 0; i < drawer.getCount(); i++) {
			// Rows are compared to the text with equals, each matching row is clicked (none if no
			// row matches), and the position also serves as the id.
			if (row.equals(drawer.getItemAtPosition(i))) drawer.performItemClick(null, i, i);
		}
		device.pump(300);
		return shop;
	}

	ShopActivity openCreateAccount() throws Exception {
		ShopActivity shop = openDrawerRow("Create account");
		Device.tap(Device.find("Agree"));
		device.pump(300);
		return shop;
	}

	static Fragment accountScreen(ShopActivity shop) {
		return shop.getSupportFragmentManager().findFragmentById(R.id.content_account);
	}

	/**
	 * This pumps only 100 ms after the tap, so callers that expect a server answer must wait for
	 * it themselves.
	 */
	void fillAndCreate(String email, String password) throws Exception {
		((TextView) Device.find("txt_email")).setText(email);
		((TextView) Device.find("txt_pass")).setText(password);
		Device.tap(Device.find("create_button"));
		device.pump(100);
	}

	/** An account made straight on the server, then signed out. */
	static String existingUser() throws ParseException {
		String email = uniqueEmail();
		ParseUser user = new ParseUser();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword("secret1");
		// This is a blocking sign-up on the server that also signs this user in, and logOut below
		// clears that.
		user.signUp();
		ParseUser.logOut();
		return email;
	}

	static String uniqueEmail() {
		return "acct" + System.nanoTime() + "@example.com";
	}

	static boolean shown(String text) {
		try {
			Device.find(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	static String read(File file) {
		try {
			// A missing or unreadable file reads as empty instead of failing the test.
			return new String(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			return "";
		}
	}

}
