/*
 * Turns a match count and bonus flag into a prize level by looking up a per-game matrix. The row
 * is the match count and the column is whether the bonus matched. 6/49 draws on or after a cutoff
 * date use a second matrix that adds level 7.
 */
package com.obvalix.lotterywinner.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class WinningRule {
	// Rows: number of matched numbers; columns: { without bonus, with bonus } -> prize level
	private static int[][] WINNING_MATRIX_649= { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 5, 6 }, { 4, 5 }, { 3, 4 }, { 1, 2 } };
	/**
	 * Adds level 7 for two matches without the bonus.
	 */
	private static int[][] WINNING_MATRIX_649_NEW= { { 0, 0 }, { 0, 0 }, { 7, 0 }, { 5, 6 }, { 4, 5 }, { 3, 4 }, { 1, 2 } };
	/**
	 * Has eight rows, for zero to seven matches.
	 */
	private static int[][] WINNING_MATRIX_MAX= { { 0, 0 }, { 0, 0 }, { 0, 0 }, { 7, 0 }, { 5, 6 }, { 4, 5 }, { 3, 4 }, { 1, 2 } };
	
	private static Map<String, int[][]> MATRIX_MAP = new HashMap<String, int[][]>();
	
	static {
		MATRIX_MAP.put(Game.GAME_TYPE_649, WINNING_MATRIX_649);
		MATRIX_MAP.put(Game.GAME_TYPE_MAX, WINNING_MATRIX_MAX);
	}
	
	public static Integer getPrizeLevel(String gameType, Date drawDate, int matchCount, boolean matchBonus){
		// An unknown game type returns null here and falls through to level 0.
		int[][] matrix = MATRIX_MAP.get(gameType);
		
		String strDrawDate = new SimpleDateFormat("yyyyMMdd").format(drawDate);
		if (Game.GAME_TYPE_649.equals(gameType) && strDrawDate.compareTo("20130918") >= 0) {
			matrix = WINNING_MATRIX_649_NEW;
		}
		
		if (matrix != null) {
			int bonusIndex = matchBonus?1:0;
			// matchCount must be a valid row index. For 6/49 that is 0 to 6, and for Max 0 to 7.
			return matrix[matchCount][bonusIndex];
		}
		return 0;
	}
	
}
