/*
 * Start-up screen. The first paint clears to white and draws /splash.png centred at the top. Each
 * later paint redraws only a 100-pixel progress bar at the bottom with its percentage text,
 * leaving the image in place.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
	public JMNApp app;
	public boolean splashPending = true;
	public int progress = 0;
	public byte state = 0;

	public SplashCanvas(JMNApp app) {
		super();
		this.app = app;

		System.gc();
	}

	public void paint(Graphics g) {
		if (splashPending) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, getWidth(), getHeight());

			try {
				Image spImg = Image.createImage("/splash.png");
				g.drawImage(spImg, getWidth() / 2 - spImg.getWidth() / 2, 2,
						Graphics.LEFT | Graphics.TOP);

				g.setColor(0);

			} catch (IOException ex) {
			}

			splashPending = false;
		} else {
			g.setColor(0xffffff);
			g.fillRect(getWidth() / 2 - 15, getHeight() - 14, 30, 12);

			g.setColor(0x0000ff);
			g.drawRect(getWidth() / 2 - 50, getHeight() - 14, 100, 12);
			// progress is used directly as the fill width in pixels, so 0..100 fills the outline.
			// These later paints need app.textRenderer to be set.
			g.fillRect(getWidth() / 2 - 50, getHeight() - 14, progress, 12);

			g.setColor(0);
			app.textRenderer.drawText(g, progress + "%", getWidth() / 2,
					getHeight() - 14, true, true);
		}

		System.gc();

		g.setColor(0);
	}
	

	public void advanceProgress(int amount) {
		progress += amount;
		repaint();
	}
}
