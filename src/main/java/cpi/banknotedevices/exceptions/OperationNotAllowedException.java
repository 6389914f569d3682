package cpi.banknotedevices.exceptions;

import cpi.banknotedevices.DeviceState;

/**
 * Checked exception for an operation that cannot run in the given device state. It keeps both so
 * the caller can react to the state.
 */
public class OperationNotAllowedException extends Exception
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
	 * OperationNotAllowedException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.OperationNotAllowedException#OperationNotAllowedException(String, String, DeviceState)}</code>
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

	public OperationNotAllowedException(String strOperation, DeviceState deviceState)
	{
		// Example: operation "Dispense" gives "Cannot execute operation 'Dispense' while in
		// '...'", with the state's string form inside the quotes.
		this(String.format("Cannot execute operation '%s' while in '%s'", strOperation, deviceState), strOperation, deviceState);
	}

	/**
	 * <p>
	 * OperationNotAllowedException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.OperationNotAllowedException#OperationNotAllowedException(String, DeviceState)}</code>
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

	public OperationNotAllowedException(String strMessage, String strOperation, DeviceState deviceState)
	{
		super(strMessage);

		// Neither value is checked, so a null operation or state is stored as given.
		_strOperation = strOperation;
		_deviceState = deviceState;
	}

	public OperationNotAllowedException()
	{
		super();

		// Constructors without an operation or state fall back to "Not Specified" and
		// DISCONNECTED.
		_strOperation = "Not Specified";
		_deviceState = DeviceState.DISCONNECTED;
	}

	public OperationNotAllowedException(String strMessage)
	{
		super(strMessage);

		_strOperation = "Not Specified";
		_deviceState = DeviceState.DISCONNECTED;
	}

	public OperationNotAllowedException(String strMessage, Exception inner)
	{
		super(strMessage, inner);

		_strOperation = "Not Specified";
		_deviceState = DeviceState.DISCONNECTED;
	}
}
