/*
 * Keeps a sprite's position both as whole pixels and as FixedPoint values, with a fixed-point
 * velocity limited to maxSpeed on each axis. init must run before the sprite moves, because
 * maxSpeed starts at 0 and would clamp any velocity to nothing. update turns elapsed milliseconds
 * into whole 100 ms steps, moves along x and then y, and undoes any axis move that world.blocked
 * rejects. The stateId range tests sort sprites into kinds that subclasses branch on.
 */
package game;

import javax.microedition.lcdui.Graphics;

import lib.math.fixed.point.FixedPoint;

/**
 * Base moving-sprite class: fixed-point position and velocity plus a bounding box.
 */
public abstract class Sprite {
    /** Two pi in fixed point. */
    private static final int twoPi = FixedPoint.mul(FixedPoint.PI, FixedPoint.toFixed(2));

    /** Degrees per radian in fixed point. */
    private static final int degreesPerRadian = FixedPoint.div(FixedPoint.toFixed(360), twoPi);

    /** Sine of 270 degrees, fixed point. */
    private static int sinValue = FixedPoint.sin(toRadians(270));

    /** Cosine of 270 degrees, fixed point. */
    private static int cosValue = FixedPoint.cos(toRadians(270));

    public int stateId;

    public int x;

    public int y;

    public int width;

    public int height;

    public int fixedX;

    public int fixedY;

    public int prevFixedX;

    public int prevFixedY;

    private int velX;

    private int velY;

    private int stepX;

    private int stepY;

    /**
     * When nonzero, update adds a push along the fixed 270 degree direction to the velocity on
     * each call that moves.
     */
    private int angle;

    private int maxSpeed;

    /**
     * Leftover milliseconds from earlier updates, carried forward so no time is lost between 100
     * ms steps.
     */
    private long lastTick = 0L;

    private Sprite parent;

    private Sprite child;
    public ArrayUtil world;
    public boolean active;
    public boolean visible;
    public int depth;
    public int halfWidth;
    public int halfHeight;
    public int bottomOffset;

    public Sprite(ArrayUtil world) {
        this.world = world;
    }

    /**
     * Places the sprite, clears its velocity and sets the speed limit
     * (given in tenths) and marks it active and visible.
     */
    public final void init(Sprite parent, int x, int y, int width, int height, int depth, int maxSpeed, int bottomOffset) {
        // Only position, angle, velocity, speed limit and flags are set; the parent, size, depth
        // and bottomOffset arguments are not stored.
        this.setPosition(x, y);
        // 0 divided by 10 is 0, so init always clears the angle.
        this.angle = FixedPoint.div(0, FixedPoint.toFixed(10));
        // Velocity is cleared before maxSpeed is replaced, so the clamp inside setVelocity still
        // uses the old limit, which makes no difference for zero.
        this.setVelocity(0, 0);
        // The limit is in tenths: a maxSpeed of 25 becomes 2.5 units per 100 ms step.
        this.maxSpeed = FixedPoint.div(FixedPoint.toFixed(maxSpeed), FixedPoint.toFixed(10));
        this.active = true;
        this.visible = true;
    }

    public final Sprite getParent() {
        return this.parent;
    }

    public final void setParent(Sprite parent) {
        this.parent = parent;
    }

    public final Sprite getChild() {
        return this.child;
    }

    public final void setChild(Sprite child) {
        this.child = child;
    }

    public final void stop() {
        this.active = false;
        this.visible = false;
    }

    public abstract void draw(Graphics g, int screenPx, int screenPy);

    public final void setPosition(int x, int y) {
        this.fixedX = FixedPoint.toFixed(x);
        this.x = x;
        this.fixedY = FixedPoint.toFixed(y);
        this.y = y;
    }

    /** Sets the velocity in tenths, clamped to the speed limit. */
    public final void setVelocity(int velocityX, int velocityY) {
        // Example: with a limit of 2.5, setVelocity(30, -40) stores 2.5 and -2.5.
        this.velX = FixedPoint.div(FixedPoint.toFixed(velocityX), FixedPoint.toFixed(10));
        this.velY = FixedPoint.div(FixedPoint.toFixed(velocityY), FixedPoint.toFixed(10));
        if (this.velX > this.maxSpeed) {
            this.velX = this.maxSpeed;
        } else if ((this.velX < (-this.maxSpeed))) {
            this.velX = -this.maxSpeed;
        }
        if (this.velY > this.maxSpeed) {
            this.velY = this.maxSpeed;
        } else if ((this.velY < (-this.maxSpeed))) {
            this.velY = -this.maxSpeed;
        }
    }

    public final int getVelX() {
        // Converts to whole units before multiplying by ten, so the result is always a multiple of
        // 10 and tenths set through setVelocity may not read back exactly.
        return FixedPoint.toInt(velX) * 10;
    }

    public final int getVelY() {
        return FixedPoint.toInt(velY) * 10;
    }

    public final boolean collidesWith(int otherX, int otherY, int otherW, int otherH) {
        // A zero-width or zero-height box never collides.
        if ((otherW == 0) || (otherH == 0)) {
            return false;
        }
        // Edges that touch count as a hit, since only strict gaps return false. Horizontally the
        // sprite spans x plus or minus halfWidth; vertically it spans from y minus bottomOffset up
        // to y.
        int rightDx = x + halfWidth;
        int leftDx = x - halfWidth;
        if ((rightDx < otherX) || (leftDx > (otherX + otherW))) {
            return false;
        }
        int topDx = y;
        int bottomDx = y - bottomOffset;
        if ((topDx < otherY) || (bottomDx > (otherY + otherH))) {
            return false;
        }
        return true;
    }

    public void act() {
    }

    public void update(long elapsedMs) {
        // Move in whole 100 ms steps and carry the remainder to the next call.
        int intTime = (int) (elapsedMs + this.lastTick);
        // Example: 250 ms with nothing carried gives 2 steps and keeps 50; a following 30 ms gives
        // 0 steps and keeps 80; then 40 ms gives 1 step and keeps 20.
        int step = intTime / 100;
        this.lastTick += (elapsedMs - (step * 100));
        // Returning here keeps the carried remainder, so several short frames add up to a step
        // later.
        if (step <= 0) {
            return;
        }
        step = FixedPoint.toFixed(step);
        // cosValue and sinValue hold cos and sin of 270 degrees, so stepX is near 0 and stepY near
        // angle, and the push points toward growing y.
        if (this.angle != 0) {
            this.stepX = FixedPoint.mul(this.angle, cosValue);
            this.stepY = FixedPoint.mul(this.angle, -sinValue);
            this.velX = FixedPoint.add(this.velX, this.stepX);
            this.velY = FixedPoint.add(this.velY, this.stepY);
        }
        // Acceleration can push past the limit, so velocity is clamped again before moving.
        if (this.velX > this.maxSpeed) {
            this.velX = this.maxSpeed;
        } else if ((this.velX < (-this.maxSpeed))) {
            this.velX = -this.maxSpeed;
        }
        if (this.velY > this.maxSpeed) {
            this.velY = this.maxSpeed;
        } else if ((this.velY < (-this.maxSpeed))) {
            this.velY = -this.maxSpeed;
        }
        // Saved before moving so a blocked axis can be put back exactly.
        this.prevFixedX = this.fixedX;
        this.prevFixedY = this.fixedY;
        int movedX = FixedPoint.mul(this.velX, step);
        this.fixedX = FixedPoint.add(this.fixedX, movedX);
        this.x = FixedPoint.toInt(this.fixedX);
        // X is tried alone first; if blocked it reverts but Y still moves, which lets the sprite
        // slide along a wall. The test box is twice halfWidth wide and runs from halfHeight above
        // y down to y.
        if (this.world.blocked(this, this.x - this.halfWidth,
                this.y - this.halfHeight, this.halfWidth << 1,
                this.halfHeight)) {
            this.fixedX = this.prevFixedX;
            this.x = FixedPoint.toInt(this.fixedX);
        }
        int movedY = FixedPoint.mul(this.velY, step);
        this.fixedY = FixedPoint.add(this.fixedY, movedY);
        this.y = FixedPoint.toInt(this.fixedY);
        // This check uses the x already settled above.
        if (this.world.blocked(this, this.x - this.halfWidth,
                this.y - this.halfHeight, this.halfWidth << 1,
                this.halfHeight)) {
            this.fixedY = this.prevFixedY;
            this.y = FixedPoint.toInt(this.fixedY);
        }
        // Only sprites in the 1..200 range leave a trail, and only while the world shows trails.
        if (this.isSmallState() && this.world.showTrail) {
            this.world.trail(this.x, this.y);
        }
    }

    /** True when stateId is in 1..200. */
    public final boolean isSmallState() {
        if ((this.stateId <= 0) || (this.stateId >= 201)) {
            return false;
        }
        return true;
    }

    /** True when stateId is in 1601..2000. */
    public final boolean isLargeState() {
        if ((this.stateId <= 1600) || (this.stateId >= 2001)) {
            return false;
        }
        return true;
    }

    /** True when stateId is in 1601..1680. */
    public final boolean isFirstLarge() {
        if ((this.stateId <= 1600) || (this.stateId >= 1681)) {
            return false;
        }
        return true;
    }

    /** True when stateId is in 1681..2000. */
    public final boolean isSecondLarge() {
        if ((this.stateId <= 1680) || (this.stateId >= 2001)) {
            return false;
        }
        return true;
    }

    /** True when stateId is in 401..500. */
    public final boolean isMidA() {
        if ((this.stateId <= 400) || (this.stateId >= 501)) {
            return false;
        }
        return true;
    }

    /** True when stateId is in 501..600. */
    public final boolean isMidB() {
        if ((this.stateId <= 500) || (this.stateId >= 601)) {
            return false;
        }
        return true;
    }

    /**
     * Dividing degrees by degrees per radian gives radians. This runs during static setup, so
     * degreesPerRadian must be set before sinValue and cosValue, and their declaration order
     * ensures that.
     */
    private static int toRadians(int degrees) {
        return FixedPoint.div(FixedPoint.toFixed(degrees), degreesPerRadian);
    }
}
