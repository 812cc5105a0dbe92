/*
 * Plain JUnit tests of the ticket model, run without Android. They cover number validation, prize
 * levels by game and date, the export and import formats, how a Winning is applied to a ticket's
 * draws, and the Tester program run in its own JVM. Tickets are built from strings of two-digit
 * numbers that are cut into draws by game.
 */
package com.obvalix.lotterywinner.model;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;

public class ModelTest {

	private static Ticket ticket(String game, Date date, String numbers) {
		Ticket ticket = new Ticket(game, date);
		ticket.importNumbers(numbers);
		return ticket;
	}

	@Test
	public void validationWantsStrictlyRisingNumbersInRangeAndFullDraws() {
		// Game 649 accepts 01 to 49, while max also allows 50. Numbers must rise strictly, so 00,
		// a fall or a repeat fails. The failing number itself reports invalid, while earlier ones
		// stay valid.
		assertTrue(ticket("649", new Date(), "010203040549").isValid());
		Ticket outOfRange = ticket("649", new Date(), "010203040550");
		assertFalse(outOfRange.isValid());
		assertFalse(outOfRange.getDraws().get(0).getNumbers().get(5).isValid());
		assertTrue(ticket("max", new Date(), "01020304050650").isValid());
		assertFalse("00 is out of range", ticket("649", new Date(), "000203040506").isValid());
		Ticket unordered = ticket("649", new Date(), "010302040506");
		assertFalse(unordered.isValid());
		assertTrue(unordered.getDraws().get(0).getNumbers().get(1).isValid());
		assertFalse(unordered.getDraws().get(0).getNumbers().get(2).isValid());
		assertFalse("a repeated number", ticket("649", new Date(), "010203030506").isValid());
		assertFalse("not digits", ticket("649", new Date(), "0102030405a6").isValid());
		// Ten digits make five numbers, short of a six-number draw, so no draw is made and the
		// ticket is invalid.
		Ticket partial = ticket("649", new Date(), "0102030405");
		assertTrue(partial.getDraws().isEmpty());
		assertFalse(partial.isValid());
	}

	@Test
	public void prizeLevelsFollowEachGamesTable() {
		// These are 14 and 18 Sep 2013. For 649, levels differ on either side of them: two matches
		// win nothing before and reach level 7 after. An unknown game gives 0.
		Date before = new Date(113, 8, 14), after = new Date(113, 8, 18);
		assertEquals(2, (int) WinningRule.getPrizeLevel("649", after, 6, true));
		assertEquals(6, (int) WinningRule.getPrizeLevel("649", before, 3, true));
		assertEquals(0, (int) WinningRule.getPrizeLevel("649", before, 2, false));
		assertEquals(7, (int) WinningRule.getPrizeLevel("649", after, 2, false));
		assertEquals(7, (int) WinningRule.getPrizeLevel("max", before, 3, false));
		assertEquals(0, (int) WinningRule.getPrizeLevel("max", after, 3, true));
		assertEquals(0, (int) WinningRule.getPrizeLevel("lotto", after, 6, false));
	}

	@Test
	public void ticketExportsAndImportsItsData() throws Exception {
		// Of 25 digits, twelve numbers make two 649 draws, and the odd last digit is dropped.
		Ticket ticket = ticket("649", new Date(124, 0, 3), "0102030405061011121314151");
		assertEquals("the odd last digit is dropped", "010203040506101112131415", ticket.exportNumbers());
		assertEquals("01-02-03-04-05-06   10-11-12-13-14-15   ", ticket.exportNumbersWithDashes());
		ticket.setWinningChecked(true);
		ticket.setWinningAmount(12.5);
		String data = ticket.exportData();
		// Fields are tab-separated: ticket number, game, draw date as yyyyMMdd, 1 for checked,
		// amount, then numbers.
		assertEquals(ticket.getTicketNo() + "\t649\t20240103\t1\t12.5\t010203040506101112131415", data);
		Ticket copy = new Ticket();
		copy.importData(data);
		assertEquals(data, copy.exportData());
		assertEquals(2, copy.getDraws().size());
		assertTrue(copy.isValid());
		Ticket noDraws = ticket("649", new Date(124, 0, 3), "0102");
		copy.importData(noDraws.exportData());
		assertEquals("a ticket without draws", noDraws.exportData(), copy.exportData());
	}

	private static Winning winning(String numbers, String bonus, String... extras) {
		Winning winning = new Winning();
		winning.setWinningNumber(numbers);
		winning.setBonusNumber(bonus);
		winning.setExtraWinningNumbers(Arrays.asList(extras));
		// Levels 1 to 6 pay 1000/level, so level 2 pays 500; level 7 has no prize.
		for (int level = 1; level <= 6; level++) {
			winning.setPrize(String.valueOf(level), 1000.0 / level);
		}
		return winning;
	}

	@Test
	public void winningMarksBonusExtrasAndFreePlays() {
		// Four max draws: 01-06 with 11, 01-07, 21-27 and 31-37, checked against 01-07 with bonus
		// 11 and extra 31-37. Six plus bonus is level 2 (500), and seven matches is level 1
		// (1000). Draw 21-27 wins nothing, and 31-37 takes the extra prize of 1000000, for a total
		// of 1001500.
		Ticket max = ticket("max", new Date(124, 0, 2), "0102030405061101020304050607" + "2122232425262731323334353637");
		Winning winning = winning("01020304050607", "11", "31323334353637");
		winning.setPrize("31323334353637", 1000000.0);
		WinningProcessor.processWinning(winning, max);
		Draw bonus = max.getDraws().get(0), all = max.getDraws().get(1), extra = max.getDraws().get(3);
		assertTrue(bonus.getNumbers().get(6).isMatchBonus());
		assertEquals(2, bonus.getWinningLevel());
		assertEquals(500.0, bonus.getWinningAmount(), 0);
		assertEquals(1, all.getWinningLevel());
		assertFalse(max.getDraws().get(2).isWon());
		assertTrue(extra.isWonExtra());
		assertEquals(1000000.0, extra.getWinningAmount(), 0);
		assertEquals(1001500.0, max.getWinningAmount(), 0);
		assertTrue(max.isWon() && max.isWinningChecked());

		// Three matches put this draw at level 7, which counts as a free play with no amount.
		Ticket freePlay = ticket("max", new Date(124, 0, 2), "01020321222324");
		WinningProcessor.processWinning(winning, freePlay);
		assertEquals("level 7 has no prize here", 0.0, freePlay.getWinningAmount(), 0);
		assertEquals(1, freePlay.getFreePlayCount());
		assertEquals("1 Free Play", freePlay.getWinningSummary());

		Winning six49 = winning("010203040506", "07");
		// Two matches of 01 to 06 win nothing on 14 Sep 2013 but reach level 7 and a free play on
		// 18 Sep 2013.
		Ticket old = ticket("649", new Date(113, 8, 14), "010221222324");
		WinningProcessor.processWinning(six49, old);
		assertFalse(old.isWon());
		Ticket recent = ticket("649", new Date(113, 8, 18), "010221222324");
		WinningProcessor.processWinning(six49, recent);
		assertEquals(7, recent.getDraws().get(0).getWinningLevel());
		assertEquals(1, recent.getFreePlayCount());
	}

	@Test
	public void testerPrintsTheSampleTicket() throws Exception {
		// Runs Tester's main in a new JVM on this classpath, with errors merged into the output.
		// The output is read before waiting so a full pipe cannot stall the child. The run must
		// exit 0 and print a level-2 draw and an exported checked ticket with amount 220.0.
		Process tester = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), Tester.class.getName()).redirectErrorStream(true).start();
		String out = new String(tester.getInputStream().readAllBytes());
		assertEquals(0, tester.waitFor());
		assertTrue(out, out.contains("winningLevel=2 winnignAmount=200.0"));
		assertTrue(out, out.contains("\t1\t220.0\t0102030405060721222324252627"));
	}
}
