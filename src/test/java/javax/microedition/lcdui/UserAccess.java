package javax.microedition.lcdui;

import java.util.Vector;

/** Reads what the emulator shows a user: the commands of a screen and who listens to them. */
public class UserAccess {
    public static Vector commands(Displayable screen) {
        return screen.getCommands();
    }

    public static CommandListener listener(Displayable screen) {
        return screen.getCommandListener();
    }
}
