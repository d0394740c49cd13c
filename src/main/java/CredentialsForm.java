/*
 * Collects a name and a numeric phone for the tracker list and reports the result back to it. OK
 * calls submitCredentials in mode 0 or resubmitCredentials in mode 1, and Cancel calls
 * cancelCredentials. The caller sets the mode with setMode and then calls show. The item listener
 * offers the OK command only while both fields hold text.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Name and phone entry for an object; mode picks the title and whether OK submits or resubmits.
 */
public class CredentialsForm extends Form implements CommandListener,
		ItemStateListener {
	public JMNApp app;
	public Command okCommand;
	public Command cancelCommand;
	public TextField nameField;
	public TextField phoneField;
	public MapCanvas mapCanvas;

	// selects the title and which action the OK command triggers
	public byte mode = 0;

	/**
	 * The title set here is the mode 0 one, and OK is not added, so a fresh form offers only
	 * Cancel until both fields are filled.
	 */
	public CredentialsForm(JMNApp app, MapCanvas mapCanvas) {
		super("");
		this.app = app;
		this.mapCanvas = mapCanvas;

		setTitle(app.strings.entries[37]);

		okCommand = new Command(app.strings.entries[4], Command.OK, 0);
		cancelCommand = new Command(app.strings.entries[43], Command.CANCEL, 1);

		nameField = new TextField(app.strings.entries[27], "", 20,
				TextField.ANY);
		phoneField = new TextField(app.strings.entries[31], "", 20,
				TextField.NUMERIC);

		append(nameField);
		append(phoneField);

		addCommand(cancelCommand);
		setItemStateListener(this);
		setCommandListener(this);
	}

	public void commandAction(Command command, Displayable screen) {
		if (command == okCommand) {
			// A lone minus, which the numeric field lets through, is no phone number: the form
			// stays shown.
			try {
				Long.parseLong(phoneField.getString());
			} catch (NumberFormatException e) {
				return;
			}
			// Any other mode value makes OK do nothing and leaves the form shown.
			if (mode == 0)
				mapCanvas.trackerList.submitCredentials();
			else if (mode == 1)
				mapCanvas.trackerList.resubmitCredentials();
		} else if (command == cancelCommand) {
			mapCanvas.trackerList.cancelCredentials();
		}
	}

	/**
	 * Adding a command already on the screen has no effect, so repeated edits keep a single OK.
	 * Clearing either field removes it, even in mode 1.
	 */
	public void itemStateChanged(Item item) {
		if ((nameField.getString().length() > 0)
				&& (phoneField.getString().length() > 0))
			this.addCommand(okCommand);
		else
			this.removeCommand(okCommand);

	}
	
	public void setMode(byte newMode) {
		mode = newMode;
		
		if (mode == 0) {
			this.setTitle(app.strings.entries[37]);
			this.removeCommand(okCommand);
		}
		else if (mode == 1) {
			this.setTitle(app.strings.entries[38]);
			this.addCommand(okCommand);
		}
	}

	/**
	 * Mode 1 keeps whatever text the fields already hold.
	 */
	public void show() {
		if (mode == 0) {
			nameField.setString(app.strings.entries[34]);
			phoneField.setString(app.strings.entries[34]);
		}
		
		Display.getDisplay(app).setCurrent(this);
	}
}
