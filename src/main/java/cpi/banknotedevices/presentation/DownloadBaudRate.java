package cpi.banknotedevices.presentation;

/**
 * Maps download baud rates to one-byte codes 0 to 4. BAUD_INVALID holds code 0.
 */
public enum DownloadBaudRate
{
	BAUD_INVALID((byte) 0), BAUD_9600((byte) 1), BAUD_19200((byte) 2), BAUD_38400((byte) 3), BAUD_115200((byte) 4);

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

	public static DownloadBaudRate getEnum(byte bytValue) throws NoSuchFieldException
	{
		// Linear search; any code outside 0 to 4 finds no match and throws.
		for (DownloadBaudRate e : values())
		{
			if (e.getByteValue() == bytValue)
				return e;
		}

		// %x on a negative byte prints its unsigned form, so (byte) -1 reads "ff".
		throw new NoSuchFieldException(String.format("Cannot find DownloadBaudRate enumeration with value of %x", bytValue));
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

	private DownloadBaudRate(byte bytValue)
	{
		_bytValue = bytValue;
	}
}
