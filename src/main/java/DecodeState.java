/** the decode state */
public final class DecodeState {
	
	/** negated signed offset from the low data nibble */
	public static int dataX;
	/** signed offset from the high data nibble */
	public static int dataY;
	/** decoded command type (0 to 4, 6 to 9) */
	public static int mode;
	/** command length in bytes (1 or 2) */
	public static int phase;
	/** flag bit of script */
	public static boolean flagBit;
	/** index to get from script */
	public static int index;
	/** low two data bits, plus one */
	public static int count;
	/** data bits 2-3 */
	public static int variant;
	/** param helper */
	public static int param;
	/** command bits 4-6 for the default command type */
	public static int subParam;
	/** command bits 4-6, plus one, adjusted for type 0 */
	public static byte level;

	/** decode a command byte and its data byte */
	public static boolean decode(int command, int data) {
		if (!decodeCommand(command, data)) {
			return false;
		}
		
		return true;
	}
	
	/** parse codebyte */
	private static boolean decodeCommand(int command, int data) {
		// mode == 6
		if (command == 0) {
			mode = 6;
			phase = 1;
			return true;
		}
		
		switch (command & 3) {
			// mode == 0
			case 1:
				mode = 0;
				decodeParams(command, data);
				// level is 1 to 8 here. A level of 2 becomes 9 as type 1, levels 3 to 8 become 9
				// to 14 as type 2, and level 1 stays type 0.
				if (level == 2) {
					level += 7;
					mode = 1;
				} else if (level != 1) {
					level += 6;
					mode = 2;
				}
				phase = 2;
				break;
				
			// mode == 1
			case 2:
				mode = 1;
				decodeParams(command, data);
				phase = 2;
				break;
				
			// mode == 2
			case 3:
				mode = 2;
				decodeParams(command, data);
				phase = 2;
				break;
				
			default:
				if ((command & 4) != 0) {
					int bit3 = command & 8;
					int bit7 = command & 0x80;
					level = (byte) (((command & 0x70) >> 4) + 1);
					index = ((data & 0xf0) >> 4) & 0xf;
					count = (data & 3) + 1;
					variant = (data & 0xc) >> 2;
					mode = 3;
					// Bit 0 of param is command bit 3 and bit 1 is command bit 7, so command 0x8C
					// gives 3 and 0x84 gives 2.
					param = ((bit3 << 3) | bit7) >> 6 & 3;
					phase = 2;
				} else {
					if ((command & 8) != 0) {
						mode = 8;
						index = ((command & 0xf0) >> 4) & 0xf;
						phase = 1;
					} else {
						if ((command & 0x80) != 0) {
							mode = 9;
							param = ((command & 0x70) >> 4);
							index = data;
							phase = 2;
						} else {
							if (command == 16) {
								mode = 7;
								phase = 1;
							} else {
								// Commands 0x00 and 0x10 are taken earlier, so subParam here is 2
								// to 7 for a byte command.
								mode = 4;
								subParam = ((command & 0x70) >> 4);
								phase = 1;
							}
						}
					}
				}
				break;
		}
		return true;
	}
	
	/** decode level, signed offsets and flag bit */
	private static void decodeParams(int command, int data) {
		int low = command & 8;
		int high = command & 0x80;
		
		level = (byte) (((command & 0x70) >> 4) + 1);
		if (low != 0) {
			// Command bit 3 sign-extends the low data nibble to -16..15, so dataX spans -15..16.
			// With the bit set and nibble 0xE, low is -2 and dataX is 2.
			low = 0xfffffff0;
		}
		low |= data & 0xf;
		if (high != 0) {
			// Command bit 7 sign-extends the high data nibble, so dataY spans -16..15.
			high = 0xfffffff0;
		}
		high |= (data & 0xf0) >> 4;
		dataX = -low;
		dataY = high;
		flagBit = (command & 4) != 0;
	}
}
