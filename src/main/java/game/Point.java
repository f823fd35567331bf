/*
 * Mutable pair of integer X and Y coordinates.
 */
package game;

final class Point {
    public int X;
    public int Y;

    Point(int i, int x, int y) {
        X = x;
        Y = y;
    }
}
