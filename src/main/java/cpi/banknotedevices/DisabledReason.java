package cpi.banknotedevices;

/**
 * <p>The enumeration defines the possible reasons for a device to be in a disabled state.</p>
 * <p>The DisabledReason can be retrieved from the {@link IAcceptor} at any time, however it only has meaning when the device state is equal to {@link DeviceState#DISABLED}.</p>
 */
public enum DisabledReason
{
	/** <p>Cassette full</p> */
	CASSETTE_FULL,
	/** <p>Cassette Removed.</p> */
	CASSETTE_REMOVED,
	/** <p>Please Wait - Initializing.</p> */
	INITIALIZING,
	/** <p>Document Jam in the bill acceptor.</p> */
	JAMMED_IN_BILL_ACCEPTOR,
	/** <p>Document Jam in the cassette.</p> */
	JAMMED_IN_CASSETTE,
	/** <p>Document Jam in the recycler transport.</p> */
	JAMMED_IN_RECYCLER_TRANSPORT,
	/** <p>Document Jam detected but location of jam unknown.</p> */
	JAMMED_UNKNOWN_LOCATION,
	/** <p>Entry is not disabled, therefore this reason has no meaning.</p> */
	NOT_DISABLED,
	/** <p>The transport is open and disabled.</p> */
	TRANSPORT_OPENED
};
