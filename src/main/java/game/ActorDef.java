/*
 * Holds one actor type's stats and its attack tiles. The table constructor turns each attack id
 * into the shared tile in ArrayUtil.tiles, finding its position in ArrayUtil.tileIds with indexOf.
 * The copy constructor copies every field and builds its own attacks array with new Tile objects.
 * Both constructors need ArrayUtil.tileIds and ArrayUtil.tiles filled in matching order first,
 * because a position in one picks the entry in the other.
 */
package game;

final class ActorDef {

    public int typeId;

    private int state;

    private int timer;

    private int ticks;

    private int frameCount;

    public int maxHp;

    public int attack;

    public int defense;

    private int pauseTime;

    public int health;

    public int resource;

    public int width;

    public int height;

    public int range;

    public int reward;

    public int cooldown;

    public int damage;

    public int gold;

    public int score;

    public int level;

    public String name;

    public Tile[] attacks;

    public int iconX;

    public int iconY;

    /**
     * The table constructor never sets stepX, stepY or dropHp, so they stay 0 there; only the copy
     * constructor carries them over.
     */
    public int stepX;

    public int stepY;

    public int dropHp;

    /**
     * Builds a definition from raw table values; state starts at 1, cooldown at 4, and ticks,
     * frames, pause time and resource at 0 whatever is passed in.
     */
    ActorDef(int typeId, int kind, int timer, int initialTicks, int initialFrameCount,
             int maxHp, int attack, int defense, int initialPauseTime, int health,
             int initialResource, int width, int height, int range, int reward,
             int initialCooldown, int damage, int gold, int score, int level,
             int extraValue, String name, int[] attackIds, int iconX, int iconY) {

        this.typeId = typeId;
        this.state = 1;
        this.timer = timer;
        this.ticks = 0;
        this.frameCount = 0;
        this.maxHp = maxHp;
        this.attack = attack;
        this.defense = defense;
        this.pauseTime = 0;
        this.health = health;
        this.resource = 0;
        this.width = width;
        this.height = height;
        this.range = range;
        this.reward = reward;
        this.cooldown = 4;
        this.damage = damage;
        this.gold = gold;
        this.score = score;
        this.level = level;
        this.name = name;

        // A null id list gives a null attacks array rather than an empty one.
        if (attackIds == null) {
            this.attacks = null;
        } else {
            int length = attackIds.length;
            this.attacks = new Tile[length];
            for (int i = 0; i < length; i++) {
                // The tile is found by its position in tileIds, and the same position in tiles
                // holds the shared Tile object that this definition then points to.
                int index = ActorDef.indexOf(attackIds[i], ArrayUtil.tileIds);
                this.attacks[i] = ArrayUtil.tiles[index];
            }
        }

        this.iconX = iconX;
        this.iconY = iconY;
    }

    ActorDef(ActorDef other) {
        this.typeId = other.typeId;
        this.state = other.state;
        this.timer = other.timer;
        this.ticks = other.ticks;
        this.frameCount = other.frameCount;
        this.maxHp = other.maxHp;
        this.attack = other.attack;
        this.defense = other.defense;
        this.pauseTime = other.pauseTime;
        this.health = other.health;
        this.resource = other.resource;
        this.width = other.width;
        this.height = other.height;
        this.range = other.range;
        this.reward = other.reward;
        this.cooldown = other.cooldown;
        this.damage = other.damage;
        this.gold = other.gold;
        this.score = other.score;
        this.level = other.level;
        this.name = other.name;

        // The copy keeps a null attacks array as null.
        if (other.attacks == null) {
            this.attacks = null;
        } else {
            int length = other.attacks.length;
            this.attacks = new Tile[length];
            for (int i = 0; i < length; i++) {
                // Each copied attack is rebuilt from the table entry with the same id, not from
                // other.attacks[i] itself, so changes made to the source's own Tile objects are
                // not carried into the copy.
                int index = ActorDef.indexOf(other.attacks[i].id, ArrayUtil.tileIds);
                this.attacks[i] = new Tile(ArrayUtil.tiles[index]);
            }
        }

        this.iconX = other.iconX;
        this.iconY = other.iconY;
        this.stepX = other.stepX;
        this.stepY = other.stepY;
        this.dropHp = other.dropHp;
    }

    // Returns -1 when the value is not in the table.
    private static int indexOf(int value, int[] table) {
        for (int i = 0; i < table.length; i++) {
            if (value == table[i]) {
                return i;
            }
        }
        return -1;
    }
}
