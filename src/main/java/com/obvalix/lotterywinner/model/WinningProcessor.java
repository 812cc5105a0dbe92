/*
 * Works out lottery results for tickets and moves ticket data in and out of files. The two
 * processWinning methods mark each draw's numbers against a fetched Winning and sum prizes and
 * free plays onto the ticket. The prize level comes from WinningRule. getWinning downloads one
 * pipe-separated result line over HTTP and parses it into a Winning. pack and unPack write and
 * read a length-prefixed ticket record followed by a raw data payload.
 */
package com.obvalix.lotterywinner.model;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WinningProcessor {
	
	public static void processWinning(Ticket ticket, Winning winning, Draw draw){
		
		String gameType = ticket.getGame().getGameType();
		Date drawDate = ticket.getDrawDate();
		String strDrawDate = new SimpleDateFormat("yyyyMMdd").format(drawDate);
		
		// The result fields are reset first, so a draw that was checked before against other
		// results keeps no stale win.
		draw.setWon(false);
		draw.setWonExtra(false);
		draw.setWinningLevel(0);
		draw.setWinningAmount(0.0);
		
		String winningNumber = winning.exportWinningNumber();
		String bonusNumber = winning.getBonusNumber();
		
		int matchCount = 0;
		boolean matchBonus = false;
		
		if (draw.getNumbers() != null) {
			
			for (Number number : draw.getNumbers()) {
				number.setMatched(false);
				number.setMatchBonus(false);
				// This is a substring test. A number counts as matched when its text appears
				// anywhere in the exported winning-number string.
				if(winningNumber.indexOf(number.getNum())>=0) {
					matchCount++;
					number.setMatched(true);
				}
				// A bonus hit also raises matchCount. For example, five main matches plus the
				// bonus give 6 with matchBonus true, so 6/49 looks up row 6, column 1, which is
				// level 2.
				if(bonusNumber.equals(number.getNum())){
					matchCount++;
					number.setMatchBonus(true);
					number.setMatched(true);
					matchBonus = true;
				}
			}
		}
		Integer level = WinningRule.getPrizeLevel(gameType, drawDate, matchCount, matchBonus);
		
		if (level > 0){
			draw.setWon(true);
			draw.setWinningLevel(level);
			draw.setFreePlay(false);
			
			Double prizeAmount = winning.getPrize(level.toString());
			if(prizeAmount!=null) draw.setWinningAmount(prizeAmount);
			
			// Level 7 earns a free play. For Max it always does; for other games only when the
			// draw date is on or after the cutoff. The yyyyMMdd form makes string order match date
			// order.
			if (level.equals(7)) {
				if (Game.GAME_TYPE_MAX.equals(gameType) || strDrawDate.compareTo("20130918") >= 0) {
					draw.setFreePlay(true);
				}
			}
		}
		
		// The extra prize needs the draw's whole exported number string to equal one of the extra
		// winning numbers. Its amount is keyed by that string and is added to any main prize.
		if (draw.getNumbers() != null && winning.getExtraWinningNumbers()!=null && winning.getExtraWinningNumbers().contains(draw.exportNumbers())) {
			draw.setWon(true);
			draw.setWonExtra(true);
			Double prizeAmount = winning.getPrize(draw.exportNumbers());
			if(prizeAmount!=null) draw.setWinningAmount(draw.getWinningAmount()+prizeAmount);
		}
	}
	
	public static void processWinning(Winning winning, Ticket ticket){
		
		// The checked flag stays false until every draw is processed, so an exception partway
		// through leaves the ticket marked unchecked.
		ticket.setWinningChecked(false);
		ticket.setWon(false);
		
		int freePlayCount = 0;
		double winningAmount = 0.0;
		
		if(ticket.getDraws()!=null){
		
			for (Draw draw : ticket.getDraws()) {
				processWinning(ticket, winning, draw);
				if (draw.isFreePlay()) freePlayCount++;
				winningAmount += draw.getWinningAmount();
				if (draw.isWon()) ticket.setWon(true);
			}
		}
		
		ticket.setFreePlayCount(freePlayCount);
		ticket.setWinningAmount(winningAmount);
		ticket.setWinningChecked(true);
	}
	
	// Response line: gameType|...|winning numbers + bonus|extra numbers|prizes 1-10|"key:amount" extra prizes
	public static Winning getWinning(String gameType, String drawDate) throws Exception{
		HttpURLConnection conn = null;
		BufferedReader reader = null;
		try {
			// Both query values are URL-encoded, so game types or dates with reserved characters
			// do not break the query.
			String strURL = "http://www.lottery-results.example/fetch_winning.php?gameType="+URLEncoder.encode(gameType, "UTF-8")+"&drawDate="+URLEncoder.encode(drawDate, "UTF-8");

			URL url = new URL(strURL);
			conn = openGetConnection(url);
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String winningNo = reader.readLine();
			if (winningNo == null) throw new Exception("Access Error!");
			// A limit of -1 keeps trailing empty fields, so empty extra-number or prize fields
			// still take up their index.
			String[] values = winningNo.split("[|]", -1);
			if (values.length > 1 && values[0].equals(gameType)) {
				 Winning winning = new Winning();
				 // The last two characters are the bonus number. For example, "01020304050607"
				 // gives winning "010203040506" and bonus "07".
				 winning.setWinningNumber(values[2].substring(0, values[2].length()-2));
				 winning.setBonusNumber(values[2].substring(values[2].length()-2));
				 
				 List<String> extraWinningNumbers = new ArrayList<String>();
				 
				 // Each extra winning number is the game's count of two-character numbers. For six
				 // numbers per draw that is 12 characters, so field 3 is cut into 12-character
				 // chunks.
				 int length = Game.getGame(gameType).getNumberCountEachDraw()*2;
				 
				 for(int i=0; i<values[3].length(); i=i+length) {
					 extraWinningNumbers.add(values[3].substring(i, i+length));
				 }
				 
				 winning.setExtraWinningNumbers(extraWinningNumbers);
				 
				 // Fields 4 to 13 hold the prizes for levels 1 to 10. Empty fields leave that
				 // level with no prize.
				 for(int i=4;i<14;i++) {
					 Integer key = i-3;
					 if(values[i].length()>0) winning.setPrize(key.toString(), Double.valueOf(values[i]));
				 }
				 
				 String[] prizes = values[14].split(" ");
				 if(prizes!=null){
					for(String s: prizes){
						int j = s.indexOf(':');
						if(j>0){
							// Here the key is the number string itself, which matches the
							// exportNumbers lookup in the extra-prize check.
							winning.setPrize(s.substring(0, j), Double.valueOf(s.substring(j+1)));
						}
					}
				 }
				 
				 return winning;
			}
			else {
				// A line with no separator is taken as a message from the server and becomes the
				// exception text.
				if(values.length==1){
					throw new Exception(values[0]);	
				}else{
					throw new Exception("Access Error!");
				}
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			if (reader != null) {
				try { reader.close();} catch (IOException e) { throw e; }
			}

			if (conn != null) {
				conn.disconnect();
			}
		}
		
	}
	
    /**
     * Sets up a GET request without connecting. The connection opens at the first getInputStream
     * call.
     */
    private static HttpURLConnection openGetConnection(URL url) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();

		conn.setDoOutput(false);
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type","text/html"); 

        return conn;
    }

	/**
	 * Writes a four-byte big-endian length, the ticket's exported data in the platform default
	 * charset, and then any existing file named by the ticket number, appended unchanged. unPack
	 * reads this layout back.
	 */
	public static void pack(Ticket ticket) throws Exception{
		DataOutputStream os = null;
		try {
			ticket.setTicketNo("TESTONLY");
			String data = ticket.exportData();
			byte[] bytes = data.getBytes();
			int len = bytes.length;
			String newFile = "C:\\UserData\\test\\"+ticket.getTicketNo()+".lwd";
			String oldFile = "C:\\UserData\\test\\"+ticket.getTicketNo();
			os = new DataOutputStream(new FileOutputStream(new File(newFile)));
			os.writeInt(len);
			os.write(bytes);

			File oldDataFile = new File(oldFile);
			if(oldDataFile.exists()){
				FileInputStream fistream = new FileInputStream(oldDataFile);
				byte[] buf = new byte[2048];
				int count = 0;
				
				try {
					// read returns -1 at end of file, which ends the copy.
					while( (count=fistream.read(buf)) >= 0 ){
						os.write(buf, 0, count);
					}
				} finally {
					fistream.close();
				}
			}
			
		} catch (Exception e) {
			throw e;
		}finally{
        	if(os!=null) os.close();
        }
		
	}
	
	public static Ticket unPack(InputStream input) throws Exception{
		DataInputStream is = null;
    	FileOutputStream os = null;
		try {
			is = new DataInputStream(input);
			// readInt reads the big-endian length that pack writes with writeInt.
			int len = is.readInt();
			byte[] bytes = new byte[len];

			int i = 0;
			// readByte throws EOFException if the stream ends before len bytes have been read.
			while(i<len){
				bytes[i] = is.readByte();
				i++;
			}
			
			Ticket ticket = new Ticket();

			// The default charset is used here too, so the data decodes correctly only where it
			// matches the charset used by pack.
			ticket.importData(new String(bytes));
			
			String newFile = "C:\\UserData\\test2\\"+ticket.getTicketNo();

	        File file = new File(newFile);
	        // The ticket number comes from the data. A value that resolves outside the target
	        // folder, such as one containing "..\", is rejected before any file is created.
	        if (!isInsideFolder(file, new File("C:\\UserData\\test2\\"))) {
	        	throw new IOException("Invalid ticket number: " + ticket.getTicketNo());
	        }
	        os = new FileOutputStream(file);
	        
			byte[] buf = new byte[2048];

			int count=0;
	        // DataInputStream reads from input without buffering ahead, so what is left on input
	        // is exactly the appended payload.
	        while((count=input.read(buf))>=0){
	            os.write(buf, 0, count);
	        }
	        
			return ticket;
		} catch (Exception e) {
			throw e;
		}
		finally {
        	if(os!=null) os.close();
        	if(is!=null) is.close();
        }
	}

	/**
	 * Compares canonical paths. The trailing separator stops a sibling folder whose name merely
	 * starts the same (test2x) from passing as inside test2.
	 */
	private static boolean isInsideFolder(File file, File folder) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) base += File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
}
