/*
 * Runs an end-to-end check by hand. It takes numbers from an XML file or a built-in default and
 * imports them into a "max" ticket, which also validates them. It then scores the ticket against a
 * made-up result through WinningProcessor and prints the exported data. The export is imported
 * into a second ticket and exported again to show the round trip.
 */
package com.obvalix.lotterywinner.model;

import java.io.FileInputStream;
import java.util.Date;

public class Tester {
	public static void main(String[] args) {
		// Used when reading the file fails or finds no value. It holds 56 characters, which is 28
		// numbers or four draws of seven for the "max" game.
		String nums="01020304050607212223242526273132333435363721222327313234";
		FileInputStream fis=null;
		try{
			fis=new FileInputStream("C:\\output.xml");
			byte[] bs=new byte[4096];
			// Only this one read is used, so at most 4096 bytes of the file are searched.
			fis.read(bs);
			String fetched=fetchNumbers(bs);
			if(fetched!=null) nums=fetched;
			System.out.println(nums);
		}
		catch(Exception e){
			e.printStackTrace();
		}
		finally{
			if(fis!=null) try{fis.close();}catch(Exception e){}
		}
		Ticket ticket=new Ticket(Game.GAME_TYPE_MAX, new Date());
		ticket.importNumbers(nums);

		Winning winning=new Winning();
		winning.setWinningNumber("222324252627");
		winning.setBonusNumber("21");
		winning.setPrize("1", (double)100);
		winning.setPrize("2", (double)200);
		winning.setPrize("3", (double)300);
		winning.setPrize("4", (double)400);
		winning.setPrize("5", (double)500);
		winning.setPrize("6", (double)20);
		winning.setPrize("7", (double)5);

		winning.setPrize("030405060708", (double)1000000);

		WinningProcessor.processWinning(winning, ticket);

		try{
			String str=ticket.exportData();
			System.out.println(str);
			System.out.println(ticket);

			Ticket t2=new Ticket(Game.GAME_TYPE_MAX, new Date());
			t2.importData(str);
			System.out.println(t2.exportData());
		}
		catch(Exception e){
			e.printStackTrace();
		}
		System.exit(0);
	}

	public static String fetchNumbers(byte[] bs){
		String content=new String(bs);

		String nums=null;
		String prefix="<value encoding=\"utf-16\">";
		int index=content.indexOf(prefix);
		// A prefix at position zero counts as not found. A missing closing tag makes substring
		// throw, which main's catch reports while the default numbers stay.
		if(index>0){
			int start=index+prefix.length();
			int end=content.indexOf("</value>", start);
			nums=content.substring(start, end);
			nums=nums.replaceAll(" ", "").replaceAll("\t", "").replaceAll("\r", "").replaceAll("\n", "");

		}

		return nums;
	}
}
