/*
 * Runs the menu side of the game on a fixed 96x65 full-screen canvas: the loading screen, main
 * menu, settings, instructions and best-times screens. All of them are chosen by the static screen
 * value, which both paint and keyPressed switch on. Best times live in three pairs of parallel
 * name/time vectors, one pair per difficulty 0-2, which sortAllScores sorts shortest-first and
 * trims to five entries. Three record stores keep data between runs: "A" for sound and vibration
 * settings, "B" for best times and "C" for a saved game. Each is written as DataOutputStream
 * fields that the matching loader reads back in the same order. While screen is stateLoading, run
 * seeds default scores, overlays the stored ones and then hands over to the main menu.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Also a RecordComparator through compare, which orders records by their leading int.
 */
class GameCanvas extends FullCanvas implements Runnable, RecordComparator {

	/**
	 * Seeds every difficulty with the same five placeholder times so each list is full before
	 * loadScoresFromStore replaces them; run calls this first, so the defaults remain if store "B"
	 * is missing or empty.
	 */
	public void populateScores() {
		clearScores();
		addScore("player", 300, 0);
		addScore("player", 420, 0);
		addScore("player", 600, 0);
		addScore("player", 720, 0);
		addScore("player", 900, 0);
		addScore("player", 300, 1);
		addScore("player", 420, 1);
		addScore("player", 600, 1);
		addScore("player", 720, 1);
		addScore("player", 900, 1);
		addScore("player", 300, 2);
		addScore("player", 420, 2);
		addScore("player", 600, 2);
		addScore("player", 720, 2);
		addScore("player", 900, 2);
		sortAllScores();
	}

	/**
	 * Swaps the same two indexes in both vectors so each name stays attached to its time.
	 */
	private void swapEntries(Vector scores, Vector names, int i, int j) {
		Integer s1 = (Integer) scores.elementAt(i);
		Integer s2 = (Integer) scores.elementAt(j);
		String n1 = (String) names.elementAt(i);
		String n2 = (String) names.elementAt(j);
		scores.setElementAt(s2, i);
		names.setElementAt(n2, i);
		scores.setElementAt(s1, j);
		names.setElementAt(n1, j);
	}

	/**
	 * Exchange sort: each slot i is compared with every later slot and swapped when the later time
	 * is smaller, so the list ends ascending with the shortest time first. Only the first five
	 * then survive; for example times 900, 300, 600, 420, 720, 500 become 300, 420, 500, 600, 720,
	 * and the 900 entry is dropped along with its name.
	 */
	public void sortAndTrimScores(Vector scores, Vector names) {
		for (int i = 0; i < scores.size() - 1; ++i) {
			for (int j = i + 1; j < scores.size(); ++j) {
				Integer s1 = (Integer) scores.elementAt(i);
				Integer s2 = (Integer) scores.elementAt(j);
				if (s2.intValue() < s1.intValue()) {
					this.swapEntries(scores, names, i, j);
				}
			}
		}
		// Removing index 5 repeatedly drops the tail one entry at a time from both vectors, so
		// they keep the same length.
		if (scores.size() > 5) {
			while (scores.size() > 5) {
				scores.removeElementAt(5);
				names.removeElementAt(5);
			}
		}
	}

	public void sortAllScores() {
		this.sortAndTrimScores(this.normalTimes, this.normalNames);
		this.sortAndTrimScores(this.hardTimes, this.hardNames);
		this.sortAndTrimScores(this.extremeTimes, this.extremeNames);
	}

	/**
	 * Empties all six vectors together so names and times stay paired.
	 */
	public void clearScores() {
		this.normalNames.removeAllElements();
		this.normalTimes.removeAllElements();
		this.hardNames.removeAllElements();
		this.hardTimes.removeAllElements();
		this.extremeNames.removeAllElements();
		this.extremeTimes.removeAllElements();
	}

	/**
	 * Appends without sorting, so callers run sortAllScores afterwards; a mode other than 0, 1 or
	 * 2 is silently ignored.
	 */
	public void addScore(String name, int duration, int mode) {
		if (mode == 0) {
			this.normalNames.addElement(name);
			this.normalTimes.addElement(new Integer(duration));
		} else if (mode == 1) {
			this.hardNames.addElement(name);
			this.hardTimes.addElement(new Integer(duration));
		} else if (mode == 2) {
			this.extremeNames.addElement(name);
			this.extremeTimes.addElement(new Integer(duration));
		}
	}

	/**
	 * Inserts at a caller-chosen index in both vectors of the mode; the index must be between 0
	 * and the current size, and nothing is trimmed to five here.
	 */
	public void insertScore(int index, String name, int duration, int mode) {
		if (mode == 0) {
			this.normalNames.insertElementAt(name, index);
			this.normalTimes.insertElementAt(new Integer(duration), index);
		} else if (mode == 1) {
			this.hardNames.insertElementAt(name, index);
			this.hardTimes.insertElementAt(new Integer(duration), index);
		} else if (mode == 2) {
			this.extremeNames.insertElementAt(name, index);
			this.extremeTimes.insertElementAt(new Integer(duration), index);
		}
	}

	/**
	 * True when duration is no longer than the last stored time, so ties qualify; with 900 last,
	 * 900 qualifies and 901 does not. The list for the mode must be non-empty and mode must be
	 * 0-2, or elementAt or intValue throws.
	 */
	public boolean qualifiesForTop(int duration, int mode) {
		boolean result = false;
		Integer lastDuration = null;
		if (mode == 0) {
			lastDuration = (Integer) this.normalTimes.elementAt(this.normalNames.size() - 1);
		} else if (mode == 1) {
			lastDuration = (Integer) this.hardTimes.elementAt(this.hardNames.size() - 1);
		} else if (mode == 2) {
			lastDuration = (Integer) this.extremeTimes.elementAt(this.extremeNames.size() - 1);
		}
		if (lastDuration.intValue() >= duration) {
			result = true;
		}
		return result;
	}

	/**
	 * Returns null for a mode outside 0-2; index must lie within the list.
	 */
	public String getScoreName(int index, int mode) {
		String result = null;
		if (mode == 0) {
			result = (String) this.normalNames.elementAt(index);
		} else if (mode == 1) {
			result = (String) this.hardNames.elementAt(index);
		} else if (mode == 2) {
			result = (String) this.extremeNames.elementAt(index);
		}
		return result;
	}

	/**
	 * Unlike getScoreName, a mode outside 0-2 makes intValue throw NullPointerException.
	 */
	public int getScoreTime(int index, int mode) {
		Integer result = null;
		if (mode == 0) {
			result = (Integer) this.normalTimes.elementAt(index);
		} else if (mode == 1) {
			result = (Integer) this.hardTimes.elementAt(index);
		} else if (mode == 2) {
			result = (Integer) this.extremeTimes.elementAt(index);
		}
		return result.intValue();
	}

	/**
	 * Store "B" holds one record per entry: int mode, UTF name, int time, as saveScoresToStore
	 * writes them. Opening without create makes a missing store throw a RecordStoreException,
	 * which is caught and leaves the current lists unchanged.
	 */
	public void loadScoresFromStore() {
		RecordStore recordStore = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("B", false);
			if (recordStore.getNumRecords() > 0) {
				// The lists are cleared only once there is at least one record to replace them
				// with.
				this.clearScores();
				try {
					RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
					// A do-while works here because the count was checked to be above zero, so the
					// first nextRecordId has a record behind it.
					do {
						byte[] recordData = recordStore.getRecord(recordEnum.nextRecordId());
						byteArrayInputStream = new ByteArrayInputStream(recordData);
						dataInputStream = new DataInputStream(byteArrayInputStream);
						dataInputStream.reset();
						int mode = dataInputStream.readInt();
						String name = dataInputStream.readUTF();
						int duration = dataInputStream.readInt();
						// Each record goes through addScore, so a record whose mode is not 0-2 is
						// dropped.
						this.addScore(name, duration, mode);
					} while(recordEnum.hasNextElement());
					// Records come in no set order and may number more than five per mode, so
					// sorting and trimming restore the list rules.
					this.sortAllScores();
				} catch (RecordStoreNotOpenException noop) {}
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		} finally {
			// The streams and the store are closed whether reading finished or failed partway;
			// after a failure the lists keep whatever entries were added before it.
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException noop) {}
			}
			if (byteArrayInputStream != null) {
				try {
					byteArrayInputStream.close();
				} catch (IOException noop) {}
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException noop) {}
			}
		}
	}

	/**
	 * Rewrites store "B" from scratch: every old record is deleted, then each entry of each list
	 * is added as its own record, in the field order loadScoresFromStore reads.
	 */
	public void saveScoresToStore() {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("B", true);
			if (recordStore.getNumRecords() > 0) {
				// A fresh enumeration is made on each pass rather than holding one across
				// deletions; the loop ends when the record count reaches zero.
				do {
					RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
					recordStore.deleteRecord(recordEnum.nextRecordId());
				} while(recordStore.getNumRecords() > 0);
			}
			for (int i = 0; i < this.normalNames.size(); ++i) {
				// A new buffer per entry keeps each record to just its own three fields.
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeInt(0);
				dataOutputStream.writeUTF(this.getScoreName(i, 0));
				dataOutputStream.writeInt(this.getScoreTime(i, 0));
				byte[] record = byteArrayOutputStream.toByteArray();
				recordStore.addRecord(record, 0, record.length);
			}
			for (int i = 0; i < this.hardNames.size(); ++i) {
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeInt(1);
				dataOutputStream.writeUTF(this.getScoreName(i, 1));
				dataOutputStream.writeInt(this.getScoreTime(i, 1));
				byte[] record = byteArrayOutputStream.toByteArray();
				recordStore.addRecord(record, 0, record.length);
			}
			for (int i = 0; i < this.extremeNames.size(); ++i) {
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeInt(2);
				dataOutputStream.writeUTF(this.getScoreName(i, 2));
				dataOutputStream.writeInt(this.getScoreTime(i, 2));
				byte[] record = byteArrayOutputStream.toByteArray();
				recordStore.addRecord(record, 0, record.length);
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		} finally {
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException noop) {}
			}
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException noop) {}
			}
			// The store is closed even when a write failed, which can leave only some of the
			// entries saved.
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException noop) {}
			}
		}
	}

	/**
	 * Store "C" keeps at most one record: difficulty, level and elapsed time. Old records are
	 * always cleared first, so when hasSavedGame is false the store is left empty and
	 * loadGameState finds nothing.
	 */
	public void saveGameState() {
		RecordStore recordStore = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		DataOutputStream dataOutputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("C", true);
			if (recordStore.getNumRecords() > 0) {
				do {
					RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
					recordStore.deleteRecord(recordEnum.nextRecordId());
				} while(recordStore.getNumRecords() > 0);
			}
			if (GameContext.hasSavedGame) {
				byteArrayOutputStream = new ByteArrayOutputStream();
				dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeInt(GameContext.difficulty);
				dataOutputStream.writeInt(GameContext.level);
				dataOutputStream.writeInt(GameScreen.elapsedTime);
				byte[] record = byteArrayOutputStream.toByteArray();
				recordStore.addRecord(record, 0, record.length);
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		} finally {
			if (dataOutputStream != null) {
				try {
					dataOutputStream.close();
				} catch (IOException noop) {}
			}
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException noop) {}
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException noop) {}
			}
		}
	}

	/**
	 * Reads the single record written by saveGameState in the same order, with the elapsed time
	 * coming back as savedTime. A missing store throws a RecordStoreException, which is caught,
	 * and nothing is restored.
	 */
	public void loadGameState() {
		RecordStore recordStore = null;
		ByteArrayInputStream byteArrayInputStream = null;
		DataInputStream dataInputStream = null;
		try {
			recordStore = RecordStore.openRecordStore("C", false);
			if (recordStore.getNumRecords() > 0) {
				// Also clears the in-memory best times before the saved game is read.
				this.clearScores();
				try {
					RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
					byte[] recordData = recordStore.getRecord(recordEnum.nextRecordId());
					byteArrayInputStream = new ByteArrayInputStream(recordData);
					dataInputStream = new DataInputStream(byteArrayInputStream);
					dataInputStream.reset();
					GameContext.difficulty = dataInputStream.readInt();
					GameContext.level = dataInputStream.readInt();
					GameContext.savedTime = dataInputStream.readInt();
					// Marks the restore so the continue item rebuilds the game screen; index 0
					// puts the menu on that item.
					GameContext.hasSavedGame = true;
					GameContext.gameRestored = true;
					GameCanvas.menuIndex = 0;
				} catch (RecordStoreNotOpenException noop) {}
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		} finally {
			if (dataInputStream != null) {
				try {
					dataInputStream.close();
				} catch (IOException noop) {}
			}
			if (byteArrayInputStream != null) {
				try {
					byteArrayInputStream.close();
				} catch (IOException noop) {}
			}
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException noop) {}
			}
		}
	}

	/**
	 * Resets only these two flags; the volumes and the music flag keep whatever values they
	 * already hold.
	 */
	private static final void resetSoundDefaults() {
		GameCanvas.soundsOn = false;
		GameCanvas.vibrationOn = true;
	}

	/**
	 * Writes the current settings as the first record only when store "A" is new or empty; the
	 * field order must match loadSettings and saveSettings. Any failure is swallowed.
	 */
	private static final void createSettingsStore() {
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("A", true);
			if (recordStore.getNumRecords() == 0) {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
				dataOutputStream.writeBoolean(GameCanvas.soundsOn);
				dataOutputStream.writeInt(GameCanvas.soundVolume);
				dataOutputStream.writeBoolean(GameCanvas.musicOn);
				dataOutputStream.writeInt(GameCanvas.musicVolume);
				dataOutputStream.writeBoolean(GameCanvas.vibrationOn);
				recordStore.addRecord(byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Any exception, including a missing store "A" or a short record, counts as no stored
	 * settings; defaults are then applied and written so that the store exists for saveSettings.
	 */
	static final void loadSettings() {
		RecordStore recordStore;
		boolean storeExists = true;
		try {
			recordStore = RecordStore.openRecordStore("A", false);
			// Only the first record from the enumeration is read.
			byte[] recordData = recordStore.getRecord(recordStore.enumerateRecords(null, null, false).nextRecordId());
			DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(recordData));
			GameCanvas.soundsOn = dataInputStream.readBoolean();
			GameCanvas.soundVolume = dataInputStream.readInt();
			GameCanvas.musicOn = dataInputStream.readBoolean();
			GameCanvas.musicVolume = dataInputStream.readInt();
			GameCanvas.vibrationOn = dataInputStream.readBoolean();
			recordStore.closeRecordStore();
		} catch (Exception e) {
			storeExists = false;
		}
		// Values read before a failure stay applied, and resetSoundDefaults then overrides just
		// two of them.
		if (!storeExists) {
			GameCanvas.resetSoundDefaults();
			GameCanvas.createSettingsStore();
		}
	}

	/**
	 * Overwrites record ID 1 in place, the ID RMS gives the first record added to a new store,
	 * which is the one createSettingsStore adds. Nothing is saved if the store does not exist, and
	 * any failure is silently ignored.
	 */
	static final void saveSettings() {
		RecordStore recordStore;
		try {
			recordStore = RecordStore.openRecordStore("A", false);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
			dataOutputStream.writeBoolean(GameCanvas.soundsOn);
			dataOutputStream.writeInt(GameCanvas.soundVolume);
			dataOutputStream.writeBoolean(GameCanvas.musicOn);
			dataOutputStream.writeInt(GameCanvas.musicVolume);
			dataOutputStream.writeBoolean(GameCanvas.vibrationOn);
			recordStore.setRecord(1, byteArrayOutputStream.toByteArray(), 0, byteArrayOutputStream.toByteArray().length);
			recordStore.closeRecordStore();
		} catch (Exception e) {}
	}

	/**
	 * Orders records by their first int, larger first: with leading values 0 and 2 it returns 1,
	 * meaning rec1 follows rec2. A record too short to read counts as 0.
	 */
	public int compare(byte[] rec1, byte[] rec2) {
		int v1 = 0;
		int v2 = 0;
		try {
			DataInputStream dataInputStream1 = new DataInputStream(new ByteArrayInputStream(rec1));
			v1 = dataInputStream1.readInt();
			dataInputStream1.close();
			DataInputStream dataInputStream2 = new DataInputStream(new ByteArrayInputStream(rec2));
			v2 = dataInputStream2.readInt();
			dataInputStream2.close();
		} catch (Exception exception) {}
		if (v1 == v2) {
			return 0;
		}
		if (v1 < v2) {
			return 1;
		}
		return -1;
	}

	// Each character is XORed with the previous plain character (the first with the length).
	static final String xorEncode(char[] input) {
	    String result = "";
	    // Example: for the chars 0x61, 0x62, the length 2 gives 0x61^0x02 = 0x63, then 0x62^0x61 =
	    // 0x03.
	    char prev = (char)input.length;
	    for (int i = 0; i < input.length; ++i) {
	        char temp = input[i];
	        result += (char)(input[i] ^ prev);
	        prev = temp;
	    }
	    return result;
	}
	
	/**
	 * Writes "0x" and then two uppercase hex digits per char from its low eight bits only, so 0x3A
	 * becomes "3A" and any char above 0xFF loses its high bits.
	 */
	static final String toHexString(char[] input) {
		String result = "0x";
		for (int i = 0; i < input.length; ++i) {
			byte nibble = (byte)((input[i] >> 4) & 0xF);
			if (nibble < 10) {
				result += (char)('0' + nibble);
			} else {
			    result += (char)('A' + (nibble - 10));
			}
			nibble = (byte)(input[i] & 0xF);
			if (nibble < 10) {
				result += (char)('0' + nibble);
			} else {
			    result += (char)('A' + (nibble - 10));
			}
		}
		return result;
	}

	/**
	 * Joins the entry fields with ';', passes them through xorEncode and toHexString, appends the
	 * result to the base address, and returns the response body. IOException from the
	 * connection reaches the caller; the streams are still closed.
	 */
	static final String fetchHighScore(String name, int time) throws IOException {
		// The encoded entry is appended directly after this base address.
		char[] address = { 'h','t','t','p',':','/','/','w','w','w','.',
			's','c','o','r','e','s','.','e','x','a','m','p','l','e','/','s',
			'c','o','r','e','.','p','h','p','?','a','=' };
		// The score entry is scrambled and hex-encoded into the query parameter
		String query = "HotGirls;" + name + ";" + time + ";" + "nokia" + ";" + "en";
		query = toHexString(xorEncode(query.toCharArray()).toCharArray());
		query = new String(address) + query;
		HttpConnection httpconnection = null;
		InputStream inputstream = null;
		String result = "";
		try {
			httpconnection = (HttpConnection)Connector.open(query);
			httpconnection.setRequestMethod("GET");
			inputstream = httpconnection.openInputStream();
			// getLength returns -1 when the server sends no length, which sends the read to the
			// byte-by-byte branch.
			int length = (int)httpconnection.getLength();
			if (length > 0) {
				byte[] body = new byte[length];
				// readFully blocks until exactly length bytes have arrived, or throws EOFException
				// if the body is shorter.
				new DataInputStream(inputstream).readFully(body);
				result = new String(body);
			} else {
				StringBuffer sb = new StringBuffer();
				int i;
				// Each byte becomes one char with no charset decoding, so only single-byte text
				// comes through unchanged.
				while ((i = inputstream.read()) != -1) {
				sb.append((char)i);
				}
				result = sb.toString();
			}
		} finally {
			if (inputstream != null) {
				inputstream.close();
			}
			if (httpconnection != null) {
				httpconnection.close();
			}
		}
		if (result == null) 
			result="";
		return result;
	}

	/**
	 * Does work only while screen is stateLoading. When keyPressed queues this through
	 * callSerially after switching to the main menu, the switch falls to default and nothing runs.
	 */
	public void run() {
		switch(screen) {
			case stateLoading:
				long startMark = System.currentTimeMillis();
				populateScores();
				loadScoresFromStore();
				long elapsed = System.currentTimeMillis() - startMark;
				// Holds the loading screen for at least 100 ms: if loading took 30 ms, the timer
				// calls startMenu after 70 ms more; otherwise startMenu is called at once.
				if (elapsed < 100) {
					new Timer().schedule(
						new TimerTask(){  
							public void run() {
								GameContext.startMenu();
							}
						},
						100 - elapsed);
				} else {
					GameContext.startMenu();
				}
				System.gc();
				repaintScreen();
				break;
			default:
		}
	}

	public void repaintScreen() {
		repaint();
	}

	/**
	 * Starts with no saved game, so the menu opens on index 1, "new game"; the item order must
	 * match the cases in activateMenuItem. Volumes start at 50 with both sound flags on until
	 * loadSettings replaces them.
	 */
	GameCanvas() {
		host = GameContext.instance;
		Image sprImg = GameContext.loadImage("/a.png");
		cursor = new SpriteAnimation(sprImg, 8, 9);
		GameContext.hasSavedGame = false;
		leftHeld = false;
		rightHeld = false;
		menuIndex = 1;
		GameCanvas.settingsIndex = 0;
		menuItems = new Vector();
		menuItems.addElement("continue");
		menuItems.addElement("new game");
		menuItems.addElement("settings");
		menuItems.addElement("instructions");
		menuItems.addElement("best times");
		menuItems.addElement("exit");
		screen = stateLoading;
		GameCanvas.soundsOn      = true;
		GameCanvas.soundVolume   = 50;
		GameCanvas.musicOn       = true;
		GameCanvas.musicVolume   = 50;
		GameCanvas.vibrationOn   = true;
	}

	protected void showNotify() {
		GameContext.sound.startBgm();
	}

	protected void hideNotify() {	}

	/**
	 * Drawn for a fixed 96x65 screen. Settings, instructions and best times are drawn after the
	 * switch, and stateBestTimesFull asks drawBestTimes for the full list.
	 */
	public void paint(Graphics graphics) {
		switch(screen) {
			case stateLoading:
				graphics.setColor(0x333333);
				graphics.fillRect(0, 0, 96, 65);
				graphics.drawImage(GameContext.backgroundImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
				break;
			case stateMainMenu: {
				graphics.setColor(0x333333);
				graphics.fillRect(0, 0, 96, 65);
				graphics.drawImage(GameContext.backgroundImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
				graphics.setColor(0x000000);
				graphics.fillRect(0, 50, 96, 15);
				graphics.setColor(0xffffff0);
				graphics.setClip(0, 0, 96, 65);
				// The main menu shows one item at a time in the bottom bar, with cursor frames 0
				// and 1 drawn at the left and right edges beside it.
				GameContext.drawCenteredText(menuItems.elementAt(GameCanvas.menuIndex).toString(), 51, graphics, this);
				cursor.setFrameIndex(0);
				cursor.setPosition(4, 57);
				cursor.drawFrame(graphics);
				cursor.setFrameIndex(1);
				cursor.setPosition(92, 57);
				cursor.drawFrame(graphics);
				System.gc();
				break;
			}
			default:
		}
		// These screens are drawn after the switch because none of them has a case in it.
		if (screen == stateSettings) {
			drawSettings(graphics);
		}
		if (screen == stateInstructions) {
			drawInstructions(graphics);
		}
		if (screen == stateBestTimes || screen == stateBestTimesFull) {
			drawBestTimes(graphics, (screen == stateBestTimesFull));
		}
	}

	/**
	 * Acts on the item at menuIndex. Continue keeps the existing gameScreen unless a saved game
	 * was restored from store "C", in which case a fresh one is built. New game first resets level
	 * to 1 and saved time to 0.
	 */
	void activateMenuItem() {
		switch(GameCanvas.menuIndex) {
			case 0:
				GameContext.sound.stopSounds();
				if (GameContext.gameRestored) {
					GameContext.gameScreen = new GameScreen();
				}
				GameScreen.state = 0;
				Display.getDisplay(host).setCurrent(GameContext.gameScreen);
				break;
			case 1: 
				GameContext.sound.stopSounds();
				GameContext.level = 1;
				GameContext.savedTime = 0;
				GameContext.hasSavedGame = false;
				GameContext.gameScreen = new GameScreen();
				Display.getDisplay(host).setCurrent(GameContext.gameScreen);
				break;
			case 2:
				GameCanvas.screen = stateSettings;
				break;
			case 3:
				screen = stateInstructions;
				break;
			case 4:
				// Resets the scroll step before entering best times; wrapText recomputes it on the
				// instructions screen.
				scrollStep = 45;
				screen = stateBestTimes;
				break;
			case 5:
				GameContext.quitApp();
				break;
			default:
		}
		repaintScreen();
	}

	/**
	 * The MIDlet context, needed to get the Display when switching to the game screen.
	 */
	private GameContext host;

	private Vector menuItems = null;

	private boolean leftHeld;
	private boolean rightHeld;

	/**
	 * Instructions scroll window: scrollOffset is the y of the first text line and moves between
	 * scrollMin and scrollMax, and drawInstructions recomputes scrollMin.
	 */
	private int scrollMin = 5;
	private int scrollMax = 5;
	private int scrollOffset = 5;
	private int maxSlots = 2;
	private int scrollStep = 0;
	private int lineSpacing = 15;
	private int pageCount = 0;

	private boolean needsRedraw = true;

	/**
	 * Keypad digits 2, 4, 5, 6 and 8 (character codes 50, 52, 53, 54 and 56) act as up, left,
	 * select, right and down alongside the game actions. Codes -6 and -7 skip getGameAction, and
	 * 9999 stands for no game action, so it matches none.
	 */
	protected void keyPressed(int keyCode) {
		boolean softLeft = false;
		boolean softRight = false;
		if (keyCode == -6) softLeft = true;
		if (keyCode == -7) softRight = true;
		int gameAction = 9999;
		if (keyCode != -6 && keyCode != -7) {
			gameAction = getGameAction(keyCode);
		}
		boolean select = false;
		boolean upKey = false;
		boolean downKey = false;
		boolean leftKey = false;
		boolean rightKey = false;
		if (keyCode == 53 || gameAction == GameCanvas.FIRE) {
			select = true;
		}
		if (keyCode == 50 || gameAction == GameCanvas.UP) {
			upKey = true;
		}
		if (keyCode == 56 || gameAction == GameCanvas.DOWN) {
			downKey = true;
		}
		if (keyCode == 52 || gameAction == GameCanvas.LEFT) {
			leftKey = true;
		}
		if (keyCode == 54 || gameAction == GameCanvas.RIGHT) {
			rightKey = true;
		}
		leftHeld = leftKey;
		rightHeld = rightKey;
		switch(GameCanvas.screen) {
			case GameCanvas.stateInstructions: {
				// Up shifts the text down by one step, up to scrollMax; down shifts it up, down to
				// scrollMin.
				if (upKey && scrollOffset < scrollMax) {
					scrollOffset += scrollStep;
				}
				if (downKey && scrollOffset > scrollMin) {
					scrollOffset -= scrollStep;
				}
				if (select || softRight) {
					screen = GameCanvas.stateMainMenu;
					needsRedraw = true;
					repaintScreen();
					// Queues run on the event thread after the screen change; with screen already
					// at the main menu, run does nothing.
					Display.getDisplay(GameContext.instance).callSerially(this);
				}
				repaintScreen();
				break;
			}
			case GameCanvas.stateSettings: {
				// Positions are numbered 0-6 in the order drawSettings draws the rows, giving
				// itemCount 7 and savePos 6; the difficulty row is tested as the literal 0.
				int currentRow = 0;
				int itemCount = 0;
				byte diffRow = -1;
				byte vibRow = -1;
				byte musicTogglePos = -1;
				byte musicLevelPos = -1;
				byte soundTogglePos = -1;
				byte soundLevelPos = -1;
				byte savePos = -1;
				itemCount++;
				diffRow = (byte) currentRow++;
				itemCount++;
				vibRow = (byte) currentRow++;
				itemCount++;
				musicTogglePos = (byte) currentRow++;
				itemCount++;
				musicLevelPos = (byte) currentRow++;
				itemCount++;
				soundTogglePos = (byte) currentRow++;
				itemCount++;
				soundLevelPos = (byte) currentRow++;
				itemCount++;
				savePos = (byte) currentRow++;
				// Up and down wrap around: up from row 0 goes to save at row 6, and down from row
				// 6 goes back to 0.
				if (upKey) {
					if (GameCanvas.settingsIndex > 0) --GameCanvas.settingsIndex;
					else GameCanvas.settingsIndex = itemCount - 1;
				}
				if (downKey) {
					if (GameCanvas.settingsIndex < itemCount - 1)
						++GameCanvas.settingsIndex;
					else GameCanvas.settingsIndex = 0;
				}
				if (rightKey) {
					// Right cycles difficulty 0, 1, 2 and back to 0; left cycles the other way.
					if (GameCanvas.settingsIndex == 0) {
						int maxDiff = 2;
						if (GameContext.difficulty < maxDiff)
							++GameContext.difficulty;
						else GameContext.difficulty = 0;
					}
					if (GameCanvas.settingsIndex == musicTogglePos) {
						GameCanvas.musicOn = !GameCanvas.musicOn;
						if (!GameCanvas.musicOn) GameContext.sound.stopSounds();
						else GameContext.sound.startBgm();
					}
					if (GameCanvas.settingsIndex == musicLevelPos) {
						// Volumes move in steps of 5 and never go past 100 or below 0; starting
						// from 50, 95 goes to 100, and pressing right at 100 changes nothing.
						if (GameCanvas.musicVolume < 100)
							GameCanvas.musicVolume += 5;
						GameContext.sound.setMusicVolume(GameCanvas.musicVolume);
					}
					if (GameCanvas.settingsIndex == soundTogglePos) {
						GameCanvas.soundsOn = !GameCanvas.soundsOn;
						GameContext.sound.playHitSound();
					}
					if (GameCanvas.settingsIndex == soundLevelPos) {
						if (GameCanvas.soundVolume < 100)
							GameCanvas.soundVolume += 5;
						GameContext.sound.playHitSound();
					}
					if (GameCanvas.settingsIndex == vibRow) {
						GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
					}
				}
				if (leftKey) {
					if (GameCanvas.settingsIndex == 0) {
						if (GameContext.difficulty > 0)
							--GameContext.difficulty;
						else GameContext.difficulty = 2;
					}
					if (GameCanvas.settingsIndex == musicTogglePos) {
						GameCanvas.musicOn = !GameCanvas.musicOn;
						if (!GameCanvas.musicOn) GameContext.sound.stopSounds();
						else GameContext.sound.startBgm();
					}
					if (GameCanvas.settingsIndex == musicLevelPos) {
						if (GameCanvas.musicVolume > 0)
							GameCanvas.musicVolume -= 5;
						GameContext.sound.setMusicVolume(GameCanvas.musicVolume);
					}
					if (GameCanvas.settingsIndex == soundTogglePos) {
						GameCanvas.soundsOn = !GameCanvas.soundsOn;
					}
					if (GameCanvas.settingsIndex == soundLevelPos) {
						if (GameCanvas.soundVolume > 0)
							GameCanvas.soundVolume -= 5;
						GameContext.sound.playHitSound();
					}
					if (GameCanvas.settingsIndex == vibRow) {
						GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
					}
				}
				if (select) {
					if (GameCanvas.settingsIndex == 0) {
						int maxDiff = 2;
						if (GameContext.difficulty < maxDiff)
							++GameContext.difficulty;
						else GameContext.difficulty = 0;
					}
					if (GameCanvas.settingsIndex == vibRow) {
						GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
					}
					if (GameCanvas.settingsIndex == musicTogglePos) {
						GameCanvas.musicOn = !GameCanvas.musicOn;
						if (!GameCanvas.musicOn) GameContext.sound.stopSounds();
						else GameContext.sound.startBgm();
					}
					if (GameCanvas.settingsIndex == soundTogglePos) {
						GameCanvas.soundsOn = !GameCanvas.soundsOn;
					}
					// Only the save row writes store "A"; other changes stay in memory until then.
					if (GameCanvas.settingsIndex == savePos) {
						saveSettings();
						// Saving also leaves settings for the main menu.
						GameCanvas.screen = stateMainMenu;
					}
				}
				repaintScreen();
				break;
			}
			case GameCanvas.stateMainMenu: {
				if (leftKey) {
					// The lowest reachable item is 0 only when a saved game exists; otherwise
					// continue is skipped. Left from the lowest item wraps to exit, so with no
					// saved game it goes from 1 to 5.
					if (GameCanvas.menuIndex > (GameContext.hasSavedGame ? 0 : 1)) {
						--GameCanvas.menuIndex;
					} else {
						GameCanvas.menuIndex = menuItems.size() - 1;
					}
					repaintScreen();
				}
				if (rightKey) {
					if (GameCanvas.menuIndex < menuItems.size() - 1) {
						++GameCanvas.menuIndex;
					} else {
						// Right from exit wraps back to that same lower bound.
						GameCanvas.menuIndex = (GameContext.hasSavedGame ? 0 : 1);
					}
					repaintScreen();
				}
				if (select) {
					activateMenuItem();
				}
				break;
			}
			case GameCanvas.stateBestTimes: {
				if (leftKey) {
					// Left and right cycle the shown difficulty through 0-2 with wrap-around.
					if (GameCanvas.bestTimesDifficulty > 0) --GameCanvas.bestTimesDifficulty;
					else GameCanvas.bestTimesDifficulty = 2;
				}
				if (rightKey) {
					if (GameCanvas.bestTimesDifficulty < 2) ++GameCanvas.bestTimesDifficulty;
					else GameCanvas.bestTimesDifficulty = 0;
				}
				if (select || softRight) {
					screen = stateMainMenu;
					needsRedraw = true;
					repaintScreen();
					Display.getDisplay(GameContext.instance).callSerially(this);
				}
				repaintScreen();
				break;
			}
		}
	}

	/**
	 * Only the left and right keys are examined on release.
	 */
	protected void keyReleased(int keyCode) {
		int gameAction = 9999;
		if (keyCode != -6 && keyCode != -7) {
			gameAction = getGameAction(keyCode);
		}
		boolean leftKey = false;
		boolean rightKey = false;
		if (keyCode == 52 || gameAction == GameCanvas.LEFT) {
			leftKey = true;
		}
		if (keyCode == 54 || gameAction == GameCanvas.RIGHT) {
			rightKey = true;
		}
		leftHeld = !leftKey;
		rightHeld = !rightKey;
	}

	/**
	 * Word-wraps text to the current clip width, starting at startY, and returns the y just below
	 * the last line. Only lines whose y is above 0 and at most 45 are drawn. Each char is measured
	 * separately through GameContext.textWidth. scrollStep becomes the largest multiple of the 12
	 * px line height that fits in 45: 45/12 = 3, times 12 = 36.
	 */
	public int wrapText(Graphics graphics, int startY, String text) {
		StringBuffer sb = new StringBuffer();
		int strlen = text.length();
		int x = 0;
		int y = startY;
		int lineHeight = 12;
		scrollStep = 45 / lineHeight;
		scrollStep *= lineHeight;
		int clipHeight = 45;
		int lineStart = 0;
		int crop = 0;
		int lastBreak = 0;
		char ch;
		int charWidth;
		int txtWidth;
		int lineStartX = graphics.getClipX();
		int lineWidth = graphics.getClipWidth();
		for (int i = 0; i < strlen; ++i) {
			ch = text.charAt(i);
			charWidth = GameContext.textWidth(String.valueOf(ch));
			// An overflowing line is cut at the last space, period or comma seen.
			if (ch == ' ' || ch == '.' || ch == ',') {
				lastBreak = i;
			}
			if ((x + charWidth) <= lineWidth) {
				sb.append(ch);
				x += charWidth;
			} else {
				// cut the line back to the last break character and continue from there
				crop = lastBreak - lineStart;
				txtWidth = sb.length();
				if (crop > txtWidth) crop = txtWidth;
				sb.delete(crop, txtWidth);
				// Setting i to the break index makes the loop's ++i resume on the char after it.
				i = lastBreak;
				if (y <= clipHeight && y > 0) {
					GameContext.drawText(sb.toString().trim(), lineStartX, y, graphics);
				}
				sb.setLength(0);
				y += lineHeight;
				lineStart = i;
				x = 0;
			}
		}
		// The final partial line is drawn without trimming.
		if (y <= clipHeight) {
			GameContext.drawText(sb.toString(), lineStartX, y, graphics);
		}
		sb.setLength(0);
		return y + lineHeight;
	}

	void drawInstructions(Graphics graphics) {
		graphics.setColor(0x333333);
		graphics.fillRect(0, 0, 96, 65);
		// The clip is first set to the bottom bar for the back label, then narrowed to the text
		// area, whose width wrapText uses as the line width.
		graphics.setClip(0, 50, 96, 15);
		graphics.setFont(Font.getFont(0, 0, 0));
		graphics.setColor(0x000000);
		graphics.fillRect(0, 50, 96, 15);
		graphics.setColor(0xffffff0);
		GameContext.drawRightText("back", 65 - 14, graphics, this);
		graphics.setColor(0xffffff);
		graphics.setClip(5, 5, 86, 45);
		
		graphics.setFont(Font.getFont(0, 0, Font.SIZE_SMALL));
		graphics.setColor(0xffffff);
		lineSpacing = 12;
		int y = this.wrapText(graphics, scrollOffset, "move picture pieces with cursor keys. you can see entire image along with actual level time by pressing fire key. game is completed once you finish all of pictures. try to make it quick. the girls are waiting...");
		// pageCount is fixed on the first draw from the full text height: a return of 100 with a
		// step of 36 gives 2 pages and a scrollMin of -36.
		if (pageCount == 0) {
			pageCount = y / scrollStep;
		}
		this.scrollMin = 0 - (scrollStep * (pageCount - 1));
	}

	/**
	 * Shared by all instances; screen takes the state constants below and decides what paint draws
	 * and how keyPressed reacts.
	 */
	static int screen;
	static int menuIndex;
	static int settingsIndex;

	/**
	 * Row i sits at y = 5 + 15*i, and the highlight follows settingsIndex. Only four rows fit on
	 * the screen, so from the fifth row on the rows move up to keep the highlighted one in view.
	 * The row order must match the positions in keyPressed.
	 */
	void drawSettings(Graphics graphics) {
		graphics.setColor(0x333333);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(GameContext.backgroundImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
		GameContext.fillTranslucentRect(graphics, 0, 0, 96, 65, 0xaa333333);
		int rowHeight = 15;
		// Example: settingsIndex 5 gives rowY 5 - 2*15 = -25, so the highlight at -25 + 75 = 50
		// stays on screen.
		int rowY = 5 - Math.max(0, GameCanvas.settingsIndex - 3) * rowHeight;
		graphics.setColor(GameCanvas.HIGHLIGHT_COLOR);
		graphics.fillRect(2, rowY + (GameCanvas.settingsIndex * rowHeight), getWidth() - 4, 12);
		GameContext.drawLeftText("level", rowY, graphics, this);
		if (GameContext.difficulty == 0) GameContext.drawRightText("normal", rowY, graphics, this);
		else if (GameContext.difficulty == 1) GameContext.drawRightText("hard", rowY, graphics, this);
		else if (GameContext.difficulty == 2) GameContext.drawRightText("extreme", rowY, graphics, this);
		rowY += rowHeight;
		GameContext.drawLeftText("vibration", rowY, graphics, this);
		GameContext.drawRightText((GameCanvas.vibrationOn ? "on" : "off"), rowY, graphics, this);
		rowY += rowHeight;
		GameContext.drawLeftText("music", rowY, graphics, this);
		GameContext.drawRightText((GameCanvas.musicOn ? "on" : "off"), rowY, graphics, this);
		rowY += rowHeight;
		GameContext.drawLeftText("music vol.", rowY, graphics, this);
		GameContext.drawRightText(GameCanvas.musicVolume + "%", rowY, graphics, this);
		rowY += rowHeight;
		GameContext.drawLeftText("sounds", rowY, graphics, this);
		GameContext.drawRightText((GameCanvas.soundsOn ? "on" : "off"), rowY, graphics, this);
		rowY += rowHeight;
		GameContext.drawLeftText("sounds vol.", rowY, graphics, this);
		GameContext.drawRightText(GameCanvas.soundVolume + "%", rowY, graphics, this);
		rowY += rowHeight;
		GameContext.drawLeftText("save", rowY, graphics, this);
	}

	/**
	 * bestTimesDifficulty must be 0-2, or names stays null.
	 */
	void drawBestTimes(Graphics graphics, boolean showFullList) {
		graphics.setColor(0x333333);
		graphics.fillRect(0, 0, 96, 65);
		graphics.drawImage(GameContext.backgroundImage, 48, 32, Graphics.VCENTER | Graphics.HCENTER);
		GameContext.fillTranslucentRect(graphics, 0, 0, 96, 65, 0xaa333333);
		Vector names = null;
		if (GameCanvas.bestTimesDifficulty == 0) names = normalNames;
		else if (GameCanvas.bestTimesDifficulty == 1) names = hardNames;
		else if (GameCanvas.bestTimesDifficulty == 2) names = extremeNames;
		graphics.setColor(0x000000);
		graphics.fillRect(0, 0, 96, 15);
		GameContext.drawLeftText("level", 2, graphics, this);
		if (GameCanvas.bestTimesDifficulty == 0) GameContext.drawRightText("normal", 2, graphics, this);
		else if (GameCanvas.bestTimesDifficulty == 1) GameContext.drawRightText("hard", 2, graphics, this);
		else if (GameCanvas.bestTimesDifficulty == 2) GameContext.drawRightText("extreme", 2, graphics, this);
		// Rows start just below the 15 px header bar and are 8 px apart, each drawn 1 px below its
		// slot.
		int rowY = 15 - 2;
		int rowHeight = 8;
		int leftPad = 3;
		int count = names.size() - 1;
		for (int i = 0; i < count; ++i) {
			int y = rowY + (i * rowHeight);
			GameContext.drawLeftText(getScoreName(i, GameCanvas.bestTimesDifficulty), y + 1, graphics, this);
			int secs = getScoreTime(i, GameCanvas.bestTimesDifficulty);
			// Stored times are seconds shown as m:ss; 125 gives 2:05.
			int mins = secs / 60;
			secs = secs % 60;
			GameContext.drawRightText(String.valueOf(mins) + ":" + (secs < 10 ? "0" : "") + String.valueOf(secs), y + 1, graphics, this);
		}
		graphics.setClip(0, 0, 96, 65);
		graphics.setColor(0x000000);
		graphics.fillRect(0, 50, 96, 15);
		GameContext.drawRightText("back", 65 - 14, graphics, this);
	}

	/**
	 * Values of screen.
	 */
	static final int stateNone = 0;
	static final int stateLoading = 1;
	static final int stateMainMenu = 2;
	static final int stateReserved = 3;
	static final int stateSettings = 4;
	static final int stateInstructions = 5;
	static final int stateBestTimes = 6;
	static final int stateBestTimesFull = 7;

	static final int HIGHLIGHT_COLOR = 0xff3344;

	/**
	 * Each names vector pairs index by index with the times vector of the same difficulty, and
	 * every method here that changes one changes the other with it.
	 */
	public Vector normalNames = new Vector();
	public Vector normalTimes = new Vector();
	public Vector hardNames = new Vector();
	public Vector hardTimes = new Vector();
	public Vector extremeNames = new Vector();
	public Vector extremeTimes = new Vector();

	static SpriteAnimation cursor;

	/**
	 * Settings persisted in store "A"; the volumes are shown as percentages.
	 */
	static boolean soundsOn;
	static int soundVolume;
	static boolean musicOn;
	static int musicVolume;
	static boolean vibrationOn;

	static String playerName = "";
	/**
	 * Difficulty shown on the best-times screen, 0-2.
	 */
	static int bestTimesDifficulty = 0;
}
