/*
 * Holds one sprite set read from a stream and draws its animation frames by composing cells. Each
 * frame entry names a row, and each row lists packed cells; a cell points at a point record, which
 * picks a Frame part and an image within it. Point ids of 700 and up resolve against
 * Actor.animations[0] instead. The same entries also carry a per-frame duration, read by advance,
 * and a 16-bit flag word split into four nibbles by the getFlag methods. load must read every
 * table in its fixed order.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSet
{
  public Frame[] parts;
  public short partCount;
  private short pointCount;
  private short[] points;
  private short rowCount;
  private byte[] rowData;
  private byte[] rowFlags;
  public short[] rowStart;
  private short cellCount;
  private int[] cells;
  private short indexCount;
  private byte[] indexData;
  public byte[] tileCounts;
  public short[] indexStart;
  private short entryCount;
  public short[] entries;
  private short uCount;
  private short vCount;
  private short[] uTable;
  private short[] vTable;
  private short extraCount;
  private byte[] extra;
  /**
   * Static buffers shared by every SpriteSet; getFrameBox overwrites and returns them, so callers
   * must copy the values before the next call of the same kind.
   */
  private static short[] bufferA = new short[4];
  private static short[] bufferB = new short[4];

  public final void draw(Graphics graphics, int anim, int frame, int x, int y, boolean flip)
  {
    // Parameters are reused: anim becomes the row index from the low 10 bits of the frame's first
    // entry word, and frame becomes the cell loop counter.
    anim = this.entries[this.indexStart[anim] + (frame << 1)] & 1023;
    // rowFlags holds each row's cell count, and rowStart gives its first cell.
    for (frame = 0; frame < this.rowFlags[anim]; frame++)
    {
      int cell = this.rowStart[anim] + frame;
      // Cell layout: bits 28 to 30 hold the transform, 18 to 27 the point id, 9 to 17 dx and 0 to
      // 8 dy.
      int pointId = this.cells[cell] >> 18 & 1023;
      int dx = this.cells[cell] >> 9 & 511;
      int dy = this.cells[cell] & 511;
      int transform = this.cells[cell] >> 28 & 7;
      // sign-extend the 9-bit offsets
      if ((dx & 0x100) != 0)
        dx |= -512;
      if ((dy & 0x100) != 0)
        dy |= -512;
      // ids from 700 up refer to the shared sprite set
      SpriteSet set;
      if (pointId < 700)
      {
        set = this;
      }
      else
      {
        pointId -= 700;
        set = Actor.animations[0];
      }
      // Point layout: bits 13 to 15 select the part, and the low 13 bits the image within it.
      int part = set.points[pointId] >> 13 & 7;
      int image = set.points[pointId] & 8191;
      if (flip)
      {
        // mirror the transform and the horizontal offset
        if (transform == 0)
          transform = 4;
        else if (transform == 4)
          transform = 0;
        else if (transform == 2)
          transform = 5;
        else if (transform == 5)
          transform = 2;
        else if (transform == 1)
          transform = 6;
        else if (transform == 3)
          transform = 7;
        // Mirroring x about the anchor also moves the image's origin; transforms 6 and 7 measure
        // that with the image height instead of its width.
        if ((transform == 6) || (transform == 7))
          dx = -dx - set.parts[part].getHeight(image);
        else
          dx = -dx - set.parts[part].getWidth(image);
      }
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      set.parts[part].draw(graphics, image, x + dx, y + dy, 20, transform);
    }
  }

  public final short[] getFrameBox(byte kind, int anim, int frame)
  {
    int i = this.entries[this.indexStart[anim] + (frame << 1)] & 1023;
    int j = 0;
    switch (kind)
    {
    case 1:
      // Each row has two bytes; the first indexes uTable in groups of four, so a byte of 3 copies
      // uTable[12..15].
      j = (this.rowData[(i << 1)] & 0xFF) << 2;
      System.arraycopy(this.uTable, j, bufferB, 0, 4);
      return bufferB;
    case 2:
      j = (this.rowData[((i << 1) + 1)] & 0xFF) << 2;
      System.arraycopy(this.vTable, j, bufferA, 0, 4);
      return bufferA;
    }
    // Any kind other than 1 or 2 yields null.
    return null;
  }

  public final boolean isActive(int anim, int frame)
  {
    // The second entry word is the flag word; a word with bit 15 set reads as negative and returns
    // false.
    if (this.entries[this.indexStart[anim] + (frame << 1) + 1] > 0)
      return true;
    return false;
  }

  public final int getFlagLow(int anim, int frame)
  {
    // A flag word of 0x1234 gives 4 here, 3 from getFlagMid, 2 from getFlagHigh and 1 from
    // getFlagTop.
    return this.entries[this.indexStart[anim] + (frame << 1) + 1] & 0xF;
  }

  public final int getFlagMid(int anim, int frame)
  {
    return (this.entries[this.indexStart[anim] + (frame << 1) + 1] & 0xF0) >> 4;
  }

  public final int getFlagHigh(int anim, int frame)
  {
    return (this.entries[this.indexStart[anim] + (frame << 1) + 1] & 0xF00) >> 8;
  }

  public final int getFlagTop(int anim, int frame)
  {
    return (this.entries[this.indexStart[anim] + (frame << 1) + 1] & 0xF000) >> 12;
  }

  /**
   * cursor[0] is the frame index and cursor[1] the tick within it.
   */
  public final void advance(short anim, short[] cursor)
  {
    cursor[1]++;
    // The frame lasts the number of ticks in bits 10 to 14 of its entry word: with 3, ticks 0, 1
    // and 2 stay on the frame. A duration of 0 or 1 advances on every call.
    if (cursor[1] < (this.entries[(this.indexStart[anim] + (cursor[0] << 1))] >> 10 & 0x1F))
      return;
    cursor[1] = 0;
    cursor[0]++;
    // After tileCounts[anim] frames the cursor wraps back to frame 0.
    if (cursor[0] < this.tileCounts[anim])
      return;
    cursor[0] = 0;
  }

  public static final SpriteSet load(DataInputStream stream)
    throws Exception
  {
    SpriteSet set;
    (set = new SpriteSet()).partCount = stream.readByte();
    set.parts = new Frame[set.partCount];
    for (int i = 0; i < set.partCount; i++)
    {
      set.parts[i] = Frame.load(stream);
      // Each part is prepared as soon as it is read, before the next table.
      set.parts[i].prepare(true);
    }
    set.pointCount = stream.readShort();
    set.points = new short[set.pointCount];
    for (int i = 0; i < set.pointCount; i++)
      set.points[i] = stream.readShort();
    set.rowCount = stream.readShort();
    set.rowData = new byte[set.rowCount << 1];
    stream.readFully(set.rowData);
    set.rowFlags = new byte[set.rowCount];
    stream.readFully(set.rowFlags);
    // rowStart and indexStart hold one extra entry beyond their counts.
    set.rowStart = new short[set.rowCount + 1];
    for (int i = 0; i < set.rowStart.length; i++)
      set.rowStart[i] = stream.readShort();
    set.cellCount = stream.readShort();
    set.cells = new int[set.cellCount];
    for (int i = 0; i < set.cellCount; i++)
      set.cells[i] = stream.readInt();
    set.indexCount = stream.readShort();
    set.indexData = new byte[set.indexCount];
    stream.readFully(set.indexData);
    set.tileCounts = new byte[set.indexCount];
    stream.readFully(set.tileCounts);
    set.indexStart = new short[set.indexCount + 1];
    for (int i = 0; i < set.indexStart.length; i++)
      set.indexStart[i] = stream.readShort();
    set.entryCount = stream.readShort();
    // Two shorts per entry: the row index with its duration, then the flag word.
    set.entries = new short[set.entryCount << 1];
    for (int i = 0; i < set.entries.length; i++)
      set.entries[i] = stream.readShort();
    set.uCount = stream.readShort();
    set.vCount = stream.readShort();
    // Four shorts per box.
    set.uTable = new short[set.uCount << 2];
    set.vTable = new short[set.vCount << 2];
    for (int i = 0; i < set.uTable.length; i++)
      set.uTable[i] = stream.readShort();
    for (int i = 0; i < set.vTable.length; i++)
      set.vTable[i] = stream.readShort();
    set.extraCount = stream.readShort();
    // Five bytes per extra record.
    set.extra = new byte[set.extraCount * 5];
    stream.readFully(set.extra);
    return set;
  }

  public final void release()
  {
    if (this.parts != null)
    {
      // Parts are released individually before the array is dropped.
      for (int i = 0; i < this.parts.length; i++)
        this.parts[i].release();
      this.parts = null;
    }
    this.points = null;
    this.rowData = null;
    this.rowFlags = null;
    this.cells = null;
    this.indexData = null;
    this.tileCounts = null;
    this.entries = null;
    this.uTable = null;
    this.vTable = null;
    this.extra = null;
    System.gc();
  }
}
