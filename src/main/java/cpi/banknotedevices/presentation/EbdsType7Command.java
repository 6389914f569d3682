package cpi.banknotedevices.presentation;

/**
 * Codes run from 0x01 to 0x20 with gaps: 0x00, 0x07 to 0x0A, 0x0E, 0x0F and 0x1E have no constant.
 */
public enum EbdsType7Command
{
	/**
	 * Extended Barcode Message
	 */

	EXTENDED_BARCODE_MESSAGE((byte) 0x01),

	/**
	 * Extended Note Message
	 */

	EXTENDED_NOTE_MESSAGE((byte) 0x02),

	/**
	 * Set Extended Note Inhibits
	 */

	SET_EXTENDED_NOTE_INHIBITS((byte) 0x03),

	/**
	 * Set Timeout
	 */

	SET_EXTENDED_TIMEOUT((byte) 0x04),

	/**
	 * Set Asset Number
	 */

	SET_ASSET_NUMBER((byte) 0x05),

	/**
	 * Query Value Table
	 */

	QUERY_VALUE_TABLE((byte) 0x06),

	/**
	 * Note Retrieved
	 */

	NOTE_RETRIEVED((byte) 0x0B),

	/**
	 * SHA-1 Request
	 */

	SHA_1_REQUEST((byte) 0x0C),

	/**
	 * Advanced Bookmark Mode
	 */

	ADVANCED_BOOKMARK_MODE((byte) 0x0D),

	/**
	 * Cashbox Cleanliness
	 */

	CASHBOX_CLEANLINESS((byte) 0x10),

	/**
	 * Request 16-Bit CRC
	 */

	REQUEST_16_BIT_CRC((byte) 0x11),

	/**
	 * Request 32-Bit CRC
	 */

	REQUEST_32_BIT_CRC((byte) 0x12),

	/**
	 * Request Recycler Table
	 */

	REQUEST_RECYCLER_TABLE((byte) 0x13),

	/**
	 * Set Recycler Enables
	 */

	SET_RECYCLER_NOTE_VALUE_ENABLES((byte) 0x14),

	/**
	 * Logical Recycler Poll
	 */

	RECYCLER_POLL((byte) 0x15),

	/**
	 * Dispense Bills
	 */

	DISPENSE_BILLS((byte) 0x16),

	/**
	 * Cancel Dispense or Float
	 */

	CANCEL_DISPENSE_OR_FLOAT((byte) 0x17),

	/**
	 * Float Bills
	 */

	FLOAT_BILLS((byte) 0x18),

	/**
	 * Last Cash Movement Summary
	 */

	LAST_CASH_MOVEMENT_SUMMARY((byte) 0x19),

	/**
	 * Missing Note Report
	 */

	MISSING_NOTE_REPORT((byte) 0x1A),

	/**
	 * Physicl Recycler Status
	 */

	PHYSICAL_RECYCLER_STATUS((byte) 0x1B),

	/**
	 * RFID Request
	 */

	RFID_REQUEST((byte) 0x1C),

	/**
	 * Clear Audit Data
	 */

	CLEAR_AUDIT_DATA((byte) 0x1D),

	/**
	 * Dispense by Value
	 */

	DISPENSE_BY_VALUE((byte) 0x1F),

	/**
	 * Escrow Session Summary
	 */

	ESCROW_SESSION_SUMMARY((byte) 0x20)

	;

	/**
	 * The byte value of this enumeration
	 */

	private final byte _bytValue;

	/**
	 * byte getByteValue() - Gets the byte value of the enumeration
	 * 
	 * @return The byte value of the enumeration
	 */

	public byte getByteValue()
	{
		return _bytValue;
	}

	/**
	 * Gets the enum that matches the provided value, if one exists.
	 * 
	 * @param bytValue
	 *            The value to match
	 * 
	 * @return The enum that matches the provided value
	 * @throws NoSuchFieldException
	 *             Thrown if there is no such enumeration for the supplied value
	 */

	public static EbdsType7Command getEnum(byte bytValue) throws NoSuchFieldException
	{
		// Linear search over a fresh copy of values(); the first matching constant in declaration
		// order wins.
		for (EbdsType7Command e : EbdsType7Command.values())
		{
			if (e.getByteValue() == bytValue)
				return e;
		}

		// A code from one of the gaps, such as 0x0E, ends up here. %x prints it as "e", without a
		// leading zero.
		throw new NoSuchFieldException(String.format("Cannot find EbdsType7Command enumeration with value of %x", bytValue));
	}

	/**
	 * Each instance of the enumeration includes the associated byte value.
	 * <p>
	 * The private constructor assigns the enumerations byte value.
	 * </p>
	 * 
	 * @param bytValue
	 *            The byte value of this enumeration instance
	 */

	private EbdsType7Command(byte bytValue)
	{
		_bytValue = bytValue;
	}
}
