/*
 * Carries the outcome of an asynchronous operation to listeners: whether it was cancelled and the
 * exception it failed with, if any.
 */
package cpi.banknotedevices.events;

import java.util.EventObject;

public class AsyncCompletedEvent extends EventObject
{
	private final boolean _bIsCancelled;
	public boolean isCancelled() {
		return _bIsCancelled;
	}
	
	private final Exception _exError;
	public Exception getError() {
		return _exError;
	}

	public AsyncCompletedEvent(Object source,  boolean isCancelled, Exception error) 
	{
		super(source);
		_bIsCancelled = isCancelled;
		_exError = error;
	}
	
	/**
	 * Gives a string representing the object for debugging purposes.
	 */
	public String toString()
	{
		// A non-null error always shows, e.g. cancelled with message "x" gives "CANCELLED -
		// ERROR: x"; with no error, only the cancelled flag picks the text.
		if(_exError != null)
			return String.format("%s ERROR: %s", _bIsCancelled ? "CANCELLED - " : "", _exError.getMessage());
		else
			return (_bIsCancelled ? "CANCELLED" : "Completed Successfully");
	}
}
