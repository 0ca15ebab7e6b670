/*
 * Level objects whose kind is the depth taken from the constructor's type: switches (1), area
 * rectangles (2), enemy-table entries (3), buttons (4) and items (5), plus orbs from the
 * one-argument constructor. Each kind reads its position and settings from its GameLoader row.
 * update runs the button press cycle and the switches' timed firing, and flies items and game.orbs
 * toward a point near the screen's top. Firing calls game.activate with the stored target and can
 * open a tip through game.setState.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Trigger extends GameSprite {
    /**
     * Orb n waits 2n counted calls before it starts moving.
     */
    private static byte[] orbDelays = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};

    int delayCounter;
    private byte targetKind;
    private byte targetIndex;
    private byte tipNumber;
    /**
     * For items, phase 1 flies this trigger and phase 2 steers all game.orbs.
     */
    byte phase;
    private byte speed;
    private byte launchDelay;
    /**
     * While it overlaps the button, the pressed animation 3 is held.
     */
    private GameSprite target;

    /**
     * launchDelay becomes 2 * orbIndex. An index outside 0..9 throws, and the exception is caught and
     * printed.
     */
    public Trigger(int orbIndex) {
        try {
            this.animIndex = 1;
            this.spriteSet = 11;
            this.launchDelay = orbDelays[orbIndex];
            this.phase = 0;
        } catch (Exception ex) {
            System.out.println("function eror ex = " + ex);
        }
    }

    /**
     * Types outside 1 to 5 leave data null, so only active is set.
     */
    Trigger(int index, int type) {
        this.depth = (byte) type;
        short[] data = null;

        switch (this.depth) {
            case 1:
                data = GameLoader.switchData[index];

                this.spriteSet = 6;
                this.animIndex = 5;

                this.targetKind = (byte) data[2];
                // -1 is kept as a marker; showTip does nothing for tipNumber -1.
                this.targetIndex = (data[3] == -1 ? -1 : (byte) data[3]);
                this.tipNumber = (data[4] == -1 ? -1 : (byte) data[4]);
                break;
            case 2:
                data = GameLoader.areaData[index];

                this.width = data[2];
                this.height = data[3];
                break;
            case 3:
                data = GameLoader.enemyData[index];
                this.posX = data[0];
                this.posY = data[1];

                this.width = 48;
                this.height = 48;
                this.animIndex = (byte) data[2];
                this.spriteSet = 4;
                break;
            case 4:
                data = GameLoader.buttonData[index];

                this.targetKind = (byte) data[2];
                this.targetIndex = (byte) data[3];
                this.tipNumber = (byte) data[4];
                this.width = 35;
                this.height = 27;

                this.animIndex = 0;
                this.spriteSet = 6;
                break;
            case 5:
                data = GameLoader.itemData[index];
                // Kind 0 is a 25-pixel item in animation 0, and kinds 1 to 3 are 15-pixel items in
                // the same-numbered animation. Other kinds keep the default size.
                switch (data[2]) {
                    case 0:
                        this.width = this.height = 25;
                        this.animIndex = 0;
                        break;
                    case 1:
                        this.width = this.height = 15;
                        this.animIndex = 1;
                        break;
                    case 2:
                        this.width = this.height = 15;
                        this.animIndex = 2;
                        break;
                    case 3:
                        this.width = this.height = 15;
                        this.animIndex = 3;
                }

                this.velX = 3;
                this.velY = 5;

                this.speed = 14;
                this.phase = 0;

                this.spriteSet = 11;
        }

        // Every table row starts with x and y.
        if (data != null) {
            this.posX = data[0];
            this.posY = data[1];
        }

        this.active = true;
    }

    /**
     * Areas use their own width and height. Other kinds use GameSprite's box.
     */
    final int[] getBorder() {
        switch (this.depth) {
            case 2:
                return new int[]{this.posX, this.posY, this.width, this.height};
            default:
                return super.getBorder();
        }
    }

    final void update() {
        int debug = 0;
        try {
            debug = 1;
            if (this.depth == 4) {
                // A Player2 is tested by its box at posX/posY, and other sprites by getBorder().
                if ((this.target != null) && (this.animIndex == 3)) {
                    boolean isPlayer;
                    if ((isPlayer = this.target instanceof Player2) && (!GameSprite.intersects(getBorder(), ((Player2) this.target).getBorder(false)))) {
                        debug = 2;
                        clearTarget();
                    } else if ((!isPlayer) && (!GameSprite.intersects(getBorder(), this.target.getBorder()))) {
                        debug = 3;
                        clearTarget();
                    }
                }

                // Past the last frame, pressing (1) settles into pressed (3) and fires; releasing
                // (2) returns to idle (0). The cycle runs 0, 1 on setTarget, 3 while held, 2 on
                // leaving, and back to 0.
                if (this.frameCounter > GameLoader.spriteAnimations[this.spriteSet][this.animIndex].length - 1) {
                    if (this.animIndex == 1) {
                        setAnimation(3);

                        debug = 4;
                        activateTarget();
                        showTip();
                    } else if (this.animIndex == 2) {
                        setAnimation(0);
                    }
                }
            }
            if (this.depth == 1) {
                // When fired, actionTimer is reset to 0, the player is put in mode 0, and
                // ShotSprite's bar is hidden.
                if (game.actionTimer >= 50) {
                    setAnimation(4);

                    activateTarget();
                    game.player.setMode((byte) 0);

                    game.actionTimer = 0;
                    showTip();
                    ShotSprite.showBar = false;
                }

                // game.timer counts only while the first two tests hold. From 0, the switch turns
                // to 5 on the 12th such call.
                if ((this.animIndex == 4) && (game.stage == 11) && (game.timer++ > 10)) {
                    setAnimation(5);
                    game.timer = 0;
                }
            }
        } catch (Exception ex) {
            System.out.println("button error=  " + ex + " debug = " + debug);
        }

        if (this.depth == 5) {
            if (this.phase == 1) {
                int x = 0;
                int y = 0;
                // The target is relative to the camera: (154, 6) for animation 0 and (154, 4) for
                // animation 1. Other animations aim at world point 0,0.
                switch (this.animIndex) {
                    case 0:
                        x = 154 + game.cameraX;
                        y = 6 + game.cameraY;
                        break;
                    case 1:
                        x = 154 + game.cameraX;
                        y = 4 + game.cameraY;
                }

                int dir = GameLoader.angleIndex(x - this.posX, y - this.posY);

                // Adding 10 on the 40-step table is a quarter turn, so one table gives both
                // components. A table value of 32 moves 14 * 32 >> 6 = 7 pixels.
                this.velX = (this.speed * GameLoader.sinTable[dir] >> 6);
                this.velY = (this.speed * GameLoader.sinTable[((dir + 10) % 40)] >> 6);

                this.posX += this.velX;
                this.posY += this.velY;

                // Arrival means this 25 by 25 box overlaps the 8 by 8 target from getTargetRect.
                if (GameSprite.intersects(new int[]{this.posX, this.posY, 25, 25}, getTargetRect(this.animIndex))) {
                    this.active = false;
                }
            }
            int x = 0;
            int y = 0;
            switch (this.animIndex) {
                case 0:
                    x = 154 + game.cameraX;
                    y = 6 + game.cameraY;
                    break;
                case 1:
                    x = 154 + game.cameraX;
                    y = 6 + game.cameraY;
            }

            // Every active orbs entry counts delayCounter each call and moves only once its old
            // count reaches launchDelay. Its arrival credits orbCount and resets its delay.
            if (this.phase == 2) {
                for (int i = 0; i < game.orbs.length; i++) {
                    if (game.orbs[i].active) {
                        int dir = GameLoader.angleIndex(x - game.orbs[i].posX, y - game.orbs[i].posY);

                        // The direction is found per orb, stored in this trigger's velX and velY,
                        // and then added to the orb.
                        this.velX = (this.speed * GameLoader.sinTable[dir] >> 6);
                        this.velY = (this.speed * GameLoader.sinTable[((dir + 10) % 40)] >> 6);

                        int tx = game.orbs[i].delayCounter;
                        game.orbs[i].delayCounter = (tx + 1);
                        // An orb with launchDelay 4 skips its calls with old counts 0 to 3 and
                        // moves from the fifth call on.
                        if (tx < game.orbs[i].launchDelay) {
                            continue;
                        }

                        game.orbs[i].posX += this.velX;
                        game.orbs[i].posY += this.velY;

                        int px = game.orbs[i].posX;
                        int py = game.orbs[i].posY;

                        if (GameSprite.intersects(new int[]{px, py, 15, 15}, getTargetRect(this.animIndex))) {
                            game.orbs[i].active = false;
                            game.player.orbCount += 1;
                            game.orbs[i].delayCounter = 0;
                            // The arrival of orb 9 ends phase 2 and deactivates this trigger.
                            if (i == 9) {
                                this.active = false;
                                this.phase = 0;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Indexes 0 and 1 give an 8 by 8 box at (154, 6) from the camera. Any other index gives it at
     * world 0,0.
     */
    private static int[] getTargetRect(int index) {
        int[] data = new int[4];
        switch (index) {
            case 0:
                data[0] = (154 + game.cameraX);
                data[1] = (6 + game.cameraY);
                break;
            case 1:
                data[0] = (154 + game.cameraX);
                data[1] = (6 + game.cameraY);
        }

        data[2] = 8;
        data[3] = 8;
        return data;
    }

    final void activateTarget() {
        game.activate(this.targetKind, this.targetIndex);
    }

    final void paint(Graphics paramGraphics) {
        super.paint(paramGraphics);
    }

    /**
     * Only switches react: animations 4 and 5 swap, then showTip runs.
     */
    final void toggleState() {
        if (this.depth == 1) {
            if (this.animIndex == 4) {
                this.animIndex = 5;
            } else {
                this.animIndex = 4;
            }
            showTip();
        }
    }

    /**
     * Shows state s (0 off, 1 on) as the animation; repeating the same state keeps its frames
     * running.
     */
    final void setState(int s) {
        if (this.animIndex != s) {
            setAnimation(s);
        }
    }

    /**
     * An idle button (0) starts pressing (1). Other animations are left as they are.
     */
    final void setTarget(GameSprite sprite) {
        this.target = sprite;
        if (this.animIndex == 0) {
            this.animIndex = 1;
        }
    }

    /**
     * A held button (3) starts releasing (2).
     */
    private void clearTarget() {
        this.target = null;
        if (this.animIndex == 3) {
            this.animIndex = 2;
        }
    }

    private void showTip() {
        // tipNumber is 1-based. The state changes only when that row's first entry matches it and
        // its saveBuffer slot is 0.
        if (this.tipNumber != -1) {
            // tipIndex is set even when no state change follows.
            game.tipIndex = (byte) (this.tipNumber - 1);
            if ((GameLoader.otherData[game.tipIndex][0] == this.tipNumber) && (GameLoader.saveBuffer[game.tipIndex] == 0)) {
                game.setState((byte) 8, (byte) 2);
            }
        }
    }
}
