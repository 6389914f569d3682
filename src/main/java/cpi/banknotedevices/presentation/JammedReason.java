package cpi.banknotedevices.presentation;

public enum JammedReason
{
	NO_JAM((byte) 0x00),

	JAMMED_IN_BILL_ACCEPTOR((byte) 0x01),

	JAMMED_IN_RECYCLER_TRANSPORT((byte) 0x02),

	JAMMED_IN_CASSETTE((byte) 0x03),

	/**
	 * (byte) 0xFF is stored as -1, so compare through getByteValue or the same cast. An int 255
	 * never matches.
	 */
	JAMMED_UNKNOWN_LOCATION((byte) 0xFF)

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

	public static JammedReason getEnum(byte bytValue) throws NoSuchFieldException
	{
		// A byte read as 0xFF maps to JAMMED_UNKNOWN_LOCATION because both sides hold -1.
		for (JammedReason e : values())
		{
			if (e.getByteValue() == bytValue)
				return e;
		}

		// Unmatched codes, such as (byte) 0x80, print in unsigned hex as "80".
		throw new NoSuchFieldException(String.format("Cannot find JammedReason enumeration with value of %x", bytValue));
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

	private JammedReason(byte bytValue)
	{
		_bytValue = bytValue;
	}
}
