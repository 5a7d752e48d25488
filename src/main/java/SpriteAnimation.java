/*
 * Holds one packed animation file read fully into memory, and rebuilds a standalone PNG for any
 * frame by joining fixed header bytes, a per-frame chunk length, data shared by all frames, that
 * frame's own data and fixed trailer bytes. The mode given at construction chooses the caching.
 * Mode 3 draws images prepared by loadImage and removed by unloadImage, mode 1 keeps the last
 * frame's PNG bytes, mode 2 keeps its decoded Image, and any other mode, or a mode 3 frame not
 * loaded, rebuilds on every draw.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation
  {
    /**
     * data[0] is the frame count. Each frame has a 12-byte record at 1 + 12 * frame: width,
     * height, a two-byte data offset, a two-byte data length, signed x and y draw offsets and a
     * four-byte chunk length.
     */
    byte[] data;
    byte frameCount;
    private byte mode;
    private Image images[];
    private static final byte[] pngHeader = { (byte) 137, 80, 78, 71, 13, 10, 26, 10, 0,
        0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 30, 0, 0,
        0, 16, 8, 3, 0, 0, 0
    };
    private static final byte[] pngTrailer = { 0, 0, 0, 0, 73, 69, 78, 68, (byte) 174,
        66, 96, (byte) 130
    };
    private Image cachedImage; //decoded image of the last drawn frame, kept in mode 2
    private byte[] cachedBytes;
    private byte lastDrawn;

    public SpriteAnimation(DataInputStream input, int mode)
        throws Exception
    {
      this.mode = (byte) mode;
      data = readAll(input);
      lastDrawn = -1;
      if (mode == 3)
      {
        images = new Image[data[0]]; //frame count
      }
      frameCount = data[0];
    }

    void loadImage(byte frame)
        throws Exception
    {
      byte[] bytes = buildPng(frame);
      images[frame] = Image.createImage(bytes, 0, bytes.length);
    }

    void unloadImage(byte frame)
        throws Exception
    {
      images[frame] = null;
    }

    short getHeight(byte frame)
    {
      return (short) (data[2 /* height of PNG */+ 12 * frame] & 255);
    }

    short getWidth(byte frame)
    {
      return (short) (data[1 /* width of PNG */+ 12 * frame] & 255);
    }
    final byte[] buildPng(byte frame)
        throws Exception
    {
      // The shared data length follows the frame records. With 2 frames it sits at data[25..26],
      // and the shared bytes start at data[27].
      int commonDataLength = (data[1 + 12 * this.frameCount] << 8) + (data[2 + 12 * this.frameCount] & 255);
      int frameDataLength = (data[12 * frame + 5] << 8) + (data[12 * frame + 6] & 255);
      byte[] returnValue = new byte[pngHeader.length + 4 /* chunk length */+ commonDataLength + frameDataLength + pngTrailer.length];
      System.arraycopy(pngHeader, 0, returnValue, 0, pngHeader.length);
      System.arraycopy(data, 9 + 12 * frame, returnValue, pngHeader.length, 4 /* chunk length */);
      System.arraycopy(data, 1 + 12 * this.frameCount + 2, returnValue, pngHeader.length + 4 /* chunk length */, commonDataLength);
      System.arraycopy(data, (data[3 + 12 * frame] << 8) + (data[4 + 12 * frame] & 255), returnValue, pngHeader.length + 4 /* chunk length */+ commonDataLength, frameDataLength);
      System.arraycopy(pngTrailer, 0, returnValue, pngHeader.length + 4 /* chunk length */+ commonDataLength + frameDataLength, pngTrailer.length);
      //width
      returnValue[19 /* IHDR: width */] = data[1 + 12 * frame];
      //height
      returnValue[23 /* IHDR: height */] = data[2 + 12 * frame];
      return returnValue;
    }

    final void draw(Graphics g, int frame, int x, int y)
        throws Exception
    {
      if (frame >= data[0])
      {
        return; //inexistent
      }

      // Skips frames whose box, moved by the record's offsets, lies wholly outside the 0..127
      // pixel area.
      if (x + data[7 + 12 * frame] > 127 || y + data[8 + 12 * frame] > 127 || x + data[7 + 12 * frame] + (data[1 + 12 * frame] & 255) <= 0 || y + data[8 + 12 * frame] + (data[2 + 12 * frame] & 255) <= 0)
      {
        return; //off-screen
      }
      if (mode == 3 && images[frame] != null)
      {
        g.drawImage(images[frame], x + data[7 + 12 * frame], y + data[8 + 12 * frame], Graphics.TOP | Graphics.LEFT);
        return;
      }

      //mode 1 keeps the PNG bytes of the last frame, mode 2 keeps its decoded image
      if (lastDrawn != frame || (mode != 1 && mode != 2))
      {
        cachedBytes = buildPng((byte) frame);
      }
      if (lastDrawn != frame || mode != 2)
      {
        cachedImage = null;
        // Drops the old image and requests collection before decoding, so the previous image can
        // be reclaimed first.
        System.gc();
        cachedImage = Image.createImage(cachedBytes, 0, cachedBytes.length);
      }
      g.drawImage(cachedImage, x + data[7 + 12 * frame], y + data[8 + 12 * frame], Graphics.TOP | Graphics.LEFT);
      lastDrawn = (byte) frame;
      if (mode != 1)
      {
        cachedBytes = null;
      }
      if (mode != 2)
      {
        cachedImage = null;
      }
    }

    private static final byte[] readAll(DataInputStream input)
        throws IOException
    {
      // Grows the buffer by 1024 bytes each time it fills. A 2500-byte stream grows it 1024 to
      // 2048 to 3072, then copies out exactly 2500 bytes and closes the stream.
      int bufferSize = 0x400; //1024
      byte[] buffer = new byte[bufferSize];
      int readValue;
      int pos = 0;
      //read in all bytes
      while ((readValue = input.read(buffer, pos, buffer.length - pos)) != -1)
      {
        pos += readValue;
        if (pos == buffer.length)
        {
          //if the buffer is full, resize it by bufferSize
          byte[] newBuffer = new byte[buffer.length + bufferSize];
          System.arraycopy(buffer, 0, newBuffer, 0, pos);
          buffer = newBuffer;
        }
      }
      byte[] returnValue = new byte[pos];
      System.arraycopy(buffer, 0, returnValue, 0, pos);
      input.close();
      return returnValue;
    }
  }
