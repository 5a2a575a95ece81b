/*
 * Decompresses a single gzip member held in a byte array into a new array sized from the trailer's
 * length field. inflate parses the header, reads that size, then loops over deflate blocks and
 * hands each one to storedBlock, fixedBlock or dynamicBlock. The Huffman cases build decode tables
 * with buildHuffmanTree and expand symbols in decodeBlock. All working state is static: the input,
 * positions, bit buffer and reusable scratch tables are shared, so inflate is synchronized and
 * clears that state in its finally block. readBits and decodeSymbol draw from the same
 * least-significant-bit-first buffer, so their calls must follow the stream's field order exactly.
 */
package unnamed;

import java.io.IOException;

public class GzipInflater {
   private static byte[] input = null;
   private static int inputPos = 0;
   /**
    * Holds the byte currently being consumed; bitCount is how many of its low bits are already
    * used, and 0 means the next read fetches a fresh byte.
    */
   private static int bitBuf = 0;
   private static int bitCount = 0;
   private static byte[] output;
   private static int outPos;
   /**
    * Length tables are indexed by length symbol minus 257 and distance tables by distance symbol;
    * the base value plus the extra bits read from the stream gives the actual length or distance.
    */
   private static byte[] lengthExtraBits;
   private static short[] lengthBase;
   private static byte[] distExtraBits;
   private static short[] distBase;
   /**
    * Order in which a dynamic block header lists the code-length code lengths, as fixed by the
    * deflate format.
    */
   private static byte[] codeLengthOrder;
   private static byte[] fixedLitLengths;
   private static byte[] fixedDistLengths;
   private static byte[] codeLengthLengths;
   /**
    * Shared decode tries reused across blocks; callers zero them before building, because a child
    * index of 0 means no child has been linked yet.
    */
   private static int[] litTree;
   private static int[] distTree;
   private static int[] codeLengthTree;
   /**
    * All-zero source that is copied over tree arrays in 128-int chunks to clear them.
    */
   private static int[] zeroTemplate;
   private static int[] blCount;
   private static int[] nextCode;
   /**
    * Zero arrays copied into blCount and nextCode to reset them before each tree build.
    */
   private static int[] blCountInit;
   private static int[] nextCodeInit;
   /**
    * Reusable code-length buffer for up to 512 entries; zeroBuffer clears it in 128-byte chunks.
    */
   private static byte[] windowBuffer;
   private static byte[] zeroBuffer;

   static {
      lengthExtraBits = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)1, (byte)1, (byte)1, (byte)2, (byte)2, (byte)2, (byte)2, (byte)3, (byte)3, (byte)3, (byte)3, (byte)4, (byte)4, (byte)4, (byte)4, (byte)5, (byte)5, (byte)5, (byte)5, (byte)0, (byte)99, (byte)99};
      lengthBase = new short[]{(short)3, (short)4, (short)5, (short)6, (short)7, (short)8, (short)9, (short)10, (short)11, (short)13, (short)15, (short)17, (short)19, (short)23, (short)27, (short)31, (short)35, (short)43, (short)51, (short)59, (short)67, (short)83, (short)99, (short)115, (short)131, (short)163, (short)195, (short)227, (short)258, (short)0, (short)0};
      distExtraBits = new byte[]{(byte)0, (byte)0, (byte)0, (byte)0, (byte)1, (byte)1, (byte)2, (byte)2, (byte)3, (byte)3, (byte)4, (byte)4, (byte)5, (byte)5, (byte)6, (byte)6, (byte)7, (byte)7, (byte)8, (byte)8, (byte)9, (byte)9, (byte)10, (byte)10, (byte)11, (byte)11, (byte)12, (byte)12, (byte)13, (byte)13};
      distBase = new short[]{(short)1, (short)2, (short)3, (short)4, (short)5, (short)7, (short)9, (short)13, (short)17, (short)25, (short)33, (short)49, (short)65, (short)97, (short)129, (short)193, (short)257, (short)385, (short)513, (short)769, (short)1025, (short)1537, (short)2049, (short)3073, (short)4097, (short)6145, (short)8193, (short)12289, (short)16385, (short)24577};
      codeLengthOrder = new byte[]{(byte)16, (byte)17, (byte)18, (byte)0, (byte)8, (byte)7, (byte)9, (byte)6, (byte)10, (byte)5, (byte)11, (byte)4, (byte)12, (byte)3, (byte)13, (byte)2, (byte)14, (byte)1, (byte)15};
      fixedLitLengths = new byte[288];

      int i;
      // Fixed Huffman lengths from the deflate format: symbols 0-143 use 8 bits, 144-255 use 9,
      // 256-279 use 7 and 280-287 use 8.
      for(i = 0; i < 144; ++i) {
         fixedLitLengths[i] = (byte)8;
      }

      for(i = 144; i < 256; ++i) {
         fixedLitLengths[i] = (byte)9;
      }

      for(i = 256; i < 280; ++i) {
         fixedLitLengths[i] = (byte)7;
      }

      for(i = 280; i < 288; ++i) {
         fixedLitLengths[i] = (byte)8;
      }

      // All 32 fixed distance codes are 5 bits long.
      fixedDistLengths = new byte[32];

      for(i = 0; i < fixedDistLengths.length; ++i) {
         fixedDistLengths[i] = (byte)5;
      }

      codeLengthLengths = new byte[19];
      litTree = new int[1024];
      distTree = new int[128];
      codeLengthTree = new int[128];
      zeroTemplate = new int[128];

      for(i = 0; i < zeroTemplate.length; ++i) {
         zeroTemplate[i] = 0;
      }

      blCount = new int[17];
      nextCode = new int[17];
      blCountInit = new int[17];
      nextCodeInit = new int[17];

      for(i = 0; i < 17; ++i) {
         blCountInit[i] = 0;
         nextCodeInit[i] = 0;
      }

      windowBuffer = new byte[512];
      zeroBuffer = new byte[128];

      for(i = 0; i < zeroBuffer.length; ++i) {
         zeroBuffer[i] = 0;
      }

   }

   public GzipInflater() {
   }

   /**
    * Clears the same shared state that inflate clears in its finally block.
    */
   public static void reset() {
      outPos = 0;
      bitCount = 0;
      bitBuf = 0;
      inputPos = 0;
      output = null;
      input = null;
   }

   /**
    * Returns the decompressed bytes. endOffset marks where the member ends so the trailer can be
    * found; a negative value means the whole array. Malformed input that overruns an array
    * surfaces as IOException.
    */
   public static synchronized byte[] inflate(byte[] compressedData, int endOffset) throws IOException {
      try {
         input = compressedData;
         if (endOffset < 0) {
            endOffset = input.length;
         }

         // gzip magic number and deflate compression method
         if (readBits(16) == 35615 && readBits(8) == 8) {
            // FLG byte; the 6 bytes after it (modification time, extra flags, OS) are skipped
            // unread.
            int flags = readBits(8);
            inputPos += 6;
            // FEXTRA: a 16-bit little-endian length followed by that many bytes.
            if ((flags & 4) != 0) {
               inputPos += readBits(16);
            }

            // FNAME and, below, FCOMMENT are zero-terminated; each loop stops just past the
            // terminator.
            if ((flags & 8) != 0) {
               while(input[inputPos++] != 0) {
               }
            }

            if ((flags & 16) != 0) {
               while(input[inputPos++] != 0) {
               }
            }

            // FHCRC: a 2-byte header checksum, skipped.
            if ((flags & 2) != 0) {
               inputPos += 2;
            }

            // the last four bytes of the trailer hold the uncompressed size
            int savedPos = inputPos;
            // The header reads above consumed whole bytes, so bitCount is 0 here and readBits
            // starts at exactly this byte. Example: trailer bytes 0x10 0x27 0x00 0x00 read as
            // 0x2710 | 0 << 16 = 10000.
            inputPos = endOffset - 4;
            int originalSize = readBits(16) | readBits(16) << 16;
            // deflate cannot expand more than 258 bytes per 2 bits of input
            if (originalSize < 0 || (long)originalSize > (long)endOffset * 1032L) {
               throw new IOException("Invalid GZIP size");
            }

            // Output is allocated once at the declared size; a back-reference or stored copy that
            // runs past it raises IndexOutOfBoundsException, which is reported as invalid data.
            output = new byte[originalSize];
            inputPos = savedPos;
            int unusedCount = 0;
            int unusedTotal = 0;

            while(true) {
               // Each block starts with BFINAL and then the 2-bit BTYPE: 0 is stored, 1 fixed
               // Huffman, 2 dynamic Huffman, and 3 is rejected.
               int bfinal = readBits(1);
               int btype = readBits(2);
               if (btype == 0) {
                  storedBlock();
               } else if (btype == 1) {
                  fixedBlock();
               } else {
                  if (btype != 2) {
                     throw new IOException("Invalid GZIP block");
                  }

                  dynamicBlock();
               }

               // The finally block nulls the static output field after this return, which does not
               // affect the reference already returned.
               if (bfinal != 0) {
                  return output;
               }
            }
         }

         throw new IOException("Invalid GZIP format");
      } catch (IndexOutOfBoundsException e) {
         throw new IOException("Invalid GZIP data");
      } catch (NegativeArraySizeException e) {
         throw new IOException("Invalid GZIP data");
      } finally {
         // Resetting here, on both success and failure, makes the next call start byte-aligned at
         // position 0 and drops references to the caller's arrays.
         outPos = 0;
         bitCount = 0;
         bitBuf = 0;
         inputPos = 0;
         output = null;
         input = null;
      }

   }

   private static void storedBlock() {
      // Dropping the remaining bits of the current byte aligns to a byte boundary, as stored
      // blocks require; the next readBits then fetches LEN from the following byte.
      bitCount = 0;
      int len = readBits(16);
      // The second 16-bit field (NLEN) is read only to step past it.
      readBits(16);
      System.arraycopy(input, inputPos, output, outPos, len);
      inputPos += len;
      outPos += len;
   }

   private static void fixedBlock() {
      byte[] litLengths = fixedLitLengths;
      byte[] distLengths = fixedDistLengths;
      // The clearing loop runs at offsets 0, 128, 256, 384 and 512, so 640 ints of litTree are
      // zeroed, covering all 590 entries.
      int litSize = 590;
      int[] litDecode = litTree;

      for(int offset = 0; offset < litSize; offset += 128) {
         System.arraycopy(zeroTemplate, 0, litDecode, offset, 128);
      }

      // A numCodes of -1 counts all 288 fixed lengths, and symbols 0-287 are inserted.
      litDecode = buildHuffmanTree(litLengths, -1, 287, litDecode);
      int distSize = 78;
      int[] distDecode = distTree;
      System.arraycopy(zeroTemplate, 0, distDecode, 0, 128);
      distDecode = buildHuffmanTree(distLengths, -1, 31, distDecode);
      decodeBlock(litDecode, distDecode);
   }

   private static void dynamicBlock() {
      // HLIT, HDIST and HCLEN header fields, each offset by its format minimum.
      int litCount = readBits(5) + 257;
      int distCount = readBits(5) + 1;
      int codeLengthCount = readBits(4) + 4;

      // Each code-length code length is 3 bits, stored at the symbol position given by
      // codeLengthOrder. Positions not listed are zeroed below so lengths from a previous block do
      // not carry over.
      for(int i = 0; i < codeLengthCount; ++i) {
         codeLengthLengths[codeLengthOrder[i]] = (byte)readBits(3);
      }

      for(int i = codeLengthCount; i < 19; ++i) {
         codeLengthLengths[codeLengthOrder[i]] = 0;
      }

      int codeLengthTreeSize = 52;
      int[] codeLengthDecode;
      // codeLengthTreeSize is the constant 52, so the shared codeLengthTree is always the one
      // cleared and used.
      if (codeLengthTreeSize > 128) {
         codeLengthDecode = new int[codeLengthTreeSize];
      } else {
         codeLengthDecode = codeLengthTree;
         System.arraycopy(zeroTemplate, 0, codeLengthDecode, 0, 128);
      }

      codeLengthDecode = buildHuffmanTree(codeLengthLengths, -1, 18, codeLengthDecode);
      // Literal/length and distance lengths are decoded as one run, so repeat codes may cross from
      // one set into the other.
      byte[] lengths = decodeCodeLengths(codeLengthDecode, litCount + distCount);
      // litCount is at most 31 + 257 = 288, giving at most 287 * 2 + 16 = 590 entries, so the
      // shared 1024-entry litTree is used. For example, litCount 286 gives 586 entries and five
      // 128-int clears.
      int litTreeSize = (litCount - 1 << 1) + 16;
      int[] litDecode;
      if (litTreeSize > 1024) {
         litDecode = new int[litTreeSize];
      } else {
         litDecode = litTree;

         for(int i = 0; i < litTreeSize; i += 128) {
            System.arraycopy(zeroTemplate, 0, litDecode, i, 128);
         }
      }

      // Passing litCount as numCodes limits the length histogram to the literal/length part of the
      // combined array.
      litDecode = buildHuffmanTree(lengths, litCount, litCount - 1, litDecode);
      // Distance lengths are copied into their own array so that their symbols are indexed from 0.
      byte[] distLengths = new byte[distCount];
      System.arraycopy(lengths, litCount, distLengths, 0, distCount);
      lengths = distLengths;
      // distCount is at most 32, giving at most 78 entries, so the shared distTree is chosen.
      int distTreeSize = (distCount - 1 << 1) + 16;
      int[] distDecode;
      if (distTreeSize > 128) {
         distDecode = new int[distTreeSize];
      } else {
         distDecode = distTree;
         System.arraycopy(zeroTemplate, 0, distDecode, 0, 128);
      }

      distDecode = buildHuffmanTree(lengths, distCount, distCount - 1, distDecode);
      decodeBlock(litDecode, distDecode);
   }

   /**
    * Stops at the end-of-block symbol 256; smaller symbols are literal bytes and larger ones start
    * a length/distance pair.
    */
   private static void decodeBlock(int[] litTree, int[] distTree) {
      int len = 0;
      int sym = 0;
      int srcPos = 0;

      while((sym = decodeSymbol(litTree)) != 256) {
         if (sym > 256) {
            // Example: symbol 265 gives index 8, base 11 and 1 extra bit, so the length is 11 or
            // 12.
            int lenIdx = sym - 257;
            len = lengthBase[lenIdx];
            byte extraBits;
            if ((extraBits = lengthExtraBits[lenIdx]) > 0) {
               len += readBits(extraBits);
            }

            int distIdx = decodeSymbol(distTree);
            int dist = distBase[distIdx];
            if ((extraBits = distExtraBits[distIdx]) > 0) {
               dist += readBits(extraBits);
            }

            // Copying one byte at a time lets the source overlap the bytes being written: distance
            // 1 with length 5 repeats the last byte five times.
            srcPos = outPos - dist;

            for(int i = 0; i < len; ++i) {
               output[outPos++] = output[srcPos + i];
            }
         } else {
            output[outPos++] = (byte)sym;
         }
      }

   }

   /**
    * Returns the next nbits of the stream with the first bit in the lowest position. Unused bits
    * of the current byte come first, then whole bytes are added above them. Example: with bitCount
    * 3 and nbits 7, the 5 unused bits form bits 0-4, a new byte is shifted left by 5, and bitCount
    * becomes (3 + 7) & 7 = 2. With no input set it returns 0.
    */
   private static int readBits(int nbits) {
      if (input == null) {
         return 0;
      } else {
         int shift = 0;
         int bits;
         if (bitCount == 0) {
            bits = bitBuf = input[inputPos++] & 255;
         } else {
            bits = bitBuf >> bitCount;
         }

         for(shift = 8 - bitCount; shift < nbits; shift += 8) {
            bitBuf = input[inputPos++] & 255;
            bits |= bitBuf << shift;
         }

         // Addition binds before the mask, so this is (bitCount + nbits) mod 8; the last fetched
         // byte stays in bitBuf for later reads.
         bitCount = bitCount + nbits & 7;
         return bits & (1 << nbits) - 1;
      }
   }

   /**
    * Walks a trie built by buildHuffmanTree, consuming one stream bit per step and sharing bitBuf
    * and bitCount with readBits. tree[0] holds the root's packed children; a 0 bit follows the
    * high half and a 1 bit the low half.
    */
   private static int decodeSymbol(int[] tree) {
      int shift = tree[0];

      // walk the tree bit by bit until a leaf (sign bit set) is reached
      while(shift >= 0) {
         if (bitCount == 0) {
            bitBuf = input[inputPos++] & 255;
         }

         // Tests bit number bitCount of the current byte, which is the same next bit that readBits
         // would return.
         shift = (bitBuf & 1 << bitCount) == 0 ? tree[shift >> 16] : tree[shift & '\uffff'];
         bitCount = bitCount + 1 & 7;
      }

      // The low 16 bits of the leaf are the decoded symbol.
      return shift & '\uffff';
   }

   // Inner nodes keep the 0-branch child in the high 16 bits and the 1-branch child in the low 16 bits;
   // leaves hold the symbol with the sign bit set.
   private static int[] buildHuffmanTree(byte[] codeLengths, int numCodes, int maxSymbol, int[] tree) {
      // Builds a canonical Huffman trie. Codes are counted per length and the first code of each
      // length is computed; then each symbol with a nonzero length takes the next code of its
      // length, in symbol order, and is inserted starting from its most significant bit. The
      // caller must pass a zeroed array because 0 marks a missing child.
      System.arraycopy(blCountInit, 0, blCount, 0, 17);
      System.arraycopy(nextCodeInit, 0, nextCode, 0, 17);
      if (numCodes < 0) {
         numCodes = codeLengths.length;
      }

      for(int bl = 0; bl < numCodes; ++bl) {
         ++blCount[codeLengths[bl]];
      }

      int code = 0;
      // Zero-length symbols have no code, so they must not shift the code ranges.
      blCount[0] = 0;

      for(int bits = 1; bits <= 16; ++bits) {
         // Example: lengths 1, 2 and 2 give blCount[1] = 1 and blCount[2] = 2, so nextCode[1] = 0
         // and nextCode[2] = (0 + 1) << 1 = 2, and the three symbols get codes 0, 10 and 11.
         code = code + blCount[bits - 1] << 1;
         nextCode[bits] = code;
      }

      int[] nodes = tree;
      // Node 0 is the root, so no child index is ever 0; new nodes are taken in order starting at
      // index 1.
      int nextNode = 1;

      for(int sym = 0; sym <= maxSymbol; ++sym) {
         byte len = codeLengths[sym];
         if (len != 0) {
            code = nextCode[len]++;
            int i = 0;

            // Each bit either follows an existing child or allocates the next node index and links
            // it into the parent.
            for(int j = len - 1; j >= 0; --j) {
               int treeAux;
               if ((code & 1 << j) == 0) {
                  treeAux = nodes[i] >> 16;
                  if (treeAux == 0) {
                     nodes[i] |= nextNode << 16;
                     i = nextNode++;
                  } else {
                     i = treeAux;
                  }
               } else {
                  treeAux = nodes[i] & '\uffff';
                  if (treeAux == 0) {
                     nodes[i] |= nextNode;
                     i = nextNode++;
                  } else {
                     i = treeAux;
                  }
               }
            }

            nodes[i] = sym | Integer.MIN_VALUE;
         }
      }

      return nodes;
   }

   /**
    * Expands the run-length-coded lengths into count entries. In a dynamic block count is at most
    * 288 + 32 = 320, so the shared 512-byte windowBuffer is used. It is zeroed first because a
    * zero length only advances pos.
    */
   private static byte[] decodeCodeLengths(int[] codeLengthTree, int count) {
      byte[] codeLengths = null;
      if (count > 512) {
         codeLengths = new byte[count];
      } else {
         codeLengths = windowBuffer;

         for(int blockStart = 0; blockStart < count; blockStart += 128) {
            System.arraycopy(zeroBuffer, 0, codeLengths, blockStart, 128);
         }
      }

      int pos = 0;
      int unusedCount = 0;
      int previous = 0;

      while(pos < count) {
         int symbol = decodeSymbol(codeLengthTree);
         if (symbol >= 16) {
            int repeat;
            // 16 repeats the previous length, 17 and 18 repeat zero
            if (symbol == 16) {
               repeat = 3 + readBits(2);
               symbol = previous;
            } else {
               if (symbol == 17) {
                  repeat = 3 + readBits(3);
               } else {
                  repeat = 11 + readBits(7);
               }

               symbol = 0;
            }

            // A run is written even when it crosses from the literal/length part into the distance
            // part of the array.
            while(repeat-- > 0) {
               codeLengths[pos++] = (byte)symbol;
            }
         } else if (symbol != 0) {
            codeLengths[pos++] = (byte)symbol;
         } else {
            ++pos;
         }

         // After a 17 or 18 run, previous is 0, so a following 16 repeats zero.
         previous = symbol;
      }

      return codeLengths;
   }
}
