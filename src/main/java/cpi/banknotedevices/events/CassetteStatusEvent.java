/*
 * Immutable event passed to cassetteStatusChanged with the new cassette status; toString puts a
 * fixed label before the status's own text for logging.
 */
package cpi.banknotedevices.events;

import cpi.banknotedevices.CassetteStatus;

import java.util.EventObject;

public class CassetteStatusEvent extends EventObject {
	private final CassetteStatus _status;	
	public CassetteStatus getStatus() {
		return _status;
	}

	public CassetteStatusEvent(Object source, CassetteStatus status)
	{
		super(source);
		_status = status;
	}
	
	public String toString()
	{
		return String.format("Cassette Status Event : %s", _status);
	}
}
