/*
 * Covers winning, high-score entry and the High Scores menu, and the end of a Vegas game. Per the
 * tests, highScores slots 10 to 19 hold the Standard table and 0 to 9 the Vegas one, with
 * highNames alongside. endGame opens the in-game menu and picks End Game; oneCardToWin lays a
 * position one POUND from a win.
 */
package solitaire7650;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Winning, the high-score tables, and the ends of a Vegas game. */
public class WinTest extends PhoneTest {
   /** In-game menu: End Game. */
   void endGame(int screen) {
      phone.key(Phone.RIGHT_SOFT, 12);
      // One DOWN moves from Resume to End Game; the screen reached depends on the mode and the
      // score.
      phone.key(Phone.DOWN, 12);
      phone.key(Phone.SELECT, screen);
   }

   /** A Standard game with one card left, the last king, on the first column under the cursor. */
   void oneCardToWin() {
      phone = Phone.newGame(true, false, false);
      phone.clearTable();
      for (int suit = 0; suit < 4; suit++) {
         // Every foundation is complete except suit 3, which stops at the queen.
         phone.foundation(suit, suit == BLACK2 ? 12 : 13);
      }
      phone.column(0, 0, card(BLACK2, 13));
      phone.play(Phone.KEY_7);
   }

   @Test
   public void lastCardOnTheFoundationsWinsAndEntersTheScore() {
      oneCardToWin();
      // Sending the last king wins (screen 15) and drops the saved game.
      phone.key(Phone.POUND, 15);
      assertFalse(GameCanvas.hasSave);
      phone.key(Phone.SELECT, 14);
      phone.key(Phone.SELECT, 18);
      assertEquals(0, GameCanvas.newEntry);
      // The single foundation move scored 10, which goes to the top Standard slot, and the Vegas
      // table is untouched.
      assertEquals(10, GameCanvas.highScores[10]);
      assertEquals(0, GameCanvas.highScores[0]);
      phone.key(Phone.RIGHT_SOFT, 12);
      assertEquals(0, GameCanvas.subState);
   }

   @Test
   public void scoreOffTheTableShowsItsTableAndTheWayBackLandsOnIt() {
      oneCardToWin();
      // A Standard table full of 60s leaves no room for 10, so the table is only shown (screen 17,
      // subState 10).
      phone.run(() -> java.util.Arrays.fill(GameCanvas.highScores, 10, 20, 60));
      phone.key(Phone.POUND, 15);
      phone.key(Phone.SELECT, 14);
      phone.key(Phone.SELECT, 17);
      assertEquals(10, GameCanvas.subState);
      phone.key(Phone.KEY_2, 12);
      assertEquals("AAA", GameCanvas.highNames[9]);
      assertEquals(4, GameCanvas.subState);
      // KEY_2 leaves the table for the High Scores menu (subState 4) with item 20 highlighted.
      assertEquals(20, GameCanvas.selected);
      phone.close();

      phone = Phone.newGame(false, false, false);
      phone.run(() -> {
         java.util.Arrays.fill(GameCanvas.highScores, 0, 10, 60);
         GameCanvas.score = 20;
      });
      endGame(14);
      phone.key(Phone.SELECT, 19);
      // The Vegas score of 20 misses the full table; RIGHT_SOFT on end screen 19 shows the Vegas
      // table (subState 11), and back lands on item 21.
      phone.key(Phone.RIGHT_SOFT, 17);
      assertEquals(11, GameCanvas.subState);
      phone.key(Phone.SELECT, 12);
      assertEquals(4, GameCanvas.subState);
      assertEquals(21, GameCanvas.selected);
   }

   @Test
   public void newScoreTakesItsRankInitialsAreEnteredAndKept() throws Exception {
      phone = Phone.newGame(true, false, false);
      phone.run(() -> {
         for (int n = 0; n < 10; n++) {
            // Fills the Standard table from 100 down to 10 by tens, named QQA to QQJ.
            GameCanvas.highScores[10 + n] = 100 - 10 * n;
            GameCanvas.highNames[10 + n] = "QQ" + (char)('A' + n);
         }
         GameCanvas.score = 55;
      });
      endGame(14);
      phone.key(Phone.SELECT, 18);
      // 55 ranks sixth (entry 5, slot 15); the lower entries shift down one, so QQF moves to slot
      // 16, 10 drops off and 20 is last.
      assertEquals(5, GameCanvas.newEntry);
      assertEquals(60, GameCanvas.highScores[14]);
      assertEquals(55, GameCanvas.highScores[15]);
      assertEquals(50, GameCanvas.highScores[16]);
      assertEquals("QQF", GameCanvas.highNames[16]);
      assertEquals(20, GameCanvas.highScores[19]);
      assertEquals("ABC", GameCanvas.highNames[15]);

      // Keys on screen 18 edit the initials of slot 15 in place; the asserts check the result
      // after each group of keys.
      phone.key(Phone.KEY_9, 18);
      phone.key(Phone.KEY_9, 18);
      phone.key(Phone.RIGHT, 18);
      phone.key(Phone.DOWN, 18);
      phone.key(Phone.DOWN, 18);
      assertEquals("XZC", GameCanvas.highNames[15]);
      phone.key(Phone.DOWN, 18);
      phone.key(Phone.UP, 18);
      assertEquals("XZC", GameCanvas.highNames[15]);
      phone.key(Phone.UP, 18);
      assertEquals("XAC", GameCanvas.highNames[15]);
      phone.key(Phone.LEFT, 18);
      phone.key(Phone.LEFT, 18);
      phone.key(Phone.KEY_2, 18);
      assertEquals("XAA", GameCanvas.highNames[15]);

      phone.key(Phone.RIGHT_SOFT, 12);
      // Leaving saves record 2: each entry takes 6 bytes, so entry 15 starts at byte 90 with the
      // score first and the initials from its third byte.
      byte[] scores = Phone.record("Solitaire.sav", 2);
      assertArrayEquals(new byte[] {55, 0, 'X', 'A', 'A'}, java.util.Arrays.copyOfRange(scores, 15 * 6, 15 * 6 + 5));
      assertEquals(50, scores[16 * 6]);
      // The entered initials are kept for the next entry.
      assertEquals("XAA", new String(GameCanvas.initials));
   }

   @Test
   public void highScoresMenuShowsTheStandardAndTheVegasTable() {
      phone = Phone.firstRun();
      phone.key(Phone.UP, 12);
      // Two UPs from item 0 reach High Scores (subState 4), whose first item opens the Standard
      // table and whose second opens the Vegas one.
      phone.key(Phone.UP, 12);
      phone.key(Phone.SELECT, 12);
      assertEquals(4, GameCanvas.subState);
      phone.key(Phone.SELECT, 17);
      assertEquals(10, GameCanvas.subState);
      phone.key(Phone.SELECT, 12);
      phone.key(Phone.DOWN, 12);
      phone.key(Phone.SELECT, 17);
      assertEquals(11, GameCanvas.subState);
      phone.key(Phone.SELECT, 12);
      phone.key(Phone.LEFT_SOFT, 12);
      assertEquals(0, GameCanvas.subState);
   }

   @Test
   public void vegasGameEndedBelowZeroShowsTheLoseScreen() {
      phone = Phone.newGame(false, false, false);
      // A Vegas game ended at -52 without a move goes to lose screen 20.
      endGame(20);
      phone.key(Phone.SELECT, 12);
      assertEquals(0, GameCanvas.subState);
      assertFalse(GameCanvas.hasSave);
   }

   @Test
   public void vegasEndScreenContinuesWithTheScoreOrEntersIt() {
      phone = Phone.newGame(false, false, false);
      phone.run(() -> {
         GameCanvas.score = 30;
         GameCanvas.deckTurns = 2;
      });
      // LEFT_SOFT on screen 28 ends the Vegas game at screen 14, SELECT moves to screen 19, and
      // LEFT_SOFT there deals again, keeping the score.
      phone.key(Phone.LEFT_SOFT, 28);
      phone.key(Phone.RIGHT_SOFT, 14);
      phone.key(Phone.SELECT, 19);
      phone.key(Phone.LEFT_SOFT, 3);
      // The new deal charges 52 (30 - 52 = -22), resets deckTurns and fills the stock again.
      assertScore(-22);
      assertEquals("the stock may be turned over again", 0, GameCanvas.deckTurns);
      assertEquals(24, phone.count(1));

      phone.run(() -> GameCanvas.score = 40);
      endGame(14);
      phone.key(Phone.SELECT, 19);
      // RIGHT_SOFT on screen 19 enters 40 as the top Vegas score, leaving the Standard table
      // empty.
      phone.key(Phone.RIGHT_SOFT, 18);
      assertEquals(0, GameCanvas.newEntry);
      assertEquals(40, GameCanvas.highScores[0]);
      assertEquals(0, GameCanvas.highScores[10]);
   }
}
