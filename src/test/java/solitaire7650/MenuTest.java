/*
 * Drives the in-game menu, Options and Help by keys, and reads GameCanvas.selected for the
 * highlighted item and subState for the open screen. Item numbers are shared across the menus as
 * the tests use them: main menu from 0, in-game menu from 5, Options from 11, Help pages from 15.
 */
package solitaire7650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The in-game menu, Options and Help. */
public class MenuTest extends PhoneTest {
   void moveTo(int item) {
      // selected is read only after key has waited for screen 12, so it reflects the DOWN just
      // handled.
      while (GameCanvas.selected != item) {
         phone.key(Phone.DOWN, 12);
      }
   }

   void select(int item) {
      moveTo(item);
      phone.key(Phone.SELECT, 12);
   }

   @Test
   public void inGameMenuResumesTogglesSoundOpensHelpAndScoresEndsTheGame() throws Exception {
      phone = Phone.newGame(true, false, false);
      phone.play(Phone.SELECT);
      String game = phone.piles();
      phone.key(Phone.RIGHT_SOFT, 12);
      // RIGHT_SOFT opens the in-game menu (subState 1) with the highlight on item 5.
      assertEquals(1, GameCanvas.subState);
      assertEquals(5, GameCanvas.selected);
      select(7);
      // Bit 16 of options is sound; the first run has it on, so item 7 turns it off.
      assertEquals(0, GameCanvas.options & 16);
      // Byte 0 of record 1 in Solitaire.sav holds the options, so the toggle is saved at once.
      assertEquals(GameCanvas.options, Phone.record("Solitaire.sav", 1)[0]);
      select(8);
      // Item 8 opens Help (subState 3), item 9 subState 4, and LEFT_SOFT from either returns to
      // the in-game menu.
      assertEquals(3, GameCanvas.subState);
      phone.key(Phone.LEFT_SOFT, 12);
      assertEquals(1, GameCanvas.subState);
      select(9);
      assertEquals(4, GameCanvas.subState);
      phone.key(Phone.LEFT_SOFT, 12);
      assertEquals(1, GameCanvas.subState);
      // SELECT goes back to the game with the position as it was before the menu opened.
      phone.key(Phone.SELECT, 3);
      assertEquals(game, phone.piles());

      phone.key(Phone.RIGHT_SOFT, 12);
      // Item 6 ends the game: back to the main menu, with the saved game dropped.
      select(6);
      assertEquals(0, GameCanvas.subState);
      assertFalse(GameCanvas.hasSave);
   }

   @Test
   public void optionsSetScoringDrawTimerAndSound() throws Exception {
      phone = Phone.firstRun();
      select(1);
      assertEquals(11, GameCanvas.selected);
      // Per the test messages, options bits are 1 draw three, 2 Standard, 4 timer, 8 Vegas and 16
      // sound.
      assertEquals("first run: Vegas, draw one, sound on", 8 | 16, GameCanvas.options & (1 | 2 | 4 | 8 | 16));
      select(13);
      // Item 13 leaves the timer bit clear while Vegas is chosen.
      assertEquals("Timer is N/A in Vegas", 0, GameCanvas.options & 4);
      phone.key(Phone.UP, 12);
      // Two UPs move the highlight from 13 back to 11; choosing Standard there also sets the timer
      // bit 4.
      phone.key(Phone.UP, 12);
      select(11);
      assertEquals("Standard: the deck turns over, the timer is on", 2 | 4 | 16, GameCanvas.options & (1 | 2 | 4 | 8 | 16));
      select(12);
      select(13);
      select(14);
      // Items 12, 13 and 14 turn draw three on, the timer off and sound off, leaving 1 | 2.
      assertEquals(1 | 2, GameCanvas.options & (1 | 2 | 4 | 8 | 16));
      phone.key(Phone.LEFT_SOFT, 12);
      assertEquals(0, GameCanvas.subState);
      // Leaving Options saves the changed byte to record 1.
      assertEquals(GameCanvas.options, Phone.record("Solitaire.sav", 1)[0]);

      phone.key(Phone.SELECT, 3);
      assertScore(0);
      phone.play(Phone.SELECT);
      // With draw three, one SELECT turns three cards; with no timer, elapsedSeconds stays -1
      // after the move.
      assertEquals(3, phone.count(3));
      assertEquals(-1, GameCanvas.elapsedSeconds);
   }

   @Test
   public void helpOpensEachPageAndGoesBack() {
      phone = Phone.firstRun();
      select(2);
      assertEquals(3, GameCanvas.subState);
      // pages holds the screen each Help item from 15 to 19 opens; that item's subState is item -
      // 10, from 5 to 9.
      int[] pages = {55, 21, 22, 23, 23};
      for (int item = 15; item <= 19; item++) {
         moveTo(item);
         phone.key(Phone.SELECT, pages[item - 15]);
         assertEquals(item - 10, GameCanvas.subState);
         if (item >= 18) {
            // Items 18 and 19 both open screen 23 and are told apart by scoringMode.
            assertEquals("1: the Standard page, 0: the Vegas page", item == 18 ? 1 : 0, GameCanvas.scoringMode);
         }
         phone.key(Phone.SELECT, 12);
         assertEquals(3, GameCanvas.subState);
      }
      phone.key(Phone.LEFT_SOFT, 12);
      assertEquals(0, GameCanvas.subState);
   }
}
