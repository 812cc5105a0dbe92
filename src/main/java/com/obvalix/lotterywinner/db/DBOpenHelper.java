/*
 * Stores lottery tickets and group members in two SQLite tables and reads them back as Ticket and
 * GroupMember objects. Each data method opens its own readable or writable database, runs one
 * query, insert, update or delete, and then closes both the database and the helper in its finally
 * block, so no connection is kept between calls. Exceptions are caught and logged rather than
 * thrown, and each method then falls back to a default result: an empty or partly filled list,
 * true for the existence checks, or false from deleteTicket. Rows are read by column position, so
 * the order in TICKET_COLUMNS and MEMBER_COLUMNS must match the index numbers used in findTickets
 * and findMembers.
 */
package com.obvalix.lotterywinner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.obvalix.lotterywinner.Constants;
import com.obvalix.lotterywinner.model.GroupMember;
import com.obvalix.lotterywinner.model.Ticket;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * database helper.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

	private static final String TAG = "DBOpenHelper";

	private static final String DATABASE_NAME = "LOTTERYWINNER";

	/**
	 * onUpgrade compares newVersion with this value to pick its in-place branch, which adds the
	 * FREEPLAY_COUNT column.
	 */
	private static final int DATABASE_VERSION = 3;

	/**
	 * This runs after the column is added. A column added by ALTER TABLE starts as NULL in
	 * existing rows, so this sets every existing ticket to a count of 0.
	 */
	private static final String SQL_UPGRADE_3 = "UPDATE TICKET SET FREEPLAY_COUNT = 0 ";

	public static final String MEMBER_TABLE_NAME = "MEMBER";

	/**
	 * The member table has no primary key or unique constraint. _ID is free text, and insertMember
	 * fills it with a millisecond timestamp string.
	 */
	private static final String MEMBER_TABLE_CREATE = "CREATE TABLE "
			+ MEMBER_TABLE_NAME + " (_ID TEXT, NAME TEXT, CELL_PHONE TEXT, EMAIL TEXT);";

	public static final String COL_MEMBER_ID = "_ID";

	public static final String COL_MEMBER_NAME = "NAME";

	public static final String COL_MEMBER_CELLPHONE = "CELL_PHONE";

	public static final String COL_MEMBER_EMAIL = "EMAIL";

	public static final String TICKET_TABLE_NAME = "TICKET";

	/**
	 * Fresh installs get FREEPLAY_COUNT here directly. Older databases get it through
	 * TICKET_TABLE_UPGRADE_3 instead.
	 */
	private static final String TICKET_TABLE_CREATE = "CREATE TABLE "
			+ TICKET_TABLE_NAME
			+ " (_ID TEXT, GAME_TYPE TEXT, DRAW_DATE TEXT, WINNING_CHECKED INTEGER, WON INTEGER, WINNING_AMOUNT TEXT, NUMBERS TEXT, FREEPLAY_COUNT INTEGER);";

	private static final String TICKET_TABLE_UPGRADE_3 = "ALTER TABLE "
			+ TICKET_TABLE_NAME + " ADD COLUMN FREEPLAY_COUNT INTEGER; ";

	public static final String COL_TICKET_NO = "_ID";

	public static final String COL_TICKET_GAME_TYPE = "GAME_TYPE";

	public static final String COL_TICKET_DRAW_DATE = "DRAW_DATE";

	public static final String COL_TICKET_WON = "WON";

	public static final String COL_TICKET_WINNING_CHECKED = "WINNING_CHECKED";

	public static final String COL_TICKET_WINNING_AMOUNT = "WINNING_AMOUNT";

	public static final String COL_TICKET_NUMBERS = "NUMBERS";

	public static final String COL_TICKET_FREEPLAY_COUNT = "FREEPLAY_COUNT";

	/**
	 * findTickets reads cursor indexes 0 to 7 in exactly this order, so reordering this array
	 * changes which field each value lands in.
	 */
	public static final String[] TICKET_COLUMNS = new String[] { COL_TICKET_NO,
			COL_TICKET_GAME_TYPE, COL_TICKET_DRAW_DATE, COL_TICKET_WINNING_CHECKED,
			COL_TICKET_WON, COL_TICKET_WINNING_AMOUNT, COL_TICKET_NUMBERS,COL_TICKET_FREEPLAY_COUNT };

	/**
	 * findMembers reads indexes 0 to 3 in this order.
	 */
	public static final String[] MEMBER_COLUMNS = new String[] { COL_MEMBER_ID,
			COL_MEMBER_NAME, COL_MEMBER_CELLPHONE, COL_MEMBER_EMAIL };

	public DBOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		db.execSQL(MEMBER_TABLE_CREATE);
		db.execSQL(TICKET_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		
		// This branch keeps existing rows. It adds the column first and then fills it, and
		// swapping the two statements would fail because the UPDATE needs the column to exist.
		if (newVersion == DATABASE_VERSION) {
			Log.w("SymbolOpenHelper", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will keepz all old data");
			db.execSQL(TICKET_TABLE_UPGRADE_3);
			db.execSQL(SQL_UPGRADE_3);
		} else {
			Log.w("SymbolOpenHelper", "Upgrading database from version "
					+ oldVersion + " to " + newVersion
					+ ", which will destroy all old data");

			db.execSQL("DROP TABLE IF EXISTS " + MEMBER_TABLE_CREATE);
			db.execSQL("DROP TABLE IF EXISTS " + TICKET_TABLE_CREATE);
			// Recreates both tables with the same statements a fresh install uses.
			onCreate(db);
		}

	}

	/**
	 * check if the ticket is already existed.
	 * 
	 * @param ticket
	 */
	public boolean ticketExisted(final Ticket ticket) {
		// A duplicate is a row with the same game type, formatted draw date and exported number
		// string. The ticket number is not part of the match.
		final String gameType = ticket.getGame().getGameType();
		final Date drawDate = ticket.getDrawDate();

		final String drawDateString = Constants.DRAW_DATE_FORMAT.format(drawDate);
		final String numbers = ticket.exportNumbers();
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// The limit of one row is enough, because only whether any row matches is needed.
			final Cursor cursor = db.query("TICKET", new String[] { "_ID" },
					"GAME_TYPE=? and DRAW_DATE=? and NUMBERS=?", new String[] {
							gameType, drawDateString, numbers }, null, null, null,
					"1");
			final int count = cursor.getCount();
			cursor.close();
			return count > 0;
		} catch (final Exception e) {
			Log.d(TAG, e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			// The helper is closed after the database, so the next call opens a new connection.
			this.close();
		}
		// This line is reached only when the query threw, and that case reports the ticket as
		// already existing.
		return true;
	}

	/**
	 * insert ticket to database.
	 * 
	 * @param ticket
	 */
	public void insertTicket(final Ticket ticket) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// The column indexes are looked up first. Then prepareForInsert, the bind calls and
			// execute must run in that order for each row.
			final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "TICKET");
			final int colId = ih.getColumnIndex("_ID");
			final int colGameType = ih.getColumnIndex("GAME_TYPE");
			final int colDrawDate = ih.getColumnIndex("DRAW_DATE");
			final int colWon = ih.getColumnIndex("WON");
			final int colWinningChecked = ih.getColumnIndex("WINNING_CHECKED");
			final int colWinningAmount = ih.getColumnIndex("WINNING_AMOUNT");
			final int colNumbers = ih.getColumnIndex("NUMBERS");
			final int colFreePlayCount = ih.getColumnIndex("FREEPLAY_COUNT");
			ih.prepareForInsert();
			ih.bind(colId, ticket.getTicketNo());
			ih.bind(colGameType, ticket.getGame().getGameType());
			ih.bind(colDrawDate, Constants.DRAW_DATE_FORMAT.format(ticket.getDrawDate()));
			// Booleans are stored as 1 or 0, and findTickets reads any value above zero as true.
			ih.bind(colWon, ticket.isWon() ? 1 : 0);
			ih.bind(colWinningChecked, ticket.isWinningChecked() ? 1 : 0);
			// The amount is stored as the text of a Double. For example, 12.5 is stored as "12.5"
			// and parsed back by Double.valueOf in findTickets.
			ih.bind(colWinningAmount,
					Double.valueOf(ticket.getWinningAmount()).toString());
			ih.bind(colNumbers, ticket.exportNumbers());
			ih.bind(colFreePlayCount, ticket.getFreePlayCount());
			ih.execute();
		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	/**
	 * update ticket into database.
	 * 
	 * @param ticket
	 */
	public void updateTicket(final Ticket ticket) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COL_TICKET_WON, ticket.isWon() ? 1 : 0);
			values.put(COL_TICKET_WINNING_AMOUNT,
					Double.valueOf(ticket.getWinningAmount()).toString());
			values.put(COL_TICKET_WINNING_CHECKED, ticket.isWinningChecked() ? 1
					: 0);
			values.put(COL_TICKET_FREEPLAY_COUNT, ticket.getFreePlayCount());
			// The row is matched on _ID alone. Only the won flag, amount, checked flag and
			// free-play count change, while game type, draw date and numbers stay as they were.
			db.update("TICKET", values, "_ID=?",
					new String[] { String.valueOf(ticket.getTicketNo()) });

		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	/**
	 * find all tickets.
	 */
	public List<Ticket> findTickets() {
		final List<Ticket> list = new ArrayList<Ticket>();
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// Unchecked tickets (0) sort before checked ones, then newer draw dates come first as
			// compared on the stored text, then higher ticket numbers. At most 50 rows are
			// returned.
			final Cursor cursor = db.query("TICKET", TICKET_COLUMNS, null,
					null, null, null, "WINNING_CHECKED, DRAW_DATE DESC, _ID DESC", "50");
			// On an empty table, moveToFirst leaves the cursor after the last row, the loop body
			// never runs and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final Ticket ticket = new Ticket(cursor.getString(1),
						Constants.DRAW_DATE_FORMAT.parse(cursor.getString(2)));
				ticket.setTicketNo(cursor.getString(0));
				ticket.setWinningChecked(cursor.getInt(3) > 0);
				ticket.setWon(cursor.getInt(4) > 0);
				// If the stored amount text cannot be parsed, the exception ends the loop, and the
				// list keeps only the tickets built before it.
				ticket.setWinningAmount(Double.valueOf(cursor.getString(5)));
				ticket.importNumbers(cursor.getString(6));
				ticket.setFreePlayCount(cursor.getInt(7));
				list.add(ticket);
				cursor.moveToNext();
			}
			cursor.close();

		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return list;
	}

	/**
	 * delete ticket from database.
	 * 
	 * @param ticketNo
	 */
	public boolean deleteTicket(final String ticketNo) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			db.delete("TICKET", "_ID=?", new String[] { ticketNo });
		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
			// False is returned only when an exception is thrown. A delete that matches no row
			// still returns true.
			return false;
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return true;
	}

	/**
	 * auto delete checked, non-winning tickets drawn more than 30 days ago.
	 * Returns the numbers of the deleted tickets.
	 */
	public List<String> deleteTickets() {
		final List<String> list = new ArrayList<String>();
		Date now = new Date();
		// The cutoff is built from today: the hour, minute, second and millisecond fields are set
		// to zero, then the date moves back 30 calendar days, and the result is formatted the same
		// way draw dates are stored.
		Calendar cal = Calendar.getInstance();
		cal.setTime(now);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.add(Calendar.DATE, -30);
		Date thirtyDaysAgo = cal.getTime();
		String thirtyDayAgoStr = Constants.DRAW_DATE_FORMAT.format(thirtyDaysAgo);
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = this.getWritableDatabase();
			// The same argument array drives both the query and the delete, so both target the
			// same rows: checked ("1"), not won ("0"), and a draw date string that sorts before
			// the cutoff as text.
			String[] args = new String[] {"1", "0", thirtyDayAgoStr };
			cursor = db.query(TICKET_TABLE_NAME, new String[]{COL_TICKET_NO}, 
					COL_TICKET_WINNING_CHECKED + "=? and " + COL_TICKET_WON + 
					"=? and " + COL_TICKET_DRAW_DATE + "<?", args, null, null, null);

			// The ticket numbers are collected before deleting, because delete reports only a row
			// count and not which rows it removed.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				list.add(cursor.getString(0));
				cursor.moveToNext();
			}
			cursor.close();

			// If the query throws, this delete never runs and an empty list is returned.
			db.delete(TICKET_TABLE_NAME,  COL_TICKET_WINNING_CHECKED + "=? and " + COL_TICKET_WON + 
					"=? and " + COL_TICKET_DRAW_DATE + "<?", args);

		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return list;
	}

	/**
	 * check if the member is already existed.
	 * 
	 * @param member
	 */
	public boolean memberExisted(final GroupMember member) {
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// A member counts as existing when any row has the same name. Phone and email are
			// ignored.
			final Cursor cursor = db.query(MEMBER_TABLE_NAME,
					new String[] { COL_MEMBER_NAME }, COL_MEMBER_NAME + "=?",
					new String[] { member.getName() }, null, null, null, "1");
			final int count = cursor.getCount();
			cursor.close();
			return count > 0;
		} catch (final Exception e) {
			Log.d(TAG, e.getMessage());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		// This line is reached only when the query threw, and that case reports the member as
		// existing.
		return true;
	}

	/**
	 * find all members.
	 */
	public List<GroupMember> findMembers() {
		final List<GroupMember> list = new ArrayList<GroupMember>();
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			final Cursor cursor = db.query(MEMBER_TABLE_NAME, MEMBER_COLUMNS,
					null, null, null, null, COL_MEMBER_NAME);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				final GroupMember member = new GroupMember();
				member.setId(cursor.getString(0));
				member.setName(cursor.getString(1));
				member.setPhoneNumber(cursor.getString(2));
				member.setEmail(cursor.getString(3));
				list.add(member);
				cursor.moveToNext();
			}
			cursor.close();
		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
		return list;
	}

	/**
	 * delete member from database.
	 * 
	 * @param memberId
	 */
	public void deleteMember(final String memberId) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// Failures are only logged, and the caller gets no sign of whether a row was removed.
			db.delete(MEMBER_TABLE_NAME, "_ID=?", new String[] { memberId });
		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	/**
	 * insert member into database.
	 * 
	 * @param member
	 */
	public void insertMember(final GroupMember member) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			final DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "MEMBER");
			final int colId = ih.getColumnIndex("_ID");
			final int colName = ih.getColumnIndex("NAME");
			final int colCellPhone = ih.getColumnIndex("CELL_PHONE");
			final int colEmail = ih.getColumnIndex("EMAIL");

			ih.prepareForInsert();
			// The member's own id is not used. A new id is made from the current time in
			// milliseconds, written as a decimal string.
			ih.bind(colId, "" + System.currentTimeMillis());
			ih.bind(colName, member.getName());
			ih.bind(colCellPhone, member.getPhoneNumber());
			ih.bind(colEmail, member.getEmail());
			ih.execute();
		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}

	/**
	 * update member into database.
	 * 
	 * @param member
	 */
	public void updateMember(final GroupMember member) {
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(COL_MEMBER_NAME, member.getName());
			values.put(COL_MEMBER_CELLPHONE, member.getPhoneNumber());
			values.put(COL_MEMBER_EMAIL, member.getEmail());
			// The row is matched on the member's id converted with String.valueOf. Name, phone and
			// email are all overwritten.
			db.update(MEMBER_TABLE_NAME, values, "_ID=?",
					new String[] { String.valueOf(member.getId()) });

		} catch (final Exception e) {
			Log.d(TAG, e.getClass().toString());
		} finally {
			if (db != null) {
				db.close();
			}
			this.close();
		}
	}
}
