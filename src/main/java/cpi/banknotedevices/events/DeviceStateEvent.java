/*
 * Immutable event passed to deviceStateChanged with the new device state; toString prints that
 * state after a fixed label.
 */
package cpi.banknotedevices.events;

import cpi.banknotedevices.DeviceState;

import java.util.EventObject;

public class DeviceStateEvent extends EventObject {
	private final DeviceState _state;	
	public DeviceState getState() {
		return _state;
	}

	public DeviceStateEvent(Object source, DeviceState state)
	{
		super(source);
		_state = state;
	}
	
	public String toString()
	{
		return String.format("Device State Change Event : %s", _state);
	}
}
