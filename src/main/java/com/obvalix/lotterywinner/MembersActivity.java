/*
 * Shows the group members stored through DBOpenHelper in a checkable list and lets the user add,
 * edit and delete them. New and edited members are filled in by AddMemberActivity. A contact
 * picked from the phone book is turned into a prefilled new member and sent there as well. The
 * result either reloads the whole list or, when it carries a member, updates the matching entry in
 * place. Selection lives on the GroupMember objects held by the adapter, and deletion removes the
 * checked ones from both the database and the list.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.util.DialogFactory;

public class MembersActivity extends Activity {

	private static final String TAG = "MembersActivity";
	private static final int REQUEST_CODE_OPEN_MEMBER = 0;
	private static final int REQUEST_CODE_CHOOSE_CONTACT = 1;
	private ArrayAdapter<GroupMember> membersAdapter;
	private ListView membersPanel;
	private DBOpenHelper dbHelper;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.members);

		this.dbHelper = new DBOpenHelper(this);

		final Button addBtn = (Button) findViewById(R.id.addMember);
		addBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				addMember();
			}
		});
		final Button deleteBtn = (Button) findViewById(R.id.deleteMember);
		deleteBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// Deletion runs only from the confirmation dialog's listener.
				DialogFactory.showMessage(MembersActivity.this, R.string.msg_delete_members, true, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						deleteMember();
					}
					
				});
			}
		});
		final Button contactBtn = (Button) findViewById(R.id.addFromContacts);
		contactBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				// The picker returns a phone-number row. onActivityResult reads that row's contact
				// id to collect an email and the preferred phone number.
				startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI), REQUEST_CODE_CHOOSE_CONTACT);
			}
		});
		final Button backBtn = (Button) findViewById(R.id.membersBack);
		backBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				back();
			}
		});

		this.membersPanel = (ListView) findViewById(R.id.listViewMembers);
		// Rows are recycled, so every view and listener is bound again for the member now at this
		// position.
		this.membersAdapter = new ArrayAdapter<GroupMember>(this,R.layout.memberrow){
			@Override
			public View getView(int position,	View convertView,	ViewGroup parent) {
				if(convertView == null){
					LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.memberrow, null);
				}
				final GroupMember member = getItem(position);
				if(member != null){
					final TextView memberName = (TextView)convertView.findViewById(R.id.memberName); 
					final TextView memberEmail = (TextView)convertView.findViewById(R.id.memberEmail);
					final CheckBox chkbox = (CheckBox)convertView.findViewById(R.id.checkboxMemberSelected);
					final Button editBtn = (Button)convertView.findViewById(R.id.editMember);
					
					memberName.setText(member.getName());
					memberEmail.setText(member.getEmail());
					
					// a recycled row still holds the listener of the member it showed before
					chkbox.setOnCheckedChangeListener(null);
					if(member.isSelected()){
						chkbox.setChecked(true);
					}else{
						chkbox.setChecked(false);
					}
					// The checkbox writes straight to the member object, and deleteMember reads
					// that flag later.
					chkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
						@Override
						public void onCheckedChanged(CompoundButton btn, boolean isChecked) {
							member.setSelected(isChecked);
						}
					});
					
					editBtn.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View btn) {
							Intent intent = new Intent().setClass(MembersActivity.this, AddMemberActivity.class);
							intent.putExtra(Constants.KEY_MODE, Constants.MODE_OPEN);
							// The member travels as an extra. Any member in the result is matched
							// back by id in refreshMember.
							intent.putExtra(Constants.KEY_MEMBER, member);
							MembersActivity.this.startActivityForResult(intent, REQUEST_CODE_OPEN_MEMBER);
						}
					});
				}
				return convertView;
			}
		};
		this.membersPanel.setAdapter(this.membersAdapter);
		this.refresh();
	}

	/**
	 * Rebuilds the list from the database; it is used after a result that carries no member.
	 */
	private void refresh(){
		this.membersAdapter.clear();
		for(GroupMember member : this.dbHelper.findMembers()){
			this.membersAdapter.add(member);
		}
	}
	
	/**
	 * Copies name, email and phone onto each list entry whose id equals the returned member's,
	 * leaving its selection flag as it was. With no match the list is unchanged.
	 */
	private void refreshMember(GroupMember member){
		for(int i = 0; i < this.membersAdapter.getCount(); i++){
			GroupMember m = this.membersAdapter.getItem(i);
			if(m.getId().equals(member.getId())){
				m.setName(member.getName());
				m.setEmail(member.getEmail());
				m.setPhoneNumber(member.getPhoneNumber());
				this.membersAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private void addMember() {
		Intent intent = new Intent().setClass(this, AddMemberActivity.class);
		intent.putExtra(Constants.KEY_MODE, Constants.MODE_NEW);
		this.startActivityForResult(intent, REQUEST_CODE_OPEN_MEMBER);
	}

	private void deleteMember() {
		// Walks from the end so that removing an item does not shift the ones still to visit. For
		// example, with four members and the third checked, removing index 2 leaves indexes 0 and
		// 1 in place.
		for(int i = this.membersAdapter.getCount() - 1; i >= 0; i--){
			GroupMember member = this.membersAdapter.getItem(i);
			if(member.isSelected()){
				// The member is deleted from the database before it leaves the list.
				this.dbHelper.deleteMember(member.getId());
				this.membersAdapter.remove(member);
			}
		}
	}

	private void back(){
		this.finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
		case REQUEST_CODE_OPEN_MEMBER:
			// An OK result without data reloads everything; with data, only the matching entry is
			// updated.
			if(resultCode == Activity.RESULT_OK) {
				if(data==null ) {
					this.refresh();
				}else{
					GroupMember member = (GroupMember)data.getSerializableExtra(Constants.KEY_MEMBER);
					this.refreshMember(member);
				}
			}
			break;
		case REQUEST_CODE_CHOOSE_CONTACT:
			// Only the presence of data is checked here, not the result code.
			if(data!=null){
				Uri contactUri = data.getData();
				if(contactUri != null){
					Cursor cursor = null;
					try {
						ContentResolver resolver = this.getContentResolver();
				        cursor = resolver.query(contactUri, null, null, null, null);
				        if(cursor!= null && cursor.moveToFirst()){
				        	// The picked row's contact id selects that contact's emails and phone
				        	// numbers in the two queries below.
				        	int contactid = cursor.getInt(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
				        	String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
				        	Cursor emailCursor = resolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null, ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contactid, null, null);
				        	String email = "";
				        	// Keeps the first non-blank email, trimmed; if there is none, the
				        	// email stays empty.
				        	for(emailCursor.moveToFirst(); !emailCursor.isAfterLast(); emailCursor.moveToNext()){
				        		String curMail = emailCursor.getString(emailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
				        		if(curMail == null || curMail.trim().length() == 0) continue; 
				        		email = curMail.trim();
				        		break;
				        	}
				        	emailCursor.close();
				        	Cursor phoneCursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contactid, null, null);
				        	String phone = "";
				        	// The first number found is kept unless a non-blank mobile number
				        	// appears, and a later mobile replaces an earlier one. For example,
				        	// home, then mobile A, then mobile B gives B.
				        	for(phoneCursor.moveToFirst(); !phoneCursor.isAfterLast(); phoneCursor.moveToNext()){
				        		String curPhone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				        		if(phone.length() ==0){
				        			phone = curPhone;
				        		}
				        		int type = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
				        		if(type == ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE){
				        			if(curPhone != null && curPhone.trim().length() > 0){
				        				phone = curPhone;
				        			}
				        		}
				        	}
					        phoneCursor.close();
					        
					        GroupMember member = new GroupMember();
					        member.setName(name);
					        member.setEmail(email);
					        member.setPhoneNumber(phone);
							Intent intent = new Intent().setClass(this, AddMemberActivity.class);
							intent.putExtra(Constants.KEY_MODE, Constants.MODE_NEW);
							intent.putExtra(Constants.KEY_MEMBER, member);
							// The prefilled member opens in new mode under
							// REQUEST_CODE_OPEN_MEMBER, so its result is handled by the first case
							// above.
							this.startActivityForResult(intent, REQUEST_CODE_OPEN_MEMBER);
				        }
					}finally{
						// The email and phone cursors are closed inline; this closes the picked
						// row's cursor even when reading it fails.
						if(cursor!=null) cursor.close();
					}
				}
			}
			break;
		}
	}
}
