/*
 * Holds a names array and a values array, both stored as given.
 */
package game;

final class NameValueTable {
    public String[]             names;
    public int[]                values;

    NameValueTable(int i, String[] names, int[] values) {
        this.names = names;this.values = values;
    }

}
