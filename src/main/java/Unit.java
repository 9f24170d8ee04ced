/*
 * Models every moving actor as one class that branches on team and type: team 0 type 0, team 0
 * companions (type above 0) that follow MingEmperor.player, team 1 enemies kept in
 * MingEmperor.enemies, and team 2 static sprites. tick is the per-frame entry point, and update
 * moves a unit by its held direction keys and any knockback and runs the attack cycles.
 * moveWithCollision then sweeps that move against map cells, while updateTargeting handles contact
 * and the start of attacks. Waypoints come from findNextPath and findDestination inside a leash
 * box of tiles, and nextStep walks toward them one tile at a time by pressing keys. State is
 * shared through MingEmperor statics and through ProjectilePool arrays indexed by the ids held in
 * slots; configure or initFight must follow the constructor, and a position must be set before
 * resetLeashBox.
 */
import javax.microedition.lcdui.Image;

public class Unit {

    /**
     * Sprite sheet with the frames side by side; the constructor divides its width by a frame
     * count to get frameWidth and uses its full height as frameHeight.
     */
    public Image image;
    /**
     * Holds a frame count while the constructor runs and the width of one frame in pixels
     * afterwards; setScale and the body helpers read the pixel value.
     */
    public int frameWidth;
    public int frameHeight;
    public int type;
    /**
     * Teams 0, 1 and 2 take separate branches in the constructor, tick, update, updateTargeting
     * and computeFrame, and type is then read inside that team's branch.
     */
    public int team;
    /**
     * Both are 16.16 fixed point, so one pixel is 65536. posX is the horizontal centre and posY
     * the feet, and body checks measure from them: for example, the body centre is posY -
     * (frameHeight << 15).
     */
    public int posX;
    public int posY;
    /**
     * Height above the ground in 16.16, with height as its whole-pixel copy; getHeadY and getDrawY
     * lift the unit by it, and contact checks compare it with frameHeight.
     */
    public int heightFixed;
    /**
     * Position and height at the start of the current update; hasMoved compares against them, and
     * moveWithCollision sweeps from them to the new position.
     */
    public int prevX;
    public int prevY;
    private int prevHeight;
    /**
     * Whole-pixel copies of posX and posY, refreshed at the end of update and written directly by
     * setPixelPos and the type 1 leap; selectTarget, drawing and distance checks read these.
     */
    public int pixelX;
    public int pixelY;
    public int height;
    /**
     * 0 left, 1 up, 2 down, 3 right, as pressKey sets it; setKnockback, applyKnockback and
     * snapBeside use the same numbering.
     */
    public int facing;
    /**
     * update multiplies speed by 272 to get the 16.16 move per millisecond, so speed 15 gives 4080
     * units per ms. baseSpeed is what resetMove restores after an aiType 1 charge raises speed to
     * 23/10 of itself.
     */
    private int baseSpeed;
    private int speed;
    public int hp;
    public int maxHp;
    /**
     * Signed size of the last hp change: minus the damage taken in takeDamage, plus the amount
     * given in heal.
     */
    public int hpDelta;
    public int damage;
    /**
     * attack is a companion's normal shot damage and burstDamage the damage of each burst shot;
     * selectTarget copies one of them into damage before it sets projectile power.
     */
    public int attack;
    public int burstDamage;
    /**
     * Added to stamina by tick whenever stamina has dropped below 10; initFight sets it to 1000
     * divided by the rate stat, so a stat of 50 gives 20.
     */
    public int attackRate;
    /**
     * Each normal companion shot costs 10.
     */
    public int stamina;
    /**
     * Milliseconds of knockback left. consumeKnockback spends it, and update moves the unit by
     * knockX and knockY (16.16 units per ms) for each millisecond spent.
     */
    public int knockbackTimer;
    public int knockX;
    public int knockY;
    /**
     * Lowered by every update. While it is 0 or more, isBusy is true, takeDamage ignores hits and
     * reactToUnit takes no new target.
     */
    public int busyTimer;
    public int deadTime;
    /**
     * Grows while the unit walks and drives the walk frames. While the unit stands it counts below
     * zero, and once past -1000 outside state 3, update asks for a new path.
     */
    private int animTimer;
    public int targetFlag;
    /**
     * Half of the collision box in 16.16, set by setScale; overlaps, containsPoint and
     * moveWithCollision all take the box as the centre plus or minus these.
     */
    public int halfWidth;
    public int halfHeight;
    /**
     * Number of tiles the box spans horizontally; the destination, leap target and detour searches
     * look for this many free cells.
     */
    private int tileSpan;
    /**
     * Nine direction flags. update reads 0 up, 1 right, 2 down and 3 left, and moves along the
     * first held one in the order up, down, left, right.
     */
    private boolean[] keys;
    /**
     * dataLength entries of ids, each -1 after clearData; containsData compares the byte value of
     * an id against them.
     */
    public byte[] companionIds;
    public byte companionCount;
    private int dataLength = 3;
    /**
     * Number of projectiles a companion takes in initFight: 6 for type 1, 8 for type 2, 1 for type
     * 3 and 0 for any other type.
     */
    private int slotCount;
    /**
     * Base angle of a type 2 companion's ring, drawn once per burst while angleSet is false.
     */
    private int angle;
    public boolean angleSet;
    /**
     * Lets the burst message show once per burst; initFight, resetMove and the stamina refill in
     * tick clear it.
     */
    private boolean rewardGiven;
    /**
     * True while a companion burst is running. selectTarget clears it when the volley ends, and
     * tick sets it again when it refills stamina.
     */
    private boolean attacking;
    public boolean moving;
    /**
     * Selects the hurt frames in computeFrame; setKnockback and applyKnockback set it, but clear
     * it again when the unit hit is on team 0.
     */
    public boolean knockedBack;
    /**
     * Set by checkTriggerZones when the unit bumps a listed cell from below whose clearCount
     * condition is not yet met; eventArg is set from the same row.
     */
    public boolean wallHit;
    /**
     * Set by checkTriggerZones when a listed cell matches but its condition is already met.
     */
    public boolean triggerSkipped;
    /**
     * Index of the entity that checkTriggers last reported; that index is not reported again until
     * a different one has been.
     */
    public int lastTrigger;
    /**
     * -1 until checkEvents fires a monsterTable row, then that row's event byte read as 0..255.
     */
    public int eventId;
    public int eventArg;
    public int eventParam;
    /**
     * -1 when there is no target. reactToUnit sets it from a touched unit, enemy contact in mode 0
     * sets it on the player, and resetDestination clears it.
     */
    public int targetGroup;
    public int group;
    /**
     * 2 while roaming, 3 while an attack is under way (set by engage or by the aiType 1 start) and
     * 4 once the unit has been dead for 500 ms; resetMove returns the unit to 2.
     */
    public int state;
    /**
     * 0 heads for the player's tile in mode 1 and otherwise repicks only on arrival; 3 marks units
     * whose charge makes findDestination place them directly on the chosen spot.
     */
    public int moveMode;
    public int priority;
    /**
     * 0 strikes in place through attackTarget, 1 charges (or leaps, for type 1), and 2 fires
     * projectiles from slots.
     */
    public int aiType;
    /**
     * Set when a type 5 or 6 unit counters a hit; if its next strike misses, attackTarget then
     * ends the engagement at once.
     */
    private boolean lunging;
    public int shotSpeed;
    public static final int CELL_SIZE = 8;
    /**
     * Count of filled entries in slots; a volley ends when shotCount reaches it.
     */
    public int slotCursor;
    /**
     * ProjectilePool ids: orbiters fill the first orbiterCount entries and shots follow them.
     */
    public int[] slots;
    public int shotCount;
    public int orbiterCount;
    private boolean guardMode;
    /**
     * Pixel point where the last type 1 leap landed, checked against the player while recallTimer
     * is positive.
     */
    public int recallX;
    public int recallY;
    public int recallTimer;
    /**
     * Leap timing in milliseconds and leap endpoints in whole pixels, written by pickLeapTarget
     * and read by updateBehavior on each frame of the leap.
     */
    private int leapTime;
    private int leapDuration;
    private int startX;
    private int startY;
    private int targetX;
    private int targetY;
    private int deltaX;
    private int deltaY;
    /**
     * True once the current attack has been delivered or started; the attack cycle in update then
     * waits out its recovery time and calls resetMove.
     */
    private boolean engaged;
    /**
     * Set when a contact has been handled and checked before handling one, so a unit that stays in
     * contact is hit once while this stays set.
     */
    public boolean collided;
    public boolean searching;
    public boolean wasFacingRight;
    public boolean facingRight;
    /**
     * Milliseconds from engage to the attack. It is also the wind-up before a leap starts to move,
     * and the unit in which the attack animation thresholds are measured.
     */
    private int actionInterval;
    private int actionTimer;
    /**
     * strikeTimer grows every tick; once it reaches strikeDelay, which is baseStrikeDelay plus a
     * random -1024..1023, updateTargeting may begin an attack.
     */
    private int baseStrikeDelay;
    private int strikeDelay;
    private int strikeTimer;
    /**
     * Milliseconds between aiType 2 shots, enforced through reloadTimer.
     */
    private int attackPeriod;
    private int reloadTimer;
    /**
     * Pause after reaching a waypoint; when it runs out, tick plans a new path or destination.
     */
    private int waitTimer;
    /**
     * Counts down for moveMode 3 units. At 1000 or below their keys are cleared, and while it is
     * positive, under 500 and the unit has not arrived, findDestination places them on the chosen
     * spot.
     */
    public int chargeTime;
    private boolean arrived;
    /**
     * Attack reach in 16.16, used by inRange on both axes.
     */
    private int attackRadius;
    /**
     * Inclusive tile box the unit may roam; nextStep repicks or stops at its edges, and
     * setStepTarget clamps detours to it.
     */
    private int minTileX;
    private int maxTileX;
    private int minTileY;
    private int maxTileY;
    /**
     * Final target in 16.16. stepX and stepY hold the next waypoint on the way, where
     * clampPosition stops the unit and plans the next one.
     */
    public int destX;
    public int destY;
    public int stepX;
    public int stepY;
    /**
     * True while the unit walks a detour from setStepTarget; nextStep then steps along the other
     * axis, and moveWithCollision starts no further detour.
     */
    private boolean forcedMove;
    private boolean collisionChecked;
    /**
     * While positive, update ignores keys and the attack cycles, and pressKey ignores presses.
     * Team 0 units get 2000 on death, and computeFrame reads it for the dying frames.
     */
    public int immuneTimer;
    public int extra;
    /**
     * Set to 250 by takeDamage and heal and counted down by update; it starts at -500.
     */
    public int hurtTimer;
    public static final int SPEED_LIMIT = 250;
    public static final int GUARD_RANGE = 200;
    public int retreatTimer;
    /**
     * The constructor reads TYPE_CELL_WIDTHS[TYPE_INDEX[type]] as the number of frames across the
     * sprite sheet.
     */
    public static final byte TYPE_INDEX[] = {
        20, 0, 1, 2, 3, 4, 12, 5, 6, -1, 
        8, -1, 13, 9, 10, 15, 16, -1, 17, -1, 
        19, 20, 21, 22
    };
    public static final byte TYPE_FRAMES[] = {
        30, 26, 31, 28, 32, 27, 35, -1, 33, 21, 
        23, -1, 29, 36, -1, 41, 42, 25, -1, 37, 
        38, 39, 40
    };
    public static final byte TYPE_CELL_WIDTHS[] = {
        6, 14, 3, 4, 10, 6, 8, -1, 6, 23, 
        5, -1, 12, 10, -1, 12, 8, 1, -1, 8, 
        8, 10, 7
    };
    public static final short LEVEL_OFFSETS[][] = {
        {
            0, 26, 52, 78, 105, 136, 162
        }, {
            0, 19, 38, 58, 78, 97, 115, 133, 151, 169, 
            188, 208, 228, 247, 266
        }, {
            0, 20, 45, 72
        }, {
            0, 29, 58, 87, 116
        }, {
            0, 24, 49, 72, 95, 134, 173, 196, 219, 244, 
            268
        }, {
            0, 21, 48, 67, 88, 109, 116
        }, {
            0, 49, 98, 141, 193, 245, 288, 337, 386
        }, {
            -1
        }, {
            0, 45, 90, 134, 169, 214, 259
        }, {
            0, 18, 32, 52, 71, 102, 123, 142, 161, 179, 
            199, 219, 240, 259, 277, 305, 322, 350, 372, 403, 
            422, 442, 456, 474
        }, {
            0, 21, 36, 51, 73, 94
        }, {
            -1
        }, {
            0, 26, 52, 78, 102, 129, 151, 173, 200, 224,
            250, 276, 302
        }, {
            0, 54, 108, 153, 198, 254, 310, 355, 400, 454,
            508
        }, {
            -1
        }, {
            0, 21, 43, 64, 89, 113, 136, 158, 179, 200, 
            221, 243, 264
        }, {
            0, 15, 30, 48, 66, 84, 102, 117, 132
        }, {
            0, 32
        }, {
            -1
        }, {
            0, 32, 61, 89, 128, 167, 195, 224, 256
        }, {
            0, 30, 60, 89, 125, 161, 190, 220, 250
        }, {
            0, 47, 90, 141, 183, 233, 283, 325, 376, 419, 
            466
        }, {
            0, 43, 86, 129, 172, 223, 280, 333
        }
    };
    /**
     * getDrawX subtracts OFFSET_TABLE[row][frame] from pixelX to get the x at which a frame is
     * drawn.
     */
    public static final byte OFFSET_TABLE[][] = {
        {
            12, 14, 12, 11, 14, 14
        }, {
            8, 10, 8, 8, 8, 6, 6, 11, 11, 10, 
            11, 11, 8, 10
        }, {
            8, 9, 10
        }, {
            13, 13, 13, 13
        }, {
            9, 9, 9, 9, 26, 12, 13, 13, 15, 14
        }, {
            10, 13, 9, 10, 10, 3
        }, {
            23, 23, 23, 23, 29, 20, 26, 26
        }, {
            -1
        }, {
            22, 22, 22, 17, 22, 22
        }, {
            11, 7, 13, 6, 21, 9, 9, 7, 9, 7, 
            10, 12, 9, 8, 14, 7, 15, 12, 10, 13, 
            7, 7, 7
        }, {
            10, 7, 7, 10, 10
        }, {
            -1
        }, {
            10, 10, 10, 10, 15, 10, 11, 11, 13, 15, 
            15, 15
        }, {
            25, 25, 21, 21, 27, 29, 24, 24, 29, 29
        }, {
            -1
        }, {
            12, 11, 13, 9, 8, 9, 12, 11, 12, 8, 
            11, 9
        }, {
            7, 7, 9, 9, 9, 9, 9, 8
        }, {
            16
        }, {
            -1
        }, {
            16, 14, 14, 25, 14, 14, 15, 16
        }, {
            14, 14, 14, 17, 19, 15, 16, 16
        }, {
            23, 21, 25, 18, 37, 13, 24, 26, 22, 24
        }, {
            21, 21, 21, 21, 24, 29, 26
        }
    };
    /**
     * Returned unchanged by computeFrame for team 0 units of type above 0 in mode 0.
     */
    public int cachedFrame;


    /**
     * takeDamage pins hp to 0 on death, so a dead unit reads exactly 0 here.
     */
    public boolean isAlive()
    {
    return hp > 0;
    }

/**
 * px/py are pixels stored as 16.16: 10 becomes 655360.
 */
public void setPixelPos(int px, int py)
{
    // The pixel and 16.16 fields are written together so readers of either agree. prevX and prevY
    // are left alone, so the next update sees this jump as movement unless resetAnimation is
    // called.
    pixelX = px;
    pixelY = py;
    posY = pixelY << 16;
    posX = pixelX << 16;
}

    /**
     * Drops the unit's arrays and image and asks the runtime to collect them. Only getPressedKey
     * tests keys for null, so the other methods that touch keys or slots must not run on this unit
     * afterwards.
     */
    public void releaseResources()
    {
        keys = null;
        slots = null;
        image = null;
        companionIds = null;
        System.gc();
        Thread.yield();
    }

    /**
     * Returns false when companionIds is null. Otherwise it returns true at the first entry equal
     * to the low byte of id, so ids 256 and 0 match the same entry.
     */
    public boolean containsData(int id)
    {
        boolean contains = false;
        if (companionIds != null)
        {
            for (int i = 0; i < companionIds.length; i++)
            {
                if (companionIds[i] == (byte)id)
                {
                    return true;
                }
            }
            
        }
        else
        {
            return contains;
        }
        return contains;
    }

    /**
     * Needs companionIds, which only team 0 units of type 0 or below have.
     */
    public void clearData()
    {
        // Resets the count and marks every entry -1, so containsData finds none of the earlier
        // ids.
        companionCount = 0;
        for ( int i = 0; i < companionIds.length; i++)
        {
            companionIds[i] = -1;
        }

    }

    /**
     * Sets shared defaults, then team- and type-specific values, then turns the frame count in
     * frameWidth into pixels and allocates keys and either slots or companionIds. Team 2 types
     * other than those below 10, 10 and 14 keep the default count of 23. Example: a sheet 230 px
     * wide with 23 frames gives frameWidth 10.
     */
    public Unit(int teamId, int subType, Image img) 
    {
        team = teamId;
        speed = 19;
        hp = 1;
        hurtTimer = -500;
        height = 0;
        deadTime = 0;
        recallTimer = 0;
        frameWidth = 23;

        image = img;
        // img must be non-null; one frame is the full height of the sheet.
        frameHeight = image.getHeight();
        if (team != 0)
        {
            // Teams 1 and 2 keep subType as type; team 1 looks up its frame count through
            // TYPE_INDEX.
            type = subType;
            if (team == 2)
            {
                if (type < 10)
                {
                    frameWidth = 5;
                } else
                if (type == 10)
                {
                    frameWidth = TYPE_CELL_WIDTHS[TYPE_INDEX[18]];
                } else
                if (type == 14)
                {
                    frameWidth = TYPE_CELL_WIDTHS[TYPE_INDEX[14]];
                }
            } else
            {
                frameWidth = TYPE_CELL_WIDTHS[TYPE_INDEX[type]];
                if (type == 10)
                {
                    height = 5;
                }
            }
        } else
        {
            type = subType;
            // A team 0 unit with type above 0 is a companion. It starts roaming (state 2) as an
            // aiType 2 shooter with 3 hp and 1 damage, and its type sets its shot delay, period,
            // slot count and frame count.
            if (type > 0)
            {
                baseSpeed = 15;
                speed = baseSpeed;
                state = 2;
                moveMode = 2;
                aiType = 2;
                retreatTimer = 0;
                engaged = false;
                actionInterval = 100;
                actionTimer = 0;
                damage = 1;
                hp = 3;
                strikeTimer = 0;
                if (type == 1)
                {
                    baseStrikeDelay = 6000;
                    attackPeriod = 100;
                    slotCount = 6;
                    frameWidth = 12;
                } else
                if (type == 2)
                {
                    baseStrikeDelay = 5000;
                    attackPeriod = 150;
                    slotCount = 8;
                    frameWidth = 8;
                } else
                if (type == 3)
                {
                    slotCount = 1;
                }
                // strikeDelay is baseStrikeDelay plus a random offset from -1024 to +1023; baseStrikeDelay 6000
                // gives 4976 to 7023. Type 3 leaves baseStrikeDelay at 0, so only the offset applies.
                strikeDelay = baseStrikeDelay + (MingEmperor.randomInt() & 0x7ff) - 1024;
            }
        }
        // heightFixed is derived only here, after height may have been set above; deriving it
        // earlier would lose the type 10 lift.
        heightFixed = height << 16;
        // Integer division, so leftover pixels at the right edge of the sheet belong to no frame.
        frameWidth = image.getWidth() / frameWidth;
        keys = new boolean[9];
        clearKeys();
        eventId = -1;
        wallHit = false;
        triggerSkipped = false;
        // Scale 50 makes the box half the frame in each dimension; configure can call setScale
        // again with another scale.
        setScale(50);
        animTimer = 0;
        immuneTimer = 0;
        facing = 2;
        // Team 1 always gets 8 slots, so configure's orbitCount plus projectileCount must not exceed 8.
        // Companions get slotCount slots. Team 0 units of type 0 or below get companionIds and no slots.
        if (team == 1)
        {
            slots = new int[8];
        } else
        if (team == 0)
        {
            if (type > 0)
            {
                slots = new int[slotCount];
            } else
            {
                companionIds = new byte[dataLength];
            }
        }
        slotCursor = 0;
    }

    /**
     * Loads a companion's stats from MingEmperor.unitStats, row tier (capped at 4), columns
     * group*4 to group*4+2. It then resets the attack state and fills slots with slotCount new
     * projectiles of a kind chosen by type. It needs slots from the constructor and a position
     * already set, since resetLeashBox reads posX and posY.
     */
    public void initFight(int group, int tier)
    {
        try
        {
            if (tier > 4)
            {
                tier = 4;
            }
            attack = MingEmperor.unitStats[tier][group * 4];
            // Any exception here, including division by a zero rate stat, is printed and
            // swallowed; fields not yet assigned keep their earlier values, and the method carries
            // on.
            attackRate = 1000 / MingEmperor.unitStats[tier][group * 4 + 1];
            burstDamage = MingEmperor.unitStats[tier][group * 4 + 2];
        }
        catch(Exception e)
        {
            System.out.println("initFight_friend error:" + e);
        }
        damage = attack;
        stamina = attackRate;
        angleSet = false;
        rewardGiven = false;
        attacking = false;
        strikeTimer = 0;
        strikeDelay = baseStrikeDelay + (MingEmperor.randomInt() & 0x7ff) - 1024;
        resetLeashBox();
        slotCursor = 0;
        // Each projectile's power is 1 + damage / 2, so attack 6 gives 4; for types other than 1,
        // 2 and 3, slotCount is 0 and nothing is spawned.
        for (int i = 0; i < slotCount; i++)
        {
            if (type == 1)
            {
                slots[slotCursor] = ProjectilePool.spawn(2);
            } else
            if (type == 2)
            {
                slots[slotCursor] = ProjectilePool.spawn(4);
            } else
            if (type == 3)
            {
                slots[slotCursor] = ProjectilePool.spawn(5);
            }
            int id = slots[slotCursor];
            ProjectilePool.power[id] = (byte)(1 + (damage >> 1));
            slotCursor++;
        }

    }

    /**
     * Turns a percentage of the frame size into half-box sizes and a tile span. Example:
     * frameWidth 12 with scale 50 gives halfWidth 3 px (196608), so the box is 6 px wide.
     */
    private void setScale(int scale)
    {
        halfWidth = (frameWidth * scale) / 200;
        halfHeight = (frameHeight * scale) / 200;
        halfWidth <<= 16;
        halfHeight <<= 16;
        // halfWidth >> 15 is the full box width in pixels. tileSpan is the number of whole tiles
        // in it plus one for any remainder, and a zero is first raised to 1: with tileSize 16,
        // widths 20 and 32 give 2, and 8 also gives 2.
        int cellCount = halfWidth >> 15;
        tileSpan = cellCount / MingEmperor.tileSize;
        if (tileSpan == 0)
        {
            tileSpan = 1;
        }
        if (cellCount % MingEmperor.tileSize != 0)
        {
            tileSpan++;
        }
    }

    /**
     * cellX/cellY are map cells; the unit is placed 8 px into its cell.
     */
    public void spawn(int groupId, int flag, int cellX, int cellY)
    {
        // Puts the unit into roaming with a fresh attack cycle; setPixelPos runs before
        // resetLeashBox so the leash box is built around the new cell.
        state = 2;
        actionTimer = 0;
        retreatTimer = 0;
        engaged = false;
        chargeTime = 0;
        group = groupId;
        targetFlag = flag;
        setPixelPos(cellX * MingEmperor.tileSize + 8, cellY * MingEmperor.tileSize + 8);
        resetLeashBox();
    }

    /**
     * Two thirds of the frame width to the right of posX: (frameWidth << 20) / 24 is frameWidth *
     * 2/3 px in 16.16, so frameWidth 12 gives 8 px.
     */
    private int getCenterX()
    {
        return posX + (frameWidth << 20) / 24;
    }

    /**
     * frameHeight * 50000 in 16.16 is about 0.76 of the frame height, so a 20 px frame gives about
     * 15.3 px above the feet.
     */
    private int getTopY()
    {
        return posY - frameHeight * 50000;
    }

    /**
     * (frameWidth << 17) * 8 / 21 is 16/21 of the frame width, measured ahead of posX in the
     * facing direction; frameWidth 21 gives 16 px. getBackX uses the same distance behind.
     */
    private int getFrontX()
    {
        if (facingRight)
        {
            return posX + ((frameWidth << 17) * 8) / 21;
        } else
        {
            return posX - (((frameWidth << 17) * 8) / 21);
        }
    }

    private int getBackX()
    {
        if (facingRight)
        {
            return posX - ((frameWidth << 17) * 8) / 21;
        } else
        {
            return posX + (((frameWidth << 17) * 8) / 21);
        }
    }

    private int getPosY()
    {
        return posY;
    }

    /**
     * 15/44 of the frame height above the feet: frameHeight 44 gives 15 px.
     */
    private int getChestY()
    {
        return posY - ((frameHeight << 15) * 15) / 22;
    }

    private int getPosX()
    {
        return posX;
    }

    /**
     * Half the frame height above the feet, raised further by heightFixed while the unit is
     * airborne.
     */
    private int getHeadY()
    {
        return posY - (frameHeight << 15) - heightFixed;
    }

    /**
     * Sets a unit's movement, attack and projectile stats and restarts its behaviour. interval,
     * delay and period are in milliseconds. It ends by releasing keys and running updateBehavior
     * once with a zero delta.
     */
    public void configure(int moveSpeed, int attackDamage, int maxHealth, int movementMode, int interval,
            int aiMode, int radius, int projectileSpeed, int delay, int period,
            int projectileCount, int orbitCount, int projectileKind, int orbitSpeed, int scale, int priorityFlags)
    {
        // speed is 3 by default, 0 on special stages and moveSpeed in mode 1. baseSpeed is kept equal to moveSpeed
        // so resetMove can restore speed after a charge.
        speed = 3;
        // busyTimer 0 still counts as busy until the first update lowers it below zero.
        busyTimer = 0;
        if (MingEmperor.isSpecialId(MingEmperor.stageIndex))
        {
            speed = 0;
        }
        if (MingEmperor.mode == 1)
        {
            speed = moveSpeed;
            baseSpeed = moveSpeed;
        }
        priority = priorityFlags;
        damage = attackDamage;
        hp = maxHealth;
        maxHp = hp;
        actionInterval = interval;
        moveMode = movementMode;
        aiType = aiMode;
        baseStrikeDelay = delay;
        strikeDelay = delay + (MingEmperor.randomInt() & 0x7ff) - 1024;
        attackPeriod = period;
        slotCursor = 0;
        lunging = false;
        orbiterCount = orbitCount;
        // Orbiters must take the first orbiterCount slots; findReadySlot and fireShots rely on that
        // order. Their phases are spread evenly over 16384: 4 orbiters get 0, 4096, 8192, 12288.
        if (orbitCount > 0)
        {
            int angle = 16384 / orbitCount;
            for (int i = 0; i < orbitCount; i++)
            {
                slots[slotCursor] = ProjectilePool.spawn(10);
                int id = slots[slotCursor];
                ProjectilePool.speed[id] = orbitSpeed;
                ProjectilePool.distance[id] = angle * i;
                slotCursor++;
            }

        }
        // Only aiType 2 gets shots; the power loop then runs over every filled slot, so orbiters
        // and shots both get power equal to damage.
        if (aiType == 2)
        {
            for (int i = 0; i < projectileCount; i++)
            {
                slots[slotCursor++] = ProjectilePool.spawn(projectileKind);
            }

            for (int i = 0; i < slotCursor; i++)
            {
                ProjectilePool.power[slots[i]] = (byte)damage;
            }

        }
        // moveMode 0 units start with strikeTimer already at delay, so their first attack check
        // can pass almost at once.
        if (moveMode == 0)
        {
            strikeTimer = delay;
        }
        // radius counts quarter tiles: tileSize << 14 is a quarter tile in 16.16.
        attackRadius = radius * (MingEmperor.tileSize << 14);
        shotSpeed = projectileSpeed;
        setScale(scale);
        // One second passes before tick plans the first new path or destination.
        waitTimer = 1000;
        clearKeys();
        // With delta 0 no timer advances; only the state-driven parts run, such as placing a type
        // 2 unit's first projectile or setting the bob height.
        updateBehavior(0);
    }

    /**
     * Builds the leash box as the 7 x 7 tiles centred on the unit's tile. In mode 1 it is instead
     * the whole map less a border of one tile on the left, right and bottom and three on top.
     */
    public void resetLeashBox()
    {
        int srcX = toTileX(posX);
        int srcY = toTileY(posY);
        int spread = 3;
        minTileX = srcX - spread;
        maxTileX = srcX + spread;
        minTileY = srcY - spread;
        maxTileY = srcY + spread;
        // Setting the target to the current spot makes findNextPath treat the unit as arrived, so
        // a moveMode 0 unit in mode 0 picks a fresh destination at once.
        destX = posX;
        destY = posY;
        if (MingEmperor.mode == 1)
        {
            minTileX = 1;
            minTileY = 3;
            maxTileX = MingEmperor.mapWidthTiles - 2;
            maxTileY = MingEmperor.mapHeightTiles - 2;
        }
        findNextPath();
    }

/**
 * Moves in 16.16 only, so pixelX and pixelY stay stale until the next update; the target is set to
 * the new spot so the unit does not walk back.
 */
public void setPos(int x, int y) {
	posX = x;
	posY = y;
		
	destX = posX;
	destY = posY;
}

    /**
     * Chooses a target tile, shifts it sideways onto a run of tileSpan free cells, converts it to
     * a 16.16 point and hands it to setDestination. Callers catch any exception and only print it;
     * a box side of 0 in a modulo raises one.
     */
    public void findDestination()
        throws Exception
    {
        int tgtX = 0;
        int tgtY = 0;
        int w = maxTileX - minTileX;
        int h = maxTileY - minTileY;
        int quadX = 0;
        int quadY = 0;
        if (MingEmperor.mode == 1 && team == 0 && type > 0 && aiType == 2)
        {
            Unit p = MingEmperor.player;
            int px = toTileX(p.posX);
            int py = toTileY(p.posY);
        }
        // Mode 0 and moveMode 0 units wander to a random tile offset from the box's top-left
        // corner.
        if (moveMode == 0 || MingEmperor.mode == 0)
        {
            tgtX = MingEmperor.randomInt() % w + minTileX;
            tgtY = MingEmperor.randomInt() % h + minTileY;
        } else
        {
            // midX and midY split the box into halves; both the unit and the player are placed in
            // a half on each axis, where 1 means right or lower.
            int halfCols = w >> 1;
            int halfRows = h >> 1;
            int px = 0;
            int py = 0;
            int midX = (minTileX + halfCols) * (MingEmperor.tileSize << 16);
            int midY = (minTileY + halfRows) * (MingEmperor.tileSize << 16);
            Unit p = MingEmperor.player;
            if (p.posX > midX)
            {
                px = 1;
            }
            if (p.posY > midY)
            {
                py = 1;
            }
            int x = 0;
            int y = 0;
            if (posX > midX)
            {
                x = 1;
            }
            if (posY > midY)
            {
                y = 1;
            }
            int flippedX = -x + 1;
            int flippedY = -y + 1;
            // If unit and player are in different column halves, the unit keeps its column half
            // and takes the other row half. If they share a column half but not a row half, it
            // keeps its row half and takes the other column half. If they share a quadrant, each
            // axis takes the flipped half on a coin toss and half 0 otherwise, and one axis is
            // flipped when neither toss hit.
            if (x != px)
            {
                quadX = x;
                quadY = flippedY;
            } else
            if (y != py)
            {
                quadY = y;
                quadX = flippedX;
            } else
            {
                boolean changed = false;
                if ((MingEmperor.randomInt() & 1) == 0)
                {
                    changed = true;
                    quadX = flippedX;
                }
                if ((MingEmperor.randomInt() & 1) == 0)
                {
                    changed = true;
                    quadY = flippedY;
                }
                if (!changed)
                {
                    if ((MingEmperor.randomInt() & 1) == 0)
                    {
                        quadX = flippedX;
                    } else
                    {
                        quadY = flippedY;
                    }
                }
            }
            // A random cell inside the chosen quadrant. halfCols and halfRows must be non-zero, so the box
            // needs at least 2 cells on each side.
            int offsetX = MingEmperor.randomInt() % halfCols;
            int offsetY = MingEmperor.randomInt() % halfRows;
            int cellX = offsetX + (halfCols * quadX);
            int cellY = offsetY + (halfRows * quadY);
            tgtX = cellX + minTileX;
            tgtY = cellY + minTileY;
        }
        byte map[] = MingEmperor.mapData;
        int index = 0;
        int width = MingEmperor.mapWidthTiles;
        int dir = 0;
        // A target outside the map skips the free-cell search and falls back to the centre of the
        // tile as chosen.
        if (tgtY >= 0 && tgtX >= 0 && tgtX < width && tgtY < MingEmperor.mapHeightTiles)
        {
            index = tgtY * width + tgtX;
            boolean selected = false;
            int space = 0;
            int tmpIndex = index;
            // First scan: leftward from the target while cells stay free. Reaching tileSpan free
            // cells picks the leftmost cell of the run (dir 2), and a blocked cell ends the scan.
            // Example: with tileSpan 2, if the target and its left neighbour are free, the
            // neighbour is picked.
            scanLeft:for (int x = tgtX; x >= 0; x--)
            {
                if (!selected)
                {
                    if (getCellType(map[tmpIndex]) == 0)
                    {
                        space++;
                        if (space == tileSpan)
                        {
                            tgtX = x;
                            selected = true;
                            dir = 2;
                        }
                    } else
                    {
                        break scanLeft;
                    }
                    tmpIndex--;
                    continue;
                }
                break;
            }

            // Second scan: the same rightward, picking the rightmost cell of the run (dir 1).
            if (!selected)
            {
                space = 0;
                tmpIndex = index;
                for (int x = tgtX; x < width && !selected; x++)
                {
                    if (getCellType(map[tmpIndex]) == 0)
                    {
                        space++;
                        if (space == tileSpan)
                        {
                            tgtX = x;
                            selected = true;
                            dir = 1;
                        }
                    } else
                    {
                        x = 10000;
                    }
                    tmpIndex++;
                }

            }
            // Only moveMode 3 units in mode 1 retry. Here a blocked cell restarts the count
            // instead of ending the scan, so a run further away can be found.
            if (!selected && MingEmperor.mode == 1 && moveMode == 3)
            {
                space = 0;
                tmpIndex = index;
                for (int x = tgtX; x >= 0; x--)
                {
                    if (!selected)
                    {
                        if (getCellType(map[tmpIndex]) == 0)
                        {
                            space++;
                            if (space == tileSpan)
                            {
                                tgtX = x;
                                selected = true;
                                dir = 2;
                            }
                        } else
                        {
                            space = 0;
                        }
                        tmpIndex--;
                        continue;
                    }
                    break;
                }

                if (!selected)
                {
                    space = 0;
                    tmpIndex = index;
                    for (int x = tgtX; x < width && !selected; x++)
                    {
                        if (getCellType(map[tmpIndex]) == 0)
                        {
                            space++;
                            if (space == tileSpan)
                            {
                                tgtX = x;
                                selected = true;
                                dir = 1;
                            }
                        } else
                        {
                            space = 0;
                        }
                        tmpIndex++;
                    }

                }
            }
        }
        // Y is the tile's vertical centre. X depends on how the tile was found: dir 0 centres the
        // unit in the tile, dir 2 lines the box's left edge up with the tile's left edge, and dir
        // 1 lines the box's right edge up with the tile's right edge.
        int newY = tgtY * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
        int referenceX = tgtX * (MingEmperor.tileSize << 16);
        int newX;
        if (dir == 0)
        {
            newX = referenceX + (MingEmperor.tileSize << 15);
        } else
        if (dir == 2)
        {
            newX = referenceX + halfWidth;
        } else
        {
            newX = referenceX - (halfWidth - (MingEmperor.tileSize << 16));
        }
        // Set before setDestination. Otherwise setDestination, nextStep, checkCollisions and
        // findDestination would call each other without end while two units overlap. tick
        // clears it every frame.
        collisionChecked = true;
        // A charging moveMode 3 unit is placed on the spot at once and marked arrived, which ends
        // isCharging.
        if (moveMode == 3 && isCharging())
        {
            posX = newX;
            posY = newY;
            arrived = true;
        }
        // Team 0 units ignore the computed point and head for the centre of the player's tile, or
        // stop if they already share it.
        if (team == 0)
        {
            int px = toTileX(MingEmperor.player.posX);
            int py = toTileY(MingEmperor.player.posY);
            int x = toTileX(posX);
            int y = toTileY(posY);
            if (x == px && y == py)
            {
                stopAndHold();
            } else
            {
                int tx = px * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
                int ty = py * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
                setDestination(tx, ty);
            }
        } else
        {
            setDestination(newX, newY);
        }
    }

    public void resetDestination()
    {
        targetGroup = -1;
        busyTimer = 2000;
    }

    /**
     * Zero counts as busy; update's decrement makes it negative.
     */
    public boolean isBusy()
    {
        return busyTimer >= 0;
    }

    /**
     * nextStep and setStepTarget call this before each new press, so only the newly pressed
     * direction stays held.
     */
    public void clearKeys()
    {
        for (int i = 0; i < 9; i++)
        {
            keys[i] = false;
        }

    }

    // 키에 눌림정보를 돌려준다.
    public int getPressedKey()
    {
        // Returns the lowest held index, or -1 when none is held or keys was released.
        if (keys == null)
        {
            return -1;
        }
        int key = -1;
        for (int i = 0; i < 9; i++)
        {
            if (keys[i])
            {
                key = i;
                break;
            }
        }

        return key;
    }

    /**
     * Ignored while immuneTimer is positive. facing follows all held keys with the priority left,
     * up, right, down, not the key pressed last, and facingRight changes only for left or right.
     */
    public void pressKey(int code) {
        if (immuneTimer > 0) {
            return;
        }
        keys[code] = true;
        if (keys[3]) {
            facingRight = false;
            facing = 0;
        } else if (keys[0])
            facing = 1;
        else if (keys[1]) {
            facingRight = true;
            facing = 3;
        } else if (keys[2])
            facing = 2;
    }

    public int getFrame() {
        return computeFrame();
    }

    /**
     * Picks the sprite frame from team, type, movement and timers. The low bits are the frame
     * number, and bit 0x100 (256) is set for right-facing frames: facing 3 for team 0, facingRight
     * for the team 1 types that test it.
     */
    public int computeFrame() {
        if (MingEmperor.mode == 0 && team == 0 && type > 0) {
            return cachedFrame;
        }
        int frame = 0;
        if (team == 0) {
            if (type > 0) {
                if (type == 1) {
                    if (knockbackTimer == 0 || !knockedBack) {
                        // Facing 3 reuses the first row with bit 0x100 set; the other facings
                        // start at 3 * facing.
                        if (facing == 3)
                            frame = 256;
                        else
                            frame = 3 * facing;
                        if (hasMoved()) {
                            // animTimer * 569 >> 16 steps about every 115 ms of walking. Of the
                            // four phases, 0 adds one and 2 adds two, while 1 and 3 show the
                            // standing frame.
                            int phase = animTimer * 569 >> 16 & 3;
                            if (phase == 0)
                                frame++;
                            else if (phase == 2)
                                frame += 2;
                        }
                    }
                } else if (type == 2 && (knockbackTimer == 0 || !knockedBack)) {
                    if (facing == 3)
                        frame = 256;
                    else
                        frame = 2 * facing;
                    // Two phases of about 230 ms each: the first shows frame + 1 and the second
                    // the standing frame.
                    if (hasMoved() && (animTimer * 569 >> 16 & 2) == 0)
                        frame++;
                }
            } else if (MingEmperor.pickupTimer > 0)
                frame = 17;
            else if (MingEmperor.victoryTimer > 0) {
                // Victory pose: frame 10 at first if the unit is not facing down. Facing down, or
                // once victoryTimer falls under 1500, turns the unit down and shows frame 17.
                frame = 10;
                if (facing == 2 || MingEmperor.victoryTimer < 1500) {
                    facing = 2;
                    frame = 17;
                }
            } else if (!isAlive()) {
                // Dead: frame 15 while immuneTimer is above 1333 of the 2000 that takeDamage
                // gives, then frame 16.
                frame = 16;
                if (immuneTimer > 1333)
                    frame = 15;
            } else if (knockbackTimer != 0 && knockedBack) {
                // Hurt frames 3, then 4 for the last 150 ms of knockback, offset by 5 per facing.
                int hurtFrame = 3;
                if (knockbackTimer < 150)
                    hurtFrame = 4;
                if (facing == 3)
                    frame = 256 + hurtFrame;
                else
                    frame = hurtFrame + facing * 5;
            } else {
                if (facing == 3)
                    frame = 256;
                else
                    frame = facing * 5;
                if (hasMoved()) {
                    int phase = animTimer * 569 >> 16 & 3;
                    if (phase == 0)
                        frame++;
                    else if (phase == 2)
                        frame += 2;
                }
            }
        } else if (team == 1) {
            // Walking alternates frames 0 and 1 every 128 ms of animTimer. Standing, the frame
            // becomes 2 past a third of actionInterval and 3 past all of it.
            if (type == 0) {
                frame = 0;
                if (hasMoved())
                    frame = animTimer >> 7 & 1;
                else if (actionTimer > actionInterval)
                    frame = 3;
                else if (actionTimer > (actionInterval * 2) / 3)
                    frame = 2;
                else if (actionTimer > actionInterval / 3)
                    frame = 2;
                if (type != 2 && facingRight)
                    frame |= 0x100;
            } else if (type == 2) {
                // Walking alternates frames 3 and 4. Standing, the frame counts through 4, 5 and 6
                // as actionTimer passes thirds of actionInterval, and drops back to 0 after twice
                // actionInterval.
                frame = 0;
                if (type == 0)
                    frame = 1 + (MingEmperor.animTick >> 9 & 1);
                if (hasMoved())
                    frame = 3 + (animTimer >> 7 & 1);
                else if (type == 2 && actionTimer > actionInterval << 1)
                    frame = 0;
                else if (actionTimer > actionInterval)
                    frame = 6;
                else if (actionTimer > (actionInterval * 2) / 3)
                    frame = 5;
                else if (actionTimer > actionInterval / 3)
                    frame = 4;
                if (type != 2 && facingRight)
                    frame |= 0x100;
            } else if (type == 12) {
                // In state 3, guarding alternates frames 2 and 3 every 100 ms of actionTimer, and
                // otherwise shows frame 4; roaming toggles frames 0 and 1 from animTick.
                if (state == 3) {
                    if (guardMode)
                        frame = 2 + Math.abs(actionTimer / 100) % 2;
                    else
                        frame = 4;
                } else {
                    frame = MingEmperor.animTick >> 10 & 1;
                }
                if (type != 2 && facingRight)
                    frame |= 0x100;
            } else if (type == 10) {
                if (immuneTimer > 0)
                    return 0;
                // During the last 1000 ms of a charge the frame flickers between 4 and 5 in 125 ms
                // bands.
                if (chargeTime > 0 && chargeTime <= 1000) {
                    if (chargeTime > 875)
                        frame = 4;
                    else if (chargeTime > 750)
                        frame = 5;
                    else if (chargeTime > 625)
                        frame = 4;
                    else if (chargeTime > 500)
                        frame = 5;
                    else if (chargeTime > 375)
                        frame = 5;
                    else if (chargeTime > 250)
                        frame = 4;
                    else if (chargeTime > 125)
                        frame = 5;
                    else
                        frame = 4;
                } else if (actionTimer > actionInterval >> 1) {
                    frame = 2;
                    if (actionTimer > actionInterval)
                        frame = 3;
                } else {
                    frame = MingEmperor.animTick >> 7 & 1;
                }
            } else if (type == 23) {
                // Same scheme as type 10, but with six bands of about 167 ms over frames 4, 5 and
                // 6.
                if (immuneTimer > 0)
                    return 0;
                if (chargeTime > 0 && chargeTime <= 1000) {
                    if (chargeTime > 833)
                        frame = 4;
                    else if (chargeTime > 666)
                        frame = 5;
                    else if (chargeTime > 500)
                        frame = 6;
                    else if (chargeTime > 333)
                        frame = 6;
                    else if (chargeTime > 166)
                        frame = 5;
                    else
                        frame = 4;
                } else if (actionTimer > actionInterval >> 1) {
                    frame = 2;
                    if (actionTimer > actionInterval)
                        frame = 3;
                } else {
                    frame = MingEmperor.animTick >> 7 & 1;
                }
            }
            // This chain is separate from the one above, so types 22 and 8 are tested after it;
            // both walk on frames 0 and 1 and wind up on frames 2 and 3.
            if (type == 22) {
                if (hasMoved())
                    frame = animTimer >> 7 & 1;
                else if (actionTimer > actionInterval >> 1)
                    frame = 2 + (animTimer >> 8 & 1);
                if (facingRight)
                    frame |= 0x100;
            } else if (type == 8) {
                if (hasMoved())
                    frame = animTimer >> 7 & 1;
                else if (actionTimer > actionInterval >> 1)
                    frame = 2 + (animTimer >> 8 & 1);
                if (facingRight)
                    frame |= 0x100;
            } else if (type == 1) {
                // In state 3, type 1 shows frame 4 during the wind-up and 5 once leapTime passes
                // it; otherwise it cycles four walking frames.
                frame = 0;
                if (state == 3) {
                    frame = 4;
                    if (leapTime > actionInterval)
                        frame = 5;
                } else if (hasMoved())
                    frame = Math.abs(animTimer * 728 >> 17) % 4;
            } else if (type == 3) {
                if (state == 3)
                    return 2;
                // In mode 0, type 3 shows frame 2 for 256 of every 2048 ms of animTimer.
                if (MingEmperor.mode == 0 && (animTimer & 0x7ff) < 256)
                    return 2;
                frame = MingEmperor.animTick >> 7 & 1;
            } else if (type == 7) {
                if (immuneTimer > 0)
                    return 0;
                if (chargeTime > 0 && chargeTime <= 1000) {
                    if (chargeTime > 833)
                        return 3;
                    if (chargeTime > 666)
                        return 4;
                    if (chargeTime > 500)
                        return 5;
                    if (chargeTime > 333)
                        return 5;
                    if (chargeTime > 166)
                        return 4;
                    else
                        return 3;
                }
                // Outside a charge, type 7 shows 0, then 1 past a quarter and 2 past half of
                // actionInterval.
                if (actionTimer > actionInterval >> 1)
                    return 2;
                if (actionTimer > actionInterval >> 2)
                    return 1;
                else
                    return 0;
            } else if (type == 4) {
                if (immuneTimer > 0)
                    return 0;
                if (state == 3) {
                    frame = 2;
                    if (actionTimer > actionInterval >> 1)
                        frame = 3;
                } else {
                    frame = MingEmperor.animTick >> 6 & 1;
                }
            } else if (type == 9) {
                if (immuneTimer > 0)
                    return 0;
                if (actionTimer > actionInterval >> 1)
                    frame = 4;
                else if (hasMoved())
                    frame = 2 + (MingEmperor.animTick >> 8 & 1);
                else
                    frame = MingEmperor.animTick >> 8 & 1;
                if (facingRight)
                    frame |= 0x100;
            } else if (type == 6) {
                frame = animTimer >> 8 & 1;
                if (state == 3) {
                    frame = 3 + (animTimer >> 8 & 1);
                    if (actionTimer > actionInterval >> 1)
                        frame = 5;
                } else if (hasMoved())
                    frame = 1 + (animTimer >> 7 & 1);
                if (facingRight)
                    frame |= 0x100;
            } else if (type == 20) {
                frame = animTimer >> 8 & 1;
                if (state == 3) {
                    frame = 2;
                    if (actionTimer > actionInterval >> 1)
                        frame = 3;
                } else if (hasMoved())
                    frame = animTimer >> 7 & 1;
                if (facingRight)
                    frame |= 0x100;
            } else if (type == 5) {
                frame = animTimer >> 8 & 1;
                if (state == 3) {
                    frame = 3;
                    if (actionTimer > actionInterval >> 1)
                        frame = 4;
                } else if (hasMoved())
                    frame = 1 + (animTimer >> 7 & 1);
                if (facingRight)
                    frame |= 0x100;
            }
        } else if (team == 2) {
            // Team 2 types below 10 use their own type as the frame; all others show frame 0.
            if (type < 10)
                frame = type;
            else if (type == 10)
                return 0;
        }
        return frame;
    }

    /**
     * row or frame past the end of OFFSET_TABLE gives 0.
     */
    public int getDrawX(int row, int frame) {
        if (row > OFFSET_TABLE.length - 1)
            return 0;
        if (frame > OFFSET_TABLE[row].length - 1)
            return 0;
        return pixelX - OFFSET_TABLE[row][frame];
    }

    /**
     * pixelY is the feet; subtracting frame and height gives the top. Team 0 draws 3 px lower, and
     * team 1 type 12 draws 4 px lower.
     */
    public int getDrawY() {
        int dy;
        if (team == 0)
            dy = pixelY - frameHeight - height + 3;
        else if (team == 1 && type == 12)
            dy = pixelY - frameHeight - height + 4;
        else
            dy = pixelY - frameHeight - height;
        return dy;
    }

/**
 * Integer division truncates toward zero, so a position between minus one tile and 0 still maps to
 * tile 0.
 */
public static int toTileX(int px) {
	return px / (MingEmperor.tileSize << 16);
}
public static int toTileY(int py) {
	return py / (MingEmperor.tileSize << 16);
}
/**
 * Returns how many milliseconds of knockback to apply this frame, and spends them. Example: timer
 * 300 with delta 50 returns 50 and leaves 250. Timer 30 with delta 50 returns 30, clears the timer
 * and, for team 1 outside aiType 0, plans a new path. A timer that lands exactly on 0 returns the
 * full delta and plans nothing.
 */
private int consumeKnockback(int delta)
{
    int prev = 0;
    if (knockbackTimer > 0)
    {
        prev = knockbackTimer;
        knockbackTimer -= delta;
        if (knockbackTimer < 0)
        {
            knockbackTimer = 0;
            if (team == 1 && aiType != 0)
            {
                findNextPath();
            }
        } else
        {
            prev -= knockbackTimer;
        }
    }
    return prev;
}

/**
 * One movement step of delta ms: timers, key movement, knockback and both attack cycles, then
 * either the standing logic or waypoint clamping, map bounds, wall collision and pixel sync. If
 * clampPosition reports time left over at a waypoint, update calls itself with that remainder so
 * the new step uses it.
 */
public void update(int delta, byte data[]) {
	// 타이머 업데이트
	hurtTimer -= delta;
	busyTimer -= delta;

	// Team 1 units freeze while MingEmperor.cooldown is positive, after hurtTimer and busyTimer
	// have already been lowered.
	if (team == 1 && MingEmperor.cooldown > 0)
		return;

	// Taken before any movement, so hasMoved and moveWithCollision see the whole displacement of
	// this frame, knockback included.
	prevX = posX;
	prevY = posY;
	prevHeight = heightFixed;
	int dx = 0;
	int dy = 0;
	int dh = 0;
	// One direction at most moves per frame; dx and dy stay per-millisecond values so that
	// clampPosition can divide by them.
	if (immuneTimer <= 0) {
		if (keys[0]) {
			moving = true;
			dy = -speed * 272;
		} else if (keys[2]) {
			moving = true;
			dy = speed * 272;
		} else if (keys[3]) {
			moving = true;
			dx = -speed * 272;
		} else if (keys[1]) {
			moving = true;
			dx = speed * 272;
		}
		posX += dx * delta;
		posY += dy * delta;
	}

	// Knockback is also added to dx and dy, so clampPosition measures overshoot with the combined
	// speed.
	int knockbackMs = consumeKnockback(delta);
	if (knockbackMs > 0) {
		dx += knockX;
		dy += knockY;
		posX += knockbackMs * knockX;
		posY += knockbackMs * knockY;
	}
	
	// Companion attack cycle. After actionInterval in state 3 the companion fires whenever
	// reloadTimer has run out, showing the burst message once per burst. Once engaged, at 1.5 x
	// actionInterval it ends the attack and walks back to the player's tile, or stops if already
	// there.
	if (team == 0 && type > 0 && state == 3 && immuneTimer <= 0) {
		actionTimer += delta;
		reloadTimer -= delta;
		if (actionTimer >= actionInterval) {
			if (!engaged) {
				if (aiType == 2 && reloadTimer <= 0) {
					if (!rewardGiven && attacking) {
						rewardGiven = true;
						MingEmperor.magicIndex = type;
						MingEmperor.showTimedMessage(MingEmperor.magicNames[MingEmperor.magicIndex]);
					}
					selectTarget(type);
					reloadTimer = attackPeriod;
				}
			} else if (actionTimer >= actionInterval + (actionInterval >> 1)) {
				resetMove();
				int playerCellX = toTileX(MingEmperor.player.posX);
				int playerCellY = toTileY(MingEmperor.player.posY);
				if (toTileX(posX) == playerCellX && toTileY(posY) == playerCellY) {
					stopAndHold();
				} else {
					int tx = playerCellX * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
					int ty = playerCellY * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
					setDestination(tx, ty);
				}
			}
		}
	}
	// Enemy attack cycle after actionInterval ms. aiType 0 strikes once, and aiType 1 (other than
	// type 1) starts a charge. aiType 2 fires every attackPeriod, or every 1000 ms while guarding.
	// Engaged units finish at 1.5 x actionInterval, aiType 1 chargers at 3/4 of strikeDelay.
	if (team == 1 && state == 3 && immuneTimer <= 0) {
		actionTimer += delta;
		reloadTimer -= delta;
		if (actionTimer >= actionInterval) {
			if (!engaged) {
				// aiType 0 strikes once; engaged stops it striking again until resetMove.
				if (aiType == 0) {
					engaged = true;
					attackTarget(MingEmperor.player);
				} else if (aiType == 2 && reloadTimer <= 0) {
					fireShots();
					if (guardMode)
						reloadTimer = 1000;
					else
						reloadTimer = attackPeriod;
				} else if (aiType == 1 && type != 1) {
					engaged = true;
					findNextPath();
				}
			} else if (type != 2) {
				if (aiType == 1) {
					// aiType 1 units other than type 1 end their charge at three quarters of
					// strikeDelay, and type 3 then drops back to moveMode 2.
					if (type != 1 && actionTimer >= strikeDelay - (strikeDelay >> 2)) {
						resetMove();
						if (type == 3) {
							moveMode = 2;
							clearKeys();
						}
					}
				} else if (actionTimer >= actionInterval + (actionInterval >> 1)) {
					resetMove();
					if (aiType == 0) {
						if (type == 0) {
							try {
								findDestination();
							} catch (Exception e) {
                                System.out.println("findDestination_monsters Exception!!");
							}
						} else
							findNextPath();
					} else if (moveMode == 3) {
						try {
							findDestination();
						} catch (Exception e) {
                        	System.out.println("findDestination_monsters Exception!!");
                        }
						// For moveMode 3 the charge countdown restarts 1000 ms short of
						// strikeDelay.
						chargeTime = strikeDelay - 1000;
						arrived = false;
					} else {
                        try {
							findDestination();
						} catch (Exception e) {
                        	System.out.println("findDestination_monsters Exception!!");
                        }
                    }
				}
			}
		}
	}
	// Standing still: team 1 units that are not immune, and companions in mode 1, run an idle
	// clock below zero instead of collision.
	if (!hasMoved()) {
		if (team == 1 && immuneTimer <= 0 || team == 0 && type > 0 && MingEmperor.mode == 1) {
			if (animTimer > 0)
				animTimer = 0;
			animTimer -= delta;
			// After more than one second standing outside state 3, the unit plans a new path.
			if (animTimer < -1000 && state != 3) {
				animTimer = 0;
				findNextPath();
			}
			// moveWithCollision, which normally calls updateTargeting, is skipped here, so contact
			// and attack starts are still tested at the current spot.
			updateTargeting(posX, posY, heightFixed);
		}
		return;
	}
	int mapWidth = MingEmperor.mapWidthTiles;
	int mapHeight = MingEmperor.mapHeightTiles;
	// Team 1 units and mode 1 companions stop at waypoints and are held inside the map; other
	// units are held above the bottom edge only in mode 1, and only while down is not held.
	if (team == 1 || team == 0 && type > 0 && MingEmperor.mode == 1) {
		dh = clampPosition(dx, dy);
		// In one call only the first out-of-range case in this order is corrected.
		if (posY < 0)
			posY = 0;
		else if (posX < 0)
			posX = 0;
		else if (posY >= mapHeight * (MingEmperor.tileSize << 16))
			posY = mapHeight * (MingEmperor.tileSize << 16) - 1;
		else if (posX >= mapWidth * (MingEmperor.tileSize << 16))
			posX = mapWidth * (MingEmperor.tileSize << 16) - 1;
		// A height that dips below the ground is held at 0.
		if (heightFixed < 0) {
			heightFixed = 0;
		}
	} else if (MingEmperor.mode == 1 && !keys[2] && posY >= mapHeight * (MingEmperor.tileSize << 16))
		posY = mapHeight * (MingEmperor.tileSize << 16) - 1;
	animTimer += delta;
	moveWithCollision(data, mapWidth, mapHeight);
	// Companions keep at least 30 px from the player: a closer move is undone, height included,
	// and the companion stops.
	if (MingEmperor.mode == 1 && team == 0 && type > 0) {
		int distX = MingEmperor.player.pixelX - pixelX;
		int distY = MingEmperor.player.pixelY - (posY - (frameHeight << 15) >> 16);
		int playerDist = MingEmperor.approxDistance(distX, distY);
		int range = 30;
		if (playerDist < range) {
			posX = prevX;
			posY = prevY;
			heightFixed = prevHeight;
			stopAndHold();
		}
	}
	// pixelX/pixelY are whole pixels (16.16 >> 16), not map cells; toTileX gives the cell.
	pixelX = posX >> 16;
	pixelY = posY >> 16;
	height = heightFixed >> 16;
	// Replays the leftover dh ms from the waypoint. animTimer is lowered first because the nested
	// update adds dh to it again if the unit moves; hurtTimer and busyTimer are lowered a second
	// time by dh.
	if (dh > 0) {
		animTimer -= dh;
		update(dh, data);
	}
}

/**
 * Ends an attack or charge. It restores speed from baseSpeed, undoing the 2.3x charge boost. shotCount
 * restarts at orbiterCount, so only non-orbiter slots count toward the next volley. strikeDelay is
 * drawn again.
 */
public void resetMove() {
	shotCount = orbiterCount;
	speed = baseSpeed;
	strikeTimer = 0;
	state = 2;
	engaged = false;
	actionTimer = 0;
	strikeDelay = baseStrikeDelay + (MingEmperor.randomInt() & 0x7ff) - 1024;
	angleSet = false;
	rewardGiven = false;
}

    /**
     * Per-frame type behaviour, run by tick after update and once by configure. Type 2 keeps its
     * first projectile at getCenterX/getTopY while that projectile's state is 0, type 1 runs the
     * leap, type 0 hops late in its wind-up, and moveMode 3 units count down their charge; types
     * 3, 12 and 7 then bob.
     */
    private void updateBehavior(int delta)
    {
        if (type == 2)
        {
            int id = slots[0];
            if (ProjectilePool.state[id] == 0)
            {
                ProjectilePool.setPosition(getCenterX(), getTopY(), id);
                if (actionTimer >= actionInterval)
                {
                    resetMove();
                    findNextPath();
                }
            }
        } else
        if (type == 1)
        {
            // Falls five times faster than the frame time, so the 1200 set by startRecall lasts
            // 240 ms.
            recallTimer -= delta * 5;
            if (state == 3)
            {
                int sx = startX;
                int sy = startY;
                // Type 1 leap. The first actionInterval ms of leapTime are wind-up in place. After
                // that it moves in a straight line from start to target, with height following
                // sinOf over 0..256. Example: leapDuration 1600, actionInterval 400 and leapTime
                // 1000 give 600 of 1200, halfway.
                int flightTime = leapTime - actionInterval;
                if (flightTime > 0)
                {
                    int flightDuration = leapDuration - actionInterval;
                    sx += (deltaX * flightTime) / flightDuration;
                    sy += (deltaY * flightTime) / flightDuration;
                    // Height follows MingEmperor.sinFixed over 0..256 of the flight, scaled by
                    // four times frameHeight, so taller units leap higher.
                    heightFixed = MingEmperor.sinFixed((flightTime << 8) / flightDuration) * (frameHeight << 2);
                    height = heightFixed >> 16;
                }
                pixelX = sx;
                pixelY = sy;
                posX = sx << 16;
                posY = sy << 16;
                // After the full duration the unit snaps to the target, ends the attack and opens
                // the recall zone at the landing point.
                leapTime += delta;
                if (leapTime >= leapDuration)
                {
                    pixelX = targetX;
                    pixelY = targetY;
                    posX = targetX << 16;
                    posY = targetY << 16;
                    clearKeys();
                    resetMove();
                    startRecall();
                    heightFixed = height = 0;
                }
                // Checked inside the state 3 branch, including the frame of landing. A living
                // player within 31 px of the recall point gets 2080 ms of immunity and loses its
                // keys, so pressKey and update ignore its movement.
                Unit player = MingEmperor.player;
                if (recallTimer > 0 && player.isAlive() && Math.abs(recallX - player.pixelX) < 31 && Math.abs(recallY - player.pixelY) < 31)
                {
                    player.immuneTimer = 2080;
                    player.clearKeys();
                }
            }
        } else
        if (type == 0)
        {
            // Type 0 rises by an eighth of its frame height once actionTimer passes half of
            // actionInterval.
            heightFixed = height = 0;
            if (actionTimer > actionInterval >> 1)
            {
                height = frameHeight >> 3;
                heightFixed = height << 16;
            }
        } else
        if (moveMode == 3 && state != 3 && chargeTime > 0)
        {
            // In the last 1000 ms of a charge the unit stops walking; once isCharging holds,
            // findDestination places it on its spot.
            if (chargeTime <= 1000)
            {
                clearKeys();
            }
            if (isCharging())
            {
                try
                {
                    findDestination();
                }
                catch (Exception e)
                {
                    System.out.println("findDestination_monsters Exception!!");
                }
            }
            chargeTime -= delta;
        }

        // Bobbing types overwrite heightFixed every frame, so any height set above is replaced.
        if (type == 3 || type == 12 || type == 7)
        {
            updateBob(1);
        }
    }

    /**
     * Recall zone at the current pixel position; updateBehavior lowers recallTimer by 5 x delta,
     * so the 1200 set here lasts 240 ms.
     */
    private void startRecall()
    {
        recallTimer = 1200;
        recallX = pixelX;
        recallY = pixelY;
    }

    /**
     * Reports the first armed entity whose box contains posX and posY by storing its index in
     * lastTrigger. Entities use six bytes: tile x, tile y, kind, and at index 5 the clearCount
     * they need; each stage has eight flags in cellFlags. The box is 1441792 square, or 917504 by
     * 1179648 for kind 5 and up, centred in the tile, and kind 2 reports only while
     * enabledFlags[2] is below 5.
     */
    private void checkTriggers() {
        for (int i = 0; i < MingEmperor.entityCount; i++)
            if ((MingEmperor.cellFlags[MingEmperor.stageIndex * 8 + i] == 1) && (MingEmperor.entityData[i * 6 + 5] <= MingEmperor.clearCount)) {
                int kind = MingEmperor.entityData[i * 6 + 2];
                int w = 1441792;
                int h = 1441792;
                if (kind >= 5) {
                    w = 917504;
                    h = 1179648;
                }
                int x = MingEmperor.entityData[i * 6] * (MingEmperor.tileSize << 16) + (((MingEmperor.tileSize << 16) - w) >> 1);
                int y = MingEmperor.entityData[i * 6 + 1] * (MingEmperor.tileSize << 16) + (((MingEmperor.tileSize << 16) - h) >> 1);
                if (posX < x + w && posX > x && posY < y + h && posY > y && lastTrigger != i) {
                    if ((MingEmperor.entityData[i * 6 + 2] != 2) || (MingEmperor.enabledFlags[2] < 5)) {
                        lastTrigger = i;
                        return;
                    }
                }
            }

    }

    /**
     * Fires the first monsterTable row whose area contains the unit's tile. Rows are 10 bytes: [0]
     * is 1 while armed, [1..4] are tile x, y, width and height, [5] the event id, [6..7] an
     * inclusive range, [8] 1 to advance the stage, and [9] 1 to test stageTargets for this stage
     * instead of clearCount. A fired row gets -1 in byte 0 so this method does not fire it again,
     * and advanceStage receives false when byte 9 is 1.
     */
    private void checkEvents()
    {
        int rowOffset = 0;
        int tx = pixelX / MingEmperor.tileSize;
        int ty = pixelY / MingEmperor.tileSize;
        byte table[] = MingEmperor.monsterTable;
        int rowCount = table.length / 10;
        for (int i = 0; i < rowCount; i++)
        {
            boolean advance = true;
            int cond = MingEmperor.clearCount;
            byte start = table[rowOffset + 6];
            byte end = table[rowOffset + 7];
            if (table[rowOffset + 9] == 1)
            {
                advance = false;
                cond = MingEmperor.stageTargets[MingEmperor.stageIndex];
            }
            if (table[rowOffset] == 1 && cond >= start && cond <= end)
            {
                byte areaX = table[rowOffset + 1];
                byte areaY = table[rowOffset + 2];
                byte areaWidth = table[rowOffset + 3];
                byte areaHeight = table[rowOffset + 4];
                if (tx >= areaX && tx < areaX + areaWidth && ty >= areaY && ty < areaY + areaHeight)
                {
                    eventId = table[rowOffset + 5] & 0xff;
                    table[rowOffset] = -1;
                    int flag = table[rowOffset + 8];
                    if (flag == 1)
                    {
                        MingEmperor.advanceStage(advance);
                    }
                    break;
                }
            }
            rowOffset += 10;
        }

    }

    /**
     * Holds only while chargeTime is strictly between 0 and 500 and the unit has not arrived;
     * findDestination sets arrived when it places the unit.
     */
    public boolean isCharging()
    {
        return !arrived && chargeTime < 500 && chargeTime > 0;
    }

/**
 * Detects whether this frame's move crossed the current waypoint on X, or else on Y; if so it
 * snaps the unit to the waypoint and either pauses or plans the next step. Returns the leftover
 * milliseconds, the overshoot divided by the per-ms speed. Example: dx 4080 per ms with an
 * overshoot of 12240 gives 3 ms for update to replay.
 */
int clampPosition(int dx, int dy) {
	int elapsed = 0;
	if (prevX < stepX && posX >= stepX || prevX > stepX && posX <= stepX) {
		if (dx != 0) {
			elapsed = Math.abs((posX - stepX) / dx);
		}
		posX = stepX;
		if (!tryPause()) {
			nextStep();
		}
	} else if (prevY > stepY && posY <= stepY || prevY < stepY && posY >= stepY) {
		if (dy != 0) {
			elapsed = Math.abs((posY - stepY) / dy);
		}
		posY = stepY;
		if (!tryPause()) {
			nextStep();
		}
	}
	return elapsed;
}

/**
 * Mode 0 only. Half the time, a unit reaching a waypoint stands for 1000 + randomInt() % 1000
 * ms; tick picks a new destination when waitTimer runs out. true tells the caller not to take
 * the next step.
 */
private boolean tryPause() {
	if (MingEmperor.mode == 0 && (MingEmperor.randomInt() & 1) == 0) {
		waitTimer = 1000 + MingEmperor.randomInt() % 1000;
		clearKeys();
		return true;
	}
	return false;
}

/**
 * Any unit in MingEmperor.enemies of another group within 278528 on both axes makes this unit pick
 * a new destination. Once findDestination has set collisionChecked this frame, the check is
 * skipped.
 */
private boolean checkUnitCollision() {
    if (collisionChecked) return false;
    boolean ret = false;
    int r = 278528;
    int total = MingEmperor.enemyCount;
    for (int i = 0; i < total; i++) {
        Unit other = MingEmperor.enemies[i];
        if (group != other.group) {
            int dx = Math.abs(posX - other.posX);
            int dy = Math.abs(posY - other.posY);
            if (dx < r && dy < r) {
                ret = true;
                try {
                    findDestination();
                }
                catch (Exception e) {
                    System.out.println("findDestination_monsters Exception!!");
                }
                break;
            }
        }
    }

    return ret;
}

/**
 * Square test with half-side 1.5 x baseSpeed px (baseSpeed 15 gives 22.5). Unit does not override equals, so
 * this skips only this very object.
 */
private boolean checkAllyCollision() {
	// Iterates MingEmperor.friendObjects up to the player's companionCount.
	boolean ret = false;
	int r = ((baseSpeed << 16) + (baseSpeed << 15));
	if (collisionChecked)
		return false;
	int total = MingEmperor.player.companionCount;
	for (int i = 0; i < total; i++) {
		Unit other = MingEmperor.friendObjects[i];
		if (equals(other))
			continue;
		int dx = Math.abs(posX - other.posX);
		int dy = Math.abs(posY - other.posY);
		if (dx < r && dy < r) {
			ret = true;
			try {
					findDestination();
                } catch (Exception e) {
                    System.out.println("findDestination_monsters Exception!!");
                }
                break;
            }
        }
        return ret;
    }

    /**
     * Team 1 spaces itself from other enemy groups; every other team spaces itself from
     * companions.
     */
    private boolean checkCollisions() {
        boolean ret = false;
        if (team == 1)
            ret = checkUnitCollision();
        else
            ret = checkAllyCollision();
        return ret;
    }

    /**
     * Plans the next waypoint toward destX and destY. Normally it moves one tile along the axis
     * with the larger remaining distance, aiming at the next tile's centre. At a leash edge it
     * repicks, except that a team 0 unit moving left or up stops; after a detour it turns to the
     * other axis, and when already on the target it plans a new path.
     */
    private void nextStep() {
        if (checkCollisions()) {
            return;
        }
        if (posX != destX || posY != destY) {
            clearKeys();
            if (!forcedMove) {
                int distX = destX - posX;
                int distY = destY - posY;
                if (Math.abs(distX) > Math.abs(distY)) {
                    // Example: in tile 4, going right gives the centre of tile 5 and going left
                    // the centre of tile 3. X waypoints are clamped to destX, Y waypoints are not.
                    stepX = toTileX(posX);
                    if (distX > 0) {
                        if (stepX + 1 > maxTileX) {
                            try {
                                findDestination();
                            } catch (Exception e) {
                                System.out.println("setNextStep_monsters: findDestination_monsters Exception!!");
                            }
                            return;
                        }

                        pressKey(1);
                        stepX *= MingEmperor.tileSize << 16;
                        stepX += (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
                        if (stepX > destX)
                            stepX = destX;
                    } else {
                        if (stepX - 1 < minTileX) {
                            try {
                                if (team == 0) {
                                    stopAndHold();
                                } else {
                                    findDestination();
                                }
                            } catch (Exception e) {
                                System.out.println("walk_monsters: findDestination_monsters Exception!!");
                            }
                            return;
                        }
                        pressKey(3);
                        stepX *= MingEmperor.tileSize << 16;
                        stepX -= MingEmperor.tileSize << 15;
                        if (stepX < destX)
                            stepX = destX;
                    }

                } else if (distY != 0) {
                    stepY = toTileY(posY);
                    if (distY > 0) {
                        if (stepY + 1 > maxTileY) {
                            try {
                                findDestination();
                            } catch (Exception e) {
                                System.out.println("findDestination_monsters Exception!!");
                            }
                            return;
                        }

                        pressKey(2);
                        stepY *= MingEmperor.tileSize << 16;
                        stepY += (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
                    } else {
                        if (stepY - 1 < minTileY) {
                            try {
                                if (team == 0) {
                                    stopAndHold();
                                } else {
                                    findDestination();
                                }
                            } catch (Exception e) {
                                System.out.println("findDestination_monsters Exception!!");
                            }
                            return;
                        }

                        pressKey(0);
                        stepY *= MingEmperor.tileSize << 16;
                        stepY -= MingEmperor.tileSize << 15;
                    }
                }
            } else if (facing == 2 || facing == 1) {
                // After a vertical detour (facing down or up) the unit heads along X toward the
                // tile holding destX, shifted by halfWidth, but no further than destX.
                stepX = toTileX(destX) * (MingEmperor.tileSize << 16);
                if (destX < posX) {
                    pressKey(3);

                    stepX -= (MingEmperor.tileSize << 16) - halfWidth;
                    if (stepX < destX)
                        stepX = destX;
                } else {
                    pressKey(1);

                    stepX += halfWidth << 1;
                    if (stepX > destX)
                        stepX = destX;
                }
            } else {
                // After a horizontal detour the unit heads along Y to the centre of destY's row.
                stepY = toTileY(destY) * (MingEmperor.tileSize << 16);
                stepY += MingEmperor.tileSize << 15;
                if (stepY < posY) {
                    pressKey(0);
                } else
                    pressKey(2);
            }
        } else {
            findNextPath();
        }
    }

    /**
     * Starts a detour toward (tx, ty) along one axis: X when tx differs from posX, otherwise Y. A
     * waypoint beyond the leash box is pulled back to the centre of its edge tile, and forcedMove
     * makes later steps finish the detour.
     */
    private void setStepTarget(int tx, int ty) {
        clearKeys();
        stepX = tx;
        stepY = ty;
        forcedMove = true;
        if (tx != posX) {
            if (tx < posX) {
                if (stepX < minTileX * (MingEmperor.tileSize << 16)) {
                    stepX = minTileX * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
                }
                pressKey(3);
            } else {
                if (stepX > (maxTileX + 1) * (MingEmperor.tileSize << 16)) {
                    stepX = maxTileX * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
                }
                pressKey(1);
            }
        } else if (ty < posY) {
            if (stepY < minTileY * (MingEmperor.tileSize << 16)) {
                stepY = minTileY * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
            }
            pressKey(0);
        } else {
            if (stepY > (maxTileY + 1) * (MingEmperor.tileSize << 16)) {
                stepY = maxTileY * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
            }
            pressKey(2);
        }
    }

/**
 * A new target cancels any detour before the first step is planned.
 */
private void setDestination(int tx, int ty) {
	forcedMove = false;
	destX = tx;
	destY = ty;
	nextStep();
}

/**
 * Mode 1 only: returns true when it set a target at the centre of the player's tile, and false
 * when the unit already shares that tile or in mode 0.
 */
private boolean headToPlayerCell() {
	boolean ret = false;
	Unit p = MingEmperor.player;

	if (MingEmperor.mode == 1) {
		int px = toTileX(p.posX);
		int py = toTileY(p.posY);
		int cellX = toTileX(posX);
		int cellY = toTileY(posY);
		if (cellX != px || cellY != py) {
			int tx = px * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
			int ty = py * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
			setDestination(tx, ty);
			ret = true;
		}
	}
	return ret;
}

    /**
     * moveMode 0 units chase the player's tile, and otherwise repick only when standing on their
     * target; other modes always repick. Exceptions from findDestination are printed and dropped.
     */
    public void findNextPath()
    {
        forcedMove = false;
        if (moveMode == 0)
        {
            if (!headToPlayerCell() && posX == destX && posY == destY)
            {
                try
                {
                    findDestination();
                }
                catch (Exception e)
                {
                    System.out.println("findNextPath_monsters(): findDestination_monsters Exception!!");
                }
            }
        } else
        {
            try
            {
                findDestination();
            }
            catch (Exception e)
            {
                System.out.println("findNextPath_monsters(): findDestination_monsters Exception!!" + e);
            }
        }
    }

    /**
     * Per-frame entry. Team 0 type 0 lowers its immunity, moves, carries its projectiles and then
     * checks triggers and events. Other team 0 units count down death, or run their cycle in mode
     * 1 and stop during victory or cooldown. Team 1 skips while finished or during a pickup, and
     * otherwise updates, runs its behaviour and fixes its facing, or counts toward removal once
     * dead; team 2 does nothing here.
     */
    public void tick(int delta, byte map[])
    {
        if (team == 0)
        {
            if (type == 0)
            {
                immuneTimer -= delta;
                if (!isAlive())
                {
                    knockbackTimer = 0;
                }
                moving = false;
                if (MingEmperor.mode == 1)
                {
                    // In mode 1 the first spawnCount slots follow the body centre.
                    for (int i = 0; i < MingEmperor.spawnCount; i++)
                    {
                        ProjectilePool.setPosition(posX, posY - (frameHeight << 15), slots[i]);
                    }

                }
                update(delta, map);
                // Triggers and events are tested after update, so they see the new position.
                checkTriggers();
                if (MingEmperor.monsterTable != null)
                {
                    checkEvents();
                }
            } else
            {
                immuneTimer -= delta;
                if (!isAlive())
                {
                    // A companion turns to state 4 after 500 ms dead; knockback is cancelled so
                    // the body does not slide.
                    deadTime += delta;
                    if (deadTime >= 500)
                    {
                        state = 4;
                    }
                    knockbackTimer = 0;
                } else
                {
                    moving = false;
                    if (MingEmperor.mode == 1)
                    {
                        // Refilling stamina starts a burst: attacking is set, and the burst
                        // message may show again.
                        if (stamina < 10)
                        {
                            stamina += attackRate;
                            attacking = true;
                            rewardGiven = false;
                        }
                        retreatTimer -= delta;
                        strikeTimer += delta;
                        // Cleared each frame so the first collision of this frame may call
                        // findDestination again.
                        collisionChecked = false;
                        if (MingEmperor.victoryTimer > 0)
                        {
                            resetMove();
                            return;
                        }
                        if (MingEmperor.cooldown > 0)
                        {
                            return;
                        }
                        update(delta, map);
                    }
                }
            }
        } else
        if (team == 1)
        {
            // State 4 units are finished. Returning here also keeps countDeadTime from lowering
            // enemiesLeft more than once.
            if (state == 4 || MingEmperor.pickupTimer > 0)
            {
                return;
            }
            if (isAlive())
            {
                // When immunity runs out the unit plans a new path at once.
                if (immuneTimer > 0)
                {
                    immuneTimer -= delta;
                    if (immuneTimer <= 0)
                    {
                        findNextPath();
                    }
                }
                if (waitTimer > 0)
                {
                    waitTimer -= delta;
                    if (waitTimer <= 0)
                    {
                        // In mode 1 a new path is planned unless a type 2 unit is in the middle of
                        // an attack; in mode 0 a destination is picked directly.
                        if (MingEmperor.mode == 1)
                        {
                            if (type != 2 || state != 3)
                            {
                                findNextPath();
                            }
                        } else
                        {
                            try
                            {
                                findDestination();
                            }
                            catch (Exception e)
                            {
                                System.out.println("engine(): findDestination_monsters Exception!!");
                            }
                        }
                    }
                }
                if (MingEmperor.mode == 1)
                {
                    // In mode 1 the orbiters are kept at the body centre.
                    for (int i = 0; i < orbiterCount; i++)
                    {
                        ProjectilePool.setPosition(posX, posY - (frameHeight << 15), slots[i]);
                    }

                }
                retreatTimer -= delta;
                strikeTimer += delta;
                collisionChecked = false;
                update(delta, map);
                // During cooldown update has returned early, and behaviour is skipped as well.
                if (MingEmperor.cooldown > 0)
                {
                    return;
                }
                updateBehavior(delta);
                // On special stages in mode 0 the unit is kept facing down.
                if (MingEmperor.mode == 0 && MingEmperor.isSpecialId(MingEmperor.stageIndex))
                {
                    facing = 2;
                }
            } else
            {
                countDeadTime(delta);
            }
        }
    }

    /**
     * Bobs the height with an offset of half of scale, where scale is a quarter of frameHeight.
     * tickShift slows the phase, and group << 7 shifts it so different groups bob out of step.
     */
    void updateBob(int tickShift)
    {
        int angle = (MingEmperor.animTick >> tickShift) + (group << 7);
        int scale = frameHeight >> 2;
        heightFixed = ((MingEmperor.sinFixed(angle) * scale) >> 1) + (scale << 15);
        height = heightFixed >> 16;
    }

    /**
     * Melee strike for aiType 0. The unit faces the target and hits only if it is inRange and
     * hasLineOfSight from the body centre; the attacker recoils and the target is knocked back
     * before damage is applied.
     */
    private void attackTarget(Unit target)
    {
        retreatTimer = 200;
        facingRight = true;
        if (target.posX < posX)
        {
            facingRight = false;
        }
        wasFacingRight = facingRight;
        searching = true;
        int x = posX;
        // The origin is the body centre, half the frame above the feet.
        int y = posY - (frameHeight << 15);
        if (inRange(target, x, y) && hasLineOfSight(target, x, y))
        {
            searching = false;
            setKnockback(target);
            target.takeDamage(damage);
        } else
        if (lunging)
        {
            lunging = false;
            engaged = false;
            actionTimer = 0;
        }
    }

    /**
     * 500 ms after death the unit turns to state 4 and enemiesLeft drops by one.
     */
    private void countDeadTime(int delta)
    {
        deadTime += delta;
        if (deadTime >= 500)
        {
            state = 4;
            MingEmperor.enemiesLeft--;
        }
    }

    /**
     * In this class 0 means a free cell, and any other value blocks movement, line of sight and
     * spot searches; the byte is read unsigned.
     */
    public static int getCellType(byte id)
    {
        return MingEmperor.cellTypeMap[id & 0xff];
    }

    /**
     * Stops the player against event sprites active for the current clearCount (from inclusive, to
     * exclusive). from and to are read at 1 + 3 * spriteData[0] and the byte after. Types 13 and 14 never
     * stop it. The vertical span runs from the sprite's top to 371370 (5.67 px) below its posY.
     */
    private void stopAtEventSprites(int px, int py)
    {
        int total = MingEmperor.npcCount;
        int hw = halfWidth;
        for (int i = 0; i < total; i++)
        {
            Unit sprite = MingEmperor.eventSprites[i];
            if (sprite.collided || sprite.type == 13 || sprite.type == 14)
            {
                continue;
            }
            byte spriteData[] = MingEmperor.levelData[i];
            byte entryCount = spriteData[0];
            byte fromCount = spriteData[1 + 3 * entryCount];
            byte toCount = spriteData[1 + 3 * entryCount + 1];
            int spriteHalfWidth = sprite.halfWidth;
            if (MingEmperor.clearCount >= fromCount && MingEmperor.clearCount < toCount && (px - hw) < (sprite.posX + spriteHalfWidth) && ((px + hw) > (sprite.posX - spriteHalfWidth) && py > (sprite.posY - (sprite.halfHeight << 1)) && py < (sprite.posY + 371370)))
            {
                snapBeside(sprite);
                sprite.collided = true;
            }
        }

    }

    /**
     * elevation arrives as height in 16.16 and becomes whole pixels. The box is the body, centred half
     * a frame above py.
     */
    private void updateTargeting(int px, int py, int elevation)
    {
        // px and py are the feet of the substep being tested, so the box follows the sweep rather
        // than only the final position.
        py -= frameHeight << 15;
        int x = px - halfWidth;
        int y = py - halfHeight;
        int w = halfWidth << 1;
        int h = halfHeight << 1;
        elevation >>= 16;
        if (team == 0)
        {
            if (type > 0)
            {
                // A companion that is ready to fire enters state 3, and reloadTimer is cleared so
                // its first shot leaves once actionInterval has passed.
                if (strikeTimer >= strikeDelay && aiType == 2 && state != 3)
                {
                    engage();
                    reloadTimer = 0;
                }
            } else
            if (moving)
            {
                // A moving team 0 unit of type 0 or below gives each live enemy it overlaps one
                // reactToUnit call and marks it collided. Enemies already handled, or in the last
                // 1000 ms of a charge, are skipped.
                int total = MingEmperor.enemyCount;
                for (int i = 0; i < total; i++)
                {
                    Unit other = MingEmperor.enemies[i];
                    if (other.state != 4 && overlaps(x, y, w, h, other) && other.isAlive() && !other.collided && (other.chargeTime <= 0 || other.chargeTime > 1000))
                    {
                        reactToUnit(other);
                        other.collided = true;
                    }
                }

                // The body centre x and feet y are passed back, since the sprite check uses the
                // feet.
                stopAtEventSprites(x + halfWidth, y + halfHeight + (frameHeight << 15));
                return;
            }
        } else
        if (team == 1)
        {
            Unit p = MingEmperor.player;
            if (MingEmperor.mode == 1)
            {
                // Enemies start attacks only in mode 1, and only once strikeTimer reaches
                // strikeDelay.
                if (strikeTimer >= strikeDelay)
                {
                    if (aiType == 0)
                    {
                        if (state != 3 && inRange(p, px, py) && hasLineOfSight(p, px, py))
                        {
                            engage();
                        }
                    } else
                    if (aiType == 1)
                    {
                        if (state != 3)
                        {
                            if (inRange(p, px, py))
                            {
                                // aiType 1 start: type 1 picks a leap spot; others run at 23/10
                                // speed and head for the player's tile through moveMode 0.
                                // Example: speed 3 becomes 6 after integer division.
                                state = 3;
                                if (type == 1)
                                {
                                    pickLeapTarget();
                                } else
                                {
                                    speed = (speed * 23) / 10;
                                    moveMode = 0;
                                }
                                engage();
                            }
                        } else
                        if (!collided && overlaps(x, y, w, h, p) && (type != 1 || elevation < frameHeight))
                        {
                            // While attacking, touching the player once deals damage and
                            // knockback; a type 1 unit hits only while lower than its own frame
                            // height.
                            p.takeDamage(damage);
                            setKnockback(p);
                            collided = true;
                        }
                    } else
                    if (aiType == 2 && state != 3 && (chargeTime <= 0 || chargeTime > 1000) && inRange(p, px, py) && findReadySlot() != -1)
                    {
                        // aiType 2 starts only with a shot ready and outside the final 1000 ms of
                        // a charge.
                        engage();
                        reloadTimer = 0;
                    }
                }
                return;
            }
            // In mode 0, touching the player passes this unit's flag and group to the player
            // unless the player is busy.
            if (overlaps(x, y, w, h, p) && !p.isBusy())
            {
                p.targetFlag = targetFlag;
                p.targetGroup = group;
            }
        }
    }

    /**
     * Picks a random run of tileSpan cells in one row for a leap, retrying by recursion until
     * every cell is free. x starts at 1 or more and y at 2 or more; the target is the run's centre
     * in pixels, 8 px below the row's top.
     */
    private void pickRandomLeapTarget()
    {
        int freeCells = 0;
        int width = MingEmperor.mapWidthTiles;
        byte map[] = MingEmperor.mapData;
        int x = MingEmperor.randomInt() % (width - 2);
        int y = MingEmperor.randomInt() % ((MingEmperor.mapHeightTiles - 2) - 1);
        x++;
        y += 2;
        int offset = y * width;
        for (int i = x; i < x + tileSpan; i++)
        {
            if (getCellType(map[i + offset]) == 0)
            {
                freeCells++;
            }
        }

        if (freeCells >= tileSpan)
        {
            targetX = x * MingEmperor.tileSize + ((tileSpan * MingEmperor.tileSize) >> 1);
            targetY = ((offset / width) * MingEmperor.tileSize) + 8;
        } else
        {
            pickRandomLeapTarget();
        }
    }

    /**
     * Chooses a type 1 landing spot near the player, trying in order: the player's cell, one cell
     * left or right, the row above, the row below. With enemiesLeft above 1, a spot already picked
     * by another group's type 1 is passed over.
     */
    private void pickLeapTarget()
    {
        leapTime = 0;
        startX = pixelX;
        startY = pixelY;
        Unit p = MingEmperor.player;
        int width = MingEmperor.mapWidthTiles;
        int px = toTileX(p.posX);
        int py = toTileY(p.posY);
        byte map[] = MingEmperor.mapData;
        int lastRow = MingEmperor.mapHeightTiles - 1;
        if (py >= lastRow)
        {
            py = lastRow - 1;
        }
        int offset = py * width;
        int oldTargetX = targetX;
        int oldTargetY = targetY;
        int rowOffset = 0;
        int fromOffset = 0;
        int toOffset = 0;
        // Pass 0 tests only the player's column, pass 1 also one column either side, and passes 2
        // and 3 the same three columns one row up and one row down.
        for (int i = 0; i < 4; i++)
        {
            if (i == 1)
            {
                fromOffset = -1;
                toOffset = 1;
            } else
            if (i == 2)
            {
                rowOffset = -width;
            } else
            if (i == 3)
            {
                rowOffset = width;
            }
            for (int j = fromOffset; j <= toOffset; j++)
            {
                int freeCells = 0;
                boolean clear = true;
                if (MingEmperor.enemiesLeft > 1)
                {
                    int total = MingEmperor.enemyCount;
                    for (int m = 0; m < total; m++)
                    {
                        Unit other = MingEmperor.enemies[m];
                        // A living type 1 unit of another group already aiming at this column and
                        // row blocks the spot.
                        if (other.group != group && other.type == 1 && other.isAlive() && other.targetX / MingEmperor.tileSize == px + j + (tileSpan >> 1) && (other.targetY / MingEmperor.tileSize) * width == rowOffset + offset)
                        {
                            clear = false;
                        }
                    }

                }
                if (clear)
                {
                    for (int n = px; n < px + tileSpan; n++)
                    {
                        if (getCellType(map[n + offset + rowOffset + j]) == 0)
                        {
                            freeCells++;
                        }
                    }

                }
                if (freeCells >= tileSpan)
                {
                    // targetX is the run's left tile edge plus tileSpan * 8 px; setting i and j
                    // ends both loops.
                    targetX = (px + j) * MingEmperor.tileSize + tileSpan * 8;
                    targetY = ((offset + rowOffset) / width) * MingEmperor.tileSize + 8;
                    i = 4;
                    j = toOffset + 1;
                }
            }

        }

        // Nothing new was found, or the spot found equals the previous one, so a random spot is
        // used.
        if (oldTargetX == targetX && oldTargetY == targetY)
        {
            pickRandomLeapTarget();
        }
        // leapDuration is 4 ms per pixel, plus 1000, plus the wind-up. Example: 50 px with
        // actionInterval 400 gives 200 + 1000 + 400 = 1600.
        deltaX = targetX - pixelX;
        deltaY = targetY - pixelY;
        leapDuration = MingEmperor.approxDistance(deltaX, deltaY);
        leapDuration = 4 * leapDuration;
        leapDuration += 1000;
        leapDuration += actionInterval;
    }

    /**
     * True when the box (x, y, w, h) touches other's body box, which is centred half a frame above
     * its feet; touching the right or bottom edge counts.
     */
    public static boolean overlaps(int x, int y, int w, int h, Unit other)
    {
        if (x < other.posX + other.halfWidth && x + w >= other.posX - other.halfWidth)
        {
            int hh = other.halfHeight;
            int bodyY = other.posY - (other.frameHeight << 15);
            if (y < bodyY + other.halfHeight && y + h >= bodyY - hh)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Horizontal reach is attackRadius on either side. Vertically, the target's body centre may be
     * up to attackRadius below py, or up to attackRadius plus a quarter of this unit's frame
     * height above it.
     */
    private boolean inRange(Unit target, int px, int py)
    {
        if (Math.abs(target.posX - px) < attackRadius)
        {
            int dy = getBodyY(target) - py;
            if (dy < attackRadius && dy > (-attackRadius) - (frameHeight << 14))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Samples 2^level points toward the target's feet, the origin excluded and the endpoint included;
     * any non-free cell blocks.
     */
    private boolean hasLineOfSight(Unit target, int fromX, int fromY)
    {
        // getDistanceLevel sets the number of samples; each sample is dx >> level further along,
        // so the last one lands on the target's feet within the rounding of the shift.
        int dx = target.posX - fromX;
        int dy = target.posY - fromY;
        int level = MingEmperor.getDistanceLevel(dx, dy);
        int stepDX = dx >> level;
        int stepDY = dy >> level;
        int rx = fromX + stepDX;
        int ry = fromY + stepDY;
        int i = (1 << level);
        int width = MingEmperor.mapWidthTiles;
        byte map[] = MingEmperor.mapData;
        while (i >= 1)
        {
            int cellIndex = toTileX(rx) + toTileY(ry) * width;
            if (getCellType(map[cellIndex]) != 0)
            {
                return false;
            }
            rx += stepDX;
            ry += stepDY;
            i--;
        }
        return true;
    }

    /**
     * Body centre of a unit: half its frame height above the feet.
     */
    public static int getBodyY(Unit unit)
    {
        return unit.posY - (unit.frameHeight << 15);
    }

    /**
     * Hit test against the body box, inclusive at the left and top and exclusive at the right and
     * bottom.
     */
    public boolean containsPoint(int px, int py)
    {
        int hw = halfWidth;
        int hh = halfHeight;
        int left = posX - hw;
        int top = posY - (frameHeight << 15) - hh;
        return px >= left && py >= top && px < left + (hw << 1) && py < top + (hh << 1);
    }

    /**
     * Companion fire at the nearest living enemy by approxDistance from the body middle. In type 2
     * a burst fires a ring instead.
     */
    public void selectTarget(int companionType)
    {
        int bodyY = (posY - (frameHeight << 15)) >> 16;
        if (companionType == 1)
        {
            // Type 1 companions shoot the nearest live enemy. The same scan also starts the charge
            // countdown, at 1000, of every moveMode 3 enemy that is not attacking and not already
            // within its last 1000 ms.
            int minDist = 0x40000000;
            int selected = -1;
            for (int k = 0; k < MingEmperor.enemyCount; k++)
            {
                if (MingEmperor.enemies[k].isAlive())
                {
                    int dist = MingEmperor.approxDistance(MingEmperor.enemies[k].pixelX - pixelX, MingEmperor.enemies[k].pixelY - bodyY);
                    if (dist < minDist)
                    {
                        minDist = dist;
                        selected = k;
                    }
                    if (MingEmperor.enemies[k].state != 3 && MingEmperor.enemies[k].moveMode == 3 && (MingEmperor.enemies[k].chargeTime > 1000 || MingEmperor.enemies[k].chargeTime <= 0))
                    {
                        MingEmperor.enemies[k].chargeTime = 1000;
                    }
                }
            }

            if (selected != -1)
            {
                int slot = findReadySlot();
                if (slot != -1)
                {
                    ProjectilePool.setPosition(posX, bodyY << 16, slot);
                    ProjectilePool.aimAt(MingEmperor.enemies[selected].pixelX, MingEmperor.enemies[selected].pixelY - (MingEmperor.enemies[selected].frameHeight >> 1), 96, slot);
                    shotCount++;
                    // A normal shot uses attack, costs 10 stamina and jumps shotCount to
                    // slotCursor, ending the volley. In a burst each shot uses burstDamage as
                    // damage, and the volley ends when every slot has fired.
                    if (!attacking)
                    {
                        damage = attack;
                        ProjectilePool.power[slot] = (byte)(1 + (damage >> 1));
                        shotCount = slotCursor;
                        stamina -= 10;
                    } else
                    {
                        damage = burstDamage;
                        ProjectilePool.power[slot] = (byte)(1 + (damage >> 1));
                    }
                    if (shotCount == slotCursor)
                    {
                        engaged = true;
                        attacking = false;
                    }
                    // The projectile's start is read back in whole pixels to lay out a trail to
                    // the target: one point per 8 px, at most 20, with trailTimers rising by
                    // 1000/6 per point. Example: 100 px gives 12 points.
                    short x = ProjectilePool.shortX[slot];
                    short y = ProjectilePool.shortY[slot];
                    int dx = MingEmperor.enemies[selected].pixelX - x;
                    int dy = MingEmperor.enemies[selected].pixelY - (MingEmperor.enemies[selected].frameHeight >> 1) - y;
                    MingEmperor.trailCount = MingEmperor.approxDistance(dx, dy) / 8;
                    if (MingEmperor.trailCount > 0)
                    {
                        if (MingEmperor.trailCount > 20)
                        {
                            MingEmperor.trailCount = 20;
                        }
                        MingEmperor.trailStepX = (dx << 16) / MingEmperor.trailCount;
                        MingEmperor.trailStepY = (dy << 16) / MingEmperor.trailCount;
                        int lx = x << 16;
                        int ly = y << 16;
                        for (int n = 0; n < MingEmperor.trailCount; n++)
                        {
                            MingEmperor.trailX[n] = lx >> 16;
                            MingEmperor.trailY[n] = ly >> 16;
                            MingEmperor.trailTimers[n] = (n * 1000) / 6;
                            lx += MingEmperor.trailStepX;
                            ly += MingEmperor.trailStepY;
                        }

                    }
                }
            }
        } else
        if (companionType == 2)
        {
            // Outside a burst, type 2 fires one aimed shot per call, which also ends the cycle.
            if (!attacking)
            {
                int minDist = 0x40000000;
                int selected = -1;
                for (int k = 0; k < MingEmperor.enemyCount; k++)
                {
                    if (MingEmperor.enemies[k].isAlive())
                    {
                        int dist = MingEmperor.approxDistance(MingEmperor.enemies[k].pixelX - pixelX, MingEmperor.enemies[k].pixelY - bodyY);
                        if (dist < minDist)
                        {
                            minDist = dist;
                            selected = k;
                        }
                        if (MingEmperor.enemies[k].state != 3 && MingEmperor.enemies[k].moveMode == 3 && (MingEmperor.enemies[k].chargeTime > 1000 || MingEmperor.enemies[k].chargeTime <= 0))
                        {
                            MingEmperor.enemies[k].chargeTime = 1000;
                        }
                    }
                }

                if (selected != -1)
                {
                    int slot = findReadySlot();
                    if (slot != -1)
                    {
                        ProjectilePool.setPosition(posX, bodyY << 16, slot);
                        ProjectilePool.aimAt(MingEmperor.enemies[selected].pixelX, MingEmperor.enemies[selected].pixelY - (MingEmperor.enemies[selected].frameHeight >> 1), 96, slot);
                        damage = attack;
                        ProjectilePool.power[slot] = (byte)(1 + (damage >> 1));
                        stamina -= 10;
                        engaged = true;
                        attacking = false;
                    }
                }
            } else
            {
                // In a burst, each call launches one more slot 45 past the previous one from a
                // random start, so 8 shots span 360.
                if (!angleSet)
                {
                    angleSet = true;
                    angle = MingEmperor.randomInt() % 360;
                }
                int slot = findReadySlot();
                if (slot != -1)
                {
                    ProjectilePool.setPosition(posX, bodyY << 16, slot);
                    shotCount++;
                    ProjectilePool.launch(angle + 45 * shotCount, 96, slot);
                    damage = burstDamage;
                    ProjectilePool.power[slot] = (byte)(1 + (damage >> 1));
                    if (shotCount == slotCursor)
                    {
                        engaged = true;
                        attacking = false;
                    }
                }
            }
        }
    }

    /**
     * aiType 2 enemy volley. In guard mode it activates orbiters one per call until the last one
     * is active. Otherwise each call fires the ready shot from a spot that depends on type, aimed
     * at the player's body; type 4 instead fires its first four slots at once in one of two
     * patterns chosen at random.
     */
    private void fireShots()
    {
        int id = findReadySlot();
        if (id == -1)
        {
            return;
        }
        Unit p = MingEmperor.player;
        facingRight = true;
        if (p.posX < posX)
        {
            facingRight = false;
        }
        if (ProjectilePool.kind[id] == 10 && guardMode)
        {
            ProjectilePool.activate(id);
            if (id == slots[orbiterCount - 1])
            {
                engaged = true;
                guardMode = false;
            }
        } else
        {
            if (type == 7)
            {
                ProjectilePool.setPosition(getPosX(), getHeadY(), id);
            } else
            if (type == 22)
            {
                ProjectilePool.setPosition(getBackX(), getPosY(), id);
            } else
            if (type == 8)
            {
                ProjectilePool.setPosition(getFrontX(), getChestY(), id);
            } else
            if (type == 9 || type == 12 || type == 10 || type == 23)
            {
                ProjectilePool.setPosition(posX, posY - (frameHeight << 15), id);
            }
            if (type == 4)
            {
                int bodyY = posY - (frameHeight << 15);
                for (int i = 0; i < 4; i++)
                {
                    ProjectilePool.setPosition(posX, bodyY, slots[i]);
                }

                int rowY = bodyY >> 16;
                if ((MingEmperor.randomInt() & 1) == 0)
                {
                    ProjectilePool.aimAt(pixelX - MingEmperor.tileSize, rowY, shotSpeed, slots[0]);
                    ProjectilePool.aimAt(pixelX + MingEmperor.tileSize, rowY, shotSpeed, slots[1]);
                    ProjectilePool.aimAt(pixelX, rowY - MingEmperor.tileSize, shotSpeed, slots[2]);
                    ProjectilePool.aimAt(pixelX, rowY + MingEmperor.tileSize, shotSpeed, slots[3]);
                } else
                {
                    int sideX = pixelX - MingEmperor.tileSize;
                    ProjectilePool.aimAt(sideX, rowY + MingEmperor.tileSize, shotSpeed, slots[0]);
                    ProjectilePool.aimAt(sideX, rowY - MingEmperor.tileSize, shotSpeed, slots[1]);
                    sideX += 34;
                    ProjectilePool.aimAt(sideX, rowY - MingEmperor.tileSize, shotSpeed, slots[2]);
                    ProjectilePool.aimAt(sideX, rowY + MingEmperor.tileSize, shotSpeed, slots[3]);
                }
                shotCount += 4;
            } else
            {
                ProjectilePool.aimAt(p.pixelX, getBodyY(MingEmperor.player) >> 16, shotSpeed, id);
                shotCount++;
            }
            // engaged marks the volley as done, and update ends the attack after its recovery
            // time.
            if (shotCount == slotCursor)
            {
                engaged = true;
            }
        }
    }

    /**
     * Returns a ProjectilePool id, not an index into slots. Gives -1 when the volley is done
     * (shotCount reached slotCursor) or no candidate has its dirty entry set. Orbiters sit in
     * slots[0..orbiterCount-1] and shots after them; guardMode searches only the orbiters, otherwise
     * only the shots.
     */
    private int findReadySlot()
    {
        if (shotCount < slotCursor)
        {
            int from = 0;
            int to = slotCursor;
            if (guardMode)
            {
                to = orbiterCount;
            } else
            {
                from = orbiterCount;
            }
            for (int i = from; i < to; i++)
            {
                int slot = slots[i];
                if (ProjectilePool.dirty[slot])
                {
                    return slot;
                }
            }
            return -1;
        } else
        {
            return -1;
        }
    }

    /**
     * Guard mode starts only when the last orbiter's timer has run out; entering state 3 also
     * halts the unit where it stands.
     */
    private void engage()
    {
        if (aiType == 2)
        {
            if (orbiterCount > 0)
            {
                int last = slots[orbiterCount - 1];
                if (ProjectilePool.timer[last] <= 0)
                {
                    guardMode = true;
                }
            }
        }
        state = 3;
        stopAndHold();
    }

    /**
     * Setting the target and the waypoint to the current spot makes later clampPosition and
     * nextStep calls treat the unit as arrived; the attack clock restarts too.
     */
    private void stopAndHold()
    {
        clearKeys();
        actionTimer = 0;
        destX = posX;
        destY = posY;
        stepX = posX;
        stepY = posY;
    }

    /**
     * Contact response of a team 0 unit. Without a target it adopts the other unit's flag and
     * group unless it is busy. Touching an attacking aiType 1 unit, or a non-immune type 11, costs
     * it damage and knockback; otherwise an enemy lower than its frame height is knocked back and
     * hit. Example: enabledFlags[0] = 3 with enabledFlags[3] set adds 6 + 10.
     */
    private void reactToUnit(Unit other)
    {
        if (targetGroup == -1)
        {
            if (!isBusy())
            {
                targetFlag = other.targetFlag;
                targetGroup = other.group;
            }
        } else
        if (other.aiType == 1 && (other.state == 3 || other.type == 11 && other.immuneTimer <= 0) && (other.type != 1 || other.height < frameHeight && leapTime > actionInterval))
        {
            takeDamage(other.damage);
            setKnockback(this);
        } else
        if (other.height < frameHeight)
        {
            setKnockback(other);
            int dmg = damage;
            if (MingEmperor.enabledFlags[0] > 1)
            {
                dmg += MingEmperor.enabledFlags[0] * 2;
            }
            if (MingEmperor.enabledFlags[3] > 0)
            {
                // takeDamage adds a further 10 for enabledFlags[3] after its scaling, on top of
                // this bonus.
                dmg += 10;
            }
            other.takeDamage(dmg);
        }
    }

    /**
     * Recoil and push along this unit's facing: this unit moves back at 2720 per ms for 300 ms,
     * and the target moves away at 5984 per ms for 200 ms; both lose their held keys.
     */
    private void setKnockback(Unit target)
    {
        knockX = 0;
        knockY = 0;
        knockbackTimer = 300;
        knockedBack = true;
        if (target.team == 0)
        {
            target.knockedBack = false;
        }
        clearKeys();
        target.knockX = 0;
        target.knockY = 0;
        target.knockbackTimer = 200;
        target.clearKeys();
        if (facing == 0)
        {
            target.knockX = -5984;
            knockX = 2720;
        } else
        if (facing == 3)
        {
            target.knockX = 5984;
            knockX = -2720;
        } else
        if (facing == 1)
        {
            target.knockY = -5984;
            knockY = 2720;
        } else
        {
            target.knockY = 5984;
            knockY = -2720;
        }
    }

    /**
     * Puts this unit flush against the side of other that it walked into, chosen by facing: to the
     * right when facing left, to the left when facing right, below when facing up and above when
     * facing down.
     */
    private void snapBeside(Unit other)
    {
        if (facing == 0)
        {
            posX = other.posX + other.halfWidth + halfWidth;
        } else
        if (facing == 3)
        {
            posX = other.posX - other.halfWidth - halfWidth;
        } else
        if (facing == 1)
        {
            posY = other.posY + 742740;
        } else
        {
            posY = other.posY - (other.halfHeight << 1);
        }
    }

    /**
     * Pushes this unit along dir, numbered like facing, at 5440 per ms for 200 ms; team 0 units
     * move but keep their normal frames.
     */
    public void applyKnockback(int dir)
    {
        knockX = 0;
        knockY = 0;
        knockbackTimer = 200;
        knockedBack = true;
        if (team == 0)
        {
            knockedBack = false;
        }
        clearKeys();
        if (dir == 0)
        {
            knockX = -5440;
        } else
        if (dir == 3)
        {
            knockX = 5440;
        } else
        if (dir == 1)
        {
            knockY = -5440;
        } else
        {
            knockY = 5440;
        }
    }

    /**
     * Applies a hit unless the unit is dead or busy, and returns whether it landed. Non-zero
     * amounts are scaled by 192..255 / 256, rounded to the nearest, adjusted by team and never
     * left below 1. Example: 10 with scale 200 is 2000, which rounds up to 2048 because its
     * remainder 208 is at least 128, giving 8.
     */
    public boolean takeDamage(int amount)
    {
        if (!isAlive())
        {
            return false;
        }
        if (isBusy())
        {
            return false;
        }
        if (amount != 0)
        {
            int shift = 8;
            int scale = 192 + (MingEmperor.randomInt() & 0x3f);
            int scaled = amount * scale;
            int rounded = (scaled >> shift) << shift;
            // By operator precedence 1 << shift - 1 is 1 << 7, the half step.
            if (scaled - rounded >= 1 << shift - 1)
            {
                scaled = rounded + (1 << shift);
            }
            amount = scaled >> shift;
            // Team 0: enabledFlags[1] halves the amount, rounding up (7 becomes 4); an active
            // charge halves it again and uses up one charge stage; a 1500 ms busy window follows.
            if (team == 0)
            {
                if (MingEmperor.enabledFlags[1] != 0)
                {
                    amount -= amount >> 1;
                }
                if (MingEmperor.chargeTimer > 0)
                {
                    amount >>= 1;
                    MingEmperor.chargeStage--;
                    if (MingEmperor.chargeStage == 0)
                    {
                        MingEmperor.chargeTimer = 0;
                    }
                }
                busyTimer = 1500;
            } else
            {
                if (MingEmperor.enabledFlags[3] != 0)
                {
                    amount += 10;
                }
                // Types 5 and 6 counter three times in four: strikeTimer jumps to 14/16 of
                // strikeDelay so the next attack comes soon, and lunging makes a missed strike end
                // the engagement. Other types, and 5/6 the other quarter, get the jump without
                // lunging. That happens with a 6 in 16 chance, and only when not attacking and not
                // immune.
                if (type != 5 && type != 6 || (MingEmperor.randomInt() & 3) == 0)
                {
                    if (state != 3 && immuneTimer <= 0 && (MingEmperor.randomInt() & 0xf) < 6)
                    {
                        strikeTimer = (14 * strikeDelay) >> 4;
                    }
                } else
                {
                    strikeTimer = (14 * strikeDelay) >> 4;
                    lunging = true;
                }
                // Enemies get a shorter busy window of 750 ms.
                busyTimer = 750;
            }
            // A non-zero hit always does at least 1 damage. An amount of 0 skips scaling but still
            // sets hurtTimer.
            if (amount == 0)
            {
                amount = 1;
            }
        }
        hp -= amount;
        hpDelta = -amount;
        hurtTimer = 250;
        // On death the unit's projectiles are released and hp is pinned at 0; team 0 gets 2000 ms
        // of immunity, which computeFrame uses for the dying frames.
        if (!isAlive())
        {
            resetSlots();
            if (team == 0)
            {
                immuneTimer = 2000;
            }
            actionTimer = 0;
            hp = 0;
        }
        return true;
    }

    /**
     * healTimer is 300 per healed point, capped at 6 points: heal 4 gives 1200, heal 10 gives
     * 1800. hp is not held to maxHp here.
     */
    public void heal(int amount)
    {
        MingEmperor.healTimer = amount;
        if (amount > 6)
        {
            MingEmperor.healTimer = 6;
        }
        MingEmperor.healTimer *= 300;
        hp += amount;
        hpDelta = amount;
        hurtTimer = 250;
    }

    /**
     * Marks each filled slot dead in ProjectilePool.
     */
    private void resetSlots()
    {
        for (int i = 0; i < slotCursor; i++)
        {
            ProjectilePool.markDead(slots[i]);
        }

    }

/**
 * Replays the move from prev to pos in equal substeps, testing at each one the tiles under the
 * box's width in the row of the feet. Entering a blocked tile sideways or vertically either slides
 * the unit round a corner or stops that axis at the tile edge, and the first such stop is
 * recorded. After the sweep, a hit in mode 1 starts a detour or a new path, and a hit in mode 0
 * picks a new destination.
 */
private void moveWithCollision(byte[] map, int mapWidth, int mapHeight) {
	int hitHorizontal = 0;
	int hitVertical = 0;
	// hitX and hitY start outside any map, so no recorded hit means no tile.
	int hitIndex = -1;
	int hitX = 1000;
	int hitY = 1000;
	int total = mapHeight * mapWidth;
	int fromX = prevX;
	int fromY = prevY;
	int startHeight = prevHeight;
	int ddx = posX - prevX;
	int ddy = posY - prevY;
	int ddh = heightFixed - prevHeight;
	// The move is split into 2^level equal substeps so a fast unit cannot jump over a whole blocked
	// cell. ddh is split the same way, so the height passed to updateTargeting follows the path.
	int level = MingEmperor.getDistanceLevel(ddx, ddy);
	ddx >>= level;
	ddy >>= level;
	ddh >>= level;
	int curHeight = startHeight + ddh;
	int steps = 1 << level;
	// When moving up, the tested point starts 371370 above the feet, the same offset the rules
	// below use under a tile.
	if (ddy < 0)
		fromY -= 371370;
	int px = fromX;
	int py = fromY;
	px += ddx;
	py += ddy;
	// posX and posY change only where a collision corrects them; px and py walk the path, and an
	// axis stops advancing once its step is zeroed.
	for (int i = steps; i >= 1; i--) {
		// 적-나 충돌처리
		updateTargeting(px, py, curHeight);
		int leftCell = toTileX(px - halfWidth);
		int rightCell = toTileX(px + halfWidth);
		int row = toTileY(py);
		row *= MingEmperor.tileSize << 16;
		int cellTop = row;
		int cellBottom = cellTop + (MingEmperor.tileSize << 16);
		row = toTileY(py);
		int offset = row * mapWidth;
		// Rows outside the map are not tested.
		if (offset < 0 || offset >= total) {
		
		} else {
			for (int x = leftCell; x <= rightCell; x++)
				if (x >= 0 && x < mapWidth) {
					int cellIndex = offset + x;
					int cellType = getCellType(map[cellIndex]);
				if (cellType != 0) {
					int cellLeft = x * (MingEmperor.tileSize << 16);
					int cellRight = cellLeft + (MingEmperor.tileSize << 16);
					// During this substep the box's right edge crossed the tile's left edge, or
					// its left edge crossed the tile's right edge.
					if ((fromX + halfWidth <= cellLeft && px + halfWidth > cellLeft)
							|| (fromX - halfWidth >= cellRight && px - halfWidth < cellRight)) {
						
						// Corner help: in the top half of the tile with a free tile above, the
						// unit is lifted onto the row above; near the bottom with a free tile
						// below, it is put below; otherwise X stops at the tile edge.
						if (offset >= mapWidth && getCellType(map[cellIndex - mapWidth]) == 0 && py < cellTop + (MingEmperor.tileSize << 15) && py >= cellTop) {
							ddy = 0;
							posY = cellTop - 1;
						} else if (offset < total - mapWidth && getCellType(map[cellIndex + mapWidth]) == 0 && py > cellBottom - 371370) {
							ddy = 0;
							posY = cellBottom + 371370 + 1;
						} else {
							if (fromX + halfWidth <= cellLeft)
								posX = cellLeft - (halfWidth + 1);
							else
								posX = cellRight + halfWidth + 1;
							if (hitVertical == 0) {
								hitHorizontal = 1;
								hitX = x;
								hitY = row;
								hitIndex = cellIndex;
							}
							ddx = 0;
						}
					}
					// The feet crossed the tile's top or bottom during this substep. The same
					// corner help then applies sideways, within half a tile of an edge that has a
					// free neighbour.
					if ((fromY <= cellTop && py > cellTop) || (fromY >= cellBottom && py < cellBottom)) {
						if (x > 0 && getCellType(map[cellIndex - 1]) == 0 && px + halfWidth < cellLeft + (MingEmperor.tileSize << 15) && px + halfWidth >= cellLeft) {
							ddx = 0;
							posX = cellLeft - (halfWidth + 1);
						} else if (x < mapWidth - 1 && getCellType(map[cellIndex + 1]) == 0 && px - halfWidth > cellRight - (MingEmperor.tileSize << 15) && px - halfWidth <= cellRight) {
							ddx = 0;
							posX = cellRight + halfWidth + 1;
						} else {
							// Hitting a tile from below places the unit under it and checks the
							// trigger zones of that tile.
							if (fromY <= cellTop)
								posY = cellTop - 1;
							else {
								posY = cellBottom + 371371;
								checkTriggerZones(x, row);
							}
							if (hitHorizontal == 0) {
								hitVertical = 1;
								hitX = x;
								hitY = row;
								hitIndex = cellIndex;
							}
							ddy = 0;
						}
					}
				} else if (offset >= mapWidth && getCellType(map[cellIndex - mapWidth]) != 0) {
					// For a free tile under a blocked one, moving sideways with the feet within
					// 371370 of the tile top pushes the unit down, clear of the wall above.
					if (ddx != 0 && py - cellTop < 371370) {
						if (hitHorizontal == 0) {
							hitVertical = 1;
							hitX = x;
							hitY = row;
							hitIndex = cellIndex;
						}
						ddy = 0;
						posY = cellTop + 371371;
					}
				}	
			}
		}
		fromX = px;
		fromY = py;
		px += ddx;
		py += ddy;
		curHeight += ddh;
	}
	// Only team 1 units and companions reroute after a hit; in mode 1 no rerouting happens while
	// knockback is running.
	if (team == 1 || team == 0 && type > 0) {
		if (MingEmperor.mode == 1) {
			if (knockbackTimer != 0)
				return;
			if (hitHorizontal != 0 || hitVertical != 0) {
				// A detour needs no detour already running and a hit away from the map edges, so
				// not in the first or last column, the top three rows or the last row. A sideways
				// hit detours vertically to the nearer free row, and a vertical hit detours
				// sideways to the nearer free run.
				if (!forcedMove && hitX != 0 && hitX != mapWidth - 1 && hitY > 2 && hitY != mapHeight - 1) {
					if (hitHorizontal != 0) {
						hitY = findWallEdge(hitIndex, hitY, map, mapWidth);
						setStepTarget(posX, hitY);
					} else {
						hitX = findPassableAxis(hitIndex, hitX, map);
						setStepTarget(hitX, posY);
					}
					return;
				}
				// Otherwise the path is planned anew.
				findNextPath();
			}
		} else if (hitHorizontal != 0 || hitVertical != 0)
			try {
				findDestination();
			} catch (Exception e) {
				System.out.println("findDestination_monsters Exception!!");
			}
	}
}

    /**
     * Counts blocked tiles straight down and straight up from the hit tile to the first free one,
     * treating a run off the map as endless, and returns the centre of the nearer free row in
     * 16.16, preferring below on a tie. Example: a free tile right below (count 1) and two blocked
     * tiles above (count 2) give row + 1.
     */
    private int findWallEdge(int cellIndex, int row, byte map[], int width)
    {
        int belowCount = 0;
        int aboveCount = 0;
        int offset = cellIndex;
        int total = MingEmperor.mapHeightTiles * width;
        while (getCellType(map[offset]) != 0) 
        {
            offset += width;
            belowCount++;
            if (offset >= total)
            {
                belowCount = 0x40000000;
                break;
            }
        }
        offset = cellIndex;
        while (getCellType(map[offset]) != 0)
        {
            offset -= width;
            aboveCount++;
            if (offset < 0)
            {
                aboveCount = 0x40000000;
                break;
            }
        }
        int freeRow;
        if (belowCount <= aboveCount)
        {
            freeRow = row + belowCount;
        } else
        {
            freeRow = row - aboveCount;
        }
        return freeRow * (MingEmperor.tileSize << 16) + (MingEmperor.tileSize << 15);
    }

    /**
     * Walks right and then left from the hit tile until tileSpan free tiles have been passed,
     * counting steps, and returns an x toward the shorter side, preferring right on a tie.
     * Example: tileSpan 1 at column 5 with column 6 free gives rightCount 2 and returns column 7's
     * left edge plus halfWidth.
     */
    private int findPassableAxis(int cellIndex, int column, byte map[])
    {
        int edgeX;
        int rightCount = 0;
        int leftCount = 0;
        int index = cellIndex;
        int freeSeen = 0;
        while (freeSeen < tileSpan) 
        {
            if (getCellType(map[index]) == 0)
            {
                freeSeen++;
            }
            index++;
            rightCount++;
        }
        index = cellIndex;
        for (freeSeen = 0; freeSeen < tileSpan;)
        {
            if (getCellType(map[index]) == 0)
            {
                freeSeen++;
            }
            index--;
            leftCount++;
        }

        if (rightCount <= leftCount)
        {
            edgeX = (rightCount + column) * (MingEmperor.tileSize << 16) + halfWidth;
        } else
        {
            leftCount--;
            edgeX = (column - leftCount) * (MingEmperor.tileSize << 16) - halfWidth;
        }
        return edgeX;
    }

    /**
     * objectTable rows are 6 bytes: tile x, tile y, arg, an unread byte, param and the clearCount
     * needed. eventParam is taken from each matching row. The first match whose clearCount is not
     * yet reached sets wallHit and eventArg and stops, while matches already reached set
     * triggerSkipped.
     */
    private void checkTriggerZones(int x, int y)
    {
        int end = MingEmperor.objectCount;
        end *= 6;
        byte table[] = MingEmperor.objectTable;
        for (int offset = 0; offset < end; offset += 6)
        {
            if (x == table[offset] && y == table[offset + 1])
            {
                eventParam = table[offset + 4];
                byte cond = table[offset + 5];
                if (MingEmperor.clearCount < cond)
                {
                    wallHit = true;
                    eventArg = table[offset + 2];
                    return;
                }
                triggerSkipped = true;
            }
        }

    }

    /**
     * After a jump to a new position: no step is pending, so the unit stands still in its facing.
     */
    public void resetAnimation()
    {
        prevX = posX;
        prevY = posY;
        prevHeight = heightFixed;
        animTimer = 0;
    }

    /**
     * A change of height alone also counts as movement.
     */
    public boolean hasMoved()
    {
        return posX != prevX || posY != prevY || heightFixed != prevHeight;
    }

}
