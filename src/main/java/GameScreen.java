import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The puzzle: the level's picture cut into a grid of pieces with one left out as the gap. Drawn
 * for a fixed 96x65 screen, like GameCanvas.
 */
class GameScreen extends FullCanvas implements CommandListener {

	/** 0 while the puzzle is played, 1 while the whole picture is shown. */
	static int state;
	/** Seconds played since the game began. */
	static int elapsedTime;

	static final int LEVELS = 3;

	/** Column and row steps of the piece that moves for up, down, left and right. */
	private static final int[] MOVE_X = { 0, 0, -1, 1 };
	private static final int[] MOVE_Y = { -1, 1, 0, 0 };

	private final Random random = new Random();
	private Timer timer;
	private Image picture;
	private int size;
	/** pieces[cell] is the piece shown in that cell; the piece size*size-1 is the gap. */
	int[] pieces;
	int gap;

	/**
	 * Starts level GameContext.level at GameContext.savedTime, with a grid of 3x3, 4x4 or 5x5
	 * for difficulty 0, 1 or 2.
	 */
	GameScreen() {
		elapsedTime = GameContext.savedTime;
		// A game is in progress from here, so exit saves it, and a later "continue" reuses this
		// screen instead of building another from the store.
		GameContext.hasSavedGame = true;
		GameContext.gameRestored = false;
		startLevel();
	}

	/**
	 * The pieces are shuffled by legal moves only, so the puzzle can always be solved.
	 */
	private void startLevel() {
		state = 0;
		picture = GameContext.loadImage("/p" + GameContext.level + ".png");
		size = GameContext.difficulty + 3;
		pieces = new int[size * size];
		for (int i = 0; i < pieces.length; ++i) {
			pieces[i] = i;
		}
		gap = pieces.length - 1;
		do {
			for (int i = 0; i < 50 * pieces.length; ++i) {
				move(random.nextInt(4));
			}
		} while (isSolved());
		GameContext.sound.playIntro();
	}

	/**
	 * Moves the piece beside the gap one step in the direction (0-3: up, down, left, right) into
	 * the gap; false when no piece lies on that side.
	 */
	boolean move(int direction) {
		int col = gap % size - MOVE_X[direction];
		int row = gap / size - MOVE_Y[direction];
		if (col < 0 || col >= size || row < 0 || row >= size) {
			return false;
		}
		int from = row * size + col;
		pieces[gap] = pieces[from];
		pieces[from] = pieces.length - 1;
		gap = from;
		return true;
	}

	boolean isSolved() {
		for (int i = 0; i < pieces.length; ++i) {
			if (pieces[i] != i) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The next level starts; after the last picture the game is over, and a time fast enough for
	 * the best times asks the player's name.
	 */
	private void levelDone() {
		GameContext.sound.vibrate();
		if (GameContext.level < LEVELS) {
			++GameContext.level;
			startLevel();
			return;
		}
		GameContext.hasSavedGame = false;
		// "continue" is skipped while no game is saved.
		GameCanvas.menuIndex = 1;
		if (GameContext.canvas.qualifiesForTop(elapsedTime, GameContext.difficulty)) {
			TextBox nameBox = new TextBox("your name", "", 10, TextField.ANY);
			nameBox.addCommand(new Command("OK", Command.OK, 1));
			nameBox.setCommandListener(this);
			Display.getDisplay(GameContext.instance).setCurrent(nameBox);
		} else {
			GameContext.startMenu();
		}
	}

	/**
	 * The name's OK: the time goes in after the times that are not slower, the best times of that
	 * level are shown, and the entry is sent to the score server, whose answer is shown when it
	 * comes. Without a server the game just goes on.
	 */
	public void commandAction(Command command, Displayable nameBox) {
		GameCanvas.playerName = ((TextBox) nameBox).getString();
		GameCanvas canvas = GameContext.canvas;
		int mode = GameContext.difficulty;
		int index = 0;
		while (index < 5 && canvas.getScoreTime(index, mode) <= elapsedTime) {
			++index;
		}
		canvas.insertScore(index, GameCanvas.playerName, elapsedTime, mode);
		canvas.sortAllScores();
		canvas.saveScoresToStore();
		GameCanvas.bestTimesDifficulty = mode;
		GameCanvas.screen = GameCanvas.stateBestTimes;
		final Display display = Display.getDisplay(GameContext.instance);
		display.setCurrent(canvas);
		new Thread() {
			public void run() {
				try {
					String answer = GameCanvas.fetchHighScore(GameCanvas.playerName, elapsedTime);
					display.setCurrent(new Alert("online score", answer, null, AlertType.INFO), GameContext.canvas);
				} catch (IOException e) {
				}
			}
		}.start();
	}

	/**
	 * Keys decode as in GameCanvas.keyPressed: the soft keys -6 and -7 leave to the menu, 5 or
	 * fire shows or hides the whole picture, and 2, 8, 4, 6 or the cursor keys move a piece.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode == -6 || keyCode == -7) {
			GameContext.startMenu();
			return;
		}
		int action = getGameAction(keyCode);
		int direction = -1;
		if (keyCode == 53 || action == FIRE) {
			state = 1 - state;
		} else if (keyCode == 50 || action == UP) {
			direction = 0;
		} else if (keyCode == 56 || action == DOWN) {
			direction = 1;
		} else if (keyCode == 52 || action == LEFT) {
			direction = 2;
		} else if (keyCode == 54 || action == RIGHT) {
			direction = 3;
		}
		if (state == 0 && direction >= 0 && move(direction)) {
			GameContext.sound.playHitSound();
			if (isSolved()) {
				levelDone();
			}
		}
		repaint();
	}

	/**
	 * Time counts only while this screen is shown.
	 */
	protected void showNotify() {
		timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				++elapsedTime;
				repaint();
			}
		}, 1000, 1000);
	}

	protected void hideNotify() {
		timer.cancel();
	}

	protected void paint(Graphics graphics) {
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		if (state == 1) {
			graphics.drawImage(picture, 0, 0, Graphics.TOP | Graphics.LEFT);
			int secs = elapsedTime % 60;
			GameContext.drawCenteredText(elapsedTime / 60 + ":" + (secs < 10 ? "0" : "") + secs, 51, graphics, this);
			return;
		}
		int width = picture.getWidth() / size;
		int height = picture.getHeight() / size;
		for (int cell = 0; cell < pieces.length; ++cell) {
			if (cell != gap) {
				int x = cell % size * width;
				int y = cell / size * height;
				// The piece's last column and row stay black, so the grid shows.
				graphics.setClip(x, y, width - 1, height - 1);
				graphics.drawImage(picture, x - pieces[cell] % size * width, y - pieces[cell] / size * height, Graphics.TOP | Graphics.LEFT);
			}
		}
		graphics.setClip(0, 0, getWidth(), getHeight());
	}
}
