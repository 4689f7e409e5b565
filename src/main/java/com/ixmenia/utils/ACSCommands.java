package com.ixmenia.utils;

/*****************************************************************************************
 * Helpers for building ISO 14443-3 read/write APDUs and for detecting the card type
 * from an ATR byte array.
 */
public class ACSCommands {
	
	static final byte ISO_14443_3_Class = (byte) 0xFF;
	static final byte ISO_14443_3_Read	= (byte) 0xB0;
	static final byte ISO_14443_3_Write = (byte) 0xD6;
	
	static final byte ISO_14443_3_P1 = (byte) 0x00;
	
	static final int ISO_14443_3_PROTO	= 0;
	static final int ISO_14443_4_PROTO	= 1;
	
	// Enumeration of the possible cards
	public final int Mifare_1k = 0;
	public final int Mifare_2k = 1;
	public final int Mifare_UL_family = 2;
	public final int Mifare_DESFire = 3;
	public final int NFC_HCE = 6;
	public final int unknown_card = 9;

	
	/**************************************************************************************
	 * This method takes a byte array and formats it in the 14443-3 APDU command
	 * @param protocol the protocol; only ISO_14443_3_PROTO is supported
	 * @param command the APDU command to transform
	 * @return the APDU representation of the command, or null for other protocols
	 **************************************************************************************/
	byte[] read_command(int protocol, byte[] command) {
		byte[] new_command = null;
		if (ISO_14443_3_PROTO == protocol) {
			new_command = new byte[command.length + 3];
			new_command[0] = ISO_14443_3_Class;
			new_command[1] = ISO_14443_3_Read;
			new_command[2] = ISO_14443_3_P1;
			System.arraycopy(command, 0, new_command, 3, command.length);
		}
		return new_command;
	}

	byte[] write_command(int protocol, byte[] command) {
		byte[] new_command = null;
		if (ISO_14443_3_PROTO == protocol) {
			new_command = new byte[command.length + 3];
			new_command[0] = ISO_14443_3_Class;
			new_command[1] = ISO_14443_3_Write;
			new_command[2] = ISO_14443_3_P1;
			System.arraycopy(command, 0, new_command, 3, command.length);
		}
		return new_command;
	}
	
	/**************************************************************************************
		 * This method is used to retrieve the type of the card from its ATR byte array.
		 * @param AtrBytes the ATR of the detected card
		 * @return one of the card type values above, unknown_card if not recognised
		 **************************************************************************************/
		public int getDetectedCardType(byte[] AtrBytes){	
			int type = unknown_card;
			if (0x0F == (AtrBytes[1] & 0xf)) {
				if (AtrBytes[13] == 0x00) {
					switch (AtrBytes[14]) {
						case 0x01:
								type = Mifare_1k;
								break;
						case 0x02:
								type = Mifare_2k;
								break;
						case 0x03:
								type = Mifare_UL_family;
								break;
						default:
								type = unknown_card;
								break;
					}
				}
			} else if (0x06 == (AtrBytes[1] & 0xf)) {
				type = unknown_card;
			} else if (((byte) 0x80 == AtrBytes[1]) && ((byte) 0x80 == AtrBytes[2]) && AtrBytes.length == 5){
				type = NFC_HCE;
			}
			return type;
		}

}
