/*
 * Screen for creating or editing one group member. onCreate reads the mode and an optional member
 * from the launching intent and fills the name, phone and email fields from that member. The save
 * button validates the fields and writes the member to the database; the back button cancels. In
 * new mode the member is inserted and only RESULT_OK is returned. In any other mode it is updated
 * and handed back in the result intent under KEY_MEMBER.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.util.DialogFactory;

import java.util.regex.Pattern;

public class AddMemberActivity extends Activity {

    /**
     * Stays null unless the mode is new or a member arrives in the intent; saveMember assumes one
     * of these held.
     */
    private GroupMember member = null;
    private EditText editName;
    private EditText editPhone;
    private EditText editEmail;
    private DBOpenHelper dbHelper;
    private String mode;

    public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
            .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.addmember);
        this.dbHelper = new DBOpenHelper(this);

        editName = (EditText) findViewById(R.id.editTextMemberName);
        editPhone = (EditText) findViewById(R.id.editTextCellPhone);
        editEmail = (EditText) findViewById(R.id.editTextEmail);

        Intent intent = getIntent();
        mode = intent.getStringExtra(Constants.KEY_MODE);
        if (Constants.MODE_NEW.equals(mode)) {
            member = new GroupMember();
        }

        // A member passed in the intent replaces any member created for new mode, and its values
        // prefill the three fields.
        if (intent.getSerializableExtra(Constants.KEY_MEMBER) != null) {
            member = (GroupMember) intent.getSerializableExtra(Constants.KEY_MEMBER);
            editName.setText(member.getName());
            editPhone.setText(member.getPhoneNumber());
            editEmail.setText(member.getEmail());
        }

        Button saveButton = (Button) this.findViewById(R.id.saveMember);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMember();
            }
        });

        Button backButton = (Button) this.findViewById(R.id.saveMemberBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

    }

    private void saveMember() {
        if (!validate()) {
            return;
        }
        // Stores the trimmed text, the same form that validate checked.
        member.setName(editName.getText().toString().trim());
        member.setEmail(editEmail.getText().toString().trim());
        member.setPhoneNumber(editPhone.getText().toString().trim());
        // Any mode other than new, including a null mode, takes the update path.
        if (Constants.MODE_NEW.equals(mode)) {
            this.dbHelper.insertMember(member);
            setResult(RESULT_OK);
        } else {
            this.dbHelper.updateMember(member);
            Intent data = new Intent();
            data.putExtra(Constants.KEY_MEMBER, member);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    private void back() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Runs three checks in order (name present, email present, email format) and stops at the
     * first failure with one message. The phone is never checked, so an empty phone is accepted.
     */
    private boolean validate() {
        if (editName.getText().toString().trim().length() == 0) {
            DialogFactory.showMessage(this, R.string.msg_missing_name);
            return false;
        }
        String email = editEmail.getText().toString().trim();
        if (email.length() == 0) {
            DialogFactory.showMessage(this, R.string.msg_missing_email);
            return false;
        }
        if (!isValidEmail(email)) {
            DialogFactory.showMessage(this, R.string.msg_invalid_email);
            return false;
        }

        return true;
    }

    private boolean isValidEmail(String emailAddress) {
        return EMAIL_ADDRESS_PATTERN.matcher(emailAddress).matches();
    }
}
