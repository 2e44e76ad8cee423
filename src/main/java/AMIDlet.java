/*
 * Starts the game. The constructor builds the GameCanvas. The first startApp shows it and starts
 * its thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class AMIDlet extends MIDlet {
  GameCanvas game;

  public AMIDlet() {
    this.game = new GameCanvas(this);
  }

  public void startApp() {
    Display display = Display.getDisplay(this);
    Displayable currentDisplay = display.getCurrent();
    // No current screen means a first start; a resume re-shows the saved screen instead.
    if (currentDisplay == null) {
      display.setCurrent(game);
      game.gameThread.start();
    } else {
      display.setCurrent(currentDisplay);
    }
  }

  public void pauseApp() { }
  public void destroyApp(boolean b) { }
}
