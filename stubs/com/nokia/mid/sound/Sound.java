// Stand-in for the Nokia UI API of the phone (com.nokia.mid.sound.Sound), which no registry serves.
// It is the phone's speaker: a built sound reports the stopped state and plays nothing here.
package com.nokia.mid.sound;

public class Sound {
   public Sound(byte[] data, int type) {
   }

   // stopped: GameCanvas.playSound plays a sound whose state is neither 0 nor 3
   public int getState() {
      return 1;
   }

   public void play(int loops) {
   }
}
