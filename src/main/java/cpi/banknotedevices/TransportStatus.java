package cpi.banknotedevices;

/**
 * This enumeration is used for representing the current status of an emplacement's transport.
 */
public enum TransportStatus {
	
	/** 
	 * The Emplacement transport is closed.
	 */
	CLOSED,
	/**
	 * The Emplacement transport is opened.
	 */
	OPENED
}
