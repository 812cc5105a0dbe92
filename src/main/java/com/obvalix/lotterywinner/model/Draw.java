/*
 * Holds one line of play on a ticket: its numbers in order, a validity flag that
 * Validation.validateTicket sets, and fields for winning results and free play. exportNumbers and
 * toString turn the numbers into a compact string or a multi-line report.
 */
package com.obvalix.lotterywinner.model;

import java.io.Serializable;
import java.util.List;

public class Draw implements Serializable {
	/**
	 * Two-character number strings in entry order; Ticket.importNumbers fills each draw with one
	 * game-sized group.
	 */
	private List<Number> numbers;
	private boolean won;
	private int winningLevel;
	private double winningAmount;
	private boolean valid;
	private boolean wonExtra;
	private boolean freePlay;

	/**
	 * Concatenates the numbers with no separator, so 01, 02, 03 give "010203"; a null list yields
	 * an empty string.
	 */
	public String exportNumbers(){
		StringBuilder sb=new StringBuilder();
		if(numbers!=null){
			for(Number n:numbers){
				sb.append(n.getNum());
			}
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder();
		// A null or empty list still gets the summary line below.
		if(numbers==null||numbers.isEmpty()){
			sb.append("<empty draw>\n");
		}
		else{
			for(Number n:numbers){
				sb.append(n.toString()).append("\n");
			}
		}
		sb.append("*****").append(" won=").append(won).append(" wonExtra=").append(wonExtra)
		.append(" winningLevel=").append(winningLevel)
		.append(" winnignAmount=").append(winningAmount).append("\n");

		return sb.toString();
	}

	public List<Number> getNumbers() {
		return numbers;
	}

	public void setNumbers(List<Number> numbers) {
		this.numbers = numbers;
	}

	public boolean isWon() {
		return won;
	}

	public void setWon(boolean won) {
		this.won = won;
	}

	public int getWinningLevel() {
		return winningLevel;
	}

	public void setWinningLevel(int winningLevel) {
		this.winningLevel = winningLevel;
	}

	public double getWinningAmount() {
		return winningAmount;
	}

	public void setWinningAmount(double winningAmount) {
		this.winningAmount = winningAmount;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public boolean isWonExtra() {
		return wonExtra;
	}

	public void setWonExtra(boolean wonExtra) {
		this.wonExtra = wonExtra;
	}

	public boolean isFreePlay() {
		return freePlay;
	}

	public void setFreePlay(boolean freePlay) {
		this.freePlay = freePlay;
	}
}
