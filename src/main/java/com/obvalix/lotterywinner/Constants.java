/*
 * Holds the keys, mode values, preference file name and formats shared by the activities. Intent
 * extras and saved settings are read and written under these strings, and two static fields hold a
 * game type and draw date that any class can change.
 */
package com.obvalix.lotterywinner;

import com.obvalix.lotterywinner.model.Game;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Constants {

    public static final String TMP_CROP_IMAGE_PATH = "tmp_crop_ticket";
    public static final String TMP_TICKET_IMAGE_PATH = "tmp_ticket";
    public static final String SERVER_URL = "www.ticketchecker.example";
    public static final String KEY_TICKET = "ticket";
    public static final String KEY_MEMBER = "member";
    public static final String KEY_MODE = "mode";
    public static final String KEY_REMIND_HELP = "remind_help";
    public static final String KEY_REMIND_CAPTURE = "remind_capture";
    public static final String KEY_CONTRAST_LEVEL = "contrast_level";
    public static final String KEY_TICKET_CHANGED = "ticketChanged";
    public static final String APP_NAME = "com.obvalix.lotterywinner";
    public static final String MODE_NEW = "new";
    public static final String MODE_OPEN = "open";
    public static final String SETTING_FILE = "iwin649_lottery_winner";
    public static final String KEY_START_COUNT = "start_count";
    public static final String KEY_ALREADY_RATED = "already_rated";
    /**
     * SimpleDateFormat is not thread-safe, so these shared instances must not be used from several
     * threads at once.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MMM-yyyy");
    /**
     * Produces digit strings that sort in date order; this is the form passed to WinningProcessor
     * and compared in refresh.
     */
    public static final SimpleDateFormat DRAW_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd");
    /**
     * Always two decimals after a dollar sign with no grouping, e.g. 5 gives $5.00 and 1234.5
     * gives $1234.50.
     */
    public static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("$#0.00");

    /**
     * Mutable shared state; gameType starts as GAME_TYPE_MAX and drawDate starts null.
     */
    public static String gameType = Game.GAME_TYPE_MAX;
    public static Date drawDate;

}
