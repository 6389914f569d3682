package cpi.banknotedevices.exceptions;

/**
 * Checked exception that records the requested and available amounts as doubles. The fields are
 * set only in the constructors.
 */
public class InsufficientFundsException extends Exception
{
	private double _dblAvailableValue;
	private double _dblRequestedValue;

	/**
	 * Gets the amount available
	 * 
	 * @return The amount available
	 */

	public double getAvailableValue()
	{
		return _dblAvailableValue;
	}

	/**
	 * Gets the amount requested
	 * 
	 * @return The amount requested
	 */

	public double getRequestedValue()
	{
		return _dblRequestedValue;
	}

	/**
	 * <p>
	 * InsufficientFundsException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.InsufficientFundsException#InsufficientFundsException(String, double, double)}</code>
	 * method for details on it''s utility.
	 * </p>
	 * <p>
	 * This constructor is a direct call to the auxiliary constructor, so each of the parameter values is handled per that constructor.
	 * </p>
	 * 
	 * @param dblRequestedValue
	 *            The amount requested
	 * @param dblAvailableValue
	 *            The amount available
	 */

	public InsufficientFundsException(double dblRequestedValue, double dblAvailableValue)
	{
		// %f prints six decimals, so requested 20 with 5 available reads "'20.000000' with
		// '5.000000'". The requested amount comes first, matching the parameter order.
		this(String.format("Insufficient funds. Requeseted '%f' with '%f' available.", dblRequestedValue, dblAvailableValue), dblRequestedValue, dblAvailableValue);
	}

	/**
	 * <p>
	 * InsufficientFundsException Constructor.
	 * </p>
	 * <p>
	 * See the companion
	 * <code>{@link  cpi.banknotedevices.exceptions.InsufficientFundsException#InsufficientFundsException(double, double)}</code>
	 * method for details on it''s utility.
	 * </p>
	 * 
	 * @param strMessage
	 *            A message detailing the reason for the exception
	 * @param dblRequestedValue
	 *            The amount requested
	 * @param dblAvailableValue
	 *            The amount available
	 */

	public InsufficientFundsException(String strMessage, double dblRequestedValue, double dblAvailableValue)
	{
		super(strMessage);

		_dblRequestedValue = dblRequestedValue;
		_dblAvailableValue = dblAvailableValue;
	}

	public InsufficientFundsException()
	{
		super();

		// With no amounts given, both read 0, which looks the same as a real request of 0 against
		// 0 available.
		_dblRequestedValue = 0;
		_dblAvailableValue = 0;
	}

	public InsufficientFundsException(String strMessage)
	{
		super(strMessage);

		_dblRequestedValue = 0;
		_dblAvailableValue = 0;
	}

	public InsufficientFundsException(String strMessage, Exception inner)
	{
		super(strMessage, inner);

		_dblRequestedValue = 0;
		_dblAvailableValue = 0;
	}
}
