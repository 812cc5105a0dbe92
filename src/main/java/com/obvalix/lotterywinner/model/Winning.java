/*
 * Holds a draw result: the main winning numbers as a digit string, a bonus number, optional extra
 * numbers and a prize amount per level key, with methods that format them for display.
 */
package com.obvalix.lotterywinner.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Winning {

	public static Integer EXTRA_WINNING_LEVEL=100;

	private String winningNumber;
	private String bonusNumber;
	private List<String> extraWinningNumbers;

	private Map<String, Double> prizeMap=new HashMap<String, Double>();

	public void setPrize(String winningLevel, Double prize){
		// A repeated level replaces the earlier prize; getPrize returns null for a level never
		// set.
		prizeMap.put(winningLevel, prize);
	}

	public Double getPrize(String winningLevel){
		return prizeMap.get(winningLevel);
	}

	public String getWinningNumber() {
		return winningNumber;
	}
	public void setWinningNumber(String winningNumber) {
		this.winningNumber = winningNumber;
	}
	public String getBonusNumber() {
		return bonusNumber;
	}
	public void setBonusNumber(String bonusNumber) {
		this.bonusNumber = bonusNumber;
	}
	public List<String> getExtraWinningNumbers() {
		return extraWinningNumbers;
	}
	public void setExtraWinningNumbers(List<String> extraWinningNumbers) {
		this.extraWinningNumbers = extraWinningNumbers;
	}

	public String exportWinningNumber(){
		return exportNumber( this.winningNumber);
	}
	public String exportMainDraw(){

		return exportNumber( this.winningNumber) +"   "+this.bonusNumber;
	}

	public String exportExtraDraws(){
		StringBuilder sb=new StringBuilder();
		if(extraWinningNumbers!=null){
			for(String num:extraWinningNumbers){
				// An entry ending in ## shows its first eight characters, a dash and the next two,
				// so "1234567890##" gives "12345678-90"; it needs at least ten characters. Other
				// entries are split into pairs, and each line ends with CRLF.
				if(num.endsWith("##")){
					sb.append(num.substring(0, 8)+"-"+num.substring(8, 10));
					sb.append("\r\n");
				}
				else{
					sb.append(exportNumber(num));
					sb.append("\r\n");
				}
			}
		}
		return sb.toString();
	}

	private String exportNumber(String nums){
		StringBuilder nsb=new StringBuilder();
		for(int i=0;i<nums.length();i++){
			nsb.append(nums.charAt(i));
			// A space follows every second character except the last, so "222324" becomes "22 23
			// 24".
			if((i+1)%2==0){
				if(i+1<nums.length()){
					nsb.append(' ');
				}
			}
		}
		return nsb.toString();
	}
}
