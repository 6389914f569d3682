package cpi.banknotedevices.presentation;

/**
 * Message type codes. All except UNKNOWN (0x00) and ENQ (0x05) use only the high nibble, 0x10 to
 * 0x70.
 */
public enum EbdsMessageType
{
	UNKNOWN((byte) 0x00), ENQ((byte) 0x05),

	HOST((byte) 0x10), DEVICE((byte) 0x20),

	HOST_W_BOOKMARK((byte) 0x30), CALIBRATION((byte) 0x40), DOWNLOAD((byte) 0x50), AUXILIARY((byte) 0x60), EXTENDED((byte) 0x70);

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

	public static EbdsMessageType getEnum(byte bytValue) throws NoSuchFieldException
	{
		// The whole byte must match, so a byte with low-nibble bits set, such as 0x21, finds no
		// constant and throws.
		for (EbdsMessageType e : values())
		{
			if (e.getByteValue() == bytValue)
				return e;
		}

		// %x prints the unsigned form of the byte, so (byte) 0x80 reads "80".
		throw new NoSuchFieldException(String.format("Cannot find EbdsMessageType enumeration with value of %x", bytValue));
	}

	/**
	 * Each instance of the enumeration includes the associated byte value.
	 * <p>
	 * The private constructor assigns the enumerations byte value.
	 * </p>
	 * 
	 * @param bytValue The byte value of this enumeration instance
	 */

	private EbdsMessageType(byte bytValue)
	{
		_bytValue = bytValue;
	}
}
