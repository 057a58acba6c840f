/*
 * Lays the same position for both scoring modes: a black 10 on column 0, a red 8 on column 1, a
 * black foundation from ace to 7, and a red 9 alone in the waste. Each test then plays waste to
 * column and foundation to column, and checks the score after each move.
 */
package solitaire7650;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Scoring as the Scoring help screens state it (deck to suit, stack to suit, reveal and turning the deck are in MoveTest and StockTest). */
public class ScoringTest extends PhoneTest {
   void layOut() {
      phone.clearTable();
      phone.column(0, 0, card(BLACK, 10));
      phone.column(1, 0, card(RED, 8));
      phone.foundation(BLACK, 7);
      phone.waste(card(RED2, 9));
   }

   @Test
   public void standardDeckToStackPlus5SuitToStackMinus15() {
      phone = Phone.newGame(true, false, false);
      layOut();
      // A start of 30 keeps the later -15 above zero, so the full charge shows: 30 + 5 - 15 = 20.
      phone.run(() -> GameCanvas.score = 30);
      phone.play(Phone.KEY_1, Phone.SELECT, Phone.KEY_7, Phone.SELECT);
      assertScore(35);
      // The black 7 comes off its foundation onto the red 8 and costs 15.
      phone.play(Phone.KEY_3, Phone.SELECT, Phone.KEY_7, Phone.RIGHT, Phone.SELECT);
      assertEquals(card(BLACK, 7), phone.top(1));
      assertScore(20);
   }

   @Test
   public void vegasPays5ToASuitTakes5FromASuitNothingElse() {
      phone = Phone.newGame(false, false, false);
      layOut();
      phone.play(Phone.KEY_1, Phone.SELECT, Phone.KEY_7, Phone.SELECT);
      // Vegas pays nothing for waste to column, so the score stays at the deal's -52.
      assertScore(-52);
      phone.play(Phone.KEY_3, Phone.SELECT, Phone.KEY_7, Phone.RIGHT, Phone.SELECT);
      assertScore(-57);
      phone.play(Phone.POUND);
      assertEquals(7, phone.foundationTop(BLACK));
      // Taking from a foundation costs 5 (-57), and POUND sending the 7 back earns 5 again.
      assertScore(-52);
   }

   @Test
   public void standardTimerTakes2Every10SecondsNeverBelowZero() {
      phone = Phone.newGame(true, false, true);
      assertEquals("the clock waits for the first move", -1, GameCanvas.elapsedSeconds);
      // The first move starts the clock from -1.
      phone.play(Phone.SELECT);
      phone.run(() -> {
         GameCanvas.elapsedSeconds = 9;
         // The clock is set one second short of 10, and the score so low that the second charge
         // hits the floor.
         GameCanvas.score = 3;
      });
      phone.waitFor("the tenth second", () -> GameCanvas.elapsedSeconds >= 10);
      assertScore(1);
      phone.run(() -> GameCanvas.elapsedSeconds = 19);
      phone.waitFor("the twentieth second", () -> GameCanvas.elapsedSeconds >= 20);
      // At 10 seconds 2 is taken (3 to 1); at 20 seconds 1 - 2 is held at 0.
      assertScore(0);
   }
}
