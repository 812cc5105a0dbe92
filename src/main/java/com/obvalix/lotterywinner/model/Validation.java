/*
 * Checks a ticket against its game and stores the result on the ticket, on each draw, and on the
 * numbers of correctly sized draws.
 */
package com.obvalix.lotterywinner.model;

import java.util.List;

public class Validation {
	private static boolean validateNumber(Game game, String num){
		boolean valid=false;
		if(num!=null&&num.trim().length()==2){
			try{
				Integer.parseInt(num);
				// The range check compares strings, which holds only because both sides are two
				// digits: "07" passes for 649, while "00" and "50" fail.
				if(num.compareTo("01")>=0&&(num.compareTo(game.getMaxNumber())<=0)){
					valid=true;
				}
			}
			catch(Exception e){
				// not a number: stays invalid
			}

		}

		return valid;
	}

	private static boolean validateDraw(Game game, Draw draw){
		boolean valid=false;
		if(draw.getNumbers()!=null&&draw.getNumbers().size()==game.getNumberCountEachDraw()){
			valid=true;
			Number lastNum=null;
			for(Number n:draw.getNumbers()){
				boolean v=validateNumber(game, n.getNum());
				// A number must also exceed the one before it, but only when that one was valid:
				// in 05, 03, 04, 03 fails and 04 passes, though the draw fails.
				if(lastNum!=null&&lastNum.isValid()){
					if(v && n.getNum().compareTo(lastNum.getNum())>0){
						v=true;
					}
					else{
						v=false;
					}
				}
				n.setValid(v);
				if(!v){
					valid=false;
				}
				lastNum=n;
			}

		}

		return valid;
	}

	public static boolean validateTicket(Ticket t){
		boolean valid=false;
		List<Draw> draws=t.getDraws();
		if(draws!=null&&t.getDraws().size()>0){
			valid=true;
			for(Draw d:t.getDraws()){
				boolean v=validateDraw(t.getGame(), d);
				d.setValid(v);
				if(!v){
					valid=false;
				}
			}
		}
		t.setValid(valid);
		return valid;
	}

}
