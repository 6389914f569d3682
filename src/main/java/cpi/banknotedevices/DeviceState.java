package cpi.banknotedevices;

/** <p>The enumeration defines the possible operating modes of the device.</p> */
public enum DeviceState
{
	/** <p>Downloading the application into Flash memory.</p> */
	DOWNLOADING,
	/** <p>Device failed.</p> */
	FAILURE,
	/** <p>Performing a self-calibration.</p> */
	CALIBRATING,
	/** <p>Device is disabled.</p> */
	DISABLED,
	/** <p>Device is initializing.</p> */
	INITIALIZING,
	/** <p>Unknown documents have been detected.</p> */
	UNKNOWN_DOCUMENTS_DETECTED,
	/** <p>A banknote is in escrow waiting for a host stack or return command.</p> */
	ESCROWED,		
	/** <p>Device is storing escrowed documents.</p> */
	ESCROW_STORING,
	/** <p>Device is stacking a document.</p> */
	STACKING,
	/** <p>Device is dispensing.</p> */
	DISPENSING,
	/** <p>Device is floating down documents.</p> */
	FLOATING_DOWN,
	/** <p>Documents are being staged in escrow.</p> */
	ESCROW_STAGING,
	/** <p>Bank Note is in the process of being returned to customer.</p> */
	RETURNING,
	/** <p>Bank Note is being accepted.</p> */
	ACCEPTING,
	/** <p>Escrow storage is full.</p> */
	ESCROW_STORAGE_FULL,
	/** <p>Device is in the process of Powering up.</p> */
	POWERING_UP,
	/** <p>Device is disabled by host during an Escrow Session.</p> */
	HOST_DISABLED_IN_ESCROW_SESSION,
	/** <p>Device is disabled by host.</p> */
	HOST_DISABLED,
	/** <p>Recycler is idle but in an Escrow Session.</p> */
	IDLE_IN_ESCROW_SESSION,
	/** <p>Default idle state indicating device acceptance is enabled.</p> */
	IDLE,
	/** <p>The device is not connected to the host system.</p> */
	DISCONNECTED
};
