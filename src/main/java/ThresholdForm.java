import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

/**
 * Edits the two alert thresholds of the tracker selected in state.trackerList, saves them and sends
 * them to that tracker by SMS.
 */
public class ThresholdForm extends Form implements CommandListener, ItemStateListener {
    public JMNApp app;
    public MapCanvas state;
    public TextField gpsField;
    public TextField gsmField;

    public ThresholdForm(JMNApp midlet, MapCanvas canvas) {
        super("");
        app = midlet;
        state = canvas;
        setTitle(app.strings.entries[6]);
        gpsField = new TextField(app.strings.entries[85] + app.strings.entries[58] + app.strings.entries[68], "", 20, TextField.NUMERIC);
        gsmField = new TextField(app.strings.entries[85] + app.strings.entries[59] + app.strings.entries[68], "", 20, TextField.NUMERIC);
        append(gpsField);
        append(gsmField);
        addCommand(state.cancelCommand);
        setItemStateListener(this);
        setCommandListener(this);
    }

    public void commandAction(Command c, Displayable d) {
        if(c == state.cancelCommand) {
            state.trackerList.refreshList();
        } else if(c == state.selectCommand) {
            // The GPS field goes to gpsThresholds and the GSM field to gsmThresholds; the SMS
            // below reads them back in that pairing.
            // A number the fields cannot hold, or a lone minus, keeps the form shown.
            try {
                state.trackerList.gpsThresholds[state.trackerList.selected] = Integer.parseInt(gpsField.getString());
                state.trackerList.gsmThresholds[state.trackerList.selected] = Integer.parseInt(gsmField.getString());
            } catch (NumberFormatException e) {
                return;
            }
            state.trackerList.saveRecords();
            // For GSM 30 and GPS 100 the message reads "Warning GSM 30 Warning GPS 100".
            state.smsMessenger.sendSms("+" + state.trackerList.numbers[state.trackerList.selected], "Warning GSM " + state.trackerList.gsmThresholds[state.trackerList.selected] + " Warning GPS " + state.trackerList.gpsThresholds[state.trackerList.selected]);
            state.trackerList.refreshList();
        }
    }

    /**
     * Keeps the select command present only while both fields hold text, so commandAction is never
     * reached with an empty field.
     */
    public void itemStateChanged(Item i) {
        if((gpsField.getString().length() > 0) && (gsmField.getString().length() > 0)) {
            addCommand(state.selectCommand);
        } else {
            removeCommand(state.selectCommand);
        }
    }

    /**
     * In MIDP, setString does not fire itemStateChanged, so the select command keeps whatever
     * state the last user edit left it in.
     */
    public void showEntry(int idx) {
        state.trackerList.selected = idx;
        gpsField.setString("" + state.trackerList.gpsThresholds[idx]);
        gsmField.setString("" + state.trackerList.gsmThresholds[idx]);
        Display.getDisplay(app).setCurrent(this);
    }
};
