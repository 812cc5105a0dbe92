/*
 * Lists the saved lottery tickets from the database and lets the user delete one ticket, delete
 * all tickets, or open a ticket in OcrActivity. Every full reload goes through refresh, which
 * takes all tickets from DBOpenHelper and puts them into the list adapter. A deletion also removes
 * the ticket's PNG image, which is kept in the lotterywinner folder of external storage and named
 * by ticket number. Opening a ticket starts OcrActivity for a result. The list reloads only when
 * that activity returns canceled with its changed flag set.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Validation;
import com.obvalix.lotterywinner.util.DialogFactory;

import java.io.File;
import java.util.List;

public class OldTicketsActivity extends Activity {
  private static final String TAG = "OldTicketsActivity";
  
  private DBOpenHelper dbHelper;
  
  private ListView ticketsPanel;
  private ArrayAdapter<Ticket> ticketsAdapter;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tickets);
    dbHelper = new DBOpenHelper(this);
    
    // After the user confirms, all tickets and their images are deleted, and then the list reloads
    // from the database so it shows what remains.
    Button deleteTicketsButton = (Button)findViewById(R.id.deleteTickets);
    deleteTicketsButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        DialogFactory.showMessage(OldTicketsActivity.this, R.string.msg_delete_tickets, true, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            deleteTickets();
            refresh();
          }
        });
      }
      
    });
    
    Button ticketsBackButton = (Button)findViewById(R.id.ticketsBack);
    ticketsBackButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        back();
      }
      
    });
    
    ticketsPanel = (ListView)findViewById(R.id.ticketsPanel);
    // Rows are recycled because convertView is reused when it is given. So every text, colour and
    // listener must be set again for each position, or a reused row would show an earlier ticket's
    // data.
    ticketsAdapter = new ArrayAdapter<Ticket>(this, R.layout.ticketrow) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
          LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          v = vi.inflate(R.layout.ticketrow, null);
        }
        final Ticket ticket = getItem(position);
        if (ticket != null) {
          TextView textViewType = (TextView)v.findViewById(R.id.textViewGameType);
          TextView textViewDraw = (TextView)v.findViewById(R.id.textViewDrawDate);
          TextView textViewWinning = (TextView)v.findViewById(R.id.textViewWinning);
          TextView textViewNumbers = (TextView)v.findViewById(R.id.textViewNumbers);
          Button deleteTicketButton = (Button)v.findViewById(R.id.deleteTicket);
          LinearLayout layout = (LinearLayout)v.findViewById(R.id.oldTicketLayout);

          textViewType.setText(ticket.getGame().getGameType().toUpperCase());
          textViewDraw.setText(Constants.DATE_FORMAT.format(ticket.getDrawDate()));
          // There are three status cases. A ticket that is won with cash or free plays shows a
          // yellow summary. A ticket that is already checked shows white "not winning". Any other
          // ticket shows green "to be checked". A ticket flagged won but with zero amount and zero
          // free plays falls to the second or third case.
          if (ticket.isWon() && (ticket.getWinningAmount() > 0 || ticket.getFreePlayCount() > 0)) {
            textViewWinning.setTextColor(Color.YELLOW);
            textViewWinning.setText(ticket.getWinningSummary());
          }else if(ticket.isWinningChecked()) {
            textViewWinning.setTextColor(Color.WHITE);
            textViewWinning.setText(R.string.label_not_winning);
          }else {
            textViewWinning.setTextColor(Color.GREEN);
            textViewWinning.setText(R.string.label_tobe_checked);
          }
          String numbers = ticket.exportNumbersWithDashes();
          // Long number strings are cut to fit the row. For example, a 35-character string shows
          // its first 28 characters followed by "...".
          if (numbers.length() > 28) {
            numbers = numbers.substring(0, 28) + "...";
          }
          textViewNumbers.setText(numbers);
          deleteTicketButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
              // The ticket number is captured when the button is clicked, so the confirm callback
              // acts on this row's ticket.
              final String ticketId = ticket.getTicketNo();
              DialogFactory.showMessage(OldTicketsActivity.this, R.string.msg_delete_ticket, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                  // The image file and the list item are removed only if the database delete
                  // reports success. The item is taken out of the adapter directly instead of
                  // reloading every ticket.
                  if (dbHelper.deleteTicket(ticketId)) {
                    File sdCardRoot = Environment.getExternalStorageDirectory();
                    File dir = new File(sdCardRoot.getAbsolutePath() + "/lotterywinner");
                    File ticketImage = new File(dir, ticketId + ".png");
                    if (ticketImage.exists()) {
                      try {
                        ticketImage.delete();
                      }catch(Exception e) {
                        Log.d(TAG, "Cannot delete ticket image of " + ticketId);
                      }
                    }  
                    ticketsAdapter.remove(ticket);
                    ticketsPanel.invalidate();
                  }  
                }
              });
            }
          });

          // Tapping a row opens the ticket in OcrActivity in open mode and passes the ticket as an
          // extra. The request code lets onActivityResult pick out this return.
          layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
              Validation.validateTicket(ticket);
              if (ticket != null) {
                Intent intent = new Intent().setClass(OldTicketsActivity.this, OcrActivity.class);
                intent.putExtra(Constants.KEY_MODE, Constants.MODE_OPEN);
                intent.putExtra(Constants.KEY_TICKET, ticket);
                startActivityForResult(intent, REQUEST_CODE_OPEN_TICKET);
              }
            }
          });
        }
        return v;
      }    
      
    };
    ticketsPanel.setAdapter(ticketsAdapter);
    refresh();
  }
  
  /**
   * Request code that matches the OcrActivity result in onActivityResult.
   */
  private static final int REQUEST_CODE_OPEN_TICKET = 0;
  
  /**
   * The adapter is cleared before tickets are re-added, so entries never pile up across calls.
   * This expects findTickets to return a list, possibly empty.
   */
  private void refresh() {
    List<Ticket> tickets = dbHelper.findTickets();
    ticketsAdapter.clear();
    for(Ticket t : tickets) {
      ticketsAdapter.add(t);
    }
  }
  
  protected void back() {
    this.finish();
  }
  
  /**
   * The database call returns the numbers of the deleted tickets, which are used to find each
   * image file. A null return skips image cleanup. Files that do not exist are skipped, and a
   * caught exception is only logged.
   */
  protected void deleteTickets() {
    List<String> ticketNoList = dbHelper.deleteTickets();
    if (ticketNoList != null) {
      File sdCardRoot = Environment.getExternalStorageDirectory();
      File dir = new File(sdCardRoot.getAbsolutePath() + "/lotterywinner");
      for(String ticketNo: ticketNoList) {
        File ticketImage = new File(dir, ticketNo + ".png");
        if (ticketImage.exists()) {
          try {
            ticketImage.delete();
          }catch(Exception e) {
            Log.d(TAG, "Cannot delete ticket image of " + ticketNo);
          }
        }
      }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // The list reloads only when all of these hold: the result is for the open-ticket request, it
    // is canceled, an intent came back, and its changed flag is true. Any other result leaves the
    // list as it is.
    if (requestCode == REQUEST_CODE_OPEN_TICKET && resultCode == RESULT_CANCELED && intent != null) {
      if (intent.getBooleanExtra(Constants.KEY_TICKET_CHANGED, false)) {
        refresh();
      }
    }
  }
}
