/*
 * Wraps one two-character ticket number with the flags that validation and winning checks set on
 * it.
 */
package com.obvalix.lotterywinner.model;

import java.io.Serializable;

public class Number implements Serializable {
	private String num;
	private boolean matched;
	private boolean matchBonus;
	private boolean valid;
	public Number(String num) {
		super();
		this.num = num;
	}

	@Override
	public String toString(){
		// Gives for example "07 Valid Matched Bonus"; a number that is neither matched nor bonus
		// ends with a trailing space, as in "07 Invalid ".
		return num+" "+(valid?"Valid":"Invalid")+" "+(matched?"Matched ":"")+(this.matchBonus?"Bonus":"");
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public boolean isMatched() {
		return matched;
	}

	public void setMatched(boolean matched) {
		this.matched = matched;
	}

	public boolean isMatchBonus() {
		return matchBonus;
	}

	public void setMatchBonus(boolean matchBonus) {
		this.matchBonus = matchBonus;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

}
