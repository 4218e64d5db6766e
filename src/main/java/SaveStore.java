/*
 * Saves and restores game state and one settings value in MIDP record stores, and fills
 * SceneDecoder's public tables from a resource stream. Each save deletes and recreates its store,
 * so the single record it adds gets ID 1, which is the ID the loaders ask for. saveGame and
 * loadGame write and read the same fields in the same order: most scalars as one byte, some arrays
 * as big-endian shorts, and one long, so the two lists must change together. loadData runs six
 * readers over one stream in a fixed order, and each reader consumes exactly as many bytes as its
 * target arrays need, so array sizes define the resource layout. All methods share the static
 * store handle.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/** save and load store */
public final class SaveStore {
	
	/**
	 * Shared handle for whichever store a method has open. Each method assigns it afresh, and the
	 * save and load methods null it after closing, so their finally blocks close it only when an
	 * exception left it open.
	 */
	private static RecordStore store;
	
	/**
	 * Scratch nibbles for the byte currently being unpacked by readPackedTables and readScores;
	 * after loadData they hold the last byte processed.
	 */
	public static int nibbleLow;
	public static int nibbleHigh;
	
	//============================================
	//save and load store
	//============================================
	
	/** do save and load */
	public static final void  runAction(int mode) throws Exception {
		// Modes 1 and 4 read record 1, which modes 2 and 3 create in a fresh store. Any other mode
		// does nothing, and the boolean from loadSettings is dropped.
		switch (mode) {
			case 1:
				loadGame(1, "tkv_demo");
				break;
			case 2:
				saveGame("tkv_demo");
				break;
			case 3:
				saveSettings("tkv_demo_settings");
				break;
			case 4:
				loadSettings(1, "tkv_demo_settings");
				break;
		}
	}
	
	/** RMS:save settings */
	private static void saveSettings(String recordName) throws Exception {
		store = null;
		
		try {
			try {
				// Deleting first means the store below is created empty, so the added record gets
				// ID 1, the ID loadSettings is asked for. A store that does not exist yet is not
				// an error here.
				RecordStore.deleteRecordStore(recordName);
			} catch (RecordStoreNotFoundException e) {
				;
			}
			
			store	= RecordStore.openRecordStore(recordName, true);
			
			ByteArrayOutputStream byteStream 	= new ByteArrayOutputStream();
			DataOutputStream dataStream		= new DataOutputStream(byteStream);
			// write keeps only the low 8 bits, so lightsOption round-trips only for 0..255.
			dataStream.write(SceneDecoder.lightsOption);
			dataStream.flush();
			
			// set new settings
			byte settingsData[] = byteStream.toByteArray();
			store.addRecord(settingsData, 0, settingsData.length);
			
			// close
			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
			store = null;
				
		} catch (IOException e) {
			// Failures are dropped silently, so the caller cannot tell whether the settings were
			// written; the finally block still closes the store.
			;
		} catch (RecordStoreException e) {
			;
		} finally {
			try {
				// On success the store was already closed and nulled above, so this closes only a
				// store left open by an exception.
				if (store != null) {
					store.closeRecordStore();
				}
				store = null;
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}
	
	/** RMS:load settings */
	private static boolean loadSettings(int dataID, String recordName) throws Exception {
		store = null;
		try {
			// With create true, an empty store is made when none exists; that case returns false
			// with lightsOption untouched.
			store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() == 0 ) {
				return false;
			} else {
				
				// For an absent ID, getRecord throws InvalidRecordIDException, a
				// RecordStoreException, which turns into false below. The byte read back is
				// 0..255, or -1 if the record is empty.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(dataID));
				DataInputStream dataStream		= new DataInputStream(byteStream);
				
				// read new settings
				SceneDecoder.lightsOption = (short) dataStream.read();
				
				// close
				dataStream.close();
				byteStream.close();
			}
				
		} catch (IOException e) {
			return false;
		} catch (RecordStoreException e) {
			return false;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
				store = null;
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
		// Reached only after the byte was read without an exception; by then the finally block has
		// closed the store.
		return true;
	}
	
	/** RMS:save game data */
	public static final void saveGame(String recordName) throws Exception {
		store = null;
		
		try {
			try {
				RecordStore.deleteRecordStore(recordName);
			} catch (RecordStoreNotFoundException e) {
				;
			}
			
			store	= RecordStore.openRecordStore(recordName, true);
			
			ByteArrayOutputStream byteStream 	= new ByteArrayOutputStream();
			
			DataOutputStream dataStream			= new DataOutputStream(byteStream);
			
			// Record layout, which loadGame must mirror field for field: tileMap, then typeMap,
			// then nine scalars, sceneTiles, encoded spriteFlags, slot pairs, 37 point quads,
			// ptsE/ptsF pairs, and then the long scalar list.
			for (int i = 0; i < SceneDecoder.tileMap.length; i++) {
				// write keeps only the low 8 bits, so a value of 300 is stored as 44 and reads
				// back as 44. Every one-byte field must stay within 0..255 to round-trip.
				dataStream.write(SceneDecoder.tileMap[i] );
			}
			
			for (int i = 0; i < SceneDecoder.typeMap.length; i++) {
				dataStream.write(SceneDecoder.typeMap[i]);
			}
			
			dataStream.flush();
			
			dataStream.write(SceneDecoder.entryType);
			dataStream.write(SceneDecoder.entryArg);
			dataStream.write(SceneDecoder.readPosition);
			dataStream.write(SceneDecoder.pairFirst);
			dataStream.write(SceneDecoder.pairSecond);
			dataStream.write(SceneDecoder.lastPosition);
			dataStream.write(SceneDecoder.spanCount);
			dataStream.write(SceneDecoder.currentEntry);
			dataStream.write(SceneDecoder.cursorA);
			dataStream.flush();
			
			for (int i = 0; i < SceneDecoder.sceneTiles.length; i++) {
				// writeShort stores two big-endian bytes, so these entries keep their full signed
				// 16-bit range, unlike the one-byte fields.
				dataStream.writeShort(SceneDecoder.sceneTiles[i] );
			}
			
			dataStream.flush();
			
			for (int i = 0; i < SceneDecoder.spriteFlags.length; i++) {
				dataStream.write(GameScreen.encodeByte(SceneDecoder.spriteFlags[i]) );
			}
			
			dataStream.flush();
			
			for (int i = 0; i < SceneDecoder.slotOrigins.length; i++) {
				// Origins and limits alternate for each slot, and slotOrigins.length sets the
				// count, so slotLimits must be at least as long.
				dataStream.write(SceneDecoder.slotOrigins[i] );
				dataStream.write(SceneDecoder.slotLimits[i] );
			}
			
			// Exactly 37 quads are written, in the order A, C, B, D. loadGame reads the same
			// order, so each of the four arrays needs at least 37 entries.
			for (int i = 0; i < 37; i++) {
				dataStream.write(SceneDecoder.ptsA[i] );
				dataStream.write(SceneDecoder.ptsC[i] );
				dataStream.write(SceneDecoder.ptsB[i] );
				dataStream.write(SceneDecoder.ptsD[i] );
			}
			
			// ptsE.length sets the count. Each entry is a two-byte short followed by a one-byte
			// ptsF, so ptsF must be at least as long.
			for (int i = 0; i < SceneDecoder.ptsE.length; i++) {
				dataStream.writeShort(SceneDecoder.ptsE[i] );
				dataStream.write(SceneDecoder.ptsF[i] );
			}
			dataStream.flush();
			
			dataStream.write(SceneDecoder.bitPosition);
			dataStream.write(SceneDecoder.bitCount);
			dataStream.write(SceneDecoder.byteOffset);
			dataStream.write(SceneDecoder.blockIndex);
			dataStream.write(SceneDecoder.blockSize);
			dataStream.write(SceneDecoder.readCursor);
			dataStream.write(SceneDecoder.loopCounterA);
			dataStream.write(SceneDecoder.loopCounterB);
			dataStream.write(SceneDecoder.loopCounterC);
			dataStream.write(SceneDecoder.lengthTemp);
			dataStream.write(SceneDecoder.markerA);
			dataStream.write(SceneDecoder.markerB);
			dataStream.write(SceneDecoder.outCursor);
			dataStream.write(SceneDecoder.pixelCursor);
			dataStream.write(SceneDecoder.pairHead);
			dataStream.write(SceneDecoder.rowIndex);
			dataStream.write(SceneDecoder.sectionIndex);
			dataStream.write(SceneDecoder.tileIndex);
			dataStream.write(SceneDecoder.tileCount);
			dataStream.write(SceneDecoder.valueTemp);
			dataStream.write(SceneDecoder.widthTemp);
			dataStream.write(SceneDecoder.xPosition);
			dataStream.write(SceneDecoder.yPosition);
			dataStream.write(SceneDecoder.zOffset);
			dataStream.write(SceneDecoder.animIndex);
			dataStream.write(SceneDecoder.animCount);
			dataStream.write(SceneDecoder.colorIndex);
			dataStream.write(SceneDecoder.depthIndex);
			dataStream.write(SceneDecoder.edgeCount);
			dataStream.write(SceneDecoder.frameIndex);
			dataStream.write(SceneDecoder.gapSize);
			dataStream.write(SceneDecoder.heightTemp);
			dataStream.write(SceneDecoder.itemIndex);
			dataStream.write(SceneDecoder.jumpIndex);
			dataStream.write(SceneDecoder.keyIndex);
			dataStream.write(SceneDecoder.levelIndex);
			dataStream.write(SceneDecoder.modeValue);
			dataStream.write(SceneDecoder.nodeIndex);
			dataStream.write(SceneDecoder.offsetTemp);
			dataStream.write(SceneDecoder.pageIndex);
			dataStream.write(SceneDecoder.quotaCount);
			dataStream.write(SceneDecoder.extraIndex);
			dataStream.write(SceneDecoder.stateValue);
			dataStream.write(SceneDecoder.timerValue);
			dataStream.write(SceneDecoder.unitIndex);
			dataStream.write(SceneDecoder.weightValue);
			dataStream.write(SceneDecoder.variantIndex);
			dataStream.write(SceneDecoder.xOrigin);
			dataStream.write(SceneDecoder.yOrigin);
			dataStream.write(SceneDecoder.zoneIndex);
			dataStream.write(SceneDecoder.auxIndexA);
			dataStream.write(SceneDecoder.auxIndexB);
			dataStream.write(SceneDecoder.auxIndexC);
			dataStream.write(SceneDecoder.flagValue);
			dataStream.write(SceneDecoder.extraValue);
			dataStream.write(SceneDecoder.flagB);
			dataStream.write(SceneDecoder.groupIndex);
			dataStream.write(SceneDecoder.hitCount);
			dataStream.write(SceneDecoder.headerValue);
			dataStream.write(SceneDecoder.jointIndex);
			dataStream.write(SceneDecoder.currentIdx);
			dataStream.write(SceneDecoder.altIndex);
			dataStream.write(SceneDecoder.amountValue);
			// The only eight-byte field in the record; changing its size shifts every later field.
			dataStream.writeLong(SceneDecoder.sequenceBits);
			dataStream.write(SceneDecoder.angleValue);
			dataStream.write(SceneDecoder.opIndex);
			dataStream.write(SceneDecoder.positionCode);
			dataStream.write(SceneDecoder.quantityValue);
			dataStream.write(SceneDecoder.rateValue);
			dataStream.write(SceneDecoder.scoreValue);
			dataStream.write(SceneDecoder.writeCursor);
			dataStream.write(SceneDecoder.bufferLength);
			dataStream.flush();
			
			// store the game data
			byte[] saveData = byteStream.toByteArray();
			store.addRecord(saveData, 0, saveData.length);
			
			// close
			dataStream.close();
			byteStream.close();
			store.closeRecordStore();
			store = null;
				
		} catch (IOException e) {
			// The caller learns that the game was not saved.
			throw e;
		} catch (RecordStoreException e) {
			// A record-store failure, such as a full store, is passed on too, after the finally
			// block has closed the store.
			throw e;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
				store = null;
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}
	
	/** RMS:load game data */
	private static void loadGame(int recordID, String recordName) throws Exception {
		store = null;
		
		try {
			// With create true, a missing store becomes an empty one, and the load returns at once
			// with every field unchanged.
			store = RecordStore.openRecordStore(recordName, true);
			if (store.getNumRecords() == 0 ) {
				return;
			} else {
				
				// getRecord throws InvalidRecordIDException, a RecordStoreException, for an absent
				// ID, which ends the load with nothing changed and reaches the caller.
				ByteArrayInputStream byteStream = new ByteArrayInputStream(store.getRecord(recordID));
				DataInputStream dataStream		= new DataInputStream(byteStream);
				
				for (int i = 0; i < SceneDecoder.tileMap.length; i++) {
					// read returns 0..255, so byte fields come back non-negative, or -1 once the
					// record runs out.
					SceneDecoder.tileMap[i] = (short) dataStream.read();
				}
				
				for (int i = 0; i < SceneDecoder.typeMap.length; i++) {
					SceneDecoder.typeMap[i] = (byte) dataStream.read();
				}
				
				SceneDecoder.entryType = dataStream.read();
				SceneDecoder.entryArg = dataStream.read();
				SceneDecoder.readPosition = dataStream.read();
				SceneDecoder.pairFirst = dataStream.read();
				SceneDecoder.pairSecond = dataStream.read();
				
				SceneDecoder.lastPosition = dataStream.read();
				SceneDecoder.spanCount = dataStream.read();
				SceneDecoder.currentEntry = dataStream.read();
				SceneDecoder.cursorA = dataStream.read();
				
				for (int i = 0; i < SceneDecoder.sceneTiles.length; i++) {
					SceneDecoder.sceneTiles[i] = dataStream.readShort();
				}
				
				for (int i = 0; i < SceneDecoder.spriteFlags.length; i++) {
					// Each byte passes through GameScreen.decodeByte, matching the
					// GameScreen.encodeByte that saveGame applies.
					SceneDecoder.spriteFlags[i] = GameScreen.decodeByte(dataStream.read());
				}
				
				for (int i = 0; i < SceneDecoder.slotOrigins.length; i++) {
					SceneDecoder.slotOrigins[i] = (short) dataStream.read();
					SceneDecoder.slotLimits[i] = (short) dataStream.read();
				}
				
				// Uses the same A, C, B, D order as saveGame, which differs from the A, B, C, D
				// order readPairTables uses for the resource stream.
				for (int i = 0; i < 37; i++) {
					SceneDecoder.ptsA[i] = (short) dataStream.read();
					SceneDecoder.ptsC[i] = (short) dataStream.read();
					SceneDecoder.ptsB[i] = (short) dataStream.read();
					SceneDecoder.ptsD[i] = (short) dataStream.read();
				}
				
				for (int i = 0; i < SceneDecoder.ptsE.length; i++) {
					SceneDecoder.ptsE[i] = dataStream.readShort();
					SceneDecoder.ptsF[i] = (short) dataStream.read();
				}
				
				SceneDecoder.bitPosition = dataStream.read();
				SceneDecoder.bitCount = dataStream.read();
				SceneDecoder.byteOffset = dataStream.read();
				SceneDecoder.blockIndex = dataStream.read();
				SceneDecoder.blockSize = dataStream.read();
				SceneDecoder.readCursor = dataStream.read();
				SceneDecoder.loopCounterA = dataStream.read();
				SceneDecoder.loopCounterB = dataStream.read();
				SceneDecoder.loopCounterC = dataStream.read();
				SceneDecoder.lengthTemp = dataStream.read();
				SceneDecoder.markerA = dataStream.read();
				SceneDecoder.markerB = dataStream.read();
				SceneDecoder.outCursor = dataStream.read();
				SceneDecoder.pixelCursor = dataStream.read();
				SceneDecoder.pairHead = dataStream.read();
				SceneDecoder.rowIndex = dataStream.read();
				SceneDecoder.sectionIndex = dataStream.read();
				SceneDecoder.tileIndex = dataStream.read();
				SceneDecoder.tileCount = dataStream.read();
				SceneDecoder.valueTemp = dataStream.read();
				SceneDecoder.widthTemp = dataStream.read();
				SceneDecoder.xPosition = dataStream.read();
				SceneDecoder.yPosition = dataStream.read();
				SceneDecoder.zOffset = dataStream.read();
				SceneDecoder.animIndex = dataStream.read();
				SceneDecoder.animCount = dataStream.read();
				SceneDecoder.colorIndex = dataStream.read();
				SceneDecoder.depthIndex = dataStream.read();
				SceneDecoder.edgeCount = dataStream.read();
				SceneDecoder.frameIndex = dataStream.read();
				SceneDecoder.gapSize = dataStream.read();
				SceneDecoder.heightTemp = dataStream.read();
				SceneDecoder.itemIndex = dataStream.read();
				SceneDecoder.jumpIndex = dataStream.read();
				SceneDecoder.keyIndex = dataStream.read();
				SceneDecoder.levelIndex = dataStream.read();
				SceneDecoder.modeValue = dataStream.read();
				SceneDecoder.nodeIndex = dataStream.read();
				SceneDecoder.offsetTemp = dataStream.read();
				SceneDecoder.pageIndex = dataStream.read();
				SceneDecoder.quotaCount = dataStream.read();
				SceneDecoder.extraIndex = dataStream.read();
				SceneDecoder.stateValue = dataStream.read();
				SceneDecoder.timerValue = dataStream.read();
				SceneDecoder.unitIndex = dataStream.read();
				SceneDecoder.weightValue = dataStream.read();
				SceneDecoder.variantIndex = dataStream.read();
				SceneDecoder.xOrigin = dataStream.read();
				SceneDecoder.yOrigin = dataStream.read();
				SceneDecoder.zoneIndex = dataStream.read();
				SceneDecoder.auxIndexA = dataStream.read();
				SceneDecoder.auxIndexB = dataStream.read();
				SceneDecoder.auxIndexC = dataStream.read();
				SceneDecoder.flagValue = dataStream.read();
				SceneDecoder.extraValue = dataStream.read();
				SceneDecoder.flagB = dataStream.read();
				SceneDecoder.groupIndex = dataStream.read();
				SceneDecoder.hitCount = dataStream.read();
				SceneDecoder.headerValue = dataStream.read();
				SceneDecoder.jointIndex = dataStream.read();
				SceneDecoder.currentIdx = dataStream.read();
				SceneDecoder.altIndex = dataStream.read();
				SceneDecoder.amountValue = dataStream.read();
				// The cast keeps only the low 16 bits of the saved long; for example, 0x12345
				// comes back as 0x2345.
				SceneDecoder.sequenceBits = (short) dataStream.readLong();
				SceneDecoder.angleValue = dataStream.read();
				SceneDecoder.opIndex = dataStream.read();
				SceneDecoder.positionCode = dataStream.read();
				SceneDecoder.quantityValue = dataStream.read();
				SceneDecoder.rateValue = dataStream.read();
				SceneDecoder.scoreValue = dataStream.read();
				SceneDecoder.writeCursor = dataStream.read();
				SceneDecoder.bufferLength = dataStream.read();
				
				// Past the end of the record, read returns -1 instead of throwing, so a record cut
				// short after the long field leaves the later fields at -1. Only these two are
				// clamped back to 0.
				if (SceneDecoder.writeCursor < 0) {
					SceneDecoder.writeCursor = 0;
				}
				
				if (SceneDecoder.bufferLength < 0) {
					SceneDecoder.bufferLength = 0;
				}
				
				// close
				dataStream.close();
				byteStream.close();
			}
				
		} catch (IOException e) {
			// The caller learns that the game was not loaded.
			throw e;
		} catch (RecordStoreException e) {
			throw e;
		} finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
				store = null;
			} catch (RecordStoreNotOpenException e) {
			} catch (RecordStoreException e) {
			}
		}
	}
	
	//============================================
	//static data
	//============================================
	
	/** load global data from datastream */
	public static final void loadData(InputStream stream) {

		// Any exception ends loading at once and skips the close. Tables read before it stay
		// filled and later ones stay as they were, with no signal to the caller.
		try {
			
			// core tables
			readCoreTables(stream);
			
			// unpacked interleaved tables
			readPairTables(stream);
			
			// 32-bit and state tables
			readMapTables(stream);
			
			// sprite tables
			readTileTables(stream);
			
			// packed tables
			readPackedTables(stream);
			
			// digit-string encoded numbers
			readScores(stream);
			
			// Reached only when all six readers finished without throwing.
			stream.close();
			
		} catch (Exception e) {
			;
		}
		
		return;
	}
	
	/** byte table and big-endian 16-bit offset table */
	private static void readCoreTables(InputStream stream) throws Exception {
		int i, j;
		
		for (i = 0; i < SceneDecoder.sceneTiles.length; i++) {
			// One byte per entry, giving 0..255. Past the end of the stream, read returns -1 and
			// -1 is stored.
			SceneDecoder.sceneTiles[i] = (short) stream.read();
		}
		
		for (i = 0; i < SceneDecoder.sceneOffsets.length; i++) {
			j = stream.read();
			int k = stream.read();
			// Big-endian: bytes 0x12 and 0x34 give 0x1234. The short cast turns 0xFFFE into -2, so
			// offsets above 0x7FFF come out negative.
			SceneDecoder.sceneOffsets[i] = (short) ((j << 8) | k);
		}
	}
	
	/** eight interleaved slot tables, then four interleaved point tables */
	private static void readPairTables(InputStream stream) throws Exception {

		// slotCodes.length drives the loop, so the other seven slot arrays must be at least as
		// long; each slot takes eight consecutive bytes.
		for (int i = 0; i < SceneDecoder.slotCodes.length; i++) {
			SceneDecoder.slotCodes[i] = (short) stream.read();
			SceneDecoder.slotFlags[i] = (short) stream.read();
			SceneDecoder.slotX[i] = (short) stream.read();
			SceneDecoder.slotY[i] = (short) stream.read();
			SceneDecoder.slotWidths[i] = (short) stream.read();
			SceneDecoder.slotHeights[i] = (short) stream.read();
			SceneDecoder.slotOrigins[i] = (short) stream.read();
			SceneDecoder.slotLimits[i] = (short) stream.read();
		}

		// Four bytes per point, in the order A, B, C, D; ptsA.length sets the count.
		for (int i = 0; i < SceneDecoder.ptsA.length; i++) {
			SceneDecoder.ptsA[i] = (short) stream.read();
			SceneDecoder.ptsB[i] = (short) stream.read();
			SceneDecoder.ptsC[i] = (short) stream.read();
			SceneDecoder.ptsD[i] = (short) stream.read();
		}
	}
	
	/** little-endian 32-bit values with their state bytes, then interleaved type and tile maps */
	private static void readMapTables(InputStream stream) throws Exception {
		int i;
		
		for (i = 0; i < SceneDecoder.stackBuffer.length; i++) {
			// Little-endian assembly: bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678. A top byte of
			// 0x80 or more makes the int negative.
			SceneDecoder.stackBuffer[i] = stream.read();
			SceneDecoder.stackBuffer[i] += (stream.read() << 8);
			SceneDecoder.stackBuffer[i] += (stream.read() << 16);
			SceneDecoder.stackBuffer[i] += (stream.read() << 24);
			// The four value bytes are followed by eight per-entry bytes, twelve in all.
			// entryKinds, entryFlags, entryStates, entryPlaces and entryValues go through
			// GameScreen.decodeByte; count, entryLinks and entryMarks are stored raw.
			SceneDecoder.entryKinds[i] = GameScreen.decodeByte(stream.read());
			SceneDecoder.count[i] = (short) stream.read();
			SceneDecoder.entryFlags[i] = GameScreen.decodeByte(stream.read());
			SceneDecoder.entryStates[i] = GameScreen.decodeByte(stream.read());
			SceneDecoder.entryPlaces[i] = GameScreen.decodeByte(stream.read());
			SceneDecoder.entryLinks[i] = (byte) stream.read();
			SceneDecoder.entryValues[i] = GameScreen.decodeByte(stream.read());
			SceneDecoder.entryMarks[i] = (byte) stream.read();
		}
		
		// typeMap.length drives the loop, reading a type byte then a tile byte for each cell.
		// saveGame instead writes all tiles and then all types.
		for (i = 0; i < SceneDecoder.typeMap.length; i++) {
			SceneDecoder.typeMap[i] = (byte) stream.read();
			SceneDecoder.tileMap[i] = (short) stream.read();
		}
	}
	
	/** sprite flags, then big-endian 16-bit sprite offsets */
	private static void readTileTables(InputStream stream) throws Exception {
		int i, j, k;
		
		for (i = 0; i < SceneDecoder.spriteFlags.length; i++) {
			SceneDecoder.spriteFlags[i] = GameScreen.decodeByte(stream.read());
		}
		
		for (i = 0; i < SceneDecoder.spriteOffsets.length; i++) {
			j = stream.read();
			k = stream.read();
			// Same big-endian pairing as sceneOffsets.
			SceneDecoder.spriteOffsets[i] = (short) ((j << 8) | k);
		}
	}
	
	/** packed animation, sprite and scene tables; entries with the high bit set are recorded in index tables */
	private static void readPackedTables(InputStream stream) throws Exception {
		int i, j, k, l, m;
		short b ,c;
		
		// i counts flagged bytes, so codeLengths needs room for every byte with bit 7 set. b is a
		// short, which caps these loops at 32767 entries.
		for (i = 0, b = 0; b < SceneDecoder.animData.length; b++) {
			k = stream.read();
			l = k & 0x80;
			
			if(l > 0) {
				SceneDecoder.codeLengths[i] = b;
				i++;
			}
			
			// With bit 6 set, the low six bits are kept. Otherwise bits 1 to 5 shift down and 65
			// is added, giving 65 to 96 and dropping bit 0. Bit 7 is added back before decodeByte:
			// 0xC5 gives 5 + 128 = 133 and is recorded, while 0x0A gives 5 + 65 = 70 and is not.
			m = ((k & 0x7f) >> 1);
			
			if ((k & 0x40) == 64) {
				m = k & 63;
			} else {
				m += 65;
			}
			
			
			SceneDecoder.animData[b] = GameScreen.decodeByte(m + l);
		}
		
		// Same unpacking as animData; flagged positions go to codeValues, with j counting them.
		for (j = 0, b = 0; b < SceneDecoder.animFrames.length; b++) {
			k = stream.read();
			l = k & 0x80;
			
			if ((l) > 0) {
				SceneDecoder.codeValues[j] = b;
				j++;
			}
			
			m = ((k & 0x7f) >> 1);
			
			if ((k & 0x40) == 64) {
				m = k & 63;
			} else {
				m += 65;
			}
			
			SceneDecoder.animFrames[b] = GameScreen.decodeByte(m + l);
		}
		
		for (b = 0; b < SceneDecoder.spriteIndex.length; b++) {
			SceneDecoder.spriteIndex[b] = GameScreen.decodeByte(stream.read());
		}
		
		for (c = 0; c < SceneDecoder.spriteData.length; c++) {
			SceneDecoder.spriteData[c] = GameScreen.decodeByte(stream.read());
		}

		// nibbles are swapped
		for (i = 0, b = 0; b < SceneDecoder.sceneData.length; b++) {
			// The swap turns 0x3A into 0xA3, so the flag tested next is bit 3 of the stored byte;
			// flagged positions go to sceneIndex.
			k = stream.read();
			nibbleHigh = (k & 0xf0) >> 4;
			nibbleLow = (k & 0xf) << 4;
			k = nibbleHigh | nibbleLow;
			
			if((k & 0x80) > 0) {
				SceneDecoder.sceneIndex[i] = b;
				i++;
			}
			
			SceneDecoder.sceneData[b] = GameScreen.decodeByte(k);
		}

	}
	
	/** read numbers stored as nibble digits, each ended by byte 13 */
	private static void readScores(InputStream stream) throws Exception {
		int k, l;
		String s;
		
		// Each entry is read byte by byte until a byte equal to 13. Every other byte appends its
		// high nibble as a decimal number, and its low nibble only when nonzero; nibbles above 9
		// add two characters. For example, 0x12, 0x30, 13 builds "0123", parsed as 123, and an
		// immediate 13 parses as 0.
		for (int i = 0; i < SceneDecoder.bitMasks.length; i++) {
			l = 0;
			s = "0";
			
			do {
				k = stream.read();
				nibbleHigh = (k & 0xf0) >> 4;
				nibbleLow = k & 0xf;
				
				if (k != 13) {
					s += Integer.toString(nibbleHigh);
					if (nibbleLow > 0) { s += Integer.toString(nibbleLow); }
				} else {
					l = 1;
				}
			} while (l == 0);
			
			try {
				// A string parseLong rejects, such as one longer than 19 digits, is printed and
				// leaves that entry as it was.
				SceneDecoder.bitMasks[i] = Long.parseLong(s);
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		return;
	}
	
	/** has resume ? */
	public static boolean hasResume() {
		try {
		// Opening with create false makes a missing store throw RecordStoreNotFoundException, a
		// RecordStoreException, so no store also reports false.
		store = RecordStore.openRecordStore("tkv_demo_resume", false);
		if (store.getNumRecords() > 0) {
			store.closeRecordStore();
			return true;
		}
		store.closeRecordStore();
		return false;
		} catch(RecordStoreNotOpenException e) {
			return false;
		} catch(RecordStoreException e) {
			return false;
		}
	}
	
	/** has game ? */
	public static boolean hasGame() {
		try {
		store = RecordStore.openRecordStore("tkv_demo", false);
		if (store.getNumRecords() > 0) {
			store.closeRecordStore();
			return true;
		}
		store.closeRecordStore();
		return false;
		} catch(RecordStoreNotOpenException e) {
			return false;
		} catch(RecordStoreException e) {
			return false;
		}
	}
	
	/** has settings ? */
	public static boolean hasSettings() {
		try {
		// Unlike the other two checks, this opens with create true, so a first call creates an
		// empty settings store and reports false.
		store = RecordStore.openRecordStore("tkv_demo_settings", true);
		if (store.getNumRecords() > 0) {
			store.closeRecordStore();
			return true;
		}
		store.closeRecordStore();
		return false;
		} catch(RecordStoreNotOpenException e) {
			return false;
		} catch(RecordStoreException e) {
			return false;
		}
	}
	
	/** load the game data from the resume store */
	public static void loadResume() {
		try {
			// A resume slot that fails to load leaves the state as far as it was read.
			loadGame(1, "tkv_demo_resume");
		} catch (Exception e) {
			// Any exception, including a missing record, is printed here and not passed to the
			// caller.
			e.printStackTrace();
		}
	}
	
	/** delete resume */
	public static void deleteResume() {
		try {
			// Any failure, including a resume store that does not exist, is ignored, so repeated
			// calls are harmless.
			RecordStore.deleteRecordStore("tkv_demo_resume");
		} catch (Exception e) {
			;
		}
	}
}
