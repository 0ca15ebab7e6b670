/*
 * Builds and runs level objects whose kind comes from actorType: types 0 and 2 load from actor
 * tables, and type 3 traps load from frameSpecs with a trapType sub-kind. getBorder turns each
 * kind's position, size and, for some traps, the current frame into a hit rectangle. update
 * compares those rectangles with the player's to change shared game state: the state of a linked
 * areas entry for type 0, active flags across areas for type 2, and countdowns, falling and
 * sliding for armed type 3 traps. paint draws the current frame's pieces and advances frameCounter
 * only in subStates 2 and 9.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrapSprite extends GameSprite {
  private short[] extraData;
  /**
   * Vertical shift of the trapType 10 slider, moved in steps of 2 between 0 and just past -(height
   * - 32); it also shifts the slider's hit box and drawing.
   */
  private short bounceOffset;
  /**
   * Countdown for trapType 5: 0 is idle, 1 to 5 is blinking, and reaching 6 starts the fall.
   */
  private short stepCount = 0;
  private short animSpeed;
  private short startFrame;
  /**
   * Row index of a type 0 or 2 object; type 0 uses it to pick its areas entry.
   */
  private short spriteIndex;
  
  /**
   * actorType from the constructor; it picks the branch taken in getBorder, update and paint.
   */
  private short type;
  
  /**
   * Sub-kind of a type 3 object, taken from column 3 of its frameSpecs row.
   */
  private byte trapType;
  
  /**
   * frameSpecs row index of a trap; trapType 7 uses it to pick its areas entry and its hitFlags
   * slot.
   */
  private byte itemIndex;
  private byte frameStart;
  
  /**
   * Read by type 2 update in subState 9 to choose between switching areas off and switching them
   * on.
   */
  boolean flipped;
  
  boolean armed;
  
  /**
   * Set when the trapType 5 countdown finishes; from then on update moves the trap down by velY
   * each tick.
   */
  private boolean falling;
  
  /**
   * Flags set by trapType 7 when the player enters its zone, at index itemIndex % 5.
   */
  private boolean[] hitFlags;
  
  /**
   * Direction of the trapType 10 slider: true while bounceOffset decreases, false while it climbs
   * back to 0.
   */
  private boolean bouncing = false;
  
  /**
   * Seven x,y offsets per row, one per frame, for trapType 1 hit boxes; the row is picked by
   * animIndex % 2.
   */
  private static byte[][] hopOffsets = {
    { -85, -63, -65, -52,
      -43, -39, -16, -32, 11, -39, 33, -52, 53, -63 },

    { -85, -63, -65, -52,
      -43, -39, -16, -32, 11, -39, 33, -52, 53, -63 }
  };
  
  /**
   * Three x,y offsets per row for trapType 3 hit boxes, each pair shared by two consecutive
   * frames.
   */
  private static byte[][] pathOffsets = {
    {  -30, -32,  34, -43, -32, -32 },
    {  -45, -32,   5, -32,  48, -32 },
    {  -52, -70,  -6, -70,  41, -70 }
  };

  static {
    byte[][] springOffsets = {{-30, 6}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {35, 5}, {0, 0}};
  }

  /**
   * group is used only by type 3, as the first frameSpecs index.
   */
  TrapSprite(int group, int index, int actorType) {
    this.type = (short) actorType;
    this.visible = true;
    switch (actorType) {
    case 0: {
      // Row layout: x, y, width, height, frameStart, animSpeed, startFrame.
      short[] data = GameLoader.autoActorData[index];
      this.posX = data[0];
      this.posY = data[1];
      this.width = data[2];
      this.height = data[3];
      this.frameStart = (byte) data[4];
      this.animSpeed = data[5];
      this.startFrame = data[6];
      this.spriteIndex = (byte) index;
      this.animIndex = 0;
      this.spriteSet = 5;
      this.active = true;
      return;
    }
    case 1: {
      // this type has no data table, so setting it up always fails
      short[] data = null;
      this.posX = data[0];
      this.posY = data[1];
      this.width = data[2];
      this.height = data[3];
      this.spriteSet = data[4];
      this.animIndex = (byte) data[5];
      this.extraData = new short[data.length - 7];
      this.bounceOffset = this.height;
      System.arraycopy(data, 7, this.extraData, 0, this.extraData.length);
      this.active = true;
      return;
    }
    case 2: {
      // Row layout: x, y, width, height, animIndex.
      short[] data = GameLoader.manualActorData[index];
      this.posX = data[0];
      this.posY = data[1];
      this.width = data[2];
      this.height = data[3];
      this.animIndex = (byte) data[4];
      this.spriteIndex = (byte) index;
      this.spriteSet = 7;
      this.bounceOffset = this.height;
      this.active = true;
      return;
    }
    case 3: {
      try {
        // Row layout: x, y, animIndex, trapType, arm flag, width, height, then columns from 7 that
        // depend on the trapType.
        short[] data = GameLoader.frameSpecs[group][index];
        this.posX = data[0];
        this.posY = data[1];
        this.animIndex = (byte) data[2];
        this.trapType = (byte) data[3];
        this.width = data[5];
        this.height = data[6];
        switch (data[3]) {
        case 4:
          this.frameStart = (byte) data[7];
          this.velY = (byte) data[8];
          this.itemIndex = (byte) index;
          break;
        case 5:
          this.itemIndex = (byte) index;
          this.falling = false;
          this.velY = (byte) data[7];
          break;
        case 6:
          this.visible = false;
          this.frameCounter = 0;
          break;
        case 7:
          this.hitFlags = new boolean[9];
          this.velY = (byte) data[7];
          this.itemIndex = (byte) index;
          break;
        case 10:
          // A trapType 10 slider starts at offset 0, moving with bouncing true.
          this.bouncing = true;
          this.bounceOffset = 0;
          break;
        default:
          break;
        }
        // A data[4] of -1 sets armed, and update runs type-3 behaviour only while armed is
        // true.
        this.armed = (data[4] == -1);
        this.spriteSet = 14;
      } catch (Exception ex) {
        System.out.println("trap ex = "+ex+"data = "+trapType);
      }
      this.active = true;
      break;
    }
    default:
      break;
    }
  }

  /**
   * Reloads a type 3 trap from another frameSpecs row, always reading column 7 into velY and
   * clearing falling; type, active, visible, stepCount and bouncing keep their values.
   */
  final void reset(int prevState, int stateId) {
  try {
     short[] data = GameLoader.frameSpecs[prevState][stateId];
    this.posX = data[0];
    this.posY = data[1];
    this.animIndex = (byte)data[2];
    this.trapType = (byte)data[3];
    this.width = data[5];
    this.height = data[6];
    itemIndex = (byte)stateId;
    falling = false;
    velY = (byte)data[7];
    armed = (data[4] == -1);
    
    this.spriteSet=14;
    } catch (Exception ex) {
    	System.out.println("trap ex = "+ex+"data = "+trapType);
    }
  }
  
  /**
   * Returns the base class rectangle for every type, without the type-specific boxes of getBorder.
   */
  final int[] getUpperBorder(){
	  return super.getBorder();
  }
  
  final int[] getBorder() {
	 
	  switch(this.type){
	  case 0:
	      // Example: a type 0 actor at (100, 50) has its box at (110, 74), with its own size.
	      return new int[] {posX + 10, posY + 24, width, height};
	      
	  case 1:
		  return new int[] {
	                posX,
	                posY + bounceOffset - 21,
	                width,
	                21
	            };
	      
	  case 2:
	      return super.getBorder();
	      
	  case 3:
		 
	  switch(this.trapType){
	      case 0:
	          return new int[] {posX - 3, posY - 40, width, height};
	      case 1:
	          // Example: animIndex 1 and frameIndex 9 reduce to frame 2, which reads entries 4 and
	          // 5 (-43 and -39) and gives a box at (posX - 36, posY - 29).
	          switch (animIndex) {
	          case 1:
	          case 2:
	              // frameIndex itself is reduced, so asking for the border changes the stored
	              // frame.
	              frameIndex %= 7;
	              break;
	          }
	          // Offsets are stored as seven x,y pairs, so frame f reads entries 2f and 2f+1 of the
	          // row picked by animIndex parity.
	          return new int[] {
	                posX + hopOffsets[animIndex % 2][frameIndex << 1] + 7,
	                posY + hopOffsets[animIndex % 2][(frameIndex << 1) + 1] + 10,
	                width,
	                height};
	      case 3:
	          // Example: animIndex 7 and frameIndex 3 use row 1 and pair 3 / 2 = 1, an offset of
	          // (5, -32).
	          switch (animIndex) {
	          case 2:
	          case 7:
	          case 8:
	              frameIndex %= 6;
	              break;
	          }
	          // A row holds three x,y pairs for six frames. Frame 5 has no hit area.
	          if (frameIndex == 5) {
	              return null;
	          }
	          return new int[] {
	                posX + pathOffsets[animIndex % 2][(frameIndex / 2) << 1],
	                posY + pathOffsets[animIndex % 2][((frameIndex / 2) << 1) + 1],
	                width,
	                height};
	      case 4:
	          // Centred on posX, with posY as the bottom edge.
	          return new int[] {posX - width / 2, posY - height, width, height};
	      case 5:
	    	  return super.getBorder();
	          
	      case 6:
	          // Hidden or frameless traps of this kind cannot be hit.
	          if (frameIndex == -1 || !visible) {
	             return null;
	          }
	          return super.getBorder();
	          
	      case 7:
	          // Centred on posX and raised half a height above where the trapType 4 box would be.
	          return new int[] {posX - width / 2, posY - height - height / 2, width, height};
	      case 10:
	          // A centred strip half as wide and one sixth as tall, whose bottom follows posY +
	          // bounceOffset. Example: width 32 and height 48 give (posX - 8, posY - 8 +
	          // bounceOffset), 16 by 8.
	          return new int[] {posX - width / 2 + width / 4, posY - height / 6 + bounceOffset, width / 2, height / 6};
	      default:
	          return null;
	      }
	  default:
	      break;
	  }
	  
    return null;
  }
  
  final void update() {
	  
	  try{
      switch(this.type){
      case 0:
    	  // While subState is 10, a player touch sets the linked area's state to 1 and no touch
    	  // leaves it unchanged; in any other subState it is set to 0 every tick.
    	  if(GameSprite.game.subState==10){
	              if(GameSprite.game.areas!=null && GameSprite.intersects(GameSprite.game.player.getBorder(true), getBorder())){
	                  GameSprite.game.areas[spriteIndex].setState(1);
	                  return;
	              }
	              break;
    	  }
    	  GameSprite.game.areas[spriteIndex].setState(0);
    	  return;
           
      case 1:
           return;
           
      case 2:
    	  // In subState 9, flipped switches off every active areas entry with animIndex 1;
    	  // unflipped switches all of them back on.
    	  if(GameSprite.game.subState==9){
            if(flipped){
	              for(int i=0;i<GameSprite.game.areas.length;i++){
	                  if(GameSprite.game.areas[i].active){
	                      if(GameSprite.game.areas[i].animIndex==1){
	                    	  GameSprite.game.areas[i].active=false;
	                      }
	                  }
	              }
            }else{
	              for(int i=0;i<GameSprite.game.areas.length;i++){
	                      GameSprite.game.areas[i].active=true;
	              }
            }
            
            return;
    	  }
    	  break;
      case 3:
    	  
    		  try {
    	          // Unarmed traps and trapTypes 0, 4 and 9 do nothing here; trapTypes without a
    	          // case return at once.
    	          if (armed ) {
    	              switch (this.trapType) {
    	              case 0:
    	              case 4:
    	              case 9:
    	            	  break;
    	            	  
    	              case 5:
    	            	  // Example: checkPlayerContact sets 1; the following ticks give 2 shown,
    	            	  // 3 hidden, 4 shown and 5 hidden, and then 6 ends the blink and starts
    	            	  // the fall.
    	            	  if ((this.stepCount != 0)) {
    	                      this.stepCount += 1;
    	                      if (this.stepCount % 2 == 0) {
    	                          this.visible = true;
    	                      } else {
    	                          this.visible = false;
    	                      }
    	                      if ((this.stepCount >= 6)) {
    	                          this.stepCount = 0;
    	                          this.falling = true;
    	                          this.visible = true;
    	                      }
    	                  }
    	                  // Runs after the countdown step, so a countdown started here first
    	                  // advances on the next tick.
    	                  checkPlayerContact();
    	                  // The trap does not move during the countdown, because stepCount must be
    	                  // back at 0.
    	                  if (this.active && this.falling && this.stepCount == 0) {
    	                      posY += velY;
    	                  }
    	                  // Once falling, the trap deactivates as soon as its box no longer meets
    	                  // the player's rectangle.
    	                  if (!(GameSprite.intersects(getBorder(), GameSprite.game.playerRect())) && (this.falling)) {
    	                      this.active = false;
    	                  }
    	                  break;
    	            	  
    	              case 6:
    	            	  this.visible=true;
    	            	  break;
    	            	  
    	              case 7:
    	            	  checkPlayerContact();
    	            	  break;
    	            	  
    	              case 10:
    	            	  // Example with height 40: the limit is -8, so bounceOffset goes 0, -2,
    	            	  // ..., -8, -10, then reverses and climbs back by 2 to 0, where it turns
    	            	  // again.
    	            	  if (bouncing) {
    	                      if (bounceOffset >= ((-(height - 32)))) {
    	                          bounceOffset -= 2;
    	                          bouncing=true;
    	                      } else {
    	                          bouncing=false;
    	                      }
    	                  } else {
    	                      if (bounceOffset < 0) {
    	                          bounceOffset += 2;
    	                      } else {
    	                          bouncing=true;
    	                      }
    	                  }
    	            	  break;
    	            	  
    	              default:
    	            	  return;
    	              }
    	          }
    	      }catch (Exception ex) {
    	    	  System.out.println("ex1 = "+ex+" TRAP_TYPE = "+trapType);
    	    	  return;
    	      }
 
    	  
        break;
      default:
        break;
      }
	  
      }catch (Exception ex){
    	  System.out.println("----------------->ex ="+ex+" autoType= "+this.type);
    	 return;
      }
      
    return;
  }
  
  /**
   * Type 5 arms the fall countdown when any active actor's hit rectangle meets the player
   * rectangle; type 7 sets a hit flag when the player enters a zone around its linked areas
   * entry.
   */
  private void checkPlayerContact() {
      switch (this.trapType) {
          case 5:
              for (int i = 0; i < GameSprite.game.actors.length; i++) {
                  if (GameSprite.game.actors[i].active && GameSprite.intersects(GameSprite.game.actors[i].getBorder(true), GameSprite.game.playerRect()) && this.stepCount == 0 && !this.falling) {
                      this.stepCount = 1;
                  }
              }
              return;
              
          case 7:
              // Nothing happens while the linked areas entry is inactive.
              if (GameSprite.game.areas[this.itemIndex].active) {
                  GameSprite temp;
                  temp=this;
                  byte itemId = this.itemIndex;
                  
                  int[] trapBorder;
                  switch (this.trapType) {
                      case 5:
                          trapBorder = new int[4];
                          trapBorder[0] = temp.posX - temp.width / 2 - 5;
                          trapBorder[1] = temp.posY - temp.height;
                          trapBorder[2] = temp.width + 10;
                          trapBorder[3] = temp.height + 80;
                          break;
                      case 7:
                          trapBorder = new int[4];
                          // The zone grows around the area by multiples of the trap's own size.
                          // Example: a trap of 10 by 8 and an area at (100, 200) sized 20 by 20
                          // give (75, 168), 60 by 36.
                          trapBorder[0] = GameSprite.game.areas[itemId].posX - temp.width / 2 - (temp.width << 1);
                          trapBorder[1] = GameSprite.game.areas[itemId].posY - (temp.height << 2);
                          trapBorder[2] = GameSprite.game.areas[itemId].width + (temp.width << 2);
                          trapBorder[3] = GameSprite.game.areas[itemId].height + (temp.height << 1);
                          break;
                      default:
                          trapBorder = null;
                          break;
                  }
                  if (GameSprite.intersects(trapBorder, GameSprite.game.player.getBorder(true))) {
                      this.hitFlags[this.itemIndex % 5] = true;
                  }
              }
              break;
          default:
              break;
      }
  }

  /**
   * Overlap of two x,y,w,h rectangles; the width or height comes out zero or negative when they do
   * not overlap. Example: (0,0,10,10) and (5,5,10,10) give (5,5,5,5), while against (20,0,5,5) the
   * width is 10 - 20 = -10. Results are narrowed to short.
   */
  static short[] intersect(short[] sA, short[] sB) {
      int[] rect = {Math.max(sA[0], sB[0]),
			    Math.max(sA[1], sB[1]),
			    Math.min(sA[0] + sA[2], sB[0] + sB[2]) - Math.max(sA[0], sB[0]),
			    Math.min(sA[1] + sA[3], sB[1] + sB[3]) - Math.max(sA[1], sB[1])};
      return new short[] {(short)rect[0], (short)rect[1], (short)rect[2], (short)rect[3]};
  }

  /**
   * Each frame piece is four shorts: image id, 1-based region id, x offset and y offset. The ids'
   * signs go to quadrantOf, and their absolute values index images and imageParts.
   */
  final void paint(Graphics g) {
	  
	  int debug=0;
	  try{
      updateFrame();
      debug=1;
      // A frameIndex of -1 or a hidden sprite draws nothing, but frameCounter can still advance
      // below.
      if (frameIndex != -1 && visible) {
      // Objects with animIndex 8 in set 14 hide themselves once frameCounter reaches 8, and
      // clearing armed stops their update logic.
      if(animIndex==8 && this.spriteSet==14 && frameCounter>=8){
    	  this.armed=false;
    	  this.visible=false;
      }
      short[] frameData=GameLoader.spriteFrames[spriteSet][frameIndex];
      for(int i = 0; i < frameData.length / 4; i++) {
          short[] picInfo = GameLoader.imageParts[spriteSet][Math.abs(frameData[(i << 2) + 1]) - 1];
          
          short frm_x = picInfo[0];
          short frm_y = picInfo[1];
          short frm_w = picInfo[2];
          short frm_h = picInfo[3];
          debug=2;
          int finalX = (posX + frameData[(i << 2) + 2]) - GameSprite.game.cameraX;
      int finalY = (posY + frameData[(i << 2) + 3]) - GameSprite.game.cameraY;

      byte finalModifier = GameSprite.quadrantOf(frameData[i << 2], frameData[(i << 2) + 1]);
     
      Image finalImg = GameSprite.game.spriteImages[Math.abs(frameData[i << 2])];
      debug=3;
      short[] rectData = new short[]{frm_x, frm_y, frm_w, frm_h};
      switch(this.type){
      case 0:
          GameLoader.drawFrame(g, rectData, finalX, finalY, finalModifier, finalImg);
          break;
      case 1:
    	  GameLoader.drawFrame(g, rectData, finalX, finalY, finalModifier, finalImg);
          break;
      case 2:
    	  GameLoader.drawFrame(g, rectData, finalX, finalY, finalModifier, finalImg);
          break;
      case 3:
    	  switch(trapType){
          case 10:
        	  // clip to the slider's frame while it is offset
        	  GameLoader.drawFrameClip(g, rectData, finalX, finalY+bounceOffset, finalModifier, finalImg, new short[]{(short)(posX-width/2-GameSprite.game.cameraX),(short)(posY-height-GameSprite.game.cameraY),width,(short)(height+bounceOffset)});
              break;
          default:
        	  GameLoader.drawFrame(g, rectData, finalX, finalY, finalModifier, finalImg);
              break;
          
          }
          break;
      default:
    	  GameLoader.drawFrame(g, rectData, finalX, finalY, finalModifier, finalImg);
          break;
      }

          }
      }
          
          // Animation time advances only in subStates 2 and 9, whether or not anything was drawn.
          if(GameSprite.game.subState == 2 ||
           		GameSprite.game.subState == 9) {
              frameCounter++;
          }
	  }catch (Exception ex) {
		  System.out.println("------------->ex= "+ex+" debug = "+debug+" TRAP_TYPE = "+trapType);
	      return;
	      
      }
      return;
  }
}
