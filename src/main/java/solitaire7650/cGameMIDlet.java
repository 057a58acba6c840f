/*
 * Runs a card game's MIDlet lifecycle and keeps its data in the device record store. startApp
 * builds the GameCanvas, hands it this MIDlet and starts a timer that asks for a repaint every 5
 * ms; later calls only show that canvas again. Game and score data live in GameCanvas's static
 * fields: saveState and loadState move them through the 412-byte stateData buffer (record 1) and
 * the 120-byte scoreData buffer (record 2) of the store that initStorage opens, so initStorage
 * must run before either of them. destroyApp saves a marked game, writes a separate Settings
 * record and stops the timer. updateClock and cycleLetter change the clock, the score and the
 * high-score initials in place.
 */
package solitaire7650;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class cGameMIDlet extends MIDlet
{
    // the game canvas
    private GameCanvas gameCanvas = null;
    // MIDlet display
    private Display display = null;
    // main timer
    private Timer timer = null;
    /**
     * A single repeating task that only calls gameCanvas.repaint(); java.util.Timer runs it on its
     * own background thread, not the UI thread.
     */
    private TimerTask timerTask = null;
    // the record store (for save data)
    private static RecordStore recordStore = null;

    // buffer for game data
    public static byte stateData[];
    // buffer for score data
    private static byte scoreData[];
    public static int value;
    // time values
    private static long lastTime = 0, lastTickTime = 0;
    public static long signature = 537071624;
    /**
     * Scratch buffer for cycleLetter. It is never allocated in this class, so it must already hold
     * at least three chars before cycleLetter is called.
     */
    public static char[] letterBuffer;
    // days left in a time-limited version (read and cleared by GameCanvas on screen 26)
    public static int daysLeft;


    /***************************************************************************
    *   public void startApp()
    *
    *   Start MIDlet
    *   called when the MIDlet is started (or resumed) by the MIDP implementation.
    ***************************************************************************/
    public void startApp()
    {
		// if the game canvas is already loaded just refresh it
        if(gameCanvas != null)
        {
            // A canvas already exists when the MIDlet is resumed after a pause, so it is only
            // shown again and the timer from the first start is kept.
            display.setCurrent(gameCanvas);
			return;
		};

        // retrieve current display
        display = Display.getDisplay(this);

        // create and set current GameCanvas
        gameCanvas = new GameCanvas();
        // The canvas is made current before init and setScreen run, so it is already the displayed
        // screen when its first frame is painted below.
        display.setCurrent(gameCanvas);

        // give the game canvas a reference to this MIDlet
        gameCanvas.init(this);

        // set the initial canvas mode
        gameCanvas.setScreen((byte)1);

        // repaint canvas
        gameCanvas.repaint();
        // serviceRepaints blocks until the pending repaint has been painted, so the first screen
        // is drawn before the timer starts.
        gameCanvas.serviceRepaints();

		// create the timer and set the delay
        timer = new Timer();
        timerTask = new TimerTask()
        {
            public void run()
            {
                gameCanvas.repaint();
            }
        };
        // Delay 0 and period 5 ms: the first repaint is requested at once and then about every 5
        // ms. repaint only queues a paint, so requests that arrive faster than frames are drawn
        // can be merged.
        timer.schedule(timerTask, 0, 5);
    }

	/***************************************************************************
	*   protected void pauseApp()
    *
	*   Pause MIDlet
	*   Called when the MIDlet is paused by the MIDP implementation.
	***************************************************************************/
	protected void pauseApp()
    {
		// Only reports the paused state. The timer and canvas are left as they are, so startApp
		// can show them again.
		notifyPaused();
	}

	/***************************************************************************
	*   protected void destroyApp(boolean cond)
    *
	*   Destroy MIDlet
	*   Called when the MIDlet is about to be destroyed by the MIDP implementation.
	***************************************************************************/
    protected void destroyApp(boolean cond)
    {
        // Only the game record (bit 1) is rewritten on exit, and only when a game is marked as
        // saved. High scores are not written here.
        if(GameCanvas.hasSave)
            saveState((byte)1);

		// close the record store
        try
        {
            // Any failure while closing is swallowed, including the case where initStorage never
            // opened the store, so the steps below still run.
            recordStore.closeRecordStore();
        }
        catch(Exception e)
        {
        }

        // open settings record store
        try
        {
            // Opened with create set to false, so the Settings store and its record 1 must already
            // exist. A RecordStoreException from opening or writing skips the whole settings save
            // and only prints the message.
            RecordStore tmpStore = RecordStore.openRecordStore("Settings", false);
            if(tmpStore != null)
            {
                // store current settings
                byte tmpData[] = new byte[42];
                // Each int field is cast to byte, which keeps only its low 8 bits. Bytes 0 to 27
                // each hold one value in this fixed order, and whatever reads the record back must
                // use the same order.
                tmpData[0] = (byte)GameCanvas.drawMode;
                tmpData[1] = (byte)GameCanvas.initials[0];
                tmpData[2] = (byte)GameCanvas.initials[1];
                tmpData[3] = (byte)GameCanvas.initials[2];
                tmpData[4] = (GameCanvas.hasSave ? (byte)1 : (byte)0);
                tmpData[5] = (byte)GameCanvas.wasteShown;
                tmpData[6] = GameCanvas.handSize;
                tmpData[7] = GameCanvas.recycleFlag;
                tmpData[8] = GameCanvas.drawFlag;
                tmpData[9] = GameCanvas.srcPile;
                tmpData[10] = GameCanvas.dstPile;
                tmpData[11] = (byte)GameCanvas.hintX;
                tmpData[12] = (byte)GameCanvas.hintY;
                tmpData[13] = (byte)GameCanvas.ghostX;
                tmpData[14] = (byte)GameCanvas.ghostY;
                tmpData[15] = GameCanvas.slotRow;
                tmpData[16] = (byte)GameCanvas.cardX;
                tmpData[17] = (byte)GameCanvas.cardY;
                tmpData[18] = (byte)GameCanvas.handOffX;
                tmpData[19] = (byte)GameCanvas.handOffY;
                tmpData[20] = (byte)GameCanvas.moveStartX;
                tmpData[21] = (byte)GameCanvas.moveStartY;
                tmpData[22] = (byte)GameCanvas.moveTargetX;
                tmpData[23] = (byte)GameCanvas.moveTargetY;
                tmpData[24] = GameCanvas.lastSrc;
                tmpData[25] = GameCanvas.wasteCount;
                tmpData[26] = GameCanvas.stockState;
                tmpData[27] = (byte)GameCanvas.scrollOffset;
                // The hand array starts at byte 28, which leaves room for 14 bytes in the 42-byte
                // record.
                System.arraycopy(GameCanvas.hand, 0, tmpData, 28, GameCanvas.hand.length);
                tmpStore.setRecord(1, tmpData, 0, tmpData.length);
                tmpStore.closeRecordStore();
            }
        }
        catch(RecordStoreException rse)
        {
            System.out.println(rse.getMessage());
        }

		// destroy game data
        shutdown();

		// shutdown runs first, so the timer is stopped before the platform is told that the MIDlet
		// has finished.
		notifyDestroyed();
	}

	/***************************************************************************
	*   private void shutdown()
	*
	*   Clean up game data
	***************************************************************************/
	private void shutdown()
	{
		display.setCurrent(null);
		// The timer is cancelled before gameCanvas is nulled, because the repaint task reads that
		// field on each run.
		timer.cancel();
		timer = null;
		gameCanvas = null;
	}

	/***************************************************************************
	*   public void initStorage()
	*
	*   Initialize record storage and game settings
	***************************************************************************/
	public void initStorage()
	{
        // Both buffers are allocated fresh on every call. 412 = 7 header bytes + 7*18*2 tableau +
        // 4*13*2 foundation + 24*2 stock + 1 saved-game flag; 120 = 20 score slots of 6 bytes
        // each.
        stateData = new byte[412];
        scoreData = new byte[120];

        // If the store already holds records, nothing is read here. loadState must be called to
        // fill the buffers and GameCanvas fields from them.
        try
        {
            // open or create record store
            recordStore = RecordStore.openRecordStore("Solitaire.sav", true);

            // if no records were found, create them
            if(recordStore.getNumRecords() == 0)
            {
                // create blank game data record
                recordStore.addRecord(stateData, 0, stateData.length);
                // A new store gives its first added record ID 1 and the next one ID 2. That is why
                // the setRecord calls below use 1 for game data and 2 for scores.
                int i;
                for(i = 0; i < stateData.length; i++)
                    stateData[i] = 0;
                // set default options
                stateData[0] = 0x38;
                // update game data
                recordStore.setRecord(1, stateData, 0, stateData.length);
                // no game data saved
                GameCanvas.hasSave = false;

                // create blank score data
                recordStore.addRecord(scoreData, 0, scoreData.length);
                // Each 6-byte slot holds the score's low two digits, its high two digits, three
                // initial bytes and one flag byte. Slots 0 to 9 and 10 to 19 get different default
                // flags, and every slot starts at score 0 with initials AAA.
                for(i = 0; i < 20; i++)
                {
                    scoreData[(i * 6)] = 0;
                    scoreData[(i * 6) + 1] = 0;

                    GameCanvas.highNames[i] = "AAA";
                    // getBytes uses the platform default encoding. For "AAA" each letter is one
                    // byte, so indexes 0 to 2 exist.
                    byte[] tmpChars = GameCanvas.highNames[i].getBytes();
                    scoreData[(i * 6) + 2] = tmpChars[0];
                    scoreData[(i * 6) + 3] = tmpChars[1];
                    scoreData[(i * 6) + 4] = tmpChars[2];
                    if(i < 10)
                        scoreData[(i * 6) + 5] = 0x08;
                    else
                        scoreData[(i * 6) + 5] = 0x07;
                }
                // update persistent data (high scores)
                recordStore.setRecord(2, scoreData, 0, scoreData.length);
                // firstRun is set to 1 only in this empty-store branch; an existing store leaves
                // it untouched.
                GameCanvas.firstRun = 1;
            }
        } // end try
        catch(Exception e)
        {
    		// Errors are only printed, and the method returns normally either way; a failure in
    		// openRecordStore leaves recordStore null.
    		System.out.println("mGameCanvas Init: " + e.getMessage());
        }
    } // end void initStorage()

    /***************************************************************************
    *   public void saveState()
    *
    *   Save application state to RMS
    ***************************************************************************/
    public void saveState(byte _data)
    {
        // _data is a bit mask: bit 1 writes the game record and bit 2 the high-score record, so a
        // value of 3 writes both.
        if((_data & 1) != 0)
        {
            stateData[0] = GameCanvas.options;
            // Scores are stored as two base-100 digits plus a sign byte, so only magnitudes up to
            // 9999 survive. For example, -1234 becomes 34, 12 and -1, and loadState rebuilds it as
            // (34 + 12*100) * -1.
            stateData[1] = (byte)(java.lang.Math.abs(GameCanvas.score) % 100);
            stateData[2] = (byte)((java.lang.Math.abs(GameCanvas.score) - (java.lang.Math.abs(GameCanvas.score) % 100)) / 100 % 100);
            if(GameCanvas.score < 0)
                stateData[3] = -1;
            else
                stateData[3] = 1;
            // Seconds use the same two-digit split. updateClock keeps them at 999 or less, so 999
            // is stored as 99 and 9.
            stateData[4] = (byte)(GameCanvas.elapsedSeconds % 100);
            stateData[5] = (byte)((GameCanvas.elapsedSeconds - (GameCanvas.elapsedSeconds % 100)) / 100 % 100);
            stateData[6] = GameCanvas.deckTurns;

            // save tableau pile card data
            int pos = 7;
            // Positions are fixed: the tableau (7 piles of 18 cards) starts at byte 7, the
            // foundations (4 of 13) at byte 259, the stock (24 cards) at byte 363, and the
            // saved-game flag sits at byte 411. For each card, element [1] is written before [0].
            // loadState reads in the same order, so both sets of loops must change together.
            for(int i = 0; i < 7; i++)
                for(int j = 0; j < 18; j++)
                {
                    stateData[pos++] = GameCanvas.tableau[i][j][1];
                    stateData[pos++] = GameCanvas.tableau[i][j][0];
                }

            // save foundation pile card data
            for(int i = 0; i < 4; i++)
                for(int j = 0; j < 13; j++)
                {
                    stateData[pos++] = GameCanvas.foundation[i][j][1];
                    stateData[pos++] = GameCanvas.foundation[i][j][0];
                }

            // save stock pile card data
            for(int i = 0; i < 24; i++)
            {
                stateData[pos++] = GameCanvas.stock[i][1];
                stateData[pos++] = GameCanvas.stock[i][0];
            }

            // save saved game flag
            stateData[pos] = (GameCanvas.hasSave ? (byte)1 : (byte)0);

            // update persistent data
            try
            {
                // Only record 1 is rewritten here. If the write fails, the error is printed and
                // stateData still holds the new bytes.
                recordStore.setRecord(1, stateData, 0, stateData.length);
            }
            catch(Exception e)
            {
                System.out.println("saveState: " + e.getMessage());
            }
        }

        if((_data & 2) != 0)
        {
            // store high scores
            for(int i = 0; i < 20; i++)
            {
                // High scores use the same base-100 split but have no sign byte, so a negative
                // score would reload as its absolute value.
                scoreData[(i * 6)] = (byte)(java.lang.Math.abs(GameCanvas.highScores[i]) % 100);
                scoreData[(i * 6) + 1] = (byte)((java.lang.Math.abs(GameCanvas.highScores[i]) - (java.lang.Math.abs(GameCanvas.highScores[i]) % 100)) / 100 % 100);
                // Each name must give at least three bytes from getBytes, because the first three
                // are indexed below.
                byte[] tmpChars = GameCanvas.highNames[i].getBytes();
                scoreData[(i * 6) + 2] = tmpChars[0];
                scoreData[(i * 6) + 3] = tmpChars[1];
                scoreData[(i * 6) + 4] = tmpChars[2];
                scoreData[(i * 6) + 5] = GameCanvas.highFlags[i];
            }
            // update persistent data
            try
            {
                recordStore.setRecord(2, scoreData, 0, scoreData.length);
            }
            catch(Exception e)
            {
                System.out.println("saveState: " + e.getMessage());
            }
        }
    } // end void saveState()

    /***************************************************************************
    *   public void loadState()
    *
    *   Load application state from RMS
    ***************************************************************************/
    public void loadState(byte _data)
    {
        // If getRecord fails, the exception is swallowed and the earlier contents of stateData are
        // decoded instead.
        if((_data & 1) != 0)
        {
            try
            {
                // retrieve persistent data
                stateData = recordStore.getRecord(1);
            }
            catch(Exception e)
            {
            }
            GameCanvas.options = stateData[0];
            // saveState writes the sign byte as -1 or 1. A record that initStorage only
            // zero-filled has sign 0 here, so the score decodes as 0.
            GameCanvas.score = (stateData[1] + (stateData[2] * 100)) * stateData[3];
            // Bytes are signed, but saveState writes only 0 to 99 into each of these, so the sum
            // falls between 0 and 9999.
            GameCanvas.elapsedSeconds = stateData[4] + (stateData[5] * 100);
            GameCanvas.deckTurns = stateData[6];

            // retrieve tableau card data
            int pos = 7;
            // Reads the same fixed layout that saveState writes, starting again at byte 7 and
            // keeping the [1]-then-[0] order for each card.
            for(int i = 0; i < 7; i++)
                for(int j = 0; j < 18; j++)
                {
                    GameCanvas.tableau[i][j][1] = stateData[pos++];
                    GameCanvas.tableau[i][j][0] = stateData[pos++];
                }

            // retrieve foundation card data
            for(int i = 0; i < 4; i++)
                for(int j = 0; j < 13; j++)
                {
                    GameCanvas.foundation[i][j][1] = stateData[pos++];
                    GameCanvas.foundation[i][j][0] = stateData[pos++];
                }

            // retrieve stock pile card data
            for(int i = 0; i < 24; i++)
            {
                GameCanvas.stock[i][1] = stateData[pos++];
                GameCanvas.stock[i][0] = stateData[pos++];
            }

            // retrieve saved game flag
            GameCanvas.hasSave = stateData[pos] == 1;
        }

        if((_data & 2) != 0)
        {
            try
            {
                // retrieve persistent data
                scoreData = recordStore.getRecord(2);
            }
            catch(Exception e)
            {
            }
            // retrieve high scores
            for(int i = 0; i < 20; i++)
            {
                // Each score is rebuilt as low + high*100, which is never negative for data
                // written by saveState.
                GameCanvas.highScores[i] = scoreData[(i * 6)] + (scoreData[(i * 6) + 1] * 100);
                // The three initial bytes are decoded with the platform default encoding.
                GameCanvas.highNames[i] = new String(scoreData, (i * 6) + 2, 3);
                GameCanvas.highFlags[i] = scoreData[(i * 6) + 5];
            }
        }

        return;
    } // end void loadState()

    /***************************************************************************
    *   public void updateClock()
    *
    *   Update on-screen timer and ticker score
    ***************************************************************************/
    public void updateClock()
    {
        // if the timer is active
        if(GameCanvas.elapsedSeconds >= 0)
        {
            // A negative elapsedSeconds stops the clock. Each call compares the wall clock with
            // the last tick; lastTickTime starts at 0, so the first call made while the clock runs
            // ticks at once.
            lastTime = System.currentTimeMillis();
            // 1 second has elapsed
            if(lastTime > (lastTickTime + 1000))
            {
                // Seconds wrap from 999 back to 0. Since 0 is a multiple of 10, the wrap also
                // costs points.
                if(++GameCanvas.elapsedSeconds > 999)
                    GameCanvas.elapsedSeconds = 0;
                // Every tenth second costs 2 points, with the score floored at 0. For example, a
                // score of 1 at second 30 becomes 0.
                if(GameCanvas.elapsedSeconds % 10 == 0)
                {
                    GameCanvas.score -= 2;
                    if(GameCanvas.score < 0)
                        GameCanvas.score = 0;
                    // scoreDirty and timerDirty are set to 1 to mark the changed values; this
                    // method never clears them.
                    GameCanvas.scoreDirty = 1;
                }
                GameCanvas.timerDirty = 1;
                // lastTickTime takes the time of this call, not lastTickTime + 1000. Ticks are
                // therefore just over a second apart at least, and late ticks are not made up.
                lastTickTime = lastTime;
            }
        }
    } // end void updateClock()

    /***************************************************************************
    *   public void cycleLetter()
    *
    *   Cycle high score name letters
    ***************************************************************************/
    public void cycleLetter(int key)
    {
        // modifier selects which half of the score table is used
        int modifier = (((GameCanvas.options & 8) != 0) ? 0 : 10);
        // extract the currently highlighted player initials
        GameCanvas.highNames[GameCanvas.newEntry + modifier].getChars(0, 3, letterBuffer, 0);

        // cycle the currently selected letter
        switch(key)
        {
            // The modifier is 0 when options bit 8 is set and 10 otherwise, which picks slots 0-9
            // or 10-19; letterCursor must be 0 to 2. Keys 2 to 9 follow the phone keypad letters:
            // each press moves to the next letter in that key's group and wraps back to the first.
            // A letter from any other group also jumps to the first, so 'X' under key 2 becomes
            // 'A'. Any other key leaves the letter unchanged, but the name is still rebuilt.
            case Canvas.KEY_NUM2:
                if(letterBuffer[GameCanvas.letterCursor] == 'A')
                    letterBuffer[GameCanvas.letterCursor] = 'B';
                else if(letterBuffer[GameCanvas.letterCursor] == 'B')
                    letterBuffer[GameCanvas.letterCursor] = 'C';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'A';
                break;
            case Canvas.KEY_NUM3:
                if(letterBuffer[GameCanvas.letterCursor] == 'D')
                    letterBuffer[GameCanvas.letterCursor] = 'E';
                else if(letterBuffer[GameCanvas.letterCursor] == 'E')
                    letterBuffer[GameCanvas.letterCursor] = 'F';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'D';
                break;
            case Canvas.KEY_NUM4:
                if(letterBuffer[GameCanvas.letterCursor] == 'G')
                    letterBuffer[GameCanvas.letterCursor] = 'H';
                else if(letterBuffer[GameCanvas.letterCursor] == 'H')
                    letterBuffer[GameCanvas.letterCursor] = 'I';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'G';
                break;
            case Canvas.KEY_NUM5:
                if(letterBuffer[GameCanvas.letterCursor] == 'J')
                    letterBuffer[GameCanvas.letterCursor] = 'K';
                else if(letterBuffer[GameCanvas.letterCursor] == 'K')
                    letterBuffer[GameCanvas.letterCursor] = 'L';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'J';
                break;
            case Canvas.KEY_NUM6:
                if(letterBuffer[GameCanvas.letterCursor] == 'M')
                    letterBuffer[GameCanvas.letterCursor] = 'N';
                else if(letterBuffer[GameCanvas.letterCursor] == 'N')
                    letterBuffer[GameCanvas.letterCursor] = 'O';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'M';
                break;
            case Canvas.KEY_NUM7:
                if(letterBuffer[GameCanvas.letterCursor] == 'P')
                    letterBuffer[GameCanvas.letterCursor] = 'Q';
                else if(letterBuffer[GameCanvas.letterCursor] == 'Q')
                    letterBuffer[GameCanvas.letterCursor] = 'R';
                else if(letterBuffer[GameCanvas.letterCursor] == 'R')
                    letterBuffer[GameCanvas.letterCursor] = 'S';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'P';
                break;
            case Canvas.KEY_NUM8:
                if(letterBuffer[GameCanvas.letterCursor] == 'T')
                    letterBuffer[GameCanvas.letterCursor] = 'U';
                else if(letterBuffer[GameCanvas.letterCursor] == 'U')
                    letterBuffer[GameCanvas.letterCursor] = 'V';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'T';
                break;
            // W, X, Y and Z form a four-step cycle, like P to S under key 7, so Z under key 9 goes
            // back to W.
            case Canvas.KEY_NUM9:
                if(letterBuffer[GameCanvas.letterCursor] == 'W')
                    letterBuffer[GameCanvas.letterCursor] = 'X';
                else if(letterBuffer[GameCanvas.letterCursor] == 'X')
                    letterBuffer[GameCanvas.letterCursor] = 'Y';
                else if(letterBuffer[GameCanvas.letterCursor] == 'Y')
                    letterBuffer[GameCanvas.letterCursor] = 'Z';
                else
                    letterBuffer[GameCanvas.letterCursor] = 'W';
                break;
        } // end switch()

        // rewrite the current score slot's name
        GameCanvas.highNames[GameCanvas.newEntry + modifier] = new String(letterBuffer);
    } // end void cycleLetter()

} // end class cGameMIDlet
