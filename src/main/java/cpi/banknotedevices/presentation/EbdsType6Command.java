package cpi.banknotedevices.presentation;

/**
 * Command codes run without gaps from 0x00 to 0x1A, then 0x1D, 0x23 and 0x7F. Codes such as 0x1B,
 * 0x1C or 0x7E have no constant.
 */
public enum EbdsType6Command
{
	/**
	 * Returns CRC for program code
	 */

	QUERY_CRC((byte) 0x00),

	/**
	 * Returns cash in the box total
	 */

	QUERY_CASHBOX_TOTAL((byte) 0x01),

	/**
	 * Returns unit resets
	 */

	QUERY_DEVICE_RESETS((byte) 0x02),

	/**
	 * Clear the value of the data returned by command 0x01 (bill in cash box total)
	 */

	CLEAR_CASHBOX_TOTAL((byte) 0x03),

	/**
	 * Returns the type configured in the validator
	 */

	QUERY_TYPE((byte) 0x04),

	/**
	 * Returns the programs serial number
	 */

	QUERY_SERIAL_NUMBER((byte) 0x05),

	/**
	 * Returns the boot part number
	 */

	QUERY_BOOT_PART_NUMBER((byte) 0x06),

	/**
	 * Returns the application part number
	 */

	QUERY_APP_PART_NUMBER((byte) 0x07),

	/**
	 * Returns the NVRAM variable set name
	 */

	QUERY_VAR_NAME((byte) 0x08),

	/**
	 * Returns the part number of the currently loaded NVRAM variable set
	 */

	QUERY_VAR_PART_NUMBER((byte) 0x09),

	/**
	 * Returns the lifetime totals
	 */

	QUERY_AUDIT_LIFETIME_TOTALS((byte) 0x0A),

	/**
	 * Returns the QP measurement data
	 */

	QUERY_AUDIT_QP_MEASURES((byte) 0x0B),

	/**
	 * Returns the performance data
	 */

	QUERY_AUDIT_PERFORMANCE_MEASURES((byte) 0x0C),

	/**
	 * Returns a list of features supported by the Bill Acceptor
	 */

	QUERY_DEVICE_CAPABILITES((byte) 0x0D),

	/**
	 * Returns a program ID string length and ASCII characters
	 */

	QUERY_APP_ID((byte) 0x0E),

	/**
	 * Returns NVRAM variable set ID length and ASCII characters
	 */

	QUERY_VAR_ID((byte) 0x0F),

	/**
	 * Returns the current status of the BNF
	 */

	QUERY_BNF_STATUS((byte) 0x10),

	/**
	 * Sends information to the bezel
	 */

	SET_BEZEL((byte) 0x11),

	/**
	 * Returns the extended lifetime totals
	 */

	QUERY_AUDIT_LIFETIME_TOTALS_EXT((byte) 0x12),

	/**
	 * Returns the extended QP measurement data
	 */

	QUERY_AUDIT_QP_MEASURES_EXT((byte) 0x13),

	/**
	 * Returns the extended performance data
	 */

	QUERY_AUDIT_PERFORMANCE_MEASURES_EXT((byte) 0x14),

	/**
	 * Returns the assigned asset number
	 */

	QUERY_ASSET_NUMBER((byte) 0x15),

	/**
	 * Returns the total qty of documents in the reporting structure, by status
	 */

	QUERY_AUDIT_TOTAL_DOCS_REPORTING_STRUCTURE((byte) 0x16),

	/**
	 * Returns the total qty of documents by reporting structure, by denoiminaiton, by catracteristic
	 */

	QUERY_AUDIT_TOTAL_DOCS_REC((byte) 0x17),

	/**
	 * Returns the total qty of documents by reporting structure, by denoiminaiton, by catracteristic
	 */

	QUERY_AUDIT_TOTAL_DOCS_VAL((byte) 0x18),

	/**
	 * Returns the total qty of documents by reporting structure, by denoiminaiton, by catracteristic
	 */

	QUERY_AUDIT_TOTAL_DOCS_STK((byte) 0x19),

	/**
	 * Performs an internal test
	 */

	DIAGNOSTIC_SELF_TEST((byte) 0x1A),

	/**
	 * Read Sensor Values
	 */

	DIAGNOSTIC_SENSOR_DATA((byte) 0x1D),

	/**
	 * Query the hardware status for BNO
	 */

	QUERY_HARDWARE_STATUS((byte) 0x23),

	/**
	 * Performs a reset
	 */

	SOFT_RESET((byte) 0x7F)

	;

	/**
	 * Each code must be unique. getEnum returns the first constant in declaration order whose code
	 * matches, so a later duplicate could never be found by lookup.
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
	 * @param bytValue The value to match
	 * 
	 * @return The enum that matches the provided value
	 * @throws NoSuchFieldException Thrown if there is no such enumeration for the supplied value
	 */

	public static EbdsType6Command getEnum(byte bytValue) throws NoSuchFieldException
	{
		// values() returns a fresh copy of the constants on every call, so each lookup allocates
		// an array and scans it linearly.
		for (EbdsType6Command e : EbdsType6Command.values())
		{
			// Both sides are signed bytes, so the caller must pass the byte as read, e.g. (byte)
			// 0x7F, not an int taken from an unsigned read.
			if (e.getByteValue() == bytValue)
				return e;
		}

		// An unassigned code throws NoSuchFieldException, a checked exception the caller must
		// handle even for codes it expects.
		throw new NoSuchFieldException(String.format("Cannot find EbdsType6Command enumeration with value of %x", bytValue));
	}

	/**
	 * Each instance of the enumeration includes the associated byte value.
	 * <p>
	 * The private constructor assigns the enumerations byte value.
	 * </p>
	 * 
	 * @param bytValue The byte value of this enumeration instance
	 */

	private EbdsType6Command(byte bytValue)
	{
		_bytValue = bytValue;
	}

}
