package game;

/**
 * One attack of an actor type, from the attack table: damage (cost), percent chance (weight),
 * distance band (range), animation sequence (animId), lunge speed (offset) and behaviour code.
 */
final class Tile {

    public int id;

    public int cost;

    public int weight;

    public int range;

    public int animId;

    public int offset;

    public int code;

    public boolean ready;

    public long readyTime;

    Tile(int id, int cost, int weight, int range, int animId, int offset, int code) {
        this.id = id;
        this.cost = cost;
        this.weight = weight;
        this.range = range;
        this.animId = animId;
        this.offset = offset;
        this.code = code;
        this.ready = true;
    }

    Tile(Tile other) {
        this(other.id, other.cost, other.weight, other.range, other.animId, other.offset, other.code);
    }
}
