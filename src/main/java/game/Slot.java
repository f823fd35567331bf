/*
 * Holds one int value; the id argument is not kept.
 */
package game;

final class Slot {

    public int value;

    Slot(int id, int value) {
        this.value = value;
    }
}
