// Stand-in for the Nokia UI API of the phone (com.nokia.mid.ui.FullCanvas), which no registry serves:
// a Canvas that takes the whole screen, done here by MIDP 2.0's full-screen mode.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
   protected FullCanvas() {
      setFullScreenMode(true);
   }
}
