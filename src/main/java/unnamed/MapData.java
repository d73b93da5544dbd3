/*
 * Parses a binary map record into public arrays in a single pass of the constructor. After a
 * header of three ignored bytes, a byte-order flag, a square count and an extra count, each of ten
 * per-square shorts is stored as a whole column, one value per square, before the next column
 * begins. An optional extra section follows with four short columns and two byte columns, and
 * then, for each extra, four byte arrays whose length comes from that extra's extraTypes entry.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class MapData {
   public short[] squareKind;
   public short[] squarePrice;
   public short[] squareRent;
   public short[] squareHouseCost;
   public short[] squareMortgage;
   public short[] squareGroup;
   public short[] squareOwnerStart;
   public short[] squareTextId;
   public short[] squareIcon;
   public short[] squareFlags;
   public short[] extraX;
   public short[] extraY;
   public short[] extraW;
   public short[] extraH;
   public byte[] extraTypes;
   public byte[] extraCounts;
   public short[][] extraData;
   public byte[][] extraLengthsA;
   public byte[][] extraLengthsB;
   public byte[][] extraAuxB;
   public short squareCount;
   public byte extraCount;

   public MapData(DataInputStream stream) throws IOException {
      stream.readByte();
      stream.readByte();
      stream.readByte();
      // A zero flag byte means the shorts are stored with swapped byte order.
      boolean swapBytes = stream.readByte() == 0;
      // Counts arrive as signed bytes; squareCount is masked back into 0..255, so a stored 0xC8
      // read as -56 becomes 200. extraCount is not masked, so values above 127 read as negative
      // and the extra section below is skipped.
      this.squareCount = stream.readByte();
      this.extraCount = stream.readByte();
      if (this.squareCount < 0) {
         this.squareCount = (short)(this.squareCount & 255);
      }

      this.squareKind = new short[this.squareCount];
      this.squarePrice = new short[this.squareCount];
      this.squareRent = new short[this.squareCount];
      this.squareHouseCost = new short[this.squareCount];
      this.squareMortgage = new short[this.squareCount];
      this.squareGroup = new short[this.squareCount];
      this.squareOwnerStart = new short[this.squareCount];
      this.squareTextId = new short[this.squareCount];
      this.squareIcon = new short[this.squareCount];
      this.squareFlags = new short[this.squareCount];

      int index;
      int inner;
      // Loop order is the file layout: all kinds, then all prices, and so on; reordering these
      // loops would read every later column from the wrong offset.
      for(index = 0; index < this.squareCount; ++index) {
         this.squareKind[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squarePrice[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareRent[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareHouseCost[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareMortgage[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareGroup[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareOwnerStart[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareTextId[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareIcon[index] = stream.readShort();
      }

      for(index = 0; index < this.squareCount; ++index) {
         this.squareFlags[index] = stream.readShort();
      }

      // DataInputStream reads shorts big-endian, so when the flag calls for it, every value is
      // byte-swapped once all ten columns have been read.
      if (swapBytes) {
         for(index = 0; index < this.squareCount; ++index) {
            this.squareKind[index] = Display2.swapShort(this.squareKind[index]);
            this.squarePrice[index] = Display2.swapShort(this.squarePrice[index]);
            this.squareRent[index] = Display2.swapShort(this.squareRent[index]);
            this.squareHouseCost[index] = Display2.swapShort(this.squareHouseCost[index]);
            this.squareMortgage[index] = Display2.swapShort(this.squareMortgage[index]);
            this.squareGroup[index] = Display2.swapShort(this.squareGroup[index]);
            this.squareOwnerStart[index] = Display2.swapShort(this.squareOwnerStart[index]);
            this.squareTextId[index] = Display2.swapShort(this.squareTextId[index]);
            this.squareIcon[index] = Display2.swapShort(this.squareIcon[index]);
            this.squareFlags[index] = Display2.swapShort(this.squareFlags[index]);
         }
      }

      // An extra count of zero or below leaves every extra array null.
      if (this.extraCount > 0) {
         this.extraX = new short[this.extraCount];
         this.extraY = new short[this.extraCount];
         this.extraW = new short[this.extraCount];
         this.extraH = new short[this.extraCount];
         this.extraTypes = new byte[this.extraCount];
         this.extraCounts = new byte[this.extraCount];

         for(index = 0; index < this.extraCount; ++index) {
            this.extraX[index] = stream.readShort();
         }

         for(index = 0; index < this.extraCount; ++index) {
            this.extraY[index] = stream.readShort();
         }

         for(index = 0; index < this.extraCount; ++index) {
            this.extraW[index] = stream.readShort();
         }

         for(index = 0; index < this.extraCount; ++index) {
            this.extraH[index] = stream.readShort();
         }

         for(index = 0; index < this.extraCount; ++index) {
            this.extraTypes[index] = stream.readByte();
         }

         for(index = 0; index < this.extraCount; ++index) {
            this.extraCounts[index] = stream.readByte();
         }

         // Only the four short columns are swapped; the byte columns and the per-extra bytes below
         // have no byte order.
         if (swapBytes) {
            for(index = 0; index < this.extraCount; ++index) {
               this.extraX[index] = Display2.swapShort(this.extraX[index]);
               this.extraY[index] = Display2.swapShort(this.extraY[index]);
               this.extraW[index] = Display2.swapShort(this.extraW[index]);
               this.extraH[index] = Display2.swapShort(this.extraH[index]);
            }
         }

         // Unlike the columns above, this part is stored extra by extra: all four arrays of extra
         // 0, then all four of extra 1, and so on.
         this.extraData = new short[this.extraCount][];
         this.extraLengthsA = new byte[this.extraCount][];
         this.extraLengthsB = new byte[this.extraCount][];
         this.extraAuxB = new byte[this.extraCount][];

         for(index = 0; index < this.extraCount; ++index) {
            // extraTypes, not extraCounts, sets the length: an entry of 3 makes this extra read 3
            // data bytes and then 3, 3 and 3 more, 12 in all; a negative entry throws
            // NegativeArraySizeException.
            byte length = this.extraTypes[index];
            this.extraData[index] = new short[length];
            this.extraLengthsA[index] = new byte[length];
            this.extraLengthsB[index] = new byte[length];
            this.extraAuxB[index] = new byte[length];

            for(inner = 0; inner < length; ++inner) {
               // Data bytes are widened as unsigned, so 0xFF becomes 255; the other three arrays
               // keep signed bytes, where 0xFF is -1.
               this.extraData[index][inner] = (short)(stream.readByte() & 255);
            }

            for(inner = 0; inner < length; ++inner) {
               this.extraLengthsA[index][inner] = stream.readByte();
            }

            for(inner = 0; inner < length; ++inner) {
               this.extraLengthsB[index][inner] = stream.readByte();
            }

            for(inner = 0; inner < length; ++inner) {
               this.extraAuxB[index][inner] = stream.readByte();
            }
         }
      }

   }
}
