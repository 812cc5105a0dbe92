/*
 * Runs the app's main menu as a list screen and routes each menu choice to another activity. On
 * every start it counts launches in shared preferences and prepares folders on external storage,
 * building the OCR data file from four raw resources if it is not already there. Choosing a new
 * ticket opens a dialog for game type and draw date; the OK button is enabled only when the date
 * falls on a draw day for that game. The chosen game and date go into Constants, then control
 * passes through new-ticket, crop and OCR screens by chained activity results.
 */
package com.obvalix.lotterywinner;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.model.Game;
import com.obvalix.lotterywinner.util.DialogFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * Console app.
 */
public class CopyOfMainActivity extends ListActivity {
	private static final String TAG = "MainActivity";

	/**
	 * Clicks are matched by comparing row text with these labels, so the entries of
	 * R.array.console_menu must equal them exactly or the click does nothing.
	 */
	private static final String MENU_NEW_TICKET = "New Ticket";
	private static final String MENU_OLD_TICKETS = "Old Tickets";	
	private static final String MENU_PRIZE_ESTIMATES = "Prize Estimates";
	private static final String MENU_GROUPS = "Group Members";
	private static final String MENU_HELP = "Help for First Time User";
	private static final String MENU_ABOUT = "About";
	private static final String MENU_EXIT = "Exit";	

	private ArrayAdapter<String> menuAdaptor;

	/**
	 * These request codes tell onActivityResult which screen in the ticket flow has just returned.
	 */
	private static final int REQUEST_CODE_NEW_TICKET = 0;
	private static final int REQUEST_CODE_CROP_IMAGE = 1;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // count app starts
        SharedPreferences prefs = this.getSharedPreferences(Constants.SETTING_FILE, Context.MODE_PRIVATE);        
        // A missing key reads as 0, so the first launch stores 1.
        int startCount = prefs.getInt(Constants.KEY_START_COUNT, 0);
        startCount++;
        Editor editor = prefs.edit();
        editor.putInt(Constants.KEY_START_COUNT, startCount);
        editor.commit();

        menuAdaptor = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
        		getResources().getStringArray(R.array.console_menu));
        setListAdapter(menuAdaptor);
        
        // init Tesseract data for photo OCR
        File sdPath = Environment.getExternalStorageDirectory();
        // Each mkdir creates one level only, so the lotterywinner folder must exist before
        // tessdata or guide can be made inside it.
        File rootPath = new File(sdPath.getAbsolutePath() + "/lotterywinner");
        if(!rootPath.exists()){
            rootPath.mkdir();
        }
        File dataPath = new File(sdPath.getAbsolutePath() + "/lotterywinner/tessdata");
        if(!dataPath.exists()){
            dataPath.mkdir();
        }

        // check if the traindeddata exists, if exists, then skip copy and save the app load time.
        File dataFile = new File(sdPath.getAbsolutePath() + "/lotterywinner/tessdata/eng.traineddata");
        // The check makes the copy run once; later launches find the file and skip it.
        if(!dataFile.exists()){
            // init tessdata            
            OutputStream is = null;
            InputStream ris = null;
            int BUFF_SIZE = 2048;
            try {
            	is = new FileOutputStream(dataFile);            	
                byte [] buf = new byte[BUFF_SIZE];
                int len;
                // The four raw chunks are appended in order into one output stream, so
                // eng.traineddata is their concatenation and the order must stay 001 to 004.
                ris = getResources().openRawResource(R.raw.traineddata001);
                while((len = ris.read(buf))>=0){
                    is.write(buf,0,len);
                }
                ris.close();

                ris = getResources().openRawResource(R.raw.traineddata002);
                while((len = ris.read(buf))>=0){
                    is.write(buf,0,len);
                }
                ris.close();

                ris = getResources().openRawResource(R.raw.traineddata003);
                while((len = ris.read(buf))>=0){
                    is.write(buf,0,len);
                }
                ris.close();

                ris = getResources().openRawResource(R.raw.traineddata004);
                while((len = ris.read(buf))>=0){
                    is.write(buf,0,len);
                }
                ris.close();
            } catch(Exception e){
            	Log.d(TAG, e.getMessage());
            	// The app exits once the user has read the message and tapped OK.
            	DialogFactory.showMessage(this, "System initialization failed, please verify if your SD Card is working correctly.", false, new DialogInterface.OnClickListener() {
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			System.exit(-1);
            		}
            	});
            	// Deleting the partly written file matters because the existence check above would
            	// otherwise skip the copy on every later launch.
            	if(dataFile.exists()){
            		dataFile.delete();
            	}
            } finally {
                if(is!=null)try {is.close();} catch (IOException e) {}
                if(ris!=null)try {ris.close();} catch (IOException e) {}
            }	       	
        }

        // create new dir for guide images
        dataPath = new File(sdPath.getAbsolutePath() + "/lotterywinner/guide");
        if(!dataPath.exists()){
            dataPath.mkdir();
        }
   }
    
    /**
     * Copies a named asset into the guide folder on external storage, skipping it when a file of
     * that name is already present; on any failure it shows a message and ends the process.
     */
    private void copyFile(String fileName){
    	File dataFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() 
    			+ "/lotterywinner/guide/" + fileName);
        if(!dataFile.exists()){
            // copy the asset to the guide dir
            OutputStream is = null;
            InputStream ris = null;
            int BUFF_SIZE = 2048;
            try {
            	is = new FileOutputStream(dataFile);            	
                byte [] buf = new byte[BUFF_SIZE];
                int len;
                ris = getAssets().open(fileName);
                while((len = ris.read(buf))>=0){
                    is.write(buf,0,len);
                }
                ris.close();
            } catch(Exception e){
            	DialogFactory.showMessage(this, "System initialization failed, please verify if your SD Card is working correctly.");
                System.exit(-1);
            } finally {
                if(is!=null)try {is.close();} catch (IOException e) {}
                if(ris!=null)try {ris.close();} catch (IOException e) {}
            }	       	
        }    	
    }
    
    protected void onListItemClick(ListView l, View v, int position, long id) { 
    	
    	// The row's text, not its position, picks the action, so reordering the menu array does
    	// not change behaviour.
    	String selectedText = (String)getListView().getItemAtPosition(position);
    	if(MENU_EXIT.equals(selectedText)){
    		this.exit();    		
    	} else if(MENU_NEW_TICKET.equals(selectedText)){
    		this.promptGameType();    		
    		// promptGameType disables OK right after showing the dialog; this re-checks it,
    		// because gameTypeSelected keeps its value from an earlier dialog and the date picker
    		// has been set by then, so OK can be valid at once.
    		if(okButton!= null){
    			okButton.setEnabled(shouldOkButtonEnabled());
    		}
    	} else if(MENU_OLD_TICKETS.equals(selectedText)){
    		this.manageTickets();
    	} else if(MENU_PRIZE_ESTIMATES.equals(selectedText)){
    		this.prizeEstimates();
    	} else if(MENU_GROUPS.equals(selectedText)){
    		this.manageGroups();
    	} else if(MENU_HELP.equals(selectedText)){
    		this.help();
    	} else if(MENU_ABOUT.equals(selectedText)){
    		this.about();
    	}
    }
        
    private void help(){
    	Intent i = new Intent()
		.setClass(this, GuideActivity.class);		

		startActivity(i);    	
    }

    private void about(){    	
    	Intent i = new Intent()		
				.setClass(this, AboutActivity.class);		
		startActivity(i);    	
    }
    
    private void manageGroups(){
    	Intent i = new Intent()		
				.setClass(this, MembersActivity.class);		
		startActivity(i);    	
    }
    
    private void manageTickets(){
    	Intent i = new Intent();
		i.setClass(this, OldTicketsActivity.class);
		startActivity(i);
    }
    
    private void prizeEstimates(){    	
    	Intent i = new Intent();
		i.setClass(this, PriceEstimatetsActivity.class);
		startActivity(i);
    }
    
    /**
     * Started for a result so that onActivityResult can move on to cropping, or reopen this
     * screen.
     */
    private void newTicket(){    	
    	Intent i = new Intent();
		i.setClass(this, NewTicketActivity.class);
		startActivityForResult(i, REQUEST_CODE_NEW_TICKET);
    }
    
    private void exit(){
    	// Clearing the shared draw date makes the next dialog start on today's date rather than
    	// the last chosen one.
    	Constants.drawDate = null;
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // A new ticket returning RESULT_OK leads to the crop screen, and a crop returning
            // RESULT_OK leads to OCR in new mode.
            case REQUEST_CODE_NEW_TICKET:
                if (resultCode == RESULT_OK) {
                    // call crop image
                	Intent i = new Intent().setClass(this, CropImageActivity.class);
                	startActivityForResult(i, REQUEST_CODE_CROP_IMAGE);
                } else if(resultCode == 1000){
                	// reopen the new ticket screen
                	newTicket();
                }
                break;
            case REQUEST_CODE_CROP_IMAGE:
            	if(resultCode == RESULT_OK){
            		Intent i = new Intent().setClass(this, OcrActivity.class);
            		i.putExtra(Constants.KEY_MODE, Constants.MODE_NEW);
                	startActivityForResult(i, REQUEST_CODE_CROP_IMAGE);
            	}
        }
    }
    
    // prompt user to select game type
    
	private Button okButton;
	private DatePicker drawDatePicker;
	/**
	 * Index into both R.array.game_types and Game.ALL_GAMES, so the two must list games in the
	 * same order; -1 means nothing chosen yet.
	 */
	private int gameTypeSelected = -1;
    ArrayAdapter<String> gameTypeAdaptor;

    private void promptGameType(){
        AlertDialog.Builder gameTypeChooserDialog = new AlertDialog.Builder(CopyOfMainActivity.this);
        gameTypeChooserDialog.setTitle(R.string.label_choose_game_type);

        
        //load layout dynamically
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.gametype, null);
        gameTypeChooserDialog.setView(dialogView);

        ListView gameTypeListView = (ListView) dialogView.findViewById(R.id.gameTypeListView); 
        
        // The adapter draws each row from R.array.game_types by position, not from its own items,
        // and marks the selected row in yellow and the others in white.
        gameTypeAdaptor = new ArrayAdapter<String>(this, R.layout.gametyperow){ 
        	@Override
        	public View getView(int position, View convertView, ViewGroup parent) {
	            if (convertView == null) {
	                convertView = ((LayoutInflater) getSystemService(
	                        Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.gametyperow, null);
	            }
	            if(position >= 0){
		            TextView tv = (TextView) convertView.findViewById(R.id.textViewGameTypeChoose);
		            String[] gameTypes = getResources().getStringArray(R.array.game_types);
		            tv.setText(gameTypes[position]);
		            if(position == gameTypeSelected){
		            	tv.setTextColor(Color.YELLOW);
		            } else {
		            	tv.setTextColor(Color.WHITE);
		            }
	            }
	            return convertView;        		
        	}
    	};
        gameTypeListView.setAdapter(gameTypeAdaptor);
        // Filling the adapter gives the list its row count; the text itself comes from getView.
        refreshGameTypeList();
	
        drawDatePicker = (DatePicker)dialogView.findViewById(R.id.datePickerDrawDate);
		// Blocking descendant focus keeps the picker's inner fields from taking focus.
		drawDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);

        
        gameTypeChooserDialog.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	
            	if(gameTypeSelected < 0){
            		DialogFactory.showMessage(CopyOfMainActivity.this, R.string.msg_game_type_required);
            		return;
            	}

            	// The chosen game is stored in shared static state for the screens that follow.
            	Constants.gameType = Game.ALL_GAMES[gameTypeSelected];
                
                try { 			
        			// The deprecated Date constructor wants year minus 1900 and a 0-based month;
        			// for example, 15 March 2014 becomes new Date(114, 2, 15). The catch shows an
        			// invalid-date message and leaves the dialog flow without starting the ticket
        			// screen.
        			Constants.drawDate = new Date(drawDatePicker.getYear() - 1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
        			dialog.dismiss();
        			CopyOfMainActivity.this.newTicket();        			
        		} catch (Exception e) {
        			DialogFactory.showMessage(CopyOfMainActivity.this, R.string.msg_invalid_draw_date);        	    			
        		}                
            }

        });

        gameTypeChooserDialog.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });    
        
        AlertDialog dialog = gameTypeChooserDialog.create();
        dialog.show();
		// The dialog's buttons exist only once the dialog has been shown, so the button can be
		// fetched and disabled only after show().
		okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		okButton.setEnabled(false);
        
        gameTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a row stores its index, re-checks the OK button and refills the list so
                // every row redraws with the new highlight.
                if (position >= 0) {
                    gameTypeSelected = position;
                }
                if( okButton!= null ){
            		okButton.setEnabled(shouldOkButtonEnabled());
            	}
                refreshGameTypeList();
            }
        });
        // The picker starts on the last chosen draw date if one is kept in Constants, else on
        // today.
        Date initDate = new Date();
        if(Constants.drawDate != null){
        	initDate = Constants.drawDate;
        }
		// Date.getYear() counts from 1900 and getMonth() is 0-based, the same scheme
		// DatePicker.init expects for the month, so only the year needs the +1900 shift. Each date
		// change re-checks whether OK may be enabled.
		drawDatePicker.init(initDate.getYear() + 1900, initDate.getMonth(), initDate.getDate(), new OnDateChangedListener(){

			@Override
			public void onDateChanged(DatePicker picker, int year, int monthOfYear,
					int dayOfMonth) {
				if( okButton!= null ){
	        		okButton.setEnabled(shouldOkButtonEnabled());
	        	}
			}			
		});         
    }
    
    private void refreshGameTypeList(){
        // Clearing and re-adding the same strings makes the adapter notify the list, which is what
        // triggers the redraw of highlight colours.
        gameTypeAdaptor.clear();
        String[] gameTypes = getResources().getStringArray(R.array.game_types);
        for(String s : gameTypes){
        	gameTypeAdaptor.add(s);
        }    	
    }
    
    private boolean shouldOkButtonEnabled(){
    	
    	// No game chosen, or no dialog opened yet so no picker exists, means OK stays disabled.
    	if(gameTypeSelected < 0 || drawDatePicker == null){
    		return false;
    	} else {
    		String gameType = Game.ALL_GAMES[gameTypeSelected];
    		Date drawDate = new Date(drawDatePicker.getYear() - 1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
    		// getDay() returns 0 for Sunday through 6 for Saturday; for example, a picked Friday
    		// gives 5, valid only for GAME_TYPE_MAX, while Wednesday (3) or Saturday (6) is valid
    		// only for GAME_TYPE_649. Any other game type never enables OK.
    		int dayOfWeek = drawDate.getDay();
    		if(Game.GAME_TYPE_MAX.equals(gameType)){
    			return (dayOfWeek == 5);
    		} else if(Game.GAME_TYPE_649.equals(gameType)){
    			return (dayOfWeek == 3 || dayOfWeek == 6);
    		} else {
    			return false;
    		}
    	}
    }    
}
