/*
 * Checked exception that holds no extra state, so every constructor passes its message and cause
 * straight to Exception.
 */
package cpi.banknotedevices.exceptions;

public class DocumentIndexOutOfRangeException extends Exception
{
	public DocumentIndexOutOfRangeException()
	{
		super();
	}

	public DocumentIndexOutOfRangeException(String strMessage)
	{
		super(strMessage);
	}

	public DocumentIndexOutOfRangeException(String strMessage, Exception inner)
	{
		super(strMessage, inner);
	}
}
