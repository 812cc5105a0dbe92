/*
 * Sends a ticket by email to group members chosen from a list. The ticket arrives as a
 * serializable intent extra. Members come from DBOpenHelper through refresh and are shown with
 * checkboxes, and each checkbox writes its state straight into its GroupMember. sendEmail collects
 * the selected addresses and builds a subject and a body that includes a winning-check link. It
 * attaches the ticket's PNG from external storage when the file exists, then passes the send
 * intent to a chooser.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinner.util.SystemHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareTicketActivity extends Activity {

  private Ticket ticket;
  private DBOpenHelper dbHelper;
  
  private ListView membersPanel;
  private ArrayAdapter<GroupMember> membersAdapter;

  
  /**
   * Rebuilt on each send from the members selected at that moment.
   */
  List<String> emailAddresses = new ArrayList<String>();
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.shareticket); 
    // sendEmail reads this ticket without a null check, so this screen expects the extra to be
    // present.
    ticket = (Ticket)this.getIntent().getSerializableExtra(Constants.KEY_TICKET);
    dbHelper = new DBOpenHelper(this);
    Button sendEmailButton = (Button)findViewById(R.id.sendEmail);
    sendEmailButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        sendEmail();
      }
      
    });
    
    Button shareTicketBackButton = (Button)findViewById(R.id.shareTicketBack);
    shareTicketBackButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        back();
      }
      
    });
    
    membersPanel = (ListView)findViewById(R.id.listViewMembers);
    membersAdapter = new ArrayAdapter<GroupMember>(this, R.layout.memberrow) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
          LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.memberrow, null);
        }
        final GroupMember member = getItem(position);
        if (member != null) {
          TextView textViewName = (TextView)v.findViewById(R.id.memberName);
          TextView textViewEmail = (TextView)v.findViewById(R.id.memberEmail);
          CheckBox checkBoxSelected = (CheckBox)v.findViewById(R.id.checkboxMemberSelected);
          Button editMemberButton = (Button)v.findViewById(R.id.editMember);
          textViewName.setText(member.getName());
          textViewEmail.setText(member.getEmail());
          // The old listener is removed before setChecked. Otherwise, restoring a recycled row's
          // state would fire the previous member's listener and overwrite that member's selection.
          checkBoxSelected.setOnCheckedChangeListener(null);
          checkBoxSelected.setChecked(member.isSelected());
          checkBoxSelected.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              member.setSelected(isChecked);
            }

          });
          // The edit button is hidden because this screen only selects members.
          editMemberButton.setVisibility(View.INVISIBLE);
        }
        return v;
      }    
      
    };
    membersPanel.setAdapter(membersAdapter);
    refresh();
  }

  protected void sendEmail() {
    emailAddresses.clear();
    // The selection is read from the GroupMember objects themselves, not from the checkboxes. So
    // members scrolled out of view still count.
    if (membersAdapter.getCount() > 0) {
      for(int i = 0; i < membersAdapter.getCount(); ++i) {
        GroupMember member = membersAdapter.getItem(i);
        if (member.isSelected()) {
          emailAddresses.add(member.getEmail());
        }
      }
    }
    // If no member is selected, a prompt is shown and no email is started.
    if (emailAddresses.size() == 0) {
      DialogFactory.showMessage(this, R.string.msg_choose_member);
      return;
    }
    // EXTRA_EMAIL takes a String array, so the list is copied into one.
    String[] emailAddArray = new String[emailAddresses.size()];
    for(int i = 0; i < emailAddresses.size(); ++i) {
      emailAddArray[i] = emailAddresses.get(i);
    }

    Intent intent=new Intent(android.content.Intent.ACTION_SEND);
    String subject = "" + ticket.getGame().getGameType().toUpperCase() + " ticket on " + Constants.DATE_FORMAT.format(ticket.getDrawDate());
    // The link carries the game type, the draw date, the exported numbers, and a key computed by
    // SystemHelper.md5 over the numbers followed by a fixed suffix.
    String winningCheckUrl =  "http://www.lottery-app.example/check_winning.php?gameType=" + ticket.getGame().getGameType() + "&drawDate=" + Constants.DRAW_DATE_FORMAT.format(ticket.getDrawDate()) + "&numbers=" + ticket.exportNumbers() + "&key=" + SystemHelper.md5(ticket.exportNumbers() + "YOUR_SALT");
    winningCheckUrl += "\r\n\r\nIf you are using a mobile device, such as a smart phone, to view this message, you can click the link below to install Lottery Winner on your device.\r\n\r\nAndroid Users:  https://play.google.com/store/apps/details?id=com.obvalix.lotterywinner\r\n\r\niPhone Users:  http://itunes.apple.com/us/app/lottery-winner/idYOUR_APP_ID?ls=1&mt=8\r\n\r\nPlease visit our home site for details:\r\n\r\nhttp://www.lottery-app.example\r\n\r\n";
    String text = "Hi group member(s),\r\n\r\nPlease check the latest lottery ticket of our group.\r\n\r\nAn image of this ticket should have been attached (unless the ticket was created in 'Play Again' mode).\r\n\r\nYou also can click the following link to check the winning:\r\n\r\n" + winningCheckUrl + "Thanks!";
    intent.setType("plain/text");
    intent.putExtra(android.content.Intent.EXTRA_EMAIL, emailAddArray);
    intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
    
    File sdCardRoot = Environment.getExternalStorageDirectory();
    File dir = new File(sdCardRoot.getAbsolutePath() + "/lotterywinner");
    File ticketImage = new File(dir, ticket.getTicketNo() + ".png");
    
    // A ticket image is generated only when no file exists and the database does not already hold
    // the ticket. The existence check that follows then decides between attaching the file and
    // appending a note to the body.
    if (!ticketImage.exists() && !dbHelper.ticketExisted(ticket)) {
      SystemHelper.saveTicketImage(this, ticket);
    }
    if (ticketImage.exists()) {
      intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(ticketImage));
    }else {
      text += "\r\n\r\nNo image of this ticket is attached, either the image was deleted by the owner or this ticket was created in 'Play Again' mode.\r\n\r\n";
    }
    intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
    
    // The chooser lets the user pick which app sends the message.
    this.startActivity(Intent.createChooser(intent, this.getString(R.string.label_send_email)));
  }

  protected void back() {
    this.finish();
  }
  
  /**
   * The adapter is cleared before members are re-added, so no member appears twice. Selection
   * state comes from the objects returned by findMembers.
   */
  private void refresh() {
    List<GroupMember> members = dbHelper.findMembers();
    membersAdapter.clear();
    for(GroupMember m : members) {
      membersAdapter.add(m);
    }
  }
}
