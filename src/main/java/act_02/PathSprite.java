/*
 * Moves and draws level objects driven by GameLoader table rows, with depth choosing one of two
 * kinds. For depth 0 the constructor loads a pathData row, and update does one of three things:
 * swings the object on an ellipse, walks it around a closed loop of waypoints, or runs a
 * blink-and-vanish timer on a linked paths entry; it then shifts any attached listener by the same
 * step. For depth 100 the object is a strip of pieces from hookData; paint draws each piece at its
 * hookPieces position, and update pushes the listener sideways by speed. Objects with done set
 * never move.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A path-driven object. Depth 0 reads one pathData row and moves according to behavior; depth 100
 * reads a hookData row that lists a strip of pieces and pushes an attached listener sideways.
 */
public final class PathSprite extends GameSprite {
  /**
   * hookData row this depth-100 object came from; paint uses it as the row into hookPieces.
   */
  private byte index;
  /**
   * Depth-100 mode from hookData: 0 pushes the listener left and 1 pushes it right, and 4 times
   * the mode is the first spriteAnimations row for this mode's four group codes.
   */
  private byte pathMode;
  /**
   * Group codes matched in paint for depth 100; a code's position picks its spriteAnimations row, and a
   * code not in this list draws frame 0.
   */
  private static byte[] typeIds = {20, 5, 1, 10};
    
  /**
   * Waypoint coordinates copied from pathData starting at column 8, stored as x,y pairs, so pair k
   * sits at indexes 2k and 2k+1.
   */
  private short[] waypoints;
  short behavior; 
  /**
   * Pair indexes of the segment being travelled; nextWaypoint wraps to 0 after the last pair, so
   * the path is a closed loop.
   */
  private short prevWaypoint;
  private short nextWaypoint;
  /**
   * Full swing sizes for behavior 2; update halves them, so the object moves up to half this far
   * on each side of baseX, baseY.
   */
  private short amplitudeX;
  private short amplitudeY;
  /**
   * Group code of each piece in the strip, copied from hookData starting at column 6; piece i is
   * drawn at pair i of hookPieces[index].
   */
  private short[] groupTypes;
  /**
   * Tick counter for behavior 11, read and written on the paths entry at linkedIndex by whichever
   * sprite runs that update.
   */
  private short pickupTimer;

  /**
   * Pixels per tick that a depth-100 object pushes its listener.
   */
  private short speed;
  /**
   * pathData row index of a depth-0 object; behavior 11 uses it to pick which game.paths entry to
   * drive.
   */
  private short linkedIndex;
  
  /**
   * Centre of the behavior 2 ellipse.
   */
  private int baseX;
  private int baseY;
  
  /**
   * Start and end points of the current segment; behavior 3 measures its travelled distance from
   * lastPoint.
   */
  private int[] lastPoint = new int[2];
  private int[] nextPoint = new int[2];
  
  /**
   * Cleared and restored by behavior 11; while false, getBorder and getUpperBorder return null at
   * depth 0, so nothing collides with the object.
   */
  boolean solid = true;
  
  /**
   * Set from pathData column 6; when true, update returns at once, so the object neither moves nor
   * carries its listener.
   */
  boolean done ;
  
  /**
   * Character carried or pushed by this object; null when nothing is attached.
   */
  private Character listener;

  /**
   * Index into the 40-entry sine table: behavior 2 advances it each tick, and behavior 3 sets it
   * from the direction of each segment.
   */
  private short angle = 0;
  
  /**
   * pathLength is used as a row index into pathData or hookData, and spriteDepth both selects the
   * setup and is kept as depth.
   */
  PathSprite(int pathLength, int spriteDepth) {
    this.depth = (short)spriteDepth;
    switch(spriteDepth){
    case 0: {
    	 this.linkedIndex = (short)pathLength;
    	    
    	    // Row layout used here: 0 animIndex, 1 behavior, 3 and 4 start position, 5 speed, 6
    	    // done flag, and from 8 on data specific to the behavior.
    	    short[] data = GameLoader.pathData[pathLength];
    	    this.behavior = data[1];
    	    switch(this.behavior) {
    	    case 2:
    	        this.velX = data[5];
    	         this.baseX= data[3];
    	         this.baseY= data[4];
    	            this.amplitudeX = data[8];
    	            this.amplitudeY = data[9];
    	        break;
    	    case 3:{
    	           // The first 8 columns are the row header, so the rest are waypoint pairs; a row
    	           // needs at least two pairs for nextWaypoint 1 to exist.
    	           this.waypoints = new short[data.length - 8];
    	           System.arraycopy(data, 8, this.waypoints, 0, this.waypoints.length);
    	           this.prevWaypoint = 0;
    	           this.nextWaypoint = (short)(this.prevWaypoint + 1);
    	           // The starting heading comes from the x and y differences between pair 0 and
    	           // pair 1.
    	           this.angle = (short)GameLoader.angleIndex(this.waypoints[this.nextWaypoint << 1] - this.waypoints[this.prevWaypoint << 1], this.waypoints[(this.nextWaypoint << 1) + 1] - this.waypoints[(this.prevWaypoint << 1) + 1]);
    	           this.lastPoint[0] = this.waypoints[this.prevWaypoint << 1];
    	           this.lastPoint[1] = this.waypoints[(this.prevWaypoint << 1) + 1];
    	           this.nextPoint[0] = this.waypoints[this.nextWaypoint << 1];
    	           this.nextPoint[1] = this.waypoints[(this.nextWaypoint << 1) + 1];
    	           // For behavior 3, velX holds the distance added per tick and velY the distance
    	           // travelled along the current segment, which starts at 0.
    	           this.velX = data[5];
    	           this.velY = 0;
    	           break;
    	    }case 11:
    	      this.pickupTimer = 0;
    	      break;
    	    case 20:
    	      this.animIndex = (byte)1;
    	      break;
    	    default:
    	      break;
    	    }
    	    this.posX = data[3];
    	    this.posY = data[4];
    	    this.done = data[6] != 0;
    	    this.spriteSet = 0;
    	    this.animIndex = (byte)data[0];
    	    this.listener = null;
    	    this.active = true;
    	    return;
    }
    case 100: {
    	// Row layout: x, y, width, height minus one, pathMode, speed, then one group code per
    	// piece.
    	short[] data = GameLoader.hookData[pathLength];
        this.posX = data[0];
        this.posY = data[1];
        this.width = data[2];
        // Height is stored one less than used; together with the posY - 1 in getBorder, the hit
        // box reaches one pixel above the stored top while its bottom stays at posY plus the
        // stored height.
        this.height = (short)(data[3] + 1);
        this.pathMode = (byte)data[4];
        this.speed = data[5];
        this.groupTypes = new short[data.length - 6];
        System.arraycopy(data, 6, this.groupTypes, 0, this.groupTypes.length);
        this.index = (byte)pathLength;
        this.spriteSet = 8;
        break;
    }
    default:
        break;
    }
  }

  /**
   * Depth 100 boxes use the raised top set up in the constructor; any other depth returns null and
   * takes part in no collision.
   */
  final int[] getBorder() {
    switch(this.depth) {
    case 0:
    	if(solid==false){
    		return null;
    	}
        return super.getBorder();
    case 100:
        return new int[] {this.posX, this.posY - 1, this.width, this.height};
    default:
        return null;
    }
  }
  /**
   * Solid objects with animIndex 3 use the base class's upper border; other solid depth-0 objects
   * reuse their full border.
   */
  final int[] getUpperBorder() {
	    switch(this.depth) {
	    case 0:
	    	if(solid==false){
	    		return null;
	    	}
	    	if(animIndex==3){
	    		return super.getUpperBorder();
	    	}
	    	return super.getBorder();
	    case 100:
	        return new int[] {this.posX, this.posY - 1, this.width, this.height};
        default:
        	return null;
	    }
  }

  final void update() {
	  
	  if(done){
		  return;
	  }
	  
	  // Position before this tick, so the listener can be moved by exactly the change.
	  int tempX = this.posX;
	  int tempY = this.posY;
	  
	  switch(this.depth) {
	  case 0:
		  switch(this.behavior) {
		  case 2:
			  // elliptic motion around the base point, 40-step sine table
			  this.posX = this.baseX + (this.amplitudeX / 2 * GameLoader.sinTable[this.angle] >> 6);
			  // Offset 10 in a 40-step table is a quarter turn, so y runs a quarter cycle behind x
			  // and the path is an ellipse. Example: amplitudeX 40 and a table value of 64 give 20
			  // * 64 >> 6 = 20 pixels right of baseX.
			  this.posY = this.baseY + (this.amplitudeY / 2 * GameLoader.sinTable[(this.angle + 10) % 40] >> 6);
			  this.angle++;
			  // Wraps back to 0 after the table's last index.
			  if (this.angle > GameLoader.sinTable.length - 1) {
				  this.angle = 0;
			  }
			  break;
		  case 3: {
			    // On these stages, paths entries with animIndex 21 that have moved past fixed
			    // coordinates are switched off.
			    if(GameSprite.game.stage==1 || GameSprite.game.stage==23){
			    	for(int i=0;i<GameSprite.game.paths.length;i++){
			    		if(GameSprite.game.paths[i].animIndex==21 && GameSprite.game.paths[i].posX<=-50){
			    			GameSprite.game.paths[i].active=false;
			    		}
			    	}
			    }else if(GameSprite.game.stage==18){
			    	for(int i=0;i<GameSprite.game.paths.length;i++){
			    		if(GameSprite.game.paths[i].animIndex==21 && GameSprite.game.paths[i].posY<=-50 && GameSprite.game.paths[i].posX<=300){
			    			GameSprite.game.paths[i].active=false;
			    		}
			    	}
			    }else if(GameSprite.game.stage==20){
			    	for(int i=0;i<GameSprite.game.paths.length;i++){
			    		if(GameSprite.game.paths[i].animIndex==21 && GameSprite.game.paths[i].posX>=943 && GameSprite.game.paths[i].posX<=949){
			    			GameSprite.game.paths[i].active=false;
			    		}
			    	}
			    }
			    
			    // velY grows by velX each tick and is the distance from lastPoint. Example: velX 3
			    // gives 3, 6, 9 over three ticks, placed along the heading by the sine table and
			    // divided by 64 through the shift.
			    this.velY += this.velX;
			    this.posX = this.lastPoint[0] + (this.velY * GameLoader.sinTable[this.angle] >> 6);
			    this.posY = this.lastPoint[1] + (this.velY * GameLoader.sinTable[(this.angle + 10) % 40] >> 6);
			    
			    // has the sprite moved past the next waypoint in its direction of travel
			    short dir = this.angle;
			    boolean passed;
			    // Each band of ten angle indexes is one quarter of the circle. The object counts
			    // as past the waypoint once either coordinate crosses the target in that quarter's
			    // direction of travel; an angle outside 0 to 39 never passes.
			    if (dir >= 0 && dir < 10) {
			        passed = this.posX > this.nextPoint[0] || this.posY < this.nextPoint[1];
			    } else if (dir >= 10 && dir < 20) {
			        passed = this.posX < this.nextPoint[0] || this.posY < this.nextPoint[1];
			    } else if (dir >= 20 && dir < 30) {
			        passed = this.posX < this.nextPoint[0] || this.posY > this.nextPoint[1];
			    } else {
			        passed = dir >= 30 && dir < 40 && (this.posX > this.nextPoint[0] || this.posY > this.nextPoint[1]);
			    }
			    if (passed) {
			        // Snap to the waypoint so overshoot does not carry into the next segment, then
			        // make it the new start.
			        this.posX = this.nextPoint[0];
			        this.posY = this.nextPoint[1];
			        this.prevWaypoint = this.nextWaypoint;
			        // Example: with 3 pairs, nextWaypoint 2 is the last one (3 - 1), so it wraps
			        // to 0 and the object heads back to the first point.
			        this.nextWaypoint = (short)(this.nextWaypoint >= this.waypoints.length / 2 - 1 ? 0 : this.nextWaypoint + 1);
			        this.angle = (short)GameLoader.angleIndex(this.waypoints[this.nextWaypoint << 1] - this.waypoints[this.prevWaypoint << 1], this.waypoints[(this.nextWaypoint << 1) + 1] - this.waypoints[(this.prevWaypoint << 1) + 1]);
			        this.lastPoint[0] = this.nextPoint[0];
			        this.lastPoint[1] = this.nextPoint[1];
			        this.nextPoint[0] = this.waypoints[this.nextWaypoint << 1];
			        this.nextPoint[1] = this.waypoints[(this.nextWaypoint << 1) + 1];
			        // Distance restarts at 0 from the new lastPoint.
			        this.velY = 0;
			    }
			    break;
		  }
		  case 11:
			    // Drives paths[linkedIndex]: once a listener is attached it blinks, toggling
			    // every two ticks, until the timer reaches 10. It then loses its border through
			    // solid (false), and it returns after 25 further ticks.
			    int objectId = this.linkedIndex;
			    if (GameSprite.game.paths[objectId].active) {
			        if (GameSprite.game.paths[objectId].solid) {
			            // The countdown starts only when this sprite has a listener and the
			            // target's timer is idle. Example from 1: the increments give 2 and 3
			            // hidden, 4 and 5 shown, 6 and 7 hidden, 8 and 9 shown, and 10 ends the
			            // blink.
			            if ((this.listener!=null) && (GameSprite.game.paths[objectId].pickupTimer == 0)) {
			            	GameSprite.game.paths[objectId].pickupTimer = 1;
			            }
			            if (GameSprite.game.paths[objectId].pickupTimer != 0) {
			            	GameSprite.game.paths[objectId].pickupTimer += 1;
			                if ((GameSprite.game.paths[objectId].pickupTimer / 2) % 2 == 0) {
			                	GameSprite.game.paths[objectId].visible = true;
			                } else {
			                	GameSprite.game.paths[objectId].visible = false;
			                }
			            }
			            if (GameSprite.game.paths[objectId].pickupTimer >= 10) {
			            	GameSprite.game.paths[objectId].pickupTimer = 0;
			            	GameSprite.game.paths[objectId].solid = false;
			            	GameSprite.game.paths[objectId].visible = false;
			            }
			        } else {
			        	// The timer was reset to 0 when the object turned off, so this count
			        	// starts fresh.
			        	GameSprite.game.paths[objectId].pickupTimer += 1;
			            if (GameSprite.game.paths[objectId].pickupTimer >= 25) {
			            	GameSprite.game.paths[objectId].pickupTimer = 0;
			            	GameSprite.game.paths[objectId].solid = true;
			            	GameSprite.game.paths[objectId].visible = true;
			            }
			        }
			    }
				break;
		  default:
			  break;
		  }
		  // Runs after every behavior, including those that leave the position unchanged, in which
		  // case the listener moves by 0.
		  if(listener!=null){
			  listener.moveBy(posX-tempX, posY-tempY);
			  return;
		  }
		  break;
		  
		  
	  case 100:
		  if(listener!=null){
	          // Only pathMode 0 and 1 push; any other mode leaves the listener in place.
	          switch(this.pathMode) {
	          case 0:
	        	  listener.moveBy(-this.speed,0);
	        	  return;
	        	  
	          case 1:
	        	  listener.moveBy(this.speed,0);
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

  /**
   * Draws the object at camera-relative coordinates and normally advances frameCounter once per
   * call.
   */
  final void paint(Graphics g) {
	  
    switch(this.depth) {
    case 0:
    	updateFrame();
        if(this.visible) {
            // frameIndex was refreshed by updateFrame just above, so this lookup uses the current
            // frame.
            short[] frameData = GameLoader.spriteFrames[this.spriteSet][this.frameIndex];
            
            for(int picId = 0; picId < frameData.length / 4; ++picId) {
                short[] e = GameLoader.imageParts[this.spriteSet][Math.abs(frameData[(picId << 2) + 1]) - 1];

                int piX,piY;
                
                // World position plus piece offset minus the camera gives the screen position.
                piX = this.posX + frameData[(picId << 2) + 2] - GameSprite.game.cameraX;
                piY = this.posY + frameData[(picId << 2) + 3] - GameSprite.game.cameraY;
                
                byte finalModifier =  GameSprite.quadrantOf(frameData[picId << 2], frameData[(picId << 2) + 1]);
               
                Image finalImg = GameSprite.game.spriteImages[Math.abs(frameData[picId << 2])];
                
                // A missing image ends paint here, so later pieces are not drawn and frameCounter
                // is not advanced this call.
                if(finalImg == null) {
                    return;
                }
                
                GameLoader.drawFrame(g, e, piX, piY, finalModifier, finalImg);
            }
        }
        
        this.frameCounter++;
        return;
    case 100: {
        // Printed together with any exception caught below.
        int debug = 0;
        try {
            debug = 1;
            for(int i = 0; i < this.groupTypes.length; ++i) {
                
                // Keeps the frame at 0 or 1 before it indexes spriteAnimations; the counter is advanced
                // once per paint, after all pieces.
                this.frameCounter = this.frameCounter >= 2?(byte)0:this.frameCounter;
                short groupType = this.groupTypes[i];
                byte frame = this.frameCounter;
                int typeIdx = 0;
                byte frameId;

                // Linear search of typeIds. The match position and pathMode together pick the row,
                // so each pathMode owns four consecutive rows. Example: pathMode 1 and group code
                // 1 (position 2) read row 4 * 1 + 2 = 6.
                while(true) {
                    if(typeIdx >= typeIds.length) {
                        frameId = 0;
                        break;
                    }
                    if(groupType == typeIds[typeIdx]) {
                        frameId = GameLoader.spriteAnimations[this.spriteSet][4 * this.pathMode + typeIdx][frame];
                        break;
                    }

                    ++typeIdx;
                }

                this.frameIndex = frameId;

                // hookPieces holds an x,y pair per group piece, in the same order as groupTypes.
                short picX = GameLoader.hookPieces[this.index][i << 1];
                short picY = GameLoader.hookPieces[this.index][(i << 1) + 1];
                // Pieces off the 240 by 320 screen are skipped; pieces with group code 5 are
                // treated as 80 wide and all others as 16, each 16 high.
                if(GameSprite.overlapsScreen(picX, picY, this.groupTypes[i] == 5?80:16, 16, GameSprite.game.cameraX, GameSprite.game.cameraY, 240, 320)) {
                	
                    short[]  dAni=GameLoader.spriteFrames[this.spriteSet][this.frameIndex];

                    for(int d = 0; d < dAni.length / 4; ++d) {
                        short[] aPicinfo = GameLoader.imageParts[this.spriteSet][Math.abs(dAni[(d << 2) + 1]) - 1];
                        int piX = picX + dAni[(d << 2) + 2] - GameSprite.game.cameraX;
                        int piY = picY + dAni[(d << 2) + 3] - GameSprite.game.cameraY;
                        
                        byte finalModifier = GameSprite.quadrantOf(dAni[d << 2], dAni[(d << 2) + 1]);
                       
                        Image finalImg = GameSprite.game.spriteImages[Math.abs(dAni[d << 2])];

                        // A missing image here skips only that part and logs it, while depth 0
                        // stops painting altogether.
                        if(finalImg != null) {
                        GameLoader.drawFrame(g, aPicinfo, piX, piY, finalModifier, finalImg);
                        } else {
                            System.out.println("TRANS.STRAP PIC NOT EXIST picId = " + dAni[d << 2] + " SP = " + (GameSprite.game.stage + 1));
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception stops the remaining pieces, but frameCounter is still advanced below.
            System.out.println("ex = " + ex + " debug = " + debug);
        }

        ++this.frameCounter;
        break;
    }
    default:
        break;
    }


  }

  /**
   * Attaches the character that update carries or pushes, or detaches it when given null; behavior
   * 11 also checks it to start its countdown.
   */
  final void setListener(Character listener) {
      this.listener = listener;
  }
}
