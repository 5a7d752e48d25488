/*
 * Models one game object with 16.16 fixed-point position and velocity, half extents for box
 * overlap tests, combat numbers and a list of frame numbers drawn through
 * SolarShooterCanvas.imageBank. setup configures a sprite, copyFrom copies that configuration from
 * a template, and reset returns it to inactive defaults. On each tick, move advances the position
 * and then, while cooldown is not negative, picks the next velocity from actionId. render draws
 * the current frame and advances frameTick, which also times several movement patterns and ends
 * one-shot animations.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite
{

    /**
     * Selects the movement pattern in move. In render, values above 70 also draw frame 0 beneath
     * the current frame, and -1 together with state 1 pins drawing to the last frame.
     */
    byte actionId;
    boolean active;
    short hitPoints;
    /**
     * Once negative, it counts further down on each render and freezes steering in move. From -1
     * it reaches -11 after ten renders, and render then resets the sprite.
     */
    byte cooldown;
    Sprite next;
    byte state;
    short scoreValue;
    /**
     * An animation cycle lasts endFrame * frameDelay render calls. The same value is also the
     * index of the overlay frame drawn when drawPending is set.
     */
    byte endFrame;
    /**
     * Render calls per animation frame. It is used as a divisor, so it must not be zero, which is
     * why the constructors and reset set it to 1.
     */
    int frameDelay;
    /**
     * A negative value delays the sprite: render only counts it up toward zero and draws nothing.
     */
    int frameTick;
    byte frames[];
    boolean drawPending; //draw the frame at endFrame once on the next render
    /**
     * Whole pixels, shifted left by 16 before being compared with positions.
     */
    byte halfWidth;
    byte halfHeight;
    /**
     * For example, velY = 3 << 16 = 196608 moves the sprite 3 pixels per tick.
     */
    int velX, velY, posX, posY; //16.16 fixed point
    byte damage;

    /**
     * Parameters map in order to halfWidth, halfHeight, state, hitPoints, damage, endFrame,
     * frameDelay, scoreValue, actionId and frames.
     */
    public Sprite(int hw, int hh, byte s, int a, int t, int e, int d, int l, int ai, byte[] f)
    {
      next = null;
      active = false;
      velX = 0;
      velY = 0;
      posX = 0;
      posY = 0;
      halfWidth = 0;
      halfHeight = 0;
      state = 0;
      actionId = 0;
      hitPoints = 0;
      damage = 0;
      endFrame = 0;
      frameDelay = 1;
      scoreValue = 0;
      frameTick = 0;
      cooldown = 0;
      drawPending = false;
      frames = null;
      setup(hw, hh, s, a, t, e, d, l, ai, f);
    }

    public Sprite()
    {
      next = null;
      active = false;
      velX = 0;
      velY = 0;
      posX = 0;
      posY = 0;
      halfWidth = 0;
      halfHeight = 0;
      state = 0;
      actionId = 0;
      hitPoints = 0;
      damage = 0;
      endFrame = 0;
      frameDelay = 1;
      scoreValue = 0;
      frameTick = 0;
      cooldown = 0;
      drawPending = false;
      frames = null;
    }

    /**
     * Uses integer division, so frameTick 7 with frameDelay 3 gives frame 2.
     */
    byte getFrameIndex()
    {
      return (byte) (frameTick / frameDelay);
    }

    /**
     * Allows a margin of one half extent beyond the 0..128 span. State 4 sprites skip only the
     * check against the top edge, so they may sit above it.
     */
    void resetIfOutside()
    {
      if (((posX < -(halfWidth << 16)) || (posY < -(halfHeight << 16)) || (posX > (128 + halfWidth) << 16) || (posY > (128 + halfHeight) << 16)) && state != 4)
      {
        reset();
      }
      if (((posX < -(halfWidth << 16)) || (posX > (128 + halfWidth) << 16) || (posY > (128 + halfHeight) << 16)) && state == 4)
      {
        reset();
      }
    }
    boolean collidesWith(Sprite theOther)
    {
      // Strict comparisons mean sprites that merely touch don't collide. With half widths 4 and 4,
      // an x gap of 8 << 16 fails the test and a gap of 7 << 16 passes.
      return (Math.abs(posX - theOther.posX) < ((halfWidth + theOther.halfWidth) << 16)) && (Math.abs(posY - theOther.posY) < ((halfHeight + theOther.halfHeight) << 16));
    }

    void copyFrom(Sprite data)
    {
      // Copies only configuration. Position, velocity, active, cooldown and next keep their
      // current values.
      setup(data.halfWidth, data.halfHeight, data.state, data.hitPoints, data.damage, data.endFrame, data.frameDelay, data.scoreValue, data.actionId, data.frames);
    }

    void setup(int hw, int hh, byte s, int a, int t, int e, int d, int l, int ai, byte f[])
    {
      halfWidth = (byte) hw;
      halfHeight = (byte) hh;
      state = s;
      hitPoints = (short) a;
      damage = (byte) t;
      endFrame = (byte) e;
      frameDelay = d;
      scoreValue = (short) l;
      actionId = (byte) ai;
      frameTick = 0;
      // Allocates a new array, so the sprite never shares the caller's frame array.
      frames = new byte[f.length];
      for (int i = 0; i < frames.length; ++i) {
        frames[i] = f[i];
      }
    }

    void reset()
    {
      // Leaves position, half extents, scoreValue, actionId and next unchanged.
      active = false;
      state = 0;
      hitPoints = 0;
      damage = 0;
      endFrame = 0;
      frameDelay = 1;
      cooldown = 0;
      frameTick = 0;
      velX = 0;
      velY = 0;
      frames = null;
    }

    void drawFrame(Graphics g, int frame)
    {
      // Any exception from drawing, such as when frames is null after reset or an index is out of
      // range, is discarded so the render call carries on.
      try
      {
        if (state == 1 && actionId == -1)
        {
          // Division truncates toward zero for negative positions, unlike a right shift.
          SolarShooterCanvas.imageBank.draw(g, frames[frames.length - 1], posX / 65536, posY / 65536);
        } else
        {
          SolarShooterCanvas.imageBank.draw(g, frames[frame], posX / 65536, posY / 65536);
        }
      } catch (Exception e)
      {
      }
    }

    void render(Graphics g)
    {
      if (frameTick < 0)
      {
        ++frameTick;
        return;
      }
      // Draws frame 0 underneath only after the first frame period has passed.
      if (actionId > 70 && frameTick / frameDelay > 0)
      {
        drawFrame(g, 0);
      }
      drawFrame(g, frameTick / frameDelay);
      // The overlay is drawn only when endFrame is a valid index. Because drawPending is cleared
      // at the end of render, it shows for a single render call.
      if (drawPending && frames.length > endFrame)
      {
        drawFrame(g, endFrame);
      }
      ++frameTick;
      if (cooldown < 0)
      {
        --cooldown;
      }
      if (cooldown < -10)
      {
        reset();
      }
      // Wraps the animation. State 10 is treated as a one-shot and removed, while state 1 drops
      // actionId to 0, which ends the pinned last frame and its movement pattern.
      if (frameTick >= endFrame * frameDelay)
      {
        frameTick = 0;
        if (state == 10)
        {
          reset();
        }
        if (state == 1)
        {
          actionId = 0;
        }
      }
      drawPending = false;
    }

    void move()
    {
      // The position moves before the new velocity is chosen, so a velocity set here takes effect
      // on the next call.
      posX += velX;
      posY += velY;
      if (cooldown >= 0)
      {
        switch (actionId)
        {
          case 4:
            // 655360 = 10 << 16, which is 10 pixels per tick downward.
            velY = 655360;
            break;

          case 7:
          case 8:
            velY = 458752;
            break;

          case 9:
          case 60:
            velY = 393216;
            break;

          case 10:
            velY = 524288;
            break;

          case 11:
            velY = 163840;
            break;

          case 12:
          case 25:
            // Holds still until the animation counter passes 6, then drifts down 1 pixel per tick.
            if (frameTick > 6)
            {
              velY = 65536;
              break;
            }
            velY = 0;
            break;

          case 13:
            // 2796202 and 5592405 are about one third and two thirds of 128 pixels in 16.16. The
            // sprite slows from 3 to 2 to 1 pixel per tick as it descends.
            if (posY < 2796202)
            {
              velY = 196608;
              break;
            }
            if (posY < 5592405)
            {
              velY = 131072;
              break;
            }
            velY = 65536;
            break;

          case 14:
          case 24:
            // Descends at 2 px/tick until y reaches about 25.6 px, then hovers and patrols between
            // x = 20 and 108 px. A zero velX starts it toward the 64 px midpoint.
            if (posY < 1677721)
            {
              velY = 131072;
            } else
            {
              velY = 0;
            }
            if (posX < 1310720) //left
            {
              velX = 65536;
            }
            if (posX > 7077888) //right
            {
              velX = -65536;
            }
            if (velX == 0)
            {
              velX = 65536 * (posX > 4194304 ? -1 : 1);
            }
            break;

          case 15:
            velY = 65536;
            break;

          case 16:
          case 17:
          case 18:
          case 19:
          case 22:
            velY = SolarShooterCanvas.scrollSpeed;
            break;

          case 20:
            // Keeps falling straight down until it passes one third of the height, then also
            // drifts sideways at 2.5 px/tick.
            if (posY > 2796202)
            {
              velX = 163840;
            }
            velY = 163840;
            break;

          case 21:
            if (posY > 2796202)
            {
              velX = -163840;
            }
            velY = 163840;
            break;

          case 23:
          case 61:
            if (velX == 0)
            {
              velX = -196608;
            }
            if (velY == 0)
            {
              velY = 196608;
            }
            // Bounces inside the 10..118 px box by flipping the velocity component that is heading
            // out of the box.
            if ((posX < 655360 && velX < 0) || (posX > 7733248 && velX > 0))
            {
              velX *= -1;
            }
            if ((posY < 655360 && velY < 0) || (posY > 7733248 && velY > 0))
            {
              velY *= -1;
            }
            break;

          case 26:
          case 27:
            if (velX == 0)
            {
              velX = -131072;
            }
            if ((posX < 655360 && velX < 0) || (posX > 7733248 && velX > 0))
            {
              velX *= -1;
            }
            // 32768 is half a pixel per tick.
            velY = 32768;
            break;

          case 28:
            if (posY < 1677721)
            {
              velY = 131072;
            } else
            {
              velY = 0;
            }
            if (posX < 1310720) //left
            {
              velX = 65536;
            }
            if (posX > 7077888) //right
            {
              // Turns back from the right edge at 1.5 px/tick but from the left at only 1 px/tick.
              velX = -98304;
            }
            if (velX == 0)
            {
              velX = 65536 * (posX > 4194304 ? -1 : 1);
            }
            break;

          case 29:
            if (posY < 2796202)
            {
              velY = 131072;
              break;
            }
            if (posY < 5592405)
            {
              velY = 65536;
              break;
            }
            velY = 32768;
            break;

          case 30:
            if (velX == 0)
            {
              velX = -65536;
            }
            if ((posX < 655360 && velX < 0) || (posX > 7733248 && velX > 0))
            {
              velX *= -1;
            }
            velY = 65536;
            break;

          case 41:
            velY = -655360;
            break;

          case 54:
            velY = SolarShooterCanvas.scrollSpeed;
            break;

          case 55:
            velY = SolarShooterCanvas.scrollSpeed;
            break;

          case 56:
            velY = SolarShooterCanvas.scrollSpeed;
            if (posX < 327680)
            {
              velX = 65536;
            }
            if (posX > 8060928)
            {
              velX = -65536;
            }
            if (velX == 0)
            {
              velX = 65536 * (posX > 4194304 ? -1 : 1);
            }
            break;

          case 57:
          case 58:
          case 59:
            if (velY == 0)
            {
              // Starts by rising at half the scroll speed, and once above y = 10 px turns downward
              // at 1.5 times the scroll speed. With scrollSpeed 65536, velY goes from -32768 to
              // 98304.
              velY = -SolarShooterCanvas.scrollSpeed / 2;
            }
            if (velY < 0 && posY < 655360)
            {
              velY = SolarShooterCanvas.scrollSpeed * 3 / 2;
            }
            break;

          case 71:
            if (velX == 0)
            {
              velX = -32768;
            }
            if (velY == 0)
            {
              velY = 65536;
            }
            // Bounces within x = 40..88 px and y = 20..108 px.
            if ((posX < 2621440 && velX < 0) || (posX > 5767168 && velX > 0))
            {
              velX *= -1;
            }
            if ((posY < 1310720 && velY < 0) || (posY > 7077888 && velY > 0))
            {
              velY *= -1;
            }
            break;

          case 72:
            if (posY < 1677721)
            {
              velY = 131072;
            } else
            {
              velY = 0;
            }
            if (posX < 1966080) //left
            {
              velX = 98304;
            }
            if (posX > 6422528) //right
            {
              velX = -98304;
            }
            if (velX == 0)
            {
              velX = 65536 * (posX > 4194304 ? -1 : 1);
            }
            break;

          case 73:
            if (velX == 0)
            {
              velX = -65536;
            }
            if (velY == 0)
            {
              velY = 32768;
            }
            if ((posX < 1966080 && velX < 0) || (posX > 6422528 && velX > 0))
            {
              velX *= -1;
            }
            if ((posY < 1441792 && velY < 0) || (posY > 4194304 && velY > 0))
            {
              velY *= -1;
            }
            break;

          case 74:
            if (velX == 0)
            {
              velX = -65536;
            }
            if (velY == 0)
            {
              velY = 65536;
            }
            // Reaching counter value 5 doubles the speed and 85 halves it, so a cycle long enough
            // to reach both alternates fast and slow phases.
            if (frameTick == 85)
            {
              velX /= 2;
              velY /= 2;
            }
            if (frameTick == 5)
            {
              velX *= 2;
              velY *= 2;
            }
            if ((posX < 2293760 && velX < 0) || (posX > 6094848 && velX > 0))
            {
              velX *= -1;
            }
            if ((posY < 2621440 && velY < 0) || (posY > 5767168 && velY > 0))
            {
              velY *= -1;
            }
            break;

          case 75:
            if (velX == 0)
            {
              velX = -65536;
            }
            if (velY == 0)
            {
              velY = 65536;
            }
            if ((posX < 2621440 && velX < 0) || (posX > 5767168 && velX > 0))
            {
              velX *= -1;
            }
            if ((posY < 2293760 && velY < 0) || (posY > 6094848 && velY > 0))
            {
              velY *= -1;
            }
            break;

          case 76:
            if (posY < 1966080)
            {
              velY = 131072;
            } else
            {
              velY = 0;
            }
            if (posX < 1966080) //left
            {
              velX = 131072;
            }
            if (posX > 6422528) //right
            {
              velX = -131072;
            }
            if (velX == 0)
            {
              velX = 65536 * (posX > 4194304 ? -1 : 1);
            }
            // Scripted by the animation counter: patrols until 80, stops horizontally, dives
            // toward y = 98 px during 91..109, then climbs back to 30 px during 121..149.
            if (frameTick >= 80)
            {
              velX = 0;
            }
            if (frameTick > 90 && frameTick < 110)
            {
              if (posY < 6422528)
              {
                velY = 327680;
              } else
              {
                velY = 0;
              }
            }
            if (frameTick > 120 && frameTick < 150)
            {
              if (posY > 1966080)
              {
                velY = -163840;
                break;
              }
              velY = 0;
            }
            break;

          case 77:
            if (velX == 0)
            {
              velX = 32768;
            }
            if (posY < 1966080)
            {
              velY = 131072;
            } else
            {
              velY = 0;
            }
            if ((posX < 2883584 && velX < 0) || (posX > 5505024 && velX > 0))
            {
              velX *= -1;
            }
            break;

          // Other actionIds keep whatever velocity they already have.
          default:
            break;
        }
      }
    }

    /**
     * Coordinates are expected in 16.16 fixed point, not pixels.
     */
    void setPosition(int x, int y)
    {
      posX = x;
      posY = y;
    }
    void setVelocity(int x, int y)
    {
      velX = x;
      velY = y;
    }
  }
