/*
 * Robolectric tests of the saved-tickets screen. Before each test, four tickets go straight into
 * the database and a picture file is written for ticket B. The app is then started and Saved
 * Tickets is opened from the main menu. Tests read the list through its adapter, tap rows and
 * buttons, and check the screens and dialogs that follow. Each check relies on the four rows saved
 * here.
 */
package com.obvalix.lotterywinner;

import static com.obvalix.lotterywinner.App.*;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Ticket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class OldTicketsTest {
	/**
	 * Screen opened in setup; row and shown read its ticketsPanel list.
	 */
	private OldTicketsActivity tickets;
	/**
	 * Picture of ticket B, named after its ticket number; the bulk delete must remove it.
	 */
	private File image;

	/**
	 * Inserts one ticket through a new DBOpenHelper. Won is true only for a positive amount, so C
	 * (10) counts as a winner and B (checked, 0) as a checked loser.
	 */
	private static void save(String no, String game, Date date, String numbers, boolean checked, double won) {
		Ticket ticket = new Ticket(game, date);
		ticket.setTicketNo(no);
		ticket.importNumbers(numbers);
		ticket.setWinningChecked(checked);
		ticket.setWon(won > 0);
		ticket.setWinningAmount(won);
		new DBOpenHelper(RuntimeEnvironment.getApplication()).insertTicket(ticket);
	}

	@Before
	public void savedTickets() throws Exception {
		// Date(124, 0, 3) is 3 Jan 2024, since the year counts from 1900 and the month from 0.
		save("A", "649", new Date(124, 0, 3), "010203040506", false, 0);
		save("B", "max", new Date(120, 0, 3), "01020304050607", true, 0);
		save("C", "649", new Date(120, 0, 4), "010203040506", true, 10);
		save("D", "649", new Date(120, 0, 8), "010203040506", false, 0);
		// The tickets are inserted before the app starts, so the saved list finds them.
		MainActivity main = start();
		grantCameraAndStorage();
		image = new File(Environment.getExternalStorageDirectory(), "lotterywinner/B.png");
		Files.write(image.toPath(), ticketPicture("01 02 03 04 05 06 07"));
		menu(main, "Saved Tickets");
		tickets = next(main, OldTicketsActivity.class);
	}

	private View row(int position) {
		ListView list = (ListView) tickets.findViewById(R.id.ticketsPanel);
		// A null convert view makes the adapter build a new row, so any position can be read
		// without the list being laid out or scrolled.
		return list.getAdapter().getView(position, null, list);
	}

	private String shown() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < ((ListView) tickets.findViewById(R.id.ticketsPanel)).getCount(); i++) {
			for (int id : new int[] { R.id.textViewGameType, R.id.textViewDrawDate, R.id.textViewWinning, R.id.textViewNumbers }) {
				sb.append(((TextView) row(i).findViewById(id)).getText()).append('|');
			}
			sb.append('\n');
		}
		return sb.toString();
	}

	@Test
	public void listsTicketsWithTheirStatusAndOpensOne() {
		// Rows come newest draw first. An unchecked ticket reads To be checked, and a checked one
		// shows its amount or Not winning. Game max is shown as MAX.
		assertEquals("649|03-Jan-2024|To be checked|01-02-03-04-05-06   |\n"
				+ "649|08-Jan-2020|To be checked|01-02-03-04-05-06   |\n"
				+ "649|04-Jan-2020|$10.00|01-02-03-04-05-06   |\n"
				+ "MAX|03-Jan-2020|Not winning|01-02-03-04-05-06-07   |\n", shown());

		// Row 0 is ticket A, which has no picture file, so a 160-wide placeholder image is shown.
		row(0).findViewById(R.id.oldTicketLayout).performClick();
		OcrActivity open = next(tickets, OcrActivity.class);
		assertEquals(1, ((ListView) open.findViewById(R.id.numberList)).getCount());
		assertEquals(View.GONE, open.findViewById(R.id.contrastLayout).getVisibility());
		assertEquals(View.VISIBLE, open.findViewById(R.id.buttonPlayAgain).getVisibility());
		BitmapDrawable placeholder = (BitmapDrawable) ((ImageView) open.findViewById(R.id.ImageViewNumbers)).getDrawable();
		assertEquals(160, placeholder.getBitmap().getWidth());

		// Row 3 is ticket B, whose 700-wide picture was written in setup.
		row(3).findViewById(R.id.oldTicketLayout).performClick();
		open = next(tickets, OcrActivity.class);
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) open.findViewById(R.id.ImageViewNumbers)).getDrawable();
		assertEquals(700, picture.getBitmap().getWidth());
		assertEquals(View.GONE, open.findViewById(R.id.optionalLayout).getVisibility());
	}

	@Test
	public void deletesOneTicketAndTheOldCheckedLosers() {
		row(0).findViewById(R.id.deleteTicket).performClick();
		idle();
		assertEquals(tickets.getString(R.string.msg_delete_ticket), message(dialog()));
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(shown().contains("2024"));

		// Of the three tickets left, only B is checked and won nothing. It is removed with its
		// picture, leaving D (unchecked) and the winner C.
		tap(tickets, R.id.deleteTickets);
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals("649|08-Jan-2020|To be checked|01-02-03-04-05-06   |\n"
				+ "649|04-Jan-2020|$10.00|01-02-03-04-05-06   |\n", shown());
		assertFalse(image.exists());
		assertEquals(2, new DBOpenHelper(tickets).findTickets().size());
	}
}
