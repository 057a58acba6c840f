/*
 * Checks drawing from the stock and turning the waste over, reading stock rows by their flags:
 * count(1) counts face-down cards, count(3) drawn cards and wasteTop the top of the waste.
 */
package solitaire7650;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The stock: draw one or three, and turning the waste over when the stock is spent. */
public class StockTest extends PhoneTest {
   /**
    * Copies the card byte of each of the 24 stock rows before any draw. Draws take from the end,
    * stock[23] first.
    */
   int[] faceDownBeforeDraw() {
      int[] cards = new int[24];
      phone.run(() -> {
         for (int row = 0; row < 24; row++) {
            cards[row] = GameCanvas.stock[row][1];
         }
      });
      return cards;
   }

   /** The stock spent: ace, two and three of a suit in the waste, the three on top. */
   void spentStock() {
      phone.clearTable();
      // waste lays the three at row 0 and the ace at row 2, with nothing left face down.
      phone.waste(card(RED, 1), card(RED, 2), card(RED, 3));
   }

   @Test
   public void drawOneTurnsTheTopCardOfTheStock() {
      phone = Phone.newGame(false, false, false);
      int[] stock = faceDownBeforeDraw();
      phone.play(Phone.SELECT);
      assertEquals(1, phone.count(3));
      assertEquals(stock[23], phone.wasteTop());
      phone.play(Phone.SELECT);
      assertEquals(2, phone.count(3));
      assertEquals(stock[22], phone.wasteTop());
      assertEquals(22, phone.count(1));
   }

   @Test
   public void drawThreeTurnsThreeCards() {
      phone = Phone.newGame(false, true, false);
      int[] stock = faceDownBeforeDraw();
      phone.play(Phone.SELECT);
      assertEquals(3, phone.count(3));
      // Draw three shows the third card turned, stock[21], on top.
      assertEquals(stock[21], phone.wasteTop());
   }

   @Test
   public void standardTurnsTheWasteOverForMinus20NeverBelowZero() {
      phone = Phone.newGame(true, false, false);
      spentStock();
      phone.run(() -> GameCanvas.score = 50);
      phone.play(Phone.SELECT);
      // Turning over costs 20 (50 to 30) and draws the ace again, leaving 2 cards face down.
      assertScore(30);
      assertEquals("turned over, then the first card drawn again", card(RED, 1), phone.wasteTop());
      assertEquals(2, phone.count(1));
      phone.run(() -> GameCanvas.score = 10);
      phone.play(Phone.SELECT, Phone.SELECT, Phone.SELECT);
      // Two draws spend the stock; the third SELECT turns it over again, and 10 - 20 is held at 0.
      assertScore(0);
      assertEquals(card(RED, 1), phone.wasteTop());
   }

   @Test
   public void vegasTurnsTheWasteOverOnlyWithDrawThreeAtMostTwice() {
      phone = Phone.newGame(false, false, false);
      spentStock();
      phone.play(Phone.SELECT);
      // Vegas with draw one refuses to turn over: the waste keeps all three cards.
      assertEquals("draw one: refused", 3, phone.count(3));
      assertEquals(card(RED, 3), phone.wasteTop());
      // The first phone is ended so that its timer stops before the next one starts.
      phone.close();

      phone = Phone.newGame(false, true, false);
      spentStock();
      phone.play(Phone.SELECT);
      assertEquals(1, GameCanvas.deckTurns);
      // With draw three, the turn counts in deckTurns and draws all three again, so the three is
      // on top.
      assertEquals(card(RED, 3), phone.wasteTop());
      assertEquals(0, phone.count(1));
      phone.play(Phone.SELECT, Phone.SELECT);
      assertEquals(2, GameCanvas.deckTurns);
      assertEquals(3, phone.count(3));
      // The second turn uses the last of two turns, and Vegas charges nothing for turning over.
      assertScore(-52);
   }
}
