/*
 * Holds an array of text lines by reference; the kind argument is not stored.
 */
package game;

final class TextBank {

    String[] lines;

    TextBank(int kind, String[] lines) {
        this.lines = lines;
    }
}
