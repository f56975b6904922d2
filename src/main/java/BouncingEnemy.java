/*
 * Drives an enemy that bobs in place, lunges at a target point when the hit test beside it
 * succeeds, then flies back along the reversed path to where it started. The state lives in flag
 * bits (0x1000 idle, 0x2000 lunging, 0x4000 returning). move advances whichever bit is set, and
 * setState switches between them in the cycle idle, lunge, return, idle. Frame images are cached
 * statically per zone; zone 2 uses the second table group and a ping-pong frame sequence.
 * writeState, readState and getStateSize agree on a 14-byte base record, 3 bob bytes, and 17
 * motion bytes only while lunging or returning.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class BouncingEnemy extends ActorBase {
  /**
   * One table group per variant: index 0 outside zone 2 (set 0 idle, 1 lunge, 2 defeat) and index
   * 1 in zone 2 (set 0 idle, 1 defeat).
   */
  private static final byte[][][] frameTables = { { { 33, 27, 16, 16, -16, -15, 16, 7, 11, 0 }, { 33, 28, 19, 19, -15, -16, 10, 7, 11, 2 }, { 24, 29, 13, 22, 0, 0, 0, 0, 14, 8 } }, 
        { { 60, 29, 29, 17, -25, -11, 26, 3, 13, 0 }, { 24, 34, 14, 26, 0, 0, 0, 0, 13, 2 } } }; 
  private static Image[] frames;
  /**
   * Zone whose images are held in frames; -1 matches no zone, so the first load always fills the
   * cache.
   */
  private static int framesZone = -1;
  /**
   * Plays frames 0, 1, 2 and back through 1, so the loop never jumps from 2 straight to 0.
   */
  private static final int[] frameSequence = { 0, 1, 2, 1 };

  /**
   * Frame countdown: 25 after settling into idle before the trigger is tested again, and 2-frame
   * pauses between speed pulses while lunging.
   */
  private byte cooldown;
  private byte bobDirection;
  /**
   * Net pixels bobbed from the rest position, held within -4..4 by flipping bobDirection at either
   * end.
   */
  private byte bobPhase;
  /**
   * Per-axis direction scaled by 1024, copied from ByteUtil.dirX/dirY and negated for the return
   * trip.
   */
  private short velocityX;
  private short velocityY;
  private byte speed;
  /**
   * Leftover pixel fractions in 1/1024 units; the modulo in move keeps their magnitude below 1024.
   */
  private short subpixelX;
  private short subpixelY;
  /**
   * Point where the current lunge or return stops.
   */
  private short targetX;
  private short targetY;
  /**
   * Position where the lunge began, reused as the return target.
   */
  private short originX;
  private short originY;
  
  public final int writeState(byte[] data, int offset) {
    int newOffset = super.writeState(data, offset);
    // A base record of any other length, such as the 4 bytes getStateSize reports for flag bit 1,
    // carries no enemy data.
    if (newOffset - offset != 14) return newOffset;
    
    data[offset + 14] = cooldown;
    data[offset + 15] = bobPhase;
    data[offset + 16] = bobDirection;
    
    // setState(1) recomputes every motion field at the next lunge, so idle records stop at 17
    // bytes.
    if ((flags & 0x6000) == 0) {
      return offset + 17;
    } else {
      ByteUtil.writeShort(velocityX, data, offset + 17);
      ByteUtil.writeShort(velocityY, data, offset + 19);
      ByteUtil.writeShort(subpixelX, data, offset + 21);
      ByteUtil.writeShort(subpixelY, data, offset + 23);
      data[offset + 25] = speed;
      ByteUtil.writeShort(targetX, data, offset + 26);
      ByteUtil.writeShort(targetY, data, offset + 28);
      ByteUtil.writeShort(originX, data, offset + 30);
      ByteUtil.writeShort(originY, data, offset + 32);
      return offset + 34;
    }
  }
  
  public final int readState(byte[] data, int offset) {
    int newOffset = super.readState(data, offset);
    // Must mirror writeState byte for byte; the flags just restored by super.readState decide
    // whether the 17 motion bytes follow.
    if (newOffset - offset != 14) return newOffset;
    
    cooldown = data[offset + 14];
    bobPhase = data[offset + 15];
    bobDirection = data[offset + 16];
    
    if ((flags & 0x6000) == 0) {
      return offset + 17;
    } else {
      velocityX = ByteUtil.readShort(data, offset + 17);
      velocityY = ByteUtil.readShort(data, offset + 19);
      subpixelX = ByteUtil.readShort(data, offset + 21);
      subpixelY = ByteUtil.readShort(data, offset + 23);
      speed = data[offset + 25];
      targetX = ByteUtil.readShort(data, offset + 26);
      targetY = ByteUtil.readShort(data, offset + 28);
      originX = ByteUtil.readShort(data, offset + 30);
      originY = ByteUtil.readShort(data, offset + 32);
      return offset + 34;
    }
  }
  
  public final int getStateSize() {
    // Matches the offsets writeState returns: 4, 14 + 3, or 14 + 3 + 17.
    return (flags & 1) != 0 ? 4 : ((flags & 0x6000) == 0 ? 17 : 34);
  }
  
  public final int getTypeId() {
    return 3;
  }
  
  /**
   * Reads the base record, then two shorts as the sprite position, and starts the enemy idle.
   */
  public final void load(DataInputStream in, short[][] paths, short[][] pathBounds) {
    try {
      super.load(in, paths, pathBounds);
      points = 50;
      bobDirection = 1;
      // Subtracts 10 << 4 = 160 from activationBox[3], the edge move passes as the far vertical
      // bound of the trigger test.
      activationBox[3] -= (10 << 4);
      
      // Images are shared by all instances and reloaded only when the zone changes; nulling first
      // lets the old set be collected during loading.
      if (framesZone != ((PlayScreen) screen).loadedZone) {
        frames = null;
        frames = loadFrames(null, frameTables[((PlayScreen) screen).loadedZone == 2 ? 1 : 0]);
        framesZone = ((PlayScreen) screen).loadedZone;
      }
      
      // Marks the variant: 65536 outside zone 2, 131072 in zone 2; frame-set choices elsewhere
      // test these bits.
      flags |= (((PlayScreen) screen).loadedZone != 2 ? 65536 : 131072);
      sprite = new AnimSprite(frames[0]);
      sprite.setPosition(in.readShort(), in.readShort());
      sprite.setVisible(true);
      setState(0);
      
      // The zone-2 variant has no lunge frames, so it keeps idle set 0 and ping-pongs through it.
      if ((flags & 131072) != 0) {
        setFrames(0, frameTables[1], frames);
        sprite.sprite.setFrameSequence(frameSequence);
      }
    } catch (Throwable t) {
      // read errors are passed on unchecked
      throw rethrow(t);
    }
  }
  
  public final void move() {
    // Idle: bob vertically and test whether to lunge.
    if ((flags & 4096) != 0) {
      setFrameRate((flags & 4096) != 0 ? 2 : 6);
      
      int y = sprite.getY() + bobDirection;
      bobPhase += bobDirection;
      // Starting at phase 0 with direction 1, the sprite moves 4 pixels, flips, moves 8 back,
      // flips, and so swings between -4 and +4.
      if (bobPhase == 4 || bobPhase == -4) bobDirection = (byte) -bobDirection;
      
      int x = sprite.getX();
      sprite.setPosition(x, y);
      syncPosition(x, y);
      
      // The test spans x - 49 to x + 50, a 99-pixel band centred on the sprite, from the sprite's
      // bottom to activationBox[3].
      x -= 49;
      if (cooldown == 0) {
        if (ByteUtil.hitTest(x, sprite.sprite.getY() + sprite.sprite.getHeight(), x + 99, activationBox[3])) setState(1);
      } else {
        cooldown--;
      }
      
    } else {
      // Velocity is a direction scaled by 1024 and multiplied by speed; whole pixels are
      // taken out, e.g. 512 * 6 = 3072 moves 3 pixels, 0 left over. Division truncates toward
      // zero, so negative remainders carry too.
      subpixelX += velocityX * speed;
      int x = sprite.getX() + subpixelX / 1024;
      subpixelX %= 1024;
      
      subpixelY += velocityY * speed;
      int y = sprite.getY() + subpixelY / 1024;
      subpixelY %= 1024;
      
      // Lunge pulses: with cooldown 2 and speed 6, two frames only tick the cooldown, then speed
      // drops 6, 5, ... 1 to 0, resets to 6 with cooldown 2, and repeats; the return keeps a
      // steady speed 4.
      if ((flags & 0x2000) != 0) {
        if (cooldown != 0) {
          cooldown--;
        } else if (--speed == 0) {
          speed = 6;
          cooldown = 2;
        }
      }
      
      // Each axis counts as arrived once the position reaches or passes the target in the
      // direction of travel; a zero velocity on an axis always counts as arrived.
      if (((velocityX >= 0 && x >= targetX) || (velocityX <= 0 && x <= targetX)) && ((velocityY >= 0 && y >= targetY) || (velocityY <= 0 && y <= targetY))) {
        x = targetX;
        y = targetY;
        // Snapping to the exact target keeps the return path an exact reversal; a finished lunge
        // starts the return, a finished return goes idle.
        setState((flags & 0x2000) != 0 ? 2 : 0);
      }
      
      sprite.setPosition(x, y);
      syncPosition(x, y);
    }
    
    // With frameTimer reset to 2, the frame advances every third call.
    if (frameTimer-- == 0) {
      frameTimer = 2;
      sprite.sprite.nextFrame();
    }
  }
  
  private void setState(int type) {
    switch (type) {
      case 0: 
        // Clears lunging, returning and the facing bit 1024 that case 1 sets.
        flags &= ~0x6400;
        flags |= 0x1000;
        cooldown = 25;
        if ((flags & 0x10000) != 0) setFrames(0, frameTables[0], frames);
        break;
        
      case 1:
        flags &= ~0x5000;
        flags |= 0x2000;
        
        int x = sprite.getX();
        int y = sprite.getY();
        int[] bounds = ByteUtil.bounds;
        
        originX = (short) x;
        originY = (short) y;
        // Aims at the horizontal midpoint between bounds[0] and bounds[2], on the bounds[3] edge.
        targetX = (short) (bounds[0] + ((bounds[2] - bounds[0]) >> 1));
        targetY = (short) bounds[3];
        
        // Leaves the direction in dirX/dirY and, in axisFlag, which axis (0 for x) the distance
        // check below uses.
        ByteUtil.seek(originX, originY, targetX, targetY, 1);
        
        int from, to;
        if (ByteUtil.axisFlag == 0) {
          from = x;
          to = targetX;
        } else {
          from = y;
          to = targetY;
        }
        
        // too close to the target: move at least 30 pixels along the direction
        if (Math.abs(from - to) < 30) {
          // With dirX 512, the push is 30 * 512 / 1024 = 15 pixels in x.
          targetX = (short) (x + ((30 * ByteUtil.dirX) / 1024));
          targetY = (short) (y + ((30 * ByteUtil.dirY) / 1024));
        }
        
        velocityX = (short) ByteUtil.dirX;
        velocityY = (short) ByteUtil.dirY;
        speed = 6;
        subpixelX = subpixelY = 0;
        
        // Only the non-zone-2 variant has lunge frames; bit 1024 records a leftward (negative
        // dirX) lunge.
        if ((flags & 65536) != 0 && (ByteUtil.axisFlag == 0 || Math.abs(ByteUtil.dirX) >= (ByteUtil.dirY >> 2))) {
          if (ByteUtil.dirX < 0) {
            flags |= 1024;
          } else {
            flags &= ~1024;
          }
          setFrames(1, frameTables[0], frames);
        }
        // Starts the first two-frame pause of the lunge pulses.
        cooldown = 2;
        break;
        
      case 2: 
        flags &= ~0x3000;
        flags |= 0x4000;
        // Reversed velocity with the origin as target retraces the lunge path.
        velocityX = (short) -velocityX;
        velocityY = (short) -velocityY;
        speed = 4;
        subpixelX = subpixelY = 0;
        targetX = originX;
        targetY = originY;
        break;
    }
  }
  
  public final void defeat() {
    super.defeat();
    // Defeat frames: set 2 of table 0 outside zone 2, set 1 of table 1 in zone 2.
    if ((flags & 0x10000) != 0) {
      setFrames(2, frameTables[0], frames);
    } else {
      setFrames(1, frameTables[1], frames);
    }
  }
  
  protected final void showFrameSet(int frame) {
    setFrames(frame, frameTables[(flags & 0x10000) != 0 ? 0 : 1], frames);
  }

  /**
   * The cast to T is erased, so the original Throwable, checked or not, is thrown unchanged
   * without wrapping or a throws clause.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
