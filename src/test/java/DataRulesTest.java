import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** The rules of SaveStore.loadData's tables and of GameScreen.getString. */
public class DataRulesTest {
  @Test
  public void loadDataReadsEachTableAtItsSizeInOrder() {
    byte[] data = new byte[9741 + 263];
    for (int i = 9741; i < data.length; i++) {
      data[i] = 13;
    }
    data[5] = (byte) 200;                      // sceneTiles[5], one byte each
    data[2478 + 6] = 0x01;                     // sceneOffsets[3], big-endian
    data[2478 + 7] = 0x2C;
    data[2878 + 15 * 8 + 7] = 9;               // slotLimits[15], the last of the eight slot bytes
    data[3006 + 36 * 4 + 3] = 7;               // ptsD[36]
    data[3154 + 39 * 12] = 0x10;               // stackBuffer[39], little-endian
    data[3154 + 39 * 12 + 1] = 0x27;
    data[3154 + 39 * 12 + 5] = (byte) 200;     // count[39], the second of the eight entry bytes
    data[3154 + 39 * 12 + 11] = 5;             // entryMarks[39], the last
    data[3634 + 106] = 3;                      // typeMap[53] and tileMap[53], interleaved
    data[3634 + 107] = 4;
    data[3942 + 534] = 0x02;                   // spriteOffsets[267], big-endian
    data[3942 + 535] = 0x01;
    data[4478] = (byte) 0xF5;                  // animData: a text start holding '5' (bit 6: 0..63)
    data[4479] = 0x0A;                         // 'F' (bits 1-5 plus 65)
    data[4480] = (byte) 0x8B;                  // a second text start, 'F' again
    data[7212] = 11;                           // spriteData[550]
    data[9740] = 0x3A;                         // sceneData[2527]: nibbles swapped, marked
    data[9741] = 0x12;                         // bitMasks[0]: digits 1, 2, 3
    data[9742] = 0x30;
    data[9743] = 13;
    data[data.length - 2] = 0x45;              // bitMasks[259]: 45
    SaveStore.loadData(new ByteArrayInputStream(data, 0, data.length));

    assertEquals(200, SceneDecoder.sceneTiles[5]);
    assertEquals(300, SceneDecoder.sceneOffsets[3]);
    assertEquals(9, SceneDecoder.slotLimits[15]);
    assertEquals(7, SceneDecoder.ptsD[36]);
    assertEquals(10000, SceneDecoder.stackBuffer[39]);
    assertEquals(200, SceneDecoder.count[39]);
    assertEquals(5, SceneDecoder.entryMarks[39]);
    assertEquals(3, SceneDecoder.typeMap[53]);
    assertEquals(4, SceneDecoder.tileMap[53]);
    assertEquals(0x201, SceneDecoder.spriteOffsets[267]);
    assertEquals(0, SceneDecoder.codeLengths[0]);
    assertEquals(2, SceneDecoder.codeLengths[1]);
    assertEquals(0x80 + '5', GameScreen.toCode(SceneDecoder.animData[0]));
    assertEquals("5F", GameScreen.getString(0));
    assertEquals(11, SceneDecoder.spriteData[550]);
    assertEquals(0xA3, GameScreen.toCode(SceneDecoder.sceneData[2527]));
    assertEquals(2527, SceneDecoder.sceneIndex[0]);
    assertEquals(123, SceneDecoder.bitMasks[0]);
    assertEquals(45, SceneDecoder.bitMasks[259]);
  }

  @Test
  public void getStringRunsToTheNextStartOrTheTableEnd() {
    SaveStore.loadData(getClass().getResourceAsStream("/1_176x208.bin"));
    assertEquals("LOOK", GameScreen.getString(0));
    assertEquals("NORTH", GameScreen.getString(1));
    assertEquals("THANK YOU FOR PLAYING.", GameScreen.getString(125));
    // The last text takes the rest of the table.
    String last = GameScreen.getString(126);
    assertEquals(SceneDecoder.animData.length - SceneDecoder.codeLengths[126], last.length());
    assertEquals("", last.trim());
  }
}
