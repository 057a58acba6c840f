/*
 * Starts the MIDlet again on the record store manager of an earlier phone to check what a second
 * start shows. Leaving from the main menu keeps no game, while leaving from the in-game menu saves
 * the piles, score, clock, options and hand for Resume.
 */
package solitaire7650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.RecordStoreManager;

/** Starting the game, and leaving it during a game to resume it on the next start. */
public class StartTest extends PhoneTest {
   /** The next start on the same phone: logo, loading, splash, then a key. */
   void startAgain(RecordStoreManager stores) {
      // Passing the earlier stores keeps the saves, and a later start skips the first run's
      // Controls help, so one key reaches the menu.
      phone = new Phone(stores);
      phone.waitScreen(2);
      phone.key(Phone.SELECT, 12);
   }

   @Test
   public void firstRunShowsControlsThenMenuLaterRunGoesStraightToMenu() {
      Phone first = Phone.firstRun();
      assertEquals(0, GameCanvas.subState);
      assertEquals(0, GameCanvas.selected);
      first.key(Phone.UP, 12);
      // UP wraps from the first item to item 4, the Exit item that exit() selects.
      assertEquals(4, GameCanvas.selected);
      RecordStoreManager stores = first.exit();

      startAgain(stores);
      assertEquals(0, GameCanvas.subState);
      assertFalse(GameCanvas.hasSave);
   }

   @Test
   public void exitDuringAGameKeepsItAndTheNextStartResumesIt() {
      Phone first = Phone.newGame(true, true, true);
      // Draws, moves right and picks up a card, so the hand holds one card when the game is saved.
      first.play(Phone.SELECT, Phone.RIGHT, Phone.SELECT);
      // An unusual score shows that the saved score comes back.
      first.run(() -> GameCanvas.score = 1234);
      first.key(Phone.RIGHT_SOFT, 12);
      String game = first.piles();
      int clock = GameCanvas.elapsedSeconds;
      assertTrue(clock >= 0);
      // UP from Resume (5) wraps to the in-game Exit (10).
      first.key(Phone.UP, 12);
      assertEquals(10, GameCanvas.selected);
      RecordStoreManager stores = first.exit();

      startAgain(stores);
      assertEquals("Resume", 5, GameCanvas.selected);
      phone.key(Phone.SELECT, 3);
      int resumed = GameCanvas.elapsedSeconds;
      // The first frame after Resume may add one second to the saved clock.
      assertTrue("the saved clock, or one more on the first frame: " + resumed, resumed == clock || resumed == clock + 1);
      assertEquals(game, phone.piles());
      assertScore(1234);
      // Draw three, Standard and timer come back from the save, with the Vegas bit 8 clear.
      assertEquals(1 | 2 | 4, GameCanvas.options & (1 | 2 | 4 | 8));
      assertEquals(1, GameCanvas.handSize);
   }

   @Test
   public void clockNotStartedYetStillWaitsAfterResume() {
      Phone first = Phone.newGame(true, false, true);
      assertEquals(-1, GameCanvas.elapsedSeconds);
      first.key(Phone.RIGHT_SOFT, 12);
      first.key(Phone.UP, 12);
      RecordStoreManager stores = first.exit();

      startAgain(stores);
      phone.key(Phone.SELECT, 3);
      // A clock not yet started is saved as -1 and still waits for the first move.
      assertEquals("the clock waits for the first move", -1, GameCanvas.elapsedSeconds);
   }
}
