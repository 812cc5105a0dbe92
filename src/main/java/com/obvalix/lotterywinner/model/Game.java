/*
 * Keeps one shared Game per known type in a static map built when the class loads. Each Game holds
 * its highest number as a two-digit string and the count of numbers per draw. Tickets look their
 * game up by type string, and an unknown type gives null.
 */
package com.obvalix.lotterywinner.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class Game implements Serializable {
	public static final String GAME_TYPE_649="649";
	public static final String GAME_TYPE_MAX="max";

	public static final String[] ALL_GAMES={GAME_TYPE_MAX, GAME_TYPE_649};
	public static String[] ALL_TYPES={GAME_TYPE_649, GAME_TYPE_MAX};
	/**
	 * Declared above the static block so it is already initialized when the block runs; moved
	 * below it, the block would fail on a null map.
	 */
	public static Map<String, Game> gameMap=new HashMap<String, Game>();
	public static Game getGame(String t){
		return gameMap.get(t);
	}
	static{
		for(String t:ALL_TYPES){
			gameMap.put(t, new Game(t));
		}
	}

	private String gameType;
	private String maxNumber;
	private int numberCountEachDraw;

	private Game(String gameType) {
		this.gameType = gameType;
		if(GAME_TYPE_649.equals(gameType)){
			this.maxNumber="49";
			this.numberCountEachDraw=6;
		}
		else if(GAME_TYPE_MAX.equals(gameType)){
			this.maxNumber="50";
			this.numberCountEachDraw=7;
		}
	}
	public String getGameType() {
		return gameType;
	}
	public void setGameType(String gameType) {
		this.gameType = gameType;
	}
	public String getMaxNumber() {
		return maxNumber;
	}
	public void setMaxNumber(String maxNumber) {
		this.maxNumber = maxNumber;
	}
	public int getNumberCountEachDraw() {
		return numberCountEachDraw;
	}
	public void setNumberCountEachDraw(int numberCountEachDraw) {
		this.numberCountEachDraw = numberCountEachDraw;
	}

}
