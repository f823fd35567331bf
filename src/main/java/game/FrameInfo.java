/*
 * Plain record of a frame's bounds, offsets, size and timing, with no behavior.
 */
package game;

final class FrameInfo {
    short left;
    short top;
    short right;
    short bottom;
    short offsetX;
    short offsetY;
    short frameWidth;
    short frameHeight;
    int duration;
    int delay;
    boolean loop;
    Animation anim;
}
