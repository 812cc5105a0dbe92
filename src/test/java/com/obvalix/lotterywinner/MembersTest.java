/*
 * Robolectric tests of the members screens: adding with validation, editing, deleting with
 * confirmation, and filling the form from a picked contact. Results from AddMemberActivity are
 * handed back to MembersActivity by hand with receiveResult, using the request intent peeked
 * before next() takes it off the queue. A fake contacts provider answers the contact lookups.
 */
package com.obvalix.lotterywinner;

import static com.obvalix.lotterywinner.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MembersTest {

	/** The phone's contacts: one person with a home and a mobile number and an e-mail. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Answers by URI: e-mail queries get a blank row and a padded address, a URI ending in
			// 7 gets the contact id and name, and any other query gets a home and a mobile number.
			if (uri.getPath().startsWith("/data/emails")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { Email.DATA });
				// With the blank row and the spaces, the form must still end up showing the
				// trimmed address.
				cursor.addRow(new Object[] { " " });
				cursor.addRow(new Object[] { " ann@example.org " });
				return cursor;
			}
			if (uri.getLastPathSegment().equals("7")) {
				MatrixCursor cursor = new MatrixCursor(new String[] { Phone.CONTACT_ID, Phone.DISPLAY_NAME });
				cursor.addRow(new Object[] { 3, "Ann Lee" });
				return cursor;
			}
			MatrixCursor cursor = new MatrixCursor(new String[] { Phone.NUMBER, Phone.TYPE });
			// Home comes before mobile, and the form is expected to show the mobile number.
			cursor.addRow(new Object[] { "555-0100", Phone.TYPE_HOME });
			cursor.addRow(new Object[] { "555-0199", Phone.TYPE_MOBILE });
			return cursor;
		}

		/**
		 * The remaining methods are stubs; the tests only query.
		 */
		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Set by each test before the helpers below use it.
	 */
	private MembersActivity members;

	private MembersActivity open() {
		MainActivity main = start();
		grantCameraAndStorage();
		menu(main, "Group Members");
		return next(main, MembersActivity.class);
	}

	private void fill(AddMemberActivity add, String name, String email) {
		((EditText) add.findViewById(R.id.editTextMemberName)).setText(name);
		((EditText) add.findViewById(R.id.editTextEmail)).setText(email);
		tap(add, R.id.saveMember);
	}

	/** Saves the form and hands its result back to the members screen. */
	private void saved(Intent request, AddMemberActivity add) {
		assertTrue(add.isFinishing());
		// Robolectric does not pass a finished activity's result back on its own, so its code and
		// intent are handed to the members screen here.
		shadowOf(members).receiveResult(request, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		idle();
	}

	private View row(int position) {
		ListView list = (ListView) members.findViewById(R.id.listViewMembers);
		// Builds a fresh row view from the adapter, so the text reflects the adapter's current
		// data.
		return list.getAdapter().getView(position, null, list);
	}

	private String shown(int position) {
		return ((TextView) row(position).findViewById(R.id.memberName)).getText() + " "
				+ ((TextView) row(position).findViewById(R.id.memberEmail)).getText();
	}

	@Test
	public void addRequiresANameAndAValidEmailThenEditAndDelete() {
		members = open();
		tap(members, R.id.addMember);
		// Peeked first because next() removes the intent, and saved() needs it to match the result
		// to the request.
		Intent request = shadowOf(members).peekNextStartedActivity();
		AddMemberActivity add = next(members, AddMemberActivity.class);
		// Each wrong entry shows its own message and keeps the form open: a name of only a space,
		// an empty e-mail, then an address the form rejects.
		fill(add, " ", "bob@example.org");
		assertEquals(add.getString(R.string.msg_missing_name), message(dialog()));
		fill(add, "Bob", "");
		assertEquals(add.getString(R.string.msg_missing_email), message(dialog()));
		fill(add, "Bob", "bob@example");
		assertEquals(add.getString(R.string.msg_invalid_email), message(dialog()));
		assertFalse(add.isFinishing());
		fill(add, " Bob ", "bob@example.org");
		saved(request, add);
		// The spaces around the name are gone once it is saved.
		assertEquals("Bob bob@example.org", shown(0));

		row(0).findViewById(R.id.editMember).performClick();
		request = shadowOf(members).peekNextStartedActivity();
		AddMemberActivity edit = next(members, AddMemberActivity.class);
		assertEquals("Bob", ((EditText) edit.findViewById(R.id.editTextMemberName)).getText().toString());
		fill(edit, "Robert", "robert@example.org");
		saved(request, edit);
		assertEquals("Robert robert@example.org", shown(0));

		// Ticking the row's box marks the member for deletion. Cancel on the confirmation keeps
		// it; OK removes it from both the list and the database.
		row(0).findViewById(R.id.checkboxMemberSelected).performClick();
		tap(members, R.id.deleteMember);
		assertEquals(members.getString(R.string.msg_delete_members), message(dialog()));
		tap(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, ((ListView) members.findViewById(R.id.listViewMembers)).getCount());
		tap(members, R.id.deleteMember);
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, ((ListView) members.findViewById(R.id.listViewMembers)).getCount());
		assertTrue(new DBOpenHelper(members).findMembers().isEmpty());
	}

	@Test
	public void addFromContactsPrefillsTheForm() {
		// Registered under the contacts authority, so the app's contact queries reach the fake
		// provider.
		Robolectric.buildContentProvider(Contacts.class).create("com.android.contacts");
		members = open();
		tap(members, R.id.addFromContacts);
		Intent pick = shadowOf(members).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(Phone.CONTENT_URI, pick.getData());
		// The pick returns the phone row with id 7, which the fake maps to the contact.
		shadowOf(members).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
		AddMemberActivity add = next(members, AddMemberActivity.class);
		assertEquals("Ann Lee", ((EditText) add.findViewById(R.id.editTextMemberName)).getText().toString());
		assertEquals("ann@example.org", ((EditText) add.findViewById(R.id.editTextEmail)).getText().toString());
		assertEquals("555-0199", ((EditText) add.findViewById(R.id.editTextCellPhone)).getText().toString());
	}
}
