/*
 * Runs one combatant on the battle field. spawn builds it from an actor template and a sprite
 * sheet. update runs each frame: it advances the animation, applies animation-driven steps and
 * then runs a state machine on the numeric state. Units for which isSmallState holds are driven by
 * state values written from outside and by the skill tables; all other units are driven by the
 * timed decisions in updateAi, which walk toward world.player and attack it. A striking unit
 * writes state, verticalDir and attacker into the unit it hits. The struck unit's updateAttack
 * then prices the hit when its reaction starts, and changes health, resource, score, achievements
 * and result fields in the shared game and world objects. The charge and shield aura animations
 * are static, so every unit shares them.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * Extends Sprite. Sprite supplies the position, velocity, active flag and the fixed and previous
 * fixed coordinates that the state machine reads and drives.
 */
public final class Unit extends Sprite {
    // sprite data / template
    public ActorDef template;
    /**
     * Main animation. Its hasStep, isMove, hasScreenEffect and loopCount flags are what move the
     * state machine forward in update.
     */
    public Animation animator;
    /**
     * Set true by every spawn, so the effect-sheet sequence 1 animation is always drawn beneath
     * the unit's body.
     */
    private boolean hitAnimVisible;
    private Animation hitAnim;
    /**
     * Set when a hit from an attacker with specialRolled lands. It plays burstAnim for one loop
     * and is then cleared in update.
     */
    private boolean burstActive;
    private Animation burstAnim;
    /**
     * When set, damage dealt by this unit is doubled, resource gained from being hit is doubled,
     * and the special roll chance in state 13 is doubled.
     */
    public boolean charged;
    /**
     * Static and created only on the first spawn, so every charged unit draws and advances the
     * same animation.
     */
    private static Animation chargeAnim;
    /**
     * When set, hits from attackers that are not small-state are ignored before any damage or
     * resource change. The idle streak counter is still updated first.
     */
    public boolean shielded;
    private static Animation shieldAnim;
    /**
     * True while the current action's animation runs. States start a new action only while busy is
     * false, and the loop-end handling clears it again.
     */
    public boolean busy;
    /**
     * Only 0 and 1 are used. playAnim passes true as setSequence's third argument for 0 and false
     * for 1; any other value leaves the current sequence playing.
     */
    public int facing;
    /**
     * Picks the walk velocity: 0 gives +x, 1 gives -x, 2 gives +y and 3 gives -y. spawn sets 4,
     * which matches no case, so no walk velocity is set until it changes.
     */
    public int direction;
    public int state;
    
    /**
     * Minimum gap in ms between two hits that updateAttack applies; a hit that arrives sooner is
     * dropped.
     */
    private int actionDelay;
    private long lastActionTick;
    
    /**
     * Decision interval in ms for updateAi. spawn sets it to 500. aiTick accumulates elapsed time
     * toward it.
     */
    private int aiTimer;
    private long aiTick;
    
    /**
     * Current health. It is -1 until spawn runs, and 0 means the unit is dead and takes no further
     * damage.
     */
    public int progress;
    /**
     * Skill resource. It rises when the unit is hit or lands state 11 and 14 hits, and is capped
     * at template.attack.
     */
    public int resource;
    
    // animation sequences for state 11, one per skill tier
    private static int[][] attackFrames = { {8, 9, 12, 13, 0}, {8, 9, 10, 12, 13, 0}, {8, 9, 10, 11, 12, 13, 0}, {8, 9, 10, 11, 10, 12, 13, 0} };
    /**
     * Zero-terminated animation chain for state 11, taken from attackFrames by the levels[0] tier
     * in loadActionTables.
     */
    public int[] moveSeq;
    /**
     * Public step counter for the state 11 chain. The chain moves on only when this differs from
     * lastSeqIndex; state 14 also uses it for speed and achievements.
     */
    public int seqIndex;
    public int lastSeqIndex;
    
    /**
     * Zero-terminated state 12 chains, one per levels[2] tier. Repeated 18 entries still play
     * because each sits at a different index.
     */
    private static int[][] comboFrames = { {14, 15, 16, 17, 18, 19, 0}, {14, 15, 16, 17, 18, 18, 19, 0}, {14, 15, 16, 17, 18, 18, 18, 19, 0}, {14, 15, 16, 17, 18, 18, 18, 18, 19, 0} };
    /**
     * Tier 0 chain, in place until loadActionTables picks one by level.
     */
    private int[] comboSeq = comboFrames[0];
    public int comboIndex;
    private int lastComboIndex;
    
    /**
     * Animation id for state 13, one per levels[1] tier.
     */
    private int[] sideAnims = { 20, 21, 22, 23 };
    private int sideAnim;
    
    /**
     * Index into template.attacks chosen by attackTech. It is read when state 13 starts and by the
     * struck unit's updateAttack to price the hit.
     */
    private int attackIndex;
    private Game game;
    
    /**
     * End point of the state 9 scripted walk. Only the coordinate on the walk's own axis is
     * checked.
     */
    public int targetX;
    public int targetY;
    
    public int moveMode;
    
    public Listener handler;
    /**
     * Each step shifts the animation ids in playAnim by 8.
     */
    public int bonusOffset;
    
    /**
     * Knockback axis set by the striker: 0 and 1 give the long vertical speed, 2 and 3 the short
     * one, and 4 gives no vertical speed.
     */
    public int verticalDir;
    
    // knockback velocities
    private int moveSpeed = 100;
    /**
     * Vertical knockback speed for verticalDir 2 and 3. The value below is used for 0 and 1.
     */
    private int verticalSpeedShort = 30;
    private int verticalSpeedLong = 50;
    
    /**
     * Facing captured when a state 12 step starts and restored before each later step, so the
     * whole chain keeps one facing.
     */
    public int savedFacing;
    /**
     * Unit whose hit is being taken. It must be set before states 3, 4 or 5 run, because
     * updateAttack dereferences it.
     */
    public Unit attacker;
    
    /**
     * Cycles 0, 1, 2 on the attacking unit. Phase 1 adds the spread value to the damage and phase
     * 2 subtracts it.
     */
    private int hitPhase;
    public int level;
    /**
     * If set when a state 11 animation loop ends, the unit switches to state 14.
     */
    public boolean wantsSpecial;
    
    // timers + flags
    private int specialOffset = 60;
    /**
     * Window during which the unit is inactive and hidden. Enemy attacks skip the player while it
     * is set; after timerDuration ms update makes the unit active and visible again.
     */
    public boolean timerActive;
    public long timerStart;
    public int timerDuration = 2000;
    /**
     * Start of a stand-still timer for state 9. It is restarted whenever the unit moves.
     */
    private boolean holdStarted;
    private long holdStartTime;
    private int holdDuration = 1000;
    
    /**
     * Decided in state 13 by a random roll. Units that are hit afterwards take double damage and
     * show the burst effect.
     */
    public boolean specialRolled;
    /**
     * Set on the player when a wave is cleared. It is consumed at the end of the next state 11
     * loop, which returns to idle and resets exitStep.
     */
    private boolean pendingExit;
    public boolean stopped;
    
    /**
     * Set by certain enemy attack codes. For stunDuration ms the unit is inactive, skips loop-end
     * transitions and only wanders through updateAi.
     */
    private boolean stunned;
    private long stunStartTime;
    private int stunDuration = 6000;
    /**
     * flyAttack widens the vertical window for the player check to 50 pixels. spinAttack switches
     * the hit test to a box placed around this unit.
     */
    private boolean flyAttack;
    private boolean spinAttack;
    
    // collision search ranges
    private int searchRangeA = 15;
    private int searchRangeB = 20;
    
    /**
     * Creates the hit effect (effect-sheet sequence 1) and the burst effect (sequence 2). progress
     * and resource stay at -1 until spawn.
     */
    public Unit(Game g, ArrayUtil col) {
        super(col);
        this.game = g;
        
        this.hitAnim = new Animation(Game.effectSheet, 1, 0);
        this.burstAnim = new Animation(Game.effectSheet, 2, 0);
        this.progress = -1;
        this.resource = -1;
        this.actionDelay = 200;
    }
    
    /**
     * Needs world.actorDefs and world.sheets loaded at these indices. For units that are not
     * small-state, world.player must already exist, because the unit's facing is chosen from the
     * player's x.
     */
    public final void spawn(int typeIdx, int animIdx, int originX, int originY) {
        this.hitAnimVisible = true;
        this.burstActive = false;
        
        // The (0, 0) pair reuses any template and animator the unit already has, so a repeated
        // spawn keeps them instead of building new ones.
        if ( typeIdx == 0 && animIdx == 0 ) {
            if ( this.template == null ) {
                this.template = world.actorDefs[typeIdx];
            }
            if ( this.animator == null ) {
                this.animator = new Animation( world.sheets[animIdx], 0, 0 );
            }
        } else {
            this.template = null;
            this.animator = null;
            // stateId is set before isFirstLarge is called so that the check applies to the new
            // type rather than the previous one.
            this.stateId = world.actorDefs[typeIdx].typeId;
            if ( isFirstLarge() ) {
                this.template = world.actorDefs[typeIdx];
            } else {
                // The copy lets updateAttack scale this unit's attacks without touching the shared
                // definition.
                this.template = new ActorDef( world.actorDefs[typeIdx] );
            }
            this.animator = new Animation( world.sheets[animIdx], 0, 0 );
        }
        
        // Template fields are copied into the sprite's size and step fields exactly as they stand.
        // The width and height values set here become the walk speeds.
        this.stateId = this.template.typeId;
        this.halfWidth = this.template.reward;
        this.halfHeight = this.template.cooldown;
        this.bottomOffset = this.template.damage;
        this.width = this.template.stepX;
        this.height = this.template.stepY;
        
        // Small-state units take their health and resource from the level tables through
        // loadActionTables; other units use health and resource multiplied by game.scale.
        if ( isSmallState() ) {
            this.facing = 0;
            loadActionTables();
            this.progress = this.template.maxHp;
            this.resource = this.template.attack;
        } else {
            // A unit spawned to the right of the player gets facing 1, and one at the same x or to
            // the left gets 0.
            if ( originX > world.player.x ) {
                this.facing = 1;
            } else {
                this.facing = 0;
            }
            this.progress = this.template.health * this.game.scale;
            this.resource = this.template.resource * this.game.scale;
        }
        playAnim( 0, true );
        // Every spawn starts in idle state 1 with no action running.
        this.state = 1;
        
        this.busy = false;
        this.aiTimer = 500;
        this.direction = 4;
        
        // The aura animations are built on the first spawn and then shared. Creation checks that
        // both are null.
        if ( Unit.chargeAnim == null && Unit.shieldAnim == null ) {
            Unit.chargeAnim = new Animation( this.game.auraSheet, 0, 0 );
            Unit.shieldAnim = new Animation( this.game.auraSheet, 1, 0 );
        }
        super.init( null, originX, originY, 0, 0, 0, 1000, 0 );
    }
    
    // apply damage from attacker
    private void updateAttack() {
        int damage = 0;
        
        if ( System.currentTimeMillis() - this.lastActionTick < this.actionDelay ) {
            return;
        }
        if ( this.progress == 0 ) {
            return;
        }
        if ( this.game.actionPaused ) {
            return;
        }
        // World modes 0 and 1 ignore damage; actions only cost health in other modes.
        if ( world.mode == 0 || world.mode == 1 ) {
            return;
        }
        // A small-state attacker takes its base damage and spread from level tables chosen by its
        // state: 11 and 14 use levels[0], 13 uses levels[1] and 12 uses levels[2]. Levels must be
        // at least 1, since each is used minus one as an index. Any other attacker state leaves
        // damage at 0.
        if ( this.attacker.isSmallState() ) {
            int hi;
            this.game.idleCount = 0;
            hi = 0;
            if ( this.attacker.state == 11 || this.attacker.state == 14 ) {
                damage = world.bonusA[this.game.levels[0] - 1];
                hi = world.bonusB[this.game.levels[0] - 1];
            } else if ( this.attacker.state == 13 ) {
                damage = world.powerA[this.game.levels[1] - 1];
                hi = world.powerB[this.game.levels[1] - 1];
            } else if ( this.attacker.state == 12 ) {
                damage = world.hitA[this.game.levels[2] - 1];
                hi = world.hitB[this.game.levels[2] - 1];
            }
            // Example with base 20 and spread 4: hits at phases 0, 1 and 2 deal 20, 24 and 16, and
            // the cycle repeats.
            if ( this.attacker.hitPhase == 1 ) {
                damage += hi;
            } else if ( this.attacker.hitPhase == 2 ) {
                damage -= hi;
            }
            this.attacker.hitPhase++;
            if ( this.attacker.hitPhase > 2 ) {
                this.attacker.hitPhase = 0;
            }
            // The two doublings stack. A base of 20 with both specialRolled and charged becomes
            // 80.
            if ( this.attacker.specialRolled ) {
                this.burstActive = true;
                damage <<= 1;
            }
            if ( this.attacker.charged ) {
                damage <<= 1;
            }
            // State 11 and 14 hits feed the player's resource with damage / rateDiv, capped at
            // template.attack. For example, damage 40 with rateDiv 8 adds 5.
            if ( this.attacker.state == 11 || this.attacker.state == 14 ) {
                int add = damage / world.rateDiv;
                world.player.resource += add;
                if ( world.player.resource > world.player.template.attack ) {
                    world.player.resource = world.player.template.attack;
                }
                // Reaching either threshold sets the matching flag. The flags are never cleared
                // here.
                if ( world.player.resource >= world.thresholds[this.game.levels[1] - 1] ) {
                    this.game.reachedA = true;
                }
                if ( world.player.resource >= world.thresholds[this.game.levels[2] - 1] ) {
                    this.game.reachedB = true;
                }
            }
        } else {
            // idleCount counts back-to-back hits taken from first-large attackers. The seventh hit
            // unlocks achievement 12 once, and a hit from any other attacker resets the count.
            if ( this.attacker.isFirstLarge() ) {
                this.game.idleCount++;
                if ( this.game.idleCount > 6 && this.game.achieved[12] == 0 ) {
                    this.game.achieved[12] = 1;
                    this.game.unlock( this.game.achievementTable, 12 );
                }
            } else {
                this.game.idleCount = 0;
            }
            if ( this.shielded ) {
                return;
            }
            this.game.hitCountB = 0;
            this.game.lastHits = 0;
            // Damage is the attacker's current attack scaled by game.scale, and it is added to
            // totalSpeed.
            damage = this.attacker.template.attacks[this.attacker.attackIndex].damage;
            damage *= this.game.scale;
            this.game.totalSpeed += damage;
            // The defender gains twice the damage over rateDiv, doubled again if the defender is
            // charged. For example, damage 30 with rateDiv 10 adds 6, or 12 when charged.
            int add =  (damage << 1) / world.rateDiv;
            if ( this.charged ) {
                add <<= 1;
            }
            this.resource += add;
            if ( this.resource > this.template.attack ) {
                this.resource = this.template.attack;
            }
            if ( this.resource >= world.thresholds[this.game.levels[1] - 1] ) {
                this.game.reachedA = true;
            }
            if ( this.resource >= world.thresholds[this.game.levels[2] - 1] ) {
                this.game.reachedB = true;
            }
        }
        // On overkill, damage is reduced to the health actually removed. With 15 health and a
        // 20-point hit, progress goes to -5, damage becomes 15 and progress is set to 0. The
        // one-hit achievement check below relies on this.
        this.progress -= damage;
        if ( this.progress < 0 ) {
            damage += this.progress;
            this.progress = 0;
        }
        if ( this.progress == 0 ) {
            // A hit on a second-large unit sets battleLocked. After that, no further result is
            // posted until a skill's hit frame clears the lock in update.
            if ( this.attacker.isSmallState() && !this.game.battleLocked ) {
                if ( isSecondLarge() ) {
                    this.game.battleLocked = true;
                    if ( isGroupType() ) {
                        this.game.resultKind = 3;
                    } else {
                        this.game.resultKind = 2;
                    }
                } else {
                    this.game.resultKind = 1;
                }
                this.game.resultPending = true;
                this.game.resultSprite = this.template.name;
                this.game.resultLevel = this.level;
                // resultTime receives the remaining health, 0 on this path, and resultDuration
                // receives the full scaled health.
                this.game.resultTime = this.progress;
                this.game.resultDuration = this.template.health * this.game.scale;
                this.game.resultFlag = true;
                this.game.resultStart = System.currentTimeMillis();
            }
            // Clearing busy on a unit in state 3 or 4 lets state 5 start its knockback on the next
            // frame. The updateAttack call made there returns at once because progress is 0.
            if ( this.state != 5 ) {
                this.state = 5;
                this.busy = false;
            }
            if ( this.attacker.isSmallState() ) {
                // For group types, the kill only closes the wave if no other member of the stage's
                // target set is still alive.
                boolean alive = false;
                if ( isGroupType() ) {
                    // is another sprite of this group still alive?
                    if ( world.targetTypes[this.game.stage].length > 1 ) {
                        Sprite cur;
                        // The walk looks at the sprites of the group with a different stateId and
                        // stops at the first one still alive.
                        for ( cur = world.units.getCursor(); cur != null; cur = cur.getParent() ) {
                            if ( cur.stateId == this.stateId ) {
                                continue;
                            }
                            if ( ArrayUtil.indexOf( cur.stateId, world.targetTypes[this.game.stage] ) < 0 ) {
                                continue;
                            }
                            Unit other = (Unit) cur;
                            if ( other.progress > 0 ) {
                                alive = true;
                                break;
                            }
                        }
                    }
                    // Wave cleared: every unit in world.units, including this one, is marked dead
                    // with the player as attacker, and its gold and a kill are counted once.
                    if ( !alive ) {
                        this.game.roundFlag = true;
                        this.game.roundStart = System.currentTimeMillis();
                        this.game.onWaveCleared();
                        Sprite cur;
                        for ( cur = world.units.getCursor(); cur != null; cur = cur.getParent() ) {
                            Unit other = (Unit) cur;
                            other.attacker = world.player;
                            other.progress = 0;
                            if ( other.state != 5 ) {
                                other.state = 5;
                                other.busy = false;
                            }
                            this.game.points += other.template.gold;
                            this.game.kills++;
                            this.game.hitCountB++;
                        }
                        this.game.roundRunning = false;
                        world.player.pendingExit = true;
                        // Achievement 6 needs a state 11 hit that removed at least the full scaled
                        // health. Because damage was clamped above, only a hit on a unit still at
                        // full health qualifies.
                        if ( this.attacker.state == 11 && damage >= this.template.health * this.game.scale && this.game.achieved[6] == 0 ) {
                            this.game.achieved[6] = 1;
                            this.game.unlock( this.game.achievementTable, 6 );
                        }
                        if ( this.attacker.state == 14 && this.game.achieved[7] == 0 ) {
                            this.game.achieved[7] = 1;
                            this.game.unlock( this.game.achievementTable, 7 );
                        }
                        if ( this.attacker.state == 13 && this.game.achieved[8] == 0 ) {
                            this.game.achieved[8] = 1;
                            this.game.unlock( this.game.achievementTable, 8 );
                        }
                        if ( this.attacker.state == 12 && this.game.achieved[9] == 0 ) {
                            this.game.achieved[9] = 1;
                            this.game.unlock( this.game.achievementTable, 9 );
                        }
                    } else {
                        // Other members are still alive, so only this unit's gold and kill are
                        // counted.
                        this.game.points += this.template.gold;
                        this.game.kills++;
                        this.game.hitCountB++;
                    }
                } else {
                    
                    this.game.points += this.template.gold;
                    this.game.kills++;
                    this.game.hitCountB++;
                }
                // check whether any skill level can be raised
                if ( !this.game.victory ) {
                    for ( int idx = 0; idx < this.game.levelCount; idx++ ) {
                        if ( this.game.levels[idx] < 10 && this.game.points + this.game.offsets[idx] >= this.game.thresholdTable[idx][this.game.levels[idx] - 1] ) {
                            this.game.victory = true;
                            break;
                        }
                    }
                }
                // The kill and hit counters are reset only at the moment their achievement
                // unlocks. After that they keep growing without a further reset.
                if ( this.game.kills > 1000 && this.game.achieved[4] == 0 ) {
                    this.game.achieved[4] = 1;
                    this.game.unlock( this.game.achievementTable, 4 );
                    this.game.kills = 0;
                }
                if ( this.game.hitCountB > 100 && this.game.achieved[5] == 0 ) {
                    this.game.achieved[5] = 1;
                    this.game.unlock( this.game.achievementTable, 5 );
                    this.game.hitCountB = 0;
                }
                if ( isFirstLarge() ) {
                    this.game.firstLargeKills++;
                }
                if ( isSecondLarge() ) {
                    this.game.secondLargeKills++;
                    if ( this.game.stage == 3 && world.counters[world.counterIndex] != world.lastCounter ) {
                        // The counter one before tickCount % 100; a multiple of 100 wraps to the last.
                        world.counters[(world.tickCount + 99) % 100] = 0;
                    }
                }
            }
        } else {
            // A hit that does not kill posts the same result fields with resultFlag false, and
            // leaves resultStart unchanged.
            if ( this.attacker.isSmallState() && !this.game.battleLocked ) {
                if ( isSecondLarge() ) {
                    this.game.battleLocked = true;
                    if ( isGroupType() ) {
                        this.game.resultKind = 3;
                    } else {
                        this.game.resultKind = 2;
                    }
                } else {
                    this.game.resultKind = 1;
                }
                this.game.resultPending = true;
                this.game.resultSprite = this.template.name;
                this.game.resultLevel = this.level;
                this.game.resultTime = this.progress;
                this.game.resultDuration = this.template.health * this.game.scale;
                this.game.resultFlag = false;
            }
            
            // A second-large unit that falls below dropHp while an item is pending pauses the
            // action and opens the menu. pendingItem is then zeroed, so this happens only once per
            // item.
            if ( isSecondLarge() && this.progress < this.template.dropHp && world.pendingItem > 0 ) {
                this.game.actionPaused = true;
                this.game.screenMode = Game.STATE_MENU;
                this.game.introTimer = 0;
                // indexOf gives a negative value when the id is not among itemIds.
                this.game.itemFound = ArrayUtil.indexOf( world.pendingItem, world.itemIds );
                this.game.itemCounter = 0;
                this.game.itemReady = true;
                this.game.itemDone = true;
                this.game.itemShown = true;
                world.pendingItem = 0;
                // template.height == 1 raises score, damage and chance by range percent; with range
                // 20 a damage of 50 becomes 60. The shared template is changed only for the
                // first-large type; other types get their own copy in spawn.
                if ( this.template.height == 1 ) {
                    this.template.score = ( this.template.score * ( 100 + this.template.range ) ) / 100;
                    for ( int idx = 0; idx < this.template.attacks.length; idx++ ) {
                        this.template.attacks[idx].damage = ( this.template.attacks[idx].damage * ( 100 + this.template.range ) ) / 100;
                        this.template.attacks[idx].chance = ( this.template.attacks[idx].chance * ( 100 + this.template.range ) ) / 100;
                    }
                } else if ( this.template.height == 2 ) {
                    this.game.specialFlag = true;
                }
            }
        }
        // Starts the 200 ms window only after a hit has actually been processed.
        this.lastActionTick = System.currentTimeMillis();
    }
    
    /**
     * Each frame, the animation step runs first, then a state machine that differs for small-state
     * and other units, then screen effects and the overlay animations. A scripted walk that ends
     * on a stand-still timeout returns before the later sections.
     */
    public final void update(long elapsed) {
        super.update( elapsed );
        
        // The animation is advanced first, so the step, hit and effect flags read below belong to
        // this frame.
        this.animator.advance();
        
        // hasStep signals an animation frame that moves the sprite; stepKind 1 moves forward and
        // 2 moves back relative to facing, and a blocked move is undone.
        if ( this.animator.hasStep ) {
            this.animator.hasStep = false;
            
            int oldX = this.x;
            if ( this.facing == 0 ) {
                if ( this.animator.stepKind == 1 ) {
                    this.x += this.animator.stepSize;
                } else if ( this.animator.stepKind == 2 ) {
                    this.x -= this.animator.stepSize;
                }
            } else if ( this.facing == 1 ) {
                if ( this.animator.stepKind == 1 ) {
                    this.x -= this.animator.stepSize;
                } else if ( this.animator.stepKind == 2 ) {
                    this.x += this.animator.stepSize;
                }
            }
            // The unit's box is checked at its new x. If the world reports it blocked, x goes back
            // to its value before the step.
            if ( world.blocked( this, this.x - this.halfWidth, this.y - this.halfHeight, 2 * this.halfWidth, this.halfHeight ) ) {
                this.x = oldX;
            }
            setPosition( this.x, this.y );
            
        }
        
        
        if ( isSmallState() ) {
            // Once the current action's animation has looped at least once, the finished state
            // decides the next one.
            if ( this.busy ) {
                if ( this.animator.loopCount > 0 ) {
                    switch ( this.state ) {
                        default:
                            break;
                        case 1:
                        case 3:
                        // Reactions 3 and getting up 6 end in idle, as does an idle loop.
                        case 6: {
                            this.state = 1;
                            this.busy = false;
                            break;
                        }
                        // Reaction 4 leads into getting up; reaction 5 leads to state 7 if health
                        // is 0 and to state 6 otherwise.
                        case 4: {
                            setVelocity( 0, 0 );
                            this.state = 6;
                            this.busy = false;
                            break;
                        }
                        case 5: {
                            setVelocity( 0, 0 );
                            if ( this.progress == 0 ) {
                                this.state = 7;
                            } else {
                                this.state = 6;
                            }
                            this.busy = false;
                            break;
                        }
                        case 7: {
                            act();
                            break;
                        }
                        case 11: {
                            // The chain moves on only when seqIndex has been moved to a new
                            // nonzero entry. Otherwise it ends in idle. For example, with {8, 9,
                            // 12, 13, 0}, after 8 finishes, 9 plays only if seqIndex has become 1.
                            if ( this.moveSeq[this.seqIndex] != 0 && this.seqIndex != this.lastSeqIndex ) {
                                playAnim( this.moveSeq[this.seqIndex], true );
                                this.lastSeqIndex = this.seqIndex;
                            } else {
                                setVelocity( 0, 0 );
                                this.state = 1;
                                this.busy = false;
                            }
                            if ( this.wantsSpecial ) {
                                this.state = 14;
                                this.busy = false;
                            }
                            // A pause raised by an item drop is released when the skill finishes.
                            // The world returns to mode 1, and every unit not on a scripted walk
                            // is reset to idle.
                            if ( this.game.actionPaused ) {
                                this.game.actionPaused = false;
                                world.mode = 1;
                                Sprite cur = world.units.getCursor();
                                while ( cur != null ) {
                                    Unit other = (Unit)cur;
                                    if ( other.state != 9 ) {
                                        other.state = 1;
                                        other.busy = false;
                                        other.setVelocity( 0, 0 );
                                    }
                                    cur = cur.getParent();
                                }
                                this.state = 1;
                                this.busy = false;
                                setVelocity( 0, 0 );
                            }
                            if ( this.pendingExit ) {
                                this.pendingExit = false;
                                this.state = 1;
                                this.busy = false;
                                setVelocity( 0, 0 );
                                this.game.exitStep = 0;
                            }
                            break;
                        }
                        case 12: {
                            // The combo moves itself along: each loop end plays the next entry and
                            // advances comboIndex. For tier 0, indices 0 to 5 play 14 to 19, and
                            // entry 6, which is 0, resets the indices and ends in idle.
                            if ( this.comboSeq[this.comboIndex] != 0 && this.comboIndex != this.lastComboIndex ) {
                                this.facing = this.savedFacing;
                                playAnim( this.comboSeq[this.comboIndex], true );
                                this.lastComboIndex = this.comboIndex;
                                this.comboIndex = this.lastComboIndex + 1;
                            } else {
                                this.comboIndex = 0;
                                this.lastComboIndex = 0;
                                setVelocity( 0, 0 );
                                this.state = 1;
                                this.busy = false;
                                this.active = true;
                            }
                            if ( this.game.actionPaused ) {
                                world.mode = 1;
                                Sprite cur = world.units.getCursor();
                                while ( cur != null ) {
                                    Unit other = (Unit)cur;
                                    if ( other.state != 9 ) {
                                        other.state = 1;
                                        other.busy = false;
                                        other.setVelocity( 0, 0 );
                                    }
                                    cur = cur.getParent();
                                }
                                this.state = 1;
                                this.busy = false;
                                setVelocity( 0, 0 );
                                // When paused, the combo index is stepped back one entry. If it is
                                // already at 0, the unit is made active instead.
                                if ( this.comboIndex > 0 ) {
                                    this.comboIndex--;
                                } else {
                                    this.active = true;
                                }
                            }
                            break;
                        }
                        case 13:
                        case 14: {
                            // Skills 13 and 14 return straight to idle when their loop ends, and
                            // release any pause the same way as state 11.
                            setVelocity( 0, 0 );
                            this.state = 1;
                            this.busy = false;
                            this.active = true;
                            if ( this.game.actionPaused ) {
                                this.game.actionPaused = false;
                                world.mode = 1;
                                Sprite cur = world.units.getCursor();
                                while ( cur != null ) {
                                    Unit other = (Unit)cur;
                                    if ( other.state != 9 ) {
                                        other.state = 1;
                                        other.busy = false;
                                        other.setVelocity( 0, 0 );
                                    }
                                    cur = cur.getParent();
                                }
                            }
                            break;
                        }
                    }
                }
            }
            
            // Per-state actions for this frame. startAction ignores calls while busy, so each
            // action starts only once.
            switch ( this.state ) {
                default:
                    break;
                case 1: {
                    this.active = true;
                    playAnim( 0, false );
                    setVelocity( 0, 0 );
                    break;
                }
                case 2: {
                    if ( !this.busy ) {
                        // The walk velocity uses width and height as speeds along the axis chosen
                        // by direction.
                        startAction( 1, true );
                        switch ( this.direction ) {
                            case 0: {
                                setVelocity( this.width, 0 );
                                break;
                            }
                            case 1: {
                                setVelocity( -this.width, 0 );
                                break;
                            }
                            case 2: {
                                setVelocity( 0, this.height );
                                break;
                            }
                            case 3: {
                                setVelocity( 0, -this.height );
                                break;
                            }
                        }
                        break;
                    }
                    break;
                }
                case 3: {
                    if ( !this.busy ) {
                        startAction( 2, true );
                        // The reaction animation starts and the hit is priced in the same frame.
                        updateAttack();
                        break;
                    }
                    break;
                }
                case 4: {
                    if ( !this.busy ) {
                        startAction( 3, true );
                        updateAttack();
                        break;
                    }
                    break;
                }
                case 5: {
                    if ( !this.busy ) {
                        // Knockback moves the unit opposite its facing at 100, with a vertical
                        // speed from verticalDir. For example, facing 0 with verticalDir 1 gives
                        // (-100, -50).
                        startAction( 4, false );
                        updateAttack();
                        int vx = 0;
                        int vy = 0;
                        if ( this.facing == 0 ) {
                            vx = -this.moveSpeed;
                        } else if ( this.facing == 1 ) {
                            vx = this.moveSpeed;
                        }
                        if ( this.verticalDir == 2 ) {
                            vy = this.verticalSpeedShort;
                        } else if ( this.verticalDir == 3 ) {
                            vy = -this.verticalSpeedShort;
                        } else if ( this.verticalDir == 0 ) {
                            vy = this.verticalSpeedLong;
                        } else if ( this.verticalDir == 1 ) {
                            vy = -this.verticalSpeedLong;
                        }
                        setVelocity( vx, vy );
                        break;
                    }
                    break;
                }
                case 6: {
                    // Without a busy check these still start only once, because startAction does
                    // nothing while the action runs.
                    startAction( 5, false );
                    break;
                }
                case 7: {
                    startAction( 6, false );
                    setVelocity( 0, 0 );
                    break;
                }
                case 9: {
                    if ( !this.busy ) {
                        // The scripted walk runs with active false.
                        startAction( 1, false );
                        switch ( this.direction ) {
                            case 0: {
                                setVelocity( this.width, 0 );
                                break;
                            }
                            case 1: {
                                setVelocity( -this.width, 0 );
                                break;
                            }
                            case 2: {
                                setVelocity( 0, this.height );
                                break;
                            }
                            case 3: {
                                setVelocity( 0, -this.height );
                                break;
                            }
                        }
                        this.holdStarted = false;
                        break;
                    }
                    // Zero movement between frames starts a hold timer, and movement stops it; if
                    // the unit stays stuck for holdDuration ms (1000) the scripted walk ends early.
                    if ( !this.holdStarted && this.fixedX == this.prevFixedX && this.fixedY == this.prevFixedY ) {
                        this.holdStarted = true;
                        this.holdStartTime = System.currentTimeMillis();
                    } else if ( this.fixedX != this.prevFixedX || this.fixedY != this.prevFixedY ) {
                        this.holdStarted = false;
                    }
                    if ( this.holdStarted && System.currentTimeMillis() - this.holdStartTime > this.holdDuration ) {
                        // Returning here skips the timers, the screen-effect handling and the
                        // overlay animations for this frame.
                        onStageCleared();
                        return;
                    }
                    // The walk ends on the first frame the unit passes its target on the walk
                    // axis. For example, with direction 0 and targetX 120, it ends when x becomes
                    // 121.
                    switch ( this.direction ) {
                        case 0: {
                            if ( this.x > this.targetX ) {
                                onStageCleared();
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if ( this.x < this.targetX ) {
                                onStageCleared();
                            }
                            break;
                        }
                        case 2: {
                            if ( this.y > this.targetY ) {
                                onStageCleared();
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if ( this.y < this.targetY ) {
                                onStageCleared();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 11: {
                    if ( !this.busy ) {
                        // Starting state 11 resets the chain to entry 0 and clears any earlier
                        // special request.
                        this.seqIndex = 0;
                        this.lastSeqIndex = 0;
                        this.wantsSpecial = false;
                        startAction( this.moveSeq[this.seqIndex], true );
                        break;
                    }
                    // The hit frame clears battleLocked, so the next kill can post a result, and
                    // hands this unit and its search range to the world to resolve the hit.
                    if ( this.animator.isMove ) {
                        this.animator.isMove = false;
                        this.game.battleLocked = false;
                        world.scheduleAction( this, this.searchRangeA );
                        break;
                    }
                    break;
                }
                case 12: {
                    if ( !this.busy ) {
                        // comboIndex is set past the started entry. Together with lastComboIndex,
                        // this lets the loop-end handling play the next one.
                        startAction( this.comboSeq[this.comboIndex], false );
                        this.comboIndex = this.lastComboIndex + 1;
                        this.savedFacing = this.facing;
                        break;
                    }
                    if ( this.animator.isMove ) {
                        this.animator.isMove = false;
                        this.game.battleLocked = false;
                        world.scheduleAction( this, this.searchRangeB );
                        break;
                    }
                    break;
                }
                case 13: {
                    if ( !this.busy ) {
                        startAction( this.sideAnim, false );
                        break;
                    }
                    // State 13 resolves its own hit. Each active unit inside the world's hit box
                    // is given a reaction chosen by the frame's moveStep, and is made to face so
                    // that the knockback in state 5 carries it away from this unit.
                    if ( this.animator.isMove ) {
                        this.animator.isMove = false;
                        this.game.battleLocked = false;
                        Sprite cur = world.units.getCursor();
                        while ( cur != null ) {
                            if ( cur.active && cur.collidesWith( world.hitX, world.hitY, world.hitW, world.hitH ) ) {
                                final Unit hit = (Unit)cur;
                                if ( hit.x < this.x ) {
                                    hit.facing = 0;
                                } else {
                                    hit.facing = 1;
                                }
                                if ( this.animator.moveStep == 1 ) {
                                    hit.state = 3;
                                } else if ( this.animator.moveStep == 2 ) {
                                    hit.state = 4;
                                } else if ( this.animator.moveStep == 3 ) {
                                    hit.state = 5;
                                }
                                hit.busy = false;
                                hit.setVelocity( 0, 0 );
                                int dir = 4;
                                // More than 5 pixels above or below gives the long knockback, more
                                // than 1 the short one; dir stays 4 only within 1 pixel.
                                if ( hit.y < this.y - 5 ) {
                                    dir = 1;
                                } else if ( hit.y < this.y - 1 ) {
                                    dir = 3;
                                } else if ( hit.y > this.y + 5 ) {
                                    dir = 0;
                                } else if ( hit.y > this.y + 1 ) {
                                    dir = 2;
                                }
                                hit.verticalDir = dir;
                                hit.attacker = this;
                            }
                            cur = cur.getParent();
                        }
                        // The roll succeeds when it is at or below the rate. For example, base 10
                        // plus 2 specials, doubled when charged, gives 24 in 100. Struck units
                        // price their hit in their own later update, so they see this roll.
                        this.specialRolled = false;
                        int roll = GraphicsUtil.randomInt( 1, 100 );
                        int rate = world.rates[this.game.levels[1] - 1];
                        rate += this.game.specialCount;
                        if ( this.charged ) {
                            rate <<= 1;
                        }
                        if ( roll < rate + 1 ) {
                            this.specialRolled = true;
                        }
                        break;
                    }
                    break;
                }
                case 14: {
                    if ( !this.busy ) {
                        // Dash speed is specialOffset plus 20 per seqIndex, in the facing
                        // direction. For example, seqIndex 2 gives 100. Reaching seqIndex 1, 2 or
                        // 3 unlocks the achievement of the same index once.
                        startAction( 24, true );
                        int vx = 0;
                        if ( this.facing == 0 ) {
                            vx = this.specialOffset + this.seqIndex * 20;
                        } else if ( this.facing == 1 ) {
                            vx = -this.specialOffset - this.seqIndex * 20;
                        }
                        setVelocity( vx, 0 );
                        if ( ( this.seqIndex == 1 || this.seqIndex == 2 || this.seqIndex == 3 ) && this.game.achieved[this.seqIndex] == 0 ) {
                            this.game.achieved[this.seqIndex] = 1;
                            this.game.unlock( this.game.achievementTable, this.seqIndex );
                        }
                        break;
                    }
                    if ( this.animator.isMove ) {
                        this.animator.isMove = false;
                        this.game.battleLocked = false;
                        world.scheduleAction( this, this.searchRangeA );
                        break;
                    }
                    break;
                }
            }
            // When the hidden window ends, the unit becomes active and visible again.
            if ( this.timerActive && System.currentTimeMillis() - this.timerStart > this.timerDuration ) {
                this.timerActive = false;
                this.active = true;
                this.animator.hidden = false;
            }
            // Only small-state units advance the shared bonus counter: it grows by bonusStep every
            // bonusDelay ms until it reaches bonusMax, then resets to 0 and stops.
            if ( this.game.bonusActive ) {
                if ( this.game.bonusCur < this.game.bonusMax ) {
                    if ( System.currentTimeMillis() - this.game.bonusStart > this.game.bonusDelay ) {
                        this.game.bonusCur += this.game.bonusStep;
                        this.game.bonusStart = System.currentTimeMillis();
                    }
                } else {
                    this.game.bonusCur = 0;
                    this.game.bonusActive = false;
                }
            }
            
        } else {
            
            // While stunned, loop-end transitions are skipped, so an attack in state 13 keeps
            // running and updateAi only wanders. After stunDuration ms, state 13 returns to idle.
            if ( this.stunned ) {
                if ( System.currentTimeMillis() - this.stunStartTime > this.stunDuration ) {
                    this.stunned = false;
                    switch ( this.state ) {
                        default:
                            break;
                        case 13: {
                            setVelocity( 0, 0 );
                            this.state = 1;
                            this.busy = false;
                            break;
                        }
                    }
                } else {
                    updateAi( elapsed );
                }
            } else {
                // Same loop-end handling as for small-state units, with state 8 also ending
                // through act and state 13 returning to idle.
                if ( this.busy ) {
                    if ( this.animator.loopCount > 0 ) {
                        switch ( this.state ) {
                            default:
                                break;
                            case 1:
                            case 3:
                            case 6: {
                                this.state = 1;
                                this.busy = false;
                                break;
                            }
                            case 4: {
                                setVelocity( 0, 0 );
                                this.state = 6;
                                this.busy = false;
                                break;
                            }
                            case 5: {
                                setVelocity( 0, 0 );
                                if ( this.progress == 0 ) {
                                    this.state = 7;
                                } else {
                                    this.state = 6;
                                }
                                this.busy = false;
                                break;
                            }
                            case 7:
                            case 8: {
                                act();
                                break;
                            }
                            case 13: {
                                setVelocity( 0, 0 );
                                this.state = 1;
                                this.busy = false;
                                break;
                            }
                        }
                    }
                }
            }
            switch ( this.state ) {
                default:
                    break;
                case 1: {
                    this.active = true;
                    playAnim( 0, false );
                    setVelocity( 0, 0 );
                    // Idle and walking units consult updateAi every frame. updateAi acts only once
                    // every aiTimer ms.
                    updateAi( elapsed );
                    break;
                }
                case 2: {
                    startAction( 1, true );
                    updateAi( elapsed );
                    break;
                }
                case 3: {
                    if ( !this.busy ) {
                        startAction( 2, true );
                        updateAttack();
                        break;
                    }
                    break;
                }
                case 4: {
                    if ( !this.busy ) {
                        startAction( 3, true );
                        updateAttack();
                        break;
                    }
                    break;
                }
                case 5: {
                    if ( !this.busy ) {
                        startAction( 4, false );
                        updateAttack();
                        int vx = 0;
                        int vy = 0;
                        if ( this.facing == 0 ) {
                            vx = -this.moveSpeed;
                        } else if ( this.facing == 1 ) {
                            vx = this.moveSpeed;
                        }
                        if ( this.verticalDir == 2 ) {
                            vy = this.verticalSpeedShort;
                        } else if ( this.verticalDir == 3 ) {
                            vy = -this.verticalSpeedShort;
                        } else if ( this.verticalDir == 0 ) {
                            vy = this.verticalSpeedLong;
                        } else if ( this.verticalDir == 1 ) {
                            vy = -this.verticalSpeedLong;
                        }
                        setVelocity( vx, vy );
                        break;
                    }
                    break;
                }
                case 6: {
                    startAction( 5, false );
                    break;
                }
                case 7: {
                    startAction( 6, false );
                    break;
                }
                case 8: {
                    startAction( 7, false );
                    break;
                }
                case 9: {
                    if ( !this.busy ) {
                        startAction( 1, false );
                        switch ( this.direction ) {
                            case 0: {
                                setVelocity( this.width, 0 );
                                break;
                            }
                            case 1: {
                                setVelocity( -this.width, 0 );
                                break;
                            }
                            case 2: {
                                setVelocity( 0, this.height );
                                break;
                            }
                            case 3: {
                                setVelocity( 0, -this.height );
                                break;
                            }
                        }
                        this.holdStarted = false;
                        break;
                    }
                    if ( !this.holdStarted && this.fixedX == this.prevFixedX && this.fixedY == this.prevFixedY ) {
                        this.holdStarted = true;
                        this.holdStartTime = System.currentTimeMillis();
                    } else if ( this.fixedX != this.prevFixedX || this.fixedY != this.prevFixedY ) {
                        this.holdStarted = false;
                    }
                    if ( this.holdStarted && System.currentTimeMillis() - this.holdStartTime > this.holdDuration ) {
                        // Unlike the small-state walk, a stand-still timeout here only returns the
                        // unit to idle, and the frame goes on.
                        returnToIdle();
                        break;
                    }
                    switch ( this.direction ) {
                        case 0: {
                            if ( this.x > this.targetX ) {
                                returnToIdle();
                                break;
                            }
                            break;
                        }
                        case 1: {
                            if ( this.x < this.targetX ) {
                                returnToIdle();
                            }
                            break;
                        }
                        case 2: {
                            if ( this.y > this.targetY ) {
                                returnToIdle();
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if ( this.y < this.targetY ) {
                                returnToIdle();
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 13: {
                    if ( !this.busy ) {
                        // The attack's animation starts, along with an optional lunge toward
                        // facing. The listed codes are matched as they stand: the first group
                        // widens the vertical check, the second stuns this unit and the third uses
                        // the spin hit box.
                        startAction( this.template.attacks[this.attackIndex].animId, true );
                        final int lungeSpeed = this.template.attacks[this.attackIndex].lungeSpeed;
                        if ( lungeSpeed > 0 ) {
                            if ( this.facing == 0 ) {
                                setVelocity( lungeSpeed, 0 );
                            } else if ( this.facing == 1 ) {
                                setVelocity( -lungeSpeed, 0 );
                            }
                        }
                        this.flyAttack = false;
                        this.spinAttack = false;
                        switch ( this.template.attacks[this.attackIndex].code ) {
                            default:
                                break;
                            case 922:
                            case 1028:
                            case 1032:
                            case 1128:
                            case 1132: {
                                this.flyAttack = true;
                                break;
                            }
                            case 918:
                            case 1022:
                            case 1122: {
                                // The stun makes the unit inactive from this moment and starts the
                                // timer that update checks.
                                this.stunned = true;
                                this.stunStartTime = System.currentTimeMillis();
                                this.active = false;
                                break;
                            }
                            case 1038:
                            case 1138: {
                                this.spinAttack = true;
                                break;
                            }
                        }
                        break;
                    }
                    if ( this.animator.isMove ) {
                        this.animator.isMove = false;
                        // The spin box is offset from this unit's position by the world's hit
                        // offsets. The player is not hit while hidden, during the timer or while
                        // inactive, and is turned to face this unit.
                        if ( this.spinAttack ) {
                            if ( !world.player.timerActive && world.player.active ) {
                                final int boxX = this.x - world.hitOffsetX;
                                final int boxY = this.y - world.hitOffsetY;
                                final int boxW = world.hitW;
                                final int boxH = world.hitH;
                                if ( world.player.collidesWith( boxX, boxY, boxW, boxH ) ) {
                                    if ( world.player.x > this.x ) {
                                        world.player.facing = 1;
                                    } else if ( world.player.x < this.x ) {
                                        world.player.facing = 0;
                                    }
                                    if ( this.animator.moveStep == 1 ) {
                                        world.player.state = 3;
                                    } else if ( this.animator.moveStep == 2 ) {
                                        world.player.state = 4;
                                    } else if ( this.animator.moveStep == 3 ) {
                                        world.player.state = 5;
                                    }
                                    world.player.busy = false;
                                    world.player.setVelocity( 0, 0 );
                                    int dir = 4;
                                    if ( world.player.y < this.y - 5 ) {
                                        dir = 1;
                                    } else if ( world.player.y < this.y - 1 ) {
                                        dir = 3;
                                    } else if ( world.player.y > this.y + 5 ) {
                                        dir = 0;
                                    } else if ( world.player.y > this.y + 1 ) {
                                        dir = 2;
                                    }
                                    world.player.verticalDir = dir;
                                    world.player.attacker = this;
                                }
                            }
                        } else {
                            // A normal attack needs the player within searchH pixels vertically
                            // (15, or 50 for fly attacks), and tests the player against the
                            // animation frame's hit box.
                            int searchH = this.searchRangeA;
                            if ( this.flyAttack ) {
                                searchH = 50;
                            }
                            if ( world.player.y > this.y - searchH && world.player.y < this.y + searchH && !world.player.timerActive && world.player.active ) {
                                final int boxX = this.x + this.animator.offsetX;
                                final int boxY = this.y + this.animator.offsetY;
                                final int boxW = this.animator.hitWidth;
                                final int boxH = this.animator.hitHeight;
                                if ( world.player.collidesWith( boxX, boxY, boxW, boxH ) ) {
                                    if ( this.facing == 0 ) {
                                        world.player.facing = 1;
                                    } else if ( this.facing == 1 ) {
                                        world.player.facing = 0;
                                    }
                                    if ( this.animator.moveStep == 1 ) {
                                        world.player.state = 3;
                                    } else if ( this.animator.moveStep == 2 ) {
                                        world.player.state = 4;
                                    } else if ( this.animator.moveStep == 3 ) {
                                        world.player.state = 5;
                                    }
                                    world.player.busy = false;
                                    world.player.setVelocity( 0, 0 );
                                    // Enemy hits use a 3-pixel threshold and only the short
                                    // vertical knockback. For example, a player 4 pixels above
                                    // gets dir 3 and moves up at 30.
                                    int dir = 4;
                                    if ( world.player.y < this.y - 3 ) {
                                        dir = 3;
                                    } else if ( world.player.y > this.y + 3 ) {
                                        dir = 2;
                                    }
                                    world.player.verticalDir = dir;
                                    world.player.attacker = this;
                                }
                            }
                        }
                        break;
                    }
                    break;
                }
            }
            // Attacks become ready once the current time passes their readyTime, which is compared
            // as an absolute time in ms. attackTech refuses attacks that are not ready.
            for ( int idx = 0; idx < this.template.attacks.length; idx++ ) {
                final long techWait = System.currentTimeMillis() - this.template.attacks[idx].readyTime;
                if ( !this.template.attacks[idx].ready && techWait > 0L ) {
                    this.template.attacks[idx].ready = true;
                }
            }
        }
        // Effect frames drive a shared screen jolt and tint through the world's offsets; offsets
        // and tint are reset to 0 first, so only the current frame's effect applies.
        if ( this.animator != null && this.animator.hasScreenEffect ) {
            world.offsetX = 0;
            world.offsetY = 0;
            this.game.tint = 0;
            // Effect values set an offset and a tint as they stand. Any value not listed leaves
            // both at 0 after the reset above.
            switch ( this.animator.actionValue ) {
                case 1: {
                    world.offsetY = 2;
                    this.game.tint = 12255232;
                    break;
                }
                case 2: {
                    world.offsetY = 2;
                    this.game.tint = 16777215;
                    break;
                }
                case 3: {
                    world.offsetY = -2;
                    this.game.tint = 12255232;
                    break;
                }
                case 4: {
                    world.offsetY = -2;
                    this.game.tint = 16777215;
                    break;
                }
                case 5: {
                    world.offsetX = 1;
                    world.offsetY = 1;
                    this.game.tint = 12255232;
                    break;
                }
                case 6: {
                    this.game.tint = 16777215;
                    break;
                }
                case 7: {
                    this.game.tint = 12255232;
                    break;
                }
                case 8: {
                    // When a group unit dies, its effect frame starts a slowdown once: the flag is
                    // cleared, and velocities are divided by 3 using integer division. For
                    // example, 100 becomes 33. A small-state unit slows only itself; any other
                    // unit slows every unit in world.units.
                    if ( isGroupType() && this.progress == 0 ) {
                        this.animator.hasScreenEffect = false;
                        this.game.bonusFlag = true;
                        this.game.bonusTime = System.currentTimeMillis();
                        this.game.divisor = 3;
                        if ( isSmallState() ) {
                            setVelocity( getVelX() / this.game.divisor, getVelY() / this.game.divisor );
                        } else {
                            Sprite cur = world.units.getCursor();
                            while ( cur != null ) {
                                final Unit other = (Unit)cur;
                                other.setVelocity( other.getVelX() / this.game.divisor, other.getVelY() / this.game.divisor );
                                cur = cur.getParent();
                            }
                        }
                        break;
                    }
                    break;
                }
            }
            // Set for every effect frame, including values that left offsets and tint at 0.
            world.dirty = true;
        }
        if ( this.burstActive ) {
            this.burstAnim.advance();
            if ( this.burstAnim.loopCount > 0 ) {
                this.burstAnim.reset();
                this.burstActive = false;
            }
        }
        // Each charged unit advances the shared animation, so it steps once per charged unit per
        // frame.
        if ( this.charged ) {
            Unit.chargeAnim.advance();
        }
        if ( this.shielded ) {
            Unit.shieldAnim.advance();
        }
    }
    
    /**
     * Runs when the death animation ends: state 7, or state 8 for units that are not small-state.
     */
    public final void act() {
        if ( isSmallState() ) {
            setTargetValue();
            // If stageCleared is set, the player comes back with full health and resource,
            // inactive and hidden for 5000 ms through the timer fields, instead of the stage
            // ending.
            if ( this.game.stageCleared ) {
                this.game.stageCleared = false;
                world.player.progress = world.player.template.maxHp;
                world.player.resource = world.player.template.attack;
                world.player.state = 1;
                world.player.stopped = true;
                world.player.active = false;
                world.player.animator.hidden = true;
                world.player.timerActive = true;
                world.player.timerStart = System.currentTimeMillis();
                world.player.timerDuration = 5000;
            } else {
                // The stage ends: the world is cleared and moved on, elapsed times are stored in
                // whole seconds (65432 ms becomes 65), and the result scene is chosen by useAlt.
                this.game.screenMode = Game.STATE_FINISHED;
                world.clearStage();
                world.pendingUnits[0] = null;
                world.resetScores();
                world.player.animator = null;
                world.player.setTargetValue();
                world.nextStage();
                this.game.timeA = (int)( this.game.elapsedA / 1000L );
                this.game.timeB = (int)( this.game.elapsedB / 1000L );
                this.game.timeC = (int)( this.game.elapsedC / 1000L );
                this.game.timeD = (int)( this.game.elapsedD / 1000L );
                if ( this.game.useAlt ) {
                    this.game.changeScene( Game.SCENE_RESULT, this.game.nextSceneA );
                } else {
                    this.game.changeScene( Game.SCENE_RESULT, this.game.nextSceneB );
                }
            }
            // A tune that is playing is started again.
            if ( this.game.phase == 1 && this.game.music.player.getState() == Player.STARTED ) {
                this.game.music.run();
            }
        } else {
            world.finishActor( this );
        }
    }
    
    /**
     * All layers are drawn at the same point: world position minus camera, plus the effect offsets
     * and shakeY. Hit effect and shield are drawn under the body, burst and charge over it.
     */
    public final void draw(Graphics g, int camX, int camY) {
        if ( this.hitAnimVisible ) {
            this.hitAnim.draw( g, this.x - camX + world.offsetX, this.y - camY + world.offsetY + world.shakeY );
        }
        if ( this.shielded ) {
            Unit.shieldAnim.draw( g, this.x - camX + world.offsetX, this.y - camY + world.offsetY + world.shakeY );
        }
        this.animator.draw( g, this.x - camX + world.offsetX, this.y - camY + world.offsetY + world.shakeY );
        if ( this.burstActive ) {
            this.burstAnim.draw( g, this.x - camX + world.offsetX, this.y - camY + world.offsetY + world.shakeY );
        }
        if ( this.charged ) {
            Unit.chargeAnim.draw( g, this.x - camX + world.offsetX, this.y - camY + world.offsetY + world.shakeY );
        }
    }
    
    /**
     * Ids below 3 move up 8 per bonusOffset step. For example, offset 2 turns id 1 into 17. Type
     * 1813 also shifts ids 3 to 7. The two ranges do not overlap, so at most one shift applies.
     */
    private void playAnim(int animId, boolean loop) {
        if ( this.bonusOffset > 0 && animId < 3 ) {
            animId += this.bonusOffset << 3;
        }
        if ( this.stateId == 1813 && animId > 2 && animId < 8 ) {
            animId += this.bonusOffset << 3;
        }
        if ( this.facing == 0 ) {
            this.animator.setSequence( animId, loop, true );
        } else if ( this.facing == 1 ) {
            this.animator.setSequence( animId, loop, false );
        }
    }
    
    /**
     * One decision every aiTimer ms. The remainder is kept: with 120 ms frames, aiTick reaches
     * 600, a decision is made and 100 carries over.
     */
    private void updateAi(long elapsed) {
        if ( this.aiTick < this.aiTimer ) {
            this.aiTick += elapsed;
            return;
        }
        this.aiTick -= this.aiTimer;
        if ( this.game.screenMode != Game.STATE_WORLD ) {
            return;
        }
        if ( world.mode != 2 ) {
            return;
        }
        if ( world.paused ) {
            return;
        }
        if ( this.template.attacks == null ) {
            return;
        }
        // The unit turns toward the player before deciding.
        int px = world.player.x;
        int py = world.player.y;
        if ( this.x > world.player.x ) {
            this.facing = 1;
        } else {
            this.facing = 0;
        }
        // A stunned unit wanders: rolls 1 to 50 step horizontally and the rest step vertically,
        // without changing state.
        if ( this.stunned ) {
            final int roll = GraphicsUtil.randomInt( 1, 100 );
            if ( roll < 51 ) {
                int vx = 0;
                if ( this.x > px ) {
                    vx = -this.width;
                } else {
                    vx = this.width;
                }
                setVelocity( vx, 0 );
            } else {
                int vy = 0;
                if ( this.y > py ) {
                    vy = -this.height;
                } else if ( this.y < py ) {
                    vy = this.height;
                }
                setVelocity( 0, vy );
            }
            return;
        }
        // Bands are chosen by horizontal distance against each attack's range. For example, with
        // ranges {120, 60, 20} a distance of 80 falls in attack 0's band. A distance exactly equal
        // to a range matches no band, so nothing happens that tick, and only one to three attacks
        // are handled.
        final int n = this.template.attacks.length;
        final int[] r = new int[n];
        final int[] p = new int[n];
        for ( int i = 0; i < n; ++i ) {
            r[i] = this.template.attacks[i].range;
            p[i] = this.template.attacks[i].chance;
        }
        final int distance = Math.abs( this.x - px );
        if ( n == 3 ) {
            if ( distance > r[0] ) {
                chooseAction( px, py, 40, 40 );
                return;
            }
            if ( distance < r[0] && distance > r[1] ) {
                attackIfInRange( px, py, p, 0, 30, 30, 30 );
                return;
            }
            if ( distance < r[1] && distance > r[2] ) {
                attackIfInRange( px, py, p, 1, 30, 30, 30 );
                return;
            }
            if ( distance < r[2] ) {
                attackIfInRange( px, py, p, 2, 30, 30, 30 );
            }
        } else if ( n == 2 ) {
            if ( distance > r[0] ) {
                chooseAction( px, py, 40, 40 );
                return;
            }
            if ( distance < r[0] && distance > r[1] ) {
                attackIfInRange( px, py, p, 0, 30, 30, 30 );
                return;
            }
            if ( distance < r[1] ) {
                attackIfInRange( px, py, p, 1, 30, 30, 30 );
            }
        } else if ( n == 1 ) {
            if ( distance > r[0] ) {
                chooseAction( px, py, 40, 40 );
                return;
            }
            if ( distance < r[0] ) {
                attackIfInRange( px, py, p, 0, 30, 30, 30 );
            }
        }
    }
    
    /**
     * Rolls 1 to 39 step horizontally, 40 to 79 step vertically, and 80 to 100 go idle.
     */
    private void chooseAction(final int px, final int py, final int moveWeight, final int verticalWeight) {
        final int roll = GraphicsUtil.randomInt(1, 100);
        if (roll < 40) {
            moveToward(this.x, px, true);
        } else if (roll < 80) {
            moveVertical(this.y, py, true);
        } else {
            this.state = 1;
        }
    }
    
    private void moveToward(final int fromX, final int toX, final boolean immediate) {
        // An attack in progress is never interrupted by a move. Clearing busy restarts the walk
        // animation in state 2.
        if (this.state == 13) {
            return;
        }
        int vx = 0;
        // The unit steps toward the player.
        if (fromX > toX) {
            vx = -this.width;
        } else {
            vx = this.width;
        }
        this.busy = false;
        this.state = 2;
        this.setVelocity(vx, 0);
    }
    
    private void moveVertical(final int fromY, final int toY, final boolean immediate) {
        if (this.state == 13) {
            return;
        }
        int vy = 0;
        // At equal y the unit still enters state 2, but with zero velocity.
        if (fromY > toY) {
            vy = -this.height;
        } else if (fromY < toY) {
            vy = this.height;
        }
        this.busy = false;
        this.state = 2;
        this.setVelocity(0, vy);
    }
    
    /**
     * Within 12 pixels vertically, rolls below the attack's chance attack, the next 31 values step
     * toward the player, and the rest idle. For example, chance 40 attacks on 1 to 39. Out of
     * line, rolls 1 to 29 close vertically, 30 to 59 close horizontally, and 60 to 100 idle.
     */
    private void attackIfInRange(final int px, final int py, final int[] weights, final int index, final int moveWeight, final int verticalWeight, final int idleWeight) {
        final int roll = GraphicsUtil.randomInt(1, 100);
        if (this.y >= py - 12 && this.y <= py + 12) {
            if (roll < weights[index]) {
                this.attackTech(index);
            } else if (roll <= weights[index] + 30) {
                moveToward(this.x, px, true);
            } else {
                this.state = 1;
            }
        } else if (roll < 30) {
            moveVertical(this.y, py, true);
        } else if (roll < 60) {
            moveToward(this.x, px, true);
        } else {
            this.state = 1;
        }
    }
    
    // start the attack unless the player is knocked down or the attack is not ready
    private void attackTech(final int index) {
        // The attack also requires this unit to be idle or walking. On success, state 13 starts
        // the attack on the next update.
        if (world.player.state != 6 && world.player.state != 7 && (this.state == 1 || this.state == 2) && this.template.attacks[index].ready) {
            this.attackIndex = index;
            this.state = 13;
            this.busy = false;
            this.setVelocity(0, 0);
        }
    }
    
    /**
     * Starts an animation only when none is running, which makes per-frame calls start the action
     * once. activate sets whether the unit is active during the action.
     */
    private void startAction(int animId, final boolean activate) {
        if (!this.busy) {
            this.busy = true;
            this.active = activate;
            this.playAnim(animId, true);
        }
    }
    
    /**
     * Ends a small-state scripted walk. Inside the menu it only marks the item as done. Otherwise
     * it ends the battle, and if retry is allowed, step 4 moves to 5 with stepTable[4], and step
     * 14 moves to 15 with stepTable[14] and world mode 2.
     */
    private void onStageCleared() {
        this.state = 1;
        if (this.game.screenMode == Game.STATE_MENU) {
            this.game.itemDone = true;
            return;
        }
        world.endBattle();
        if (this.game.canRetry) {
            if (this.game.stepId == 4) {
                this.game.stepIndex = 4;
                this.game.stepId = 5;
                this.game.stepValue = this.game.stepTable[this.game.stepIndex];
                this.game.screenMode = Game.STATE_MENU;
            }
            if (this.game.stepId == 14) {
                this.game.stepIndex = 14;
                this.game.stepId = 15;
                this.game.stepValueB = this.game.stepTable[this.game.stepIndex];
                world.mode = 2;
                this.game.stepTime = System.currentTimeMillis();
            }
        }
    }
    
    /** Clears the scripted-walk target back to the unit's own position. */
    public final void setTargetValue() {
        this.targetX = this.x;
        this.targetY = this.y;
    }
    
    /**
     * Counterpart for other units: back to idle, and inside the menu the item is marked as done.
     */
    private void returnToIdle() {
        this.state = 1;
        if (this.game.screenMode == Game.STATE_MENU) {
            this.game.itemDone = true;
            return;
        }
    }
    
    /**
     * Counts filled slots (values above 0) and rebuilds the template's health and resource caps.
     * For example, base 100 with 2 slots and bonusScale 25 gives 150. Tiers use (level - 1) / 3:
     * levels 1 to 3 give tier 0, 4 to 6 tier 1, 7 to 9 tier 2 and 10 tier 3, matching the four
     * rows of each table.
     */
    public final void loadActionTables() {
        this.game.specialCount = 0;
        for (int i = 0; i < this.game.specialSlots.length; ++i) {
            if (this.game.specialSlots[i] > 0) {
                ++this.game.specialCount;
            }
        }
        this.game.hpSlotCount = 0;
        for (int i = 0; i < this.game.hpSlots.length; ++i) {
            if (this.game.hpSlots[i] > 0) {
                ++this.game.hpSlotCount;
            }
        }
        this.game.attackSlotCount = 0;
        for (int i = 0; i < this.game.attackSlots.length; ++i) {
            if (this.game.attackSlots[i] > 0) {
                ++this.game.attackSlotCount;
            }
        }
        final int baseHp = world.baseX[this.game.levels[3] - 1];
        this.template.maxHp = baseHp + this.game.hpSlotCount * this.game.bonusScale;
        final int baseAttack = world.baseY[this.game.levels[4] - 1];
        this.template.attack = baseAttack + this.game.attackSlotCount * this.game.attackBonusScale;
        this.moveSeq = Unit.attackFrames[(this.game.levels[0] - 1) / 3];
        this.comboSeq = Unit.comboFrames[(this.game.levels[2] - 1) / 3];
        this.sideAnim = this.sideAnims[(this.game.levels[1] - 1) / 3];
    }
    
    /**
     * Membership test over a fixed set of stateId values. Group types take part in wave clearing
     * in updateAttack and in the slowdown effect in update.
     */
    private boolean isGroupType() {
        return this.stateId == 1 || this.stateId == 1681 || this.stateId == 1686 || this.stateId == 1706 || this.stateId == 1726 || this.stateId == 1727 || this.stateId == 1747 || this.stateId == 1769 || this.stateId == 1789 || this.stateId == 1790 || this.stateId == 1812 || this.stateId == 1813 || this.stateId == 1833;
    }
}
