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
  private static short[] bufferA = new short[4];
  private static short[] bufferB = new short[4];

  public final void draw(Graphics graphics, int anim, int frame, int x, int y, boolean flip)
  {
    anim = this.entries[this.indexStart[anim] + (frame << 1)] >> 0 & 1023;
    for (frame = 0; frame < this.rowFlags[anim]; frame++)
    {
      int i = this.rowStart[anim] + frame;
      int j = this.cells[i] >> 18 & 1023;
      int k = this.cells[i] >> 9 & 511;
      int m = this.cells[i] & 511;
      int n = this.cells[i] >> 28 & 7;
      // sign-extend the 9-bit offsets
      if ((k & 0x100) != 0)
        k |= -512;
      if ((m & 0x100) != 0)
        m |= -512;
      // ids from 700 up refer to the shared sprite set
      SpriteSet set;
      if (j < 700)
      {
        set = this;
      }
      else
      {
        j -= 700;
        set = Actor.animations[0];
      }
      int i1 = set.points[j] >> 13 & 7;
      int i2 = set.points[j] & 8191;
      if (flip)
      {
        // mirror the transform and the horizontal offset
        if (n == 0)
          n = 4;
        else if (n == 4)
          n = 0;
        else if (n == 2)
          n = 5;
        else if (n == 5)
          n = 2;
        else if (n == 1)
          n = 6;
        else if (n == 3)
          n = 7;
        if ((n == 6) || (n == 7))
          k = -k - set.parts[i1].getHeight(i2);
        else
          k = -k - set.parts[i1].getWidth(i2);
      }
      set.parts[i1].draw(graphics, i2, x + k, y + m, 20, n);
    }
  }

  public final short[] getFrameColors(byte kind, int anim, int frame)
  {
    int i = this.entries[this.indexStart[anim] + (frame << 1)] >> 0 & 1023;
    int j = 0;
    switch (kind)
    {
    case 1:
      j = (this.rowData[(i << 1)] & 0xFF) << 2;
      System.arraycopy(this.uTable, j, bufferB, 0, 4);
      return bufferB;
    case 2:
      j = (this.rowData[((i << 1) + 1)] & 0xFF) << 2;
      System.arraycopy(this.vTable, j, bufferA, 0, 4);
      return bufferA;
    }
    return null;
  }

  public final boolean isActive(int anim, int frame)
  {
    short s;
    if ((s = this.entries[(this.indexStart[anim] + ((frame << 1) + 1))]) > 0)
      return true;
    return false;
  }

  public final int getFlagLow(int anim, int frame)
  {
    short s;
    return (s = this.entries[(this.indexStart[anim] + ((frame << 1) + 1))]) & 0xF;
  }

  public final int getFlagMid(int anim, int frame)
  {
    short s;
    return ((s = this.entries[(this.indexStart[anim] + ((frame << 1) + 1))]) & 0xF0) >> 4;
  }

  public final int getFlagHigh(int anim, int frame)
  {
    short s;
    return ((s = this.entries[(this.indexStart[anim] + ((frame << 1) + 1))]) & 0xF00) >> 8;
  }

  public final int getFlagTop(int anim, int frame)
  {
    short s;
    return ((s = this.entries[(this.indexStart[anim] + ((frame << 1) + 1))]) & 0xF000) >> 12;
  }

  public final void advance(short anim, short[] cursor)
  {
    cursor[1] = (short)(cursor[1] + 1);
    if (cursor[1] < (this.entries[(this.indexStart[anim] + (cursor[0] << 1))] >> 10 & 0x1F))
      return;
    cursor[1] = 0;
    cursor[0] = (short)(cursor[0] + 1);
    if (cursor[0] < this.tileCounts[anim])
      return;
    cursor[0] = 0;
  }

  public static final SpriteSet load(DataInputStream stream)
    throws Exception
  {
    SpriteSet set;
    (set = new SpriteSet()).partCount = (short)stream.readByte();
    set.parts = new Frame[set.partCount];
    for (int i = 0; i < set.partCount; i++)
    {
      set.parts[i] = Frame.load(stream);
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
    set.entries = new short[set.entryCount << 1];
    for (int i = 0; i < set.entries.length; i++)
      set.entries[i] = stream.readShort();
    set.uCount = stream.readShort();
    set.vCount = stream.readShort();
    set.uTable = new short[set.uCount << 2];
    set.vTable = new short[set.vCount << 2];
    for (int i = 0; i < set.uTable.length; i++)
      set.uTable[i] = stream.readShort();
    for (int i = 0; i < set.vTable.length; i++)
      set.vTable[i] = stream.readShort();
    set.extraCount = stream.readShort();
    set.extra = new byte[set.extraCount * 5];
    stream.readFully(set.extra);
    return set;
  }

  public final void release()
  {
    if (this.parts != null)
    {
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
