/*
 * Runs the app's start screen. It counts launches in shared preferences, prepares the OCR language
 * file on external storage, shows a help reminder and an ad, and routes taps on a text menu to
 * other screens. The new-ticket, saved-ticket and group actions first require camera and storage
 * permission, and granting it recreates the screen. A new ticket begins with a dialog that sets
 * the shared Constants.gameType and Constants.drawDate. It then moves through NewTicketActivity,
 * CropImageActivity and OcrActivity, each started from the previous one's result in
 * onActivityResult.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvalix.lotterywinner.model.Game;
import com.obvalix.lotterywinner.util.DialogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class MainActivity extends Activity {
	private static final String TAG = "MainActivity";
	private static final int REQUEST_CODE_NEW_TICKET = 0;
	private static final int REQUEST_CODE_CROP_IMAGE = 1;
	/**
	 * Menu clicks are matched by text, so these labels must equal the entries of
	 * R.array.console_menu exactly. An entry that matches none of them does nothing.
	 */
	private static final String MENU_NEW_TICKET = "New Ticket";
	private static final String MENU_OLD_TICKETS = "Saved Tickets";
	private static final String MENU_PRIZE_ESTIMATES = "Prize Estimates";
	private static final String MENU_GROUPS = "Group Members";
	private static final String MENU_HELP = "Help for First Time User";
	private static final String MENU_ABOUT = "About";
	private static final String MENU_EXIT = "Exit";

	private ListView menuList;
	private ArrayAdapter<String> menuAdaptor;
	/**
	 * Position of the chosen game in R.array.game_types and Game.ALL_GAMES, or -1 while none is
	 * picked. It is not reset between dialogs, so a later dialog opens with the last pick
	 * highlighted.
	 */
	private int gameTypeSelected = -1;
	private DatePicker drawDatePicker;
	/**
	 * Positive button of the most recent game-type dialog; it is null until the first dialog is
	 * shown.
	 */
	private Button okButton;
	ArrayAdapter<String> gameTypeAdaptor;
	/**
	 * Request code for the combined camera and storage permission request, checked in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE = 10;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// statistics
		SharedPreferences sp = getSharedPreferences(Constants.SETTING_FILE, MODE_PRIVATE);
		// Runs on every creation, including the recreate() after permissions are granted, so that
		// also counts as a start.
		int count = sp.getInt(Constants.KEY_START_COUNT, 0);
		count = count + 1;
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(Constants.KEY_START_COUNT, count);
		editor.commit();

		menuList = (ListView) findViewById(R.id.mainMenu);
		menuAdaptor = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, this.getResources().getStringArray(R.array.console_menu));

		menuList.setAdapter(menuAdaptor);

		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
				if (index >= 0) {
					String[] menuItems = MainActivity.this.getResources().getStringArray(R.array.console_menu);
					// The clicked position indexes the same array the adapter shows, and the label
					// found there picks the action.
					String menu = menuItems[index];
					if (MENU_EXIT.equals(menu)) {
						MainActivity.this.exit();
					} else if (MENU_NEW_TICKET.equals(menu)) {
						if (!checkPermission()) {
							return;
						}
						promptGameType();
						// promptGameType disables OK right after showing the dialog. This
						// re-checks it because gameTypeSelected and the draw date can carry over
						// from an earlier dialog.
						if (okButton != null) {
							okButton.setEnabled(shouldOkButtonEnabled());
						}
					} else if (MENU_OLD_TICKETS.equals(menu)) {
						if (!checkPermission()) {
							return;
						}
						MainActivity.this.manageTickets();
					} else if (MENU_PRIZE_ESTIMATES.equals(menu)) {
						MainActivity.this.prizeEstimates();
					} else if (MENU_GROUPS.equals(menu)) {
						if (!checkPermission()) {
							return;
						}
						MainActivity.this.manageGroups();
					} else if (MENU_HELP.equals(menu)) {
						MainActivity.this.help();
					} else if (MENU_ABOUT.equals(menu)) {
						MainActivity.this.about();
					}
				}
			}
		});

		// mkdir creates a single level, so the lotterywinner folder is made before its tessdata
		// subfolder.
		File sd = Environment.getExternalStorageDirectory();
		File dir = new File(sd.getAbsolutePath() + "/lotterywinner");
		if (!dir.exists()) {
			dir.mkdir();
		}
		dir = new File(sd.getAbsolutePath() + "/lotterywinner/tessdata");
		if (!dir.exists()) {
			dir.mkdir();
		}
		File file = new File(sd.getAbsolutePath() + "/lotterywinner/tessdata/eng.traineddata");
		// Without the storage permission the copy waits; granting it recreates this screen.
		if (!file.exists() && ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			OutputStream outs = null;
			InputStream inputs = null;
			try{
				outs = new FileOutputStream(file);
				byte[] buffer = new byte[2048];
				int len = 0;
				// The four raw parts are appended in this order into one eng.traineddata file.
				// read returns -1 at the end of each part, which ends that part's loop.
				inputs = getResources().openRawResource(R.raw.traineddata001);
				while((len = inputs.read(buffer)) >= 0){
					outs.write(buffer, 0, len);
				}
				// Each stream is closed and set to null once drained, so the finally block only
				// closes a stream that an exception left open.
				inputs.close();
				inputs = null;
				inputs = getResources().openRawResource(R.raw.traineddata002);
				while((len = inputs.read(buffer)) >= 0){
					outs.write(buffer, 0, len);
				}
				inputs.close();
				inputs = null;
				inputs = getResources().openRawResource(R.raw.traineddata003);
				while((len = inputs.read(buffer)) >= 0){
					outs.write(buffer, 0, len);
				}
				inputs.close();
				inputs = null;
				inputs = getResources().openRawResource(R.raw.traineddata004);
				while((len = inputs.read(buffer)) >= 0){
					outs.write(buffer, 0, len);
				}
				inputs.close();
				inputs = null;
			}catch(Exception e){
				Log.d(TAG, e.getMessage());
				// The app exits once the user has read the message and tapped OK.
				DialogFactory.showMessage(this, "System initialization failed, please verify if your SD Card is working correctly.", false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						System.exit(-1);
					}
				});
				// A partly written file is removed because the copy runs only when the file is
				// missing. Leaving it in place would skip the copy on every later start.
				if(file.exists()){
					file.delete();
				}
			} finally {
				if(outs != null){
					try{outs.close();}catch(IOException e){}
				}
				if(inputs != null){
					try{inputs.close();}catch(IOException e){}
				}
			}
		}
		// KEY_REMIND_HELP stays 0 until the reminder's listener stores 1, so the reminder
		// reappears on each start until then.
		if (0 == sp.getInt(Constants.KEY_REMIND_HELP, 0)) {
			DialogFactory.showMessage(this, R.string.tips_read_help, false, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					editor.putInt(Constants.KEY_REMIND_HELP, 1);
					editor.commit();
				}
			});
		}

		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest re = new AdRequest.Builder().build();
		adView.loadAd(re);
	}

	private void help() {
		Intent intent = new Intent();
		intent.setClass(this, GuideActivity.class);
		startActivity(intent);
	}

	private void about() {
		Intent intent = new Intent();
		intent.setClass(this, AboutActivity.class);
		startActivity(intent);
	}

	private void manageGroups() {
		Intent intent = new Intent();
		intent.setClass(this, MembersActivity.class);
		startActivity(intent);
	}

	private void manageTickets() {
		Intent intent = new Intent();
		intent.setClass(this, OldTicketsActivity.class);
		startActivity(intent);
	}

	private void prizeEstimates() {
		Intent intent = new Intent();
		intent.setClass(this, PriceEstimatetsActivity.class);
		startActivity(intent);
	}

	private void newTicket() {
		Intent intent = new Intent();
		intent.setClass(this, NewTicketActivity.class);
		// The result arrives in onActivityResult under REQUEST_CODE_NEW_TICKET.
		startActivityForResult(intent, REQUEST_CODE_NEW_TICKET);
	}

	private void exit() {
		// Clearing the shared draw date makes the next game-type dialog default to today.
		Constants.drawDate = null;
		this.finish();
	}
	
	/**
	 * Returns true only when both camera and storage access are held. Otherwise it asks for both
	 * at once and returns false, so the caller drops the tapped action.
	 */
	private boolean checkPermission() {
		int camera = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA);
		int storage = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if(camera != PackageManager.PERMISSION_GRANTED || storage != PackageManager.PERMISSION_GRANTED){
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
				    REQUEST_CODE);
			return false;
		}else {
			return true;
		}
	}
	
	@Override  
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {  
	    // This reports success and recreates the screen, so that onCreate copies the OCR data. It
	    // does not resume the action that triggered the request.
	    if (requestCode == REQUEST_CODE && grantResults.length > 0) {  
	        boolean granted = true;  
	        // A single denied entry stops the loop and leaves the screen unchanged, with no
	        // message.
	        for (int i = 0; i < grantResults.length; i++) {  
	            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {  
	                granted = false;  
	                break;  
	            }  
	        }  
	        if (granted == true) {  
	            Toast.makeText(getApplicationContext(), "Permissions are granted.", Toast.LENGTH_SHORT).show();  
	            recreate();
	        }
	    }  
	} 

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Drives the new-ticket chain: ticket screen, then image cropping, then OCR in new mode.
		// Any result code not handled below ends the chain.
		switch (requestCode) {
		case REQUEST_CODE_NEW_TICKET:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent().setClass(this, CropImageActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}else if(resultCode == 1000){
				// ticket numbers are to be keyed in manually
				this.newTicket();
			}
			break;
		case REQUEST_CODE_CROP_IMAGE:
			if (resultCode == Activity.RESULT_OK) {
				Intent intent = new Intent().setClass(this, OcrActivity.class);
				intent.putExtra(Constants.KEY_MODE, Constants.MODE_NEW);
				this.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
			}
			break;
		}
	}

	private void promptGameType() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.label_choose_game_type);
		final View layout = getLayoutInflater().inflate(R.layout.gametype, null);
		builder.setView(layout);
		
		final ListView gameTypeListView = (ListView) layout.findViewById(R.id.gameTypeListView);
		// Rows take their text from R.array.game_types by position rather than from the adapter's
		// items. refreshGameTypeList fills the adapter from that same array, so the row count
		// matches.
		gameTypeAdaptor = new ArrayAdapter<String>(this, R.layout.gametyperow) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = vi.inflate(R.layout.gametyperow, null);
				}
				if (position >= 0) {
					TextView txt = (TextView) convertView.findViewById(R.id.textViewGameTypeChoose);
					String[] gameTypes = MainActivity.this.getResources().getStringArray(R.array.game_types);
					txt.setText(gameTypes[position]);

					if (position == gameTypeSelected) {
						// Yellow marks the chosen game, white marks the rest.
						txt.setTextColor(Color.YELLOW);
					} else {
						txt.setTextColor(Color.WHITE);
					}
				}
				return convertView;
			}
		};

		gameTypeListView.setAdapter(gameTypeAdaptor);
		this.refreshGameTypeList();

		this.drawDatePicker = (DatePicker) layout.findViewById(R.id.datePickerDrawDate);
		drawDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

		builder.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				if (gameTypeSelected < 0) {
					DialogFactory.showMessage(MainActivity.this, R.string.msg_game_type_required);
				} else {
					// The list position indexes Game.ALL_GAMES, so R.array.game_types must list
					// the games in the same order.
					Constants.gameType = Game.ALL_GAMES[gameTypeSelected];
					try {
						// Date counts years from 1900 and months from zero, the same month
						// numbering DatePicker reports. The chosen date stays in
						// Constants.drawDate for the ticket screens and the next dialog.
						Constants.drawDate = new Date(drawDatePicker.getYear() - 1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
						dialog.dismiss();
						MainActivity.this.newTicket();
					} catch (Exception e) {
						DialogFactory.showMessage(MainActivity.this, R.string.msg_invalid_draw_date);
					}
				}
			}
		});
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
			}
		});

		final AlertDialog chooseGameTypeDialog = builder.create();
		chooseGameTypeDialog.show();
		// The button is fetched after show(), since the dialog creates its buttons when first
		// shown.
		this.okButton = chooseGameTypeDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		this.okButton.setEnabled(false);

		gameTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View v, int index, long arg3) {
				if (index >= 0) {
					MainActivity.this.gameTypeSelected = index;
				}
				if (MainActivity.this.okButton != null) {
					okButton.setEnabled(shouldOkButtonEnabled());
				}
				// Reloading the items makes the list redraw, which recolours the rows for the new
				// pick.
				MainActivity.this.refreshGameTypeList();
			}
		});
		
		// The picker starts at the last chosen draw date, or today when none is set, with the same
		// 1900 year offset.
		Date dt = new Date();
		if(Constants.drawDate!=null){
			dt = Constants.drawDate;
		}
		// Each date change re-checks whether the new day suits the chosen game.
		drawDatePicker.init(dt.getYear() + 1900, dt.getMonth(), dt.getDate(), new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				if (MainActivity.this.okButton != null) {
					okButton.setEnabled(shouldOkButtonEnabled());
				}
			}
		});
	}

	private void refreshGameTypeList() {
		this.gameTypeAdaptor.clear();
		for (String gt : this.getResources().getStringArray(R.array.game_types)) {
			this.gameTypeAdaptor.add(gt);
		}
	}

	// the OK button is enabled only when the draw date falls on a draw day of the chosen game
	private boolean shouldOkButtonEnabled() {
		// drawDatePicker is null until the first dialog has been built, and in that case OK stays
		// disabled.
		if (this.gameTypeSelected >= 0 && this.drawDatePicker != null) {
			String gt = Game.ALL_GAMES[this.gameTypeSelected];
			Date dt = new Date(this.drawDatePicker.getYear() - 1900, this.drawDatePicker.getMonth(), this.drawDatePicker.getDayOfMonth());
			// getDay counts weekdays from 0 for Sunday, so 2 and 5 are Tuesday and Friday for MAX,
			// and 3 and 6 are Wednesday and Saturday for 649. Any other game disables OK.
			int day = dt.getDay();
			if (Game.GAME_TYPE_MAX.equals(gt)) {
				return day == 2 || day == 5;
			} else if (Game.GAME_TYPE_649.equals(gt)) {
				return day == 3 || day == 6;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
