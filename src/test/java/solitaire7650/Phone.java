package solitaire7650;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for the tests: MicroEmulator headless (as org.microemu.app.Headless sets it up) starts
 * cGameMIDlet, keys go in through its display, and the game's state is read on the display's event
 * thread, between the key events and paints that the MIDlet's own timer asks for.
 */
class Phone {
   /**
    * Key codes as the display gets them. The negative ones are the emulator's arrows, select and
    * soft keys; the positive ones are the characters '*', '#', '1', '2', '3', '7' and '9'.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static final int STAR = 42, POUND = 35, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_7 = 55, KEY_9 = 57;

   final Common emulator;

   /** Starts the MIDlet; stores is the record store of an earlier start on the same phone, or null for a new phone. */
   Phone(RecordStoreManager stores) {
      // A headless context: no window, with J2SE display and fonts. Resources are read through the
      // class of the running MIDlet.
      EmulatorContext context = new EmulatorContext() {
         final DisplayComponent displayComponent = new NoUiDisplayComponent();
         final InputMethod inputMethod = new J2SEInputMethod();
         final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
         final FontManager fontManager = new J2SEFontManager();

         public DisplayComponent getDisplayComponent() { return displayComponent; }
         public InputMethod getDeviceInputMethod() { return inputMethod; }
         public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
         public FontManager getDeviceFontManager() { return fontManager; }
         public InputStream getResourceAsStream(String name) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name); }
         // Requests to open a URL are declined.
         public boolean platformRequest(String url) { return false; }
      };
      emulator = new Common(context);
      List<String> params = new ArrayList<String>();
      // The system class loader lets GameCanvas, as the tests name it, be the same class whose
      // statics the MIDlet changes. With "memory" RMS a new phone starts with no record stores.
      params.add("--usesystemclassloader");
      params.add("--rms");
      params.add("memory");
      params.add(cGameMIDlet.class.getName());
      emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
      // Handing over the manager of an earlier start is how a later start sees what the earlier
      // game saved.
      if (stores != null) {
         emulator.setRecordStoreManager(stores);
      }
      emulator.initMIDlet(true);
   }

   /** A new phone: logo, loading and splash, then the first run's Controls help, then the main menu. */
   static Phone firstRun() {
      Phone phone = new Phone(null);
      // Screen 2 follows the logo and loading. Select opens the first run's Controls help (21),
      // and Select again opens the main menu (12).
      phone.waitScreen(2);
      phone.key(SELECT, 21);
      phone.key(SELECT, 12);
      return phone;
   }

   /** A new phone: Options set as given (first run: Vegas, draw one, sound on), then New Game. */
   static Phone newGame(boolean standard, boolean drawThree, boolean timer) {
      Phone phone = firstRun();
      // Options is the second main menu item. Its first entry switches Vegas to Standard, the
      // second draw three, and the third the timer.
      phone.key(DOWN, 12);
      phone.key(SELECT, 12);
      if (standard) {
         phone.key(SELECT, 12);
      }
      phone.key(DOWN, 12);
      if (drawThree) {
         phone.key(SELECT, 12);
      }
      phone.key(DOWN, 12);
      // Choosing Standard turns the timer on by itself, so the timer is selected again only to
      // turn it off. In Vegas the timer stays off whatever is asked.
      if (standard && !timer) {
         phone.key(SELECT, 12);
      }
      phone.key(LEFT_SOFT, 12);
      phone.key(SELECT, 3);
      return phone;
   }

   /** Leaves through the menu item Exit (the main menu's or the in-game menu's, selected already). */
   RecordStoreManager exit() {
      // The manager is taken before the MIDlet ends, so that the next Phone reads what the game
      // saved while leaving.
      RecordStoreManager stores = emulator.getRecordStoreManager();
      javax.microedition.midlet.MIDlet game = MIDletBridge.getCurrentMIDlet();
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(SELECT);
      // Once the game is gone there is no screen to wait for, so this polls for up to 10 seconds
      // until the current MIDlet changes.
      long end = System.currentTimeMillis() + 10000;
      while (MIDletBridge.getCurrentMIDlet() == game) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("the game did not end (screen " + GameCanvas.screen + ")");
         }
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
      return stores;
   }

   Display display() {
      return MIDletBridge.getMIDletAccess().getDisplayAccess().getDisplay();
   }

   /** Runs r on the display's event thread, after every key already pressed. */
   void run(Runnable r) {
      CountDownLatch done = new CountDownLatch(1);
      Throwable[] failure = new Throwable[1];
      display().callSerially(() -> {
         try {
            r.run();
         } catch (Throwable t) {
            // The failure is caught on the event thread and thrown again on the test thread, so an
            // assertion inside r still fails the test.
            failure[0] = t;
         }
         done.countDown();
      });
      try {
         // Ten seconds with no answer means the event thread is stuck; the screen number in the
         // message shows where.
         if (!done.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the event thread did not answer (screen " + GameCanvas.screen + ")");
         }
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
      if (failure[0] instanceof RuntimeException) {
         throw (RuntimeException)failure[0];
      } else if (failure[0] != null) {
         throw (Error)failure[0];
      }
   }

   boolean ask(BooleanSupplier question) {
      boolean[] answer = new boolean[1];
      run(() -> answer[0] = question.getAsBoolean());
      return answer[0];
   }

   /**
    * Polls every 5 ms for up to 15 seconds. Each check runs on the event thread.
    */
   void waitFor(String what, BooleanSupplier done) {
      long end = System.currentTimeMillis() + 15000;
      while (!ask(done)) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what + " (screen " + GameCanvas.screen + ")");
         }
         try {
            Thread.sleep(5);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   void waitScreen(int screen) {
      waitFor("screen " + screen, () -> GameCanvas.screen == screen);
   }

   /** Presses and releases a key, then waits until the game rests on the screen given. */
   void key(int code, int screen) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
      waitScreen(screen);
   }

   /** In a game: presses the keys one by one, each time waiting until the game rests again. */
   void play(int... codes) {
      for (int code : codes) {
         key(code, 3);
      }
   }

   /** The record in a record store of this phone, as the game left it. */
   static byte[] record(String store, int id) throws Exception {
      RecordStore rs = RecordStore.openRecordStore(store, false);
      try {
         return rs.getRecord(id);
      } finally {
         rs.closeRecordStore();
      }
   }

   /** Ends the MIDlet the way the phone does, so that its timer stops. */
   void close() {
      // Any exception while ending is dropped.
      try {
         MIDletBridge.getMIDletAccess().destroyApp(true);
      } catch (Exception e) {
      }
   }

   // laying out a position: a card is (suit << 4) + rank; suits 0 and 2 are red, 1 and 3 black

   static int card(int suit, int rank) {
      return (suit << 4) + rank;
   }

   /** Empties every pile; the hand is empty and the cursor stays where it is. */
   void clearTable() {
      run(() -> {
         for (int col = 0; col < 7; col++) {
            for (int row = 0; row < 21; row++) {
               GameCanvas.tableau[col][row][0] = 0;
               GameCanvas.tableau[col][row][1] = 0;
            }
         }
         for (int slot = 0; slot < 4; slot++) {
            for (int row = 0; row < 13; row++) {
               GameCanvas.foundation[slot][row][0] = 0;
               GameCanvas.foundation[slot][row][1] = 0;
            }
         }
         for (int row = 0; row < 24; row++) {
            GameCanvas.stock[row][0] = 0;
            GameCanvas.stock[row][1] = 0;
         }
         GameCanvas.wasteShown = 0;
      });
   }

   /** Lays cards on a column, bottom first; the first faceDown of them lie face down. */
   void column(int col, int faceDown, int... cards) {
      run(() -> {
         for (int row = 0; row < cards.length; row++) {
            GameCanvas.tableau[col][row][0] = (byte)(row < faceDown ? 1 : 3);
            GameCanvas.tableau[col][row][1] = (byte)cards[row];
         }
      });
   }

   /** Fills the foundation of a suit from the ace up to rank top. */
   void foundation(int suit, int top) {
      run(() -> {
         for (int rank = 1; rank <= top; rank++) {
            GameCanvas.foundation[suit][rank - 1][0] = 3;
            GameCanvas.foundation[suit][rank - 1][1] = (byte)card(suit, rank);
         }
      });
   }

   /** Lays a spent stock: only the waste, its top card last. */
   void waste(int... waste) {
      run(() -> {
         int row = 0;
         for (int n = waste.length - 1; n >= 0; n--) {
            GameCanvas.stock[row][0] = 3;
            GameCanvas.stock[row++][1] = (byte)waste[n];
         }
         GameCanvas.wasteShown = Math.min(waste.length, 1);
         GameCanvas.wasteCount = (byte)GameCanvas.wasteShown;
      });
   }

   /** Every pile, face-up flags and cards, to compare two moments of a game. */
   String piles() {
      StringBuilder text = new StringBuilder();
      run(() -> {
         for (byte[][] pile : GameCanvas.tableau) {
            text.append(java.util.Arrays.deepToString(pile));
         }
         for (byte[][] pile : GameCanvas.foundation) {
            text.append(java.util.Arrays.deepToString(pile));
         }
         text.append(java.util.Arrays.deepToString(GameCanvas.stock));
      });
      return text.toString();
   }

   /**
    * Scans down from row 20 to the first occupied row. Returns 0 for an empty column, which no
    * card equals since ranks start at 1.
    */
   int top(int col) {
      int[] top = new int[1];
      run(() -> {
         int row = 20;
         while (row >= 0 && (GameCanvas.tableau[col][row][0] & 1) == 0) {
            row--;
         }
         top[0] = row < 0 ? 0 : GameCanvas.tableau[col][row][1];
      });
      return top[0];
   }

   /**
    * Counts occupied rows from the bottom, face down or up, and stops at the first empty one.
    */
   int height(int col) {
      int[] n = new int[1];
      run(() -> {
         while (n[0] < 21 && (GameCanvas.tableau[col][n[0]][0] & 1) != 0) {
            n[0]++;
         }
      });
      return n[0];
   }

   /**
    * The rank of the highest filled row, or 0 for an empty foundation.
    */
   int foundationTop(int suit) {
      int[] top = new int[1];
      run(() -> {
         for (int row = 0; row < 13 && (GameCanvas.foundation[suit][row][0] & 1) != 0; row++) {
            top[0] = GameCanvas.foundation[suit][row][1] & 15;
         }
      });
      return top[0];
   }

   /**
    * The card in the first stock row with the face-up bit set, or 0 when there is no waste.
    */
   int wasteTop() {
      int[] top = new int[1];
      run(() -> {
         for (int row = 0; row < 24; row++) {
            if ((GameCanvas.stock[row][0] & 2) != 0) {
               top[0] = GameCanvas.stock[row][1];
               return;
            }
         }
      });
      return top[0];
   }

   /**
    * With flags 1 this counts cards still face down in the stock; with 3, cards in the waste.
    */
   int count(int flags) {
      int[] n = new int[1];
      run(() -> {
         for (int row = 0; row < 24; row++) {
            if ((GameCanvas.stock[row][0] & 3) == flags) {
               n[0]++;
            }
         }
      });
      return n[0];
   }
}
