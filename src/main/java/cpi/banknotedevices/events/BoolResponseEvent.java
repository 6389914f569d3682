/*
 * Immutable event carrying a single boolean reply, such as for clearAuditCompleted; toString
 * prints just "true" or "false".
 */
package cpi.banknotedevices.events;

import java.util.EventObject;

public class BoolResponseEvent extends EventObject 
{
	private final boolean _bValue;	
	public boolean getValue() {
		return _bValue;
	}

	public BoolResponseEvent(Object source, boolean value)
	{
		super(source);
		_bValue = value;
	}
	
	public String toString()
	{
		return String.valueOf(_bValue);
	}
}
