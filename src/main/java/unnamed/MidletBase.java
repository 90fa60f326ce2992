package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Base class of the game's MIDlet. Starting the app shows the main menu.
 */
public abstract class MidletBase extends MIDlet {

    public abstract void showMainMenu();

    protected void startApp() {
        showMainMenu();
    }
}
