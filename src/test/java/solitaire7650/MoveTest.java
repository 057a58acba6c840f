/*
 * Each test deals a Standard game without timer, empties the table and lays a small position
 * through the Phone helpers, then moves cards by key and checks piles, hand and score. In these
 * tests KEY_7 picks a column, KEY_1 the waste and KEY_3 a foundation, SELECT picks up or lays
 * down, STAR takes more of a column and POUND sends a card to its foundation.
 */
package solitaire7650;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Moving cards with the cursor (Standard scoring, no timer). */
public class MoveTest extends PhoneTest {
   @Before
   public void deal() {
      phone = Phone.newGame(true, false, false);
      // clearTable leaves the cursor where it is, so later keys move it relative to the start
      // position.
      phone.clearTable();
   }

   @Test
   public void cardGoesOnLowerOtherColourThenFaceDownCardIsTurned() {
      // Column 0 holds a face-down red 2 under a face-up black 8.
      phone.column(0, 1, card(RED, 2), card(BLACK, 8));
      phone.column(1, 0, card(RED, 9));
      phone.play(Phone.KEY_7, Phone.SELECT);
      assertEquals(1, GameCanvas.handSize);
      assertEquals(card(BLACK, 8), GameCanvas.hand[0]);
      // The black 8 fits on the red 9: one rank lower and the other colour.
      phone.play(Phone.RIGHT, Phone.SELECT);
      assertEquals(0, GameCanvas.handSize);
      assertEquals(card(BLACK, 8), phone.top(1));
      assertEquals(2, phone.height(1));
      // Going back to column 0 turns the red 2 face up (flag 3), which is worth 5 in Standard.
      phone.play(Phone.LEFT, Phone.SELECT);
      assertEquals(3, GameCanvas.tableau[0][0][0]);
      assertScore(5);
   }

   @Test
   public void wrongRankOrSameColourIsRefusedAndTheCardGoesBackToItsColumn() {
      phone.column(0, 0, card(BLACK, 8));
      phone.column(1, 0, card(RED, 10));
      phone.column(2, 0, card(BLACK2, 9));
      // The black 8 is refused on the red 10 because it is not one rank lower, so the hand keeps
      // it.
      phone.play(Phone.KEY_7, Phone.SELECT, Phone.RIGHT, Phone.SELECT);
      assertEquals(1, GameCanvas.handSize);
      assertEquals(1, phone.height(1));
      // Suit 3 is black too, so the black 8 is refused on the black 9 for colour.
      phone.play(Phone.RIGHT, Phone.SELECT);
      assertEquals(1, GameCanvas.handSize);
      assertEquals(1, phone.height(2));
      // SELECT on the card's own column lays it back there.
      phone.play(Phone.LEFT, Phone.LEFT, Phone.SELECT);
      assertEquals(0, GameCanvas.handSize);
      assertEquals(card(BLACK, 8), phone.top(0));
   }

   @Test
   public void onlyAKingGoesOnAnEmptyColumn() {
      phone.column(0, 0, card(BLACK, 13));
      phone.column(2, 0, card(RED, 5));
      phone.play(Phone.KEY_9, Phone.SELECT, Phone.LEFT, Phone.SELECT);
      assertEquals("a five on an empty column", 1, GameCanvas.handSize);
      // The five goes back, then LEFT with an empty hand skips the empty column 1 to land on
      // column 0.
      phone.play(Phone.RIGHT, Phone.SELECT, Phone.LEFT);
      assertEquals("an empty column is passed over with no card in hand", 0, GameCanvas.srcPile);
      // The king is taken and laid on empty column 1, leaving column 0 empty.
      phone.play(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
      assertEquals(card(BLACK, 13), phone.top(1));
      assertEquals(0, phone.height(0));
   }

   @Test
   public void foundationTakesAnAceThenItsSuitUpward() {
      phone.column(0, 0, card(RED, 1));
      phone.column(1, 0, card(RED, 3));
      phone.column(2, 0, card(RED, 2));
      phone.play(Phone.KEY_7, Phone.SELECT, Phone.KEY_3, Phone.SELECT);
      assertEquals(1, phone.foundationTop(RED));
      // The next card picked is the red 3, which the ace refuses.
      phone.play(Phone.KEY_7, Phone.SELECT, Phone.KEY_3, Phone.SELECT);
      assertEquals("a three on an ace", 1, GameCanvas.handSize);
      phone.play(Phone.KEY_7, Phone.RIGHT, Phone.SELECT, Phone.RIGHT, Phone.SELECT, Phone.KEY_3, Phone.SELECT);
      phone.play(Phone.KEY_7, Phone.SELECT, Phone.KEY_3, Phone.SELECT);
      assertEquals(3, phone.foundationTop(RED));
      assertEquals(0, GameCanvas.handSize);
   }

   @Test
   public void starTakesMoreCardsOfAColumn() {
      // Column 0 holds a face-down black 4 under red 9, black 8 and red 7, all three face up.
      phone.column(0, 1, card(BLACK, 4), card(RED, 9), card(BLACK, 8), card(RED2, 7));
      phone.column(1, 0, card(BLACK2, 10));
      phone.column(2, 0, card(BLACK2, 6), card(RED, 5));
      // SELECT takes the red 7, and each STAR adds the next card under it: black 8 now, red 9 with
      // the second STAR.
      phone.play(Phone.KEY_7, Phone.SELECT, Phone.STAR);
      assertEquals(2, GameCanvas.handSize);
      phone.play(Phone.STAR, Phone.RIGHT, Phone.SELECT);
      // The 9, 8 and 7 run lands on the black 10, so column 1 reaches 4 and column 0 keeps only
      // the black 4.
      assertEquals(4, phone.height(1));
      assertEquals(card(RED2, 7), phone.top(1));
      assertEquals(1, phone.height(0));

      phone.play(Phone.RIGHT, Phone.STAR);
      // With nothing in hand, STAR takes the whole face-up run at once: here the 6 and the 5.
      assertEquals("with an empty hand the whole face-up run", 2, GameCanvas.handSize);
      phone.play(Phone.LEFT, Phone.SELECT);
      assertEquals(card(RED, 5), phone.top(1));
      assertEquals(6, phone.height(1));
   }

   @Test
   public void poundSendsTheCardToItsFoundationWhereItFits() {
      // The red foundation is filled from ace to 4.
      phone.foundation(RED, 4);
      phone.column(0, 0, card(RED, 5));
      phone.column(1, 0, card(RED, 7));
      phone.waste(card(RED, 6));
      phone.play(Phone.KEY_7, Phone.POUND);
      assertEquals(5, phone.foundationTop(RED));
      assertEquals(0, phone.height(0));
      phone.play(Phone.KEY_7, Phone.POUND);
      // POUND refuses the red 7 on a foundation topped by the 5, so column 1 keeps its card.
      assertEquals("a seven on a five", 5, phone.foundationTop(RED));
      assertEquals(1, phone.height(1));
      phone.play(Phone.KEY_1, Phone.POUND);
      assertEquals(6, phone.foundationTop(RED));
      assertEquals(0, phone.count(3));
      // The red 5 and the red 6 sent to the foundation make 20 in all.
      assertScore(20);
   }
}
