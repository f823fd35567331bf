/*
 * Drives one enemy sprite whose animation decides where it can hit the player. spawn must run
 * first: it stores the kind in stateId, which isMidA and isMidB test, and it builds the animations
 * from the world's sheets. update steps movement and animation. For the second kind it also reads
 * the hit-box rows named by the frame's action code. On a hit it moves the player's progress into
 * owner's coins, or knocks the player down when none is left.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Enemy extends Sprite {

    public Animation anim;

    private Animation effect;

    public int stage;

    private Game owner;

    public int baseFrame;

    public Point spriteSet;
    /**
     * Set only for the second range kind; its value is how much progress one hit takes.
     */
    private Slot hitInfo;

    public int extra;

    public Enemy(Game owner, ArrayUtil world) {
        super(world);
        this.owner = owner;
    }

    /**
     * stateId is set before the range tests because isMidA and isMidB read it. A mode below 100
     * picks that sheet and starts at stage 0; otherwise sheet 0 is used, starting at baseFrame.
     */
    public final void spawn(int sheetIdx, int position, int mode, int x, int y) {
        this.stateId = sheetIdx;
        spriteSet = null;
        hitInfo = null;
        if (isMidA()) {
            spriteSet = world.points[position];
            if (mode < 100) {
                anim = new Animation(world.sheets[mode], 0, 0);
                stage = 0;
            } else {
                anim = new Animation(world.sheets[0], baseFrame, 0);
                stage = baseFrame;
            }
            effect = new Animation(world.sheets[0], 13, 0);
        } else if (isMidB()) {
            hitInfo = world.slots[position];
            anim = new Animation(world.altSheets[mode], baseFrame, 0);
            stage = baseFrame;
        }
        // A maxSpeed of 0 here clamps every velocity to zero, so Sprite.update never moves the
        // enemy and only its animation changes.
        super.init(null, x, y, 0, 0, 0, 0, 0);
    }

    public final void update(long dt) {
        super.update(dt);
        anim.advance();
        if (isMidA()) {
            effect.advance();
        }
        // Stage 1 plays once: after its first full loop the enemy switches to baseFrame and
        // becomes active.
        if (anim.loopCount > 0 && isMidA() && stage == 1) {
            setStage(baseFrame, true);
            active = true;
        }
        if (world.mode == 2 || !isMidB() || anim.actionCode <= 0) {
            return;
        }
        // Each decimal digit of the action code selects a hit box of the current frame.
        int[] grid = new int[5];
        grid[0] = anim.actionCode / 10000;
        grid[1] = (anim.actionCode % 10000) / 1000;
        grid[2] = (anim.actionCode % 1000) / 100;
        grid[3] = (anim.actionCode % 100) / 10;
        grid[4] = anim.actionCode % 10;
        // Cleared so a frame's code triggers at most one hit check, because advance writes a new
        // code only on the next frame change.
        anim.actionCode = 0;
        if (world.player.timerActive || !world.player.active) {
            return;
        }
        // Each digit names a hit-box row of the current frame. Example: 12000 checks rows 1 and 2,
        // and the loop stops at the first zero digit.
        for (int i = 0; i < grid.length && grid[i] > 0; i++) {
            int rx = x + anim.frames.frames[anim.sequence][anim.frameIndex][grid[i]][4];
            int ry = y + anim.frames.frames[anim.sequence][anim.frameIndex][grid[i]][5];
            int rw = anim.frames.frames[anim.sequence][anim.frameIndex][grid[i]][2];
            int rh = anim.frames.frames[anim.sequence][anim.frameIndex][grid[i]][3];
            // The box is shifted 10 pixels down before the test. The player's box is twice
            // halfWidth wide and runs from halfHeight above the player's y down to y.
            ry = ry + 10;
            if (GraphicsUtil.rectsOverlap(rx, ry, rw, rh,
                    world.player.x - world.player.halfWidth, world.player.y - world.player.halfHeight,
                    world.player.halfWidth << 1, world.player.halfHeight)) {
                // The combo counts even when a shield then blocks the damage. Achievement 13
                // unlocks once, when the count passes 3.
                owner.combo++;
                if (owner.combo > 3 && owner.achieved[13] == 0) {
                    owner.achieved[13] = 1;
                    owner.unlock(owner.achievementTable, 13);
                }
                if (world.player.shielded) {
                    return;
                }
                int pr = hitInfo.value;
                // Only what the player has is taken: with progress 3 and a value of 5, progress
                // becomes 0 and pr becomes 3, so coins rise by 3.
                world.player.progress -= pr;
                if (world.player.progress < 0) {
                    pr = pr + world.player.progress;
                    world.player.progress = 0;
                }
                owner.coins += pr;
                // Empty progress sets state 7 and stops the blinking; otherwise the player goes
                // inactive and blinks for 2000 ms.
                if (world.player.progress == 0) {
                    world.player.state = 7;
                    world.player.busy = false;
                    world.player.animator.hidden = false;
                    world.player.timerActive = false;
                } else {
                    world.player.active = false;
                    world.player.animator.hidden = true;
                    world.player.timerActive = true;
                    world.player.timerStart = System.currentTimeMillis();
                    world.player.timerDuration = 2000;
                }
                // One hit a frame: the hero is now down or blinking.
                return;
            }
        }
    }

    public final void draw(Graphics g, int cameraX, int cameraY) {
        anim.draw(g, (x - cameraX + world.originX),
                (y - cameraY + world.originY + world.extraOffsetY));
        if (isMidA() && stage > 0) {
            effect.draw(g, (x - cameraX + world.originX),
                    (y - cameraY + world.originY + world.extraOffsetY));
        }
    }

    public final void act() {
        world.tickSprite(this);
    }

    /**
     * forceRestart is ignored: the sequence always restarts, reversed.
     */
    public final void setStage(int stage, boolean forceRestart) {
        anim.setSequence(stage, true, true);
        this.stage = stage;
    }
}
