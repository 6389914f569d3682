package cpi.banknotedevices;

import cpi.banknotedevices.common.Util;

/**
 * Result of sending a raw command: the bytes sent, the bytes received, and whether the device
 * replied ACK or NAK. The getters return the stored arrays themselves.
 */
public class RawMessageResponse {
		
	/**
	 * Indicates whether the device acknowledged the raw command.
	 * @return <computeroutput>true</computeroutput> if the device sent an ACK response to the host.  <computeroutput>false</computeroutput> if the device send a NAK response to the host.
	 */
	public boolean wasAcknowledged() { return _bWasAcknowledged; }
	
	/**
	 * Returns the raw command that was sent to the device.
	 * @return The raw command that was sent to the device.
	 */
	public byte[] getCommand() { return _arrCommand; }
	
	/**
	 * Returns the raw response that was received from the device.
	 * @return The raw response that was received from the device.
	 */
	public byte[] getResponse() { return _arrResponse; }	
	
	RawMessageResponse(boolean wasAcknowledged, byte[] command, byte[] response) {
		_bWasAcknowledged = wasAcknowledged;
		_arrCommand = command;
		_arrResponse = response;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("The command   : %s", Util.stringifyByteArray(_arrCommand)));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("%s", _bWasAcknowledged ? "was Acknowledged" : "was NOT Acknowledged"));
		sb.append(System.getProperty("line.separator"));
		sb.append(String.format("with response : %s", Util.stringifyByteArray(_arrResponse)));
		return sb.toString();
	}
	private final boolean _bWasAcknowledged;
	private final byte[] _arrCommand;
	private final byte[] _arrResponse;
	
	/**
	 * Placeholder result that is not acknowledged, with empty but non-null command and response
	 * arrays.
	 */
	public static final RawMessageResponse NULL_ENTRY = new RawMessageResponse(false, new byte[0], new byte[0]);
}
