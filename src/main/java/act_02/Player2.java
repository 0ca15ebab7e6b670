/*
 * Runs the player character frame by frame. update() ends finished animations and handles stomps.
 * It then calls checkCollisions, which puts a proposed position in prevX/prevY after testing
 * items, prizes, gates, slopes, chests, hooks, buttons and damaging sprites. Per-mode gravity and
 * tile resolution through moveHorizontal/moveVertical follow, and the result is copied into
 * posX/posY. Input arrives as action codes in onEvent, and scripted play steps through
 * GameLoader.demoScripts in onTrigger. Both paths change behaviour only through setMode, which
 * sets velocities and reloads the animation frames. Static abilityFlags and tickCounter, and the
 * shared game object, carry state between these paths.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Character {

  /**
   * Number of consecutive onEvent calls with the same action, minus one; a different action resets
   * it to 0.
   */
  private byte repeatCount;
  /**
   * Blink timer after a hit: while non-zero it counts up each update, alternating visibility, and
   * stops at 30. Damage is only checked while it is 0.
   */
  byte animTimer;
  /**
   * Lives left; decremented when the death animation ends, and at 0 the player is removed and
   * timeExpired is set.
   */
  private byte lives;
  /**
   * Upper bound for hitHeight when a health prize heals.
   */
  short maxHealth;
  /**
   * Filled by charge items; once it reaches chargeLimit, action 8 starts the special attack state.
   */
  short charge;
  short chargeLimit;
  short orbCount;
  byte energyLevel;
  byte hitCounter;
  /**
   * posX before this frame's move, saved at the start of checkCollisions; checkCondition compares
   * it with posX to detect stepping past a target.
   */
  private int prevX2;
  /**
   * Action from the previous onEvent call; used to tell a held input from a new press.
   */
  private int lastAction;
  private int interactCount;
  /**
   * Shared bit flags: bit 1 allows a second jump and the air dash (mode 15), bit 2 makes running
   * into a chest start pushing (mode 6).
   */
  static int abilityFlags;
  /**
   * Jumps since the last standing-type mode; setMode for modes 0, 12, 13 and 17 resets it.
   */
  private byte jumpCount;
  private boolean wasGrounded;
  /**
   * When still set as animation 8 ends, a waitTimer window opens; the end of animation 9 clears
   * it.
   */
  boolean pendingRespawn;
  /**
   * Set when the death animation ends; from then on collisions are skipped and pulseFrame counts
   * toward a state change.
   */
  private boolean finished;
  boolean invulnerable;
  /**
   * rising and falling are the two phases of the death arc in update; setMode(14) restarts them.
   */
  private boolean rising;
  private boolean falling;
  /**
   * While set, touching the exit area in subState 2 changes state once and clears it.
   */
  boolean needsReset;
  /**
   * While set, reduceLife returns without any effect.
   */
  boolean shielded;
  /**
   * Chest currently stood on; cleared as soon as getBorder(true) no longer overlaps it.
   */
  private PlayerSprite platform;
  /**
   * Button currently ridden; cleared when the borders stop overlapping.
   */
  Trigger ridingMob;
  /**
   * Hook currently held; isHolding reports it and findTarget(1) will not start a fall while it is
   * set.
   */
  private PathSprite grabbedHook;
  /**
   * Shared counter started at 1 by a step-down; onEvent advances it and it returns to 0 on the
   * third following call (1 to 2, 2 to 3, then 3 is reset).
   */
  static int tickCounter;
  short maxSpeed;
  private int startX;
  /**
   * Set to 5 before an air dash from mode 5 so setMode(15) keeps the current horizontal speed; 4
   * gives a fresh forward push.
   */
  private int forcedAction;
  private boolean attacking;
  boolean visible3 = true;
  /**
   * Opened at 1, it advances only while in mode 0: 1, 2, 3, 4, then back to 0, so the window lasts
   * four standing updates. While non-zero, setMode(8) also calls setMode(9).
   */
  private int waitTimer;
  private int waitMax = 4;
  private int cooldown;
  private int cooldownMax = 4;
  /**
   * Indexed by spriteSet % 10, so sets 0, 11 and 12 use columns 0, 1 and 2; set 11 jumps with
   * speed 10 and vertical velocity -20.
   */
  private byte[][] jumpVelocities = {
      {10, 10, 15},     // horizontal jump speed per sprite set
      {-17, -20, -16}   // vertical jump velocity per sprite set
  };
  /**
   * Index of the last chest whose upper border was touched; -1 until then. If the player is
   * pushing (mode 6) and that chest is not touched, run mode resumes.
   */
  private int platformIndex;
  // Damage a shot from playerBullets does to a boss; the upgrades raise it.
  int attackPower = 1;
  // Set when such a hit lands; Boss clears it once it has shown the effect.
  boolean struck;

  static {
    byte[][] table = {{0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 7, 7, 8, 8, 9, 9, 10, 10, 11, 11, 12, 12, 13, 13, 14, 14,
        15, 15, 16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 21, 21, 22, 22, 23, 23, 24, 25},
        {0, 0, 1, 1, 2, 3, 3, 4, 4, 5, 5, 6, 7, 7, 8, 8, 9, 9, 10, 11, 11, 12, 12, 13, 13, 14, 15, 15, 16, 16,
        17, 17, 18, 19, 19, 20, 20, 21, 21, 22, 23, 23, 24, 24, 25, 25, 26, 27, 27, 28, 28, 29, 29, 30, 31, 31,
        32, 32, 33, 33, 34, 35, 35, 36, 37}};
  }

  /**
   * setMode(0) must run here because update reads spawnData and frameCounter before any other mode
   * is set.
   */
  public Player2() {
    attacking = false;
    wasGrounded = false;
    pendingRespawn = false;
    finished = false;
    invulnerable = false;
    rising = true;
    falling = false;
    platformIndex = -1;
    grabbedHook = null;
    mode = 0;
    setMode((byte) 0);
    setDirection((byte) 0, (byte) 1);
    orbCount = 0;
    energyLevel = 0;
    hitCounter = 0;
    lives = 1;
    hitWidth = 5;
    maxSpeed = 30;
    maxHealth = 4;
    // Starts with full hit points (4 of maxHealth). Charge starts empty (0 of chargeLimit 60).
    hitHeight = 4;
    charge = 0;
    chargeLimit = 60;
    spriteSet = 0;
    active = true;
  }

  final void update() {
    // Nothing runs while subState is 3.
    if (game.subState == 3) {
      return;
    }
    // i records how far the frame got, for the debug print in the catch.
    int i = 0;
    try {
      i = 1;
      // The animation has played out: several modes chain into another. 14 (die) hides the player
      // and spends a life, 4, 5 and 15 fall (3), 16 goes to 2, 10 and 11 stand, 9 stands and
      // clears pendingRespawn, and 8 stands and may open the waitTimer window.
      if (frameCounter >= spawnData.length) {
        frameCounter = 0;
        i = 2;
        switch (animIndex) {
          case 14: {
            setMode((byte) 0);
            visible = false;
            finished = true;
            game.timer = 75;
            lives--;
            if (lives <= 0) {
              game.timeExpired = true;
              GameLoader.remove(this);
            }
            break;
          }
          case 15: {
            setMode((byte)3);
            break;
          }
          case 4:
          case 5: {
            setMode((byte)3);
            break;
          }
          case 16: {
            setMode((byte)2);
            break;
          }
          case 10:
          case 11: {
            setMode((byte)0);
            break;
          }
          case 9: {
            setMode((byte)0);
            pendingRespawn = false;
            break;
          }
          case 8: {
            setMode((byte)0);
            if (pendingRespawn) {
              waitTimer = 1;
              pendingRespawn = false;
            }
            break;
          }
          default:
            break;
        }
      }
      i = 3;
      frameIndex = spawnData[frameCounter];
      // The screen shakes on one frame only: frame 47 shown at position 8 of animation 9.
      if (animIndex == 9 && frameIndex == 47 && frameCounter == 8) {
        game.shake(5, 5, 2, 2);
      }
      // Modes 8, 16 and 9 test the feet against the level and against switches each frame.
      if ((animIndex == 8 || animIndex == 16 || animIndex == 9)) {
        int[] footprint = getFootprint();
        game.checkFootprint(footprint);
        if (game.switches != null) {
          Trigger trigger;
          if ((trigger = (Trigger)GameScreen.findCollision(footprint, game.switches)) != null) {
            // interactCount is reset by setMode, so each stomp toggles at most one switch once.
            if (this.interactCount == 0) {
              trigger.activateTarget();
              trigger.toggleState();
              this.interactCount++;
            }
          }
        }
      }
      else if (animIndex == 0) {
        // waitTimer and cooldown advance only while standing; other modes freeze them.
        if (waitTimer != 0) {
          waitTimer = (waitTimer >= waitMax ? 0 : waitTimer + 1);
        }
        if (cooldown != 0) {
          cooldown = (cooldown >= cooldownMax ? 0 : cooldown + 1);
        }
      }
      // actionTimer rises each frame in mode 13 and drains by one otherwise; the bar is hidden
      // only after it reaches 0.
      if (animIndex == 13) {
        game.actionTimer++;
      } else if (game.actionTimer > 0) {
        game.actionTimer--;
      } else {
        ShotSprite.showBar = false;
      }
      i = 4;
      // While dying, checkCollisions is skipped, because it would overwrite prevX/prevY; mode 14
      // sets them itself below.
      if (animIndex != 14 && !finished) {
        checkCollisions();
      }
      // Gravity and movement run only in game state 5; elsewhere the position is not changed here.
      if (game.state == 5) {
        switch (animIndex) {
          case 3: {
            // Falling: 0, 7, 14, 21, then held at 28.
            velY = (velY >= 28 ? 28 : velY + 7);
            break;
          }
          case 4:
          case 5:
          case 15: {
            // Rising in a jump slows by 4 per frame, for example -20 to -4 in four steps. On
            // reaching 0 velY is set to 1 so the next frame takes the falling branch; at exactly
            // 0, moveVertical would only test footing.
            if (velY < 0) {
              velY += 4;
              if (velY >= 0) {
                velY = 1;
              }
            } else {
              velY = (velY >= 28 ? 28 : velY + 7);
            }
            break;
          }
          case 8:
          case 9:
          case 10: {
            // Stomp modes: rising slows by 5; when falling, velY above 18 is set to 18, otherwise
            // 5 is added.
            if (velY < 0) {
              velY += 5;
            } else if (velY > 0) {
              velY = (velY > 18 ? 18 : velY + 5);
            }
            break;
          }
          // Death arc with no tile checks: from -3, velY goes -6, -9, -12, and the fall phase
          // starts. Adding 5 then gives -7, -2 and 3, where it stops changing.
          case 14: {
            if (rising) {
              velY -= 3;
              if (velY <= -10) {
                falling = true;
                rising = false;
              }
            }
            if (falling && velY <= 0) {
              velY += 5;
            }
            prevX = posX + velX;
            prevY = posY + velY;
            break;
          }
          default:
            break;
        }
        // Modes 2, 3, 4, 5, 11 and 15 settle the vertical axis first; the rest settle horizontal
        // first. moveHorizontal may run moveVertical a second time.
        switch (animIndex) {
          case 2:
          case 3:
          case 5:
          case 11: {
            moveVertical();
            moveHorizontal();
            break;
          }
          case 4:
          case 15: {
            moveVertical();
            moveHorizontal();
            break;
          }
          default:
            moveHorizontal();
            moveVertical();
            break;
        }
        // Only here does the proposed position become the real one.
        posX = prevX;
        posY = prevY;
      }
    }
    catch (Exception exception) {
      System.out.println(new StringBuffer().append("actor action ex = ").append(exception).append(" debug =  ").append(i).toString());
    }
    // Odd timer values hide the sprite and even ones show it; at 30 it stops visible.
    if (animTimer != 0) {
      animTimer++;
      if (animTimer % 2 == 0) {
        visible = true;
      } else {
        visible = false;
      }
      if (animTimer >= 30) {
        animTimer = 0;
        visible = true;
      }
    }
    // The state changes once pulseFrame, counting from the end of the death animation, passes 30.
    if (finished && game.pulseFrame++ > 30) {
      game.setState((byte) 1, (byte) 2);
      game.pulseFrame = 0;
    }
    // Scripted play: the command-61 timing is done here before update2 runs.
    if (game.subState == 4) {
      // In command 61, frameCounter2 2 records x and 4 starts running. At 8 the script moves on
      // only if x has changed by 6 or more.
      switch (scratch[0]) {
        case 61: {
          switch (this.frameCounter2) {
            case 2: {
              this.startX = this.posX;
              break;
            }
            case 4: {
              setMode((byte)1);
              break;
            }
            case 8: {
              if (Math.abs(this.posX - this.startX) >= 6) {
                onTrigger();
              }
              break;
            }
            default: break;
          }
          break;
        }
        default: break;
      }
      update2();
    }
  }

  /**
   * stateIndex starts at -1 because onTrigger increments it before reading, so the first step is
   * entry 0.
   */
  final void startDemo(int i) {
    stateIndex = -1;
    this.hitOffset = (byte)i; // demo script to play
    try {
      onTrigger();
      return;
    }
    catch (Exception exception) {
      System.out.println(new StringBuffer().append("nextdemo =  ").append(exception).toString());
      return;
    }
  }

  /**
   * Maps an input action code to mode changes. Most branches depend on the current animIndex, and
   * the new action is recorded last so sameAction compares with the previous call.
   */
  final void onEvent(int action) {
    if (tickCounter != 0 && tickCounter++ >= 3) {
      tickCounter = 0;
    }

    // A held non-zero action is not a fresh press; jumps need a fresh press.
    boolean sameAction = (lastAction == action && action != 0);
    switch (action) {
      case 1: {
        attacking = false;
        switch (animIndex) {
          case 0: {
            // A jump in place from standing is refused while the tile at anchor 4 is 2 or -2; from
            // running (mode 1) it is allowed even when held.
            int[] coords = getAnchor(4);
            if (!sameAction && game.tileAt(coords[0], coords[1]) != 2
                && game.tileAt(coords[0], coords[1]) != -2)
              setMode((byte)5);
            break;
          }
          case 1: {
            int[] iCoords = getAnchor(4);
            if (game.tileAt(iCoords[0], iCoords[1]) != 2
                && game.tileAt(iCoords[0], iCoords[1]) != -2) {
              setMode((byte)5);
            }
            break;
          }

          case 4: {
            // The second jump and the air dash need ability bit 1.
            if (!sameAction && (abilityFlags & 1) != 0) {
              setMode((byte)4); // double jump
            }
            break;
          }

          case 5: {
            if (!sameAction && (abilityFlags & 1) != 0) {
              forcedAction = 5;
              setMode((byte)15);
            }
            break;
          }
          default:
            break;
        }
        break;
      }
      case 2: {
        attacking = false;
        switch (animIndex) {
          case 0: {
            // Step down is allowed on a fresh press, or while held from the fourth identical call
            // on (repeatCount becomes 2 on the third). It applies when hasTransition holds or the
            // tile under anchor 5 is 5.
            if (hasTransition()
              && (!sameAction || repeatCount > 1)
            ) {
              setMode((byte) 3);
            }

            int[] iCoords = getAnchor(5);
            if (game.tileAt(iCoords[0], iCoords[1]) == 5
                && (!sameAction || repeatCount > 1)
              ) {
                setMode((byte)3);
                // Starts the tickCounter countdown described at its field.
                tickCounter = 1;
            }
            break;
          }
          default: break;
        }
        break;
      }
      case 3: {
        attacking = true;
        switch (animIndex) {
          case 2: {
            // Actions 3 and 4 mirror each other with directions 0 and 1. In mode 2 a wrong facing
            // turns the player and the right one gives mode 7. Standing turns and runs. In a fall
            // the first call turns and later calls steer with velX.
            if ((byte)(flags & 1) == 1) {
              setDirection((byte) 0, (byte) 0);
            } else {
              setMode((byte)7);
            }
            break;
          }
          case 0:
          case 12: {
            if ((byte)(flags & 1) == 1) {
              setDirection((byte) 0, (byte) 0);
            }
            setMode((byte)1);
            break;
          }

          case 3: {
            if ((byte)(flags & 1) == 1) {
              setDirection((byte) 0, (byte) 0);
            } else {
              velX = -6;
            }
            break;
          }
          default:
            break;
        }
        break;
      }
      case 4: {
        attacking = true;
        switch (animIndex) {
          case 2: {
            if ((byte)(flags & 1) == 0) {
              setDirection((byte) 0, (byte) 1);
            } else {
              setMode((byte)7);
            }
            break;
          }
          case 0:
          case 12: {
            if ((byte)(flags & 1) == 0) {
              setDirection((byte) 0, (byte) 1);
            }
            setMode((byte)1);
            break;
          }
          case 3: {
            if ((byte)(flags & 1) == 0) {
              setDirection((byte) 0, (byte) 1);
            } else {
              velX = 6;
            }
            break;
          }
          default:
            break;
        }
        break;
      }
      case 7: {
        attacking = false;
        break;
      }
      case 8: {
        // The special needs the player alive, visible and with hit points left; checkAction tests
        // the charge.
        if (animIndex != 14 && visible && hitHeight > 0)
          checkAction(11);
        break;
      }
      case 9: {
        attacking = false;
        switch (animIndex) {
          case 0:
          case 1:
          case 12:
          case 2: {
            int[] iCoords = getAnchor(4);
            // Forward jump (mode 4) from ground modes: the player turns first, then jumps unless
            // the tile at anchor 4 is 2 or -2.
            if (!sameAction) {
              if ((byte)(flags & 1) == 1) {
                setDirection((byte) 0, (byte) 0);
              }
              if (game.tileAt(iCoords[0], iCoords[1]) != 2
                  && game.tileAt(iCoords[0], iCoords[1]) != -2) {
                setMode((byte)4);
              }
            }
            break;
          }
          case 4:
          case 5: {
            // In the air, the same input becomes an air dash with forcedAction 4, which takes a
            // fresh forward speed.
            if (!sameAction && (abilityFlags & 1) != 0) {
              forcedAction = 4;
              setMode((byte) 15);
            }
            break;
          }

          default:
            break;
        }
        break;
      }
      case 10: {
        attacking = false;
        switch (animIndex) {
          case 2:
          case 0:
          case 1:
          case 12: {
            int[] iCoords = getAnchor(4);
            if (!sameAction) {
              if ((byte)(flags & 1) == 0) {
                setDirection((byte) 0, (byte) 1);
              }
              if (game.tileAt(iCoords[0], iCoords[1]) != 2
                  && game.tileAt(iCoords[0], iCoords[1]) != -2) {
                setMode((byte)4);
              }
            }
            break;
          }
          case 4:
          case 5: {
            if (!sameAction && (abilityFlags & 1) != 0) {
               forcedAction = 4;
               setMode((byte) 15);
            }
            break;
          }
          default:
            break;
        }
        break;
      }
      case 11: {
        checkAction(9);
        break;
      }
      default:
        // Any other action code, 0 included, counts as a release: run, push and mode 13 stop to
        // stand, a fall loses its horizontal speed, and mode 7 returns to 2.
        attacking = false;
        switch (animIndex) {
          case 1:
          case 6:
          case 13:
            setMode((byte) 0);
            break;
          case 3:
            velX = 0;
            break;
          case 7:
            setMode((byte) 2);
            break;
          default:
            break;
          }
        break;
    }
    // Counts held repeats for the step-down rule above.
    if (lastAction == action) {
      repeatCount++;
    } else {
      repeatCount = 0;
    }
    lastAction = action;
  }

  private void checkAction(int cond) {
    switch (cond) {
      case 11: {
        // a full charge triggers the special attack
        if (charge >= chargeLimit && visible && animIndex != 14) {
          game.setState((byte)12, (byte)2);
        }
        break;
      }
      default: break;
    }
  }

  /**
   * Sets the velocities for mode b from the facing and the sprite set, then loads that mode's
   * frames. Jump requests past the allowed count return before any change, so the animation is not
   * reset.
   */
  final void setMode(byte b) {
    switch (b) {
      case 9:
        velX = applyFacing(1);
        break;
      case 8:
        if (this.waitTimer != 0) {
          setMode((byte)9);
          this.waitTimer = 0;
        }
        break;
      case 1: // run
        // Run speed per sprite set: 6 for set 0, 5 for 11 and 8 for 12; any other set keeps its
        // velX.
        if (spriteSet == 0)
          velX = applyFacing(6);
        if (spriteSet == 11)
          velX = applyFacing(5);
        if (spriteSet == 12)
          velX = applyFacing(8);

        velY = 0;
        break;
      case 13:
      case 12:
      case 17:
      case 0: // stand
        velY = 0;
        velX = 0;
        // Standing-type modes end the jump sequence, so the next jump is a first jump again.
        jumpCount = 0;
        break;
      case 3:
        velX = 0;
        // velY 1 rather than 0 so moveVertical takes the falling branch and gravity starts adding
        // to it.
        velY = 1;
        break;
      case 6:
        velX = applyFacing(3);
        velY = 0;
        break;
      case 7:
        velX = applyFacing(5);
        velY = 0;
        break;

      case 15:
        velY = -18;
        if (forcedAction != 5) {
          velX = applyFacing(7);
        }
        break;
      case 5: // jump
        // A third jump is never allowed, and a second only with ability bit 1. A second jump
        // reloads the animation but keeps the current velocity, since only the first sets it.
        if (++jumpCount > 2) {
          return;
        }
        if (jumpCount == 2 && (abilityFlags & 1) == 0) {
          return;
        }
        if (jumpCount == 1) {
          velY = jumpVelocities[1][spriteSet % 10];
        }
        break;
      case 4: // jump
        if (++jumpCount > 2) {
          return;
        }
        if (jumpCount == 2 && (abilityFlags & 1) == 0) {
          return;
        }
        if (jumpCount == 1) {
          velY = jumpVelocities[1][spriteSet % 10];
          velX = applyFacing(jumpVelocities[0][spriteSet % 10]);
        }
        break;
      case 14: // die
        this.rising = true;
        this.falling = false;
        // Knocked backward by 4 and up by 3 at the start of the death arc.
        this.velX = -applyFacing(4);
        velY = -3;
        break;
      case 11: // hit
        // Starts the blink that also blocks further damage until animTimer wraps to 0.
        animTimer = 1;
        // Hit in the air: horizontal motion stops and any upward speed turns into a fall at the
        // same speed. Hit on the ground: knocked back by 6.
        if (this.velY != 0) {
          velX = 0;
          velY = Math.abs(this.velY);
        } else
          this.velX = -applyFacing(6);
        break;
      default:
        velY = 0;
        velX = 0;
        break;
    }
    // Every accepted mode change reloads the animation and restarts at frame 0, even when
    // re-entering the same mode, and lets the next stomp toggle a switch again.
    this.interactCount = 0;
    this.animIndex = b;
    spawnData = GameLoader.characterAnimations[spriteSet][this.animIndex];
    frameCounter = 0;
    frameIndex = spawnData[frameCounter];
  }

  /**
   * Horizontal move through tryMove(0). A true result ends running (1 to 0) or mode 7 (to 2) and
   * resolves the vertical axis again. With no horizontal speed, findTarget(0) pushes the box out
   * of side walls.
   */
  private void moveHorizontal() {
    if (velX != 0) {
      boolean flag = true;
      if (flag = tryMove(0)) {
        switch (animIndex) {
          case 1:
            setMode((byte) 0);
            break;
          case 7:
            setMode((byte) 2);
            break;
          default:
            break;
        }
      }
      if (flag) {
        moveVertical();
      }
    } else {
      findTarget(0);
    }
  }

  private void moveVertical() {
    // Upward: a true tryMove(1) sets velY to 1 in jump modes so they start falling. Downward: it
    // lands jump and fall modes, and mode 7 returns to 2. With velY 0, only footing is checked.
    if (velY < 0) {
      if (tryMove(1)) {
        switch (animIndex) {
          case 4:
          case 15:
          case 5:
            velY = 1;
            break;
          default:
            break;
        }
      }
    } else if (velY > 0) {
      if (tryMove(1)) {
        switch (animIndex) {
          case 4:
          case 15:
          case 5:
          case 3:
            setMode((byte) 0);
            break;
          case 7:
            setMode((byte) 2);
            break;
          default:
            break;
        }
      }
    } else {
      findTarget(1);
    }
  }

  /**
   * i 0 pushes the player out of solid tiles on either side; i 1 decides whether a grounded mode
   * has lost its footing.
   */
  private void findTarget(int i) {
    if (i == 0) {
      // Distance from the player's x to the edge of the box, from the x entries for this
      // animation.
      int offset = (GameLoader.boxOffsets[this.spriteSet][this.animIndex << 1]
            + GameLoader.boxSizes[this.spriteSet][this.animIndex << 1]);
      int top = getAnchor(2)[1];
      int bottom = getAnchor(3)[1];
      int column = getAnchor(2)[0];
      // Any solid tile in the right column puts the box just left of it: column 10 with offset 6
      // gives prevX 160 - 6 = 154.
      for (int row = top; row <= bottom; row++) {
        int tile;
        if (Character.isSolid(tile = game.tileAt(column, row))) {
          this.prevX = (column << 4) - offset;
        }
      }
      int leftTop = getAnchor(0)[1];
      int leftBottom = getAnchor(1)[1];
      int leftColumn = getAnchor(0)[0];
      for (int row = leftTop; row <= leftBottom; row++) {
        int tile;
        if (Character.isSolid(tile = game.tileAt(leftColumn, row))) {
          // + binds tighter than <<, so column 3 gives (3 + 1) * 16 = 64, plus the offset.
          this.prevX = (leftColumn + 1 << 4) + offset;
        }
      }
    } else if (i == 1) {
      switch (this.animIndex) {
        case 6:
        case 2:
        case 12:
        case 7:
        case 0:
        case 1: {
          int[] anchor = getAnchor(5);
          // start falling when nothing holds the player up
          if (!tryMove(1) && !hasTransition()
            && !this.onSlope
            && platform == null
            && !isHolding()
            && ridingMob == null
            && game.tileAt(anchor[0], anchor[1]) != 5
            && game.tileAt(anchor[0], anchor[1]) != -5)
            setMode((byte) 3);
          break;
        }
        default: break;
      }
      switch (this.animIndex) {
        case 2:
        case 0:
        case 12: {
          // Even with support, hasTransition plus a tile at anchor 6 that is not 5 or -5 and
          // passes isFootingValid also makes the player fall.
          int[] anchor = getAnchor(6);
          int tile;
          if ((tile = game.tileAt(anchor[0], anchor[1])) != 5 && tile != -5
            && Character.isFootingValid(tile, this.velY)
            && hasTransition()
          ) {
            setMode((byte) 3);
          }
          break;
        }
        default: break;
      }
    }
  }

  private static void setScene(int i) {
    game.nextScene = (byte)i;
    game.sceneTimer = 0;
  }

  /**
   * Advances the demo script hitOffset by one entry. Past the last entry it ends the script with
   * an outcome chosen by stage and script number. Otherwise scratch[0] is run as a command: a
   * mode, a timed wait, a facing change or a scene start.
   */
  final void onTrigger() {
    int i = 0;
    try {
      i = 1;
      stateIndex++;
      i = 2;
      if (stateIndex >= GameLoader.demoScripts[this.hitOffset].length) {
        // Script 7 has its own ending first; the stage switch below may then also act, for example
        // stage 11 also calls setScene(12).
        if (this.hitOffset == 7) {
          switch (game.stage) {
            case 1: {
              game.clearMode = 1;
              game.setState((byte)3, (byte)4);
              break;
            }
            case 6: {
              game.clearMode = 3;
              game.setState((byte)3, (byte)4);
              break;
            }
            default: {
              game.setState((byte)11, (byte)4);
              break;
            }
          }
        }
        switch (game.stage) {
          case 5: {
            switch (this.hitOffset) {
              case 16: {
                game.setState((byte)11, (byte)4);
                return;
              }
              default: return;
            }
          }
          case 11: {
            switch (this.hitOffset) {
              case 7: {
                setScene(12);
                return;
              }
              case 16: {
                game.setState((byte)0, (byte)2);
                return;
              }
              default: {
                game.demoLoop = false;
                game.setState((byte)2, (byte)4);
                return;
              }
            }
          }
          case 16: {
            switch (this.hitOffset) {
              case 12: {
                setScene(17);
                return;
              }
              case 13: {
                setScene(18);
                return;
              }
              default: {
                game.setState((byte)2, (byte)4);
                return;
              }
            }
          }
          case 20: {
            switch (this.hitOffset) {
              case 11: {
                game.setState((byte)0, (byte)2);
                return;
              }
              default: {
                game.setState((byte)2, (byte)4);
                return;
              }
            }
          }
          case 25: {
            switch (this.hitOffset) {
              case 1: return;
              default:
                game.setState((byte)2, (byte)4);
                return;
            }
          }
          default: return;
        }
      }
      i = 2;
      this.scratch = GameLoader.demoScripts[this.hitOffset][this.stateIndex];
      i = 3;
      switch (this.scratch[0]) {
        case 4: {
          setMode((byte)this.scratch[0]);
          // Mode 4 with an argument lasts until frameCounter2 passes the count. Without one, it
          // lasts until the player lands.
          if (this.scratch.length > 1) {
            this.frameCounter2 = 1;
            this.frameLimit = this.scratch[1];
            return;
          }
          break;
        }
        case 13: {
          return;
        }
        // 61 and 100 carry a frame count in scratch[1]; frameCounter2 starts at 1 and is compared
        // with frameLimit.
        case 61: {
          this.frameCounter2 = 1;
          this.frameLimit = this.scratch[1];
          return;
        }
        case 100: { // wait
          this.frameCounter2 = 1;
          this.frameLimit = this.scratch[1];
          return;
        }
        case 101: { // set direction
          setDirection((byte) 0, (byte) this.scratch[1]);
          return;
        }
        default:
          if (this.scratch[0] >= 0) {
            setMode((byte)this.scratch[0]);
            return;
          }
          // negative entries start a scene
          game.sceneIndex = Math.abs(scratch[0]) - 1;
          game.setState((byte)5, (byte)4);
          GameScreen.demoParam = this.scratch[1];
          game.startScene(game.sceneIndex);
          break;
      }
      return;
    }
    catch (Exception exception) {
      System.out.println(new StringBuffer().append("------------->nextdemo  = ").append(exception).append(" debug =  ").append(i).toString());
      return;
    }
  }

  /**
   * Computes this frame's proposed position in prevX/prevY from the current velocity. Each later
   * check then corrects it or reacts to contact. Any exception is printed and ends the checks for
   * that frame.
   */
  private void checkCollisions() {
    try {
      this.prevX = posX + velX;
      this.prevY = posY + velY;
      this.prevX2 = posX;

      if (game.items != null) {
        Trigger item;
        if ((item = (Trigger)GameScreen.findCollision(getBorder(true), game.items)) != null) {
          // Items in phase 1 or 2 are skipped. At full charge the charge items (0 and 1) are left
          // where they are; exits and time bonuses are still collected.
          if (item.phase != 1 && item.phase != 2
            && (this.charge != this.chargeLimit || item.animIndex > 1)) {
            switch (item.animIndex) {
              case 0:
                this.charge = this.chargeLimit;
                // A full-charge item sets charge to the limit and activates every orb not already
                // active at the item's position.
                for (int index = 0; index < game.orbs.length; index++) {
                  if (!game.orbs[index].active) {
                    game.orbs[index].active = true;
                    game.orbs[index].posX = item.posX + 3;
                    game.orbs[index].posY = item.posY + 10;
                    game.orbs[index].delayCounter = 0;
                  }
                }
                item.phase = 2;
                ShotSprite.spawn(item.posX + 3, item.posY + 10, 1, 12, 0);
                break;
              case 1: {
                // Small charge item: +6 (for example 48 to 54), or held at the limit once reached.
                if (this.charge >= this.chargeLimit) {
                    this.charge = this.chargeLimit;
                } else {
                    this.charge += 6;
                }
                item.phase = 1;
                ShotSprite.spawn(item.posX, item.posY, 1, 12, 0);
                break;
              }
              case 2: {
                this.shielded = true;
                item.active = false;
                ShotSprite.setHero(this);
                ShotSprite.spawnFollowing(this.posX, this.posY, 12, 1, 46, true, false);
                ShotSprite.spawn(item.posX - 7, item.posY - 24, 1, 12, 0);
                break;
              }
              case 3: {
                game.timeBonus += 60;
                item.active = false;
                ShotSprite.spawn(item.posX, item.posY, 1, 12, 0);
                break;
              }
              default: break;
            }
          }
        }
      }

      if (game.prizes != null) {
        PrizeSprite prizeSprite;
        if ((prizeSprite = (PrizeSprite)GameScreen.findCollision(getBorder(false), game.prizes)) != null) {
          switch (prizeSprite.animIndex) {
            case 0: {
              // The counter is positive right after the increment, so each prize heals at once by
              // 20, capped at maxHealth, unless health is already full.
              this.hitCounter++;
              if (this.hitCounter > 0) {
                if (this.hitHeight != this.maxHealth) {
                  this.hitHeight += 20;
                  if (this.hitHeight >= this.maxHealth)
                    this.hitHeight = this.maxHealth;
                }
                this.hitCounter = 0;
              }
              break;
            }
            default: break;
          }
          prizeSprite.deactivate();
        }
      }

      if (game.gates != null) {
        TrapSprite trapSprite;
        if ((trapSprite = (TrapSprite)GameScreen.findCollision(getBorder(true), game.gates)) != null) {
          // Only gates in animation 1 block. Moving right puts the box edge on the gate's x;
          // moving left puts it on the gate's x plus its width.
          if (trapSprite.animIndex == 1) {
            if (this.velX > 0)
              prevX = (trapSprite.posX
                - (GameLoader.boxOffsets[this.spriteSet][(this.animIndex << 1)]
                + GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1)]));
            else if (this.velX < 0)
              prevX = (trapSprite.posX + trapSprite.width
                + (GameLoader.boxOffsets[this.spriteSet][(this.animIndex << 1)]
                + GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1)]));
            if (animIndex == 1)
              setMode((byte)0);
            if (animIndex == 7)
              setMode((byte)2);
          }
        }
      }

      checkTransition();

      int step = 0;
      try {
        if (GameLoader.slopes != null) {
          int found = -1;
          int slopeY = 0;
          step = 2;
          int index = 0;
          // GameLoader.slopes is assumed to be present and non-empty when not null. An empty array
          // just clears slopeIndex and onSlope.
          while (index < GameLoader.slopes.length) {
            // each slope is packed as x:11 bits, y:11 bits, size:9 bits, side:1 bit
            step = 3;
            // Example: x 100, y 50, size 32. On side 0 the surface falls left to right, so at
            // prevX 110 it is at 50 + 32 - 10 = 72; on side 1 it is at 50 + 10 = 60.
            int sx = GameLoader.slopes[index] >> 21 & 0x7ff;
            step = 4;
            int sy = GameLoader.slopes[index] >> 10 & 0x7ff;
            step = 5;
            int size = GameLoader.slopes[index] >> 1 & 0x1ff;
            int side = GameLoader.slopes[index] & 1;
            if (prevX < sx || prevX > sx + size || prevY < sy || prevY > sy + size) {
              // Leaving the slope stood on while not rising: prevY is set to that end's height so
              // the player steps off at the slope's edge.
              if (this.velY >= 0 && this.onSlope && this.slopeIndex == index) {
                if (prevX > sx + size) {
                  if (side != 1)
                    this.prevY = sy;
                  else
                    this.prevY = sy + size;
                } else if (prevX < sx) {
                  if (side == 1)
                    this.prevY = sy;
                  else
                    this.prevY = sy + size;
                }
              }
              index++;
              continue;
            }
            int dist2edge = prevX - sx;
            step = 8;
            slopeY = side == 0 ? sy + size - dist2edge : sy + dist2edge;
            boolean touch = false;
            // Contact tolerance: 5 px when falling or still, 13 px when moving sideways without
            // falling, so walking keeps to the surface.
            if (velY > 0) {
              if (prevY >= slopeY - 5) {
                touch = true;
              }
            } else if (velX != 0) {
              if (prevY >= slopeY - 13) {
                touch = true;
              }
            } else if (prevY >= slopeY - 5) {
              touch = true;
            }
            if (touch) {
              found = index;
              this.slopeIndex = (byte) index;
              this.onSlope = true;
            }
            // The scan stops at the first slope whose box holds the point, even without contact,
            // and then onSlope is cleared below.
            break;
          }
          if (found != -1) {
            // Contact ends jumps and falls; except during mode 4, prevY then follows the surface.
            if ((this.animIndex == 3 || this.animIndex == 4
                || this.animIndex == 5 || this.animIndex == 15)
                && this.velY >= 0) {
              setMode((byte)0);
            }
            if (this.animIndex != 4 && this.velY >= 0) {
              this.prevY = slopeY;
            }
          } else {
            this.slopeIndex = -1;
            this.onSlope = false;
          }
        }
      } catch (Exception exception) {
        System.out.println(new StringBuffer()
        .append("check slop debug  = ").append(step).append(" ex =  ").toString());
      }

      checkPlatforms();

      if (game.hooks != null) {
        if (!isHolding()) {
          PathSprite hook;
          // A hook is caught only from at or above its y. It is released once the getBorder(false)
          // box stops overlapping it.
          if ((hook = (PathSprite)GameScreen.findCollision(getBorder(true), game.hooks)) != null
            && this.posY <= hook.posY) {
            grabbedHook = hook;
            hook.setListener(this);
            if (animIndex == 3
              || animIndex == 4
              || animIndex == 5
              || animIndex == 15) {
              setMode((byte)0);
            }
          }
        } else if (!GameSprite.intersects(getBorder(false), grabbedHook.getBorder())) {
          grabbedHook.setListener((Character) null);
          grabbedHook = null;
        }
      }

      checkActors();

      try {
        // All damage sources are tested in the same frame, so several can land together before the
        // blink starts.
        if (animTimer == 0) {
          EnemySprite bullet;
          int area[] = getBorder(true);
          if ((bullet = (EnemySprite)GameScreen.findCollision(area, game.enemyBullets)) != null) {
            switch (bullet.spriteSet) {
              case 1:
                ShotSprite.spawn(bullet.posX, bullet.posY, 1, 13, 2);
                break;
              case 3:
                ShotSprite.setHero(this);
                ShotSprite.spawnFollowing(bullet.posX, bullet.posY,
                    13, 1,
                    1, false, true);
                break;
              default:
                break;
            }
            bullet.active = false;
            reduceLife(1);
          }
          Trigger trigger;
          if (game.enemies != null) {
            if ((trigger = (Trigger)GameScreen.findCollision(getBorder(false), game.enemies)) != null) {
              // Touching an enemy deals 5, so with the starting 4 hit points one touch kills.
              reduceLife(5);
            }
          }
          PathSprite pathSprite;
          if (game.paths != null) {
            if ((pathSprite = (PathSprite)GameScreen.findCollision(getBorder(false), game.paths)) != null
              && pathSprite.animIndex == 0) {
              reduceLife(1);
            }
          }
          TrapSprite trapSprite;
          if (game.traps != null) {
            if ((trapSprite = (TrapSprite)GameScreen.findCollision(area, game.traps)) != null) {
              reduceLife(1);
            }
          }

          if (game.subState == 2 && this.needsReset && GameSprite.intersects(getBorder(true), game.getExitArea())) {
            game.setState((byte)3, (byte)2);
            this.needsReset = false;
          }
          if (game.isInGoal(area)) {
            game.goalReached = true;
          }
        }
      } catch (Exception exception) {
        System.out.println(new StringBuffer()
            .append("check trans ex =- ")
            .append(exception).toString());
      }

      // The camera follows the player only in subState 2 with scrolling on.
      if ((game.subState == 2) && (game.scrollEnabled) && (game.subState != 10)) {
        game.checkCamera(getBorder(true));
      }
    }
    catch (Exception exception) {
      System.out.println(new StringBuffer().append("checkother erro =  ").append(exception).append(" debug =").append(0).toString());
    }
  }

  private void checkActors() {
    if (game.buttons != null) {
      for (int index = 0; index < game.buttons.length; index++) {
        // A landing needs the player falling, the getBorder(true) box over the button while
        // getBorder(false) is not, and posY at or above the button's top.
        if ((this.velY > 0 && !GameSprite.intersects(game.buttons[index].getBorder(), getBorder(false)))
          && GameSprite.intersects(game.buttons[index].getBorder(), getBorder(true))
          && this.posY <= game.buttons[index].posY - game.buttons[index].height
          ) {
          this.ridingMob = game.buttons[index];
          setMode((byte)0);
          // Stands 8 px below the top line, and the button is told it is ridden.
          this.prevY = (game.buttons[index].posY
              - game.buttons[index].height + 8);
          game.buttons[index].setTarget(this);
          System.out.println("22222222222222222222222222");
          }
      }
      if (this.ridingMob != null) {
          if (!GameSprite.intersects(getBorder(true), ridingMob.getBorder())) {
            ridingMob = null;
          }
      }
      for (int index = 0; index < game.buttons.length; index++) {
        if (this.ridingMob == null
          && GameSprite.intersects(game.buttons[index].getBorder(), getBorder(true)) && !game.buttons[index].equals(game.buttons)) {
          // Touching a button without riding it pushes the player out 10 px past its half width,
          // on the side the player is on.
          if (this.posX < game.buttons[index].posX) {
            this.prevX = (game.buttons[index].posX
                - game.buttons[index].width / 2
                - 10);
          } else if (this.posX > game.buttons[index].posX) {
            this.prevX = (game.buttons[index].posX
                + game.buttons[index].width / 2
                + 10);
          }
          if (animIndex == 1) {
            setMode((byte)0);
          }
        }
      }
    }
  }

  /**
   * Chests are landed on, stood on, bumped into and pushed. A shown switch near the player during
   * an attack by sprite set 11 starts mode 13.
   */
  private void checkPlatforms() {
    if (game.chests != null) {
      PlayerSprite anime[] = game.chests;
      PlayerSprite landed = null;
      int count = 0;
      for (int i = 0; i < anime.length; i++) {
        if (this.velY > 0 && !GameSprite.intersects(anime[i].getBorder(), getBorder(false))
            && GameSprite.intersects(anime[i].getBorder(), getBorder(true))
            && this.posY <= anime[i].posY - anime[i].height) {
          // If several chests qualify, the last one in the array becomes the platform.
          landed = anime[i];
          count++;
        }
      }
      if (count != 0) {
        setMode((byte)0);
        this.platform = landed;
        this.prevY = landed.posY - landed.height + 1;
        count = 0;
      }
      if (this.platform != null && !GameSprite.intersects(getBorder(true), this.platform.getBorder())) {
        this.platform = null;
      }
      // Running, pushing or mode 7 on top, at exactly the top line plus 1, keeps the chest as the
      // platform.
      for (int i = 0; i < anime.length; i++) {
        if (GameSprite.intersects(anime[i].getBorder(), getBorder(true))
            && posY == anime[i].posY - anime[i].height + 1
            && (this.animIndex == 7 || this.animIndex == 1 || this.animIndex == 6)) {
          landed = anime[i];
          count++;
        }
      }
      if (count != 0) {
        this.platform = landed;
        this.prevY = landed.posY - landed.height + 1;
      }
      for (int i = 0; i < anime.length; i++) {
        // Side contact with a chest other than the platform: the player is pushed out 10 px past
        // its half width. Running into it starts pushing with ability bit 2, or stops otherwise.
        if (GameSprite.intersects(anime[i].getUpperBorder(), getBorder(true))
            && !anime[i].equals(this.platform)) {
          this.platformIndex = i;
          if (this.animIndex != 6) {
            if (this.posX < anime[i].posX) {
              this.prevX = (anime[i].posX
                  - anime[i].width / 2 - 10);
            } else if (posX > anime[i].posX) {
              this.prevX = (anime[i].posX
                  + anime[i].width / 2 + 10);
            }
            if (this.animIndex == 1 && anime[i].touchesFeet(getBorder(true))) {
              if ((abilityFlags & 2) != 0) {
                setMode((byte)6);
              } else {
                setMode((byte)0);
              }
            }
          } else if (this.animIndex == 6 && anime[i].touchesFeet(getBorder(true))) {
            if ((byte)(flags & 1) == 1
              && posX < anime[i].posX) {
              this.prevX = (anime[i].posX
                - anime[i].width / 2
                - (GameLoader.boxOffsets[this.spriteSet][(this.animIndex << 1)]
                    + GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1)]) + 3);
            } else if ((byte)(flags & 1) == 0 && posX > anime[i].posX) {
              this.prevX = (anime[i].posX
                + anime[i].width / 2
                + (GameLoader.boxOffsets[this.spriteSet][(this.animIndex << 1)]
                    + GameLoader.boxSizes[this.spriteSet][(this.animIndex << 1)]) - 3);
            }
            // push the block only when facing it
            if (posX < anime[i].posX && (byte)(flags & 1) == 1
              || posX > anime[i].posX && (byte)(flags & 1) == 0) {
              PlayerSprite pushed = anime[i];
              int iVel = this.velX;
              if (pushed.velY <= 0) {
                // The chest moves by the player's velX. If the column it moves into is solid on
                // any row between its top and bottom, it stops flush against that column.
                int targetX = pushed.posX + iVel;
                pushed.velX = iVel;
                int topRow = GameScreen.tileToCellHigh(pushed.posY - pushed.height) + 1;
                int bottomRow = GameScreen.tileToCellHigh(pushed.posY) - 1;
                int frontColumn = iVel > 0 ? GameScreen.tileToCellLow(targetX + pushed.width / 2)
                    : GameScreen.tileToCellLow(targetX - pushed.width / 2);
                int row = topRow;
                while (true) {
                  if (row > bottomRow) {
                    if (iVel != 0) {
                      int tryDiffXStart = Math.max(pushed.posX, targetX);
                      int tryDiffXEnd = Math.min(pushed.posX, targetX);
                      // Along the way, every x must have a tile of 2, 4 or -2 under the chest. If
                      // one does not, velY grows by 4 up to 16 and the scan stops; ground keeps
                      // the chest on the row line with velY 0.
                      for (int tryX = tryDiffXEnd; tryX <= tryDiffXStart; ++tryX) {
                        int leftSpx = GameScreen.tileToCellLow(tryX - pushed.width / 2 + 2);
                        int rightSpx = GameScreen.tileToCellLow(tryX + pushed.width / 2 - 2);
                        int rpyFooting = GameScreen.tileToCellLow(pushed.posY);
                        boolean grounded = false;
                        for (int column = leftSpx; column <= rightSpx; ++column) {
                          int tile;
                          if ((tile = game.tileAt(column, rpyFooting)) == 2
                              || tile == 4 || tile == -2) {
                            grounded = true;
                            break;
                          }
                        }
                        if (!grounded) {
                          pushed.velY += 4;
                          if (pushed.velY >= 16)
                            pushed.velY = 16;
                          break;
                        }
                        pushed.posY = rpyFooting << 4;
                        pushed.velY = 0;
                      }
                    }
                    pushed.posX = targetX;
                    break;
                  }
                  int tile;
                  if (Character.isSolid(tile = game.tileAt(frontColumn, row))) {
                    if (iVel > 0) {
                      targetX = (frontColumn << 4) - pushed.width / 2;
                    } else if (iVel < 0) {
                      targetX = (frontColumn + 1 << 4) + pushed.width / 2 - 1;
                    }
                    pushed.posX = targetX;
                    break;
                  }
                  row++;
                }
              }
            }
          }
        } else if (i == platformIndex && this.animIndex == 6) {
          setMode((byte)1);
        }
      }
    }
    try {
      if (game.switches != null) {
        int iCoords[] = getBorder(true);
        int area[] = new int[4];
        // The search box is shifted 35 px toward the facing side and has 15 subtracted from its
        // third value.
        int shift = (byte)(flags & 1) == 1 ? 35 : -35;
        area[0] = iCoords[0] + shift;
        area[1] = iCoords[1];
        area[2] = iCoords[2] - 15;
        area[3] = iCoords[3];
        Trigger trigger;
        if ((trigger = (Trigger)GameScreen.findCollision(area, game.switches)) != null
            && trigger.animIndex == 5 && spriteSet == 11
            && attacking && this.animIndex != 13) {
          ShotSprite.showBar = true;
          ShotSprite.setBarPosition(trigger.posX - 30, trigger.posY - 60);
          setMode((byte)13);
        }
      }
    }
    catch (Exception exception) {
      System.out.println(new StringBuffer()
      .append("checkSwitch error = ").append(exception).append(" debug = ").append(0).toString());
    }
  }

  final int getSpan() {
    // Full width. Example: hitWidth 5 gives 10.
    return hitWidth + hitWidth;
  }

  /**
   * Reports whether the current script entry is done. 61 never ends here, because update calls
   * onTrigger itself, and 100 ends when frameCounter2 passes frameLimit.
   */
  final boolean checkCondition() {
    switch (this.scratch[0]) {
      case 61: {
        return false;
      }

      case 100: { // wait
        if (this.frameCounter2 > this.frameLimit) {
          return true;
        }
        break;
      }
      case 1: {
        // Walk to x = scratch[1]: the player turns toward it, starts running from standing and
        // stops on reaching it.
        int rx = this.scratch[1];
        if (posX == rx) {
          setMode((byte)0);
          return true;
        }
        else {
          if (prevX2 < rx
            && (byte)(flags & 1) != 1) {
            setDirection((byte) 0, (byte) 1);
          } else
          if (prevX2 > rx
            && (byte)(flags & 1) != 0)
            setDirection((byte) 0, (byte) 0);
          velX = applyFacing(velX);
          if (animIndex == 0) {
            setMode((byte)1);
          }
          // stepped past the target
          if ((prevX2 - rx) * (posX - rx) < 0) {
            posX = this.scratch[1];
            setMode((byte)0);
            return true;
          }
        }
        break;
      }
      default: {
        if (this.scratch[0] < 0) {
          return true;
        }
        // Any other mode entry ends once its animation reaches its last frame; negative entries
        // end at once.
        if (this.frameCounter >= spawnData.length - 1) {
          return true;
        }
        break;
      }
      case 3:
      case 4:
      case 5:
      case 15:
      {
        // Jump and fall entries end when the player stands again.
        if (animIndex == 0) {
          return true;
        }
        // Movement entries end on landing or, when they carry a count, once frameCounter2 passes
        // it.
        if (this.scratch.length > 1
         && frameCounter2 > frameLimit) {
          return true;
        }
        break;
      }
    }
    return false;
  }

  private boolean isHolding() {
    if (grabbedHook != null) {
      return true;
    }
    return false;
  }

  final void applyState(int action) {
  }

  /**
   * Applies damage unless shielded and always enters the hit mode first. A negative amount counts
   * as 1 point, so 4 hit points with 5 damage go to -1, are held at 0 and start the death.
   */
  final void reduceLife(int iDamage) {
    if ( shielded )
      return;
    setMode((byte)11);
    int num1 = iDamage;
    if (num1 >= 0)
    {
      this.hitHeight -= num1;
    } else {
      this.hitHeight -= 1;
    }
    // At zero hit points the charge is also cleared. animTimer is reset so the death
    // does not blink.
    if (this.hitHeight <= 0)
    {
        this.hitHeight = 0;
        this.charge = 0;
        setMode((byte)14);
      this.animTimer = 0;
    }
  }

  final void paint(Graphics graphics) {
    super.paint(graphics);
  }
}
