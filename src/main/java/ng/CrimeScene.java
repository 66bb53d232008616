/*
 * MIDlet entry point: the first start caches the Display and runs one GameController on its own
 * thread, and later starts reuse both.
 */
package ng;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameController;

public class CrimeScene extends MIDlet {
  private static GameController engine;
  public static Display display;

  public void startApp() {
    try {
      if (display == null) {
        display = Display.getDisplay(this);
      }
      if (engine == null) {
        engine = new GameController(this);
        new Thread(engine).start();
      }
    } catch (Throwable ex) {
      // Any failure during startup ends the MIDlet.
      shutdown();
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    if (engine != null) {
      engine.stopSound();
    }
  }

  public void shutdown() {
    destroyApp(true);
    notifyDestroyed();
    // Clearing engine lets a later startApp build a new controller.
    engine = null;
  }
}
