/*
 * Shows a scanned lottery ticket and lets the user correct it, save it, check it, share it or
 * replay it. In new mode the cropped image is reduced to black and white at the saved contrast
 * level, read by Tesseract as digits only, and turned into a Ticket that refresh() lists. In open
 * mode a ticket from the intent is shown with its stored image. Any change that reaches the
 * database sets ticketChanged, which back() returns to the caller. Constants.gameType and
 * Constants.drawDate are shared state: ocr() reads them to build tickets, and the replay dialog
 * writes them.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Draw;
import com.obvalix.lotterywinner.model.Game;
import com.obvalix.lotterywinner.model.Number;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Validation;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinner.util.SystemHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class OcrActivity extends Activity {
	private static final String TAG = "OcrActivity";
	private DatePicker drawDatePicker;
	private Button okButton;
	private Ticket ticket;
	private TextView textView;
	private Button helpButton;
	private ListView numberList;
	private ArrayAdapter<Draw> drawsAdaptor;
	/**
	 * Set after a database write here or in CheckWinningActivity, and returned by back() so the
	 * caller knows to reload.
	 */
	private boolean ticketChanged;
	private ImageView imageView;
	/**
	 * Either Constants.MODE_NEW (fresh scan, numbers editable) or Constants.MODE_OPEN (stored
	 * ticket passed in the intent); it selects the image source, the visible panels and whether
	 * number buttons open the picker.
	 */
	private String mode;
	private EditText editTextContrast;
	/**
	 * Source image for OCR; normalize() works on copies, so changing the contrast re-thresholds
	 * from this unaltered bitmap.
	 */
	private Bitmap imageViewBitmap;
	private Bitmap normalizedBitmap;
	private static final int REQUEST_CODE_CHECK_WINNING = 0;
	private DBOpenHelper dbHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.ocr);

		ticketChanged = false;
		
		Intent intent = getIntent();
		mode = intent.getStringExtra(Constants.KEY_MODE);
		if(Constants.MODE_OPEN.equals(mode))
			ticket =(Ticket) intent.getSerializableExtra(Constants.KEY_TICKET);
		
		dbHelper = new DBOpenHelper(this);
		textView = (TextView) findViewById(R.id.textViewTicketNumbers);
		imageView = (ImageView)findViewById(R.id.ImageViewNumbers);
		numberList = (ListView) findViewById(R.id.numberList);
		
		// getBitmap() reads mode and, in open mode, ticket, so both must be set before this call.
		imageViewBitmap = getBitmap();
		
		if(Constants.MODE_OPEN.equals(mode))
			imageView.setImageBitmap(imageViewBitmap);
		
		Button saveTicketButton = (Button) findViewById(R.id.saveTicket);

		saveTicketButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				save();
			}
		});

		Button checkWinningButton = (Button) findViewById(R.id.checkWinning);
		checkWinningButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				checkWinning();
			}
		});
		
		Button shareTicketButton = (Button) findViewById(R.id.shareTicket);

		shareTicketButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				shareTicket();
			}
		});

		Button backButton = (Button) findViewById(R.id.ocrBack);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				back();
			}
		});

		helpButton = (Button) findViewById(R.id.helpButton);
		helpButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				help();
			}
		});

		LinearLayout contrastLayout = (LinearLayout)findViewById(R.id.contrastLayout);
		editTextContrast = (EditText) findViewById(R.id.editTextContrast);
		// The contrast level persists across launches; 75 is the default used here, by the default
		// button and by adjustContrast().
		SharedPreferences settings = getSharedPreferences(Constants.SETTING_FILE, MODE_PRIVATE);
		int lvl = settings.getInt(Constants.KEY_CONTRAST_LEVEL, 75);
		editTextContrast.setText(String.valueOf(lvl));

		Button buttonContrastUp = (Button) findViewById(R.id.buttonContrastUp);
		buttonContrastUp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				adjustContrast(1);
			}
		});
		
		Button buttonContrastDown = (Button) findViewById(R.id.buttonContrastDown);
		buttonContrastDown.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				adjustContrast(-1);
			}
		});

		Button buttonContrastDefault = (Button) findViewById(R.id.buttonContrastDefault);
		buttonContrastDefault.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				setContrastLevel(75);
			}
		});
		
		LinearLayout optionalLayout = (LinearLayout)findViewById(R.id.optionalLayout);
		Button buttonPlayAgain = (Button) findViewById(R.id.buttonPlayAgain);
		buttonPlayAgain.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				playAgain();
			}
		});

		// Only new mode runs OCR and shows the contrast controls. Open mode shows the replay panel
		// only for a 6/49 ticket.
		if(Constants.MODE_NEW.equals(mode))
		{
			ocr();
			optionalLayout.setVisibility(View.GONE);
		}
		else
		{
			contrastLayout.setVisibility(View.GONE);
			if(ticket != null){
				if (!Game.GAME_TYPE_649.equals(ticket.getGame().getGameType()))
					optionalLayout.setVisibility(View.GONE);
			}
			else
				optionalLayout.setVisibility(View.GONE);
		}
		 // Look up the AdView as a resource and load a request.
	    AdView adView = (AdView)this.findViewById(R.id.adView);
	    adView.loadAd(new AdRequest.Builder().build());
		// In new mode ocr() has already run, so refresh shows its result or the failure message.
		refresh();
	}
	protected void help(){
		Intent intent = new Intent().setClass(this, GuideActivity.class);
		startActivity(intent);
	}
	/**
	 * Steps the level by the given amount, for example 75 with +1 gives 76, then saves it and runs
	 * OCR again through setContrastLevel().
	 */
	private void adjustContrast(int size){
		int lvl;
		try {
			lvl = Integer.parseInt(editTextContrast.getText().toString());
		} catch (NumberFormatException e) {
			// A cleared field steps from the level last saved.
			lvl = getSharedPreferences(Constants.SETTING_FILE, MODE_PRIVATE).getInt(Constants.KEY_CONTRAST_LEVEL, 75);
		}
		lvl += size;
		setContrastLevel(lvl);
	}
	/**
	 * DatePicker.init does not call its listener for the starting date, so the OK button is
	 * checked here once. If the preset date is a Wednesday or Saturday it is enabled at once.
	 */
	private void playAgain() {
		promptGameDate();
		if (okButton != null) {
			okButton.setEnabled(shouldOkButtonEnabled());
		}
	}
	/**
	 * Saves the level before calling ocr(), because normalize() reads the threshold back from the
	 * text field.
	 */
	private void setContrastLevel(int lvl) {
		editTextContrast.setText(String.valueOf(lvl));
		SharedPreferences settings = getSharedPreferences(Constants.SETTING_FILE, MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(Constants.KEY_CONTRAST_LEVEL, lvl);
	    editor.commit();
		ocr();
		refresh();
	}

	/**
	 * A ticket already in the database is updated. A new one is inserted and its image saved, so
	 * the image is written only on first save.
	 */
	protected void save() {
		if(ticket == null)
			return;
		if(!ticket.isValid()){
			DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
		}else{
			if(dbHelper.ticketExisted(ticket)){
				dbHelper.updateTicket(ticket);
			}else{
				dbHelper.insertTicket(ticket);
				SystemHelper.saveTicketImage(this, ticket);
			}
			ticketChanged = true;
			DialogFactory.showMessage(this, R.string.msg_ticket_saved);
		}
	}
	
	protected void checkWinning() {
		if(ticket != null){
			if(!ticket.isValid()){
				DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
			}else{
				Intent intent = new Intent().setClass(this, CheckWinningActivity.class);
				intent.putExtra(Constants.KEY_TICKET, ticket);
				startActivityForResult(intent, REQUEST_CODE_CHECK_WINNING);
			}
		}
	}

	protected void shareTicket() {
		if(ticket != null){
			if(!ticket.isValid()){
				DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
			}else{
				
				Intent intent = new Intent().setClass(this, ShareTicketActivity.class);
				intent.putExtra(Constants.KEY_TICKET, ticket);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * The result code is always RESULT_CANCELED; the caller learns of changes from the
	 * KEY_TICKET_CHANGED extra.
	 */
	private void back(){
		Intent intent = new Intent();
		intent.putExtra(Constants.KEY_TICKET_CHANGED, ticketChanged);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_CHECK_WINNING && resultCode == RESULT_CANCELED && data != null
				&& data.getBooleanExtra(Constants.KEY_TICKET_CHANGED, false))
			ticketChanged = true;
	}
	/**
	 * Returns the decoded image, a placeholder drawable if a stored ticket has no PNG, or null if
	 * reading fails; the exception is only logged.
	 */
	private Bitmap getBitmap() {
		Bitmap bitmap = null;
		FileInputStream in = null;
		try{
			if (Constants.MODE_NEW.equals(mode))
				in = openFileInput(Constants.TMP_CROP_IMAGE_PATH);
			else if (Constants.MODE_OPEN.equals(mode)){
				File externalDir = Environment.getExternalStorageDirectory();
				// Stored ticket images live under the external storage root in lotterywinner/,
				// named by ticket number.
				File dir = new File(externalDir.getAbsolutePath() + "/lotterywinner");
				File file = new File(dir, ticket.getTicketNo() + ".png");
				if(!file.exists())
					return BitmapFactory.decodeResource(getResources(), R.drawable.picture_not_found);
				in = new FileInputStream(file);
			}
			
			// Receives the decoder's padding; it is not read afterwards.
			Rect rect = new Rect(-1, -1, -1, -1);

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;

			bitmap = BitmapFactory.decodeStream(in, rect, options);
		}
		catch (Exception ex)
		{
			Log.d(TAG, ex.getMessage());
		}
		finally{
			if(in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}

		return bitmap;
	}
	
	/**
	 * Produces a two-tone copy. Each pixel becomes the sum of its three color bytes (0 to 765),
	 * and the mean of those sums is scaled by the contrast percent to give a threshold. For
	 * example, a mean of 600 at level 75 gives 450, so a pixel summing to 300 turns black and one
	 * summing to 500 turns white.
	 */
	private Bitmap normalize(Bitmap originalBitmap){
		Bitmap destBitmap = originalBitmap.copy(Bitmap.Config.ARGB_8888, true);
	    int W, H;
	    int[] pixels;
	    W = originalBitmap.getWidth();
	    H = originalBitmap.getHeight();
	    // The pixel array is reused: after the first pass it holds the channel sums instead of
	    // colors.
	    pixels = new int[W * H];
	    originalBitmap.getPixels(pixels, 0, W, 0, 0, W, H);
	    long sum = 0;
	    for(int x = 0; x < W; x++){
	    	for(int y = 0; y < H; y++){
	    		int p = pixels[x + y * W];
	    		int b = (p & 0xFF0000) >> 16;
	    		int g = (p & 0xFF00) >> 8;
	    		int r = (p & 0xFF);
	    		int gray = b + g + r;
	    		pixels[x + y * W] = gray;
	    		sum += gray;
	    	}
	    }
	    // An empty bitmap divides by zero here. In ocr() that exception is caught and the previous
	    // ticket is kept.
	    long val = sum / (W * H);
	    
		// This throws if the field is not an integer. In ocr() that is caught the same way as an
		// OCR failure.
		int contrastLevel = Integer.parseInt(editTextContrast.getText().toString());

	    // Integer math, so the threshold is truncated: 601 * 75 / 100 gives 450.
	    val = val * contrastLevel  / 100;	// denoising
	    
	    for(int x = 0; x < W; x++)
	    	for(int y = 0; y < H; y++){
	    		int p = pixels[x + y * W];
	    		// Pixels equal to the threshold count as dark.
	    		if(p <= val)
	    			p = 0x000000;
	    		else
	    			p = Color.WHITE;
	    		
	    		destBitmap.setPixel(x, y, p);
	    	}
	    return destBitmap;
	}
	/**
	 * On success, replaces ticket with one built from the recognised digits. On any failure (no
	 * text, bad contrast field, Tesseract error) the exception is logged and the previous ticket,
	 * possibly null, stays for refresh() to show.
	 */
	private void ocr(){
		try{
			if(normalizedBitmap != null){
				// Frees the previous thresholded image before a new one replaces it, since
				// repeated contrast changes would otherwise pile up bitmaps.
				normalizedBitmap.recycle();
			}
			normalizedBitmap = normalize(imageViewBitmap);
			imageView.setImageBitmap(normalizedBitmap);
			String externalDir = Environment.getExternalStorageDirectory().getAbsolutePath();
			// Tesseract looks for its 'eng' trained data under this external directory.
			String datapath = externalDir + "/lotterywinner/";
			TessBaseAPI baseAPI = new TessBaseAPI();
			baseAPI.init(datapath, "eng");
			// treat the image as a single uniform block of text
			baseAPI.setPageSegMode(6);
			// Restricts recognition to digits. Spaces and newlines can still appear, which is why
			// the loop below keeps only 0 to 9.
			baseAPI.setVariable("tessedit_char_whitelist", "0123456789");
			baseAPI.setImage(normalizedBitmap);
			String ocrText = baseAPI.getUTF8Text();
			baseAPI.end();
			
			StringBuilder stringBuilder = new StringBuilder();
			// All whitespace counts as failure. Otherwise digits are concatenated, so "01 02\n03"
			// becomes "010203" for importNumbers to split.
			if(ocrText != null && ocrText.trim().length() > 0) {
				for(int i= 0; i<ocrText.length(); i++){
					char c = ocrText.charAt(i);
					if(c >= '0' && c <= '9'){
						stringBuilder.append(c);
					}
				}
			}
			else{
				throw new Exception("OCR failed!");
			}
			String numbers = stringBuilder.toString();
			// The game type and draw date come from the shared Constants fields, not from the
			// intent.
			ticket = new Ticket(Constants.gameType, Constants.drawDate);
			ticket.importNumbers(numbers); 
		}
		catch(Exception ex){
			Log.d(TAG, "Exception occured:" + ex.getMessage());
		}
	}
	/**
	 * Screen will be refreshed by refresh method. Call refresh method whenever
	 * data changed.
	 */
	public void refresh() {
		// A null ticket means OCR failed or nothing was passed, so the failure text and help
		// button replace the list.
		if (ticket == null) {
			numberList.setVisibility(View.GONE);
			textView.setVisibility(View.VISIBLE);
			textView.setGravity(Gravity.LEFT);
			textView.setText(R.string.msg_ocr_failed);
			helpButton.setVisibility(View.VISIBLE);
		} else {
			if(Constants.MODE_NEW.equals(mode)){
				textView.setVisibility(View.VISIBLE);
			}else{
				textView.setVisibility(View.GONE);
			}
			textView.setGravity(Gravity.LEFT);
			textView.setText(R.string.label_info_correct_number);
			helpButton.setVisibility(View.GONE);
			numberList.setVisibility(View.VISIBLE);
			
			if(ticket.getDraws() != null){
				// A fresh adapter is built on each refresh. It is filled below only when at least
				// one draw has numbers.
				this.drawsAdaptor = new ArrayAdapter<Draw>(this, R.layout.numberrow) {
					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						View row;
						if (convertView == null) {
							LayoutInflater inflator = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							row = inflator.inflate(R.layout.numberrow, null);
						} else {
							row = convertView;
						}
						Draw draw = getItem(position);
						if(draw != null){
							Button[] btnNumbers = null;
							
							// Six-number games hide the seventh button. Any other count uses all
							// seven, so a draw can show at most seven numbers.
							if(ticket.getGame().getNumberCountEachDraw() == 6){
								btnNumbers = new Button[]{
										(Button)row.findViewById(R.id.btn01),
										(Button)row.findViewById(R.id.btn02),
										(Button)row.findViewById(R.id.btn03),
										(Button)row.findViewById(R.id.btn04),
										(Button)row.findViewById(R.id.btn05),
										(Button)row.findViewById(R.id.btn06)
								};
								Button btn = (Button)row.findViewById(R.id.btn07);
								btn.setVisibility(View.GONE);
							}
							else{
								btnNumbers = new Button[]{
									(Button)row.findViewById(R.id.btn01),
									(Button)row.findViewById(R.id.btn02),
									(Button)row.findViewById(R.id.btn03),
									(Button)row.findViewById(R.id.btn04),
									(Button)row.findViewById(R.id.btn05),
									(Button)row.findViewById(R.id.btn06),
									(Button)row.findViewById(R.id.btn07)
								};
							}
							
							for(int j = 0; j< draw.getNumbers().size(); j++){
								final Number number = draw.getNumbers().get(j);

								Button btn = btnNumbers[j];
								
								btn.setText(number.getNum());
								int color = Color.BLACK;
								// Numbers of a draw that fails validation are shown in blue
								// instead of black.
								if(draw.isValid() == false){
									color = Color.BLUE;
								}
								btn.setTextColor(color);
								btn.setOnClickListener(new OnClickListener() {
									
									@Override
									public void onClick(View v) {
										// Only a fresh scan can be corrected; in open mode the
										// buttons do nothing.
										if(Constants.MODE_NEW.equals(mode)){
											showNumberPicker(number);
										}
									}
								});
							}
						}
						return row;
					}
				};
				numberList.setAdapter(this.drawsAdaptor);
			}

			// Renders each draw as space-separated numbers, wrapping invalid ones in parentheses,
			// e.g. "( 01 02 03 04 05 06 )". Here it only decides whether any draw had numbers.
			StringBuilder sb = new StringBuilder();
			if(ticket.getDraws() != null)
				for(Draw draw : ticket.getDraws()){
					if(draw.getNumbers() != null){
						if(draw.isValid() == false)
							sb.append("( ");
						for(Number number : draw.getNumbers()){
							sb.append(number.getNum());
							sb.append(' ');
						}
						if(draw.isValid() == false)
							sb.append(")");

						sb.append("\n");
					}
				}
			// An empty result is treated like an OCR failure even though the ticket exists.
			if (sb.length() == 0) {
				numberList.setVisibility(View.GONE);
				textView.setVisibility(View.VISIBLE);
				textView.setGravity(Gravity.LEFT);
				textView.setText(R.string.msg_ocr_failed);
				helpButton.setVisibility(View.VISIBLE);
			} else {
				helpButton.setVisibility(View.GONE);
				if(Constants.MODE_NEW.equals(mode)){
					textView.setVisibility(View.VISIBLE);
				}else{
					textView.setVisibility(View.GONE);
				}
				textView.setGravity(Gravity.CENTER_HORIZONTAL);
				textView.setText(R.string.label_info_correct_number);

				// Safe to use here: a non-empty sb needs non-null draws, and in that case the
				// adapter was just created above.
				this.drawsAdaptor.clear();
				List<Draw> draws = ticket.getDraws();
				if(draws != null)
					for (Draw draw : draws) {
						this.drawsAdaptor.add(draw);
					}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Only the source bitmap is freed here; normalizedBitmap is freed only when ocr() replaces
		// it.
		if(imageViewBitmap != null)
			imageViewBitmap.recycle();
		super.onDestroy();
	}
	/**
	 * The Number being edited, held so the picker's click handler can change it through
	 * correctNumber().
	 */
	private Number correctNumber;

	/**
	 * Labels the picker's buttons row by row with zero-padded values 01, 02, … up to the game's
	 * maximum, and marks the current value in red. Picking one rewrites selectedNumber in place.
	 */
	private void showNumberPicker(final Number selectedNumber) {
		correctNumber = selectedNumber;
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(R.string.label_correct_number);
		View view = getLayoutInflater().inflate(R.layout.numberpicker, null);
		builderSingle.setView(view);

		final AlertDialog dialog = builderSingle.create();
		Button buttonPickerCancel = (Button) view.findViewById(R.id.buttonPickerCancel);
		buttonPickerCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		// Default range when no ticket is available.
		String maxNumber = "49";
		if(ticket != null)
			maxNumber = ticket.getGame().getMaxNumber();

		
		ViewGroup viewGroup = (ViewGroup) view;
		final DecimalFormat df = new DecimalFormat("00");
		
		OnClickListener numberButtonClickedHandler = new OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;
				String number = button.getText().toString();
				correctNumber(number);
				dialog.dismiss();
			}
		};

		int num = 0;
		for(int i = 0; i< viewGroup.getChildCount(); i++){
			View v = viewGroup.getChildAt(i);
			if(v instanceof LinearLayout){
				ViewGroup ll = (ViewGroup) v;
				for(int j = 0; j < ll.getChildCount(); j++){
					View v2 = ll.getChildAt(j);
					if(v2 instanceof Button){
						Button button = (Button) v2;
						if(button != buttonPickerCancel){
							num++;
							String numStr = df.format(num);
							// String comparison matches numeric order only because both values are
							// two digits. With maxNumber "49", "50" compares greater and stops
							// labelling in that row.
							if(numStr.compareTo(maxNumber) > 0)
								break;
							button.setText(numStr);
							button.setOnClickListener(numberButtonClickedHandler);
							
							if(selectedNumber.getNum().equals(numStr))
								button.setTextColor(Color.RED);
						}
					}
				}
			}
		}
		dialog.show();
	}
	/**
	 * After the number changes, the ticket is validated again so draw validity, and with it the
	 * blue or black coloring, is up to date before the list redraws.
	 */
	private void correctNumber(String number) {
		if(correctNumber != null){
			this.correctNumber.setNum(number);
			Validation.validateTicket(ticket);
			this.drawsAdaptor.notifyDataSetChanged();
		}
	}
	/**
	 * Asks for the draw date for replaying this ticket's numbers. OK stays disabled until a valid
	 * draw day is chosen.
	 */
	private void promptGameDate(){
		AlertDialog.Builder builderSingle = new AlertDialog.Builder(this);
		builderSingle.setTitle(R.string.label_choose_date);
		View layout = this.getLayoutInflater().inflate(R.layout.choosedate, null);
		builderSingle.setView(layout);
		
		drawDatePicker = (DatePicker) layout.findViewById(R.id.datePickerDrawDate);

		drawDatePicker.setDescendantFocusability(DatePicker.FOCUS_BLOCK_DESCENDANTS);
		builderSingle.setPositiveButton(R.string.label_OK, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// This sets the shared game type for every later ticket that ocr() builds.
				Constants.gameType = Game.GAME_TYPE_649;
				try{
				// java.util.Date counts years from 1900 while DatePicker gives the full year,
				// hence the subtraction; the month is zero-based in both.
				Date drawDate = new Date(drawDatePicker.getYear() - 1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
				Constants.drawDate = drawDate;
				dialog.dismiss();

				playAgainTicket(drawDate);
				
				}catch(Exception ex){
					DialogFactory.showMessage(OcrActivity.this, R.string.msg_invalid_draw_date);
				}
			}
		});
		builderSingle.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				}
		});
		AlertDialog dialog = builderSingle.create();
		dialog.show();
		
		// The positive button exists only after show(), which is why it is fetched and disabled at
		// this point.
		okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		okButton.setEnabled(false);
				
		// Starts at the last chosen draw date if one exists, otherwise today; the year is
		// converted back from Date's 1900 base.
		Date date = new Date();
		if(Constants.drawDate != null)
			date = Constants.drawDate;
		drawDatePicker.init(date.getYear() + 1900, date.getMonth(), date.getDate(), new DatePicker.OnDateChangedListener() {
			
			@Override
			public void onDateChanged(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				if(okButton != null){
					okButton.setEnabled(shouldOkButtonEnabled());
				}
			}
		});
	}
	
	/**
	 * Date.getDay() counts from 0 for Sunday, so only Wednesdays (3) and Saturdays (6) enable OK.
	 */
	private boolean shouldOkButtonEnabled() {
		if(drawDatePicker == null)
			return false;
		boolean enabled = false;
		Date drawDate = new Date(drawDatePicker.getYear() - 1900, drawDatePicker.getMonth(), drawDatePicker.getDayOfMonth());
		int dayOfWeek = drawDate.getDay();
		if(dayOfWeek == 3 || dayOfWeek == 6)
			enabled = true;
		return enabled;
	}
	
	/**
	 * Copies the current numbers into a new 6/49 ticket for the chosen date by exporting and
	 * importing them. It is inserted only when valid and not already stored, and only that insert
	 * sets ticketChanged.
	 */
	private void playAgainTicket(Date drawDate) {
		if(ticket != null){
			Ticket newTicket = new Ticket(Game.GAME_TYPE_649, drawDate);
			String ticketNumbers = ticket.exportNumbers();

			newTicket.importNumbers(ticketNumbers);

			
			if(!newTicket.isValid()){
				DialogFactory.showMessage(this, R.string.msg_ticket_invalid);
			}else{
				if(dbHelper.ticketExisted(newTicket)){
					DialogFactory.showMessage(this, R.string.msg_ticket_existed);
				}else{
					dbHelper.insertTicket(newTicket);
					ticketChanged = true;
					DialogFactory.showMessage(this, R.string.msg_ticket_played_again);
				}
			}
		}
	}
}
