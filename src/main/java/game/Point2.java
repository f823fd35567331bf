/*
 * Holds an x and y pair; the first constructor argument is not stored.
 */
package game;

final class Point2 {
    public int x;
    public int y;

    Point2(int di, int x, int y) {
        this.x = x;
        this.y = y;
    }
}
