package solitaire7650;

import static org.junit.Assert.assertEquals;

import org.junit.After;

/** A test that plays on a phone; the phone's MIDlet is ended after each test. */
public abstract class PhoneTest {
   /**
    * Set by each test. end() ends its MIDlet, so that its timer does not run on into the next
    * test.
    */
   Phone phone;

   @After
   public void end() {
      if (phone != null) {
         phone.close();
      }
   }

   /**
    * Suits 0 and 2 are red, 1 and 3 black, matching Phone's card layout.
    */
   static final int RED = 0, BLACK = 1, RED2 = 2, BLACK2 = 3;

   static int card(int suit, int rank) {
      return Phone.card(suit, rank);
   }

   void assertScore(int expected) {
      assertEquals("score", expected, GameCanvas.score);
   }
}
