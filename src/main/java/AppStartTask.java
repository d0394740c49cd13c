/*
 * Runs once as a timer task: assigns the app's text renderer and map canvas, makes the canvas
 * current, then shows an alert on it when the canvas's SMS messenger reports a failed connection.
 */
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public class AppStartTask extends TimerTask {
    public JMNApp app;

    public AppStartTask(JMNApp app) {
        this.app = app;
    }


    public void run() {
        app.textRenderer = new TextRenderer();
        app.mapCanvas = new MapCanvas(app);
        Display.getDisplay(app).setCurrent(app.mapCanvas);

        if(app.mapCanvas.smsMessenger.connectFailed) {
            app.mapCanvas.alertBox.configure(Display.getDisplay(app).getCurrent(), app.strings.entries[95], new StringBuffer().append(app.strings.entries[96]).append(app.strings.entries[97]).append(":16100").append(app.strings.entries[98]).toString(), 0);
            app.mapCanvas.alertBox.show();
        }

    }


}
