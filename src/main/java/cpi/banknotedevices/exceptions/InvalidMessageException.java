package cpi.banknotedevices.exceptions;

import cpi.banknotedevices.common.Util;

/**
 * Checked exception that holds the raw bytes of a message that failed validation.
 */
public class InvalidMessageException extends Exception
{
	/**
	 * The byte array representation of the message
	 */

	private final byte[] _arrByteArray;

	/**
	 * The byte array representation of the message
	 */

	public byte[] getByteArray()
	{
		// This returns the stored array itself, not a copy, so changes made by the caller show in
		// the exception.
		return _arrByteArray;
	}

	/**
	 * <p>
	 * InvalidMessageException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.InvalidMessageException#InvalidMessageException(String, byte[])}</code>.
	 * </p>
	 * <p>
	 * This constructor is a direct call to the auxiliary constructor, so each of the parameter values is handled per that constructor and the general message creation convention.
	 * </p>
	 * 
	 * @param arrByteArray
	 *            The byte array representation of the message
	 */

	public InvalidMessageException(byte[] arrByteArray)
	{
		// The message text is built from the same bytes that are stored in the exception.
		this(String.format("Invalid Message Structure : %s", Util.stringifyByteArray(arrByteArray)), arrByteArray);
	}

	/**
	 * <p>
	 * InvalidMessageException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.InvalidMessageException#InvalidMessageException(byte[])}</code>.
	 * </p>
	 * <p>
	 * This constructor is the sole, meaningful constructor. It allows a message and the byte array (as the source of the exception) to be supplied.
	 * </p>
	 * 
	 * @param strMessage
	 *            The high level description of the thrown exception
	 * @param arrByteArray
	 *            The byte array representation of the message
	 */

	public InvalidMessageException(String strMessage, byte[] arrByteArray)
	{
		super(strMessage);

		// The array is stored without a copy, so later writes by the thrower are visible through
		// getByteArray.
		_arrByteArray = arrByteArray;
	}

	public InvalidMessageException()
	{
		super();

		// Constructors without bytes store an empty array rather than null.
		_arrByteArray = new byte[0];
	}

	public InvalidMessageException(String strMessage)
	{
		super(strMessage);

		_arrByteArray = new byte[0];
	}

	public InvalidMessageException(String strMessage, Exception e)
	{
		super(strMessage, e);

		_arrByteArray = new byte[0];
	}
}
