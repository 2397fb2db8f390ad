/*
 * Calls the canvas's private record, save and back-stack methods directly by reflection. The
 * @Before method stops the frame loop with pauseLoop so it cannot change the same fields
 * meanwhile. The @After method lets the loop run again even when a test fails.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The rules progress rests on: the records, saving and loading, and the back stack. */
public class ProgressRulesTest {
    private Object canvas;

    @Before
    public void pausedGame() {
        Emulator.restart();
        Emulator.mainMenu();
        canvas = Emulator.canvas();
        Emulator.pauseLoop();
    }

    @After
    public void resume() {
        Emulator.resumeLoop();
    }

    @Test
    public void recordsAreAddedInOrderAndHoldLittleEndianIntsAndFlags() throws Exception {
        RecordStore store = RecordStore.openRecordStore("rules", true);
        // Writing record 3 into the empty store is expected to add records 1 to 3. Ints go out
        // little-endian: 190000 is 0x0002E630, stored as 30 E6 02 00, and -2 is stored as FE FF FF
        // FF.
        Emulator.call(canvas, "writeRecord", store, 3, new int[] { 190000, -2 });
        assertEquals("writing record 3 adds records 1..3", 3, store.getNumRecords());
        assertArrayEquals(new byte[] { 0x30, (byte) 0xE6, 0x02, 0, (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF }, store.getRecord(3));
        assertArrayEquals(new int[] { 190000, -2 }, (int[]) Emulator.call(canvas, "readInts", store, 3));
        Emulator.call(canvas, "writeRecord", store, 1, new boolean[] { true, false });
        assertArrayEquals(new byte[] { 1, 0 }, store.getRecord(1));
        store.setRecord(2, new byte[] { 1, 2 }, 0, 2);
        // Byte 1 reads as true; any other value, here 2, reads as false.
        assertArrayEquals("only a 1 reads as true", new boolean[] { true, false }, (boolean[]) Emulator.call(canvas, "readBooleans", store, 2));
        // A record id the store does not hold reads as null, not as an exception.
        assertNull(Emulator.call(canvas, "readInts", store, 9));
        store.closeRecordStore();
        RecordStore.deleteRecordStore("rules");
    }

    @Test
    public void progressIsSavedAndReadBack() {
        ((boolean[]) Emulator.get(canvas, "carUnlocked"))[4] = true;
        ((int[]) Emulator.get(canvas, "bestTime"))[2] = 123456;
        Emulator.set(canvas.getClass(), "controlMode", (byte) 1);
        Emulator.call(canvas, "saveProgress");
        // The progress is cleared in memory between the save and the load, and controlMode is
        // zeroed by hand, so the asserts below pass only on the values loadSave reads back.
        Emulator.call(canvas, "resetProgress");
        Emulator.set(canvas.getClass(), "controlMode", (byte) 0);
        Emulator.call(canvas, "loadSave");
        assertEquals(true, ((boolean[]) Emulator.get(canvas, "carUnlocked"))[4]);
        assertEquals(123456, ((int[]) Emulator.get(canvas, "bestTime"))[2]);
        assertEquals(1, Emulator.getInt(canvas.getClass(), "controlMode"));
    }

    @Test
    public void backStackKeepsTenEntriesAndRunsDryToMinusOne() {
        Emulator.call(canvas, "resetStateStack");
        for (short id = 1; id <= 9; ++id) {
            Emulator.call(canvas, "pushState", id);
        }
        // The expected values show that 9 does not stay on the stack: the first pop gives 8, the
        // seven pops below take 7 down to 1, and from then on every pop gives -1.
        assertEquals("the tenth push is dropped", 8, ((Number) Emulator.call(canvas, "popState")).intValue());
        for (int i = 0; i < 7; ++i) {
            Emulator.call(canvas, "popState");
        }
        assertEquals(-1, ((Number) Emulator.call(canvas, "popState")).intValue());
        assertEquals(-1, ((Number) Emulator.call(canvas, "popState")).intValue());
        assertEquals("an empty stack gives -1", -1, ((Number) Emulator.call(canvas, "popState")).intValue());
    }
}
