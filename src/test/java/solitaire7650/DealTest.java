/*
 * Checks a fresh deal: seven columns of one to seven cards with only the top card face up, 24
 * face-down cards in the stock, empty foundations, and all 52 cards once each. assertFreshDeal is
 * shared by a Vegas New Game and a Standard Deal Again.
 */
package solitaire7650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** New Game and Deal again. */
public class DealTest extends PhoneTest {
   void assertFreshDeal() {
      Set<Integer> cards = new HashSet<Integer>();
      for (int col = 0; col < 7; col++) {
         assertEquals("column " + col, col + 1, phone.height(col));
         for (int row = 0; row <= col; row++) {
            // Flag 3 marks a face-up card and 1 a face-down one, so column 2 reads 1, 1, 3 from
            // the bottom.
            assertEquals("column " + col + " row " + row, row == col ? 3 : 1, GameCanvas.tableau[col][row][0]);
            // The set holds each card once, so a card dealt twice leaves it short of 52 at the
            // end.
            cards.add((int)GameCanvas.tableau[col][row][1]);
         }
      }
      // count(1) counts stock rows still face down: 52 cards minus 28 in the columns gives 24.
      assertEquals(24, phone.count(1));
      for (int row = 0; row < 24; row++) {
         cards.add((int)GameCanvas.stock[row][1]);
      }
      for (int suit = 0; suit < 4; suit++) {
         assertEquals(0, phone.foundationTop(suit));
         for (int rank = 1; rank <= 13; rank++) {
            assertTrue("card " + card(suit, rank), cards.contains(card(suit, rank)));
         }
      }
      assertEquals(52, cards.size());
   }

   @Test
   public void newGameDealsAllCardsVegasStartsAtMinus52() {
      phone = Phone.newGame(false, false, false);
      assertFreshDeal();
      // Vegas charges 52 for the deal.
      assertScore(-52);
      assertTrue(GameCanvas.hasSave);
   }

   @Test
   public void dealAgainCancelKeepsTheGameConfirmDealsAnew() {
      phone = Phone.newGame(true, false, false);
      assertScore(0);
      // Drawing one card changes the position, so the later new deal can be told apart from it.
      phone.play(Phone.SELECT);
      String game = phone.piles();
      // The first LEFT_SOFT opens the confirm screen 28, and LEFT_SOFT there goes back to the game
      // unchanged.
      phone.key(Phone.LEFT_SOFT, 28);
      phone.key(Phone.LEFT_SOFT, 3);
      assertEquals(game, phone.piles());
      phone.key(Phone.LEFT_SOFT, 28);
      // RIGHT_SOFT confirms, and the Standard score stays 0 after the new deal.
      phone.key(Phone.RIGHT_SOFT, 3);
      assertNotEquals(game, phone.piles());
      assertFreshDeal();
      assertScore(0);
   }
}
