import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The layout of record 1 of store "/p" as Screen.saveRecords writes it (settings bytes, high-score
 * block, then the 14 saved records when a game is saved) and a restart reading it back: a new
 * Screen built while ByteUtil.basePath is null.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RecordStoreTest {

	@BeforeClass
	public static void startGame() throws Exception {
		GameDriver.startToMenu(-6);
		GameDriver.hold(true); // the title stays still while the statics are swapped
	}

	static DataInputStream record() throws Exception {
		RecordStore rs = RecordStore.openRecordStore("/p", false);
		try {
			assertEquals(1, rs.getNumRecords());
			return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
		} finally {
			rs.closeRecordStore();
		}
	}

	static void restart() throws Exception {
		Screen.saveState = new byte[5];
		Screen.saveData = new SaveData();
		Screen.savedRecords = null;
		ByteUtil.basePath = null;
		new TitleScreen(GameDriver.canvas);
	}

	@Test
	public void a_settingsTableAndSavedGame() throws Exception {
		byte[] settings = { 3, 1, 2, 0, 0 };
		System.arraycopy(settings, 0, Screen.saveState, 0, 5);
		for (int i = 0; i < 10; i++) {
			Screen.saveData.names[i] = "N" + i;
			Screen.saveData.scores[i] = 100000 - i;
			Screen.saveData.levels[i] = i;
		}
		Screen.savedRecords = new byte[14][];
		for (int i = 0; i < 14; i++)
			if (i % 3 != 2)
				Screen.savedRecords[i] = new byte[] { (byte) i, (byte) -i, 7 };
		Screen.savedRecords[4] = new byte[0]; // an empty slot is stored as length 0
		Screen.saveRecords();
		DataInputStream in = record();
		for (int i = 0; i < 4; i++)
			assertEquals(settings[i], in.readByte());
		assertEquals(1, in.readByte()); // a saved game follows
		for (int i = 0; i < 10; i++) {
			assertEquals("N" + i, in.readUTF());
			assertEquals(100000 - i, in.readInt());
			assertEquals(i, in.readInt());
		}
		for (int i = 0; i < 14; i++) {
			byte[] slot = Screen.savedRecords[i];
			assertEquals(slot == null ? 0 : slot.length, in.readShort());
			for (int k = 0; slot != null && k < slot.length; k++)
				assertEquals(slot[k], in.readByte());
		}
		assertEquals(0, in.available());
		byte[][] saved = Screen.savedRecords;
		restart();
		assertArrayEquals(new byte[] { 15, 1, 2, 0, 1 }, Screen.saveState); // every level is offered
		assertEquals("N9", Screen.saveData.names[9]);
		assertEquals(100000 - 9, Screen.saveData.scores[9]);
		assertEquals(9, Screen.saveData.levels[9]);
		assertNull(Screen.savedRecords[4]);
		saved[4] = null;
		assertArrayEquals(saved, Screen.savedRecords);
	}

	@Test
	public void b_withoutSavedGameTheRecordEndsAfterTheTable() throws Exception {
		Screen.savedRecords = null;
		Screen.saveRecords();
		DataInputStream in = record();
		in.skipBytes(4);
		assertEquals(0, in.readByte());
		for (int i = 0; i < 10; i++) {
			in.readUTF();
			in.skipBytes(8);
		}
		assertEquals(0, in.available());
		Screen.savedRecords = new byte[14][];
		restart();
		assertNull(Screen.savedRecords);
		assertEquals(1, Screen.saveState[1]);
	}

	@Test
	public void c_noRecordGivesTheDefaults() throws Exception {
		RecordStore.deleteRecordStore("/p");
		restart();
		assertArrayEquals(new byte[] { 15, 2, 2, 0, 0 }, Screen.saveState); // both volumes at index 2
		assertNull(Screen.savedRecords);
	}
}
