/*
 * Shows a centred logo on white until ready turns true, then a full-screen title image with an
 * optional "press 5" hint. Only when ready is true does FIRE cancel the timer, stop the sound,
 * drop the title image and open the menu. startSequence plays sound 0 and runs SplashTask at once
 * and then every 1500 ms, and TitleLoadTask once after 6000 ms, on a new timer. The setters and
 * the package-visible ready flag let other code change what paint shows.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen extends BaseScreen {
	public Image logo;

	private Image titleImage;
	private Timer timer;
	/**
	 * While false, paint shows the logo and FIRE is ignored; while true, the title image and hint
	 * are shown.
	 */
	boolean ready = false;
	private long showDelay = 2000;
	private long blinkInterval = 500;
	private boolean showHint = false;

	private final MainMidlet midlet;

	public SplashScreen(MainMidlet midlet) {
		super();
		this.midlet = midlet;
		try {
			logo = Image.createImage("/Image/176_204/logo1.png");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void startSequence() {
		SoundManager.instance.play(0);
		// Cancelling the old timer keeps a second call from leaving two timers running.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new SplashTask(this), 0, 1500);
		timer.schedule(new TitleLoadTask(this), 6000);
	}

	public final void setLogo(Image image) { logo = image; }
	public final void setTitleImage(Image image) { titleImage = image; }
	public final void setHintVisible(boolean visible) { showHint = visible; }
	public final boolean getHintVisible() { return showHint; }

	public final void keyPressed(int k) {
		k = MainMidlet.minisoyoKeyConvert(k);
		// '5' and the select key both map to FIRE.
		switch (MainMidlet.minisoyoGameAction(k)) {
		case Canvas.FIRE:
			if (ready) {
				timer.cancel();
				SoundManager.instance.stopPlaying();
				// Clears this screen's reference to the title image once the menu takes over.
				titleImage = null;
				midlet.showMenu();
			}
		}
	}

	public final void paint(Graphics graphics) {
		Graphics g = graphics;
		if (!doubleBuffered) {
			g = backBuffer.getGraphics();
		}

		g.setClip(0, 0, 176, 204);
		g.setColor(0xffffff);
		g.fillRect(0, 0, 176, 204);
		if (ready == false) {
			if (logo != null) {
				// A 100 by 60 logo is drawn at (38, 72).
				g.drawImage(logo, (176 - logo.getWidth()) / 2,
						(204 - logo.getHeight()) / 2, Graphics.TOP
								| Graphics.LEFT);
			}
		} else {
			if (titleImage != null) {
				g.drawImage(titleImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			}
			if (showHint) {
				g.setColor(0xff);
				// The hint is centred at x 88 with its bottom edge at y 202, just above the bottom
				// of the 204-pixel screen.
				g.drawString(TextTable.instance.get("mgPress") + "\"5\"",
						88, 202,
						Graphics.HCENTER | Graphics.BOTTOM);
			}
		}

		if (!doubleBuffered) {
			graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}

}
