package game;

/**
 * One attack of an actor type, from the attack table: damage, percent chance, distance band
 * (range), animation sequence (animId), lunge speed and behaviour code.
 */
final class Tile {

    public int id;

    public int damage;

    public int chance;

    /**
     * Counts in the same units as damage tests elsewhere use; not read in this file.
     */
    public int range;

    public int animId;

    public int lungeSpeed;

    public int code;

    public boolean ready;

    public long readyTime;

    Tile(int id, int damage, int chance, int range, int animId, int lungeSpeed, int code) {
        this.id = id;
        this.damage = damage;
        this.chance = chance;
        this.range = range;
        this.animId = animId;
        this.lungeSpeed = lungeSpeed;
        this.code = code;
        // Every attack starts ready, copies included.
        this.ready = true;
    }

    /**
     * Copies only the table values, so ready is reset to true and readyTime to 0 whatever the
     * source held.
     */
    Tile(Tile other) {
        this(other.id, other.damage, other.chance, other.range, other.animId, other.lungeSpeed, other.code);
    }
}
