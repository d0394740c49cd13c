/*
 * Application entry point. On first start it reads the version and user id properties, shows the
 * splash screen and schedules the start task to run one second later on a timer thread. On exit it
 * closes the messenger connection if the map screen exists.
 */
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class JMNApp extends MIDlet {
	public boolean started;
	public final String portSuffix = ":16100";

	public String version;
	public String userId;
	public final boolean demoMode = false;

	// resources
	public StringTable strings;

	// screens
	public MapCanvas mapCanvas;
	public TextRenderer textRenderer;
	public SplashCanvas splashCanvas;

	// constructor
	public JMNApp() {
		strings = new StringTable();
		started = false;
	}

	public void startApp() {
		System.gc();
		
		// started stays true across pause and resume, so the splash and the start task are created
		// only once.
		if (!started) {
			version = this.getAppProperty("MIDlet-Version");
			try {
				userId = this.getAppProperty("UserID");
			} catch (Exception ex) {
				userId = "Отсутствует";
			}

			AppStartTask asTask = new AppStartTask(this);
			splashCanvas = new SplashCanvas(this);
			Display.getDisplay(this).setCurrent(splashCanvas);

			Timer timer = new Timer();
			timer.schedule(asTask, 1000);
		}
		started = true;
		
		
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean arg) {
		// mapCanvas is made by the start task, a second after the splash.
		if (mapCanvas != null) {
			mapCanvas.smsMessenger.closeConnection();
		}
	}
}
