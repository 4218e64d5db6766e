/**
 * Holds static tables and scratch fields that other classes read and write directly, plus a few
 * routines that walk a word stream in sceneTiles. sceneOffsets maps an entry number to where that
 * entry starts in sceneTiles, and selectEntry stores that start in entryOffset and loads the
 * entry's first two words into tileIndex and tileCount. readHeader selects the entry named by
 * currentIdx and splits the second word into a start position, wordPos, and a remainder;
 * advanceHeader repeats that split on the remainder, and readNextPair then reads word pairs from
 * wordPos onward. These routines pass results to each other only through static fields, so
 * readHeader, after setCurrentIdx has chosen the entry, must run before advanceHeader or
 * readNextPair. TileRenderer uses spriteOffsets to find where a called sub-shape starts in its
 * script.
 */
public final class SceneDecoder {

	public static byte[] sceneData = new byte[2528];
	public static short[] sceneIndex = new short[126];
	/**
	 * Word stream for all entries. An entry starts at the offset sceneOffsets gives; its first
	 * word goes to tileIndex and its second, the header word, goes to tileCount.
	 */
	public static short[] sceneTiles = new short[2478];
	/**
	 * Start of each entry in sceneTiles, looked up by entry number, so entry numbers run 0 to 199.
	 */
	public static short[] sceneOffsets = new short[200];
	public static byte[] spriteData = new byte[551];
	public static byte[] spriteIndex = new byte[114];
	public static byte[] spriteFlags = new byte[200];
	/**
	 * TileRenderer's sub-shape call reads the called shape's script position from here, indexed by
	 * DecodeState.index, so that index must stay below 268.
	 */
	public static short[] spriteOffsets = new short[268];
	public static byte[] animData = new byte[1324];
	public static byte[] animFrames = new byte[746];
	
	public static long[] bitMasks = new long[260];
	public static short[] codeLengths = new short[260];
	public static short[] codeValues = new short[127];
	public static int[] stackBuffer = new int[40];
	public static short[] firstBuffer = new short[24];
	public static short[] secondBuffer = new short[24];
	public static int bufferLength;
	public static int loopCount;
	public static int innerLoopCount;
	public static int repeatCount;
	public static int lengthTemp;
	public static int offsetTemp;
	public static int widthTemp;
	public static int heightTemp;
	public static int outCursor;
	public static int pixelCursor;
	public static int xOrigin;
	public static int yOrigin;
	public static int nodeIndex;
	public static int baseOffset;
	public static int lineOffset;
	public static int dataOffset;
	public static int rowIndex;
	public static int itemIndex;
	public static int rowCount;
	public static int gapSize;
	public static int pageIndex;
	public static int variantIndex;
	public static int groupIndex;
	public static int colorIndex;
	public static int zoneIndex;
	public static int xPosition;
	public static int yPosition;
	public static int depthIndex;
	public static int jointIndex;
	public static int edgeCount;
	public static int frameIndex;
	public static int headerValue;
	public static int stateValue;
	public static int weightValue;
	public static int amountValue;
	public static int jumpIndex = 0;
	public static int levelIndex = 0;
	public static int keyIndex = 0;
	public static int modeValue;
	public static int auxIndex;
	public static int linkIndex;
	public static int targetIndex;
	public static int quotaCount;
	public static int angleValue;
	public static int opIndex;
	public static int timerValue;
	public static int scoreValue;
	public static int quantityValue;
	public static int rateValue;
	public static int hitCount;
	public static int unitIndex;
	public static int zOffset;
	public static int animIndex;
	public static int animCount;
	public static int extraValue;
	public static int flagValue = 0;
	public static int valueOffset;
	public static int secondFlag = 0;
	public static int sectionIndex;
	public static int writeCursor;
	/**
	 * Copy of the full header word saved by readHeader before tileCount is split.
	 */
	public static int valueTemp;
	public static int readCursor;
	/**
	 * Entry number that readHeader selects, set through setCurrentIdx.
	 */
	public static int currentIdx;
	public static int bitPosition;
	public static int bitCount;
	public static int byteOffset;
	public static int blockIndex;
	public static int blockSize;
	public static int currentEntry;
	public static int entryType;
	public static int entryArg;
	
	public static long sequenceBits;
	public static short lightsOption;
	
	
	/**
	 * Chooses the entry that the next readHeader call selects; getCurrentIdx is read only by
	 * readHeader.
	 */
	public static final void setCurrentIdx(int value) { currentIdx = value; }
	
	private static int getCurrentIdx() { return currentIdx; }
	
	public static final short[] sizeTable = {
		1, 17, 9, 25, 5, 3, 1, 1
	};
	
	// Read the next two values of the selected entry
	public static final void readNextPair() {
		// Works on a local copy of wordPos and stores it back, so each call advances it by 2. With
		// wordPos 7 it reads sceneTiles[entryOffset + 7] and sceneTiles[entryOffset + 8] and
		// leaves wordPos at 9. Positions count from entryOffset, so an entry must already be
		// selected.
		int pos = wordPos;
		pairHead = sceneTiles[entryOffset + pos];
		++pos;
		pairSecond = sceneTiles[entryOffset + pos];
		++pos;
		wordPos = pos;
	}
	
	// Select an entry and read its first two words
	public static final int selectEntry(int entryIndex) throws Exception {
		// Out-of-range indexes are caught and printed, not thrown. If sceneOffsets[entryIndex]
		// fails, every field keeps its old value and the previous offset is returned. If a
		// sceneTiles read fails, entryOffset has already changed but tileIndex or tileCount may
		// still hold the old entry's words.
		try {
			entryOffset = sceneOffsets[entryIndex];
			tileIndex = sceneTiles[entryOffset];
			tileCount = sceneTiles[entryOffset + 1];
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return entryOffset;
	}
	
	/**
	 * The header word is split into a 5-bit start offset and a remainder. For example, a word of
	 * 101 gives wordPos 5 + 2 = 7 and tileCount 3, and valueTemp keeps 101. The +2 skips the two
	 * header words.
	 */
	public static final void readHeader() throws Exception {
		selectEntry(getCurrentIdx());
		// Keeps the undivided header word, because tileCount is overwritten with the remainder
		// below.
		valueTemp = tileCount;
		// Low five bits give where the data starts, the rest is kept
		wordPos = (tileCount & 31) + 2;
		// This is an arithmetic shift, so a negative header word leaves a negative remainder.
		tileCount = tileCount >> 5;
	}
	
	/**
	 * Applies the same split to what readHeader left, without reselecting the entry. A remaining
	 * tileCount of 3 gives wordPos 5 and tileCount 0.
	 */
	public static final void advanceHeader() throws Exception {
		// Each call uses the next five bits, so repeated calls step through the header word five
		// bits at a time. Once the remainder reaches 0, every further call sets wordPos to 2, the
		// first word after the header.
		wordPos = (tileCount & 31) + 2;
		tileCount = tileCount >> 5;
	}
	
	public static final short[] offsetTable = {
		32, 16, 8, 4, 2, 1, 40, 36, 40, 36, 24, 20, 24, 20
	};
	
	public static final short[] textTable1 = {
		158, 50, 44, 55, 44, 49, 50, 44, 155, 156, 65, 44, 66, 82, 79, 78, 90, 69, 44, 75, 151, 89, 44, 13, 152, 77, 39, 220, 54, 44, 53, 44, 78, 148, 149, 153, 77, 160, 51, 44, 154, 152, 44, 55, 44, 49, 50, 44
	};
	
	public static final short[] textTable2 = {
		159, 44, 65, 44, 66, 82, 65, 83, 0, 157, 75, 69, 89, 44, 13, 4, 96, 42, 220, 55, 0, 51, 44, 49, 0, 152, 48, 44, 51, 44, 54, 44, 147, 147, 150, 152, 152, 161, 65, 44, 0, 89, 79, 82, 84, 44, 87
	};
	
	public static final short[] charMap = {
		264, 200, 262, 259, 258, 260, 261, 263, 194, 233, 199, 199, 199, 245, 187, 254, 250, 197, 256, 242, 266, 267, 185, 115, 249, 265, 231, 199, 199, 82, 247, 244, 236, 252, 241, 240, 230, 251, 233, 257
	};
	
	/**
	 * Eight arrays of 16 entries each, so slot indexes run 0 to 15.
	 */
	public static short[] slotCodes = new short[16];
	public static short[] slotFlags = new short[16];
	public static short[] slotX = new short[16];
	public static short[] slotY	= new short[16];
	public static short[] slotWidths = new short[16];
	public static short[] slotHeights = new short[16];
	public static short[] slotOrigins = new short[16];
	public static short[] slotLimits = new short[16];
	
	public static short[] ptsA = new short[37];
	public static short[] ptsB = new short[37];
	public static short[] ptsC = new short[37];
	public static short[] ptsD = new short[37];
	public static short[] ptsE = new short[39];
	public static short[] ptsF = new short[39];
	
	public static final short[] dirTableC = {
		3, 4, 8, 9, 27, 28, 29, 30, 31, 135, 136, 13, 19, 21, 137, 183, 192
	};
	
	public static final short[] dirTableD = {
		13, 19, 21, 137, 183, 192
	};
	
	public static final short[] dirTableF = {
		52, 32, 53, 0
	};
	
	public static final short[] dirTableG = {
		56, 128, 102, 27
	};
	
	public static final short[] dirTableH = {
		139, 138, 184, 133
	};
	
	public static final short[] dirTableI = {
		168, 49, 102, 151
	};
	
	public static final short[] dirTableJ = {
		53, 49, 55, 26
	};
	
	public static final short[] dirTableK = {
		102, 133, 128, 32
	};
	
	public static final short[] dirTableL = {
		152, 139, 189, 138
	};
	
	public static final short[] dirTableM = {
		171, 50, 128, 254
	};
	
	public static final short[] dirTableN = {
		25, 35, 34, 33, 32, 22, 133, 134
	};
	
	public static final short[] dirTableO = {
		31, 31, 30, 29, 27, 28, 191, 192
	};
	
	/**
	 * Holds 54 values, the same count as tileMap.
	 */
	public static byte[] typeMap = {
		20, 1, 2, 3, 4, 5, 6, 7, 8, 10, 21, 22, 14, 14, 15, 15, 16, 37, 17, 17, 18, 18, 16, 16, 16, 24, 17, 24, 25, 25, 25, 16, 16, 24, 15, 29, 29, 30, 31, 30, 32, 33, 19, 9, 23, 13, 30, 34, 35, 36, 13, 26, 39, 40
	};
	
	public static short[] tileMap = new short[54];
	
	/**
	 * Eight arrays of 40 entries each, so an index from 0 to 39 is valid in all of them.
	 */
	public static byte[] entryKinds = new byte[40];
	public static short[] count = new short[40];
	public static byte[] entryFlags = new byte[40];
	public static byte[] entryStates = new byte[40];
	public static byte[] entryPlaces = new byte[40];
	public static byte[] entryLinks = new byte[40];
	public static byte[] entryValues = new byte[40];
	public static byte[] entryMarks = new byte[40];
	
	public static int readPosition;
	/**
	 * Start of the selected entry in sceneTiles. selectEntry sets it, and readNextPair uses it as
	 * its base.
	 */
	public static int entryOffset;
	/**
	 * First word of the selected entry.
	 */
	public static int tileIndex;
	/**
	 * Second word of the selected entry. After each 5-bit split by readHeader or advanceHeader, it
	 * holds the part still left.
	 */
	public static int tileCount;
	/**
	 * Position of the next word readNextPair reads, counted from entryOffset. The header split
	 * sets it to at least 2, because (x & 31) is never negative, so the two header words are
	 * skipped.
	 */
	public static int wordPos;
	/**
	 * Words read by the most recent readNextPair call.
	 */
	public static int pairHead;
	public static int pairSecond;
	public static int lastPosition;
	public static int spanCount;
	public static int pairFirst;
	public static int cursorA;
	public static int loopCounterA;
	public static int loopCounterB;
	public static int loopCounterC;
	public static int markerA;
	public static int markerB;
	public static int extraIndex;
	public static int auxIndexA;
	public static int auxIndexB;
	public static int auxIndexC;
	public static int flagB;
	public static int altIndex;
	public static int positionCode;
	public static int stepCount;
	
	
	static {
		short[] dirTableA = {
			56, 53, 64, 91, 56, 151, 50, 49, 62, 90, 50, 51
		};
		short[] dirTableB = {
			30, 29, 25, 35, 135
		};
		short[] dirTableE = {
			139, 94, 91, 97, 95, 111, 176, 107
		};
	}
	
}
