/*
 * Gives game characters tile collision, hit boxes, drawing and attachment to path sprites, on top
 * of GameSprite. Moves are resolved on the candidate position prevX/prevY: getBorder(true) builds
 * the box there, getAnchor turns its corners into tile cells, and tryMove tests those cells with
 * isSolid and isFootingValid, then snaps prevX or prevY to a tile edge. checkTransition attaches
 * the character to a PathSprite it lands on from above and releases it once it leaves. Bit 0 of
 * flags is the facing that mirrors boxes, footprints and drawn parts. update2 calls the subclass
 * hooks checkCondition, onTrigger and applyState in that order.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Character extends GameSprite {
    /**
     * Bit 0 is the facing: when set, table offsets apply as given, and when clear they are
     * mirrored about posX.
     */
    byte flags;
    byte mode;
    byte spawnFlag;
    short hitWidth;
    short hitHeight;
    /**
     * Timer kept by update2, where 0 means stopped. While it is nonzero, each call adds one, and
     * both it and frameLimit return to 0 once its old value exceeds frameLimit.
     */
    short frameCounter2;
    short frameLimit;
    short hitOffset;
    short stateIndex;
    boolean onSlope = false;
    boolean alive;
    /**
     * Set by checkTransition, which also makes this character the sprite's listener and clears
     * both on leaving.
     */
    private PathSprite transition = null;
    short[] scratch;
    int extraCount = 0;
    byte extraFlags;
    byte slopeIndex = -1;

    Character() {
        this.frameCounter = 0;
        this.alive = true;
        this.visible = true ;
    }

    /**
     * Tile codes -1, -2 and 0 are solid.
     */
    static boolean isSolid(int tile) {
        if ((tile == -1) || (tile == -2) || (tile == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Moving down (vy >= 0), tiles -2, 2, 5 and -5 stop the fall. Moving up, only -2 and 2 stop
     * the head.
     */
    static boolean isFootingValid(int tile, int vy) {
        if (vy >= 0) {
            if ((tile == -2) || (tile == 2) || (tile == 5) || (tile == -5)) {
                return true;
            }

            return false;
        }
        if ((tile == -2) || (tile == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same split by vy as isFootingValid but a different set: 2, 5 or -5 going down, 2 or
     * 0 going up.
     */
    static boolean isSupported(int tile, int vy) {
        if (vy >= 0) {
            if ((tile == 2) || (tile == 5) || (tile == -5)) {
                return true;
            }
        } else if ((tile == 2) || (tile == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Direction 0 resolves horizontal movement and direction 1 vertical. On a hit it snaps prevX
     * or prevY to a tile edge and returns true. It returns false when onSlope, when velocity is
     * zero, or for any other direction.
     */
    boolean tryMove(int direction) //碰撞检测
    {
        int key = 0;
        int HBoundy1 = 0;
        int HBoundy2 = 0;
        if (direction == 0) {
            if (this.onSlope) {
                return false;
            }
            // key is the box width plus its offset, which is how far the leading edge reaches from
            // prevX.
            key = GameLoader.boxSizes[this.spriteSet][this.animIndex << 1] + GameLoader.boxOffsets[this.spriteSet][this.animIndex << 1];

            if (this.velX > 0) {
                HBoundy1 = getAnchor(2)[1];
                HBoundy2 = getAnchor(3)[1];
                int i2 = GameScreen.tileToCellLow(this.prevX + key);
                int i3 = GameScreen.tileToCellLow(this.posX);
                // Below 8 pixels per step only the column of the new edge is tested. Faster steps
                // scan every column from posX to that edge, so a one-column wall is not skipped.
                if (this.velX < 8) {
                    i3 = i2;
                }
                for (int i4 = i3; i4 <= i2; i4++) {
                    for (int i5 = HBoundy1; i5 <= HBoundy2; i5++) {
                        int tile = game.tileAt(i4, i5);
                        // Tile -5 blocks only rightward moves.
                        if ((isSolid(tile)) || (tile == -5)) {
                            // This puts the right edge on the column's left edge: column 10 with
                            // key 20 gives prevX = 160 - 20 = 140.
                            this.prevX = (i4 << 4) - key;
                            return true;
                        }
                    }
                }
            } else if (this.velX < 0) {
                HBoundy1 = getAnchor(0)[1];
                HBoundy2 = getAnchor(1)[1];
                int i2 = GameScreen.tileToCellLow(this.prevX - key);
                int i3 = GameScreen.tileToCellLow(this.posX);
                if (this.velX > -8) {
                    i3 = i2;
                }
                for (int i4 = i3; i4 >= i2; i4--) {
                    for (int i5 = HBoundy1; i5 <= HBoundy2; i5++) {
                        int tile = game.tileAt(i4, i5);
                        if (isSolid(tile)) {
                            // Since + binds tighter than <<, this is (i4 + 1) * 16, the column's
                            // right edge. Column 5 with key 20 gives 96 + 20 = 116.
                            this.prevX = (i4 + 1 << 4) + key;
                            return true;
                        }
                    }
                }
            }
        } else if (direction == 1)//落地判定
        {
            if (this.onSlope) {
                return false;
            }
            if (this.velY >= 0) {
                int[] border = getAnchor(5);
                HBoundy2 = HBoundy1 = border[1];
                // Faster falls test more rows: from 16 the row above the feet is added, and from
                // 22 the row below too.
                if (this.velY >= 16) {
                    HBoundy1 = border[1] - 1;
                }
                if (this.velY >= 22) {
                    HBoundy2 = border[1] + 1;
                }
                int i4 = border[0];
                for (int i5 = HBoundy1; i5 <= HBoundy2; i5++) {
                    int tile = game.tileAt(i4, i5);
                    if (isFootingValid(tile, this.velY)) {
                        // Player2 lands only while Player2.tickCounter is 0. Otherwise the scan
                        // stops at once without a snap.
                        if ((this instanceof Player2)) {
                            if (Player2.tickCounter == 0) {
                                this.prevY = (i5 << 4);
                                return true;
                            }
                            return false;
                        }

                        this.prevY = (i5 << 4);
                        return true;
                    }
                }
            } else {
                // velY is negative in this branch, so velY <= 16 always holds and rows from below
                // the head to above it are scanned. With velX of at least 10, only the row above
                // the head is tested.
                int[] border = getAnchor(6);
                HBoundy2 = border[1] + 1;
                HBoundy1 = border[1];
                if (this.velY <= 16) {
                    HBoundy2 = border[1];
                    HBoundy1 = border[1] - 1;
                }
                if ((this.velX >= 10) && (this.velY <= 16)) {
                    HBoundy2 = border[1] - 2;
                }
                int i4 = border[0];
                for (int i5 = HBoundy2 + 1; i5 >= HBoundy1; i5--) {
                    int tile = game.tileAt(i4, i5);
                    if (isFootingValid(tile, this.velY)) {
                        // This places the head just under the ceiling row: row 3 and height 30
                        // give 64 + 30 = 94.
                        this.prevY = (i5 + 1 << 4) + GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1) + 1];
                        return true;
                    }
                }
            }
        }
        return false;
    }

    void paint(Graphics g) {
        try {
            if (this.alive && this.visible) {
                int debug = 0;
                try {
                    debug = 1;

                    // Each part takes 4 shorts. The first two go as-is to quadrantOf. Their
                    // absolute values pick the image slot and, less one, the spriteTable entry.
                    // The last two are x and y offsets.
                    short[] frames = GameLoader.characterFrames[this.spriteSet][this.frameIndex];

                    debug = 22;
                    short[] pic = new short[4];

                    int cx = game.cameraX;
                    int cy = game.cameraY;

                    debug = 20;
                    for (int i = 0; i < frames.length / 4; i++) {

                        int len = Math.abs(frames[(i << 2) + 1]) - 1;

                        for (int data = 0; data < 4; data++) {
                            debug = 21;
                            pic[data] = GameLoader.spriteTable[this.spriteSet][(len << 2) + data];
                        }

                        debug = 3;

                        // Offset 5, width pic[2] 10, posX 100 and camera 0 give 105 when facing is
                        // set and 85 when it is clear.
                        this.screenX = (byte) (this.flags & 1) == 1 ? this.posX + frames[(i << 2) + 2] - cx : this.posX - frames[(i << 2) + 2] - pic[2] - cx;
                        this.screenY = this.posY + frames[(i << 2) + 3] - cy;

                        byte rotate = GameSprite.quadrantOf(frames[(i << 2)], frames[(i << 2) + 1]);

                        Image idx;
                        // A missing image ends the loop, so later parts of this frame are not
                        // drawn.
                        if ((idx = game.titleImages[Math.abs(frames[(i << 2)])]) == null) {
                            break;
                        }

                        if ((byte) (this.flags & 1) == 1) {
                            GameLoader.drawFrame(g, pic, this.screenX, this.screenY, rotate, idx);
                        } else {
                            GameLoader.drawFrameFlipped(g, pic, this.screenX, this.screenY, rotate, idx);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("paint error = " + ex + " debug = " + debug + " pic  = " + this.spriteSet);
                }
                // The animation advances after drawing and only in subStates 2 and 4.
                if ((game.subState == 2) || (game.subState == 4)) {
                    this.frameCounter += 1;
                }
            }
        } catch (Exception e) {
            System.out.println("1111111111111111111 = " + e);
        }
    }

    abstract void onTrigger();

    abstract void applyState(int stateIndex);

    /**
     * applyState runs whether or not onTrigger fired. With frameCounter2 1 and frameLimit 3, the
     * reset comes on the call whose old value is 4.
     */
    final void update2() {
        int debug = 0;
        try {
            debug = 1;
            if (this.checkCondition())
            {
                debug = 3;
                this.onTrigger();
            }

            debug = 2;
            this.applyState(this.stateIndex);

            if (this.frameCounter2 == 0) {
                return;
            }

            if (this.frameCounter2++ > this.frameLimit) {
                this.frameCounter2 = 0;
                this.frameLimit = 0;
            }
        } catch (Exception ex) {
            System.out.println("update demo ex = " + ex + " debug = " + debug);
        }
    }

    abstract boolean checkCondition();

    abstract void setMode(byte x0);

    final int[] getBorder() {
        return null;
    }

    final void moveBy(int x, int y) {
        this.posX += x;
        this.posY += y;
    }

    /**
     * Returns {left, top, width, height}, with y as the bottom of the box. When facing is clear
     * the box is mirrored to x - (width + offset). An exception is printed and gives null.
     */
    final int[] getBorder(boolean current) //角色碰撞范围,使用ac获得
    {
        try {
            int x = current ? this.prevX : this.posX;
            int y = current ? this.prevY : this.posY;
            int diffX = 0;
            int diffY = 0;
            int bodyW = 0;
            int bodyH = 0;
            int bodyX = (byte) (this.flags & 1) == 1 ? GameLoader.boxOffsets[this.spriteSet][this.animIndex << 1] : -(GameLoader.boxSizes[this.spriteSet][this.animIndex << 1] + GameLoader.boxOffsets[this.spriteSet][this.animIndex << 1]);

            if (this.spriteSet == 0) {
                if (this.animIndex == 4) {
                    if (this.frameIndex == 21) {
                        diffX = 0;
                    }

                    // With height 40, this takes 16 off the top: the top moves down 16 and the
                    // height becomes 24.
                    if ((this.frameIndex == 10) || (this.frameIndex == 11) || (this.frameIndex == 12) || (this.frameIndex == 13)) {
                        diffY = -16;
                    }
                } else if ((this.animIndex == 5) && (this.frameIndex == 9)) {
                    bodyW = 6;
                    diffX = (byte) (this.flags & 1) == 1 ? 6 : -6;
                }
            }

            return new int[]{x + bodyX + diffX,
                    y - GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1) + 1] - diffY,
                    GameLoader.boxSizes[this.spriteSet][this.animIndex << 1] - bodyW,
                    GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1) + 1] + diffY};
        } catch (Exception ex) {
            System.out.println("getBorder = " + ex + "ac = " + this.animIndex + " pic = " + this.spriteSet + " fraemIndex = " + this.frameIndex);
        }
        return null;
    }

    /**
     * Null when bodyIndexes is absent, the animation has no body entry (-1), or the current frame's
     * entry is -1.
     */
    final int[] getFootprint() {
        if (GameLoader.bodyIndexes != null) {
            byte bodyIndex = GameLoader.bodyIndexes[this.spriteSet][this.animIndex];

            // bodyFrames is indexed by frameCounter, not frameIndex. The rectangle comes from
            // bodyRects for the whole animation.
            if ((bodyIndex != -1) && (GameLoader.bodyFrames[this.spriteSet][bodyIndex][this.frameCounter] != -1)) {
                int[] rect = new int[4];
                rect[0] = (this.posX + GameLoader.bodyRects[this.spriteSet][bodyIndex][0]);
                rect[1] = (this.posY + GameLoader.bodyRects[this.spriteSet][bodyIndex][1]);
                rect[2] = GameLoader.bodyRects[this.spriteSet][bodyIndex][2];
                rect[3] = GameLoader.bodyRects[this.spriteSet][bodyIndex][3];
                if ((byte) (this.flags & 1) == 0) {
                    rect[0] = (this.posX - GameLoader.bodyRects[this.spriteSet][bodyIndex][0] - rect[2]);
                }

                return rect;
            }
        }
        return null;
    }

    /**
     * Points 0 to 3 are the box's top-left, bottom-left, top-right and bottom-right, with the
     * right side at left + width and the bottom at top + height - 1. Points 4 to 7 lie at prevX:
     * 16 above the head, the feet, the head, and 16 above the feet. Any other value converts the
     * point 0,0.
     */
    final int[] getAnchor(int direction)//得到角色的锚点
    {
        int[] body = getBorder(true);
        int tx = 0;
        int ty = 0;

        switch (direction) {
            case 0:
                tx = body[0];
                ty = body[1];
                break;
            case 1:
                tx = body[0];
                ty = body[1] + body[3] - 1;
                break;
            case 2:
                tx = body[0] + body[2];
                ty = body[1];
                break;
            case 3:
                tx = body[0] + body[2];
                ty = body[1] + body[3] - 1;
                break;
            case 4:
                tx = this.prevX;
                ty = this.prevY - GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1) + 1] - 16;
                break;
            case 5:
                tx = this.prevX;
                ty = this.prevY;
                break;
            case 6:
                tx = this.prevX;
                ty = this.prevY - GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1) + 1];
                break;
            case 7:
                tx = this.prevX;
                ty = this.prevY - 16;
        }

        return new int[]{GameScreen.tileToCellLow(tx), GameScreen.tileToCellHigh(ty)};
    }

    final boolean checkTransition() {
        int debug = 0;
        try {
            debug = 1;
            if (game.paths == null) {
                return false;
            }

            debug = 2;
            if (hasTransition()) {
                debug = 5;
                // Stays attached while the boxes overlap and posY is at most 1 below the sprite's
                // top. Otherwise it detaches. Both cases return false.
                if ((GameSprite.intersects(getBorder(false), this.transition.getBorder())) && (this.posY <= this.transition.getBorder()[1] + 1)) {
                    return false;
                }
                this.transition.setListener(null);
                this.transition = null;
                return false;
            }
            PathSprite p = game.findPathSprite(getBorder(true));
            if (p == null) {
                return false;
            }

            if (p.animIndex == 0) {
                return false;
            }
            boolean movingDown = false;
            if (this.velY >= 0) {
                movingDown = true;
            }

            int x = p.getBorder()[0];
            int y = p.getBorder()[1] + 1;
            int w = p.getBorder()[2];
            int h = p.getBorder()[3];

            int[] border = getBorder(false);
            // Overlap is tested with the box at posX/posY against the sprite's box lowered by 1.
            // Attaching needs that box to be clear, a downward move, and posY no more than 1 below
            // the top.
            boolean notOverlapping = (border == null) || (x >= border[0] + border[2]) || (x + w <= border[0]) || (y >= border[1] + border[3]) || (y + h <= border[1]);

            debug = 3;
            boolean onTop = this.posY <= p.getBorder()[1] + 1;
            if ((!movingDown) || (!notOverlapping) || (!onTop)) {
                return false;
            }
            if (p.behavior == 11) {
                p.solid = true;
            }
            debug = 4;
            this.transition = p;
            p.setListener(this);

            debug = 30;
            // Modes 0 and 1 become 0. Any other mode becomes -1.
            setMode((byte) (this.mode == 0 ? 0 : this.mode == 1 ? 0 : -1));
            debug = 31;
            // The feet sit 1 below the sprite's top, the same line the onTop and detach tests use.
            this.prevY = (p.getBorder()[1] + 1);
            return true;
        } catch (Exception ex) {
            System.out.println("check trans Object ex = " + ex + " debug = " + debug);
        }
        return false;
    }

    final boolean hasTransition() {
        if (this.transition != null) {
            return true;
        }
        return false;
    }

    void onEvent(int event) {
    }

    /**
     * Keeps bit 1 and ORs in direction. If this is game.player, the view is refreshed.
     * setDirection does the same.
     */
    final void setFacing(byte value, byte direction) {
        this.flags = (byte) (this.flags & 0x2);
        this.flags = (byte) (this.flags | direction);
        if (equals(game.player)) {
            game.refreshView();
        }
    }

    final void setDirection(byte value, byte direction) {
        this.flags = (byte) (this.flags & 0x2);
        this.flags = (byte) (this.flags | direction);

        if (equals(game.player)) {
            game.refreshView();
        }
    }

    /**
     * Gives the value's magnitude with the facing's sign: -7 becomes 7 when bit 0 is set and -7
     * when it is clear.
     */
    final int applyFacing(int value)//控制角色转向
    {
        int len = Math.abs(value);

        if ((byte) (this.flags & 1) == 1) {
            return len;
        }

        return -len;
    }
}
