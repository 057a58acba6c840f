/*
 * Runs a Klondike solitaire game on a 176x208 full-screen canvas. The byte `screen` decides what
 * keyPressed and paint do. Keys change state and call setScreen, which arms the countdown
 * `animStep`. Each paint then runs one frame of that screen's animation until the count goes
 * negative, and paint moves on, usually back to play (screen 3). The board lives in static byte
 * arrays (tableau, foundation, stock, hand) whose cells pair a flag byte with a card code. Drawing
 * goes into frameBuffer, while backBuffer keeps the last board or menu without the cursor, so
 * redraw can restore it and repaint just one pile.
 */
package solitaire7650;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas {
   /**
    * Most screen images are loaded when their screen first needs them and set back to null,
    * followed by System.gc(), when the game leaves that screen. This keeps only a few large images
    * alive at a time.
    */
   static Image logoImage;
   static Image splashImage;
   static Image winImage;
   static Image loseImage;
   static Image wasImage;
   static Image jackImage;
   static Image vegasEndImage;
   static Image helpImage;
   static Image[] spriteSheets;
   static Image backgroundImage;
   static Image[] cardSets;
   static Image menuBkgImage;
   static Image alphabetImage;
   static Image highscoreImage;
   static Image scrollLeftImage;
   static Image scrollRightImage;
   static Image scrollBottomImage;
   static Image dealAgainImage;
   static Image handImage;
   static Image idleHandImage;
   /**
    * Every screen except the logo (1) and exit (25) composes its frame here through frameGraphics,
    * and paint then copies it to the display. backBuffer holds the board or menu without the
    * moving cursor, so redraw and drawMenu start each frame from that copy instead of repainting
    * every pile.
    */
   static Image frameBuffer;
   static Image backBuffer;
   static Graphics frameGraphics;
   static Graphics backGraphics;
   /**
    * One row per title-menu sparkle: x, y, current frame (0..2), ms spent in that frame, frame
    * length in ms, accumulated wait, and the wait in ms before it plays. animateSparkles advances
    * them with wall-clock time, so the five sparkles fire at staggered moments.
    */
   static int[][] sparkles = new int[][]{
      {18, 20, 0, 0, 100, 0, 5000}, {20, 60, 0, 0, 100, 0, 4000}, {109, 55, 0, 0, 100, 0, 3000}, {60, 60, 0, 0, 100, 0, 2000}, {80, 20, 0, 0, 100, 0, 1500}
   };
   static byte[] rowOffsets = new byte[]{0, 6, 10, 16, 22, 29, 35, 41, 47, 53, 59, 65};
   /**
    * One row per global menu item, indexed by `selected`. The second value is the width in pixels
    * of the label drawn by drawText; drawMenu uses it to centre the label and to size the
    * highlight bar.
    */
   static int[][] menuItemPos = new int[][]{{0, 55, 0}, {55, 42, 0}, {97, 23, 0}, {120, 69, 0}, {189, 22, 0}, {211, 44, 0}, {0, 53, 11}, {0, 38, 33}, {97, 23, 0}, {120, 69, 0}, {189, 22, 0}, {53, 49, 11}, {102, 31, 11}, {136, 37, 11}, {0, 38, 33}, {137, 32, 22}, {174, 48, 11}, {222, 30, 11}, {0, 66, 22}, {66, 69, 22}, {0, 66, 22}, {66, 69, 22}
   };
   /**
    * Indexed by the option number from selectorIndex (0 Vgs, 1 Std, 2 "3", 3 "1", 4 OFF, 5 ON).
    * The second value is the width of that appended suffix, so for example OFF widens a label by
    * 20 pixels.
    */
   static int[][] selectorOffsets = new int[][]{{0, 19, 0}, {0, 17, 11}, {0, 7, 22}, {0, 4, 33}, {0, 20, 44}, {0, 13, 55}};
   static int selectorFrame = 0;
   /**
    * Label text per submenu: 0 the start menu, 1 the in-game menu, 2 options, 3 help, 4 the choice
    * of high-score table. drawMenu appends a value to the labels ending in a colon when
    * selectorIndex reports a toggle for that row.
    */
   static String[][] menuLabels = new String[][]{{"New Game", "Options", "Help", "High Scores", "Exit"}, {"Resume", "End Game", "Sound:", "Help", "High Scores", "Exit"}, {"Scoring:", "Draw:", "Timer:", "Sound:"}, {"About", "Controls", "Rules", "Scoring Std", "Scoring Vgs"}, {"Scoring Std", "Scoring Vgs"}
   };
   /**
    * First and last global item number of each submenu in menuLabels. Submenu 1 spans items 5..10,
    * so item 7 (sound) is its third row. Pressing up on item 5 wraps to 10, and pressing down on
    * 10 wraps to 5.
    */
   static byte[][] menuRange = new byte[][]{{0, 4}, {5, 10}, {11, 14}, {15, 19}, {20, 21}
   };
   // card code: low nibble is the rank (1..13), bit 0x10 selects the red/black card set, bits 0x30 give the suit
   static byte[] cardCodes = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61};
   /**
    * Per-step (dx, dy) for the bobbing of the idle cursor. drawHeldCard indexes it with frameCount
    * >> 2 & 7, so each entry lasts four frames and the whole cycle repeats every 32 frames.
    */
   static byte[][] bobOffsets = new byte[][]{{0, 0}, {0, 0}, {0, -1}, {0, -1}, {0, -1}, {0, 0}, {0, 0}, {0, 0}
   };
   /**
    * Current screen id. keyPressed and paint both switch on it, and only setScreen assigns it,
    * after arming the counters for the new id.
    */
   static byte screen;
   static cGameMIDlet midlet;
   static byte selected;
   /**
    * One flag per index of cardCodes, true while that card is still undealt. randomCard clears the
    * flag of the card it returns.
    */
   static boolean[] deckUsed;
   /**
    * Twenty-four {flags, card} cells; flag bit 1 means occupied and bit 2 face up. Face-down cards
    * fill the low rows and drawn cards are flipped face up in place. The first face-up row is
    * therefore the top of the waste, and the face-up rows above it are older waste cards.
    */
   static byte[][] stock;
   /**
    * Seven columns of up to 21 {flags, card} cells, filled from row 0 with no gaps. Loops find a
    * column's top card by scanning down from the highest row to the first occupied cell, or up to
    * the first empty one.
    */
   static byte[][][] tableau;
   /**
    * Four suit slots of 13 cells, filled from row 0 (Ace). Slot s has pile index (s << 4) + 8, and
    * a win is declared when row 12 of all four is occupied.
    */
   static byte[][][] foundation;
   /**
    * Cards carried by the cursor. hand[0] lands first on the destination pile and hand[n] goes n
    * rows above it, so the array keeps the run in column order. handSize is the count.
    */
   static byte[] hand;
   static Random rng;
   /**
    * Number of deckUsed entries still true. randomCard draws a uniform index below it.
    */
   static byte remaining;
   /**
    * Incremented once per paint. Blinking and bobbing effects derive their phase from its bits.
    */
   static int frameCount;
   /**
    * animStep counts down by one per paint frame on animated screens, and paint leaves the screen
    * when it goes negative. animLength records the starting value for screens whose frame cases
    * are written relative to it, such as the deal and the loading slices.
    */
   static int animLength;
   static int animStep;
   /**
    * Frames since the last key press in play. From 30 the cursor plays its idle strip, and from 51
    * the side-panel icon alternates between states 3 and 4.
    */
   static int idleCounter;
   static byte heldFaceSet;
   /**
    * Cards left to flip in the current draw from the stock. drawStock sets it, and the flip
    * animations decrement it at their last frame.
    */
   static byte drawCount;
   /**
    * Set when the last face-down stock card was just flipped, so drawStockWaste shows the empty
    * outline instead of a card back. drawStock clears it.
    */
   static byte noRecycle;
   /**
    * Set during the middle of the turn-over animation, so the stock spot is drawn empty while the
    * waste is being gathered.
    */
   static byte peekFlag;
   /**
    * Set by key 0. When the cursor move to the stock ends, setScreen(3) sees it, clears it and
    * draws from the stock, so one key both moves and draws.
    */
   static byte drawAfterMove;
   /**
    * Pile index that the next redraw repaints over the saved board, using the same coding as
    * srcPile. -1 repaints no pile.
    */
   static byte redrawPile;
   /**
    * When 1, the next redraw starts from the full background image instead of backBuffer. It is
    * set on deal and resume, because backBuffer may still hold a menu.
    */
   static byte needBackground;
   static byte scoreDirty;
   static byte timerDirty;
   static byte showHand;
   static byte menuDirty;
   /**
    * Side-panel icon state: 0 after a scoring move, 1 after a penalty or refused move, 2 no icon,
    * 3 and 4 the two idle frames. States 0 and 1 expire after sideTimer frames.
    */
   static byte sideState;
   static byte sideTimer;
   static byte handSize;
   static byte recycleFlag;
   /**
    * Chains a follow-up action when an animation returns to play. After a pickup (screen 8) or
    * take-one-more (10) it makes setScreen(3) call confirmMove(true). After a put-back (11) it
    * makes it call pickOrPlace.
    */
   static byte drawFlag;
   // pile index: 0..6 tableau columns, 7 stock, (slot << 4) + 8 foundation slots, -1 none
   static byte srcPile;
   /**
    * Target pile of the cursor move or placement in progress. animateMove copies it into srcPile
    * when the cursor arrives.
    */
   static byte dstPile;
   static int hintX;
   static int hintY;
   static int ghostX;
   static int ghostY;
   /**
    * Row of the column card being turned over. animateTurnCard and animateBackToStock set it by
    * scanning for the column's top card.
    */
   static byte slotRow;
   /**
    * Cursor position in pixels. The carried cards are drawn relative to it, 10 pixels left and 4
    * up.
    */
   static int cardX;
   static int cardY;
   static int handOffX;
   static int handOffY;
   /**
    * Endpoints of the current cursor move. animateMove interpolates between them over animLength
    * frames.
    */
   static int moveStartX;
   static int moveStartY;
   static int moveTargetX;
   static int moveTargetY;
   /**
    * Pile the carried cards came from, or -1 with an empty hand. Dropping back on it is always
    * accepted and unscored, and it selects the score for a move from the waste or a foundation.
    */
   static byte lastSrc;
   /**
    * Number of waste cards drawn fanned out, copied from wasteShown when the stock is repainted.
    * The cursor uses it to aim at the rightmost fanned card.
    */
   static byte wasteCount;
   /**
    * Which part of pile 7 the cursor is on: 1 the face-down stock, 0 the waste.
    */
   static byte stockState;
   static int score;
   /**
    * Value shown by the win animation's counter, which rises by one per frame until it reaches
    * score.
    */
   static int scoreShown;
   static byte scoreDigits;
   /**
    * Seconds on the game clock, -1 until the first action in a timed game. The fire handler moves
    * it to 0 to start the clock, and drawTimer shows nothing while it is negative.
    */
   static int elapsedSeconds;
   /**
    * Deck turn-overs used in the current Vegas game. Draw-three Vegas allows turning while it is
    * below 2.
    */
   static byte deckTurns;
   static byte redrawMenu;
   static byte redrawAll;
   /**
    * Option bits: 1 draw three, 2 turning the deck over without limit, 4 timer, 8 Vegas scoring,
    * 16 sound. Switching scoring to Vegas clears 2 and 4, and switching back sets them.
    */
   static byte options;
   /**
    * Menu page. Values 0..4 index menuLabels and menuRange. 5..9 are the text and image help pages
    * (5 about, 6 controls, 7 rules, 8 standard scoring, 9 Vegas scoring). 10 and 11 are the
    * standard and Vegas high-score tables.
    */
   static byte subState;
   static byte helpPage;
   static byte isFirst;
   /**
    * Twenty high-score entries: indices 0..9 form the Vegas table and 10..19 the standard table,
    * each in descending score order. highFlags keeps the options byte in force when the entry was
    * made; drawHighRow shows its draw and timer icons.
    */
   static String[] highNames;
   static int[] highScores;
   static byte[] highFlags;
   /**
    * Row 0..9 of the entry saveScore just inserted in the active table, or -1 when none is
    * pending. The name editor writes to highNames[newEntry + base].
    */
   static byte newEntry;
   static byte letterCursor;
   static byte firstRun = 0;
   static byte cheat = 0;
   static int scrollOffset = 0;
   /**
    * Animation style read from the first settings byte. It picks the cursor-move speed, the
    * draw-from-stock animation and how many frames the take and put-back animations run.
    */
   static int drawMode = 2;
   static char[] initials = new char[3];
   static int scoringMode;
   /**
    * Set when help or high scores were opened from the in-game menu. The back key then returns to
    * that menu instead of the start menu.
    */
   private static boolean fromScoring;
   static boolean hasSave;
   /**
    * Current top and width of the menu highlight bar. paint eases them each frame towards
    * arrowTargetY and arrowTargetX.
    */
   static int arrowY;
   static int arrowX;
   static int arrowTargetY;
   static int arrowTargetX;
   static int menuTopY;
   /**
    * How many waste cards to fan: 1..3 in draw-three mode, otherwise 1. It is 0 right after a
    * turn-over or when the waste empties.
    */
   static int wasteShown;
   /**
    * True when the card just taken from the waste left it showing a single card. The next card put
    * back on the waste then resets the fan to one instead of widening it.
    */
   static boolean wasteBlocked;
   static int scrollPhase;
   static int lastOrigin;
   static boolean blinkDir;
   /**
    * Forty win-screen particles of nine ints each: x and y in 20.12 fixed point, x and y speed in
    * pixels per second in the same format, frame 0..4, ms into the frame, frame length in ms,
    * colour column, and size kind (0 small 4x4, 1 large 7x7).
    */
   static int[][] particleData;
   int lastKey;
   /**
    * Vertical step for each of the six place-animation frames, indexed by 5 - animStep. It lifts
    * the cursor four pixels and drops it two.
    */
   int[] handDy = new int[]{-1, -1, -1, -1, 1, 1};
   int[] flyDy = new int[]{3, 3, 6};
   /**
    * Bitmap font for drawText in alphabetImage. Upper case sits on the strip at y 0, and lower
    * case and most other glyphs at y charHeight. Glyph 0..25 is A-Z, 26..51 a-z, 52 '1', 53 '3',
    * 54 ':', 55 '/'. charWidth and glyphOffsetX give each glyph's width and x in the strip.
    */
   static short charOffset = 10;
   static short charHeight = 11;
   static short[] charWidth = new short[]{6, 6, 6, 6, 6, 6, 6, 6, 4, 6, 8, 6, 10, 6, 6, 6, 7, 6, 6, 6, 7, 6, 8, 7, 8, 8, 6, 6, 6, 6, 6, 5, 6, 6, 3, 5, 6, 2, 9, 6, 6, 6, 6, 6, 6, 4, 6, 6, 7, 6, 6, 7, 4, 6, 4, 6};
   static short[] glyphOffsetX = new short[]{0, 6, 12, 18, 24, 30, 36, 42, 48, 52, 58, 66, 72, 82, 88, 94, 100, 107, 113, 119, 125, 132, 138, 146, 153, 161, 0, 6, 12, 18, 24, 30, 35, 41, 47, 50, 55, 61, 63, 72, 78, 84, 90, 96, 102, 108, 112, 118, 124, 131, 137, 143, 150, 154, 0, 111};
   /**
    * Makes image loading take two paints. The first pass draws a small loading sprite, clears the
    * flag and returns. The next pass frees memory and loads, so the sprite is on screen during the
    * pause. paint also draws the soft-key arrow only while it is true.
    */
   static boolean showArrow = true;
   int cardNudge;
   int stockSnap;
   int blinkTimer;
   /**
    * Wall-clock time of the previous animated frame. The particle and sparkle animations step by
    * the real time since then, not by frame count.
    */
   static long lastFrameTime;
   byte savedDst;
   /**
    * Flight of a card to its foundation: start, current position, target slot corner and the
    * per-frame step, which is one seventh of the distance.
    */
   int startX;
   int startY;
   int curX;
   int curY;
   int targetX;
   int targetY;
   int stepX;
   int stepY;
   int handFrame;
   /**
    * Set when sending a column card exposed a face-down card or emptied the column. The next
    * send-to-foundation then moves the cursor up by less.
    */
   boolean lastWasTop;
   static int dstCol;
   /**
    * Seven effects loaded from one resource and indexed by playSound. Indices 0 and 5 are the
    * place and pickup effects, 1 a card flip, 2 win, 3 lose, 4 new deal, 6 a refused move.
    */
   public static Sound[] sounds;

   /**
    * In draw-three mode each card added to the waste widens the fan by one, up to 3. When the
    * previous pickup left the waste showing one card, or in draw-one mode, the fan shows one card.
    * Example: wasteShown 2 in draw-three becomes 3, and a fourth draw keeps it at 3.
    */
   void incWasteShown() {
      if ((options & 1) == 1 && !wasteBlocked) {
         ++wasteShown;
         if (wasteShown > 3) {
            wasteShown = 3;
         }
      } else {
         wasteShown = 1;
      }

   }

   /**
    * Narrows the fan after a waste card leaves. If the fan would drop below one, it is set back to
    * one only when some stock row is still face up. An emptied waste therefore leaves wasteShown
    * at 0, and drawStockWaste shows no waste card.
    */
   void decWasteShown() {
      --wasteShown;
      if (wasteShown < 1) {
         int row = 24;

         do {
            --row;
            if (row < 0) {
               return;
            }
         } while ((stock[row][0] & 2) != 2);

         wasteShown = 1;
      }

   }

   /**
    * Keeps the owning midlet for storage and exit calls, loads the two images needed before the
    * loading screen, and starts the logo screen. A missing image is only printed, so paint would
    * then draw a null image.
    */
   public void init(cGameMIDlet owner) {
      midlet = owner;

      try {
         logoImage = Image.createImage("/gameloft.png");
         splashImage = Image.createImage("/splash.png");
      } catch (Exception e) {
         System.out.println("mGameCanvas Init: " + e.getMessage());
      }

      setScreen((byte)1);
   }

   /**
    * Loads resources in slices, one per frame of loading screen 24. setScreen(24) sets animStep
    * and animLength to 7, and paint calls this method and then decrements animStep. Each of the
    * eight branches therefore runs once, from animStep 7 down to 0, and the progress bar grows
    * between slices. Failed image loads are swallowed and leave the field null.
    */
   public void loadAssets() {
      if (animStep == animLength) {
         // Both off-screen buffers match the full screen, so they can be copied with one drawImage
         // at (0, 0).
         frameBuffer = Image.createImage(176, 208);
         frameGraphics = frameBuffer.getGraphics();
         cardSets = new Image[2];
         spriteSheets = new Image[2];

         try {
            menuBkgImage = Image.createImage("/MenuBkg.png");
            spriteSheets[0] = Image.createImage("/sprite-bnk0.png");
         } catch (Exception e) {
         }
      } else if (animStep == animLength - 1) {
         // The board arrays are allocated once during loading and reused by every deal;
         // animateDeal clears them instead of reallocating.
         foundation = new byte[4][13][2];

         try {
            backgroundImage = Image.createImage("/Background.png");
         } catch (Exception e) {
         }
      } else if (animStep == animLength - 2) {
         tableau = new byte[7][21][2];

         try {
            cardSets[0] = Image.createImage("/redcardset.png");
         } catch (Exception e) {
         }
      } else if (animStep == animLength - 3) {
         stock = new byte[24][2];

         try {
            cardSets[1] = Image.createImage("/blackcardset.png");
         } catch (Exception e) {
         }
      } else if (animStep == animLength - 4) {
         deckUsed = new boolean[52];
         highNames = new String[20];

         try {
            alphabetImage = Image.createImage("/alphabet.png");
         } catch (Exception e) {
         }
      } else if (animStep == animLength - 5) {
         highScores = new int[20];
         highFlags = new byte[20];
         cGameMIDlet.letterBuffer = new char[3];
         hand = new byte[14];
         midlet.initStorage();

         try {
            handImage = Image.createImage("/HandAnim.png");
            spriteSheets[1] = Image.createImage("/sprite-bnk1.png");
         } catch (Exception e) {
         }
      } else if (animStep == animLength - 6) {
         frameCount = 0;
         backBuffer = Image.createImage(176, 208);
         backGraphics = backBuffer.getGraphics();
      } else if (animStep == animLength - 7) {
         midlet.loadState((byte)3);

         try {
            // The Settings store holds one 42-byte record. Byte 0 is drawMode, 1..3 the default
            // initials, 4 the saved-game flag, 5..27 cursor, pile and move state, and 28..41 the
            // 14 hand cards. On first run a default record with initials ABC is added and the
            // cursor is placed on the stock.
            RecordStore store = RecordStore.openRecordStore("Settings", true);
            byte[] data;
            if (store.getNumRecords() == 0) {
               byte[] defaults = new byte[42];
               defaults[0] = 1;
               defaults[1] = 65;
               defaults[2] = 66;
               defaults[3] = 67;
               data = defaults;
               store.addRecord(data, 0, defaults.length);
               srcPile = 7;
               dstPile = -1;
               stockState = 1;
               cardX = 5;
               cardY = 7;
            } else {
               data = new byte[42];
               store.getRecord(1, data, 0);
            }

            store.closeRecordStore();
            int pos = 0;
            drawMode = data[pos++];
            initials[0] = (char)data[pos++];
            initials[1] = (char)data[pos++];
            initials[2] = (char)data[pos++];
            hasSave = data[pos++] == 1;
            wasteShown = data[pos++];
            handSize = data[pos++];
            recycleFlag = data[pos++];
            drawFlag = data[pos++];
            srcPile = data[pos++];
            dstPile = data[pos++];
            hintX = data[pos++];
            hintY = data[pos++];
            ghostX = data[pos++];
            ghostY = data[pos++];
            slotRow = data[pos++];
            cardX = data[pos++];
            // cardX and cardY are kept as single bytes, which are signed in Java. Adding 256 to a
            // negative value reads positions 128..255 back correctly; a stored -80 becomes 176.
            if (cardX < 0) {
               cardX += 256;
            }

            cardY = data[pos++];
            if (cardY < 0) {
               cardY += 256;
            }

            handOffX = data[pos++];
            handOffY = data[pos++];
            moveStartX = data[pos++];
            moveStartY = data[pos++];
            moveTargetX = data[pos++];
            moveTargetY = data[pos++];
            lastSrc = data[pos++];
            wasteCount = data[pos++];
            stockState = data[pos++];
            scrollOffset = data[pos++];
            System.arraycopy(data, pos, hand, 0, hand.length);
         } catch (Exception e) {
         }

         // No high-score entry is pending. isFirst = 1 makes the next setScreen(12) show a menu
         // instead of dealing straight away.
         newEntry = -1;
         isFirst = 1;
         loadSounds();
      }
   }

   /**
    * Handles a key for the current screen. Any key leaves the splash or the time-limit warning for
    * the menu. In play the arrows and digit keys move the cursor, fire picks up or places, the
    * soft keys open the in-game menu or the deal-again prompt, and # and * send a card home or
    * extend the carried run. Menu screens move or act on the selection, and screen 18 edits
    * initials. Animated screens have no case, so keys are ignored during them.
    */
   protected void keyPressed(int key) {
      lastKey = key;
      switch(screen) {
      case 2:
      case 26:
         setScreen((byte)12);
         lastFrameTime = System.currentTimeMillis();
         break;
      case 3:
         // Any key in play resets the idle timer and clears the side icon, ending the idle
         // animation.
         idleCounter = 0;
         if (sideState != 2) {
            setSideState((byte)2);
         }

         switch(key) {
         case -7:
            if (handSize == handSize) {
               isFirst = 1;
               setScreen((byte)12);
               selected = 5;
               subState = 1;
               if (subState < 5) {
                  // Menu rows are 15 pixels apart and the block sits around y 145. For the six-row
                  // in-game menu, menuTopY = 145 - 3 * 13 = 106, so the bar for Resume (item 5,
                  // row 0) targets y 103.
                  menuTopY = 145 - menuLabels[subState].length / 2 * 13;
                  arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
                  arrowTargetX = menuItemPos[selected][1];
               }
            }
            break;
         case -6:
            setScreen((byte)28);
            break;
         case -5:
         case KEY_NUM5:
            // On the face-down stock, fire draws cards. On the waste or any other pile it picks up
            // or places. In a timed game the first such action starts the clock by raising
            // elapsedSeconds from -1 to 0.
            if (srcPile == 7 && stockState == 1) {
               if ((options & 4) != 0 && elapsedSeconds < 0) {
                  elapsedSeconds = 0;
               }

               drawStock();
            } else if (srcPile == 7 && stockState == 0) {
               if ((options & 4) != 0 && elapsedSeconds < 0) {
                  elapsedSeconds = 0;
               }

               pickOrPlace();
            } else if (srcPile != -1) {
               if ((options & 4) != 0 && elapsedSeconds < 0) {
                  elapsedSeconds = 0;
               }

               pickOrPlace();
            }
            break;
         // Direction codes passed to moveCursor: 1 left, 2 right, 3 towards the middle columns, 4
         // leftmost column, 5 rightmost column, 6 stock, 7 foundations, 8 waste.
         case -4:
         case KEY_NUM6:
            moveCursor((short)2);
            break;
         case -3:
         case KEY_NUM4:
            moveCursor((short)1);
            break;
         case -2:
         case KEY_NUM8:
            moveCursor((short)3);
            break;
         case -1:
         case KEY_NUM2:
            // Up leads to the waste row with an empty hand and to the foundations while carrying,
            // where moveCursor picks the slot of the carried card's suit.
            if (handSize == 0) {
               moveCursor((short)8);
            } else {
               moveCursor((short)7);
            }
            break;
         // # with an empty hand sends the card under the cursor straight to its foundation. If
         // that fails, trySendToFoundation has already restored the empty hand.
         case KEY_POUND:
            if (handSize != 0) {
               return;
            }

            if (trySendToFoundation()) {
               return;
            }

            if (handSize != 0) {
               if (srcPile >= 0 && srcPile <= 6 && srcPile == lastSrc) {
                  confirmMove(false);
               } else if (srcPile >= 0 && srcPile <= 6 && srcPile != lastSrc) {
                  pickOrPlace();
               }

               return;
            }

            if (cheat != 0) {
               score += 100;
               setScreen((byte)15);
            }
            break;
         // * on a column: while the hand came from this column it takes the next card above the
         // run. With an empty hand it sets drawFlag and picks up, so when the pickup ends
         // setScreen(3) chains into taking a second card.
         case KEY_STAR:
            if (srcPile >= 0 && srcPile <= 6) {
               if (srcPile == lastSrc) {
                  confirmMove(true);
               } else if (handSize == 0) {
                  drawFlag = 1;
                  pickOrPlace();
               }
            }
            break;
         // Key 0 moves the cursor to the stock and, through drawAfterMove, draws as soon as the
         // move ends. It is ignored while carrying.
         case KEY_NUM0:
            if (handSize == 0) {
               drawAfterMove = 1;
               moveCursor((short)6);
            }
            break;
         case KEY_NUM1:
            moveCursor((short)8);
            break;
         case KEY_NUM3:
            moveCursor((short)7);
            break;
         case KEY_NUM7:
            moveCursor((short)4);
            break;
         case KEY_NUM9:
            moveCursor((short)5);
            break;
         default:
            break;
         }
         break;
      case 12:
         switch(key) {
         case -7:
         case -5:
            // `selected` is a global item number (see menuRange), so one switch serves every
            // submenu.
            switch(selected) {
            case 0:
               isFirst = 0;
               startGame(true);
               hasSave = true;
               break;
            case 1:
               selected = 11;
               subState = 2;
               redrawMenu = 1;
               break;
            case 2:
               selected = 15;
               subState = 3;
               redrawMenu = 1;
               break;
            case 3:
               subState = 4;
               selected = 20;
               redrawAll = 1;
               break;
            case 4:
               setScreen((byte)13);
               midlet.destroyApp(false);
               break;
            // Resume rebuilds the whole board into the buffers, since the menu has overwritten
            // them.
            case 5:
               resetGame();
               break;
            // End Game: in Vegas a positive balance plays the win sequence and a negative one the
            // lose screen. A Vegas balance of exactly 0, and any standard score, goes to
            // saveScore; the win sequence then runs only if the score made the table, otherwise
            // the start menu appears.
            case 6:
               hasSave = false;
               if ((options & 8) != 0 && score > 0) {
                  setScreen((byte)14);
                  break;
               }

               if ((options & 8) != 0 && score < 0) {
                  setScreen((byte)20);
                  break;
               }

               if ((options & 8) == 0) {
                  saveScore();
                  if (newEntry >= 0) {
                     setScreen((byte)14);
                     break;
                  }

                  selected = 0;
                  subState = 0;
                  redrawMenu = 1;
                  break;
               }

               saveScore();
               if (newEntry >= 0) {
                  setScreen((byte)14);
                  break;
               }

               selected = 0;
               subState = 0;
               redrawMenu = 1;
               break;
            // Items 7 and 14 are the sound toggle in the in-game and options menus. The changed
            // options byte is written straight away through the midlet's save slot 1.
            case 7:
            case 14:
               if ((options & 16) != 0) {
                  options &= ~16;
               } else {
                  options |= 16;
               }

               redrawMenu = 1;
               midlet.saveState((byte)1);
               break;
            // Help and high scores opened from the in-game menu set fromScoring, so the back key
            // returns to that menu rather than the start menu.
            case 8:
               selected = 15;
               subState = 3;
               fromScoring = true;
               redrawMenu = 1;
               break;
            case 9:
               subState = 4;
               selected = 20;
               redrawAll = 1;
               fromScoring = true;
               break;
            case 10:
               setScreen((byte)13);
               midlet.destroyApp(false);
               break;
            // The scoring toggle changes the rules as well as the score mode. Vegas drops
            // unlimited turn-overs and the timer, and standard restores both.
            case 11:
               if ((options & 8) != 0) {
                  options &= ~8;
                  options |= 2;
                  options |= 4;
               } else {
                  options |= 8;
                  options &= ~2;
                  options &= ~4;
               }

               redrawAll = 1;
               break;
            case 12:
               if ((options & 1) != 0) {
                  options &= ~1;
               } else {
                  options |= 1;
               }

               redrawAll = 1;
               break;
            // The timer can only be toggled under standard scoring; under Vegas the row shows N/A.
            case 13:
               if ((options & 8) == 0) {
                  if ((options & 4) != 0) {
                     options &= ~4;
                  } else {
                     options |= 4;
                  }

                  redrawAll = 1;
               }
               break;
            case 15:
               subState = 5;
               setScreen((byte)55);
               break;
            case 16:
               subState = 6;
               setScreen((byte)21);
               break;
            case 17:
               subState = 7;
               setScreen((byte)22);
               break;
            case 18:
               subState = 8;
               scoringMode = 1;
               setScreen((byte)23);
               break;
            case 19:
               subState = 9;
               scoringMode = 0;
               setScreen((byte)23);
               break;
            case 20:
               subState = 10;
               scoringMode = 1;
               setScreen((byte)17);
               break;
            case 21:
               subState = 11;
               scoringMode = 0;
               setScreen((byte)17);
               break;
            default:
               break;
            }

            // The target bar position is recomputed after any selection change so paint can ease
            // towards it. Pages 5 and above have no bar.
            if (subState < 5) {
               menuTopY = 145 - menuLabels[subState].length / 2 * 13;
               arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
               arrowTargetX = menuItemPos[selected][1];
            }
            break;
         case -6:
            // Back from a help or score page that was opened in-game returns to Resume in the
            // in-game menu.
            if (fromScoring) {
               fromScoring = false;
               selected = 5;
               subState = 1;
               redrawMenu = 1;
               menuTopY = 145 - menuLabels[subState].length / 2 * 13;
               arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
               arrowTargetX = menuItemPos[selected][1];
               return;
            }

            if (subState != 1) {
               selected = 0;
               subState = 0;
               redrawMenu = 1;
               menuTopY = 145 - menuLabels[subState].length / 2 * 13;
               arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
               arrowTargetX = menuItemPos[selected][1];
            }

            midlet.saveState((byte)1);
            break;
         // Down steps the selection within the submenu's range and wraps from the last item to the
         // first; up does the reverse.
         case -2:
            if (selected == menuRange[subState][1]) {
               selected = menuRange[subState][0];
            } else {
               ++selected;
            }

            menuTopY = 145 - menuLabels[subState].length / 2 * 13;
            arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
            arrowTargetX = menuItemPos[selected][1];
            redrawAll = 1;
            break;
         case -1:
            if (selected == menuRange[subState][0]) {
               selected = menuRange[subState][1];
            } else {
               --selected;
            }

            menuTopY = 145 - menuLabels[subState].length / 2 * 13;
            arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
            arrowTargetX = menuItemPos[selected][1];
            redrawAll = 1;
            break;
         default:
            break;
         }

         // For a toggle row the bar widens to cover the appended value. Sound (item 14, 38 pixels)
         // showing ON becomes 38 + 13 + 3 = 54 pixels wide.
         if (subState >= 0 && subState < 5) {
            int option = selectorIndex(selected - menuRange[subState][0]);
            if (option >= 0) {
               arrowTargetX = menuItemPos[selected][1] + selectorOffsets[option][1] + 3;
            }
         }
         break;
      // Any key except 1 ends the win, celebration or lose animation by pushing animStep below
      // zero; paint then moves on.
      case 14:
      case 15:
      case 20:
         if (key != KEY_NUM1) {
            animStep = -1;
         }
         break;
      case 17:
      case 21:
      case 22:
      case 23:
      case 55:
         setScreen((byte)12);
         break;
      case 18:
         switch(key) {
         // Accepting the name makes it the default initials for later entries and saves the tables
         // through slot 2. setScreen(12) then picks the menu page from hasSave, and the large
         // table image is released.
         case -7: {
            int base;
            if ((options & 8) != 0) {
               base = 0;
            } else {
               base = 10;
            }

            // Offset into the 20-entry arrays: 0 for the Vegas table, 10 for the standard one.
            highNames[newEntry + base].getChars(0, 3, initials, 0);
            newEntry = -1;
            midlet.saveState((byte)2);
            subState = 1;
            selected = 0;
            setScreen((byte)12);
            if (subState < 5) {
               arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
               arrowTargetX = menuItemPos[selected][1];
            }

            highscoreImage = null;
            System.gc();
            break;
         }
         // Left and right move the letter cursor over the three initials, wrapping at both ends.
         case -4:
            ++letterCursor;
            if (letterCursor > 2) {
               letterCursor = 0;
            }
            break;
         case -3:
            --letterCursor;
            if (letterCursor < 0) {
               letterCursor = 2;
            }
            break;
         // Down steps the letter under the cursor back through A..Z, wrapping from A to Z; up
         // steps forward, wrapping from Z to A. The name is rebuilt from a char copy because
         // strings cannot be changed in place.
         case -2: {
            char[] name = new char[3];
            int base;
            if ((options & 8) != 0) {
               base = 0;
            } else {
               base = 10;
            }

            highNames[newEntry + base].getChars(0, 3, name, 0);
            int letter = name[letterCursor] - 1;
            if (letter < 65) {
               letter = 90;
            }

            name[letterCursor] = (char)letter;
            highNames[newEntry + base] = new String(name);
            break;
         }
         case -1: {
            char[] name = new char[3];
            int base;
            if ((options & 8) != 0) {
               base = 0;
            } else {
               base = 10;
            }

            highNames[newEntry + base].getChars(0, 3, name, 0);
            int letter = name[letterCursor] + 1;
            if (letter > 90) {
               letter = 65;
            }

            name[letterCursor] = (char)letter;
            highNames[newEntry + base] = new String(name);
            break;
         }
         case KEY_NUM2:
         case KEY_NUM3:
         case KEY_NUM4:
         case KEY_NUM5:
         case KEY_NUM6:
         case KEY_NUM7:
         case KEY_NUM8:
         case KEY_NUM9:
            midlet.cycleLetter(key);
            break;
         default:
            break;
         }
         break;
      case 19:
         switch(key) {
         // The Vegas end screen: the right soft key saves the balance and shows name entry or the
         // Vegas table; the left soft key deals again, carrying the balance over.
         case -7:
            hasSave = false;
            saveScore();
            if (newEntry >= 0) {
               setScreen((byte)18);
               break;
            }

            subState = 11;
            selected = 21;
            setScreen((byte)17);
            break;
         case -6:
            startGame(false);
            break;
         default:
            return;
         }

         vegasEndImage = null;
         System.gc();
         break;
      case 25:
         setScreen((byte)13);
         midlet.destroyApp(true);
         return;
      case 28:
         switch(key) {
         // Deal-again prompt: the right soft key ends the game with the same rules as End Game but
         // deals a new game when no score is recorded; the left soft key goes back to play.
         case -7:
            dealAgainImage = null;
            System.gc();
            if (handSize == handSize) {
               if ((options & 8) != 0 && score > 0) {
                  setScreen((byte)14);
               } else if ((options & 8) != 0 && score < 0) {
                  setScreen((byte)20);
               } else if ((options & 8) == 0) {
                  saveScore();
                  if (newEntry >= 0) {
                     setScreen((byte)14);
                  } else {
                     startGame(false);
                  }
               } else {
                  startGame(false);
               }
            }
            break;
         case -6:
            dealAgainImage = null;
            System.gc();
            setScreen((byte)3);
            break;
         default:
            break;
         }
         break;
      case 29:
         return;
      default:
         break;
      }

   }

   /**
    * Prepares a new deal: cursor on the stock at (9, 7), empty hand, clock stopped at -1. Standard
    * scoring starts at 0. Vegas charges 52 per deal, so a fresh game starts at -52 and a redeal
    * from the end screen takes 52 more from the balance. Screen 4 then deals over 41 frames.
    */
   private void startGame(boolean fresh) {
      frameCount = 0;
      animStep = -1;
      srcPile = 7;
      dstPile = 7;
      lastSrc = -1;
      cardX = 9;
      cardY = 7;
      handSize = 0;
      recycleFlag = 0;
      needBackground = 1;
      stockState = 1;
      drawAfterMove = 0;
      peekFlag = 0;
      wasteShown = 0;
      scrollOffset = 0;
      setSideState((byte)2);
      menuDirty = 1;
      if ((options & 16) != 0) {
         playSound((byte)4);
      }

      if ((options & 8) == 0) {
         score = 0;
      } else {
         if (fresh) {
            score = -52;
         } else {
            score -= 52;
         }

         deckTurns = 0;
      }

      scoreDirty = 1;
      elapsedSeconds = -1;
      if ((options & 4) != 0) {
         timerDirty = 1;
      } else {
         timerDirty = 0;
      }

      setScreen((byte)4);
   }

   /**
    * Resumes after the menu: paints the background once, then redraws every column, the
    * foundations and the stock. backBuffer thus again holds the full board before play continues.
    */
   private void resetGame() {
      frameCount = 0;
      animStep = -1;
      needBackground = 1;
      scoreDirty = 1;
      setSideState((byte)2);
      menuDirty = 1;
      if ((options & 4) != 0) {
         timerDirty = 1;
      } else {
         timerDirty = 0;
      }

      redraw();

      for(int col = 0; col < 7; ++col) {
         redrawPile = (byte)col;
         redraw();
      }

      for(int slot = 0; slot < 4; ++slot) {
         redrawPile = (byte)((slot << 4) + 8);
         redraw();
      }

      redrawPile = 7;
      redraw();
      redrawPile = -1;
      showHand = 1;
      setScreen((byte)3);
   }

   /**
    * States 0 and 1 show their icon for a limited time: sideTimer starts at 20 and play counts it
    * down before switching back to 2. Setting the current state again does not restart the timer.
    */
   private void setSideState(byte state) {
      if (state != sideState) {
         if (state == 1) {
            sideTimer = 20;
         } else if (state == 0) {
            sideTimer = 20;
         } else {
            sideTimer = -1;
         }

         sideState = state;
         menuDirty = 1;
      }
   }

   /**
    * Inserts the score into the active table: Vegas rows 0..9, standard rows 10..19. It finds the
    * first row with a strictly lower score, shifts later rows down (dropping the tenth), and
    * writes score, default initials and options there. newEntry ends as that row or -1. A tie goes
    * below existing equal scores.
    */
   private void saveScore() {
      int base;
      if ((options & 8) != 0) {
         base = 0;
      } else {
         base = 10;
      }

      for(newEntry = 0; newEntry < 10 && score <= highScores[newEntry + base]; ++newEntry) {
      }

      if (newEntry != 10) {
         // n starts at 9. Each pass copies row n - 1 into row n, moving score and name in the body
         // and the flags in the update clause.
         for(int n = 10; --n > newEntry; highFlags[n + base] = highFlags[n - 1 + base]) {
            highScores[n + base] = highScores[n - 1 + base];
            highNames[n + base] = highNames[n - 1 + base];
         }

         highScores[newEntry + base] = score;
         highNames[newEntry + base] = new String(initials);
         highFlags[newEntry + base] = options;
         letterCursor = 0;
      } else {
         newEntry = -1;
      }
   }

   /**
    * Chooses the destination pile for a direction code, computes its pixel target and starts the
    * cursor move (screen 7). With an empty hand the cursor skips empty columns and foundations.
    * While carrying it may land on any column. The stock is refused unless the hand came from it;
    * the cursor then stays and no move starts.
    */
   private void moveCursor(short direction) {
      byte previous = srcPile;
      // dstPile starts as the current pile, so a direction with nothing to do keeps the cursor in
      // place.
      dstPile = srcPile;
      switch(direction) {
      case 0:
         if (srcPile == -1) {
            break;
         }

         if (srcPile < 7) {
            if (handSize > 0) {
               dstPile = 8;
               break;
            }

            dstPile = 7;
            break;
         }

         break;
      // Left from a column with an empty hand goes to the nearest occupied column on the left,
      // wrapping round from column 6; while carrying it steps one column left, 0 wrapping to 6.
      // From the waste it moves onto the face-down stock. From a foundation it goes to the next
      // occupied slot on the left, or the waste.
      case 1:
         if (srcPile == -1) {
            dstPile = 7;
            break;
         }

         if (srcPile < 7) {
            if (handSize == 0) {
               int col;
               for(col = srcPile - 1; col >= 0 && (tableau[col][0][0] & 1) == 0; --col) {
               }

               if (col > -1) {
                  dstPile = (byte)col;
                  break;
               }

               int wrap = 7;

               while(--wrap >= 0 && (tableau[wrap][0][0] & 1) == 0) {
               }

               if (wrap > -1) {
                  dstPile = (byte)wrap;
                  break;
               }

               System.out.println("should not happen");
               break;
            }

            dstPile = (byte)(srcPile - 1);
            if (dstPile < 0) {
               dstPile = 6;
            }
            break;
         }

         if (srcPile == 7) {
            if (handSize == 0) {
               stockState = 1;
            }
            break;
         }

         if (handSize == 0) {
            int slot;
            for(slot = (srcPile >> 4) - 1; slot >= 0 && (foundation[slot][0][0] & 1) == 0; --slot) {
            }

            if (slot == -1) {
               stockState = 0;
               dstPile = 7;
               break;
            }

            dstPile = (byte)((slot << 4) + 8);
            break;
         }

         stockState = 0;
         dstPile = 7;
         break;
      // Right with no pile selected goes to the first occupied foundation. From a column it
      // mirrors the left move: the nearest occupied column on the right when empty-handed,
      // otherwise simply the next column.
      case 2:
         if (srcPile == -1) {
            if (handSize == 0) {
               int slot;
               for(slot = 0; slot <= 3 && (foundation[slot][0][0] & 1) == 0; ++slot) {
               }

               if (slot < 4) {
                  dstPile = (byte)((slot << 4) + 8);
               }
            }
            break;
         }

         if (srcPile < 7) {
            if (handSize == 0) {
               int col;
               for(col = srcPile + 1; col <= 6 && (tableau[col][0][0] & 1) == 0; ++col) {
               }

               if (col < 7) {
                  dstPile = (byte)col;
                  break;
               }

               int wrap;
               for(wrap = 0; wrap < 7 && (tableau[wrap][0][0] & 1) == 0; ++wrap) {
               }

               if (wrap > -1) {
                  dstPile = (byte)wrap;
                  break;
               }

               System.out.println("should not happen");
               break;
            }

            dstPile = (byte)(srcPile + 1);
            if (dstPile > 6) {
               dstPile = 0;
            }
            break;
         }

         // Right from the face-down stock goes onto the waste if it has cards, otherwise to the
         // rightmost occupied foundation. Right from the waste goes to that foundation, or with
         // one card in hand to slot 0's index, which the pixel step below replaces with the
         // carried card's suit.
         if (srcPile == 7) {
            if (stockState == 1) {
               if (wasteCount > 0) {
                  stockState = 0;
                  break;
               }

               int slot;
               for(slot = 3; slot >= 0 && (foundation[slot][0][0] & 1) == 0; --slot) {
               }

               if (slot > -1) {
                  dstPile = (byte)((slot << 4) + 8);
               }
               break;
            }

            int slot;
            for(slot = 3; slot >= 0 && (foundation[slot][0][0] & 1) == 0; --slot) {
            }

            if (slot > -1) {
               dstPile = (byte)((slot << 4) + 8);
               break;
            }

            if (handSize == 1) {
               dstPile = 8;
            }
            break;
         }

         if (handSize == 0) {
            int slot;
            for(slot = (srcPile >> 4) + 1; slot <= 3 && (foundation[slot][0][0] & 1) == 0; ++slot) {
            }

            if (slot < 4) {
               dstPile = (byte)((slot << 4) + 8);
            }
         }
         break;
      // Down while carrying goes to column 3. Empty-handed it goes to the first occupied column
      // from 3 rightwards, or failing that from 3 leftwards.
      case 3:
         if (handSize == 0) {
            int col;
            for(col = 3; col <= 6 && (tableau[col][0][0] & 1) == 0; ++col) {
            }

            if (col < 7) {
               dstPile = (byte)col;
               break;
            }

            int back;
            for(back = 3; back >= 0 && (tableau[back][0][0] & 1) == 0; --back) {
            }

            if (back > -1) {
               dstPile = (byte)back;
            }
            break;
         }

         dstPile = 3;
         break;
      // Keys 7 and 9 jump to the leftmost or rightmost column: the first occupied one with an
      // empty hand, the edge column while carrying.
      case 4:
         if (handSize == 0) {
            int col;
            for(col = 0; col <= 6 && (tableau[col][0][0] & 1) == 0; ++col) {
            }

            if (col < 7) {
               dstPile = (byte)col;
            }
            break;
         }

         dstPile = 0;
         break;
      case 5:
         if (handSize == 0) {
            int col;
            for(col = 6; col >= 0 && (tableau[col][0][0] & 1) == 0; --col) {
            }

            if (col > -1) {
               dstPile = (byte)col;
            }
            break;
         }

         dstPile = 6;
         break;
      case 6:
         if (handSize == 0) {
            stockState = 1;
            dstPile = 7;
            break;
         }

         if (handSize == 1 && srcPile == 7) {
            stockState = 1;
            dstPile = 7;
         }
         break;
      case 7: {
         if (handSize > 0) {
            dstPile = 8;
            break;
         }

         int slot;
         for(slot = 3; slot >= 0 && (foundation[slot][0][0] & 1) == 0; --slot) {
         }

         if (slot > -1) {
            dstPile = (byte)((slot << 4) + 8);
         }
         break;
      }
      // Key 1 (or up with an empty hand) goes to the waste when it has cards and to the face-down
      // stock otherwise.
      case 8:
         if (handSize == 0) {
            if (wasteCount != 0) {
               stockState = 0;
            } else {
               stockState = 1;
            }

            dstPile = 7;
            break;
         }

         if (handSize == 1 && dstPile == srcPile) {
            dstPile = 7;
         }
         break;
      default:
         break;
      }

      // A waste with no cards shown cannot be pointed at, so the cursor falls back to the
      // face-down stock.
      if (dstPile == 7 && wasteCount == 0 && handSize == 0) {
         stockState = 1;
      }

      // Columns are 25 pixels apart from x 3, and the cursor aims at the column's last card: 2
      // pixels per face-down card and 8 per face-up card below y 41, minus 8 for an empty hand.
      // Column 2 holding two face-down cards and one face-up card gives x = 3 + 50 + 4 = 57 and y
      // = 41 + 2 + 2 + 8 - 8 = 45.
      if (dstPile == -1) {
         moveTargetX = 5;
         moveTargetY = 7;
      } else if (dstPile < 7) {
         moveTargetX = 3 + dstPile * 25 + 4;
         moveTargetY = 41;
         if ((tableau[dstPile][0][0] & 1) != 0) {
            int faceUp = 0;

            int row;
            for(row = 0; row < 21 && (tableau[dstPile][row][0] & 1) != 0; ++row) {
               if ((tableau[dstPile][row][0] & 2) == 0) {
                  moveTargetY += 2;
               } else {
                  moveTargetY += 8;
                  ++faceUp;
               }
            }

            if (faceUp >= 1 && handSize == 0) {
               moveTargetY -= 8;
            }

            if (handSize != 0) {
               moveTargetX += 4;
            }

            if ((tableau[dstPile][row + 1][0] & 2) != 0 || (tableau[dstPile][row][0] & 2) != 0 && handSize > 0) {
               moveTargetY += 28;
            }
         } else {
            moveTargetX += 4;
         }
      } else if (dstPile == 7) {
         if (handSize != 0 && lastSrc != 7) {
            dstPile = previous;
            return;
         }

         // The waste fan starts 25 pixels right of the stock and each further shown card sits 7
         // pixels on. Three shown cards in draw-three give x = 9 + 25 + 14 = 48.
         moveTargetX = 9;
         moveTargetY = 7;
         if (stockState == 0) {
            if ((options & 1) != 0) {
               if (wasteCount - 1 < 0) {
                  moveTargetX += 25;
               } else {
                  moveTargetX += 25 + (wasteCount - 1) * 7;
               }

               if (handSize == 1 && wasteCount > 0 && !wasteBlocked) {
                  moveTargetX += 7;
               }
            } else {
               moveTargetX += 25;
            }
         }

         if (handSize > 0 && wasteCount == 1 && wasteBlocked) {
            moveTargetX += 2;
         }
      } else {
         // While carrying, the target is the slot of the carried card's own suit, (suit << 4) + 8.
         // Slots are 25 pixels apart from x 78.
         if (handSize > 0) {
            dstPile = (byte)(((hand[0] & 48) >> 4 << 4) + 8);
         }

         moveTargetX = 78 + (dstPile >> 4) * 25 + 4 + 4;
         moveTargetY = 7;
         if (handSize == 0) {
            moveTargetX -= 4;
         }
      }

      if (handSize > 0) {
         moveTargetX += 4;
         moveTargetY += 2;
      }

      moveStartX = cardX;
      moveStartY = cardY;
      switch(drawMode) {
      case 0:
         // The move takes the longer axis distance divided by 8 (mode 0) or 16 frames; a 50-pixel
         // move in mode 1 takes 50 >> 4 = 3. A move under 16 pixels gives 0, and animateMove then
         // jumps straight to the target without dividing.
         animLength = Math.max(Math.abs(moveTargetX - moveStartX), Math.abs(moveTargetY - moveStartY)) >> 3;
         break;
      case 1:
         animLength = Math.max(Math.abs(moveTargetX - moveStartX), Math.abs(moveTargetY - moveStartY)) >> 4;
         break;
      case 2:
         animLength = Math.max(Math.abs(moveTargetX - moveStartX), Math.abs(moveTargetY - moveStartY)) >> 4;
         break;
      default:
         break;
      }

      setScreen((byte)7);
   }

   /**
    * Acts on the pile under the cursor. With an empty hand on a column, an empty column is refused
    * (screen 16), a face-down top card is turned over (27), and a face-up card is picked up (8);
    * any other pile goes straight to pickup. While carrying, tryPlace decides: a single card is
    * placed (9), a longer run is laid down one card at a time (11), and a refusal blinks the hand
    * (16).
    */
   private void pickOrPlace() {
      if (handSize == 0) {
         if (srcPile >= 0 && srcPile <= 6) {
            int row;
            for(row = 20; row >= 0 && (tableau[srcPile][row][0] & 1) == 0; --row) {
            }

            if (row < 0) {
               setScreen((byte)16);
               return;
            }

            if ((tableau[srcPile][row][0] & 2) == 0) {
               setScreen((byte)27);
               return;
            }

            setScreen((byte)8);
            return;
         }

         setScreen((byte)8);
      } else if (tryPlace() > 0) {
         if (handSize != 1) {
            int row;
            for(row = 20; row > -1 && (tableau[srcPile][row][0] & 2) == 0; --row) {
            }

            if (row < 0) {
               recycleFlag = 1;
            }

            // drawFlag keeps the lay-down going. When dropping back on the source pile, or when
            // fire was pressed, setScreen(3) calls pickOrPlace again after each card until one
            // card is left for the normal place animation.
            if (dstPile == lastSrc || lastKey == KEY_NUM5 || lastKey == -5) {
               drawFlag = 1;
            }

            setScreen((byte)11);
            return;
         }

         drawFlag = 0;
         setScreen((byte)9);
      } else {
         setScreen((byte)16);
      }

   }

   /**
    * With takeMore (the * key), while carrying, it takes the next face-up card above the run
    * (screen 10). When that card is the last face-up one, recycleFlag is set and drawFlag cleared
    * so the chain stops there. With no face-up card left it returns to play. Without takeMore (#),
    * a run of several cards is laid down one at a time (11); a single card goes to pickOrPlace.
    */
   private void confirmMove(boolean takeMore) {
      if (takeMore) {
         if (handSize >= 1) {
            int row;
            for(row = 20; row > -1 && (tableau[srcPile][row][0] & 2) == 0; --row) {
            }

            if (row >= 0) {
               if (row == 0 || (tableau[srcPile][row - 1][0] & 2) == 0) {
                  recycleFlag = 1;
                  drawFlag = 0;
               }

               setScreen((byte)10);
               return;
            }

            drawFlag = 0;
            setScreen((byte)3);
            return;
         }

         pickOrPlace();
      } else {
         if (handSize > 1) {
            int row;
            for(row = 20; row > -1 && (tableau[srcPile][row][0] & 2) == 0; --row) {
            }

            if (row < 0) {
               recycleFlag = 1;
            }

            drawFlag = 0;
            setScreen((byte)11);
            return;
         }

         pickOrPlace();
      }

   }

   /**
    * Starts flipping from the stock. While face-down cards remain, drawCount becomes 1, or 3 in
    * draw-three, capped by the face-down cards left; with two left in draw-three the loop stops at
    * row - n == 0 with drawCount 2. When every card is face up the deck is turned over (screen 6)
    * if allowed, costing 20 standard points floored at 0, or one of the two Vegas turns.
    */
   private void drawStock() {
      drawCount = 0;

      int row;
      for(row = 23; row > -1 && (stock[row][0] & 1) == 0; --row) {
      }

      if (row > -1) {
         if ((stock[row][0] & 2) == 0) {
            for(int n = 0; n < 1 + (options & 1) * 2; ++n) {
               ++drawCount;
               if (row - n == 0) {
                  break;
               }
            }

            setScreen((byte)5);
         } else {
            // The last occupied card is face up, so the scan steps back over the face-up waste
            // rows to the last face-down card.
            while((stock[row][0] & 2) != 0 && --row >= 0) {
            }

            if (row >= 0) {
               for(int n = 0; n < 1 + (options & 1) * 2; ++n) {
                  ++drawCount;
                  if (row - n == 0) {
                     break;
                  }
               }

               setScreen((byte)5);
            } else if ((options & 2) != 0 || (options & 8) != 0 && (options & 1) != 0 && deckTurns < 2) {
               setScreen((byte)6);
               if ((options & 8) == 0) {
                  score -= 20;
                  if (score < 0) {
                     score = 0;
                  }

                  scoreDirty = 1;
                  setSideState((byte)1);
               } else {
                  ++deckTurns;
               }
            }
         }
      }

      noRecycle = 0;
   }

   /**
    * Returns how many carried cards the destination accepts, either handSize or 0, and applies the
    * score for an accepted move. Dropping on the source pile is accepted and unscored. A column
    * takes a King when empty, or a card one rank lower from the other colour set (bit 0x10). The
    * stock never accepts. A foundation takes a single Ace when empty, or the next card of its
    * suit.
    */
   private byte tryPlace() {
      if (dstPile == lastSrc) {
         return handSize;
      }

      byte placed;
      if (dstPile < 7) {
         int row;
         for(row = 19; row > -1 && (tableau[dstPile][row][0] & 1) == 0; --row) {
         }

         if (row < 0) {
            if ((hand[0] & 15) == 13) {
               placed = handSize;
            } else {
               placed = 0;
            }
         } else if ((hand[0] & 15) == (tableau[dstPile][row][1] & 15) - 1 && (hand[0] & 16) != (tableau[dstPile][row][1] & 16)) {
            placed = handSize;
         } else {
            placed = 0;
         }

         if (cheat == 1) {
            placed = handSize;
         }

         // Standard scoring gives +5 for a waste card and -15 for a card taken back from a
         // foundation, floored at 0. Vegas takes 5 for a card taken back from a foundation. Moves
         // between columns score nothing.
         if (placed > 0) {
            if (lastSrc == 7) {
               if ((options & 8) == 0) {
                  score += 5;
                  setSideState((byte)0);
               }
            } else if (lastSrc > 7) {
               if ((options & 8) == 0) {
                  score -= 15;
                  setSideState((byte)1);
                  if (score < 0) {
                     score = 0;
                  }
               } else {
                  score -= 5;
                  setSideState((byte)1);
               }
            }

            scoreDirty = 1;
         }

         return placed;
      }

      if (dstPile == 7) {
         return 0;
      }

      if (handSize > 1) {
         return 0;
      }

      int suit = dstPile >> 4;

      int row;
      for(row = 11; row > -1 && (foundation[suit][row][0] & 1) == 0; --row) {
      }

      if (row < 0) {
         if ((hand[0] & 15) == 1) {
            placed = handSize;
         } else {
            placed = 0;
         }
      } else if (hand[0] == foundation[suit][row][1] + 1) {
         placed = handSize;
      } else {
         placed = 0;
      }

      if (cheat == 1) {
         placed = handSize;
      }

      // A card reaching a foundation scores 10 under standard and 5 under Vegas.
      if (placed > 0) {
         if ((options & 8) == 0) {
            score += 10;
         } else {
            score += 5;
         }

         setSideState((byte)0);
         scoreDirty = 1;
      }

      return placed;
   }

   /**
    * Linear interpolation: at step s the cursor has covered (animLength - s) / animLength of the
    * way. With length 4 it sits at 0, 1/4, 1/2 and 3/4 of the distance, and at step 0 it snaps to
    * the target and srcPile takes the destination.
    */
   private void animateMove() {
      if (animStep > 0) {
         cardX = moveStartX + (animLength - animStep) * (moveTargetX - moveStartX) / animLength;
         cardY = moveStartY + (animLength - animStep) * (moveTargetY - moveStartY) / animLength;
      } else {
         cardX = moveTargetX;
         cardY = moveTargetY;
         srcPile = dstPile;
      }

      --animStep;
      redraw();
   }

   /**
    * Runs frames 5 down to 0. Frames 5 and 4 draw the hand reaching down. Frame 3 moves the top
    * card of the source pile into hand[0], empties its cell and redraws that pile. Frames 2..0
    * settle the hand. From the stock it takes the first face-up row, the waste top, and shifts the
    * rows above it down one.
    */
   private void animatePickup() {
      switch(animStep) {
      case 0:
         ++cardX;
         ++cardY;
         redraw();
         break;
      case 1:
         ++cardX;
         ++cardY;
         redraw();
         break;
      case 2:
         ++cardY;
         redraw();
         break;
      case 3:
         if (srcPile < 7) {
            int row;
            for(row = 20; row >= 0 && (tableau[srcPile][row][0] & 1) == 0; --row) {
            }

            hand[0] = tableau[srcPile][row][1];
            tableau[srcPile][row][0] = 0;
            tableau[srcPile][row][1] = 0;
         } else if (srcPile > 7) {
            int suit = (srcPile & 48) >> 4;

            for(int row = 12; row >= 0; --row) {
               if ((foundation[suit][row][0] & 2) != 0) {
                  hand[0] = foundation[suit][row][1];
                  foundation[suit][row][0] = 0;
                  foundation[suit][row][1] = 0;
                  break;
               }
            }
         } else {
            int row;
            for(row = 0; row < 24 && (stock[row][0] & 2) == 0; ++row) {
            }

            hand[0] = stock[row][1];

            while(row < 23) {
               stock[row][1] = stock[row + 1][1];
               stock[row][0] = stock[row + 1][0];
               ++row;
            }

            stock[23][1] = 0;
            stock[23][0] = 0;
            // If the waste showed a single card, the next card put back on it resets the fan to
            // one instead of widening it.
            if (wasteCount == 1) {
               wasteBlocked = true;
            } else {
               wasteBlocked = false;
            }

            decWasteShown();
         }

         // The origin is kept so the carried card can be dropped back for free and tryPlace can
         // score moves from the waste or a foundation.
         lastSrc = srcPile;
         redrawPile = srcPile;
         ++cardY;
         showHand = 1;
         handSize = 1;
         redraw();
         redrawPile = -1;
         if ((options & 16) != 0) {
            playSound((byte)5);
         }
         break;
      case 4:
         redraw();
         cardX += 3;
         --cardY;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         // The cursor hand is cut from the black card sheet at x 164; y offsets 0, 23 and 46 pick
         // the pointing, open and gripping frames.
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 46, 20);
         break;
      case 5:
         showHand = 0;
         redraw();
         cardX += 3;
         --cardY;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      default:
         break;
      }

      --animStep;
   }

   /**
    * Runs frames 5 down to 0, lifting and lowering the cursor by handDy. At frame 2 the carried
    * cards are written face up (flags 3) above the column's top card, into the waste at its first
    * face-up row, or onto their suit's foundation, and the hand empties. Frame 0 moves lastSrc
    * into lastOrigin and clears it.
    */
   private void animatePlace() {
      cardY += handDy[5 - animStep];
      switch(animStep) {
      case 0:
         lastOrigin = lastSrc;
         lastSrc = -1;
         cardX -= 3;
         redraw();
         redrawPile = -1;
         break;
      case 1:
         showHand = 1;
         cardX -= 3;
         redraw();
         break;
      case 2:
         if (dstPile < 7) {
            int row;
            for(row = 19; row > -1 && (tableau[dstPile][row][0] & 1) == 0; --row) {
            }

            for(int n = 0; n < handSize; ++n) {
               tableau[dstPile][row + 1 + n][0] = 3;
               tableau[dstPile][row + 1 + n][1] = hand[n];
               hand[n] = 0;
            }
         } else if (dstPile == 7) {
            // Putting a card back on the waste shifts every face-up row up by one from the top
            // down, stopping at the face-down cards. The card then takes the first face-up
            // position and becomes the new waste top.
            int row;
            for(row = 23; row > 0; --row) {
               if ((stock[row - 1][0] & 1) != 0) {
                  if ((stock[row - 1][0] & 2) == 0) {
                     break;
                  }

                  stock[row][1] = stock[row - 1][1];
                  stock[row][0] = stock[row - 1][0];
               }
            }

            incWasteShown();
            stock[row][1] = hand[0];
            stock[row][0] = 3;
         } else {
            int suit = (hand[0] & 48) >> 4;

            int row;
            for(row = 11; row > -1 && (foundation[suit][row][0] & 1) == 0; --row) {
            }

            foundation[suit][row + 1][0] = 3;
            foundation[suit][row + 1][1] = hand[0];
            scoreDirty = 1;
         }

         redrawPile = dstPile;
         handSize = 0;
         showHand = 0;
         redraw();
         redrawPile = -1;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         if ((options & 16) != 0) {
            playSound((byte)0);
         }
         break;
      case 3:
         redraw();
         break;
      case 4:
         --cardX;
         redraw();
         break;
      case 5:
         --cardX;
         redraw();
         break;
      default:
         break;
      }

      --animStep;
   }

   /**
    * Extends the carried run by one card from the column under the cursor. Frame 0 shifts the hand
    * up one slot and puts the column's top card in hand[0], so the run stays in column order.
    * Earlier frames only animate the hand.
    */
   private void animateTakeOneMore() {
      redrawPile = srcPile;
      switch(animStep) {
      case 0: {
         for(int n = handSize; n > 0; --n) {
            hand[n] = hand[n - 1];
         }

         int row;
         for(row = 20; row >= 0 && (tableau[srcPile][row][0] & 1) == 0; --row) {
         }

         hand[0] = tableau[srcPile][row][1];
         tableau[srcPile][row][0] = 0;
         tableau[srcPile][row][1] = 0;
         ++handSize;
         showHand = 1;
         redrawPile = srcPile;
         cardX -= 5;
         ++cardX;
         cardX -= 5;
         cardY += 2;
         ++cardX;
         cardY += 2;
         redraw();
         if (recycleFlag == 1) {
            recycleFlag = 0;
         }
         break;
      }
      case 1:
         cardX -= 5;
         redraw();
         frameGraphics.setClip(cardX - 10 + 7, cardY - 4, 4, 28);
         // Card faces are cut from the sheets as in drawCard. The clip width reveals only a sliver
         // of the face, so the card seems to slide out under the hand.
         frameGraphics.drawImage(cardSets[(hand[0] - 1 & 16) >> 4], cardX - 10 - (hand[0] - 1 & 7) * 20, cardY - 4 - (((hand[0] - 1 & 32) >> 4) + ((hand[0] - 1 & 15) >> 3)) * 28, 20);
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 46, 20);
         if ((options & 16) != 0) {
            playSound((byte)5);
         }
         break;
      case 2:
         cardX += 5;
         --cardY;
         cardX += 4;
         --cardY;
         cardX += 4;
         --cardY;
         --cardY;
         redraw();
         frameGraphics.setClip(cardX - 10 + 3, cardY - 4, 8, 28);
         frameGraphics.drawImage(cardSets[(hand[0] - 1 & 16) >> 4], cardX - 10 - (hand[0] - 1 & 7) * 20, cardY - 4 - (((hand[0] - 1 & 32) >> 4) + ((hand[0] - 1 & 15) >> 3)) * 28, 20);
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 46, 20);
         break;
      default:
         break;
      }

      --animStep;
   }

   /**
    * Lays the first carried card back onto the column under the cursor. Frame 2 writes hand[0]
    * face up above the column's top card, shifts the remaining cards down one slot and decrements
    * handSize. Frames 1 and 0 move the hand back.
    */
   private void animatePutOneBack() {
      cardY += flyDy[2 - animStep];
      switch(animStep--) {
      case 0:
         cardX -= 5;
         cardX -= 4;
         cardX -= 4;
         cardY += 4;
         showHand = 1;
         redraw();
         break;
      case 1:
         cardX += 7;
         redraw();
         frameGraphics.setClip(cardX - 10, cardY - 6, 20, 28);
         frameGraphics.drawImage(cardSets[(hand[0] - 1 & 16) >> 4], cardX - 10 - (hand[0] - 1 & 7) * 20, cardY - 6 - (((hand[0] - 1 & 32) >> 4) + ((hand[0] - 1 & 15) >> 3)) * 28, 20);
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 46, 20);
         break;
      case 2: {
         --cardX;
         --cardX;
         showHand = 1;

         int row;
         for(row = 20; row >= 0 && (tableau[srcPile][row][0] & 1) == 0; --row) {
         }

         tableau[srcPile][row + 1][1] = hand[0];
         tableau[srcPile][row + 1][0] = 3;

         for(int n = 0; n < handSize; ++n) {
            hand[n] = hand[n + 1];
         }

         --handSize;
         showHand = 0;
         redrawPile = srcPile;
         redraw();
         redrawPile = -1;
         cardX += 8;
         frameGraphics.setClip(cardX - 10 + 8, cardY - 6, 13, 28);
         frameGraphics.drawImage(cardSets[(hand[0] - 1 & 16) >> 4], cardX - 10 - (hand[0] - 1 & 7) * 20, cardY - 6 - (((hand[0] - 1 & 32) >> 4) + ((hand[0] - 1 & 15) >> 3)) * 28, 20);
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 46, 20);
         if ((options & 16) != 0) {
            playSound((byte)0);
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Refused-move blink: showHand follows bit 1 of animStep, so the hand is hidden for two frames
    * and shown for two across the nine frames from 8 to 0.
    */
   private void animateFadeHand() {
      showHand = (byte)(1 - (animStep >> 1 & 1));
      redraw();
      --animStep;
   }

   /**
    * Deals over 41 frames while animLength - animStep counts 0..40. Frame 40 clears all piles,
    * marks the 52 cards unused, seeds the generator and places the first card. Frames 40..13 place
    * the 28 tableau cards face down, row by row: row 0 of all seven columns, then row 1 of columns
    * 1..6, and so on. Frame 12 fills the stock. Frames 11..5 turn the column tops face up. The
    * rest redraw the stock and foundations.
    */
   private void animateDeal() {
      switch(animStep) {
      case 0:
      case 1:
      case 2:
      case 3:
         redrawPile = (byte)((animLength - animStep - 37 << 4) + 8);
         break;
      case 4:
         redrawPile = 7;
         break;
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
         // Column c's top card lies at row c, so [c][c] |= 2 turns it face up without touching its
         // code.
         tableau[animLength - animStep - 29][animLength - animStep - 29][0] |= 2;
         redrawPile = (byte)(animLength - animStep - 29);
         break;
      case 12:
         for(int row = 0; row < 24; ++row) {
            stock[row][1] = cardCodes[randomCard()];
            stock[row][0] = 1;
         }

         // The generator is dropped once the 52nd card is dealt, freeing it until the next deal.
         rng = null;
         redrawPile = 8;
         break;
      case 13:
         tableau[6][6][0] = 1;
         tableau[6][6][1] = cardCodes[randomCard()];
         redrawPile = 6;
         break;
      case 14:
      case 15:
         tableau[animLength - animStep - 20][5][0] = 1;
         tableau[animLength - animStep - 20][5][1] = cardCodes[randomCard()];
         redrawPile = (byte)(animLength - animStep - 20);
         break;
      case 16:
      case 17:
      case 18:
         tableau[animLength - animStep - 18][4][0] = 1;
         tableau[animLength - animStep - 18][4][1] = cardCodes[randomCard()];
         redrawPile = (byte)(animLength - animStep - 18);
         break;
      case 19:
      case 20:
      case 21:
      case 22:
         tableau[animLength - animStep - 15][3][0] = 1;
         tableau[animLength - animStep - 15][3][1] = cardCodes[randomCard()];
         redrawPile = (byte)(animLength - animStep - 15);
         break;
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
         tableau[animLength - animStep - 11][2][0] = 1;
         tableau[animLength - animStep - 11][2][1] = cardCodes[randomCard()];
         redrawPile = (byte)(animLength - animStep - 11);
         break;
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
         tableau[animLength - animStep - 6][1][0] = 1;
         tableau[animLength - animStep - 6][1][1] = cardCodes[randomCard()];
         redrawPile = (byte)(animLength - animStep - 6);
         break;
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
         tableau[animLength - animStep][0][0] = 1;
         tableau[animLength - animStep][0][1] = cardCodes[randomCard()];
         redrawPile = (byte)(animLength - animStep);
         break;
      case 40:
         for(int n = 0; n < 52; ++n) {
            deckUsed[n] = true;
         }

         // The generator is seeded from the clock, so each deal differs.
         rng = new Random(System.currentTimeMillis());
         remaining = 52;

         for(int col = 0; col < 7; ++col) {
            for(int row = 0; row < 21; ++row) {
               tableau[col][row][1] = 0;
               tableau[col][row][0] = 0;
            }
         }

         for(int slot = 0; slot < 4; ++slot) {
            for(int row = 0; row < 13; ++row) {
               foundation[slot][row][1] = 0;
               foundation[slot][row][0] = 0;
            }
         }

         for(int row = 0; row < 24; ++row) {
            stock[row][1] = 0;
            stock[row][0] = 0;
         }

         tableau[0][0][0] = 1;
         tableau[0][0][1] = cardCodes[randomCard()];
         redrawPile = 0;
         showHand = 0;
         break;
      default:
         break;
      }

      redraw();
      --animStep;
   }

   /**
    * Picks uniformly among the remaining cards. pick is 0..remaining-1, and the loop returns the
    * pick-th index still marked unused and clears it. With indices 4, 9 and 20 left and pick 1,
    * the loop passes 4 (pick 0) and returns 9.
    */
   private int randomCard() {
      int pick = Math.abs(rng.nextInt()) % remaining;

      for(int card = 0; card < 52; ++card) {
         if (deckUsed[card] && --pick < 0) {
            deckUsed[card] = false;
            --remaining;
            return card;
         }
      }

      return -1;
   }

   /**
    * Draws one frame for the current screen. Most screens draw into frameBuffer and advance their
    * animation, then the buffer is copied to the display. Text for the about, rules and scoring
    * pages, the soft-key arrow and, when cheat is non-zero, the free memory figure are drawn
    * straight on the display on top. The logo and exit screens return early and draw directly.
    */
   public void paint(Graphics graphics) {
      switch(screen) {
      case 1:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 208);
         // Anchor 3 is HCENTER | VCENTER, so the logo is centred on the 176x208 screen; anchor 20
         // (TOP | LEFT) is used for buffer copies.
         graphics.drawImage(logoImage, 88, 104, 3);
         // The logo stays for 31 frames, as animStep falls from 30 to -1, before loading begins.
         --animStep;
         if (animStep < 0) {
            setScreen((byte)24);
         }

         return;
      case 2:
         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.drawImage(splashImage, 0, 0, 20);
         // animStep swings between -2 and 2 here, bobbing the key prompt sprite by up to two
         // pixels.
         if (blinkDir) {
            ++animStep;
         } else {
            --animStep;
         }

         if (animStep < -1 || animStep > 1) {
            blinkDir = !blinkDir;
         }

         frameGraphics.setClip(167, 200 + animStep, 7, 20);
         frameGraphics.drawImage(spriteSheets[0], 147, 200 + animStep - 78, 20);
         break;
      case 3:
         // Once play is showing, the menu background is released to keep the game's images in
         // memory.
         if (menuBkgImage != null) {
            menuBkgImage = null;
            System.gc();
         }

         if ((options & 4) != 0) {
            midlet.updateClock();
         }

         redraw();
         // Only states 0 and 1 expire: once their countdown passes below zero the icon is cleared.
         if (sideState != 1 && sideState != 0) {
            break;
         }

         if (sideTimer < 0) {
            setSideState((byte)2);
            break;
         }

         --sideTimer;
         break;
      case 4:
         if (animStep >= 0) {
            animateDeal();
            break;
         }

         redrawPile = -1;
         showHand = 1;
         setScreen((byte)3);
         break;
      case 5:
         if (animStep >= 0) {
            switch(drawMode) {
            case 0:
               animateDrawOne();
               break;
            case 1:
               animateDrawThree();
               break;
            default:
               break;
            }
            break;
         }

         // While cards are still owed from one press, setScreen(5) rearms the flip animation for
         // the next card.
         if (drawCount > 0) {
            setScreen((byte)5);
            break;
         }

         setScreen((byte)3);
         break;
      case 6:
         if (animStep >= 0) {
            animateTurnDeckOver();
            break;
         }

         // After the turn-over, drawStock runs again, so turning the deck also flips the first
         // card in the same press.
         drawStock();
         break;
      case 7:
         if (animStep >= 0) {
            animateMove();
            break;
         }

         setScreen((byte)3);
         break;
      case 8:
         if (animStep >= 0) {
            animatePickup();
            break;
         }

         setScreen((byte)3);
         break;
      case 9:
         if (animStep >= 0) {
            animatePlace();
            break;
         }

         // The game is won when row 12 (the King) is occupied in all four foundations.
         if ((foundation[0][12][0] & 1) != 0 && (foundation[1][12][0] & 1) != 0 && (foundation[2][12][0] & 1) != 0 && (foundation[3][12][0] & 1) != 0) {
            setScreen((byte)15);
            break;
         }

         setScreen((byte)3);
         break;
      case 10:
         if (animStep >= 0) {
            switch(drawMode) {
            case 1:
               animateTakeOneMore();
               break;
            case 2:
               animateTakeOneMore();
               break;
            default:
               break;
            }
            break;
         }

         setScreen((byte)3);
         break;
      case 11:
         if (animStep >= 0) {
            switch(drawMode) {
            case 1:
               animatePutOneBack();
               break;
            case 2:
               animatePutOneBack();
               break;
            default:
               break;
            }
            break;
         }

         setScreen((byte)3);
         break;
      case 12:
      case 17:
      case 18:
      case 21:
      case 22:
      case 23:
      case 55: {
         // The highlight bar eases towards its target with steps that shrink as the gap closes. A
         // 30-pixel gap is closed in steps of 8, 6, 6, 4, 2, 2, 1 and 1. The horizontal width
         // eases the same way with its own table.
         int dy = arrowTargetY - arrowY;
         if (dy == 0) {
            arrowY = arrowTargetY;
         } else if (Math.abs(dy) > 44) {
            arrowY += (dy < 0 ? -1 : 1) * 16;
         } else if (Math.abs(dy) > 33) {
            arrowY += (dy < 0 ? -1 : 1) * 12;
         } else if (Math.abs(dy) > 22) {
            arrowY += (dy < 0 ? -1 : 1) * 8;
         } else if (Math.abs(dy) > 11) {
            arrowY += (dy < 0 ? -1 : 1) * 6;
         } else if (Math.abs(dy) > 6) {
            arrowY += (dy < 0 ? -1 : 1) * 4;
         } else if (Math.abs(dy) > 2) {
            arrowY += (dy < 0 ? -1 : 1) * 2;
         } else {
            arrowY += dy < 0 ? -1 : 1;
         }

         int dw = arrowTargetX - arrowX;
         if (dw == 0) {
            arrowX = arrowTargetX;
         } else if (Math.abs(dw) > 40) {
            arrowX += (dw < 0 ? -1 : 1) * 20;
         } else if (Math.abs(dw) > 30) {
            arrowX += (dw < 0 ? -1 : 1) * 15;
         } else if (Math.abs(dw) > 20) {
            arrowX += (dw < 0 ? -1 : 1) * 10;
         } else if (Math.abs(dw) > 10) {
            arrowX += (dw < 0 ? -1 : 1) * 7;
         } else if (Math.abs(dw) > 6) {
            arrowX += (dw < 0 ? -1 : 1) * 4;
         } else if (Math.abs(dw) > 2) {
            arrowX += (dw < 0 ? -1 : 1) * 2;
         } else {
            arrowX += dw < 0 ? -1 : 1;
         }

         // selectorFrame cycles 0..3 to animate the arrows beside the selected row.
         ++selectorFrame;
         if (selectorFrame >= 4) {
            selectorFrame = 0;
         }

         redrawAll = 1;
         redrawMenu = 1;
         drawMenu();
         break;
      }
      case 14:
         // After the win animation, Vegas goes to the end screen. Standard goes to name entry when
         // saveScore placed the score, otherwise to the standard table.
         if (animStep > 0) {
            drawWinAnim();
            break;
         }

         winImage = null;
         jackImage = null;
         System.gc();
         if ((options & 8) != 0) {
            setScreen((byte)19);
            break;
         }

         if (newEntry >= 0) {
            setScreen((byte)18);
            break;
         }

         subState = 10;
         selected = 20;
         setScreen((byte)17);
         break;
      case 15:
         if (animStep >= 0) {
            drawWinCelebration();
            break;
         }

         wasImage = null;
         System.gc();
         // Standard games record the score before the win animation, so screen 14 knows whether to
         // ask for initials.
         if ((options & 8) == 0) {
            saveScore();
            if (newEntry >= 0) {
               setScreen((byte)14);
            } else {
               setScreen((byte)14);
            }
         } else {
            setScreen((byte)14);
         }

         isFirst = 1;
         break;
      case 16:
         if (animStep >= 0) {
            animateFadeHand();
            break;
         }

         setScreen((byte)3);
         break;
      case 19:
         drawVegasEndScreen();
         break;
      case 20:
         if (animStep >= 0) {
            drawLoseScreen();
            break;
         }

         loseImage = null;
         System.gc();
         setScreen((byte)12);
         break;
      case 24:
         if (animStep >= 0) {
            loadAssets();
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.drawImage(splashImage, 0, 0, 20);
            frameGraphics.setClip(110, 101, 66, 15);
            frameGraphics.drawImage(spriteSheets[0], 110, 6, 20);
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.setColor(0);
            // The progress bar grows 9 pixels per loaded slice, reaching 63 pixels at the last
            // one.
            frameGraphics.fillRect(111, 111, 9 * (animLength - animStep), 3);
            --animStep;
            break;
         }

         setScreen((byte)2);
         break;
      case 25:
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, 176, 208);
         graphics.setColor(0);
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
         graphics.drawString("Exit", 176, 208, 40);
         return;
      case 26:
         // The warning is drawn once and daysLeft is set to -1; later frames keep showing the
         // buffer as it was.
         if (cGameMIDlet.daysLeft >= 0) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.setColor(16777215);
            frameGraphics.fillRect(0, 0, 176, 208);
            frameGraphics.setColor(0);
            frameGraphics.setFont(Font.getFont(0, 0, 8));
            frameGraphics.drawString("Warning!", 88, 0, 17);
            frameGraphics.drawString("This is a time", 88, 12, 17);
            frameGraphics.drawString("limited version.", 88, 24, 17);
            frameGraphics.setFont(Font.getFont(0, 1, 8));
            frameGraphics.drawString(new StringBuffer().append("Days Left:").append(cGameMIDlet.daysLeft).toString(), 88, 40, 17);
            frameGraphics.setFont(Font.getFont(0, 0, 8));
            frameGraphics.drawString("Continue", 176, 208, 40);
            cGameMIDlet.daysLeft = -1;
         }
         break;
      case 27:
         if (animStep >= 0) {
            animateTurnCard();
            break;
         }

         setScreen((byte)3);
         break;
      case 28:
         // The prompt image is loaded on first display; the key handler releases it when the
         // prompt closes.
         if (dealAgainImage == null) {
            try {
               dealAgainImage = Image.createImage("/dealagain.png");
            } catch (Exception e) {
            }
         }

         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.drawImage(dealAgainImage, 88, 104, 3);
         break;
      case 29:
         if (animStep >= 0) {
            animateSendToFoundation();
            break;
         }

         if ((foundation[0][12][0] & 1) != 0 && (foundation[1][12][0] & 1) != 0 && (foundation[2][12][0] & 1) != 0 && (foundation[3][12][0] & 1) != 0) {
            setScreen((byte)15);
            break;
         }

         setScreen((byte)3);
         break;
      case 30:
         if (animStep >= 0) {
            animateBackToStock();
            break;
         }

         setScreen((byte)3);
         break;
      default:
         break;
      }

      ++frameCount;
      // The buffer is copied unless the target is the buffer's own Graphics.
      if (graphics != frameGraphics) {
         graphics.drawImage(frameBuffer, 0, 0, 20);
      }

      // Pages 5, 7, 8 and 9 draw their text straight on the display over the copied background.
      // redrawAll limits this to frames where the menu layer was rebuilt.
      if ((screen == 12 || screen == 17 || screen == 18 || screen == 21 || screen == 22 || screen == 55 || screen == 23) && redrawAll == 1) {
         graphics.setClip(0, 0, 176, 208);
         graphics.setColor(16777215);
         if (subState == 5) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString("CARDHOUSE'S SOLITAIRE", 88, 20, 17);
            graphics.drawString("Version 1.0.6", 88, 40, 17);
            graphics.drawString("SUPPORT AND INFO", 88, 80, 17);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            graphics.drawString("support@cardhouse.example", 88, 100, 17);
            graphics.drawString("www.cardhouse.example", 88, 120, 17);
         } else if (subState == 7) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString("OBJECTIVE", 88, 20, 17);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            graphics.drawString("The goal is to create a pile", 13, 40, 20);
            graphics.drawString("for each suit from ace to", 13, 55, 20);
            graphics.drawString("king using all of the cards.", 13, 70, 20);
            graphics.drawString("Place cards alternately red", 13, 85, 20);
            graphics.drawString("and black from king to ace at", 13, 100, 20);
            graphics.drawString("the bottom stack temporarily", 13, 115, 20);
            graphics.drawString("until you can place them at", 13, 130, 20);
            graphics.drawString("the top suit.", 13, 145, 20);
         } else if (subState == 8) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString("SCORING (STANDARD)", 88, 20, 17);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            graphics.drawString("move a card from:", 8, 40, 20);
            graphics.drawString("deck -> stack:", 18, 53, 20);
            graphics.drawString("deck -> suit:", 18, 66, 20);
            graphics.drawString("stack -> suit:", 18, 79, 20);
            graphics.drawString("suit -> stack:", 18, 92, 20);
            graphics.drawString("turn deck:", 8, 107, 20);
            graphics.drawString("reveal a card in a stack:", 8, 122, 20);
            graphics.drawString("TIMER:", 8, 137, 20);
            graphics.drawString("every 10 seconds.", 168, 137, 24);
            graphics.setColor(0);
            graphics.drawString("-15 pts", 168, 92, 24);
            graphics.drawString("-20 pts", 168, 107, 24);
            graphics.drawString("-2 pts", 40, 137, 20);
            graphics.setColor(255, 255, 0);
            graphics.drawString("5 pts", 168, 53, 24);
            graphics.drawString("5 pts", 168, 122, 24);
            graphics.drawString("10 pts", 168, 66, 24);
            graphics.drawString("10 pts", 168, 79, 24);
         } else if (subState == 9) {
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
            graphics.drawString("SCORING (VEGAS)", 88, 20, 17);
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            graphics.drawString("start:", 53, 40, 20);
            graphics.drawString("move a card to a suit:", 8, 55, 20);
            graphics.drawString("remove a card from a suit:", 8, 70, 20);
            graphics.drawString("draw 1 card option:", 8, 90, 20);
            graphics.drawString("go through deck once", 38, 105, 20);
            graphics.drawString("draw 3 cards option:", 8, 120, 20);
            graphics.drawString("go through deck 3 times", 38, 135, 20);
            graphics.setColor(0);
            graphics.drawString("-52$", 123, 40, 24);
            graphics.drawString("-5$", 168, 70, 24);
            graphics.setColor(255, 255, 0);
            graphics.drawString("+5$", 168, 55, 24);
         }

         redrawAll = 0;
      }

      // The small soft-key arrow in the bottom-right corner is drawn on info, result and play
      // screens, and hidden during two-pass image loads.
      if ((screen == 17 || screen == 55 || screen == 21 || screen == 22 || screen == 23 || screen == 3 || screen == 20 || screen == 14 || screen == 15) && showArrow) {
         graphics.setClip(167, 202, 7, 4);
         graphics.drawImage(spriteSheets[0], 147, 124, 20);
      }

      if (cheat > 0) {
         graphics.setClip(0, 0, 120, 160);
         graphics.setColor(0);
         graphics.drawString(Long.toString(Runtime.getRuntime().freeMemory()), 120, 160, 40);
      }

   }

   /**
    * Draws text in the bitmap font. Each glyph is clipped to its width and charHeight, and the
    * strip image is shifted so that glyph lands at the pen; the pen then moves width + 1. A space
    * moves 4 pixels, and unsupported characters fall back to glyph 0. ON covers 6 + 1 + 6 = 13
    * pixels, the width selectorOffsets gives it.
    */
   private void drawText(Graphics graphics, String text, int x, int y) {
      int penX = x;

      for(int n = 0; n < text.length(); ++n) {
         char ch = text.charAt(n);
         short rowY;
         int glyph;
         if (ch >= 'A' && ch <= 'Z') {
            rowY = 0;
            glyph = ch - 65;
         } else if (ch == ':') {
            rowY = 25;
            glyph = 54;
         } else {
            if (ch == ' ') {
               penX += 4;
               continue;
            }

            if (ch == '/') {
               rowY = 27;
               glyph = 55;
            } else {
               rowY = charHeight;
               if (ch >= 'a' && ch <= 'z') {
                  glyph = ch - 97 + 26;
               } else if (ch == '1') {
                  glyph = 52;
               } else if (ch == '3') {
                  glyph = 53;
               } else {
                  glyph = 0;
               }
            }
         }

         short srcX = glyphOffsetX[glyph];
         short width = charWidth[glyph];
         graphics.setClip(penX, y, width, charHeight);
         graphics.drawImage(alphabetImage, penX - srcX, y - rowY, 20);
         penX += width + 1;
      }

   }

   /**
    * Maps a row of the current submenu to the suffix it shows, or -1 for a plain row. The rows are
    * the four options (items 11..14) and the in-game sound row (7). Scoring gives Vgs or Std, draw
    * gives 3 or 1, the timer gives ON or OFF (OFF under Vegas, drawn as N/A), and sound gives ON
    * or OFF.
    */
   private int selectorIndex(int item) {
      int option = -1;
      if (subState == 2 || subState == 1 && item == 7 - menuRange[subState][0]) {
         if (item == 11 - menuRange[subState][0]) {
            if ((options & 8) != 0) {
               option = 0;
            } else {
               option = 1;
            }
         } else if (item == 12 - menuRange[subState][0]) {
            if ((options & 1) != 0) {
               option = 2;
            } else {
               option = 3;
            }
         } else if (item == 13 - menuRange[subState][0]) {
            if ((options & 8) != 0) {
               option = 4;
            } else if ((options & 4) != 0) {
               option = 5;
            } else {
               option = 4;
            }
         } else if (item == 14 - menuRange[subState][0] || item == 7 - menuRange[subState][0]) {
            if ((options & 16) != 0) {
               option = 5;
            } else {
               option = 4;
            }
         }
      }

      return option;
   }

   /**
    * Builds a menu frame in two layers. When redrawMenu is set it draws the background and
    * soft-key labels and saves them to backBuffer. When redrawAll is set it restores that copy and
    * draws the labels, the arrows beside the selected row and the highlight bar. Help and
    * high-score pages take their own branches, and large images load in two passes behind a
    * loading sprite.
    */
   private void drawMenu() {
      if (redrawMenu == 1 && (subState != 11 && subState != 10 || screen == 18)) {
         if (menuBkgImage == null && screen != 18) {
            if (showArrow) {
               frameGraphics.setClip(0, 198, 70, 10);
               frameGraphics.drawImage(spriteSheets[0], -109, 115, 20);
               showArrow = false;
               return;
            }

            showArrow = true;
            highscoreImage = null;
            scrollLeftImage = null;
            scrollRightImage = null;
            scrollBottomImage = null;
            System.gc();

            try {
               menuBkgImage = Image.createImage("/MenuBkg.png");
            } catch (Exception e) {
            }

            lastFrameTime = System.currentTimeMillis();
         }

         if (screen != 18) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.drawImage(menuBkgImage, 0, 0, 20);
         }

         if (subState != 2 && (subState != 11 || screen != 17) && (subState != 10 || screen != 17)) {
            if (subState == 3) {
               frameGraphics.setClip(0, 193, 35, 15);
               frameGraphics.drawImage(spriteSheets[0], -147, 98, 20);
               frameGraphics.setColor(0);
               frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
               frameGraphics.drawString("BACK", 0, 196, 20);
            } else if (subState == 4) {
               frameGraphics.setClip(0, 193, 35, 15);
               frameGraphics.drawImage(spriteSheets[0], -147, 98, 20);
               frameGraphics.setColor(0);
               frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
               frameGraphics.drawString("BACK", 0, 196, 20);
            }
         } else {
            frameGraphics.setClip(0, 193, 35, 15);
            frameGraphics.drawImage(spriteSheets[0], -147, 98, 20);
            frameGraphics.setColor(0);
            frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            frameGraphics.drawString("BACK", 0, 196, 20);
         }

         // The right soft-key label reads TOGGLE on the options page and on the sound row, SELECT
         // on menus 0, 1, 3 and 4, and ACCEPT only during name entry.
         if (subState != 2 && selected != 7) {
            if (subState != 0 && subState != 1 && subState != 3 && subState != 4) {
               if (screen == 18) {
                  frameGraphics.setClip(129, 193, 47, 15);
                  frameGraphics.drawImage(spriteSheets[0], 54, 98, 20);
                  frameGraphics.setColor(0);
                  frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
                  frameGraphics.drawString("ACCEPT", 134, 196, 20);
               }
            } else {
               frameGraphics.setClip(130, 193, 46, 15);
               frameGraphics.drawImage(spriteSheets[0], 55, 98, 20);
               frameGraphics.setColor(0);
               frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
               frameGraphics.drawString("SELECT", 135, 196, 20);
               if (subState == 0) {
                  animateSparkles();
               }
            }
         } else {
            frameGraphics.setClip(129, 193, 47, 15);
            frameGraphics.drawImage(spriteSheets[0], 54, 98, 20);
            frameGraphics.setColor(0);
            frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
            frameGraphics.drawString("TOGGLE", 134, 196, 20);
         }

         backGraphics.drawImage(frameBuffer, 0, 0, 20);
         redrawMenu = 0;
         redrawAll = 1;
      }

      if (redrawAll == 1) {
         frameGraphics.setColor(0);
         frameGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
         frameGraphics.setClip(0, 0, 176, 208);
      }

      // Pages 5 and above are full-screen pages; submenu 4, the choice of table, is drawn like the
      // other menus below.
      if (subState > 3 && subState != 4) {
         if (subState == 11 || subState == 10) {
            if (highscoreImage == null) {
               try {
                  if (showArrow) {
                     frameGraphics.setClip(0, 198, 70, 10);
                     frameGraphics.drawImage(spriteSheets[0], -109, 115, 20);
                     showArrow = false;
                     return;
                  }

                  showArrow = true;
                  menuBkgImage = null;
                  wasImage = null;
                  jackImage = null;
                  winImage = null;
                  System.gc();
                  System.gc();
                  highscoreImage = Image.createImage("/Highscore.png");
                  // The three scrolling border strips are cut once from sprite sheet 0 into small
                  // images, so each frame tiles them with plain drawImage calls.
                  scrollLeftImage = Image.createImage(6, 45);
                  scrollRightImage = Image.createImage(6, 45);
                  scrollBottomImage = Image.createImage(28, 9);
               } catch (Exception e) {
               }

               Graphics leftGraphics = scrollLeftImage.getGraphics();
               Graphics rightGraphics = scrollRightImage.getGraphics();
               Graphics bottomGraphics = scrollBottomImage.getGraphics();
               leftGraphics.drawImage(spriteSheets[0], -170, 0, 20);
               rightGraphics.drawImage(spriteSheets[0], -176, 0, 20);
               bottomGraphics.drawImage(spriteSheets[0], -136, 0, 20);
               frameGraphics.setClip(0, 0, 176, 208);
               frameGraphics.drawImage(highscoreImage, 0, 0, 20);
               if (subState != 11) {
                  frameGraphics.setClip(59, 48, 55, 9);
                  frameGraphics.drawImage(spriteSheets[0], -27, 18, 20);
               } else {
                  frameGraphics.setClip(59, 48, 43, 9);
                  frameGraphics.drawImage(spriteSheets[0], -61, 39, 20);
               }

               // All ten rows are drawn once when the table image loads; later frames redraw only
               // the pending entry row, whose cursor blinks.
               for(int row = 0; row < 10; ++row) {
                  drawHighRow(row);
               }
            }

            if (newEntry >= 0 && newEntry < 10) {
               drawHighRow(newEntry);
            } else if (newEntry >= 10 && newEntry < 20) {
               drawHighRow(newEntry - 10);
            }

            if (redrawAll == 1) {
               redrawAll = 0;
            }

            frameGraphics.setClip(15, 62, 6, 124);

            // The borders are tiled every 45 (sides) or 28 (bottom) pixels, with an offset that
            // shifts 11 or 7 pixels per phase over four phases. The left strip rolls up, the right
            // one down and the bottom one left.
            for(int y = 3 - scrollPhase * 11; y < 124; y += 45) {
               frameGraphics.drawImage(scrollLeftImage, 15, y + 59, 20);
            }

            frameGraphics.setClip(155, 62, 6, 124);

            for(int y = -42 + scrollPhase * 11; y < 124; y += 45) {
               frameGraphics.drawImage(scrollRightImage, 155, y + 59, 20);
            }

            frameGraphics.setClip(15, 183, 146, 9);

            for(int x = 8 - scrollPhase * 7; x < 146; x += 28) {
               frameGraphics.drawImage(scrollBottomImage, x + 14, 183, 20);
            }

            ++scrollPhase;
            if (scrollPhase > 3) {
               scrollPhase = 0;
            }

            return;
         }

         if (subState == 6) {
            if (redrawAll == 1) {
               frameGraphics.setClip(0, 0, 176, 208);
               frameGraphics.drawImage(helpImage, 0, 0, 20);
            }
         } else if ((subState == 5 || subState == 7 || subState == 8 || subState == 9) && redrawAll == 1) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.setColor(0, 113, 0);
            frameGraphics.fillRect(0, 0, 176, 208);
            frameGraphics.setClip(0, 198, 176, 10);
            frameGraphics.drawImage(spriteSheets[0], 0, 136, 20);
            frameGraphics.setClip(0, 153, 46, 55);
            frameGraphics.drawImage(spriteSheets[1], 0, 153, 20);
         }
      } else if (redrawAll == 1) {
         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.drawImage(backBuffer, 0, 0, 20);

         // Each label is centred on x 88 by its width plus any suffix. Draw (31 pixels) with the
         // suffix 3 (7) makes 31 + 7 + 3 = 41, so the text starts at 88 - 20 = 68.
         for(int n = 0; n < menuLabels[subState].length; ++n) {
            int option = selectorIndex(n);
            int item = menuRange[subState][0] + n;
            int labelWidth;
            int markerWidth;
            if (option != -1) {
               labelWidth = menuItemPos[item][1] + selectorOffsets[option][1] + 3;
               markerWidth = labelWidth;
            } else {
               markerWidth = labelWidth = menuItemPos[item][1];
            }

            int textX = 88 - labelWidth / 2;
            int textY = menuTopY + n * 15;
            String label = menuLabels[subState][n];
            switch(option) {
            case 0:
               label = label + "Vgs";
               break;
            case 1:
               label = label + "Std";
               break;
            case 2:
               label = label + "3";
               break;
            case 3:
               label = label + "1";
               break;
            case 4:
               if ((options & 8) != 0 && item == 13) {
                  label = label + "N/A";
                  break;
               }

               label = label + "OFF";
               break;
            case 5:
               label = label + "ON";
               break;
            default:
               break;
            }

            drawText(frameGraphics, label, textX, textY);
            if (item == selected) {
               // The two 9x9 animated arrows sit 15 pixels outside the left edge and 6 pixels
               // outside the right edge of the label. They are drawn at the target row, while the
               // bar eases towards it.
               frameGraphics.setClip(88 - markerWidth / 2 - 4 - 9 - 2, arrowTargetY + 2, 9, 9);
               frameGraphics.drawImage(alphabetImage, 88 - markerWidth / 2 - 4 - 9 - 2 - 6 - selectorFrame * 9, arrowTargetY - 26 + 2, 20);
               frameGraphics.setClip(88 + markerWidth / 2 + 4 + 2, arrowTargetY + 2, 9, 9);
               frameGraphics.drawImage(alphabetImage, 88 + markerWidth / 2 + 4 + 2 - 6 - selectorFrame * 9, arrowTargetY - 26 + 2, 20);
            }
         }

         int barX = 88 - arrowX / 2;
         frameGraphics.setClip(barX - 4, arrowY, 4, 15);
         frameGraphics.drawImage(alphabetImage, barX - 43 - 4, arrowY - 24, 20);
         frameGraphics.setClip(barX + arrowX, arrowY, 4, 15);
         frameGraphics.drawImage(alphabetImage, barX + arrowX - 47, arrowY - 24, 20);
         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.setColor(245, 246, 206);
         frameGraphics.drawLine(barX, arrowY, barX + arrowX, arrowY);
         frameGraphics.drawLine(barX, arrowY + 15 - 1, barX + arrowX, arrowY + 15 - 1);
         redrawAll = 0;
      }

   }

   /**
    * Rebuilds the board frame. It starts from the background (once) or the saved board, repaints
    * the side panel, the pile named by redrawPile, the score and the timer, and saves the result
    * to backBuffer. Only then does it draw the cursor and carried cards, so they are never baked
    * into the saved board.
    */
   private void redraw() {
      if (needBackground == 1) {
         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.drawImage(backgroundImage, 0, 0, 20);
         needBackground = 0;
      } else {
         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.drawImage(backBuffer, 0, 0, 20);
      }

      drawSideArea();
      if (redrawPile != -1) {
         if (redrawPile < 7) {
            for(int col = 0; col < 7; ++col) {
               if (col == (redrawPile & 7)) {
                  drawTableauColumn(col);
                  break;
               }
            }
         } else if (redrawPile > 7) {
            // Any foundation index repaints all four slots.
            for(int slot = 0; slot < 4; ++slot) {
               drawFoundationSlot(slot);
            }
         } else if (redrawPile == 7) {
            drawStockWaste();
         }
      }

      drawScore();
      drawTimer();
      backGraphics.drawImage(frameBuffer, 0, 0, 20);
      drawHeldCard();
   }

   /**
    * Clears the column strip with the background and redraws the lower-left panel after columns
    * 0..2. It then draws an empty outline (image 14) or the cards: backs (image 13) 2 pixels apart
    * and faces 8 pixels apart below them. Two face-down cards then two face-up ones put backs at y
    * 35 and 37 and faces at 39 and 47.
    */
   private void drawTableauColumn(int col) {
      int height = 130;
      frameGraphics.setClip(3 + col * 25, 35, 20, height);
      frameGraphics.drawImage(backgroundImage, 0, 0, 20);
      if (col < 3) {
         frameGraphics.setClip(0, 153, 46, 55);
         frameGraphics.drawImage(spriteSheets[1], 0, 153, 20);
      }

      if ((tableau[col][0][0] & 1) == 0) {
         drawCard((byte)14, 3 + col * 25, 35);
      } else {
         int faceDownY = 35;
         int faceUpOffset = 0;

         for(int row = 0; row < 21 && (tableau[col][row][0] & 1) != 0; ++row) {
            if ((tableau[col][row][0] & 2) == 0) {
               drawCard((byte)13, 3 + col * 25, 35 + row * 2);
               faceDownY += 2;
            } else {
               drawCard((byte)(tableau[col][row][1] - 1), 3 + col * 25, faceDownY + faceUpOffset);
               faceUpOffset += 8;
            }
         }
      }

   }

   /**
    * Shows only the top card of the slot, found by scanning down from the King row. When the
    * cursor is on this slot, its corner is recorded in hintX and hintY.
    */
   private void drawFoundationSlot(int slot) {
      frameGraphics.setClip(78 + slot * 25, 1, 20, 28);
      frameGraphics.drawImage(backgroundImage, 0, 0, 20);

      for(int row = 12; row > -1; --row) {
         if ((foundation[slot][row][0] & 1) != 0) {
            drawCard((byte)(foundation[slot][row][1] - 1), 78 + slot * 25, 1);
            break;
         }
      }

      if (srcPile == (slot << 4) + 8) {
         hintX = 78 + slot * 25;
         hintY = 1;
      }

   }

   /**
    * Draws the stock and waste. The waste shows wasteCount face-up cards fanned 8 pixels apart
    * from x 26, the top card rightmost and drawn last. The stock shows a card back plus extra
    * offset backs at 8 and 16 face-down cards, or the empty outline, crossed out when drawStock's
    * turn-over rule would refuse.
    */
   private void drawStockWaste() {
      frameGraphics.setClip(1, 1, 62, 30);
      frameGraphics.drawImage(backgroundImage, 0, 0, 20);
      if (peekFlag == 1) {
         drawCard((byte)14, 1, 1);
      } else {
         wasteCount = (byte)wasteShown;
         int end = 0;
         int shown = 0;

         // Counts face-up rows from the waste top until wasteCount have been seen; end is then one
         // past the last row to show.
         for(int n = 0; n < 24 && (shown <= 0 || (stock[n][0] & 2) != 0); ++n) {
            if ((stock[n][0] & 2) == 2) {
               ++shown;
            }

            if (shown >= wasteCount) {
               end = n + 1;
               break;
            }
         }

         int slot = 0;

         for(int n = end - 1; n >= end - shown; --n) {
            drawCard((byte)(stock[n][1] - 1), 26 + slot++ * 8, 1);
         }

         int firstFaceUp;
         for(firstFaceUp = 0; firstFaceUp < 24 && (stock[firstFaceUp][0] & 2) == 0; ++firstFaceUp) {
         }

         if (firstFaceUp != 0 && (stock[0][0] & 1) != 0 && noRecycle != 1) {
            int faceDown = 0;
            int k = 24;

            while(--k >= 0) {
               if ((stock[k][0] & 2) == 0 && (stock[k][0] & 1) != 0) {
                  ++faceDown;
               }
            }

            drawCard((byte)13, 1, 1);
            if (faceDown >= 8) {
               drawCard((byte)13, 2, 2);
            }

            if (faceDown >= 16) {
               drawCard((byte)13, 3, 3);
            }
         } else {
            drawCard((byte)14, 1, 1);
            if ((options & 2) == 0 && ((options & 8) == 0 || (options & 1) == 0 || deckTurns >= 2)) {
               frameGraphics.setColor(0);
               frameGraphics.drawLine(3, 3, 18, 26);
               frameGraphics.drawLine(18, 3, 3, 26);
            }
         }
      }

   }

   /**
    * Card sheets use 20x28 cells: sheet from bit 0x10, column from the low 3 bits, row from (bit
    * 0x20 >> 4) + (low nibble >> 3). The argument is a card code minus one. Code 0x1D (rank 13,
    * set 1) gives 0x1C, which is column 4 and row 1, so sheet 1 is drawn at (x - 80, y - 28).
    */
   private void drawCard(byte card, int x, int y) {
      frameGraphics.setClip(x, y, 20, 28);
      frameGraphics.drawImage(cardSets[(card & 16) >> 4], x - (card & 7) * 20, y - (((card & 32) >> 4) + ((card & 15) >> 3)) * 28, 20);
   }

   /**
    * Flips one stock card in seven frames, 6 down to 0. Frame 6 starts the lift, shifted by the
    * pile's depth (faceDown / 8 pixels). Frames 5..3 slide the card across. Frame 2 turns the last
    * face-down card face up and widens the fan. Frame 0 brings the hand back and decrements
    * drawCount.
    */
   private void animateDrawOne() {
      int faceDown = countFaceDown();
      switch(animStep) {
      case 0:
         cardX -= 4;
         --cardY;
         cardX -= faceDown / 8;
         cardY -= faceDown / 8;
         cardNudge = 0;
         redraw();
         --drawCount;
         noRecycle = 0;
         break;
      case 1:
         cardX -= 4;
         --cardY;
         redraw();
         break;
      case 2: {
         int row;
         for(row = 0; row < 24 && (stock[row][0] & 3) == 1; ++row) {
         }

         // The last face-down card sits just before the first row that is not a face-down occupied
         // card.
         stock[row - 1][0] |= 2;
         incWasteShown();
         cardX -= 4;
         cardY += 2;
         showHand = 1;
         redrawPile = 7;
         redraw();
         redrawPile = -1;
         break;
      }
      case 3:
         redraw();
         cardX += 7;
         frameGraphics.setClip(12 + cardNudge, 1 + cardNudge, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -128 + cardNudge, -83 + cardNudge, 20);
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         if ((options & 16) != 0) {
            playSound((byte)1);
         }
         break;
      case 4:
         redraw();
         cardX += 6;
         frameGraphics.setClip(7 + cardNudge, 1 + cardNudge, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -113 + cardNudge, -83 + cardNudge, 20);
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 5:
         redrawPile = 7;
         redraw();
         redrawPile = -1;
         cardX += 2;
         frameGraphics.setClip(2 + cardNudge, 1 + cardNudge, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -98 + cardNudge, -83 + cardNudge, 20);
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 6: {
         cardX += faceDown / 8;
         cardY += faceDown / 8;
         cardNudge += faceDown / 8;
         showHand = 0;
         redraw();

         int row;
         for(row = 0; row < 24 && (stock[row][0] & 2) == 0; ++row) {
         }

         heldFaceSet = (byte)((stock[row - 1][1] & 16) >> 4);
         if (row == 1) {
            noRecycle = 1;
         }

         frameGraphics.setClip(1 + cardNudge, 1 + cardNudge, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -139 + cardNudge, -27 + cardNudge, 20);
         cardX -= 3;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      }
      default:
         break;
      }

      --animStep;
   }

   /**
    * Turns the waste back into the stock in nine frames, 8 down to 0. Frame 1 clears the face-up
    * bit on every occupied row, so the stock keeps the same row order. peekFlag shows the stock
    * spot empty during frames 5..2, and frame 8 resets the fan to 0.
    */
   private void animateTurnDeckOver() {
      switch(animStep) {
      case 0:
         cardX += 2;
         redraw();
         break;
      case 1:
         for(int row = 0; row < 24 && (stock[row][0] & 1) != 0; ++row) {
            stock[row][0] &= ~2;
         }

         redrawPile = 7;
         peekFlag = 0;
         showHand = 1;
         ++cardX;
         redraw();
         if ((options & 16) != 0) {
            playSound((byte)1);
         }
         break;
      case 2:
         redraw();
         frameGraphics.setClip(1, 1, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -139, -27, 20);
         cardX -= 2;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 3:
         redraw();
         frameGraphics.setClip(2, 1, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -98, -83, 20);
         cardX -= 6;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 4:
         redraw();
         frameGraphics.setClip(7, 1, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -113, -83, 20);
         cardX -= 7;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 5:
         peekFlag = 1;
         redrawPile = 7;
         redraw();
         redrawPile = -1;
         frameGraphics.setClip(12, 1, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -128, -83, 20);
         cardX -= 4;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 6:
         showHand = 0;
         redraw();
         cardX += 5;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 7:
         cardX += 6;
         redraw();
         break;
      case 8:
         wasteShown = 0;
         heldFaceSet = (byte)((stock[0][1] & 16) >> 4);
         cardX += 5;
         redraw();
         break;
      default:
         break;
      }

      --animStep;
   }

   /**
    * One card of a draw-three in five frames, 4 down to 0, repeated by screen 5 for each card
    * owed. Frame 0 turns the next face-down card face up, widens the fan and decrements drawCount.
    * The hand moves back 7 pixels per already fanned card so it stays over the newest one.
    */
   private void animateDrawThree() {
      int faceDown = countFaceDown();
      wasteBlocked = false;
      switch(animStep) {
      case 0: {
         int row;
         for(row = 0; row < 24 && (stock[row][0] & 3) == 1; ++row) {
         }

         stock[row - 1][0] |= 2;
         cardX -= 7 * (wasteShown - 1);
         incWasteShown();
         cardX -= 4;
         cardY += 2;
         cardX -= 4;
         --cardY;
         cardX -= 4;
         --cardY;
         --drawCount;
         noRecycle = 0;
         showHand = 1;
         redrawPile = 7;
         redraw();
         redrawPile = -1;
         break;
      }
      case 1:
         redraw();
         frameGraphics.setClip(12, 1, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -128, -83, Graphics.TOP | Graphics.LEFT);
         cardX += 7 * wasteShown;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, Graphics.TOP | Graphics.LEFT);
         break;
      case 2:
         redraw();
         frameGraphics.setClip(7, 1, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -113, -83, Graphics.TOP | Graphics.LEFT);
         cardX += 6;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, Graphics.TOP | Graphics.LEFT);
         break;
      case 3:
         redrawPile = 7;
         redraw();
         redrawPile = -1;
         frameGraphics.setClip(2, 1, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], -98, -83, Graphics.TOP | Graphics.LEFT);
         cardX += 2;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, Graphics.TOP | Graphics.LEFT);
         break;
      case 4: {
         showHand = 0;
         stockSnap = faceDown;
         redraw();

         int row;
         for(row = 0; row < 24 && (stock[row][0] & 2) == 0; ++row) {
         }

         heldFaceSet = (byte)((stock[row - 1][1] & 16) >> 4);
         if (row == 1) {
            noRecycle = 1;
         }

         // The depth of the stock image (0, 1 or 2 pixels) follows the same 8 and 16 card
         // thresholds as drawStockWaste.
         int hidden = 0;
         int k = 24;

         while(--k >= 0) {
            if ((stock[k][0] & 2) == 0 && (stock[k][0] & 1) != 0) {
               ++hidden;
            }
         }

         int depth = 0;
         if (hidden >= 8) {
            depth = 1;
         }

         if (hidden >= 16) {
            depth = 2;
         }

         frameGraphics.setClip(1 + depth, 1 + depth, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], depth + 1 - 140, depth + 1 - 28, Graphics.TOP | Graphics.LEFT);
         cardX -= 3;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, Graphics.TOP | Graphics.LEFT);
         break;
      }
      default:
         break;
      }

      --animStep;
   }

   /**
    * Turns a face-down column top card over in seven frames, 6 down to 0. Frame 6 records its row
    * and colour sheet. Frame 5 empties the cell so the column repaints without it while flip
    * frames are drawn. Frame 2 writes it back face up (flags 3). Frame 0 awards 5 points under
    * standard scoring.
    */
   private void animateTurnCard() {
      switch(animStep) {
      case 0:
         cardX -= 2;
         cardY += 3;
         showHand = 1;
         if ((options & 8) == 0) {
            score += 5;
            setSideState((byte)0);
            scoreDirty = 1;
         }

         redraw();
         break;
      case 1:
         redraw();
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 2:
         tableau[srcPile][slotRow][0] = 3;
         redrawPile = srcPile;
         redraw();
         redrawPile = -1;
         cardX += 3;
         --cardY;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 46, 20);
         break;
      case 3:
         redraw();
         frameGraphics.setClip(3 + srcPile * 25, 35 + slotRow * 2, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], 3 + srcPile * 25 - 140, 35 + slotRow * 2 - 84, 20);
         --cardX;
         --cardY;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 46, 20);
         if ((options & 16) != 0) {
            playSound((byte)1);
         }
         break;
      case 4:
         redraw();
         frameGraphics.setClip(3 + srcPile * 25, 35 + slotRow * 2, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], 3 + srcPile * 25 - 120, 35 + slotRow * 2 - 84, 20);
         ++cardX;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 5:
         tableau[srcPile][slotRow][0] = 0;
         redrawPile = srcPile;
         redraw();
         redrawPile = -1;
         frameGraphics.setClip(3 + srcPile * 25, 35 + slotRow * 2, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], 3 + srcPile * 25 - 100, 35 + slotRow * 2 - 84, 20);
         cardX += 2;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      case 6:
         showHand = 0;
         redraw();

         for(slotRow = 20; slotRow >= 0 && (tableau[srcPile][slotRow][0] & 1) == 0; --slotRow) {
         }

         heldFaceSet = (byte)((tableau[srcPile][slotRow][1] & 16) >> 4);
         frameGraphics.setClip(3 + srcPile * 25, 35 + slotRow * 2, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], 3 + srcPile * 25 - 140, 35 + slotRow * 2 - 28, 20);
         cardX -= 3;
         --cardY;
         frameGraphics.setClip(cardX, cardY, 16, 23);
         frameGraphics.drawImage(cardSets[1], cardX - 164, cardY - 23, 20);
         break;
      default:
         break;
      }

      --animStep;
   }

   /**
    * Win animation driven by the 1000-frame counter from setScreen(14). Frames above animLength -
    * 11 show the background. One frame saves the frame to backBuffer. At animLength - 12 the
    * counter is held (++ then --) while the shown score rises by one per frame. Afterwards it
    * holds again, redrawing the blinking figure, until a key sets animStep to -1.
    */
   private void drawWinAnim() {
      if (animStep > animLength - 11) {
         frameGraphics.setClip(0, 0, 176, 208);
         if (winImage == null) {
            if (showArrow) {
               frameGraphics.setClip(0, 198, 70, 10);
               frameGraphics.drawImage(spriteSheets[0], -109, 115, 20);
               showArrow = false;
               return;
            }

            showArrow = true;

            try {
               winImage = Image.createImage("/win-bkg.png");
               if (jackImage == null) {
                  jackImage = Image.createImage("/jackwin.png");
               }
            } catch (Exception e) {
            }
         }

         frameGraphics.drawImage(winImage, 0, 0, 20);
      } else if (animStep == animLength - 11) {
         int rest = Math.abs(score);
         scoreDigits = 0;

         for(int n = 0; n < 4; ++n) {
            scoreDigits += 13;
            rest = (rest - rest % 10) / 10;
            if (rest == 0) {
               break;
            }
         }

         backGraphics.drawImage(frameBuffer, 0, 0, 20);
         scoreShown = 0;
      } else if (animStep == animLength - 12) {
         if (scoreShown < score) {
            frameGraphics.setClip(0, 0, 176, 208);
            frameGraphics.drawImage(backBuffer, 0, 0, 20);
            ++blinkTimer;
            if ((blinkTimer >> 3 & 1) == 1) {
               frameGraphics.setClip(92, 1, 56, 32);
               frameGraphics.drawImage(jackImage, 92, 1, 20);
            }

            // Digits are drawn right to left, 13 pixels apart from x 142, each a 12-pixel cell at
            // 12 * digit in the sprite sheet. 205 puts 5 at 142, 0 at 129 and 2 at 116, and the
            // loop stops when the rest is 0 or four digits are drawn.
            int digitX = 39;
            int rest = Math.abs(scoreShown);

            for(int n = 0; n < 4; ++n) {
               digitX -= 13;
               frameGraphics.setClip(115 + digitX + 1, 62, 12, 15);
               frameGraphics.drawImage(spriteSheets[0], 115 + digitX + 1 - (0 + 12 * (rest % 10)), 47, 20);
               rest = (rest - rest % 10) / 10;
               if (rest == 0) {
                  break;
               }
            }

            ++scoreShown;
            ++animStep;
         } else {
            backGraphics.drawImage(frameBuffer, 0, 0, 20);
         }
      } else if (animStep > 0) {
         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.drawImage(winImage, 0, 0, 20);
         ++blinkTimer;
         if ((blinkTimer >> 3 & 1) == 1) {
            frameGraphics.setClip(92, 1, 56, 32);
            frameGraphics.drawImage(jackImage, 92, 1, 20);
         }

         int digitX = 39;
         int rest = Math.abs(scoreShown);

         for(int n = 0; n < 4; ++n) {
            digitX -= 13;
            frameGraphics.setClip(115 + digitX + 1, 62, 12, 15);
            frameGraphics.drawImage(spriteSheets[0], 115 + digitX + 1 - (0 + 12 * (rest % 10)), 47, 20);
            rest = (rest - rest % 10) / 10;
            if (rest == 0) {
               break;
            }
         }

         ++animStep;
      } else {
         backGraphics.drawImage(frameBuffer, 0, 0, 20);
      }

      --animStep;
   }

   /**
    * Draws the lose screen on its first frame: the background and the absolute score, using the
    * digit layout shifted to x 105. It saves that to backBuffer and decrements once. Later frames
    * add nothing, and animStep stays put until a key ends the screen.
    */
   private void drawLoseScreen() {
      if (animStep == animLength) {
         frameGraphics.setClip(0, 0, 176, 208);
         if (loseImage == null) {
            if (showArrow) {
               frameGraphics.setClip(0, 198, 70, 10);
               frameGraphics.drawImage(spriteSheets[0], -109, 115, 20);
               showArrow = false;
               return;
            }

            showArrow = true;

            try {
               loseImage = Image.createImage("/lose-bkg.png");
            } catch (Exception e) {
            }
         }

         frameGraphics.drawImage(loseImage, 0, 0, 20);
         int digitX = 39;
         int rest = Math.abs(score);

         for(int n = 0; n < 4; ++n) {
            digitX -= 13;
            frameGraphics.setClip(105 + digitX + 1, 69, 12, 15);
            frameGraphics.drawImage(spriteSheets[0], 105 + digitX + 1 - (0 + 12 * (rest % 10)), 54, 20);
            rest = (rest - rest % 10) / 10;
            if (rest == 0) {
               break;
            }
         }

         backGraphics.drawImage(frameBuffer, 0, 0, 20);
         --animStep;
      }
   }

   /**
    * The Vegas end screen alternates its two soft-key prompts every 16 frames, following bit 4 of
    * frameCount.
    */
   private void drawVegasEndScreen() {
      if (vegasEndImage == null) {
         if (showArrow) {
            frameGraphics.setClip(0, 198, 70, 10);
            frameGraphics.drawImage(spriteSheets[0], -109, 115, 20);
            showArrow = false;
            return;
         }

         showArrow = true;

         try {
            vegasEndImage = Image.createImage("/cooba-bkg.png");
         } catch (Exception e) {
         }
      }

      frameGraphics.setClip(0, 0, 176, 208);
      frameGraphics.drawImage(vegasEndImage, 0, 0, 20);
      if ((frameCount >> 4 & 1) == 0) {
         frameGraphics.setClip(2, 183, 46, 23);
         frameGraphics.drawImage(spriteSheets[0], -38, 153, 20);
      } else {
         frameGraphics.setClip(133, 183, 40, 23);
         frameGraphics.drawImage(spriteSheets[0], 133, 153, 20);
      }

   }

   /**
    * On its first frame it loads the background and spawns 40 particles with a fresh generator,
    * then decrements once. Later frames only run updateParticles, holding animStep until a key
    * ends the screen.
    */
   private void drawWinCelebration() {
      if (animStep == animLength) {
         if (wasImage == null) {
            if (showArrow) {
               frameGraphics.setClip(0, 198, 70, 10);
               frameGraphics.drawImage(spriteSheets[0], -109, 115, 20);
               showArrow = false;
               return;
            }

            showArrow = true;
            rng = null;
            particleData = null;
            System.gc();

            try {
               wasImage = Image.createImage("/was-bkg.png");
               if (jackImage == null) {
                  jackImage = Image.createImage("/jackwin.png");
               }
            } catch (Exception e) {
            }

            rng = new Random(System.currentTimeMillis());
            particleData = new int[40][9];
            int n = 40;

            while(--n >= 0) {
               resetParticle(n);
            }
         }

         frameGraphics.setClip(0, 0, 176, 208);
         frameGraphics.drawImage(wasImage, 0, 0, 20);
         --animStep;
         lastFrameTime = System.currentTimeMillis();
      } else {
         updateParticles();
      }

   }

   /**
    * Arms the counters for screen id and switches to it. Two ids can divert. Play (3) first runs a
    * pending chained action, continuing a run after a pickup or put-back with drawFlag set or
    * drawing from the stock after a key-0 move. Menu (12) deals at once when isFirst is 0, or
    * opens the controls page on first run.
    */
   public void setScreen(byte id) {
      switch(id) {
      case 1:
         animStep = 30;
         break;
      case 2:
         if ((options & 16) != 0) {
            playSound((byte)4);
         }
         break;
      case 3:
         isFirst = 0;
         if (screen == 11 && drawFlag == 1) {
            pickOrPlace();
            return;
         }

         if (screen != 8 && screen != 10 || drawFlag != 1) {
            if (screen == 7 && drawAfterMove == 1) {
               drawAfterMove = 0;
               drawStock();
               return;
            }
            break;
         }

         confirmMove(true);
         return;
      case 4:
         animLength = 40;
         animStep = 40;
         break;
      case 5:
         // Frames per flipped card: 7 in mode 0 and 5 in mode 1. These cases assign screen
         // themselves and return, bypassing the shared tail.
         switch(drawMode) {
         case 0:
            animStep = 6;
            screen = id;
            return;
         case 1:
            animStep = 4;
            screen = id;
            return;
         case 2:
            animStep = 1;
            screen = id;
            return;
         default:
            screen = id;
            return;
         }
      case 6:
         animStep = 8;
         break;
      case 7:
         animStep = animLength;
         break;
      case 8:
         animStep = 5;
         // scrollOffset follows the carried run's length. Beyond the first card, picking up raises
         // the cursor 8 pixels so it stays at the top of the run, and placing lowers it again.
         ++scrollOffset;
         if (scrollOffset > 1) {
            cardY -= 8;
         }
         break;
      case 9:
         if (dstPile > 7) {
            setSideState((byte)0);
         }

         animStep = 5;
         --scrollOffset;
         if (scrollOffset > 0) {
            cardY += 8;
         }
         break;
      case 10:
         switch(drawMode) {
         case 0:
            animStep = 7;
            break;
         case 1:
            animStep = 2;
            break;
         case 2:
            animStep = 1;
            break;
         default:
            break;
         }

         ++scrollOffset;
         if (scrollOffset > 1) {
            cardY -= 8;
         }
         break;
      case 11:
         switch(drawMode) {
         case 0:
            animStep = 6;
            break;
         case 1:
            animStep = 2;
            break;
         case 2:
            animStep = 1;
            break;
         default:
            break;
         }

         --scrollOffset;
         cardY -= 8;
         break;
      case 12:
         splashImage = null;
         logoImage = null;
         if (isFirst == 0) {
            startGame(true);
            return;
         }

         // After the splash on first run, the controls help is shown before the menu; back from it
         // then opens the start menu.
         if (screen != 2 && screen != 26 || firstRun != 1) {
            if (screen == 17) {
               subState = 4;
            } else if (screen != 55 && screen != 21 && screen != 22 && screen != 23) {
               if (hasSave) {
                  subState = 1;
                  selected = 5;
               } else {
                  subState = 0;
                  selected = 0;
               }

               if (subState < 5) {
                  menuTopY = 145 - menuLabels[subState].length / 2 * 13;
                  arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
                  arrowTargetX = menuItemPos[selected][1];
               }
            } else {
               helpImage = null;
               if (firstRun == 1) {
                  subState = 0;
                  selected = 0;
                  if (subState < 5) {
                     menuTopY = 145 - menuLabels[subState].length / 2 * 13;
                     arrowTargetY = -3 + menuTopY + (selected - menuRange[subState][0]) * 15;
                     arrowTargetX = menuItemPos[selected][1];
                  }

                  firstRun = 0;
               } else {
                  subState = 3;
               }
            }

            redrawMenu = 1;
            break;
         }

         subState = 6;
         setScreen((byte)21);
         return;
      case 14:
         // Win and lose screens count down from 1000, but their drawing holds the count, so in
         // practice a key ends them.
         animLength = 1000;
         animStep = 1000;
         if ((options & 16) != 0) {
            playSound((byte)2);
         }
         break;
      case 15:
         if ((options & 8) == 0) {
            hasSave = false;
         }

         animLength = 1000;
         animStep = 1000;
         if ((options & 16) != 0) {
            playSound((byte)2);
         }
         break;
      case 16:
         setSideState((byte)1);
         animStep = 8;
         if ((options & 16) != 0) {
            playSound((byte)6);
         }
         break;
      case 17:
         redrawMenu = 1;
         break;
      case 18:
         if ((options & 8) != 0) {
            subState = 11;
         } else {
            subState = 10;
         }

         redrawMenu = 1;
         break;
      case 20:
         animLength = 1000;
         animStep = 1000;
         if ((options & 16) != 0) {
            playSound((byte)3);
         }
         break;
      case 21:
         try {
            helpImage = Image.createImage("/play-hlp.png");
         } catch (Exception e) {
         }

         redrawMenu = 1;
         break;
      case 22:
         try {
            helpImage = Image.createImage("/rule-hlp.png");
         } catch (Exception e) {
         }

         helpPage = 0;
         redrawMenu = 1;
         break;
      case 23:
         try {
            if (scoringMode == 0) {
               helpImage = Image.createImage("/scoringvegas.png");
            } else if (scoringMode == 1) {
               helpImage = Image.createImage("/scoringstandard.png");
            }
         } catch (Exception e) {
         }

         helpPage = 0;
         redrawMenu = 1;
         break;
      case 24:
         // Eight loading slices run as animStep falls from 7 to 0.
         animLength = 7;
         animStep = 7;
         break;
      case 27:
         animStep = 6;
         break;
      case 29:
         handFrame = 0;
         animStep = 10;
         animLength = 10;
         break;
      case 30:
         animStep = 4;
         break;
      case 55:
         try {
            helpImage = Image.createImage("/contact-hlp.png");
         } catch (Exception e) {
         }

         helpPage = 0;
         redrawMenu = 1;
         break;
      default:
         break;
      }

      screen = id;
   }

   /**
    * Counts occupied face-down stock cards. The draw animations use it to offset the stack depth.
    */
   int countFaceDown() {
      int count = 0;
      int row = 24;

      while(--row >= 0) {
         if ((stock[row][0] & 2) == 0 && (stock[row][0] & 1) != 0) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Draws the cursor over the saved board. With an empty hand it is the pointing hand, bobbing
    * when no animation runs, and after 30 idle frames a six-frame idle strip. While carrying it
    * draws one or two cards 10 pixels left and 4 up from the hand, and outside animations a
    * blinking marker.
    */
   void drawHeldCard() {
      if (showHand == 1) {
         if (animStep > 0) {
            handOffX = 0;
            handOffY = 0;
         } else {
            handOffX = bobOffsets[frameCount >> 2 & 7][0];
            handOffY = bobOffsets[frameCount >> 2 & 7][1];
         }

         if (handSize == 0) {
            if (idleCounter < 30) {
               frameGraphics.setClip(cardX + 3 + handOffX, cardY + 3 + handOffY, 16, 23);
               frameGraphics.drawImage(cardSets[1], cardX + 3 + handOffX - 164, cardY + 3 + handOffY - 0, 20);
            } else {
               if (idleCounter > 50) {
                  // Past 50 idle frames the side icon switches between states 3 and 4 every 32
                  // frames.
                  if ((idleCounter - 10 >> 5 & 1) == 0) {
                     setSideState((byte)3);
                  } else {
                     setSideState((byte)4);
                  }
               }

               if (idleHandImage == null) {
                  try {
                     idleHandImage = Image.createImage("/idlehand.png");
                  } catch (Exception e) {
                  }
               }

               frameGraphics.setClip(cardX, cardY, 16, 23);
               // Each idle frame lasts two counts of idleCounter, and the strip repeats every 12
               // frames.
               frameGraphics.drawImage(idleHandImage, cardX - 16 * ((idleCounter >> 1) % 6), cardY, 20);
            }

            ++idleCounter;
         } else {
            if (animStep < 0) {
               if ((frameCount >> 2 & 1) == 0) {
                  drawCard((byte)14, cardX - 4 - 4 - 4, cardY - 6 - 2);
               } else {
                  drawCard((byte)30, cardX - 4 - 4 - 4, cardY - 6 - 2);
               }
            }

            if (handSize > 1) {
               drawCard((byte)(hand[1] - 1), cardX + handOffX - 10, cardY + handOffY - 4 + 2);
            }

            drawCard((byte)(hand[0] - 1), cardX + handOffX - 10, cardY + handOffY - 4);
            frameGraphics.setClip(cardX + 3 + handOffX, cardY + 3 + handOffY, 16, 23);
            frameGraphics.drawImage(cardSets[1], cardX + 3 + handOffX - 164, cardY + 3 + handOffY - 46, 20);
         }
      }

   }

   /**
    * Redraws the lower-left panel. States other than 2 add a 13-pixel icon taken 13 * state pixels
    * into the sheet, and states 3 and 4 also draw a 17-pixel frame of the larger idle figure.
    * Drawing clears menuDirty.
    */
   void drawSideArea() {
      frameGraphics.setClip(0, 153, 46, 55);
      frameGraphics.drawImage(spriteSheets[1], 0, 153, 20);
      if (sideState < 2 || sideState > 2) {
         frameGraphics.setClip(15, 162, 13, 13);
         frameGraphics.drawImage(spriteSheets[1], -31, 162 - 13 * sideState, 20);
      }

      if (sideState > 2) {
         frameGraphics.setClip(8, 178, 17, 18);
         frameGraphics.drawImage(spriteSheets[1], 8 - 17 * (sideState - 3), 123, 20);
      }

      menuDirty = 0;
   }

   /**
    * Draws the money or points label for the scoring mode and the score right-aligned beside it in
    * the small font, with a minus sign for negative Vegas balances.
    */
   void drawScore() {
      frameGraphics.setClip(0, 0, 176, 208);
      if ((options & 8) != 0) {
         frameGraphics.setClip(126, 195, 38, 13);
         frameGraphics.drawImage(spriteSheets[0], 71, 123, 20);
         drawFont(frameGraphics, String.valueOf(score), 153, 201, Graphics.TOP | Graphics.RIGHT, 1);
      } else {
         frameGraphics.setClip(136, 195, 28, 13);
         frameGraphics.drawImage(spriteSheets[0], 22, 155, 20);
         drawFont(frameGraphics, String.valueOf(score), 158, 201, Graphics.TOP | Graphics.RIGHT, 1);
      }

      scoreDirty = 0;
   }

   void drawTimer() {
      if ((options & 4) != 0) {
         frameGraphics.setClip(74, 195, 28, 13);
         frameGraphics.drawImage(spriteSheets[0], -40, 155, 20);
         if (elapsedSeconds >= 0) {
            drawFont(frameGraphics, Integer.toString(elapsedSeconds), 96, 201, Graphics.TOP | Graphics.RIGHT, 1);
         }

         if (timerDirty == 1) {
            timerDirty = 0;
         }
      }

   }

   /**
    * Sends the card under the cursor straight to its suit's foundation. From the stock it takes
    * the waste top; from a column, the top card if face up. The card is put in hand and tested
    * with tryPlace, which also scores it. On success a waste card is removed at once (a column
    * card at frame 6 of screen 29); on failure hand and target are restored and the refusal icon
    * shows.
    */
   boolean trySendToFoundation() {
      if (handSize != 0) {
         return false;
      } else if (srcPile == 7) {
         if (handSize != 0) {
            return false;
         } else {
            int row;
            for(row = 0; row < 24 && (stock[row][0] & 2) == 0; ++row) {
            }

            if (row >= 24) {
               setSideState((byte)1);
               return false;
            } else {
               handSize = 1;
               hand[0] = stock[row][1];
               int suit = (hand[0] & 48) >> 4;
               // The cursor's target is kept so the flight can borrow dstPile for the foundation
               // and give it back at the end.
               savedDst = dstPile;
               dstPile = (byte)((suit << 4) + 8);
               if (tryPlace() > 0) {
                  setScreen((byte)29);
                  targetX = 78 + suit * 25;
                  targetY = 1;

                  while(row < 23) {
                     stock[row][1] = stock[row + 1][1];
                     stock[row][0] = stock[row + 1][0];
                     ++row;
                  }

                  stock[23][1] = 0;
                  stock[23][0] = 0;
                  decWasteShown();
                  return true;
               } else {
                  hand[0] = 0;
                  dstPile = savedDst;
                  handSize = 0;
                  setSideState((byte)1);
                  return false;
               }
            }
         }
      } else if (srcPile >= 0 && srcPile < 7) {
         int row;
         for(row = 20; row >= 0 && (tableau[srcPile][row][0] & 1) == 0; --row) {
         }

         if (row >= 0 && (tableau[srcPile][row][0] & 2) != 0) {
            handSize = 1;
            hand[0] = tableau[srcPile][row][1];
            int suit = (hand[0] & 48) >> 4;
            savedDst = dstPile;
            dstPile = (byte)((suit << 4) + 8);
            if (tryPlace() > 0) {
               setScreen((byte)29);
               targetX = 78 + suit * 25;
               targetY = 1;
               return true;
            } else {
               hand[0] = 0;
               dstPile = savedDst;
               handSize = 0;
               setSideState((byte)1);
               return false;
            }
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Flies a card to its foundation in eleven frames, 10 down to 0. Frame 10 starts the flight 5
    * pixels left and 7 up from the cursor, stepping one seventh of the distance. Frames 9..7 show
    * the hand grabbing. Frame 6 removes a column card. Frames 6..1 take seven steps (frame 5 takes
    * two). Frame 0 writes the card into the foundation and restores dstPile.
    */
   void animateSendToFoundation() {
      switch(animStep) {
      case 0: {
         --cardX;
         cardY -= 2;
         if (!lastWasTop) {
            --cardY;
         }

         int suit = (hand[0] & 48) >> 4;

         int row;
         for(row = 11; row > -1 && (foundation[suit][row][0] & 1) == 0; --row) {
         }

         foundation[suit][row + 1][0] = 3;
         foundation[suit][row + 1][1] = hand[0];
         hand[0] = 0;
         redrawPile = dstPile;
         redraw();
         dstPile = -1;
         handSize = 0;
         curX += 0;
         curY -= 8;
         dstPile = savedDst;
         setSideState((byte)0);
         // With the waste still showing cards, the cursor shifts 7 pixels left onto the new waste
         // top; with the waste empty, moveCursor(0) recomputes its target on the stock.
         if (srcPile == 7 && wasteShown > 0) {
            cardX -= 7;
         }

         if (srcPile == 7 && wasteShown == 0) {
            moveCursor((short)0);
         }
         break;
      }
      case 1:
         --cardX;
         cardY -= 2;
         if (!lastWasTop) {
            cardY -= 2;
         }

         redraw();
         curX += stepX;
         curY += stepY;
         drawCard((byte)(hand[0] - 1), curX, curY);
         break;
      case 2:
         --cardX;
         --cardY;
         if (!lastWasTop) {
            --cardY;
         }

         redraw();
         curX += stepX;
         curY += stepY;
         drawCard((byte)(hand[0] - 1), curX, curY);
         break;
      case 3:
         --cardX;
         --cardY;
         if (!lastWasTop) {
            --cardY;
         }

         redraw();
         curX += stepX;
         curY += stepY;
         drawCard((byte)(hand[0] - 1), curX, curY);
         break;
      case 4:
         --cardX;
         --cardY;
         if (!lastWasTop) {
            --cardY;
         }

         redraw();
         curX += stepX;
         curY += stepY;
         drawCard((byte)(hand[0] - 1), curX, curY);
         break;
      case 5:
         showHand = 1;
         --cardX;
         cardY -= 2;
         curX += stepX;
         curY += stepY;
         redraw();
         curX += stepX;
         curY += stepY;
         drawCard((byte)(hand[0] - 1), curX, curY);
         break;
      case 6:
         redraw();
         --cardX;
         cardY += 0;
         frameGraphics.setClip(cardX, cardY, 11, 15);
         frameGraphics.drawImage(handImage, cardX - --handFrame * 11, cardY, 20);
         if (srcPile < 7) {
            int row;
            for(row = 20; row >= 0 && (tableau[srcPile][row][0] & 1) == 0; --row) {
            }

            tableau[srcPile][row][0] = 0;
            tableau[srcPile][row][1] = 0;
            // lastWasTop records whether the column now shows a face-down card or is empty. The
            // cursor then climbs less on the next send from this column.
            if (row > 0) {
               if ((tableau[srcPile][row - 1][0] & 2) == 0) {
                  lastWasTop = true;
               } else {
                  lastWasTop = false;
               }
            } else {
               lastWasTop = true;
            }
         } else {
            lastWasTop = true;
         }

         curX += stepX;
         curY += stepY;
         drawCard((byte)(hand[0] - 1), curX, curY);
         frameGraphics.setClip(cardX, cardY, 11, 15);
         frameGraphics.drawImage(handImage, cardX - handFrame * 11, cardY, 20);
         break;
      case 7:
         redraw();
         cardX += 4;
         cardY -= 3;
         frameGraphics.setClip(cardX, cardY, 11, 15);
         frameGraphics.drawImage(handImage, cardX - handFrame++ * 11, cardY, 20);
         break;
      case 8:
         redraw();
         cardX += 2;
         cardY += 6;
         frameGraphics.setClip(cardX, cardY, 11, 15);
         frameGraphics.drawImage(handImage, cardX - handFrame++ * 11, cardY, 20);
         break;
      case 9:
         redraw();
         ++cardX;
         cardY += 4;
         frameGraphics.setClip(cardX, cardY, 11, 15);
         frameGraphics.drawImage(handImage, cardX - handFrame++ * 11, cardY, 20);
         break;
      case 10: {
         handSize = 0;
         redrawPile = srcPile;
         showHand = 0;
         redraw();
         startX = curX = cardX - 5;
         startY = curY = cardY - 7;
         stepX = (targetX - startX) / 7;
         stepY = (targetY - startY) / 7;
         frameGraphics.setClip(cardX, cardY, 11, 15);
         frameGraphics.drawImage(handImage, cardX - handFrame++ * 11, cardY, 20);
         break;
      }
      default:
         break;
      }

      --animStep;
   }

   /**
    * Draws upper-case letters, digits, space and '-' from sprite sheet 0; style 0 uses 7x9 cells
    * and style 1 5x6. The anchor moves the start point by the whole string's size first: -52
    * right-anchored at 153 in style 1 starts at 153 - 15 = 138. A space advances width - 2, and
    * other characters leave a blank cell.
    */
   public final void drawFont(Graphics graphics, String text, int x, int y, int anchor, int style) {
      char[] chars = text.toCharArray();
      int length = chars.length;
      int letterX;
      int letterY;
      int digitX;
      int digitY;
      int width;
      int height;
      if (style == 0) {
         letterX = 0;
         letterY = 53;
         digitX = 66;
         digitY = 0;
         width = 7;
         height = 9;
      } else {
         letterX = 0;
         letterY = 0;
         digitX = 0;
         digitY = 72;
         width = 5;
         height = 6;
      }

      if ((anchor & Graphics.RIGHT) != 0) {
         x -= length * width;
      }

      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= length * height;
      }

      if ((anchor & Graphics.VCENTER) != 0) {
         y -= length * (height >> 1);
      }

      if ((anchor & Graphics.HCENTER) != 0) {
         x -= length * (width >> 1);
      }

      for(int n = 0; n < length; ++n) {
         byte ch = (byte)chars[n];
         graphics.setClip(x, y, width, height);
         if (ch >= 65 && ch <= 90) {
            graphics.drawImage(spriteSheets[0], x - letterX - (ch - 65) * width, y - letterY, 20);
         } else if (ch >= 48 && ch <= 57) {
            graphics.drawImage(spriteSheets[0], x - digitX - (ch - 48) * width, y - digitY, 20);
         } else if (ch == 32) {
            x -= 2;
         } else if (ch == 45) {
            // The minus sign is the cell after the ten digits.
            graphics.drawImage(spriteSheets[0], x - digitX - 10 * width, y - digitY, 20);
         }

         x += width;
      }

   }

   /**
    * Draws one row of the table selected by subState (11 Vegas rows 0..9, otherwise standard rows
    * 10..19) at y 70 + 11 * row. Anchor 24 (TOP | RIGHT) right-aligns the rank at 48 and the score
    * at 109. The initials start at 59. Two icons show the stored draw setting and, for standard,
    * the timer.
    */
   void drawHighRow(int row) {
      int base;
      if (subState == 11) {
         base = 0;
      } else {
         base = 10;
      }

      int rowY = 11 + row * 11 + 59;
      if (newEntry == row) {
         frameGraphics.setClip(46, rowY - 1, 96, 11);
         frameGraphics.setColor(47, 96, 0);
         frameGraphics.fillRect(46, rowY - 1, 96, 11);
      }

      drawFont(frameGraphics, Integer.toString(row + 1), 48, rowY, 24, 0);
      drawFont(frameGraphics, highNames[row + base], 59, rowY, 20, 0);
      // The pending entry's letter cursor blinks: bit 1 of animStep, advanced on every call, hides
      // it for two calls and shows it for two.
      if (newEntry == row && (animStep++ & 2) == 2) {
         frameGraphics.setClip(45 + letterCursor * 7 + 14, rowY, 7, 9);
         frameGraphics.setColor(47, 96, 0);
         frameGraphics.fillRect(45 + letterCursor * 7 + 14, rowY, 7, 9);
      }

      drawFont(frameGraphics, Integer.toString(highScores[row + base]), 109, rowY, 24, 0);
      if ((highFlags[row + base] & 1) == 1) {
         frameGraphics.setClip(116, rowY, 10, 9);
         frameGraphics.drawImage(spriteSheets[0], -4, rowY - 18, 20);
      } else {
         frameGraphics.setClip(116, rowY, 10, 9);
         frameGraphics.drawImage(spriteSheets[0], -14, rowY - 18, 20);
      }

      if ((highFlags[row + base] & 4) == 4) {
         frameGraphics.setClip(131, rowY, 10, 9);
         frameGraphics.drawImage(spriteSheets[0], -9, rowY - 18, 20);
      } else if (subState != 11) {
         frameGraphics.setClip(131, rowY, 10, 9);
         frameGraphics.drawImage(spriteSheets[0], -19, rowY - 18, 20);
      }

   }

   /**
    * Turns the top card of column dstCol face up in five frames, 4 down to 0. Frame 4 finds the
    * card and its colour sheet. Frame 3 empties the cell while the flip frames draw. Frame 1
    * writes it back face up. Frame 0 adds 5 points under standard scoring.
    */
   void animateBackToStock() {
      switch(animStep) {
      case 0:
         if ((options & 8) == 0) {
            score += 5;
            setSideState((byte)0);
         }

         redraw();
         break;
      case 1:
         tableau[dstCol][slotRow][0] = 3;
         redrawPile = (byte)dstCol;
         redraw();
         redrawPile = -1;
         break;
      case 2:
         redraw();
         frameGraphics.setClip(3 + dstCol * 25, 35 + slotRow * 2, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], 3 + dstCol * 25 - 120, 35 + slotRow * 2 - 84, 20);
         break;
      case 3:
         tableau[dstCol][slotRow][0] = 0;
         redrawPile = (byte)dstCol;
         redraw();
         redrawPile = -1;
         frameGraphics.setClip(3 + dstCol * 25, 35 + slotRow * 2, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], 3 + dstCol * 25 - 100, 35 + slotRow * 2 - 84, 20);
         break;
      case 4:
         for(slotRow = 20; slotRow >= 0 && (tableau[dstCol][slotRow][0] & 1) == 0; --slotRow) {
         }

         heldFaceSet = (byte)((tableau[dstCol][slotRow][1] & 16) >> 4);
         frameGraphics.setClip(3 + dstCol * 25, 35 + slotRow * 2, 20, 28);
         frameGraphics.drawImage(cardSets[heldFaceSet], 3 + dstCol * 25 - 140, 35 + slotRow * 2 - 28, 20);
         break;
      default:
         break;
      }

      --animStep;
   }

   /**
    * Moves each particle by speed times elapsed time in 20.12 fixed point and advances its frame
    * every 200 ms over five frames. It draws particles inside the screen (x below 720896 = 176 <<
    * 12, y below 851968 = 208 << 12), lets those above the top keep falling, and respawns the
    * rest. A 24 px/s particle over 50 ms moves 98304 * 204 >> 12 = 4896, about 1.2 pixels.
    */
   void updateParticles() {
      long now = System.currentTimeMillis();
      // elapsed time in 20.12 fixed point seconds
      int elapsed = ((int)(now - lastFrameTime) << 12) / 1000;
      frameGraphics.setClip(0, 0, 176, 208);
      frameGraphics.drawImage(wasImage, 0, 0, 20);
      ++blinkTimer;
      if ((blinkTimer >> 3 & 1) == 1) {
         frameGraphics.setClip(65, 87, 60, 39);
         frameGraphics.drawImage(jackImage, 65, 55, 20);
      }

      int n = 40;

      while(--n >= 0) {
         particleData[n][0] += particleData[n][2] * elapsed >> 12;
         particleData[n][1] += particleData[n][3] * elapsed >> 12;
         int[] particle = particleData[n];
         // The frame timer uses the raw millisecond gap, while positions use the fixed-point value
         // computed above.
         particle[5] = (int)(particle[5] + (now - lastFrameTime));
         if (particleData[n][5] >= particleData[n][6]) {
            if (++particleData[n][4] >= 5) {
               particleData[n][4] = 0;
            }

            particleData[n][5] -= particleData[n][6];
         }

         if (particleData[n][1] > 0 && particleData[n][1] < 851968 && particleData[n][0] > 0 && particleData[n][0] < 720896) {
            int px = particleData[n][0] >> 12;
            int py = particleData[n][1] >> 12;
            if (particleData[n][8] == 0) {
               frameGraphics.setClip(px, py, 4, 4);
               frameGraphics.drawImage(spriteSheets[0], px - 93 - particleData[n][7] * 20 - particleData[n][4] * 4, py - 78, 20);
               continue;
            }

            if (particleData[n][8] == 1) {
               frameGraphics.setClip(px, py, 7, 7);
               frameGraphics.drawImage(spriteSheets[0], px - 0 - particleData[n][7] * 35 - particleData[n][4] * 7, py - 85, 20);
            }
            continue;
         }

         if (particleData[n][1] < 0) {
            continue;
         }

         resetParticle(n);
      }

      lastFrameTime = now;
   }

   /**
    * Spawns a particle at a random x in -175..175 pixels and y 0..24 pixels above the top. Its
    * sideways speed is a multiple of 4 in -16..16 px/s and its falling speed 18..42 px/s. About
    * 60% become large particles moving 1.5 times faster. Ones spawned off the left edge fall in
    * and are respawned once they reach y 0.
    */
   void resetParticle(int index) {
      particleData[index][0] = rng.nextInt() % 176 << 12;
      particleData[index][1] = -(Math.abs(rng.nextInt()) % 25) << 12;
      particleData[index][2] = rng.nextInt() % 5 * 4 << 12;
      particleData[index][3] = (Math.abs(rng.nextInt()) % 5 + 3) * 6 << 12;
      if (particleData[index][3] < 0) {
         particleData[index][3] = -particleData[index][3];
      }

      particleData[index][4] = Math.abs(rng.nextInt()) % 5;
      particleData[index][5] = 0;
      particleData[index][6] = 200;
      particleData[index][7] = Math.abs(rng.nextInt()) % 3;
      if (Math.abs(rng.nextInt()) % 100 < 40) {
         particleData[index][8] = 0;
      } else {
         particleData[index][8] = 1;
         particleData[index][2] = particleData[index][2] * 3 / 2;
         particleData[index][3] = particleData[index][3] * 3 / 2;
      }

   }

   /**
    * Advances the menu sparkles by real time, capped at 200 ms per call so a long pause does not
    * skip frames. Each waits its delay, plays three frames of 100 ms and then restarts its wait.
    */
   void animateSparkles() {
      long now = System.currentTimeMillis();
      int elapsed = (int)(now - lastFrameTime);
      if (elapsed > 200) {
         elapsed = 200;
      }

      int n = sparkles.length;

      while(--n >= 0) {
         int[] sparkle = sparkles[n];
         sparkle[5] += elapsed;
         if (sparkle[5] > sparkle[6]) {
            sparkle[3] += elapsed;
            if (sparkle[3] > sparkle[4]) {
               sparkle[3] = 0;
               ++sparkle[2];
               if (sparkle[2] > 2) {
                  sparkle[2] = 0;
                  sparkle[5] = 0;
               }
            }

            frameGraphics.setClip(sparkle[0], sparkle[1], 9, 9);
            frameGraphics.drawImage(spriteSheets[0], sparkle[0] - 86 - sparkle[2] * 9, sparkle[1] - 39, 20);
         }
      }

      lastFrameTime = now;
   }

   /**
    * Reads up to seven effects from one resource. Each entry is a two-byte length, low byte first
    * and read unsigned, followed by that many bytes, and is passed to Sound with format code 1.
    * Header bytes 0x2C and 0x01 give 44 + 256 = 300 bytes. A failing entry is printed and the loop
    * moves on; a read of zero or fewer header bytes ends it.
    */
   public void loadSounds() {
      byte[] header = new byte[]{0, 0};
      sounds = new Sound[7];
      InputStream in = this.getClass().getResourceAsStream("/music.dat");

      for(int n = 0; n < 7; ++n) {
         try {
            if (in.read(header) <= 0) {
               break;
            }

            int low = header[0];
            if (low < 0) {
               low += 256;
            }

            byte[] data = new byte[low + header[1] * 256];
            in.read(data);
            sounds[n] = new Sound(data, 1);
         } catch (Exception e) {
            System.out.println(" load sound failed" + n);
         }
      }

      try {
         in.close();
      } catch (Exception e) {
      }
   }

   public void playSound(byte id) {
      // A sound is skipped while its state is 0 or 3 (Sound.SOUND_PLAYING,
      // Sound.SOUND_UNINITIALIZED), so an effect is not restarted mid-play. Otherwise play(1)
      // plays it once.
      if (sounds[id].getState() != 0 && sounds[id].getState() != 3) {
         sounds[id].play(1);
      }

   }
}
