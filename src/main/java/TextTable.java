/*
 * String tables read from the packed string file: one entry of 2-byte little-endian end offsets
 * and one entry of UTF-8 text, so string i runs from the end of string i-1 to its own end.
 */

/**
 * Only table 0 is used; the canvas loads it for the chosen language and reloads it when the
 * language changes.
 */
final class TextTable {
    /** Decoded strings per table, null while a table is not loaded. */
    private static String[][] tables = new String[1][];

    /** Nothing to set up; the tables are static. */
    TextTable() {
    }

    /** Decodes every string of a table from its offset entry and its text entry. */
    static void load(int table, byte[] index, byte[] text) {
        int count = index.length / 2;
        String[] strings = new String[count];
        int start = 0;
        for(int i = 0; i < count; ++i) {
            int end = index[i * 2] & 255 | (index[i * 2 + 1] & 255) << 8;
            try {
                strings[i] = new String(text, start, end - start, "UTF-8");
            } catch(Exception e) {
                strings[i] = "";
            }
            start = end;
        }

        tables[table] = strings;
    }

    /** Returns string id of a table, or an empty string for an id the table does not hold. */
    static String get(int table, int id) {
        String[] strings = tables[table];
        if(strings == null || id < 0 || id >= strings.length) {
            return "";
        }

        return strings[id];
    }

    /** Drops a table so another language can be loaded in its place. */
    static void unload(int table) {
        tables[table] = null;
    }
}
