/*
 * Immutable event that recycler listeners receive through transportStatusChanged; toString puts a
 * fixed label before the status for logs.
 */
package cpi.banknotedevices.events;

import cpi.banknotedevices.TransportStatus;

import java.util.EventObject;

public class TransportStatusEvent extends EventObject {

	private final TransportStatus _status;	
	public TransportStatus getStatus() {
		return _status;
	}

	public TransportStatusEvent(Object source, TransportStatus status)
	{
		super(source);
		_status = status;
	}
	
	public String toString()
	{
		return String.format("Transport Status Event : %s", _status);
	}
}
