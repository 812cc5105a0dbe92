/*
 * Models one ticket for a single game and draw date, made of draws of numbers, and moves it to and
 * from a tab-separated line. Importing splits a digit string into two-character numbers, groups
 * them into draws of the game's size, then runs Validation, so valid flags are rebuilt on every
 * import. Export writes ticket number, game type, date, checked flag and amount, then every number
 * back to back; importData reads the same order.
 */
package com.obvalix.lotterywinner.model;

import com.obvalix.lotterywinner.Constants;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ticket implements Serializable {
	private String ticketNo;
	private Game game;
	private Date drawDate;
	private List<Draw> draws;

	private boolean winningChecked;
	private boolean won;
	private boolean valid;
	private double winningAmount;
	private int freePlayCount;

	private String imagePath;
	private byte[] image;

	public Ticket(){

	}

	public Ticket(String gameType, Date drawDate) {
		super();
		// The number is the game type followed by the current time in milliseconds, so two tickets
		// of one type made in the same millisecond share it.
		this.ticketNo = gameType+System.currentTimeMillis();
		this.game = Game.getGame(gameType);
		this.drawDate = drawDate;
	}

	public Ticket(String gameType, Date drawDate,byte[] img) {
		this(gameType,drawDate);
		this.image=img;
	}

	public String exportData() throws Exception{
		StringBuilder sb=new StringBuilder();
		// The amount is written in Double's string form, such as 25.0, which Double.parseDouble in
		// importData reads back; won, valid and free play count are not written.
		sb.append(this.ticketNo).append("\t")
		.append(this.game.getGameType()).append("\t")
		.append(new SimpleDateFormat("yyyyMMdd").format(drawDate)).append("\t")
		.append((winningChecked?"1":"0")).append("\t")
		.append(winningAmount).append("\t");

		if(draws!=null){
			for(Draw d:draws){
				if(d.getNumbers()!=null){
					for(Number n:d.getNumbers()){
						sb.append(n.getNum());
					}
				}
			}
		}
		return sb.toString();
	}

	public String exportNumbers(){
		StringBuilder sb=new StringBuilder();
		if(draws!=null){
			for(Draw d:draws){
				if(d.getNumbers()!=null){
					for(Number n:d.getNumbers()){
						sb.append(n.getNum());
					}
				}
			}
		}
		return sb.toString();
	}

	public String exportNumbersWithDashes(){
		StringBuilder sb=new StringBuilder();

		if(draws!=null){
			for(Draw d:draws){
				if(d.getNumbers()!=null){
					for(Number n:d.getNumbers()){
						sb.append(n.getNum());
						sb.append('-');
					}
					String tmp=sb.toString();
					// Cuts the dash after this draw's last number before the three-space gap, so
					// draws 01,02 and 03,04 give "01-02   03-04   ".
					tmp=tmp.substring(0, sb.length()-1);
					sb=new StringBuilder(tmp);
				}
				sb.append("   ");
			}
		}
		return sb.toString();
	}

	public void importData(String importString) throws Exception{
		// The limit of -1 keeps a trailing empty field, so a ticket with no numbers still has a
		// sixth field and imports as an empty, invalid ticket.
		String[] array=importString.split("\t", -1);
		this.ticketNo=array[0];
		this.game=Game.getGame(array[1]);
		this.drawDate=new SimpleDateFormat("yyyyMMdd").parse(array[2]);
		this.winningChecked="1".equals(array[3]);
		this.winningAmount=Double.parseDouble(array[4]);
		importNumbers(array[5]);
	}

	public void importNumbers(String nums){
		List<String> list=new ArrayList<String>();
		char[] chars=new char[2];
		// Pairs characters in order; an odd last character is dropped, so "0102030" gives 01, 02
		// and 03.
		for(int i=0;i<nums.length();i++){
			chars[i%2]=nums.charAt(i);
			if(i%2==1){
				list.add(new String(chars));
			}
		}
		String[] array=new String[list.size()];
		for(int i=0;i<list.size();i++){
			array[i]=list.get(i);
		}
		importNumbers(array);
		// Runs after the draws are rebuilt so every Draw and Number gets fresh valid flags.
		Validation.validateTicket(this);
	}

	/**
	 * Requires game to be set. Replaces the draws; when the count is not a multiple of the game's
	 * size the list stays empty, which Validation treats as an invalid ticket.
	 */
	public void importNumbers(String[] nums){

		this.draws=new ArrayList<Draw>();
		if(nums.length % this.game.getNumberCountEachDraw()==0){
			Draw draw=null;
			for(int i=0;i<nums.length;i++){
				// Each draw is stored when the next starts, and the last after the loop: fourteen
				// numbers at seven per draw start draws at 0 and 7, giving two.
				if(i%this.game.getNumberCountEachDraw()==0){
					if(i>0){
						this.draws.add(draw);
					}
					draw=new Draw();
					draw.setNumbers(new ArrayList<Number>());
				}
				if(draw.getNumbers()!=null){
					draw.getNumbers().add(new Number(nums[i]));
				}

			}
			if(draw!=null){
				this.draws.add(draw);
			}
		}

	}

	@Override
	public String toString() {
		StringBuilder sb=new StringBuilder("Ticket No: ");
		sb.append(this.ticketNo).append("\n");
		if(draws==null||draws.isEmpty()){
			sb.append("<Empty ticket>\n");
		}
		else{
			int i=0;
			for(Draw d:draws){
				sb.append("Draw [").append(i).append("]").append("-------------\n");
				sb.append(d.toString());
				i++;
			}
		}

		return sb.toString();
	}

	public String getWinningSummary(){
		StringBuilder sb=new StringBuilder();

		// Builds text such as an amount formatted by Constants.NUMBER_FORMAT plus " + 2 Free
		// Plays"; with both zero it returns an empty string.
		if(winningAmount>0){
			sb.append(Constants.NUMBER_FORMAT.format(winningAmount));
		}
		if(freePlayCount>0){
			if(sb.length()>0){
				sb.append(" + ");
			}
			sb.append(""+freePlayCount).append(" Free Play");
			if(freePlayCount>1){
				sb.append('s');
			}
		}
		return sb.toString();
	}

	public String getTicketNo() {
		return ticketNo;
	}
	public void setTicketNo(String ticketNo) {
		this.ticketNo = ticketNo;
	}
	public Game getGame() {
		return game;
	}
	public void setGame(Game game) {
		this.game = game;
	}
	public Date getDrawDate() {
		return drawDate;
	}
	public void setDrawDate(Date drawDate) {
		this.drawDate = drawDate;
	}
	public List<Draw> getDraws() {
		return draws;
	}
	public void setDraws(List<Draw> draws) {
		this.draws = draws;
	}

	public boolean isWinningChecked() {
		return winningChecked;
	}
	public void setWinningChecked(boolean winningChecked) {
		this.winningChecked = winningChecked;
	}
	public boolean isWon() {
		return won;
	}
	public void setWon(boolean won) {
		this.won = won;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public byte[] getImage() {
		return image;
	}
	public void setImage(byte[] image) {
		this.image = image;
	}
	public boolean isValid() {
		return valid;
	}
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	public double getWinningAmount() {
		return winningAmount;
	}
	public void setWinningAmount(double winningAmount) {
		this.winningAmount = winningAmount;
	}
	public int getFreePlayCount() {
		return freePlayCount;
	}
	public void setFreePlayCount(int freePlayCount) {
		this.freePlayCount = freePlayCount;
	}

}
