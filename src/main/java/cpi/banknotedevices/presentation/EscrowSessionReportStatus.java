package cpi.banknotedevices.presentation;

/**
 * Status codes 0x00 to 0x09 with no constant for 0x07, so getEnum throws for that code.
 */
public enum EscrowSessionReportStatus
{
	STORING_COMPLETE((byte) 0x00),

	IN_ESCROW_SESSION((byte) 0x01),

	OUT_OF_SERVICE((byte) 0x02),

	MISSING_DOCUMENTS((byte) 0x03),

	NOTHING_TO_REPORT((byte) 0x04),

	OUT_OF_SEQUENCE((byte) 0x05),

	MULTI_NOTE_ESCROW_NOT_CONFIGURED((byte) 0x06),

	RETURNING_IN_PROGRESS((byte) 0x08),

	RETURNING_COMPLETE((byte) 0x09)

	;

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

	public static EscrowSessionReportStatus getEnum(byte bytValue) throws NoSuchFieldException
	{
		// The first constant in declaration order with a matching code is returned. Codes must
		// stay unique for every constant to be reachable.
		for (EscrowSessionReportStatus e : values())
		{
			if (e.getByteValue() == bytValue)
				return e;
		}

		throw new NoSuchFieldException(String.format("Cannot find EscrowSessionReportStatus enumeration with value of %x", bytValue));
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

	private EscrowSessionReportStatus(byte bytValue)
	{
		_bytValue = bytValue;
	}
}
