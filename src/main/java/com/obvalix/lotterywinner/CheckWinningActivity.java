/*
 * Shows how a lottery ticket did in its draw. onCreate takes the ticket from the intent, shows its
 * game and date, and then fetches the draw results on a background task. When results arrive,
 * WinningProcessor marks the ticket against them and refresh fills in the summary, the main and
 * extra numbers, and one colored row per ticket draw. If the fetch fails, placeholder numbers and
 * the error message are shown instead. Save stores the checked ticket. Back may first prompt for a
 * rating before returning whether the ticket was saved.
 */
package com.obvalix.lotterywinner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.obvalix.lotterywinner.db.DBOpenHelper;
import com.obvalix.lotterywinner.model.Draw;
import com.obvalix.lotterywinner.model.Game;
import com.obvalix.lotterywinner.model.Ticket;
import com.obvalix.lotterywinner.model.Winning;
import com.obvalix.lotterywinner.model.WinningProcessor;
import com.obvalix.lotterywinner.util.DialogFactory;
import com.obvalix.lotterywinner.util.SystemHelper;

import java.text.SimpleDateFormat;
import java.util.List;

public class CheckWinningActivity extends Activity {

    private static final String TAG = "CheckWinningActivity";
    private ArrayAdapter<Draw> drawsAdaptor;
    private TextView tvTitle;
    /**
     * Becomes true after save writes the ticket; back returns it under KEY_TICKET_CHANGED.
     */
    private boolean ticketChanged;
    private TextView tvWinningAmount;
    private TextView tvMainDraw;
    private TextView tvAdditionalDraws;
    private ListView drawsPanel;
    /**
     * Null until the background fetch succeeds; refresh dereferences it, so refresh may only run
     * after a successful fetch.
     */
    private Winning winning;
    /**
     * Read from the intent without a null check; every later step dereferences it.
     */
    private Ticket ticket;
    private DBOpenHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.checkwinning);
        ticketChanged = false;
        dbHelper = new DBOpenHelper(this);

        Intent intent = getIntent();
        ticket = (Ticket) intent.getSerializableExtra(Constants.KEY_TICKET);

        tvTitle = (TextView) findViewById(R.id.textViewTitle);
        tvWinningAmount = (TextView) findViewById(R.id.textViewTicketWinningAmount);
        tvMainDraw = (TextView) findViewById(R.id.textViewMainDraw);
        tvAdditionalDraws = (TextView) findViewById(R.id.textViewAdditionalDraws);

        Button saveButton = (Button) this.findViewById(R.id.checkWinningSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        Button backButton = (Button) this.findViewById(R.id.checkWinningBack);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });

        drawsPanel = (ListView) findViewById(R.id.checkWinningDraws);
        // Each row shows the numbers of one ticket draw plus its prize. getView reuses convertView
        // when one is given and inflates drawrow otherwise.
        drawsAdaptor = new ArrayAdapter<Draw>(CheckWinningActivity.this, R.layout.drawrow) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if (row == null) {
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    row = inflater.inflate(R.layout.drawrow, null);
                }

                Draw draw = getItem(position);
                if (draw != null) {
                    TextView td;
                    // One slot per number, so a draw must hold at most eight numbers.
                    TextView tdNumber[] = new TextView[8];
                    tdNumber[0] = (TextView) row.findViewById(R.id.textViewNumber0);
                    tdNumber[1] = (TextView) row.findViewById(R.id.textViewNumber1);
                    tdNumber[2] = (TextView) row.findViewById(R.id.textViewNumber2);
                    tdNumber[3] = (TextView) row.findViewById(R.id.textViewNumber3);
                    tdNumber[4] = (TextView) row.findViewById(R.id.textViewNumber4);
                    tdNumber[5] = (TextView) row.findViewById(R.id.textViewNumber5);
                    tdNumber[6] = (TextView) row.findViewById(R.id.textViewNumber6);
                    tdNumber[7] = (TextView) row.findViewById(R.id.textViewNumber7);
                    td = (TextView) row.findViewById(R.id.textViewDrawPrize);
                    for (int i = 0; i < draw.getNumbers().size(); ++i) {
                        com.obvalix.lotterywinner.model.Number number = draw.getNumbers().get(i);
                        tdNumber[i].setText(number.getNum());
                        // Resets the color to white first because recycled rows keep the color of
                        // the draw they last showed.
                        tdNumber[i].setTextColor(Color.WHITE);
                        // Colors by priority: a bonus match is red; otherwise a matched number is
                        // blue; otherwise the number is cyan when the draw won the extra.
                        if (number.isMatchBonus()) {
                            tdNumber[i].setTextColor(Color.RED);
                        } else if (number.isMatched()) {
                            tdNumber[i].setTextColor(Color.BLUE);
                        } else if (draw.isWonExtra()) {
                            tdNumber[i].setTextColor(Color.CYAN);
                        }
                    }
                    // A positive amount is formatted, e.g. 10 becomes $10.00, with Free Play added
                    // on a second line when the draw also gives one. A free play alone shows the
                    // label. Otherwise the cell is cleared, which also removes text left in a
                    // recycled row.
                    if (draw.getWinningAmount() > 0) {
                        String drawAmount = Constants.NUMBER_FORMAT.format(draw.getWinningAmount());
                        if (draw.isFreePlay()) {
                            drawAmount = drawAmount + "\nFree Play";
                        }
                        td.setText(drawAmount);
                    } else if (draw.isFreePlay()) {
                        td.setText(R.string.label_free_play);
                    } else {
                        td.setText("");
                    }
                }
                return row;
            }
        };

        drawsPanel.setAdapter(drawsAdaptor);

        // A one-element array lets the background task pass its error message to onPostExecute,
        // since the anonymous class can only capture final locals.
        final String[] errorMsg = new String[] { null };
        AsyncTask<String, Void, Winning> task = new AsyncTask<String, Void, Winning>() {
            @Override
            protected Winning doInBackground(String... params) {
                try {
                    // Runs off the main thread with the draw date formatted as yyyyMMdd. Any
                    // exception is caught and its message kept, and the null return signals
                    // failure to onPostExecute.
                    return WinningProcessor.getWinning(ticket.getGame().getGameType(), Constants.DRAW_DATE_FORMAT.format(ticket.getDrawDate()));
                } catch (Exception e) {
                    errorMsg[0] = e.getMessage();
                    return null;
                }

            }

            @Override
            protected void onPostExecute(Winning result) {
                // Runs on the main thread. processWinning must come before refresh, because
                // refresh reads the amounts and draws it sets on the ticket.
                if (result != null) {
                    winning = result;
                    WinningProcessor.processWinning(winning, ticket);
                    refresh();
                } else {                    
                    // Placeholder numbers keep the draw lines filled when no results were fetched.
                    // errorMsg[0] is null if the exception carried no message.
                    tvMainDraw.setText("00 00 00 00 00 00 00   00");
                    tvAdditionalDraws.setText("");
                    DialogFactory.showMessage(CheckWinningActivity.this, errorMsg[0]);
                }
            }

        };
        // The title is shown before the fetch starts, so game and date are visible while waiting.
        fetchTicketInfo();
        // doInBackground ignores the string argument.
        task.execute("");
    }


    private void fetchTicketInfo() {
        tvTitle.setText(this.ticket.getGame().getGameType().toUpperCase() +
                        "   " + Constants.DATE_FORMAT.format(this.ticket.getDrawDate()));
        tvWinningAmount.setText("");
    }

    /**
     * Does the same fetch and processing as the background task, but on the calling thread, and
     * lets exceptions propagate.
     */
    private void checkWinning() throws Exception {
        winning = WinningProcessor.getWinning(this.ticket.getGame().getGameType(), Constants.DRAW_DATE_FORMAT.format(this.ticket.getDrawDate()));
        WinningProcessor.processWinning(winning, ticket);
        refresh();
    }

    private void refresh() {
        // Shows the summary when the ticket won money or at least one free play, and the
        // not-winning label otherwise.
        if (this.ticket.getWinningAmount() > 0 || this.ticket.getFreePlayCount() > 0) {
            tvWinningAmount.setText(this.ticket.getWinningSummary());
        } else {
            tvWinningAmount.setText(R.string.label_not_winning);
        }
        // yyyyMMdd strings sort in date order, so compareTo tests whether the draw falls on or
        // after the fixed cutoff. For such 649 tickets a note is added saying the guaranteed prize
        // was not checked.
        String drawDate = new SimpleDateFormat("yyyyMMdd").format(ticket.getDrawDate());
        if (Game.GAME_TYPE_649.equals(ticket.getGame().getGameType()) && (drawDate.compareTo("20130918") >= 0)) {
            tvWinningAmount.setText(tvWinningAmount.getText().toString() + "\n\n" + this.getString(R.string.label_guranteed_prize_not_checked));
        }
        tvMainDraw.setText(this.winning.exportMainDraw());
        tvAdditionalDraws.setText(this.winning.exportExtraDraws());

        // Rebuilds the list from the ticket's draws on each refresh; null draws leave it empty.
        this.drawsAdaptor.clear();
        List<Draw> draws = this.ticket.getDraws();
        if (draws != null) {
            for (Draw draw: draws) {
                drawsAdaptor.add(draw);
            }
        }
    }

    /**
     * The positive button, labelled later, lowers the stored start count by 20 without going below
     * zero, e.g. 27 becomes 7 and 15 becomes 0, which puts off the next prompt. The negative
     * button, labelled rate, marks the app rated and opens its store page. Neither button finishes
     * the activity, so leaving takes another back press.
     */
    private void promptRateApplication() {
        String rateLabel = getString(R.string.label_rate);
        String laterLabel = getString(R.string.label_later);
        String rateMessage = getString(R.string.msg_rate_application);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);

        // Opened once and captured by both button handlers.
        final SharedPreferences conf = getSharedPreferences(Constants.SETTING_FILE, MODE_PRIVATE);
        AlertDialog alertDialog = builder.create();

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, laterLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int startCount = conf.getInt(Constants.KEY_START_COUNT, 0);
                int newStartCount = startCount;
                if (startCount > 20) {
                    newStartCount = startCount - 20;
                } else {
                    newStartCount = 0;
                }
                SharedPreferences.Editor editor = conf.edit();
                editor.putInt(Constants.KEY_START_COUNT, newStartCount);
                editor.commit();
                dialog.cancel();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, rateLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = conf.edit();
                editor.putBoolean(Constants.KEY_ALREADY_RATED, true);
                editor.commit();
                dialog.cancel();
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + Constants.APP_NAME)));
            }
        });

        alertDialog.setTitle(R.string.label_information);
        alertDialog.setMessage(rateMessage);
        alertDialog.show();
    }

    /**
     * Does nothing until the ticket has been checked. A ticket not yet stored is inserted and its
     * image saved; a stored one is only updated.
     */
    private void save() {
        if (ticket.isWinningChecked()) {
            if (this.dbHelper.ticketExisted(ticket)) {
                this.dbHelper.updateTicket(this.ticket);
            } else {
                this.dbHelper.insertTicket(this.ticket);
                SystemHelper.saveTicketImage(this, ticket);
            }
            ticketChanged = true;
            DialogFactory.showMessage(CheckWinningActivity.this, R.string.msg_ticket_saved);
        }
    }

    private void back() {
        // The prompt shows only for a win of at least 10 or at least two free plays, when the app
        // is not yet rated and the start count is at least 20. E.g. a 12.50 win with a count of 25
        // shows the prompt and returns without finishing.
        if (ticket.getWinningAmount() >= 10 || ticket.getFreePlayCount() >= 2) {
            SharedPreferences conf = getSharedPreferences(Constants.SETTING_FILE, MODE_PRIVATE);
            if (!conf.getBoolean(Constants.KEY_ALREADY_RATED, false)) {
                int startCount = conf.getInt(Constants.KEY_START_COUNT, 0);
                if (startCount >= 20) {
                    promptRateApplication();
                    return;
                }
            }
        }
        Intent data = new Intent();
        data.putExtra(Constants.KEY_TICKET_CHANGED, ticketChanged);
        // RESULT_CANCELED is used even after a save; the caller learns of changes only from the
        // KEY_TICKET_CHANGED extra.
        setResult(RESULT_CANCELED, data);
        finish();
    }

}
