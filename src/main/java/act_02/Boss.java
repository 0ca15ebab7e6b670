/*
 * Runs one scripted opponent in one of three modes chosen at construction: an ordinary enemy (mode
 * 1), a boss (mode 2) or a hand-triangle (mode 3). The constructor loads position, health and
 * script choice from GameLoader tables. onTrigger then reads script entries into scratch and turns
 * most of them into states through setMode, which sets velX2 and velY2 and picks the animation
 * frames. Each update first handles the end of an animation and deals contact damage, then runs
 * checkHits, applyPhysics, update2 and runScript. Movement works on prevX and prevY and is
 * committed at the end of applyPhysics. checkCondition reports when an op is done, startAction
 * jumps to another script, and takeDamage lowers hitHeight and can end the stage.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Inherited Character fields take on their own meanings here: hitOffset selects the script,
 * hitHeight holds health, scratch holds the current script entry, and bit 0 of flags is the
 * facing, where 1 means facing toward larger x.
 */
public final class Boss extends Character {

    /**
     * Set when boss script 2 runs out. While it is set, runScript moves the boss to script 3 as
     * soon as its hit box stops touching the player. Touching the player again clears it.
     */
    private boolean hitPending = false;
    /**
     * Counts completed shooting loops for boss extraFlags 4 and 5. The post-increment test fires
     * when the old value is 11, so from 0 a shot comes on every twelfth loop.
     */
    private byte shotTimer;
    /**
     * Row of hitBoxes used by getHitBox. Row 3 is null, so a boss with that index has no hit box
     * and the contact tests in runScript are skipped.
     */
    private byte hitBoxIndex;
    /**
     * Boss phase. It selects the phaseScripts row and decides which state follows the end of
     * animIndex 10.
     */
    private byte phase = 0;
    private byte formIndex = 0;
    /**
     * enemyTable row of a mode 1 enemy. It indexes actionFrameSets, picks the next script in op
     * 59, and rows 4 and 5 change the win rule in takeDamage.
     */
    private byte stage;
    private byte variant = -1;
    /**
     * Speed factor for aimed moves. It is multiplied by a sinTable entry and shifted right by 6,
     * so the result is the table value times the speed divided by 64.
     */
    private short moveSpeed;
    /**
     * Loaded by script op 7 from scratch[1]. setMode(7) turns it into the facing-signed velX2 and
     * then zeroes it.
     */
    private short delayTicks;
    /**
     * Loaded by op 7 from scratch[2]. setMode(7) copies it into velY2 and then zeroes it, so each
     * op 7 entry gives exactly one launch.
     */
    private short extraDelay;
    /**
     * posX before this update's movement, saved by checkHits. checkCondition compares it with the
     * new posX to notice that a walk or charge has crossed its target x.
     */
    private int lastX;
    /**
     * Goal x for state 2. A mode 1 enemy sets it 20 pixels from its start toward the player, while
     * a boss sets it to its own start x.
     */
    private int targetX;
    /**
     * Position saved at tick 10 of op 54 and restored at tick 144, so the enemy returns where it
     * vanished.
     */
    private int savedX;
    private int savedY;
    /**
     * In boss op 8 it serves as the dash speed, 7 plus moveSpeed, and is then reset to 7.
     */
    private int attackTimer;
    /**
     * Direction index into sinTable, whose period is 40 steps as the % 40 shows. Adding 10 shifts
     * a quarter period, which gives the second axis component.
     */
    private int aimAngle;
    private int velX2; // current horizontal speed
    /**
     * Vertical speed, positive downward: falls start at 1 and gravity in applyPhysics adds to it.
     */
    private int velY2;
    /**
     * Holds the bullets spawned by op 58 so that their acceleration can be changed 13 ticks later.
     * It is cleared at each new volley.
     */
    private Vector child = new Vector(); // enemy's child obj
    /**
     * Entries of boss script 3, from bossPatrols for this boss's row. onTrigger reads from here
     * instead of phaseScripts whenever hitOffset is 3.
     */
    private short[][] patrolFrames = null;
    /**
     * Frames of the current action's animation, from characterAnimations.
     */
    private byte[] frameSpecs;
    /**
     * Eight x,y pairs for op 57. The index is twice a randomInt(8) draw. The pairs at indexes 10
     * and 12 hold -1 and are never used as coordinates, because those draws place the enemy beside
     * the player instead.
     */
    private static short[] spawnPoints = {
        32, 128, 176, 128, 48, 160, 144, 160, 32, 80, -1, -1, -1, -1, 112, 96
    };
    /**
     * When true, the next mode 1 update spawns a ShotSprite effect at the body's position and
     * clears the flag.
     */
    boolean flashPending = false;

    // [slot] (frame to fire, speed)
    private static byte[][] fireSlots;

    // [slot] (offsetX, offsetY)
    private static byte[][] slotOffsets;

    // [hit box index] (offsetX, offsetY, w, h, ...)
    private static short[][] hitBoxes;

    /**
     * One row per enemyTable entry. Its values are matched against hitOffset, and value 1 is the
     * action started.
     */
    private static byte[][] stageActions;
    /**
     * First fire slot of op 53 that has not yet fired. Each tick's loop starts here, and it is
     * reset to 0 when the op ends.
     */
    private int slotIndex = 0;
    /**
     * Speed of the aimed bullet from the slot that fired last, taken from fireSlots[slot][1].
     */
    private int slotY;
    /**
     * Player position captured at one moment, so that a later move or dash heads for where the
     * player was, not where the player is now.
     */
    private int lockX;
    private int lockY;

    /**
     * Each row gives two x offsets from cameraX and two y offsets that applyState subtracts from
     * posY - 320, so both bullets start above the enemy.
     */
    private static short[][] burstOffsets;

    static {
        short[] stats = {24, 147, 85, 45, 114, 30, 90, 110, 140, 160};
        byte[][] arcs = {{38, 40, 2, 4, 6, 8, 10}, {28, 26, 24, 22, 20, 18, 16}};
        byte[] delays = {20, 20, 20, 20, 20, 20, 20};
        // Five slots. Op 53 fires slot s when frameCounter2 equals fireSlots[s][0], at speed
        // fireSlots[s][1]. With frameLimit 70 all five fire at ticks 20 to 60.
        fireSlots = new byte[][]{{20, 10}, {30, 10}, {40, 10}, {50, 10}, {60, 10}};
        // Each slot's spawn point relative to posX and posY. There is one row per fireSlots row,
        // and op 53 loops over this array's length.
        slotOffsets = new byte[][]{{-29, -45}, {-17, -59}, {2, -70}, {25, -59}, {35, -45}};
        // getHitBox reads the first four values of a row: x offset, y offset, width and height.
        hitBoxes = new short[][]{{15, -40, 30, 54, 20}, {15, -43, 65, 54, 30}, {15, -43, 100, 32, 30}, null,
                {0, -100, 150, 150, 50}, {15, -76, 80, 140, 50}, {-30, -20, 60, 150, 50}};
        // Read by onTrigger in mode 1. Index p must line up with enemyTable row p.
        stageActions = new byte[][]{{1, 0}, {3, 2}, {1, 5}, {1, 14}, {1, 5}, {7, 6}};
        byte[] marks = {-1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0, -1, -1};
        burstOffsets = new short[][]{{70, 100, 0, 80}, {90, 110, 0, 90}, {120, 80, 0, 70}, {110, 60, 0, 80}};
    }

    /**
     * bossID picks the mode: 1 reads enemyTable, 2 bossTable and 3 handTable, each row indexed
     * by row. Any other id leaves data null, so reading data[0] throws and the outer catch leaves
     * active unset.
     */
    public Boss(int bossID, int row) {
        // Any exception leaves the object half set up; it is only printed.
        try {
            short[] data = null;
            switch (bossID) {

            case 1: // normal enemy
                mode = 1;
                data = GameLoader.enemyTable[row];
                // Index into demoScripts, that is, the enemy's first script.
                hitOffset = data[2];
                hitHeight = data[3];
                // The enemy starts facing opposite to the player: a player facing bit of 0 gives
                // 1, and any other flags value gives 0.
                flags = (game.player.flags == 0) ? (byte) 1 : (byte) 0;
                spriteSet = (byte) data[5];
                stage = (byte) row;
                break;

            case 2: { // boss
                // Progress marker, printed if reading the boss row fails.
                int aa60 = 0;
                try {
                    aa60 = 1;
                    mode = 2;
                    data = GameLoader.bossTable[row];
                    aa60 = 1;
                    extraFlags = (byte) data[8];
                    hitHeight = data[2];
                    hitWidth = data[3];
                    aa60 = 2;
                    hitBoxIndex = (byte) data[4];
                    phase = (byte) data[5];
                    aa60 = 3;
                    formIndex = (byte) data[6];
                    aa60 = 5;
                    variant = (byte) GameLoader.formTable[formIndex][0];
                    aa60 = 6;
                    spriteSet = data[7];
                    aa60 = 7;
                    // Loaded before setMode so that onTrigger can read script 3 from it.
                    patrolFrames = GameLoader.bossPatrols[row];

                    // setMode runs while hitOffset is still unset here. hitOffset is then forced
                    // to 3, so every boss begins on its patrol script.
                    setMode((byte) 0);
                    hitOffset = 3;
                } catch (Exception exc2) {
                    System.out.println("ex2 =  " + exc2 + "debug = " + aa60);
                }
                // The shared code after the switch sets active back to true unless it throws
                // first.
                active = false;
                break;
            }

            case 3: // hand-triangle
                mode = 3;
                data = GameLoader.handTable[row];
                hitHeight = data[2];
                hitWidth = data[3];
                spriteSet = data[7];
                flags = (game.player.flags == 0) ? (byte) 1 : (byte) 0;
                hitOffset = 0;
                // Mode 3 reads its first script entry here, and again after the switch, where
                // stateIndex is reset to -1.
                stateIndex = -1;
                setMode((byte) 0);
                onTrigger();
                active = true;
                visible = true;
                break;

            default:
                break;
            }
            // A failed boss lookup is caught inside case 2, so data can still be null here. The
            // outer catch then stops construction.
            posX = data[0];
            posY = data[1];
            stateIndex = -1;
            try {
                onTrigger();
            } catch (Exception excdd) {
                System.out.println("next demo action error = " + excdd);
            }
            active = true;
        } catch (Exception exc) {
            System.out.println("boss init error = " + exc + " type = " + bossID);
        }
    }

    // set boss action
    final void setMode(byte actionState) {
        // Frame set 0 is the fallback for an unknown mode, because breaking out of selectFrames
        // skips the frameSet = actionState assignment.
        byte frameSet = 0;
        selectFrames: {
            switch (mode) {

            case 1: // normal enemy
                // -1 in actionFrameSets means this enemy has no such state, and the call changes
                // nothing.
                if (GameLoader.actionFrameSets[stage][actionState] == -1) {
                    return;
                }
                switch (actionState) {
                case 1:
                    // applyFacing(n) is used throughout to turn a speed into a velocity for the
                    // current facing. State 1 walks at 9 and state 2 at 12.
                    velX2 = applyFacing(9);
                    velY2 = 0;
                    break;
                case 2: {
                    velX2 = applyFacing(12);
                    velY2 = 0;
                    int x = posX;
                    // Example: posX 100 with the player at 150 gives targetX 120. checkCondition
                    // ends op 2 when the distance from prevX to 120 reaches the distance to the
                    // player.
                    targetX = (game.player.posX >= x) ? x + 20 : x - 20;
                    break;
                }
                case 3:
                    velY2 = -4;
                    break;
                case 4: // fall
                    velX2 = applyFacing(0);
                    velY2 = 1;
                    break;
                case 5: case 8: case 13: case 16:
                    velX2 = 0;
                    velY2 = 0;
                    break;
                case 7:
                    velX2 = applyFacing(delayTicks);
                    velY2 = extraDelay;
                    extraDelay = 0;
                    delayTicks = 0;
                    break;
                case 12: // be hit to air
                    velX2 = 0;
                    velY2 = -15;
                    break;
                case 17:
                    break;
                default:
                    velY2 = 0;
                    velX2 = 0;
                    break;
                }
                frameSet = GameLoader.actionFrameSets[stage][actionState];
                break selectFrames;

            case 2: // boss
                switch (actionState) {
                case 0:
                    velX2 = 0;
                    break;
                case 2:
                    velX2 = applyFacing(3);
                    velY2 = 0;
                    targetX = posX;
                    break;
                case 3:
                    // Stages 3 and 25 walk at speed 1; every other stage walks at 2.
                    if (game.stage != 3 && game.stage != 25) {
                        velX2 = applyFacing(2);
                        velY2 = 0;
                        break;
                    }
                    velX2 = applyFacing(1);
                    velY2 = 0;
                    break;
                case 4: // fall
                    velX2 = 0;
                    velY2 = 1;
                    break;
                case 5: // jump
                    // extraFlags 4 jumps straight up at -10 and keeps its current velX2. All
                    // others jump at -20 with horizontal speed 0.
                    switch (extraFlags) {
                    case 4:
                        velY2 = -10;
                        break;
                    default:
                        velX2 = applyFacing(0);
                        velY2 = -20;
                        break;
                    }
                    animIndex = 5;
                    break;
                case 6: // be hurt
                    velX2 = 0;
                    velY2 = 0;
                    break;
                case 7:
                    velX2 = applyFacing(5);
                    velY2 = 0;
                    break;
                case 8: case 11: case 12:
                    break;
                case 10:
                    // When already moving vertically, the hit turns into a drop at the same speed.
                    // Example: velY2 -6 becomes 6 and velX2 0. On the ground it steps 1 toward the
                    // player through faceTarget.
                    if (velY2 != 0) {
                        velX2 = 0;
                        velY2 = Math.abs(velY2); // drop
                        break;
                    }
                    velX2 = faceTarget(1);
                    break;
                case 13:
                    if (velY2 != 0) {
                        velX2 = 0;
                        velY2 = Math.abs(velY2); // drop
                    } else {
                        velX2 = faceTarget(3);
                    }
                    // A nonzero extraCount makes checkHits ignore traps for the boss.
                    extraCount = 1;
                    break;
                default:
                    velY2 = 0;
                    velX2 = 0;
                    break;
                }
                // Each boss kind (extraFlags) has a row in actionTable. -1 means no mapped frame
                // set, and the state number is used as the frame set instead.
                if (GameLoader.actionTable[extraFlags][actionState] != -1) {
                    frameSet = GameLoader.actionTable[extraFlags][actionState];
                    break selectFrames;
                }
                break;

            case 3: // hand-triangle
                switch (actionState) {
                case 0:
                    velX2 = 0;
                    break;
                case 2:
                    // The hand backs away: the negated facing speed moves it against its facing,
                    // while it rises at 4.
                    velX2 = -applyFacing(1);
                    velY2 = -4;
                    animIndex = 2;
                    break;
                default:
                    break;
                }
                break;

            default:
                break selectFrames;
            }
            frameSet = actionState;
        }

        // State 17 behaves as animIndex 1 but keeps its own frame set.
        if (actionState == 17) {
            animIndex = 1;
        } else {
            // The value passed in becomes animIndex, which update, hurtPlayer and the physics code
            // switch on.
            animIndex = actionState;
        }
        // Restarting at frameCounter 0 makes every state change replay its animation from the
        // first frame.
        frameSpecs = GameLoader.characterAnimations[spriteSet][frameSet];
        frameCounter = 0;
        frameIndex = frameSpecs[frameCounter];
    }

    /**
     * Returns |leftRight| when the body is at or right of the player and -|leftRight| otherwise,
     * and turns the body only when it is not already facing the player. Example: flags bit 0 = 0,
     * posX 60, player at 100: setDirection(0, 1) is called and -1 is returned.
     */
    private int faceTarget(int leftRight) {
        int faceX = Math.abs(leftRight);
        if ((byte) (flags & 1) == 0) {
            if (posX >= game.player.posX) {
                return faceX;
            }
            setDirection((byte) 0, (byte) 1);
            return -faceX;
        }
        if (posX >= game.player.posX) {
            setDirection((byte) 0, (byte) 0);
            return faceX;
        }
        return -faceX;
    }

    /**
     * Runs the current script op each tick. scratch[0] is the op, frameCounter2 is the tick within
     * the op (set to 1 by onTrigger) and frameLimit is its end. Timed ops call onTrigger
     * themselves once frameCounter2 passes frameLimit.
     */
    private void runScript() {

        switch (mode) {

        case 1:
            try {
                switch (scratch[0]) {
                case 50: // aim and fire
                    // The game stage picks the bullet pattern. Other stages fire nothing but still
                    // advance the script.
                    switch (game.stage) {
                    case 5:
                        fireBullets(1, scratch[1]);
                        break;
                    case 11:
                        fireBullets(2, scratch[1]);
                        break;
                    case 16:
                        fireBullets(4, scratch[1]);
                        break;
                    case 20:
                        fireBullets(3, scratch[1]);
                        break;
                    default:
                        break;
                    }
                    onTrigger();
                    break;

                case 51: // face player
                    if (game.player.posX > posX) { setFacing((byte) 0, (byte) 1); }
                    else { setFacing((byte) 0, (byte) 0); }
                    onTrigger();
                    break;

                case 53: {
                    // angleIndex gives the sinTable index pointing from the enemy to the player.
                    int angle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                    int debug = 0;
                    try {
                        debug = 1;
                        // From slotIndex on, the slot whose fire tick has come fires an aimed
                        // bullet 30 pixels below its offset. Each other pending slot gets a speed
                        // 0 bullet at its offset every tick. Each spawn is preceded by clearing
                        // that slot's entry in enemyBullets.
                        for (int slot = slotIndex; slot < slotOffsets.length; slot++) {
                            if (frameCounter2 == fireSlots[slot][0]) {
                                slotIndex = slot + 1;
                                slotY = fireSlots[slot][1];
                                game.enemyBullets[slot].active = false;
                                EnemySprite.spawn(angle, slotY, 2, posX + slotOffsets[slot][0], posY + slotOffsets[slot][1] + 30, 1, 3, game.enemyBullets);
                            } else {
                                game.enemyBullets[slot].active = false;
                                EnemySprite.spawn(30, 0, 2, posX + slotOffsets[slot][0], posY + slotOffsets[slot][1], 1, 3, game.enemyBullets);
                            }
                        }
                    } catch (Exception exc1) {
                        System.out.println("ex1 =  " + exc1 + " debug = " + debug);
                    }

                    // frameLimit is 70 for this op, so the volley ends after tick 70 and slotIndex
                    // is reset for the next run.
                    if (frameCounter2 > frameLimit) {
                        slotIndex = 0;
                        onTrigger();
                    }
                    break;
                }

                case 54:
                    // Timeline over 150 ticks: vanish at 10, reappear beside the player at 70,
                    // attack at 84, vanish again at 104, and reappear at the saved spot at 144.
                    switch (frameCounter2) {
                    case 10:
                        savedX = posX;
                        savedY = posY;
                        setMode((byte) 11);
                        break;
                    case 70:
                        switch (game.stage) {
                        case 3: case 11:
                            // Stages 3 and 11: a player facing bit of 1 puts the enemy 30 pixels
                            // left of the player, facing right; otherwise 30 to the right, facing
                            // left. Stage 7 mirrors this. In every case the enemy faces the
                            // player.
                            if ((byte) (game.player.flags & 1) == 1) {
                                posX = game.player.posX - 30;
                                setFacing((byte) 0, (byte) 1);
                            } else {
                                posX = game.player.posX + 30;
                                setFacing((byte) 0, (byte) 0);
                            }
                            break;
                        case 7:
                            if ((byte) (game.player.flags & 1) == 1) {
                                posX = game.player.posX + 30;
                                setFacing((byte) 0, (byte) 0);
                            } else {
                                posX = game.player.posX - 30;
                                setFacing((byte) 0, (byte) 1);
                            }
                            break;
                        default:
                            break;
                        }
                        // The enemy takes the player's y as well, so the attack at tick 84 lines
                        // up with the player.
                        posY = game.player.posY;
                        setMode((byte) 12);
                        break;
                    case 84:
                        switch (game.stage) {
                        case 3: case 11: setMode((byte) 9); break;
                        case 7: setMode((byte) 8); break;
                        default: break;
                        }
                        break;
                    case 94:
                        if (game.stage == 7) { onTrigger(); }
                        break;
                    case 104:
                        setMode((byte) 11);
                        break;
                    case 144:
                        posX = savedX;
                        posY = savedY;
                        setMode((byte) 12);
                        break;
                    default:
                        break;
                    }
                    if (frameCounter2 > frameLimit) { onTrigger(); }
                    break;

                case 55: { // fire at the player
                    int angle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                    // A bullet aimed at the player is spawned on every tick of this op, until
                    // frameLimit (scratch[1]) is passed.
                    EnemySprite.spawn(angle, 10, 2, posX + applyFacing(13), posY - 35, 1, 2, game.enemyBullets);
                    if (frameCounter2 > frameLimit) { onTrigger(); }
                    break;
                }

                case 56:
                    switch (frameCounter2) {
                    case 10: setMode((byte) 11); break;
                    // Tick 10 hides the enemy with state 11, and tick 20 shows it again with state
                    // 12 at the fixed point (240, 256).
                    case 20: posX = 240; posY = 256; setMode((byte) 12); break;
                    default: break;
                    }
                    if (frameCounter2 > frameLimit) { onTrigger(); }
                    break;

                case 57: // reappear at a random spot
                    switch (frameCounter2) {
                    case 2:
                        setMode((byte) 11);
                        break;
                    default:
                        break;
                    }
                    if (frameCounter2 > frameLimit) {
                        setMode((byte) 12);
                        // Example: a draw of 3 gives index 6, so the enemy appears at (144, 160)
                        // and the script advances. A draw of 0 or 4 also idles it and starts
                        // script 5. A draw of 5 or 6 places it 30 pixels right of the player and
                        // starts script 13.
                        int spot = GameLoader.randomInt(8) << 1;
                        if (spot != 10 && spot != 12) {
                            posX = spawnPoints[spot];
                            posY = spawnPoints[spot + 1];
                            if (spot != 0 && spot != 8) {
                                onTrigger();
                                break;
                            }
                            setMode((byte) 0);
                            startAction(5);
                            break;
                        }
                        posX = game.player.posX + 30;
                        posY = game.player.posY;
                        startAction(13);
                    }
                    break;

                case 58:
                    switch (frameCounter2) {
                    case 2:
                        child.removeAllElements();
                        // The volley starts at a random x within 240 pixels right of cameraX. Six
                        // bullets follow at 30-pixel steps, even ones at y 208 and odd ones at y
                        // 0.
                        int xx = GameLoader.randomInt(240) + game.cameraX;
                        for (int num = 0; num < 6; num++) {
                            EnemySprite shot;
                            if (num % 2 == 0) {
                                shot = EnemySprite.spawn(10, 0, 1, xx + num * 30, 208, 1, 0, game.enemyBullets);
                            } else {
                                shot = EnemySprite.spawn(30, 0, 2, xx + num * 30, 0, 1, 0, game.enemyBullets);
                            }
                            // A spawn can return null; only bullets actually spawned are kept in
                            // child.
                            if (shot != null) {
                                child.addElement(shot);
                            }
                        }
                        break;
                    case 15:
                        for (int v = 0; v < child.size(); v++) {
                            ((EnemySprite) child.elementAt(v)).acceleration = 20;
                        }
                        break;
                    default:
                        break;
                    }
                    if (frameCounter2 > frameLimit) { onTrigger(); }
                    break;

                case 59:
                    // At tick 3, enemyTable rows 1, 3 and 4 jump to scripts 3, 11 and 9. Other
                    // rows stay on this op until something else moves them on.
                    switch (stage) {
                    case 1: if (frameCounter2 == 3) { startAction(3); } break;
                    case 3: if (frameCounter2 == 3) { startAction(11); } break;
                    case 4: if (frameCounter2 == 3) { startAction(9); } break;
                    default: break;
                    }
                    break;

                case 60:
                    switch (frameCounter2) {
                    case 5:
                        // Tick 5 captures the player's position and turns toward it. Tick 8 jumps
                        // to 10 pixels left of it. Example: lockX 100 puts posX at 90.
                        lockX = game.player.posX;
                        lockY = game.player.posY;
                        if (posX < lockX) { setFacing((byte) 0, (byte) 1); }
                        else { setFacing((byte) 0, (byte) 0); }
                        break;
                    case 8:
                        posX = lockX - 10;
                        posY = lockY;
                        break;
                    default:
                        break;
                    }

                    // While facing right, the enemy is snapped onto lockX and set idle once posX
                    // reaches it. Facing left mirrors this with posX <= lockX.
                    if ((byte) (flags & 1) == 1) { // move to the locked position
                        if (posX >= lockX) {
                            posX = lockX;
                            setMode((byte) 0);
                        }
                    } else {
                        if ((byte) (flags & 1) == 0) {
                            if (posX <= lockX) {
                                posX = lockX;
                                setMode((byte) 0);
                            }
                        }
                    }
                    if (frameCounter2 > frameLimit) { onTrigger(); }
                    break;

                case 62:
                    startAction(13);
                    break;

                default:
                    break;
                }
            } catch (Exception exc) {
                System.out.println("boss1 error ex = " + exc + " demoInfo[0] = " + scratch[0]);
            }
            break;

        case 2:
            // Boss op 200 turns toward the player and moves on at once.
            switch (scratch[0]) { // face player
            case 200:
                if (game.player.posX > posX) { setFacing((byte) 0, (byte) 1); }
                else { setFacing((byte) 0, (byte) 0); }
                onTrigger();
                break;
            default:
                break;
            }

            switch (hitOffset) {
            case 2:
                switch (scratch[0]) {
                case 8:
                    // Dash in script 2: tick 5 locks the target and sets attackTimer 7 and
                    // moveSpeed 6. Tick 10 launches at speed 13 toward the locked point, each
                    // component 13 times the sinTable value divided by 64. Tick 14 adds a facing
                    // push of 3 and 4 more upward speed.
                    switch (frameCounter2) {
                    case 5:
                        lockX = game.player.posX;
                        lockY = game.player.posY;
                        attackTimer = 7;
                        moveSpeed = 6;
                        break;
                    case 10: {
                        attackTimer += moveSpeed;
                        int s = GameLoader.angleIndex(lockX - posX, lockY - posY);
                        velX2 = (attackTimer * GameLoader.sinTable[s]) >> 6;
                        velY2 = (attackTimer * GameLoader.sinTable[(s + 10) % 40]) >> 6;
                        attackTimer = 7;
                        break;
                    }
                    case 14:
                        velX2 += applyFacing(3);
                        velY2 -= 4;
                        break;
                    default:
                        break;
                    }
                    if (frameCounter2 > frameLimit) { onTrigger(); }
                    break;
                case 12:
                    switch (frameCounter2) {
                    // At tick 5 of op 12 the boss gains 7 pixels of upward speed.
                    case 5: velY2 -= 7; break;
                    default: break;
                    }
                    if (frameCounter2 > frameLimit) { onTrigger(); }
                    break;
                default:
                    break;
                }
                // The switch to script 3 happens only after script 2 has run out (hitPending) and
                // the boss no longer touches the player's border.
                if (getHitBox() != null && hitPending && !GameSprite.intersects(getHitBox(), game.player.getBorder(true))) {
                    startAction(3);
                }
                break;

            case 3:
                // While patrolling (script 3), touching the player sends the boss back to script
                // 2.
                if (getHitBox() != null && GameSprite.intersects(getHitBox(), game.player.getBorder(true))) {
                    hitPending = false;
                    startAction(2);
                }
                break;

            default:
                break;
            }
            break;

        case 3:
            // The hand only turns to face the player each tick; its moves come from onTrigger and
            // update.
            if (game.player.posX > posX) {
                setFacing((byte) 0, (byte) 1);
                return;
            }
            setFacing((byte) 0, (byte) 0);
            break;

        default:
            break;
        }
    }

    /**
     * One tick of this body. Each mode first handles its own animation end, then the shared
     * collision, physics and script steps run. Exceptions are printed with the s4 progress marker
     * and end the tick.
     */
    final void update() {

        int s4 = 0;
        try {

            if (!alive) { return; }
            // Index of the last frame. frameCounter past this value means the animation has played
            // through.
            int s10 = frameSpecs.length - 1;
            switch (mode) {

            case 1: // update normal enemy
                s4 = 1;

                if (frameCounter > s10) {
                    frameCounter = 0;
                    // Follow-ups when an animation ends: the end of state 4 idles and advances the
                    // script; 6, 8 and 9 return to idle; 7 and 12 go to the fall state; 11 hides
                    // the body.
                    switch (animIndex) {
                    case 4:
                        setMode((byte) 0);
                        onTrigger();
                        break;
                    case 6: case 8: case 9:
                        setMode((byte) 0);
                        break;
                    case 7: case 12:
                        setMode((byte) 4);
                        break;
                    case 11:
                        visible = false;
                        break;
                    case 15:
                        attackTimer = 6;
                        break;
                    default:
                        break;
                    }
                }

                Boss obj = this;
                if (flashPending) {
                    ShotSprite.spawn(obj.posX, obj.posY, 1, 13, 0);
                    obj.flashPending = false;
                }

                // blink while invulnerable
                if (obj.extraCount != 0) {
                    obj.extraCount++;
                    obj.visible = (obj.extraCount % 2 == 0) ? true : false;
                    if (obj.extraCount >= 30) {
                        obj.extraCount = 0;
                        obj.visible = true;
                    }
                }

                // Read after any setMode above, so a state change already shows its first frame on
                // this tick.
                frameIndex = frameSpecs[frameCounter];
                // animIndex 14 homes at speed 8 toward a point 30 pixels below the player. It moves
                // posX and posY directly, on top of normal physics.
                if (animIndex == 14) {
                    moveSpeed = 8;
                    aimAngle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY + 30 - posY);
                    velX2 = (moveSpeed * GameLoader.sinTable[aimAngle]) >> 6;
                    velY2 = (moveSpeed * GameLoader.sinTable[(aimAngle + 10) % 40]) >> 6;
                    // The homing step is added to the position directly here, and applyPhysics
                    // moves the body again from the same velocities.
                    posX += velX2;
                    posY += velY2;
                }
                if (animIndex == 6) {
                    int s12 = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                    // The shot fires on the single tick when frameIndex is 4 and frameCounter is
                    // 5, so each play of the animation fires at most once.
                    if (frameIndex == 4 && frameCounter == 5) {
                        EnemySprite.spawn(s12, 6, 10, posX + applyFacing(20), posY - 5, 3, 0, game.enemyBullets);
                    }
                }
                break;

            case 2: // update boss
                try {
                    s4 = 2;

                    if (frameCounter > s10) { // animation finished
                        frameCounter = 0;
                        switch (animIndex) {
                        // The end of a boss jump animation switches to falling. The end of the
                        // defeat animation (11) removes the boss.
                        case 5:
                            setMode((byte) 4);
                            break;
                        case 11:
                            alive = false;
                            active = false;
                            break;
                        default:
                            break;
                        }
                        s4 = 3;
                        // The boss kind (extraFlags) decides what follows the end of the shooting
                        // (1) and hit (10) animations.
                        switch (extraFlags) {
                        case 0:
                            switch (animIndex) {
                            case 1: {
                                int s12 = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                                // Kind 0 fires one aimed bullet at speed 7 at the end of each
                                // shooting animation, then moves to the next op.
                                EnemySprite.spawn(s12, 7, 1, posX + applyFacing(13), posY - 2, 1, 7, game.enemyBullets);
                                shotTimer = 0;
                                onTrigger();
                                break;
                            }
                            case 10:
                                setMode((byte) 0);
                                break;
                            default:
                                break;
                            }
                            break;
                        case 2:
                            switch (animIndex) {
                            case 1: {
                                int s12 = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                                EnemySprite.spawn(s12, 7, 1, posX + applyFacing(13), posY - 16, 1, 3, game.enemyBullets);
                                onTrigger();
                                break;
                            }
                            case 5:
                                setMode((byte) 0);
                                break;
                            case 10:
                                // For kind 2, phase 1 resumes walking (state 3) after a hit,
                                // phases 2 and 3 go idle, and phase 3 also stops vertical motion.
                                switch (phase) {
                                case 1:
                                    setMode((byte) 3);
                                    break;
                                case 2:
                                    setMode((byte) 0);
                                    break;
                                case 3:
                                    setMode((byte) 0);
                                    velY2 = 0;
                                    break;
                                default:
                                    setMode((byte) 0);
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        case 3:
                            // extraFlags 3 hides the boss once prevX is -20 or less.
                            if (prevX <= -20) {
                                alive = false;
                            }
                            switch (animIndex) {
                            case 9:
                                // Kind 3 drops a bullet when animation 9 ends and switches to
                                // script 4.
                                EnemySprite.spawn(30, 10, 5, posX, posY, 1, 5, game.enemyBullets);
                                startAction(4);
                                onTrigger();
                                break;
                            case 10:
                                setMode((byte) 0);
                                break;
                            default:
                                break;
                            }
                            break;
                        case 4:
                            switch (animIndex) {
                            case 1: {
                                int s12 = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                                if (shotTimer++ > 10) {
                                    EnemySprite.spawn(s12, 7, 1, posX + applyFacing(5), posY - 5, 1, 4, game.enemyBullets);
                                    shotTimer = 0;
                                }
                                onTrigger();
                                break;
                            }
                            case 10:
                                // Kinds 4 and 5 resume walking after a hit only in phase 2; phases
                                // 0 and 1 go idle, and other phases stay in state 10.
                                switch (phase) {
                                case 0: case 1: setMode((byte) 0); break;
                                case 2: setMode((byte) 3); break;
                                default: break;
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        case 5:
                            switch (animIndex) {
                            case 1: {
                                int s12 = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                                if (shotTimer++ > 10) {
                                    EnemySprite.spawn(s12, 7, 1, posX + applyFacing(5), posY - 5, 1, 5, game.enemyBullets);
                                    shotTimer = 0;
                                }
                                onTrigger();
                                break;
                            }
                            case 10:
                                switch (phase) {
                                case 0: case 1: setMode((byte) 0); break;
                                case 2: setMode((byte) 3); break;
                                default: break;
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            switch (animIndex) {
                            case 1: case 5:
                                setMode((byte) 0);
                                break;
                            case 10: case 13:
                                // Only kind 1 reaches this inner test; all other kinds keep state
                                // 10 or 13 after the animation ends.
                                switch (extraFlags) {
                                case 1:
                                    if (phase == 0) {
                                        setMode((byte) 3);
                                        break;
                                    }
                                    setMode((byte) 0);
                                    break;
                                default:
                                    break;
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        }
                    }
                    s4 = 4;

                    frameIndex = frameSpecs[frameCounter];
                    s4 = 5;

                    if (extraFlags == 1) {
                        switch (animIndex) {
                        case 6: {
                            s4 = 6;
                            int angle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                            // Kind 1 fires during the hurt animation 6 and also advances its
                            // script at that moment.
                            if (frameIndex == 4 && frameCounter == 5) {
                                EnemySprite.spawn(angle, 6, 10, posX + applyFacing(20), posY - 5, 3, 0, game.enemyBullets);
                                onTrigger();
                            }
                            break;
                        }
                        default:
                            break;
                        }
                    }

                    s4 = 7;

                    hurtPlayer();
                } catch (Exception exc3) {
                    System.out.println("boss2 =-" + exc3 + "debug = " + s4);
                }
                break;

            case 3: // hand-triangle boss
                if (frameCounter > s10) {
                    frameCounter = 0;
                    switch (animIndex) {
                    case 3: {
                        int s12 = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                        EnemySprite.spawn(s12, 15, 1, posX + applyFacing(13), posY - 18, 1, 6, game.enemyBullets);
                        setMode((byte) 2);
                        onTrigger();
                        break;
                    }
                    default:
                        break;
                    }
                }
                // Mode 3 has no separate physics step in this branch for states other than 2; the
                // shared path below moves it.
                frameIndex = frameSpecs[frameCounter];

                switch (animIndex) {
                // In state 2 the hand also runs applyPhysics here, so with the shared call below
                // it moves twice per update.
                case 2: applyPhysics(); break;
                case 3: hurtPlayer(); break;
                default: break;
                }
                break;
            default:
                break;
            }

            s4 = 5;

            // This runs for every mode after the per-mode step, so in mode 2 contact with the
            // player is checked twice per update. In mode 3 it is checked a third time while
            // animIndex is 3.
            hurtPlayer();
            s4 = 6;
            // checkHits must run before applyPhysics because it sets prevX, prevY and lastX, which
            // movement then resolves and commits. runScript runs last, so it sees the committed
            // position.
            if (mode != 2) {
                s4 = 7;

                checkHits();
                applyPhysics();
                update2();
                runScript();

                return;
            }
            // animIndex 11 is set by takeDamage once health runs out. From then on the boss no
            // longer collides, moves or runs its script.
            if (animIndex == 11) { return; }
            s4 = 8;

            checkHits();

            s4 = 9;

            applyPhysics();

            s4 = 10;

            update2();

            s4 = 11;

            runScript();

        } catch (Exception exc5) {
            System.out.println("update enemy error = " + exc5 + "  actType =" + mode + "  debug  " + s4);
        }
    }

    private void checkHits() {
        int aa7 = 0;
        try {
            aa7 = 1;
            // prevX and prevY hold the tentative next position. Slopes, tiles and the script
            // adjust it before applyPhysics commits it.
            prevX = posX + velX2;
            prevY = posY + velY2;
            // lastX keeps the position before the move for the crossing test in checkCondition.
            lastX = posX;

            aa7 = 2;
            int[] ni2;
            EnemySprite obj;
            // A player bullet hits only outside states 11 (defeat) and 13, so a body cannot be hit
            // again while in those states.
            if ((obj = (EnemySprite) GameScreen.findCollision(ni2 = getBorder(true), game.playerBullets)) != null && animIndex != 11 && animIndex != 13) {
                if (mode == 2) { // boss
                    takeDamage(game.player.attackPower);
                    ShotSprite.setHero(this);
                    ShotSprite.spawnFollowing(obj.posX, obj.posY, 13, 1, 1, false, true);
                    setMode((byte) 13);
                } else {
                    // Enemies and hands take a quarter of their current health, rounded down.
                    // Example: health 10 loses 2, 2, 1, 1, 1, 1, 1, 1 and dies after eight hits.
                    // takeDamage runs after setMode(17) so that its defeat state replaces the hurt
                    // state.
                    if (mode == 1 || mode == 3) { // normal enemy and hand-triangle
                        setMode((byte) 17);
                        takeDamage(hitHeight / 4);
                    }
                }
            }
            aa7 = 3;
            Boss obj2 = this;
            if (GameLoader.slopes != null) {
                // j walks the slopes list, t ends as the index of the slope the body settles on or
                // -1, and lines holds that slope's surface height.
                int j = 0, t = -1, lines = 0;
                // each entry packs x, y, size and slope direction of a slope platform
                while (j < GameLoader.slopes.length) {
                    // Each slopes entry packs one slope square: bits 21-31 hold x, bits 10-20
                    // hold y, bits 1-9 hold the side length and bit 0 the slope direction.
                    // Example: x 100, y 200, size 32, slope 1 packs as (100 << 21) | (200 << 10) |
                    // (32 << 1) | 1. Masking after the shift keeps x positive even when bit 31 is
                    // set.
                    int px = (GameLoader.slopes[j] >> 21) & 0x7FF;
                    int py = (GameLoader.slopes[j] >> 10) & 0x7FF;
                    int size = (GameLoader.slopes[j] >> 1) & 0x1FF;
                    int slope = GameLoader.slopes[j] & 1;
                    // This is the surface height at prevX, with y growing downward. Slope 0 runs
                    // from py + size at the left edge up to py at the right edge. Slope 1 runs
                    // from py down to py + size. Example with px 100, py 200, size 32 and prevX
                    // 110: slope 0 gives 222, slope 1 gives 210.
                    lines = (slope == 0) ? py + size - (obj2.prevX - px) : py + (obj2.prevX - px);
                    if (obj2.prevX < px || obj2.prevX > px + size || obj2.prevY < py || obj2.prevY > py + size) {
                        // The next position is outside this square. If the body was standing on
                        // this same entry and is not rising, prevY is clamped to the surface's end
                        // height on the side it walked off.
                        if (obj2.velY2 >= 0 && obj2.onSlope && obj2.slopeIndex == j) {
                            if (obj2.prevX > px + size) {
                                if (slope != 1) { obj2.prevY = py; } else { obj2.prevY = py + size; }
                            } else if (obj2.prevX < px) {
                                if (slope == 1) { obj2.prevY = py; } else { obj2.prevY = py + size; }
                            }
                        }
                        j++;
                        continue;
                    }
                    boolean bb = false;
                    // Snap tolerance: a falling body lands within 5 pixels above the surface, a
                    // walking one within 14 (the second test includes the first), and a still one
                    // within 5.
                    if (obj2.velY2 > 0) {
                        if (obj2.prevY >= lines - 5) {
                            bb = true;
                        }
                    } else if (obj2.velX2 != 0) {
                        if (obj2.prevY >= lines - 13) { bb = true; }
                        if (obj2.prevY >= lines - 14) { bb = true; }
                    } else if (obj2.prevY >= lines - 5) {
                        bb = true;
                    }
                    if (bb) {
                        t = j;
                        obj2.slopeIndex = (byte) j;
                        obj2.onSlope = true;
                    }
                    // The scan stops at the first square that contains the next position, whether
                    // or not the body settled on it.
                    break;
                }
                if (t != -1) {
                    // Landing on a slope ends a fall or a charge (states 4 and 7) and returns the
                    // body to idle.
                    if ((obj2.animIndex == 4 || obj2.animIndex == 7) && obj2.velY2 >= 0) { obj2.setMode((byte) 0); }
                    // The body snaps onto the surface only while not rising, and animIndex 7 keeps
                    // its own vertical motion.
                    if (obj2.animIndex != 7 && obj2.velY2 >= 0) { obj2.prevY = lines; }
                } else {
                    obj2.slopeIndex = -1;
                    obj2.onSlope = false;
                }
            }

            aa7 = 4;

            TrapSprite ori;
            if (game.traps != null) {
                // ni2 is the border computed for the bullet test above, reused for traps.
                if ((ori = (TrapSprite) GameScreen.findCollision(ni2, game.traps)) != null) {
                    switch (mode) {
                    case 1:
                        // A mode 1 body already hurt (17) or blinking (extraCount) ignores traps.
                        // Otherwise it takes 1 damage, starts blinking and shows the hurt state,
                        // unless it is in state 1.
                        if (animIndex == 17 || extraCount != 0) { break; }
                        if (animIndex != 1) { setMode((byte) 17); }
                        extraCount = 1;
                        takeDamage(1);
                        break;
                    case 2:
                        if (extraCount == 0) {
                            // A boss takes 10 damage and the trap is switched off, so each trap
                            // hurts a boss at most once.
                            setMode((byte) 10);
                            takeDamage(10);
                            ori.active = false;
                            ori.armed = false;
                        }
                        break;
                    default:
                        break;
                    }
                }
            }

        } catch (Exception astr) {
            System.out.println("checko errorex = " + astr + " debug =  " + aa7);
        }
    }

    // gravity
    private void applyPhysics() {

        // Physics runs only while game.state is 5; otherwise the tentative position is never
        // committed.
        if (game.state != 5) { return; }
        Boss obj = this;
        switch (mode) {
        case 1: // normal enemy
            switch (obj.animIndex) {
            case 4: // fall
                // Fall gravity for enemies is 4 per tick, capped at 16.
                obj.velY2 += 4;
                if (obj.velY2 >= 16) { obj.velY2 = 16; }
                break;
            case 7: case 12:
                // Example for state 12, starting at -15: -11, -7, -3, then 1 at the top, then 3,
                // 5, 7, 9, 11 and 10 from then on.
                if (obj.velY2 < 0) {
                    obj.velY2 += 4;
                    if (obj.velY2 >= 0) { obj.velY2 = 1; }
                } else {
                    obj.velY2 = (obj.velY2 >= 10) ? 10 : obj.velY2 + 2;
                }
                break;
            default:
                break;
            }
            break;
        case 2: // boss
            switch (obj.animIndex) {
            case 4: // fall
                obj.velY2 += 6;
                if (obj.velY2 >= 28) { obj.velY2 = 28; }
                break;
            case 5: // jump
                // A boss jump from -20 rises as -17, -14, -11, -8, -5, -2, then turns to 1 and
                // falls, gaining 6 per tick.
                if (obj.velY2 < 0) {
                    obj.velY2 += 3;
                    if (obj.velY2 >= 0) { obj.velY2 = 1; }
                } else {
                    obj.velY2 = (obj.velY2 >= 28) ? 28 : obj.velY2 + 6;
                }
                break;
            case 10: case 13:
                // While the boss is in a hit state, a set struck flag on the player makes an
                // effect at the boss and is then cleared, so it shows once per strike.
                if (game.player.struck) {
                    ShotSprite.spawn(obj.posX, obj.posY, 1, 13, 0);
                    game.player.struck = false;
                }
                break;
            default:
                break;
            }
            break;
        default:
            break;
        }
        Boss obj2 = this;

        switch (mode) {
        case 1: // normal enemy
            // Falling and state 15 resolve vertical movement first, so the body lands before walls
            // are checked. Other states check walls first.
            switch (obj2.animIndex) {
            case 4: case 15:
                obj2.moveVertical();
                obj2.moveHorizontal();
                break;
            default:
                obj2.moveHorizontal();
                obj2.moveVertical();
                break;
            }
            break;

        case 2: // boss
            switch (obj2.extraFlags) {
            // extraFlags 0 and 5 move only horizontally, and 3 does not move at all; prevY stays
            // as checkHits left it.
            case 0: case 5:
                obj2.moveHorizontal();
                break;
            case 3:
                break;
            default:
                switch (obj2.animIndex) {
                case 2: case 3: case 4: case 5: case 10: case 13:
                    obj2.moveHorizontal();
                    obj2.moveVertical();
                    break;
                default:
                    obj2.moveHorizontal();
                    obj2.moveVertical();
                    break;
                }
                break;
            }
            break;
        case 3: // hand-triangle
            obj2.moveHorizontal();
            obj2.moveVertical();
            break;
        default:
            break;
        }
        // Commit point: everything before this works on prevX and prevY.
        posX = prevX;
        posY = prevY;
    }

    /**
     * A moving body is clamped against walls by tryMove. A still one is pushed out of any wall it
     * overlaps by snapToGround.
     */
    private void moveHorizontal() {
        switch (mode) {
        case 1: case 2: // normal enemy and boss
            if (velX2 != 0) {
                tryMove(0);
                return;
            }
            snapToGround(0);
            break;
        default:
            break;
        }
    }

    // move the x coordinate of the character to prevent it clipping the tile
    final boolean tryMove(int dir) {
        // dir 0 checks horizontal motion and dir 1 vertical motion. It returns true only when a
        // tile stopped the move and prevX or prevY was clamped. Horizontal checks are skipped on
        // slopes.
        if (dir == 0) {
            if (onSlope) { return false; }
            // dxRange is the body's half-width for this state: the box size plus the box offset,
            // read at index animIndex * 2.
            int dxRange = GameLoader.boxSizes[spriteSet][animIndex << 1] + GameLoader.boxOffsets[spriteSet][animIndex << 1];
            if (velX2 > 0) {
                int iiiy = getAnchor(2)[1];
                int iiy = getAnchor(3)[1];
                int jjj = GameScreen.tileToCellLow(prevX + dxRange);
                int jj = GameScreen.tileToCellLow(posX);
                // Below speed 8 only the destination column is tested. Faster moves scan every
                // column from the current one, so a 16-pixel column cannot be jumped over.
                if (velX2 < 8) { jj = jjj; }
                for (int j = jj; j <= jjj; j++) {
                    for (int i = iiiy; i <= iiy; i++) {
                        // A cell for which isSolid returns true stops the move; moving right,
                        // tile -5 stops it too. The edge is then placed dxRange left of that
                        // column. Example: stop column 4 with dxRange 6 gives prevX 58.
                        int k = game.tileAt(j, i);
                        if (Character.isSolid(k) || k == -5) {
                            prevX = (j << 4) - dxRange;
                            return true;
                        }
                    }
                }
            } else if (velX2 < 0) {
                int iiiy = getAnchor(0)[1];
                int iiy = getAnchor(1)[1];
                int jjj = GameScreen.tileToCellLow(prevX - dxRange);
                int jj = GameScreen.tileToCellLow(posX);
                if (velX2 > -8) { jj = jjj; }
                for (int j = jj; j >= jjj; j--) {
                    for (int i = iiiy; i <= iiy; i++) {
                        int k = game.tileAt(j, i);
                        if (Character.isSolid(k)) {
                            // Moving left, the body stops against the right edge of the solid
                            // column. Example: column 4 with dxRange 6 gives (5 << 4) + 6 = 86.
                            prevX = (j + 1 << 4) + dxRange;
                            return true;
                        }
                    }
                }
            }
        } else if (dir == 1) {
            if (velY2 >= 0) { // going down
                int[] anchor = getAnchor(5);
                int iiiy;
                int iiy = iiiy = anchor[1];
                // Fast falls scan extra rows: from speed 16 the row above the foot anchor, from 22
                // the row below as well, so a 28-pixel step cannot skip a floor row. Landing puts
                // the feet on the row's top edge, e.g. row 12 gives prevY 192.
                if (velY2 >= 16) { iiy = anchor[1] - 1; }
                if (velY2 >= 22) { iiiy = anchor[1] + 1; }
                // Only the column under the foot anchor (anchor 5) is tested.
                int jj = anchor[0];
                for (int i = iiy; i <= iiiy; i++) {
                    int k = game.tileAt(jj, i);
                    if (Character.isFootingValid(k, velY2)) {
                        prevY = i << 4;
                        return true;
                    }
                }
            } else { // going up
                // Rising scans from the row below the head anchor (anchor 6) up to the anchor row.
                int[] anchor = getAnchor(6);
                int iiiiy = anchor[1];
                int iiy = anchor[1] + 1;
                if (velY2 <= 16) { iiy = anchor[1]; }
                int jj = anchor[0];
                for (int i = iiy + 1; i >= iiiiy; i--) {
                    int k = game.tileAt(jj, i);
                    if (Character.isFootingValid(k, velY2)) {
                        // A ceiling hit places the body below that row's bottom edge, offset by
                        // the second boxSizes value for this animIndex.
                        prevY = (i + 1 << 4) + GameLoader.boxSizes[spriteSet][(animIndex << 1) + 1];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void moveVertical() {
        switch (mode) {
        case 1: // normal enemy
            // Ceiling clamps while rising have no state change.
            if (velY2 < 0) { tryMove(1); return; }
            if (velY2 > 0) {
                // Landing from a launch (7 or 12) goes to the fall state, and any other landing
                // goes to idle.
                if (tryMove(1)) {
                    switch (animIndex) {
                    case 7: case 12: setMode((byte) 4); return;
                    default: setMode((byte) 0); return;
                    }
                }
                break;
            }
            // With no vertical speed the body only checks whether it still has footing, and may
            // start falling.
            snapToGround(1);
            return;

        case 2: // boss
            try {
                // A rising boss does no ceiling test; only downward moves and footing are checked.
                if (velY2 > 0) {
                    if (tryMove(1)) {
                        switch (animIndex) {
                        // A landing boss in the fall state goes idle and stops vertically. Landing
                        // in any other state keeps the state.
                        case 4: setMode((byte) 0); velY2 = 0; break; // landed
                        default: break;
                        }
                        break;
                    }
                } else {
                    snapToGround(1);
                }
                return;
            } catch (Exception exc2) {
                break;
            }
        default:
            break;
        }
    }

    // move the character to the edge position of the tile
    private void snapToGround(int dir) {
        switch (mode) {
        case 1: // normal enemy
            if (dir == 0) {
                // The wall test uses the side the body faces: anchors 2 and 3 when facing right, 0
                // and 1 otherwise.
                int dxRange = GameLoader.boxSizes[spriteSet][(animIndex << 1)] + GameLoader.boxOffsets[spriteSet][(animIndex << 1)];
                int[] ni;
                int[] ni1;
                if ((byte) (flags & 1) == 1) {
                    ni = getAnchor(2);
                    ni1 = getAnchor(3);
                } else {
                    ni = getAnchor(0);
                    ni1 = getAnchor(1);
                }
                // Every solid cell in the rows between the two anchors sets prevX, so the last one
                // found wins.
                for (int i = ni[1] + 1; i <= ni1[1]; i++) {
                    int k = game.tileAt(ni[0], i);
                    if (Character.isSolid(k)) {
                        if ((byte) (flags & 1) == 1) {
                            // Example: column 10 with dxRange 8 places the body at 153 when facing
                            // right, or at 160 + 16 + 8 - 2 = 182 when facing left.
                            prevX = (ni[0] << 4) - dxRange + 1;
                        } else {
                            prevX = (ni[0] << 4) + 16 + dxRange - 2;
                        }
                    }
                }
                return;
            }
            if (dir == 1) {
                switch (animIndex) {
                case 0: case 1: case 2: case 4: case 6:
                    // In these states, losing footing while not on a slope (onSlope false) starts a
                    // fall.
                    if (!tryMove(1) && !onSlope) {
                        setMode((byte) 4);
                    }
                    break;
                default:
                    break;
                }
                return;
            }
            break;

        case 2: // boss
            if (dir == 0) {
                int dxRange = GameLoader.boxSizes[spriteSet][(animIndex << 1)] + GameLoader.boxOffsets[spriteSet][(animIndex << 1)];
                int[] ni;
                int[] ni1;
                if ((byte) (flags & 1) == 1) {
                    ni = getAnchor(2);
                    ni1 = getAnchor(3);
                } else {
                    ni = getAnchor(0);
                    ni1 = getAnchor(1);
                }
                for (int i = ni[1] + 1; i <= ni1[1]; i++) {
                    int k = game.tileAt(ni[0], i);
                    if (Character.isSolid(k)) {
                        if ((byte) (flags & 1) == 1) {
                            prevX = (ni[0] << 4) - dxRange + 1;
                        } else {
                            prevX = (ni[0] << 4) + 16 + dxRange - 2;
                        }
                    }
                }
                return;
            }
            if (dir == 1) {
                switch (animIndex) {
                case 0: case 1: case 2: case 3: case 10: case 13:
                    // A boss also keeps its footing while hasTransition() is true, so it does not
                    // start falling then.
                    if (!tryMove(1) && !onSlope && !hasTransition()) {
                        setMode((byte) 4);
                    }
                    break;
                default:
                    break;
                }
            }
            break;

        default:
            break;
        }
    }

    // read the next script action
    final void onTrigger() {
        // Reads the next entry of the current script into scratch and starts it. The op number in
        // scratch[0] chooses either timing setup or a state passed to setMode. The entry is then
        // run each tick by runScript and finished by checkCondition.
        switch (mode) {
        case 1: { // ordinary enemy
            int aa = 0;
            try {
                // stateIndex starts at -1 after startAction, so the first call reads entry 0.
                stateIndex++;

                // Past the end, the script restarts at entry 0, so each script needs at least one
                // entry or this recursion never ends. Then every stageActions row whose
                // enemyTable level matches the current level is checked. If hitOffset appears in
                // that row, the row's second value becomes the new action and replaces the
                // restart. stageActions needs a row for each enemyTable index except the last.
                if (stateIndex >= GameLoader.demoScripts[hitOffset].length) {
                    stateIndex = -1;
                    onTrigger();
                    for (int p = 0; p < GameLoader.enemyTable.length - 1; p++) {
                        if (game.stage == GameLoader.enemyTable[p][4]) {
                            for (int j = 0; j < stageActions[p].length; j++) {
                                if (hitOffset == stageActions[p][j]) {
                                    startAction(stageActions[p][1]);
                                }
                            }
                        }
                    }
                    return;
                }
                aa = 4;
                scratch = GameLoader.demoScripts[hitOffset][stateIndex];

                // A negative op starts nothing and leaves the body in its current state.
                if (scratch[0] < 0) { return; }

                switch (scratch[0]) {
                case 15:
                    // Timed ops start frameCounter2 at 1 and set frameLimit, either fixed per op
                    // or from scratch[1].
                    frameCounter2 = 1;
                    frameLimit = 30;
                    return;
                case 17:
                case 100:
                    aa = 5;
                    frameCounter2 = 1;
                    frameLimit = scratch[1];
                    return;
                case 50:
                case 51:
                    return;
                case 53:
                    frameCounter2 = 1;
                    frameLimit = 70;
                    setMode((byte) 0);
                    return;
                case 54:
                    frameCounter2 = 1;
                    frameLimit = 150;
                    return;
                case 55:
                    frameCounter2 = 1;
                    frameLimit = scratch[1];
                    return;
                case 56:
                    frameCounter2 = 1;
                    frameLimit = 30;
                    return;
                case 57:
                    frameCounter2 = 1;
                    frameLimit = 15;
                    return;
                case 58:
                    frameCounter2 = 1;
                    frameLimit = 50;
                    return;
                case 59:
                    frameCounter2 = 1;
                    frameLimit = 10;
                    return;
                case 60:
                    frameCounter2 = 1;
                    frameLimit = 20;
                    return;
                case 62:
                    frameCounter2 = 1;
                    frameLimit = 10;
                    return;
                case 63:
                    // Op 63 aims at the player's current position, sets the dash values and goes
                    // straight on to the next entry.
                    lockX = game.player.posX;
                    lockY = game.player.posY;
                    aimAngle = GameLoader.angleIndex(lockX - posX, lockY - posY);
                    attackTimer = 6;
                    moveSpeed = 7;
                    onTrigger();
                    return;
                case 101:
                    // Op 101 sets the facing directly from scratch[1] without a state change.
                    setFacing((byte) 0, (byte) scratch[1]);
                    return;
                default:
                    // For the remaining ops, the op number is also the state number. These cases
                    // only prepare the values that setMode and checkCondition read. Example: op 7
                    // stores launch speeds that setMode(7) consumes.
                    switch (scratch[0]) {
                    case 1:
                        if (posX < scratch[1]) { setFacing((byte) 0, (byte) 1); }
                        else { setFacing((byte) 0, (byte) 0); }
                        break;
                    case 4: frameCounter2 = 1; frameLimit = scratch[2]; break;
                    case 5: case 10: aa = 6; frameCounter2 = 1; frameLimit = scratch[1]; break;
                    case 7: delayTicks = scratch[1]; extraDelay = scratch[2]; break;
                    case 14: frameCounter2 = 1; frameLimit = scratch[1]; break;
                    default: break;
                    }
                    aa = 8;
                    setMode((byte) scratch[0]);
                    break;
                }
            } catch (Exception asdfg) {
                System.out.println("boss nextDemoAction = " + asdfg + "aa = " + aa + "dp  = " + hitOffset + "ap = " + stateIndex);
            }
            break;
        }

        case 2: { // boss
            int aa1 = 0;
            try {

                stateIndex++;
                aa1 = 1;

                // && binds tighter than ||. Script 3 is bounded by patrolFrames, and every other
                // script by handScripts[phase][hitOffset].
                if (hitOffset != 3 && stateIndex >= GameLoader.phaseScripts[phase][hitOffset].length || hitOffset == 3 && stateIndex >= patrolFrames.length) {
                    // End of a boss script: 0 goes on to patrol (3), 1 shows the boss and starts
                    // 0, 2 sets hitPending and repeats, 3 goes to 1, and other scripts repeat.
                    switch (hitOffset) {
                    case 0:
                        startAction(3);
                        break;
                    case 1:
                        visible = true;
                        startAction(0);
                        break;
                    case 2:
                        hitPending = true;
                        stateIndex = -1;
                        onTrigger();
                        break;
                    case 3:
                        startAction(1);
                        break;
                    default:
                        stateIndex = -1;
                        onTrigger();
                        break;
                    }
                    return;
                }
                aa1 = 2;

                scratch = (hitOffset == 3) ? patrolFrames[stateIndex] : GameLoader.phaseScripts[phase][hitOffset][stateIndex];

                switch (scratch[0]) {
                // Op 1 does not interrupt animIndex 10, and it checks contact at once.
                case 1:
                    // Op 1 checks contact at once, so a shooting step can hurt the player on the
                    // tick it starts.
                    if (animIndex != 10) { setMode((byte) 1); }
                    hurtPlayer();
                    return;
                case 8: case 12:
                    frameCounter2 = 1;
                    frameLimit = scratch[1];
                    // Ops 8 and 12 are timed moves run by runScript, which advances them after
                    // frameLimit.
                    setMode((byte) scratch[0]);
                    return;
                case 100:
                    frameCounter2 = 1;
                    // Op 100 waits frameLimit ticks without changing state.
                    frameLimit = scratch[1];
                    return;
                case 101:
                    setFacing((byte) 0, (byte) scratch[1]);
                    return;
                case 200:
                    setMode((byte) 0);
                    return;
                default:
                    setMode((byte) scratch[0]);
                    break;
                }

            } catch (Exception exc4) {
                System.out.println("boss2 = " + exc4 + "debug = " + aa1);
            }
            break;
        }

        case 3: // hand-triangle boss action
            stateIndex++;

            // End of a hand script: script 0 goes to 1, script 1 goes to 2, and other scripts
            // repeat from the start.
            if (stateIndex >= GameLoader.handScripts[hitOffset].length) {
                switch (hitOffset) {
                case 0:
                    startAction(1);
                    break;
                case 1:
                    if (stateIndex < GameLoader.handScripts[hitOffset].length) { return; }
                    startAction(2);
                    break;
                default:
                    stateIndex = -1;
                    onTrigger();
                    break;
                }
                return;
            }
            scratch = GameLoader.handScripts[hitOffset][stateIndex];

            switch (scratch[0]) {
            case 60:
                // Multiplication binds tighter than the shift, so this is (13 * sinTable value) >>
                // 6: a launch at speed 13 along the direction saved by op 50.
                velX2 = 13 * GameLoader.sinTable[aimAngle] >> 6;
                velY2 = 13 * GameLoader.sinTable[(aimAngle + 10) % 40] >> 6;
                break;
            case 5:
                moveSpeed = 6;
                // Op 5 aims at the player and moves 6 pixels toward the player at once, besides
                // setting the velocity.
                aimAngle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                velX2 = (moveSpeed * GameLoader.sinTable[aimAngle]) >> 6;
                velY2 = (moveSpeed * GameLoader.sinTable[(aimAngle + 10) % 40]) >> 6;
                posX += velX2;
                posY += velY2;
                break;
            case 4: frameCounter2 = 1; frameLimit = scratch[1]; break; // duration
            case 2: frameCounter2 = 1; frameLimit = scratch[1]; setMode((byte) 2); break; // return
            // Op 100 stops the hand and switches to animIndex 2 without reloading frames, then
            // waits scratch[1] ticks.
            case 100: velX2 = velY2 = 0; animIndex = 2; frameCounter2 = 1; frameLimit = scratch[1]; break; // pause
            case 50: // aim direction
                aimAngle = GameLoader.angleIndex(game.player.posX - posX, game.player.posY - posY);
                // Op 50 only records the aim and reads the next entry in the same call, so it
                // takes no tick of its own.
                onTrigger();
                break;
            default:
                // Negative ops start nothing; any other op is used as a state number.
                if (scratch[0] >= 0) { setMode((byte) scratch[0]); }
                break;
            }
            break;
        default:
            break;
        }
    }

    private void hurtPlayer() {
        int miencuo = 0;
        try {
            miencuo = 1;

            // No damage is dealt while the player's hit blink (animTimer) runs or the player is in
            // animIndex 14.
            if (game.player.animTimer != 0 || game.player.animIndex == 14) { return; }
            // Mode 3 deals no contact damage through this method.
            switch (mode) {
            case 1: // normal enemy
                switch (animIndex) {
                // Walking and attack states hurt through the smaller footprint box. Launches,
                // drops and homing (7, 12 to 15) use the border without the extra flag.
                case 1: case 2: case 6: case 9:
                    game.hitPlayer(getFootprint(), 1);
                    return;
                case 7: case 12: case 13: case 14: case 15:
                    game.hitPlayer(getBorder(false), 1);
                    break;
                default:
                    break;
                }
                break;

            case 2: // boss
                switch (extraFlags) {
                // Boss kind 1 hurts only in states 1 to 5; every other kind hurts on any contact
                // with its border.
                case 1:
                    switch (animIndex) {
                    case 1: case 2:
                        game.hitPlayer(getFootprint(), 1);
                        return;
                    case 3: case 4: case 5:
                        game.hitPlayer(getBorder(true), 1);
                        break;
                    default:
                        break;
                    }
                    break;
                default:
                    game.hitPlayer(getBorder(true), 1);
                    return;
                }
                break;

            default:
                return;
            }

        } catch (Exception ex200) {
            System.out.println("attack error = " + ex200 + "debug = " + miencuo);
        }
    }

    /**
     * Builds the boss hit box as x, y, width and height from its hitBoxes row, or returns null
     * when the row is null.
     */
    private int[] getHitBox() {
        int[] ni = new int[4];
        if (hitBoxes[hitBoxIndex] != null) {
            ni[0] = posX + hitBoxes[hitBoxIndex][0];
            ni[1] = posY + hitBoxes[hitBoxIndex][1];
            ni[2] = hitBoxes[hitBoxIndex][2];
            ni[3] = hitBoxes[hitBoxIndex][3];
            // Facing left mirrors the box around posX. Example: posX 200 with row 0 gives x 215
            // facing right and 200 - 15 - 30 = 155 facing left, both 30 pixels wide.
            if ((byte) (flags & 1) == 0) {
                ni[0] = posX - hitBoxes[hitBoxIndex][0] - ni[2];
            }
            return ni;
        }
        return null;
    }

    final void paint(Graphics g) {
        super.paint(g);
        Character obj = this;
        // On stages 5 and 11 the health bar is drawn as one image per health point, 8 pixels apart
        // from x 85 at y 308. Anchor 20 is Graphics.TOP | Graphics.LEFT.
        if (game.stage == 5 || game.stage == 11) {
            g.setClip(0, 0, 240, 320);
            for (int rr = 0; rr < obj.hitHeight; rr++) {
                g.drawImage(game.spriteImages[18], 85 + (rr << 3), 308, 20);
            }
        }
    }

    /**
     * Returns true when the current script op is done. Ops run by runScript return false here,
     * because runScript advances them itself.
     */
    final boolean checkCondition() {
        switch (mode) {

        case 1: // normal enemy
            switch (scratch[0]) {
            case 1:
                // Op 1 walks to x = scratch[1]. It ends once the body reaches or passes that x in
                // its facing direction, then snaps to it and idles.
                if ((byte) (flags & 1) == 1 && posX >= scratch[1] || (byte) (flags & 1) == 0 && posX <= scratch[1]) {
                    posX = scratch[1];
                    setMode((byte) 0);
                    return true;
                }
                break;
            case 2:
                // The step ends once the distance from prevX to targetX is at least the distance
                // to the player.
                if (Math.abs(prevX - targetX) >= Math.abs(posX - game.player.posX)) {
                    onTrigger();
                    return true;
                }
                break;
            case 3:
                // Op 3 rises until posY reaches scratch[1] and then switches to state 5.
                if (posY <= scratch[1]) {
                    setMode((byte) 5);
                    return true;
                }
                break;
            case 4:
                break;
            case 5: case 10: case 14: case 15: case 17: case 100:
                if (frameCounter2 > frameLimit) { return true; }
                break;
            case 50: case 51: case 53: case 54: case 55: case 56: case 57: case 58:
            case 59: case 60: case 62: case 64:
                return false;
            default:
                // Ops with no own rule finish when their animation reaches its last frame.
                if (frameCounter >= frameSpecs.length - 1) { return true; }
                break;
            }
            // An idle enemy (animIndex 0) is put back into the state its current op asks for,
            // except for ops 100 and 101.
            if (animIndex == 0 && animIndex != scratch[0] && scratch[0] != 100 && scratch[0] != 101) {
                setMode((byte) scratch[0]);
            }
            break;

        case 2: { // boss
            int kk = 0;
            try {
                kk = 1;
                switch (scratch[0]) {
                case 2: // move to the fixed position
                    kk = 4;
                    if (Math.abs(posX - targetX) >= Math.abs(posX - game.player.posX)) { return true; }
                    break;
                case 3: { // walk to the x position
                    kk = 2;
                    short bbb = scratch[1];
                    if (posX == bbb) {
                        setMode((byte) 0);
                        return true;
                    }
                    // The boss turns toward the target x when needed, and velX2 is signed again
                    // for the new facing.
                    if (lastX < bbb && (byte) (flags & 1) != 1) {
                        setFacing((byte) 0, (byte) 1);
                    }
                    if (lastX > bbb && (byte) (flags & 1) != 0) {
                        setFacing((byte) 0, (byte) 0);
                    }
                    velX2 = applyFacing(velX2);
                    if (animIndex == 0) { setMode((byte) 3); }

                    // A negative product means lastX and posX lie on opposite sides of the target.
                    // Example: target 100, lastX 96, posX 103 gives -4 * 3 = -12, so the boss is
                    // snapped to 100.
                    if ((lastX - bbb) * (posX - bbb) < 0) { // passed the target
                        posX = scratch[1];
                        setMode((byte) 0);
                        return true;
                    }
                    break;
                }
                case 5:
                    switch (extraFlags) {
                    case 1: case 4:
                        // Jumps count as done at the last frame only for kinds 1 and 4; for other
                        // kinds this op never finishes here.
                        if (frameCounter >= frameSpecs.length - 1) { return true; }
                        break;
                    default:
                        break;
                    }
                    break;
                case 7: { // charge to the x position
                    kk = 3;
                    short xa = scratch[1];
                    if (posX == xa) {
                        kk = 14;
                        setMode((byte) 0);
                        return true;
                    }
                    if (lastX < xa && (byte) (flags & 1) != 1) {
                        kk = 10;
                        setDirection((byte) 0, (byte) 1);
                    }
                    if (lastX > xa && (byte) (flags & 1) != 0) {
                        kk = 12;
                        setDirection((byte) 0, (byte) 0);
                    }
                    velX2 = applyFacing(velX2);
                    if (animIndex == 0) {
                        kk = 11;
                        setMode((byte) 7);
                    }
                    // Same crossing test as op 3, but the boss moves in the charge state 7.
                    if ((lastX - xa) * (posX - xa) < 0) {
                        kk = 12;
                        posX = scratch[1];
                        setMode((byte) 0);
                        return true;
                    }
                    break;
                }
                case 8: case 12:
                    return false;
                case 100:
                    kk = 5;
                    if (frameCounter2 > frameLimit) { return true; }
                    break;
                case 200:
                    return false;
                default:
                    if (frameCounter >= frameSpecs.length - 1) { return true; }
                    break;
                }
            } catch (Exception chazhao) {
                System.out.println(" finish error = " + chazhao + "aa = " + kk);
            }
            break;
        }

        case 3:
            switch (scratch[0]) {
            case 2: case 100: if (frameCounter2 > frameLimit) { return true; } break;
            case 3: return false;
            default: if (frameCounter >= frameSpecs.length - 1) { return true; } break;
            }
            break;
        default:
            break;
        }
        return false;
    }

    private void fireBullets(int kind, int bulletid) {
        try {
            int playerX = game.player.posX;
            int playerY = game.player.posY;
            int angle = GameLoader.angleIndex(playerX - posX, playerY - posY);
            // An angleIndex result of 40 fires nothing.
            if (angle == 40) { return; }
            switch (kind) {
            case 1:
                EnemySprite.spawn(angle, bulletid, 1, posX + applyFacing(13), posY - 10, 1, 1, game.enemyBullets);
                break;
            case 2:
                EnemySprite.spawn(angle, bulletid, 1, posX + applyFacing(13), posY - 10, 1, 7, game.enemyBullets);
                break;
            case 3:
                EnemySprite.spawn(angle, 7, 1, posX + applyFacing(13), posY - 18, 1, 0, game.enemyBullets);
                break;
            case 4: // spread of three
                EnemySprite.spawn(angle, bulletid, 1, posX + applyFacing(13), posY - 10, 1, 1, game.enemyBullets);
                // The two side shots are two steps off the aim. A side is left out when it would
                // go past index 39 or below 0, rather than wrapping. Example: aim 38 fires only 38
                // and 36.
                if (angle != 38 && angle != 39) {
                    EnemySprite.spawn(angle + 2, bulletid, 1, posX + applyFacing(13), posY - 10, 1, 1, game.enemyBullets);
                }
                if (angle != 1 && angle != 0) {
                    EnemySprite.spawn(angle - 2, bulletid, 1, posX + applyFacing(13), posY - 10, 1, 1, game.enemyBullets);
                }
                break;
            default:
                break;
            }
        } catch (Exception exc200) {
            System.out.println("bullet ex = " + exc200);
        }
    }

    /**
     * Switches to script action from its first entry. A boss is first set idle so that the old
     * state does not carry into the new script.
     */
    private void startAction(int action) {
        switch (mode) {
        case 1: case 3:
            stateIndex = -1;
            hitOffset = (short) action;
            onTrigger();
            break;
        case 2:
            stateIndex = -1;
            hitOffset = (short) action;
            setMode((byte) 0);
            onTrigger();
            break;
        default:
            break;
        }
    }

    // being hit
    final void takeDamage(int injure) {

        int step = 0;
        try {
            step = 1;
            Boss obj = this;
            // hitHeight serves as health, and damage below 1 counts as 1, so a quarter of a
            // health of 3 or less still hurts.
            obj.hitHeight -= (injure > 0) ? injure : 1;
            // The alive check makes defeat run only once: state 11, an explosion, and for mode
            // 1 a kill count.
            if (obj.hitHeight <= 0 && obj.alive) {
                obj.setMode((byte) 11);
                obj.alive = false;
                ShotSprite.spawn(obj.posX, obj.posY - 10, 1, 12, 0);
                if (obj.mode == 1) {
                    obj.alive = false;
                    game.killCount++;
                }
            }
            step = 2;

            // A mode 1 enemy from any enemyTable row except 4 and 5 ends the stage when it dies.
            // Rows 4 and 5 end it only once killCount is at least 2.
            if (mode == 1) {
                if (stage != 4 && stage != 5) {
                    step = 3;
                    if (!alive) {
                        game.bossDefeated = true;
                        step = 8;
                        game.endStage();
                    }
                } else if (!alive && game.killCount >= 2) {
                    game.bossDefeated = true;
                    game.endStage();
                }
            }
            // A hand-triangle ends the stage when it dies; a boss defeat does not end it here.
            if (mode == 3) {
                step = 4;
                if (!alive) {
                    game.bossDefeated = true;
                    game.endStage();
                }
            }
        } catch (Exception exc) {
            System.out.println("beharm =  " + exc + "aa = " + step);
        }
    }

    /**
     * Script-specific reactions to the status value passed in. They take effect only on one exact
     * tick or frame, so each qualifying animation triggers them once.
     */
    final void applyState(int player_status) {
        switch (hitOffset) {
        case 0:
            // During script 0, status 3 or 28 on tick 3 spawns a follow effect 20 pixels above the
            // enemy and starts game effect 4.
            if ((player_status == 3 || player_status == 28) && frameCounter2 == 3) {
                ShotSprite.spawnFollowing(posX, posY - 20, 13, 0, 5, false, false);
                game.startEffect(4, 0, 8, 0);
                return;
            }
            break;
        case 2:
            if ((player_status == 9 || player_status == 24) && frameIndex == 12 && frameCounter == 3) {
                // During script 2, a random burstOffsets row places two bullets above the enemy.
                // Example: row 0 puts them at cameraX + 70 and + 100, at posY - 320 and posY -
                // 400.
                int burst = GameLoader.randomInt(4);
                for (int w = 0; w < 2; w++) {
                    EnemySprite.spawn(30, 10, 1, game.cameraX + burstOffsets[burst][w], posY - 320 - burstOffsets[burst][w + 2], 1, 0, game.enemyBullets);
                }
            }
            break;
        default:
            break;
        }
    }
}
