import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: starts the game and holds what the screens share. Text is drawn for a fixed 96x65
 * screen in the small font, white, so it reads on every background the screens draw.
 */
public class GameContext extends MIDlet {

	static GameContext instance;
	static GameCanvas canvas;
	static GameScreen gameScreen;
	static SoundPlayer sound;
	static Image backgroundImage;

	static int difficulty;
	static int level;
	static int savedTime;
	static boolean hasSavedGame;
	static boolean gameRestored;

	private static final Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * The order matters: SoundPlayer reads instance, the canvas sets the defaults that loadSettings
	 * keeps and clears hasSavedGame, and loadGameState clears the score lists that run() seeds.
	 */
	protected void startApp() {
		if (instance == this) {
			sound.onResume();
			return;
		}
		instance = this;
		backgroundImage = loadImage("/b.png");
		sound = new SoundPlayer();
		canvas = new GameCanvas();
		GameCanvas.loadSettings();
		canvas.loadGameState();
		Display display = Display.getDisplay(this);
		display.setCurrent(canvas);
		display.callSerially(canvas);
	}

	protected void pauseApp() {
		sound.stopAll();
	}

	protected void destroyApp(boolean unconditional) {
		sound.stopAll();
		canvas.saveGameState();
	}

	static void quitApp() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	static void startMenu() {
		GameCanvas.screen = GameCanvas.stateMainMenu;
		Display.getDisplay(instance).setCurrent(canvas);
		canvas.repaintScreen();
	}

	static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			return null;
		}
	}

	static int textWidth(String text) {
		return font.stringWidth(text);
	}

	static void drawText(String text, int x, int y, Graphics graphics) {
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}

	static void drawLeftText(String text, int y, Graphics graphics, Canvas canvas) {
		drawText(text, 3, y, graphics);
	}

	static void drawRightText(String text, int y, Graphics graphics, Canvas canvas) {
		drawText(text, 96 - 3 - textWidth(text), y, graphics);
	}

	static void drawCenteredText(String text, int y, Graphics graphics, Canvas canvas) {
		drawText(text, (96 - textWidth(text)) / 2, y, graphics);
	}

	/**
	 * Blends the colour over what is drawn already, by the alpha in its top byte.
	 */
	static void fillTranslucentRect(Graphics graphics, int x, int y, int width, int height, int argb) {
		int[] pixels = new int[width * height];
		for (int i = 0; i < pixels.length; ++i) {
			pixels[i] = argb;
		}
		graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
	}
}
