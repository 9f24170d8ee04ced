/**
 * Keeps a pool of up to 73 units as parallel static arrays indexed by slot. allocate hands out
 * slot count and reset rewinds it; aimAt, launch and activate put a unit in state 1, and free or
 * the end of a flight sets state 2 or 0. update runs once per frame with a time step: it moves
 * each state 1 unit through move and counts down the timers of types 10 and 6 to 8. move finds the
 * next point from the unit's type, walks there in sub-steps and checks each step for hits on
 * MingEmperor.bl entries or MingEmperor.aI.
 */
public final class UnitTable {

    private static final int MAX_UNITS = 73;

    // Positions in 16.16 fixed point
    public static int[] posX = new int[MAX_UNITS];
    public static int[] posY = new int[MAX_UNITS];

    /**
     * Per-type velocity: 16.16 per time unit for straight movers, a direction scaled by 65536 for
     * type 0 from aimAt, and growing multipliers for types 6 to 8.
     */
    public static int[] velX = new int[MAX_UNITS];
    public static int[] velY = new int[MAX_UNITS];

    // Flight duration for arcing shots, turn rate for rotating ones
    public static int[] range = new int[MAX_UNITS];
    // Elapsed flight time for arcing shots, current angle for rotating ones
    public static int[] progress = new int[MAX_UNITS];

    /**
     * Launch point and aim distance for type 0, written only by aimAt.
     */
    private static int[] baseX = new int[MAX_UNITS];
    private static int[] baseY = new int[MAX_UNITS];
    private static int[] arcHeight = new int[MAX_UNITS];
    /**
     * Set once a type 1 or 3 unit has been turned back, so each flight is deflected at most once.
     */
    private static boolean[] deflected = new boolean[MAX_UNITS];

    /**
     * Countdown for types 10 and 6 to 8; activate sets it to 12000, and update frees the unit once
     * it drops to 0 or below.
     */
    public static int[] timer = new int[MAX_UNITS];

    public static byte[] damage = new byte[MAX_UNITS];

    /**
     * Integer part of posX and posY, kept in step by setPosition; aimAt measures from these.
     */
    public static short[] coarseX = new short[MAX_UNITS];
    public static short[] coarseY = new short[MAX_UNITS];

    /**
     * 0 for a unit that is not moving, 1 for a moving unit, 2 for a freed one; only state 1 units
     * are moved.
     */
    public static byte[] states = new byte[MAX_UNITS];

    /**
     * Next slot that allocate hands out; update scans the slots below it.
     */
    public static int count = 0;

    public static byte[] types = new byte[MAX_UNITS];
    /**
     * True while a unit is not in flight: set on allocate and at every end, cleared when the unit
     * starts moving.
     */
    public static boolean[] finished = new boolean[MAX_UNITS];

    /**
     * Brings the angle into 0..359 one full turn at a time, folds it into 0..90 by symmetry, and
     * reads MingEmperor.dh there, negated for the second half-turn. Example: -30 becomes 330,
     * which is past 180, so the result is -dh[30].
     */
    public static int sin(int degrees) {
        int sign = 1;
        for (; degrees < 0; degrees += 360) {}
        for (; degrees >= 360; degrees -= 360) {}
        if (degrees >= 180) {
            sign = -1;
            degrees = 360 - degrees;
        }
        if (degrees > 90) {
            degrees = 180 - degrees;
        }
        return sign * MingEmperor.dh[degrees];
    }

    /**
     * Folds the angle as sin does, but negates the result in the second and third quarters.
     * Example: 120 folds to 60 with sign -1, giving -ba[60]; 270 folds to 90 with sign 1.
     */
    public static int cos(int degrees) {
        int sign = 1;
        for (; degrees < 0; degrees += 360) {}
        for (; degrees >= 360; degrees -= 360) {}
        if (degrees >= 180) {
            degrees = 360 - degrees;
        }
        if (degrees > 90) {
            sign = -1;
            degrees = 180 - degrees;
        }
        return sign * MingEmperor.ba[degrees];
    }

    /**
     * Frees every slot from from upward, leaves the lower slots alone, and rewinds count so the
     * next allocate returns from.
     */
    public static void reset(int from) {
        for (int index = from; index < MAX_UNITS; index++) {
            free(index);
        }
        count = from;
    }

    public static void free(int index) {
        states[index] = 2;
    }

    /**
     * Hands out slot count, so count must stay below MAX_UNITS. A new unit is in state 0 and does
     * not move until aimAt, launch or activate puts it in state 1.
     */
    public static int allocate(int type) {
        int index = count;
        types[index] = (byte) type;
        states[index] = 0;
        finished[index] = true;
        deflected[index] = false;
        // When MingEmperor.bF is 1, types 10 and 6 to 8 start freed, with a zero timer.
        if (type == 10 && MingEmperor.bF == 1) {
            states[index] = 2;
            timer[index] = 0;
        }
        if (type >= 6 && type <= 8 && MingEmperor.bF == 1) {
            states[index] = 2;
            timer[index] = 0;
        }
        count++;
        return index;
    }

    public static void setPosition(int x, int y, int index) {
        posX[index] = x;
        posY[index] = y;
        // The shift drops the 16 fraction bits; for example 0x58000 gives 5.
        coarseX[index] = (short) (x >> 16);
        coarseY[index] = (short) (y >> 16);
    }

    /**
     * Each state 1 unit is moved and timed. Types 10 and 6 to 8 also have their progress turned on
     * every call, whatever their state: up by dt times range for type 10, and down by the same
     * amount for types 6 to 8.
     */
    public static void update(int dt) {
        // Slots below 35 are skipped unless MingEmperor.dz is positive.
        int first = 35;
        if (MingEmperor.dz > 0) {
            first = 0;
        }
        for (int index = first; index < count; index++) {
            if (states[index] == 1) {
                if (MingEmperor.dz > 0 && (types[index] == 0 || types[index] == 1 || types[index] == 3 || types[index] == 10)) {
                    // While dz is positive, the first moving unit of type 0, 1, 3 or 10 ends the
                    // whole pass, so later slots are not updated that frame.
                    return;
                }
                move(dt, index);
                if (types[index] == 10) {
                    timer[index] -= dt;
                    if (timer[index] <= 0) {
                        states[index] = 2;
                        finished[index] = true;
                    }
                }
                if (types[index] >= 6 && types[index] <= 8) {
                    timer[index] -= dt;
                    if (timer[index] <= 0) {
                        velX[index] = 0;
                        velY[index] = 0;
                        states[index] = 2;
                        finished[index] = true;
                    }
                }
            }
            if (types[index] == 10) {
                progress[index] += dt * range[index];
            }
            if (types[index] >= 6 && types[index] <= 8) {
                progress[index] -= dt * range[index];
            }
        }
    }

    /**
     * Starts a unit moving, with a countdown of 12000 in the same units as dt.
     */
    public static void activate(int index) {
        finished[index] = false;
        timer[index] = 12000;
        states[index] = 1;
    }

    /**
     * Computes the start and target points for the unit's type, walks from one to the other in 1
     * << shift sub-steps with hit checks, and stores the final box position.
     */
    private static void move(int dt, int index) {
        byte type = types[index];
        int prevX = posX[index];
        int prevY = posY[index];
        // Default hit-box size, in the same 16.16 units as the positions; some branches below
        // change it.
        int width = 1507328;
        int height = 1507328;
        int nextX;
        int nextY;
        if (type == 10) {
            // The previous angle is (progress - dt) >> 5, since minus binds tighter than the
            // shift.
            int angle = progress[index] >> 5;
            int prevAngle = progress[index] - dt >> 5;
            nextX = posX[index] + 68 * MingEmperor.null_(angle);
            nextY = posY[index] + 68 * MingEmperor.byte__2(angle);
            prevX = posX[index] + 68 * MingEmperor.null_(prevAngle);
            prevY = posY[index] + 68 * MingEmperor.byte__2(prevAngle);
        } else if (type >= 6 && type <= 8) {
            int angle = progress[index] >> 5;
            int prevAngle = progress[index] - dt >> 5;
            // Both velocity multipliers grow on each move by 2 plus a quarter of the distance that
            // MingEmperor.else__3 gives to MingEmperor.aI; for example, a distance of 40 adds 12.
            int distance = MingEmperor.else__3(coarseX[index] - MingEmperor.aI.B, coarseY[index] - MingEmperor.aI.else_);
            velX[index] += 2 + (distance >> 2);
            velY[index] += 2 + (distance >> 2);
            nextX = posX[index] + velX[index] * MingEmperor.byte__2(angle);
            nextY = posY[index] + velY[index] * MingEmperor.null_(angle);
            prevX = posX[index] + velX[index] * MingEmperor.byte__2(prevAngle);
            prevY = posY[index] + velY[index] * MingEmperor.null_(prevAngle);
            // The bounds test uses the position from before this move.
            if (isOutOfBounds(index)) {
                states[index] = 0;
                finished[index] = true;
            }
        } else if (type != 1 && type != 3 && type != 2 && type != 4 && type != 5 && type != 9) {
            // Arcing shot: offset from the launch point follows a rise-and-fall curve
            int t = progress[index];
            // Example with range 1400: half is 700, rampStart 500 and span 700. At t = 250, lift
            // is (250 << 15) / 700 = 11702. At the peak, t = 700, base is 23405, curve is 9362 and
            // lift is 23405 + 2674 = 26079. Past half, t folds back, so t = 1000 acts as 400.
            int half = range[index] >> 1;
            if (t > half) {
                t = half - (t - half);
            }
            // aimAt adds 400 to range, so for a non-negative rate half is at least 200 and
            // rampStart is not negative.
            int rampStart = half - 200;
            int lift;
            if (t < rampStart) {
                lift = (t << 15) / (rampStart + 200);
            } else {
                int over = t - rampStart;
                int span = 200 + rampStart;
                int base = (rampStart << 15) / span;
                int curve = (over << 15) / 200 * (6553600 / span) >> 15;
                lift = base + (curve * curve >> 15);
            }
            // For a type 0 unit from aimAt, arcHeight holds the aim distance and velX and velY a
            // 16.16 direction, so offset moves the unit along the line to the aim point. A lift of
            // 32768 would cover the full distance; 26079 covers about four fifths.
            int offset = lift * arcHeight[index] >> 15;
            // The end is tested before progress advances, so the unit stops on the call after
            // progress reaches range.
            if (progress[index] >= range[index]) {
                states[index] = 0;
                finished[index] = true;
            }
            nextX = baseX[index] + velX[index] * offset;
            nextY = baseY[index] + velY[index] * offset;
            width = 655360;
            height = 655360;
            progress[index] += dt;
        } else {
            // Straight movers advance by velocity times dt and use the same bounds test as types 6
            // to 8.
            nextX = posX[index] + velX[index] * dt;
            nextY = posY[index] + velY[index] * dt;
            if (isOutOfBounds(index)) {
                states[index] = 0;
                finished[index] = true;
            }
            if (type != 3 && type != 5) {
                if (type == 2) {
                    width = 131072;
                    height = 131072;
                } else if (type == 9) {
                    width = 1703936;
                    height = 2555904;
                }
            } else {
                width = 1507328;
                height = 1507328;
            }
        }
        // case__2 supplies the shift, and each sub-step is the move divided by 1 << shift.
        // Example: a shift of 2 and a dx of 10 << 16 give four steps of 2.5 << 16.
        int dx = nextX - prevX;
        int dy = nextY - prevY;
        int shift = MingEmperor.case__2(dx, dy);
        int stepX = dx >> shift;
        int stepY = dy >> shift;
        int halfWidth = width >> 1;
        int halfHeight = height >> 1;
        // The box origin sits halfWidth / 2 before the point; setPosition at the end adds it back.
        int boxX = prevX - (halfWidth >> 1);
        int boxY = prevY - (halfHeight >> 1);
        // Allows at most one hit on the player per move; when player.p() is true, no hit is
        // possible from the start.
        boolean playerHittable = true;
        i player = MingEmperor.aI;
        if (player.p()) {
            playerHittable = false;
        }
        // 0 for negative x, 3 for positive x, 1 for negative y and 2 for positive y, chosen by the
        // larger step component and passed to int__4 of whatever is hit.
        int direction;
        if (Math.abs(stepX) > Math.abs(stepY)) {
            direction = 3;
            if (stepX < 0) {
                direction = 0;
            }
        } else {
            direction = 2;
            if (stepY < 0) {
                direction = 1;
            }
        }
        // Walk the movement in small steps so fast shots don't skip over targets
        for (int step = 1 << shift; step >= 1; step--) {
            // Types 6 to 8 only move and never test for hits.
            if (type < 6 || type > 8) {
                if (type == 2) {
                    int enemyCount = MingEmperor.P;
                    for (int e = 0; e < enemyCount; e++) {
                        i enemy = MingEmperor.bl[e];
                        // Type 2 ends on the first of the first MingEmperor.P enemies that passes
                        // these field tests and try__3. An enemy with bit 0 of P set takes 1
                        // damage and gets no int__4 call.
                        if (enemy.aB != 4 && enemy.aV < player.aR && (enemy.l <= 0 || enemy.l > 1000) && enemy.try__3(boxX, boxY)) {
                            states[index] = 0;
                            finished[index] = true;
                            if ((enemy.P & 1) == 0) {
                                enemy.case__2(damage[index]);
                                enemy.int__4(direction);
                            } else {
                                enemy.case__2(1);
                            }
                            return;
                        }
                    }
                } else if (type == 4 || type == 5 || type == 9) {
                    int enemyCount = MingEmperor.P;
                    for (int e = 0; e < enemyCount; e++) {
                        i enemy = MingEmperor.bl[e];
                        // Types 4, 5 and 9 use the box test i.a and call int__4 only when case__2
                        // returns true.
                        if (enemy.aB != 4 && enemy.aV < player.aR && (enemy.l <= 0 || enemy.l > 1000) && i.a(boxX, boxY, halfWidth, halfHeight, enemy)) {
                            states[index] = 0;
                            finished[index] = true;
                            if (enemy.case__2(damage[index])) {
                                enemy.int__4(direction);
                            }
                            return;
                        }
                    }
                } else if (MingEmperor.dI > 0 && type != 10 && type != 0) {
                    // While MingEmperor.dI is positive, types other than 0 and 10 skip the player
                    // hit test, and types 1 and 3 can be turned back instead. The box must lie
                    // within a window around player.j and the y from i.for__4. Each velocity
                    // component heading into the player is flipped along with its step, so the
                    // rest of this walk also goes the other way.
                    if ((type == 1 || type == 3) && !deflected[index] && boxX < player.j + 851968 && boxX + halfWidth >= player.j - 851968) {
                        int playerY = i.for__4(MingEmperor.aI);
                        if (boxY < playerY + 1114112 && boxY + halfHeight >= playerY - 1114112) {
                            deflected[index] = true;
                            int centerX = boxX + (halfWidth >> 1);
                            int centerY = boxY + (halfHeight >> 1);
                            if (centerX < player.j && stepX > 0 || centerX >= player.aS && stepX < 0) {
                                velX[index] = -velX[index];
                                stepX = -stepX;
                            }
                            if (centerY < playerY && stepY > 0 || centerY >= playerY && stepY < 0) {
                                velY[index] = -velY[index];
                                stepY = -stepY;
                            }
                            // Each deflection lowers MingEmperor.C, and dI drops to 0 once C runs
                            // out.
                            MingEmperor.C--;
                            if (MingEmperor.C <= 0) {
                                MingEmperor.dI = 0;
                            }
                        }
                    }
                } else if (playerHittable && i.a(boxX, boxY, halfWidth, halfHeight, player)) {
                    // A unit that hits the player is not ended and keeps moving.
                    playerHittable = false;
                    if (player.case__2(damage[index])) {
                        player.int__4(direction);
                    }
                }
            }
            // The box moves after the checks, so the end of the last sub-step is first tested on
            // the next move.
            boxX += stepX;
            boxY += stepY;
        }
        // setPosition also refreshes coarseX and coarseY.
        setPosition(boxX + (halfWidth >> 1), boxY + (halfHeight >> 1), index);
    }

    /**
     * The left and top limits are fixed. The right and bottom limits are ci or cb times d9 in
     * 16.16, plus two more d9.
     */
    private static boolean isOutOfBounds(int index) {
        int x = posX[index];
        int y = posY[index];
        return x < -2228224 || y < -2228224 || x > MingEmperor.ci * (MingEmperor.d9 << 16) + (MingEmperor.d9 << 17)
                || y > MingEmperor.cb * (MingEmperor.d9 << 16) + (MingEmperor.d9 << 17);
    }

    /**
     * The target is in coarse units and is compared against coarseX and coarseY.
     */
    public static void aimAt(int targetX, int targetY, int rate, int index) {
        int dx = targetX - coarseX[index];
        int dy = targetY - coarseY[index];
        int distance = MingEmperor.else__3(dx, dy);
        int vx;
        int vy;
        // For type 0, the velocity becomes the direction scaled to 16.16 and range becomes rate
        // times distance plus 400; for example, a rate of 10 and a distance of 50 give a range of
        // 900. For other types, the velocity is the offset times rate << 7, over the distance.
        if (types[index] == 0) {
            vx = dx << 16;
            vy = dy << 16;
            baseX[index] = posX[index];
            baseY[index] = posY[index];
            range[index] = rate;
            if (distance != 0) {
                range[index] *= distance;
            }
            range[index] += 400;
            arcHeight[index] = distance;
        } else {
            int scaled = rate << 7;
            vx = dx * scaled;
            vy = dy * scaled;
        }
        // A zero distance skips both the division and the range multiply, leaving vx and vy
        // undivided.
        if (distance != 0) {
            vx /= distance;
            vy /= distance;
        }
        // Restarts the flight: progress is 0, the unit is not yet deflected, and its state is 1.
        deflected[index] = false;
        progress[index] = 0;
        velX[index] = vx;
        velY[index] = vy;
        states[index] = 1;
        finished[index] = false;
    }

    /**
     * The angle is in degrees and goes through cos and sin; speed scales the table values, and the
     * result is divided by 32. baseX, range and timer are left unchanged.
     */
    public static void launch(int angle, int speed, int index) {
        deflected[index] = false;
        progress[index] = 0;
        velX[index] = cos(angle) * speed >> 5;
        velY[index] = sin(angle) * speed >> 5;
        states[index] = 1;
        finished[index] = false;
    }
}
