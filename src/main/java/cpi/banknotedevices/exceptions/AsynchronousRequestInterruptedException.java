package cpi.banknotedevices.exceptions;

import cpi.banknotedevices.DeviceState;

/**
 * Checked exception that keeps the interrupted operation's name and the device state next to the
 * message. Both are fixed at construction and have no setters.
 */
public class AsynchronousRequestInterruptedException extends Exception
{
	/**
	 * The current state of the device
	 */

	private final DeviceState _deviceState;

	/**
	 * The current state of the device
	 */

	public DeviceState getDeviceState()
	{
		return _deviceState;
	}

	/**
	 * The string representing the operation
	 */

	private final String _strOperation;

	/**
	 * The string representing the operation
	 */

	public String getOperation()
	{
		return _strOperation;
	}

	/**
	 * <p>
	 * AsynchronousRequestInterruptedException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.AsynchronousRequestInterruptedException#AsynchronousRequestInterruptedException(String, String, DeviceState)}</code>
	 * method for details on it''s utility.
	 * </p>
	 * <p>
	 * This constructor is a direct call to the auxiliary constructor, so each of the parameter values is handled per that constructor.
	 * </p>
	 * 
	 * @param strOperation
	 *            The textual description of the current operation.
	 * @param deviceState
	 *            The current state of the device.
	 */

	public AsynchronousRequestInterruptedException(String strOperation, DeviceState deviceState)
	{
		// The message is built from both values. For example, operation "Stack" gives
		// "Asynchronous operation 'Stack' interrupted. Device state '...'", with the state's
		// string form inside the quotes.
		this(String.format("Asynchronous operation '%s' interrupted. Device state '%s'", strOperation, deviceState), strOperation, deviceState);
	}

	/**
	 * <p>
	 * AsynchronousRequestInterruptedException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.AsynchronousRequestInterruptedException#AsynchronousRequestInterruptedException(String, DeviceState)}</code>
	 * method for details on it''s utility.
	 * </p>
	 * <p>
	 * This constructor is the sole, meaningful constructor. It allows a textual description to be supplied, along side the state of the device, at the time of exception, and the
	 * textual description of the problem.
	 * </p>
	 * 
	 * @param strMessage
	 *            The high level description of the thrown exception
	 * @param strOperation
	 *            The textual description of the current operation.
	 * @param deviceState
	 *            The current state of the device.
	 */

	public AsynchronousRequestInterruptedException(String strMessage, String strOperation, DeviceState deviceState)
	{
		super(strMessage);

		// Neither value is checked, so a null operation or state is stored as given.
		_strOperation = strOperation;
		_deviceState = deviceState;
	}

	public AsynchronousRequestInterruptedException()
	{
		super();

		// The constructors that take no operation or state fill in "Not Specified" and
		// DISCONNECTED. Callers of these getters then get a value instead of null.
		_strOperation = "Not Specified";
		_deviceState = DeviceState.DISCONNECTED;
	}

	public AsynchronousRequestInterruptedException(String strMessage)
	{
		super(strMessage);

		_strOperation = "Not Specified";
		_deviceState = DeviceState.DISCONNECTED;
	}

	public AsynchronousRequestInterruptedException(String strMessage, Exception e)
	{
		super(strMessage, e);

		_strOperation = "Not Specified";
		_deviceState = DeviceState.DISCONNECTED;
	}
}
