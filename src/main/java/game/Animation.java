/*
 * Plays one sequence of a SpriteSheet frame by frame, timed against the wall clock. setSequence
 * picks what plays. advance is called each tick to step the frame once its time is up, and it
 * decodes the new frame's action code into move, step and effect flags, offsets and hit size. draw
 * renders the current frame and can add an effect frame from Game.effectSheet beneath it or on top
 * of it. Callers read the public flags after advance, and they keep their values until the next
 * frame change.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Sprite-animation controller.
 */
public final class Animation {

    public SpriteSheet frames;

    public int sequence;

    public int frameIndex;

    public long lastFrameTime;

    public int loopCount;

    private boolean reversed;

    public int duration;

    public int actionCode;

    public int offsetX;

    public int offsetY;

    public int hitWidth;

    public int hitHeight;

    public boolean isMove;

    public boolean hasStep;

    public boolean hasScreenEffect;

    private boolean hasEffectAfter;

    private boolean hasEffectBefore;

    public int moveStep;

    public int stepKind;

    public int stepSize;

    private int effectId;

    public int actionValue;

    public boolean hidden;

    /**
     * The mirror argument is not used. On a fresh object sequence is already 0 and reversed false,
     * so asking for sequence 0 starts nothing and lastFrameTime stays 0, which makes the first
     * advance step at once. Afterwards reversed is set to true whatever setSequence did.
     */
    public Animation(SpriteSheet frames, int sequence, int mirror) {
        this.frames = frames;
        this.setSequence(sequence, false, false);
        this.frameIndex = 0;
        this.reversed = true;
    }

    /** Starts the sequence unless it is already running with the same orientation and no restart is forced. */
    public final void setSequence(int sequence, boolean restart, boolean reversed) {
        // A change of orientation alone restarts the sequence, so flipping direction rewinds to
        // frame 0 and clears loopCount.
        if ((this.sequence != sequence) || restart || (this.reversed != reversed)) {
            this.sequence = sequence;
            this.frameIndex = 0;
            this.loopCount = 0;
            this.lastFrameTime = System.currentTimeMillis();
            this.reversed = reversed;
        }
    }

    /**
     * Setting lastFrameTime to 0 makes the next advance step at once, since the elapsed time is
     * then the whole clock value.
     */
    public final void reset() {
        this.frameIndex = 0;
        this.lastFrameTime = 0;
        this.loopCount = 0;
    }

    public final int getLoopCount() {
        return this.loopCount;
    }

    /** Draws the current frame with its effects; when hidden, every other frame is skipped. */
    public final void draw(Graphics g, int screenX, int screenY) {
        if (!((this.hidden) && ((this.frameIndex % 2) == 0))) {
            // Effect frames come from sequence 0 of the shared effect sheet, with effectId as the
            // frame index; hasEffectBefore draws it beneath the sprite frame and hasEffectAfter
            // draws it on top.
            if (this.hasEffectBefore) {
                Game.effectSheet.drawFrame(g, 0, this.effectId, screenX, screenY,
                        this.reversed);
            }
            this.frames.drawFrame(g, this.sequence, this.frameIndex, screenX, screenY,
                    this.reversed);
            if (this.hasEffectAfter) {
                Game.effectSheet.drawFrame(g, 0, this.effectId, screenX, screenY,
                        this.reversed);
            }
        }
    }

    /**
     * Advances to the next frame once the frame's duration has passed and
     * decodes the frame's action code.
     */
    public final void advance() {
        try {
            long now = System.currentTimeMillis();
            long elapsed = now - this.lastFrameTime;
            // A frame stays on screen for duration times the canvas's frame time in ms.
            if (elapsed <= (this.duration * Game.instance.frameTime)) {
                return;
            }
            // The wait just checked used the old frame's duration; the new frame's duration is
            // loaded at the end of this method.
            ++this.frameIndex;
            this.lastFrameTime = System.currentTimeMillis();
            // Running past the last frame wraps to 0 and counts one finished loop, which Enemy
            // reads to end a sequence that plays once.
            if (this.frameIndex >= this.frames.frames[this.sequence].length) {
                this.frameIndex = 0;
                ++this.loopCount;
            }
            this.actionCode = this.frames.frames[this.sequence][this.frameIndex][0][0];
            // Every decoded flag is cleared first, so nothing from the previous frame survives,
            // even when the new code is 0.
            this.isMove = false;
            this.hasStep = false;
            this.hasScreenEffect = false;
            this.hasEffectAfter = false;
            this.hasEffectBefore = false;
            this.moveStep = 0;
            this.stepKind = 0;
            this.stepSize = 0;
            this.effectId = 0;
            this.actionValue = 0;
            if (this.actionCode != 0) {
                // The code is stored as a signed short.
                if (this.actionCode < 0) {
                    // Example: a stored -5536 becomes 60000 here.
                    this.actionCode += 65536;
                }
                // The leading digit picks the kind: 1 to 3 is a move with that step, 4 is an
                // effect drawn after the frame, and 5 or more is one drawn before it, both taking
                // the last digit as effectId. Example: 12345 gives a move of step 1, stepKind 2
                // with stepSize 34 and screen effect 5; 40003 gives effect 3 drawn after the frame
                // and no step.
                int moveKind = this.actionCode / 10000;
                if (moveKind > 0) {
                    if (moveKind < 4) {
                        this.isMove = true;
                        this.moveStep = moveKind;
                    } else if (moveKind < 5) {
                        this.hasEffectAfter = true;
                        this.effectId = this.actionCode % 10;
                    } else {
                        this.hasEffectBefore = true;
                        this.effectId = this.actionCode % 10;
                    }
                }
                // Digit 2 picks a step forward or back; digits 3 and 4 give its size.
                this.stepKind = (this.actionCode % 10000) / 1000;
                if (this.stepKind > 0) {
                    this.hasStep = true;
                    this.stepSize = (this.actionCode % 1000) / 10;
                }
                // The last digit is the effect id when an effect is set; otherwise a nonzero last
                // digit sets a screen effect.
                if (!this.hasEffectAfter && !this.hasEffectBefore) {
                    this.actionValue = this.actionCode % 10;
                    if (this.actionValue > 0) {
                        this.hasScreenEffect = true;
                    }
                }
            }
            // Row 0 of each frame holds its data: index 0 the action code, 1 the duration in
            // canvas frame times, 4 and 5 the x and y offsets, 6 and 7 the hit width and height.
            this.duration = this.frames.frames[this.sequence][this.frameIndex][0][1];
            this.hitWidth = this.frames.frames[this.sequence][this.frameIndex][0][6];
            this.hitHeight = this.frames.frames[this.sequence][this.frameIndex][0][7];
            if (!this.reversed) {
                // When not reversed, the x offset is mirrored from the other edge: an offset of 10
                // with width 20 gives -30. The short cast keeps the result in 16 bits.
                int offsetX = (-this.frames.frames[this.sequence][this.frameIndex][0][4])
                        - this.frames.frames[this.sequence][this.frameIndex][0][6];
                this.offsetX = (short) offsetX;
                this.offsetY = this.frames.frames[this.sequence][this.frameIndex][0][5];
            } else {
                this.offsetX = this.frames.frames[this.sequence][this.frameIndex][0][4];
                this.offsetY = this.frames.frames[this.sequence][this.frameIndex][0][5];
            }
        } catch (Exception e) {
            // Any exception, such as a missing sequence or frame, is logged with the sequence
            // number and swallowed, and fields set before it keep their new values.
            System.out.println(new StringBuffer().append("Action: ").append(this.sequence).toString());
            e.printStackTrace();
        }
    }
}
