/*
 * Robolectric tests of checking a saved ticket against draw results, of the prize-estimates
 * screen, and of sharing a ticket by e-mail. One local ResultsServer, shared by every test in the
 * class, answers the app's results and estimates requests from its data file. The JVM's HTTP proxy
 * settings route the app's requests to it, and they are cleared after the class. Each test saves
 * what it needs, starts the app, opens the screen under test and waits for background loading
 * before asserting.
 */
package com.obvalix.lotterywinner;

import static com.obvalix.lotterywinner.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Winning;
import com.obvalix.lotterywinner.model.WinningProcessor;
import com.sun.net.httpserver.HttpServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import resultsserver.ResultsServer;

/** Check winning, prize estimates and share, against the results server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
	private static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for the proxy setting.
		server = ResultsServer.start(0, Paths.get(ResultsServer.DEFAULT_DATA_FILE));
		// With the proxy pointed at the server, the app's plain HTTP requests reach it without any
		// change to the app's URLs.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopServer() {
		// The proxy settings are removed so they do not outlive the server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private MainActivity main;

	/** Saves the ticket, starts the app and opens the ticket from Saved Tickets. */
	private OcrActivity open(String game, Date date, String numbers) {
		// Row 0 of Saved Tickets is this ticket, as each caller saves one.
		Ticket ticket = new Ticket(game, date);
		ticket.importNumbers(numbers);
		new DBOpenHelper(RuntimeEnvironment.getApplication()).insertTicket(ticket);
		main = start();
		grantCameraAndStorage();
		menu(main, "Saved Tickets");
		OldTicketsActivity tickets = next(main, OldTicketsActivity.class);
		ListView list = (ListView) tickets.findViewById(R.id.ticketsPanel);
		list.getAdapter().getView(0, null, list).findViewById(R.id.oldTicketLayout).performClick();
		return next(tickets, OcrActivity.class);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void checkWinningShowsTheDrawMatchesAndPrizesThenSaves() throws Exception {
		// The start count is preset to 19. After the rating dialog is accepted further down, it
		// must read 0.
		RuntimeEnvironment.getApplication().getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE)
				.edit().putInt("start_count", 19).commit();
		// Three seven-number draws for 2 Jan 2024, checked against the main draw 02 08 15 22 33 41
		// 49 (bonus 20). The first draw equals the extra draw 01 02 03 04 05 06 07 and wins
		// $1000000. The second shares 02, 08 and 15 for a Free Play, and the third wins nothing.
		OcrActivity ocr = open("max", new Date(124, 0, 2), "01020304050607" + "02081521242526" + "10111213141618");
		tap(ocr, R.id.checkWinning);
		final CheckWinningActivity check = next(ocr, CheckWinningActivity.class);
		// Results load in the background. Waiting until the main draw text is filled keeps the
		// asserts from racing that load.
		waitFor(() -> text(check.getWindow().getDecorView(), R.id.textViewMainDraw).length() > 0);
		assertEquals("MAX   02-Jan-2024", text(check.getWindow().getDecorView(), R.id.textViewTitle));
		assertEquals("02 08 15 22 33 41 49   20", text(check.getWindow().getDecorView(), R.id.textViewMainDraw));
		assertEquals("01 02 03 04 05 06 07\r\n11 12 13 14 15 16 17\r\n", text(check.getWindow().getDecorView(), R.id.textViewAdditionalDraws));
		assertEquals("$1000000.00 + 1 Free Play", text(check.getWindow().getDecorView(), R.id.textViewTicketWinningAmount));
		ListView draws = (ListView) check.findViewById(R.id.checkWinningDraws);
		View extra = draws.getAdapter().getView(0, null, draws), freePlay = draws.getAdapter().getView(1, null, draws);
		assertEquals("$1000000.00", text(extra, R.id.textViewDrawPrize));
		assertEquals(Color.CYAN, ((TextView) extra.findViewById(R.id.textViewNumber0)).getCurrentTextColor());
		assertEquals(Color.BLUE, ((TextView) extra.findViewById(R.id.textViewNumber1)).getCurrentTextColor());
		assertEquals("Free Play", text(freePlay, R.id.textViewDrawPrize));
		assertEquals("", text(draws.getAdapter().getView(2, null, draws), R.id.textViewDrawPrize));

		// Saving stores the checked result: won, the amount and one free play.
		tap(check, R.id.checkWinningSave);
		assertEquals(check.getString(R.string.msg_ticket_saved), message(dialog()));
		Ticket saved = new DBOpenHelper(check).findTickets().get(0);
		assertTrue(saved.isWinningChecked() && saved.isWon());
		assertEquals(1000000.0, saved.getWinningAmount(), 0);
		assertEquals(1, saved.getFreePlayCount());

		// The first Back shows the rating prompt instead of finishing. Only the second Back
		// finishes, returning ticketChanged as true.
		tap(check, R.id.checkWinningBack);
		assertFalse(check.isFinishing());
		assertEquals(check.getString(R.string.msg_rate_application), message(dialog()));
		tap(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, check.getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE).getInt("start_count", -1));
		tap(check, R.id.checkWinningBack);
		assertTrue(check.isFinishing());
		assertTrue(shadowOf(check).getResultIntent().getBooleanExtra("ticketChanged", false));

		// Fetches a 649 result directly. Although that stored line ends in empty fields, it still
		// yields the numbers, an empty extra list and a level 5 prize of 10.
		Winning plain = WinningProcessor.getWinning("649", "20130626");
		assertEquals("a line that ends in empty fields", "010203040506", plain.getWinningNumber());
		assertTrue(plain.getExtraWinningNumbers().isEmpty());
		assertEquals(10.0, plain.getPrize("5"), 0);
	}

	@Test
	public void aDrawTheServerDoesNotHoldShowsItsMessage() throws Exception {
		// No line is stored for 649 on 10 Jan 2024, so winningLine replies with its one-field
		// message. The screen shows zeros, and the message appears in a dialog.
		OcrActivity ocr = open("649", new Date(124, 0, 10), "010203040506");
		tap(ocr, R.id.checkWinning);
		final CheckWinningActivity check = next(ocr, CheckWinningActivity.class);
		waitFor(() -> text(check.getWindow().getDecorView(), R.id.textViewMainDraw).length() > 0);
		assertEquals("00 00 00 00 00 00 00   00", text(check.getWindow().getDecorView(), R.id.textViewMainDraw));
		assertEquals("No winning numbers are known for 649 on 20240110 yet.", message(dialog()));
	}

	@Test
	public void prizeEstimatesShowsTheServersPage() throws Exception {
		main = start();
		menu(main, "Prize Estimates");
		final PriceEstimatetsActivity estimates = next(main, PriceEstimatetsActivity.class);
		waitFor(() -> text(estimates.getWindow().getDecorView(), R.id.priceEstimatesTextView).length() > 0);
		// estimatesPage writes each estimate as game, date, a colon and the amount. The text
		// view's text is searched for that sequence.
		assertTrue(text(estimates.getWindow().getDecorView(), R.id.priceEstimatesTextView).contains("649 Wed 10-Jan-2024: $8,000,000"));
	}

	@Test
	public void shareSendsTheTicketToTheTickedMembers() throws Exception {
		for (String name : new String[] { "Ann", "Bob" }) {
			GroupMember member = new GroupMember();
			member.setName(name);
			member.setEmail(name.toLowerCase() + "@example.org");
			new DBOpenHelper(RuntimeEnvironment.getApplication()).insertMember(member);
			Thread.sleep(2);
		}
		OcrActivity ocr = open("649", new Date(124, 0, 3), "031119273844");
		Ticket ticket = new DBOpenHelper(ocr).findTickets().get(0);
		File image = new File(Environment.getExternalStorageDirectory(), "lotterywinner/" + ticket.getTicketNo() + ".png");
		Files.write(image.toPath(), ticketPicture("03 11 19 27 38 44"));
		// The first send, with no member ticked, only shows the choose-member message.
		tap(ocr, R.id.shareTicket);
		ShareTicketActivity share = next(ocr, ShareTicketActivity.class);
		tap(share, R.id.sendEmail);
		assertEquals(share.getString(R.string.msg_choose_member), message(dialog()));

		ListView members = (ListView) share.findViewById(R.id.listViewMembers);
		// Both rows are read through the adapter and ticked on the returned views; Ann is expected
		// at position 0 and Bob at 1.
		View row = members.getAdapter().getView(0, null, members);
		((CheckBox) row.findViewById(R.id.checkboxMemberSelected)).setChecked(true);
		row = members.getAdapter().getView(1, row, members); // Ann's row shows Bob once scrolled
		((CheckBox) row.findViewById(R.id.checkboxMemberSelected)).setChecked(true);
		tap(share, R.id.sendEmail);
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Arrays.asList("ann@example.org", "bob@example.org"), Arrays.asList(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("649 ticket on 03-Jan-2024", send.getStringExtra(Intent.EXTRA_SUBJECT));
		// The key is the MD5 of the numbers followed by the fixed suffix, written as 32 lowercase
		// hex digits. %032x restores leading zeros that BigInteger drops.
		String key = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("031119273844YOUR_SALT".getBytes())));
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(
				"check_winning.php?gameType=649&drawDate=20240103&numbers=031119273844&key=" + key + "\r\n"));
		// The picture saved under the ticket number is attached as the stream.
		assertEquals(Uri.fromFile(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
