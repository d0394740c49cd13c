/*
 * One Form object serves every message and yes/no dialog. The constructor makes the three commands
 * once, and configure refills and relabels the same instance for each use, as TrackerList does
 * with the map's alertBox. show puts the form on screen. commandAction then either returns to next
 * or, for the yes command, carries out the mode's action through the app's MapCanvas and its
 * TrackerList. In modes 6, 7 and 8 itemIndex must hold the object index before the user answers,
 * because the yes branch reads it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * Message and confirmation screen. Modes 0 and 2 show the text with "Назад"; mode 3 is empty;
 * mode 5 confirms the exit, 6 and 7 the tracking cost, 8 the delete of object itemIndex.
 */
public class DialogForm extends Form implements CommandListener {
    public JMNApp app;
    public Displayable next;
    public int mode;
    /**
     * The object index that the yes branch of modes 6, 7 and 8 acts on; it stays -1 until a caller
     * sets it.
     */
    public int itemIndex = -1;
    public Command backCommand;
    public Command yesCommand;
    public Command noCommand;

    public DialogForm(JMNApp app, Displayable next, String title, String text, int mode) {
        super(title);
        this.app = app;
        // The commands are built only here. configure just removes and adds them, so these same
        // objects stay valid for the identity test in commandAction.
        backCommand = new Command(app.strings.entries[43], Command.BACK, 1);
        yesCommand = new Command(app.strings.entries[40], Command.OK, 1);
        noCommand = new Command(app.strings.entries[41], Command.CANCEL, 2);
        setCommandListener(this);
        configure(next, title, text, mode);
    }

    public void configure(Displayable next, String title, String text, int mode) {
        this.next = next;
        this.mode = mode;
        setTitle(title);
        // Clears all items and all three commands first, so a form reused from an earlier mode
        // keeps no stale text or command. In LCDUI, removing a command that is not present is
        // ignored.
        deleteAll();
        removeCommand(backCommand);
        removeCommand(yesCommand);
        removeCommand(noCommand);
        // Mode 3 stops here, leaving only a title, with no text and no commands.
        if (mode == 3) {
            return;
        }
        append(text);
        // Modes 0 and 2 are plain messages. Every other mode, 5 to 8 included, gets the yes and no
        // commands.
        if (mode == 0 || mode == 2) {
            addCommand(backCommand);
        } else {
            addCommand(yesCommand);
            addCommand(noCommand);
        }
    }

    public void show() {
        Display.getDisplay(app).setCurrent(this);
    }

    public void commandAction(Command command, Displayable screen) {
        MapCanvas map = app.mapCanvas;
        // Back and no both come here in every mode and simply show next.
        if (command != yesCommand) {
            Display.getDisplay(app).setCurrent(next);
        } else if (mode == 5) {
            // The SMS registration is dropped unless keepRegistration is set, and this happens
            // before destroyApp and notifyDestroyed end the MIDlet.
            if (!map.keepRegistration) {
                map.smsMessenger.unregister();
            }
            app.destroyApp(false);
            app.notifyDestroyed();
        } else if (mode == 8) {
            map.trackerList.deleteItem(itemIndex);
            map.trackerList.refreshList();
        } else {
            // Modes 6 and 7 toggle the flag and send the SMS, then make the object the map's
            // current one and show the map.
            if (mode == 6) {
                map.trackerList.toggleTrack(itemIndex);
            } else {
                map.trackerList.toggleWatch(itemIndex);
            }
            map.trackerList.current = itemIndex;
            Display.getDisplay(app).setCurrent(map);
        }
    }
}
