/*
 * Settings screen for the map canvas. It copies the canvas's boolean options, numeric tracker
 * fields, time zone, keypad layout and color scheme into form items, writes edits back on save,
 * and stores them as one record in a record store. Save runs applyFields and then saveSettings,
 * while Cancel reloads the items from the canvas; both then flag the canvas for a rebuild and show
 * it. loadSettings reads the record back into the canvas and refreshes the items, so it must be
 * called after construction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SettingsForm extends Form implements CommandListener {
	public JMNApp app;
	public Command saveCommand;
	public Command cancelCommand;
	/**
	 * Both saveSettings and loadSettings use this name, so changing it means a previously saved
	 * record is no longer found.
	 */
	public String recordName = "gl_opt";

	public ChoiceGroup optionsGroup;
	public ChoiceGroup colorGroup;
	public ChoiceGroup layoutGroup;

	public TextField autoPlayField;
	public TextField trackingTimeField;
	public TextField trackingDistanceField;
	public TextField timeZoneField;
	
	public RecordStore recordStore;
	public MapCanvas mapCanvas;

	/**
	 * Positions are assigned in append order, so they stay contiguous: with no metro but rivers,
	 * rivers is 0, highDetail 1, showAllObjects 2.
	 */
	public byte[] optionIndexes = new byte[] { -1, -1, -1, -1, -1, -1 }; // -1
																			// -
																			// not
																			// used,
																			// 0,
																			// 1,
																			// 2,
																			// 3
																			// -
																			// indexes
																			// in
																			// optionsGroup

	public SettingsForm(JMNApp app, MapCanvas mapCanvas) {
		super("");
		this.app = app;
		this.mapCanvas = mapCanvas;

		// title
		setTitle(this.app.strings.entries[6]);

		// general settings
		append(this.app.strings.entries[7]);
		// MULTIPLE lets each option be ticked on its own; the position of each option is recorded
		// in optionIndexes as it is appended.
		optionsGroup = new ChoiceGroup(null, Choice.MULTIPLE);

		byte lastIndex = 0;

		// Slot 0 appears only when metroCount is nonzero and mirrors showMarkers. Slot 1 appears
		// only with rivers and mirrors showRivers. Slots 2 and 3 are always present and mirror
		// highDetail and showAllObjects.
		if (mapCanvas.metroCount != 0) {
			optionsGroup.append(this.app.strings.entries[8], null);
			optionIndexes[0] = lastIndex++;
		}

		if (mapCanvas.mapData.riverCount != 0) {
			optionsGroup.append(this.app.strings.entries[9], null);
			optionIndexes[1] = lastIndex++;
		}

		optionsGroup.append(this.app.strings.entries[48], null);
		optionIndexes[2] = lastIndex++;

		optionsGroup.append(this.app.strings.entries[91], null);
		optionIndexes[3] = lastIndex++;

		append(optionsGroup);

		// tracker settings
		append(app.strings.entries[65]);
		// Numeric fields hold at most 10 characters and are parsed back by numberOf.
		autoPlayField = new TextField(app.strings.entries[66]
				+ app.strings.entries[67], "", 10, TextField.NUMERIC);
		append(autoPlayField);

		append(app.strings.entries[28]);
		trackingTimeField = new TextField(app.strings.entries[66]
				+ app.strings.entries[68], "", 10, TextField.NUMERIC);
		append(trackingTimeField);
		trackingDistanceField = new TextField(app.strings.entries[66]
				+ app.strings.entries[69], "", 10, TextField.NUMERIC);
		append(trackingDistanceField);

		timeZoneField = new TextField(app.strings.entries[70], "", 10,
				TextField.NUMERIC);
		append(timeZoneField);

		// color scheme
		append(app.strings.entries[71]);
		// An EXCLUSIVE group always has one item selected, so applyFields gets 0..3 here and 0..2
		// from the layout group.
		colorGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
		
		colorGroup.append(app.strings.entries[72], null);
		colorGroup.append(app.strings.entries[73], null);
		colorGroup.append(app.strings.entries[74], null);
		colorGroup.append(app.strings.entries[75], null);

		append(colorGroup);

		// keypad layout
		append(app.strings.entries[76]);
		layoutGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
		layoutGroup.append(app.strings.entries[77], null);
		layoutGroup.append(app.strings.entries[78], null);
		layoutGroup.append(app.strings.entries[79], null);

		append(layoutGroup);

		// initialize fields
		populateFields();

		// commands
		saveCommand = new Command(this.app.strings.entries[4], Command.OK, 0);
		cancelCommand = new Command(this.app.strings.entries[43], Command.CANCEL,
				1);

		addCommand(saveCommand);
		addCommand(cancelCommand);

		setCommandListener(this);
	}

	/**
	 * Save writes the items to the canvas and the store, and Cancel throws away edits by reloading
	 * the items from the canvas. needsRebuild is set in both cases so the map redraws with the
	 * current values.
	 */
	public void commandAction(Command command, Displayable screen) {
		if (command == saveCommand) {
			applyFields();
			saveSettings();
		} else if (command == cancelCommand) {
			populateFields();
		}

		mapCanvas.needsRebuild = true;
		Display.getDisplay(app).setCurrent(mapCanvas);
	}

	/**
	 * Options whose slot is -1 are skipped. keyLayout must be 0..2 and colorScheme 0..3, or
	 * setSelectedIndex throws IndexOutOfBoundsException.
	 */
	public void populateFields() {
		// general settings
		if (optionIndexes[0] >= 0)
			optionsGroup.setSelectedIndex(optionIndexes[0],
					mapCanvas.showMarkers);

		if (optionIndexes[1] >= 0)
			optionsGroup.setSelectedIndex(optionIndexes[1], mapCanvas.showRivers);

		// Slots 2 and 3 are always assigned in the constructor, so they need no -1 check.
		optionsGroup.setSelectedIndex(optionIndexes[2], mapCanvas.highDetail);

		optionsGroup.setSelectedIndex(optionIndexes[3], mapCanvas.showAllObjects);

		// tracker settings
		autoPlayField.setString(mapCanvas.autoPlayPeriod + "");
		trackingTimeField.setString(mapCanvas.trackingTime + "");
		trackingDistanceField.setString(mapCanvas.trackingDistance + "");
		timeZoneField.setString(mapCanvas.timeZoneHours + "");

		// keypad layout
		layoutGroup.setSelectedIndex(mapCanvas.searchScreen.keyLayout, true);

		// color scheme
		colorGroup.setSelectedIndex(mapCanvas.colorScheme, true);
	}

	/**
	 * An empty or unreadable number field counts as 0 (see numberOf). The time zone is cast to
	 * byte, so values outside -128..127 wrap: 200 becomes -56.
	 */
	public void applyFields() {
		// general settings
		if (optionIndexes[0] >= 0)
			mapCanvas.showMarkers = optionsGroup.isSelected(optionIndexes[0]);

		if (optionIndexes[1] >= 0)
			mapCanvas.showRivers = optionsGroup.isSelected(optionIndexes[1]);

		mapCanvas.highDetail = optionsGroup.isSelected(optionIndexes[2]);

		mapCanvas.showAllObjects = optionsGroup.isSelected(optionIndexes[3]);

		// tracker settings
		mapCanvas.autoPlayPeriod = numberOf(autoPlayField);
		mapCanvas.trackingTime = numberOf(trackingTimeField);
		mapCanvas.trackingDistance = numberOf(trackingDistanceField);
		mapCanvas.timeZoneHours = (byte) numberOf(timeZoneField);

		// keypad layout
		mapCanvas.searchScreen.keyLayout = (byte)layoutGroup.getSelectedIndex();
		
		// color scheme
		mapCanvas.colorScheme = (byte)colorGroup.getSelectedIndex();
	}

	/**
	 * 0 is what the intervals take as not set; autoplay raises it to 3 seconds.
	 */
	public int numberOf(TextField field) {
		try {
			// Empty text, a lone minus and a number beyond int range all throw and give 0.
			return Integer.parseInt(field.getString());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns false when the store is empty, the record id cannot be fetched or the store fails to
	 * open, and true otherwise.
	 */
	public boolean loadSettings() {
		try {
			recordStore = RecordStore.openRecordStore(recordName, true);

			RecordEnumeration re = recordStore.enumerateRecords(null, null,
					false);

			// Only the first enumerated record is read. saveSettings deletes the store before
			// adding, so normally there is just one.
			if (re.numRecords() > 0) {
				int id = 0;

				try {
					id = re.nextRecordId();

				} catch (InvalidRecordIDException e) {
					return false;
				}

				if (id != -1) {

					try {
						// Fields are read in exactly the order saveSettings writes them: four
						// booleans, three ints and three bytes, 19 bytes in all (4 + 12 + 3).
						// Changing only one side misreads every later value.
						byte[] rawData = new byte[recordStore
								.getRecordSize(id)];
						recordStore.getRecord(id, rawData, 0);

						ByteArrayInputStream bas = new ByteArrayInputStream(
								rawData);
						DataInputStream dis = new DataInputStream(bas);

						mapCanvas.showMarkers = dis.readBoolean();
						mapCanvas.showRivers = dis.readBoolean();
						mapCanvas.highDetail = dis.readBoolean();
						mapCanvas.showAllObjects = dis.readBoolean();

						mapCanvas.autoPlayPeriod = dis.readInt();
						mapCanvas.trackingTime = dis.readInt();
						mapCanvas.trackingDistance = dis.readInt();
						mapCanvas.timeZoneHours = dis.readByte();
						mapCanvas.searchScreen.keyLayout = dis.readByte();
						mapCanvas.colorScheme = dis.readByte();

						dis.reset();

						// Refreshes the form items so they show the loaded values rather than the
						// ones taken at construction.
						populateFields();
					} catch (Exception ex) {

					}

				}
				// Also reached when decoding failed above; any values read before the failure stay
				// on the canvas, and true is still returned.
				re.destroy();
				recordStore.closeRecordStore();
				return true;
			} else {
				re.destroy();
				recordStore.closeRecordStore();
				return false;
			}
		} catch (RecordStoreException rse) {
			return false;
		}
	}

	public void saveSettings() {
		try {
			// Deleting the whole store first leaves exactly one record after the add below. A
			// store that does not exist throws here, and that is ignored.
			RecordStore.deleteRecordStore(recordName);
		} catch (Exception ex) {
		}

		try {
			// Copies the form items to the canvas before serializing, so the stored record matches
			// what the form shows.
			applyFields();

			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bas);

			dos.writeBoolean(mapCanvas.showMarkers);
			dos.writeBoolean(mapCanvas.showRivers);
			dos.writeBoolean(mapCanvas.highDetail);
			dos.writeBoolean(mapCanvas.showAllObjects);

			dos.writeInt(mapCanvas.autoPlayPeriod);
			dos.writeInt(mapCanvas.trackingTime);
			dos.writeInt(mapCanvas.trackingDistance);
			// writeByte keeps only the low 8 bits, which matches the readByte calls in
			// loadSettings.
			dos.writeByte(mapCanvas.timeZoneHours);
			dos.writeByte(mapCanvas.searchScreen.keyLayout);
			dos.writeByte(mapCanvas.colorScheme);

			dos.flush();

			byte[] b = bas.toByteArray();

			recordStore = RecordStore.openRecordStore(recordName, true);
			recordStore.addRecord(b, 0, b.length);
			recordStore.closeRecordStore();
		} catch (Exception ex) {

		}
	}

}
