package cpi.banknotedevices.exceptions;

/**
 * Checked exception naming the operation that was negatively acknowledged.
 */
public class NegativeAcknowledgementException extends Exception
{
	private final String _strOperation;

	public String getOperation()
	{
		return _strOperation;
	}

	/**
	 * <p>
	 * NegativeAcknowledgementException Constructor.
	 * </p>
	 * 
	 * @param strMessage
	 *            The high level description of the thrown exception
	 * @param strOperation
	 *            The textual description of the operation that was negatively acknowledged
	 */

	public NegativeAcknowledgementException(String strMessage, String strOperation)
	{
		super(strMessage);
		_strOperation = strOperation;
	}

	public NegativeAcknowledgementException()
	{
		super();
		// Without an operation the name is an empty string, not null and not "Not Specified".
		_strOperation = "";
	}

	public NegativeAcknowledgementException(String strMessage)
	{
		super(strMessage);
		_strOperation = "";
	}

	public NegativeAcknowledgementException(String strMessage, Exception e)
	{
		super(strMessage, e);
		_strOperation = "";
	}
}
