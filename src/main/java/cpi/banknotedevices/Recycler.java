package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.OutboundEventController;
import cpi.banknotedevices.events.CassetteStatusEvent;
import cpi.banknotedevices.events.DeviceStateEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.events.IRecyclerEventListener;
import cpi.banknotedevices.events.TransportStatusEvent;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.presentation.JammedReason;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.EbdsSerialController;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class Recycler implements IRecycler, IMessageListener {
	private static final int MAX_DRUMS = 2;
	private static final int MAX_NULL_RESPONSES = 5;

	private static final int TIMEOUT_INITIAL_COMMS = 5000;
	private static final int TIMEOUT_DISABLE = 5000;
	private static final int MAX_SUPPORTED_SCR_NOTE_TABLE_ENTRIES = 7;
	private static final int INT_FLASH_DOWNLOAD_UPDATE_RATE = 25;
	private static final int TIMEOUT_INVALID_SHADOW = 35000;

	// CONSTANTS FOR PAYOUT BY VALUE
	private static final float DISPENSE_BY_VALUE_FLOAT_THRESHOLD = 0.8F;
	private static final int INT_JAM_LOCATION_QUERY_INTERVAL = 4;
	private static final int INT_MAX_NUMBER_INITIALIZATION_RETRIES = 10;
	private static final int INT_MAX_NUMBER_DISABLED_AFTER_POWERUP_POLLS = 10;

	/**
	 * This equals Integer.MAX_VALUE.
	 */
	private static final int ASYNC_TIMEOUT_INFINITY = 2147483647;
	private static final int ASYNC_TIMEOUT_DEFAULT = 5000;
	private static final int ASYNC_TIMEOUT_POWERING_UP = 30000;
	private static final int ASYNC_TIMEOUT_DISCONNECTED = 20000;

	// Threads
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();

	private EbdsSerialController _controller;
	private EbdsMessenger _messenger;

	// Events
	private final OutboundEventController _eventController;
	private final Object _lock_Listener = new Object();

	private final List<IRecyclerAsynchronousEventListener> _lstAsyncListeners = new ArrayList<IRecyclerAsynchronousEventListener>();
	private final Lock _lock_Async = new ReentrantLock();
	private final Condition _cond_Async = _lock_Async.newCondition();
	private volatile boolean _bAsyncCancellationRequested = false;
	private volatile boolean _bDownloadInProgress = false;
	private volatile boolean _bStopDownloadThread = false;
	private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
	private List<RecyclerNoteTableEntry> _lstSCRNoteTable_Shadow;
	private List<Banknote> _lstBanknoteTable;
	private List<Banknote> _lstBanknoteTable_Shadow;
	private DeviceCapabilities _deviceCapabilities;
	private DeviceCapabilities _deviceCapabilities_Shadow;
	/**
	 * This stays at Long.MIN_VALUE until the first change into DISCONNECTED records a time.
	 */
	private long _dtDisconnectTimestamp = Long.MIN_VALUE;
	private long _dtPowerUpTimestamp = Long.MIN_VALUE;
	private IDocument _docInTransaction_Shadow;
	private DocumentRoute _docInTransactionRoute_Shadow;
	private boolean _bDocumentInFlight;
	private IDocument _docEventNotAcked;
	private JammedReason _eJammedReason;
	private int _iPollCount;
	private boolean _bInitializationLock;
	private boolean _bNeedToEnableNoteRetrievedFeature;
	private boolean _bNeedToFetchSCRNoteTable;
	private boolean _bNeedToFetchBanknoteTable;
	private boolean _bNeedToSetBanknoteEnables;
	private boolean _bAreAllBanknotesDisabled;
	private boolean _bSkipInternalCountAdjustmentForEscrowSummary;
	private boolean _bSkipInternalCountAdjustmentForMissingSummary;
	private boolean _bIsMultiVariantCurrencyInstalled;
	private boolean _bAreMultipleCurrenciesBeingRecycled;
	private int _iJamLocationTestInterval = INT_JAM_LOCATION_QUERY_INTERVAL;
	private int _iInitializationAttemptFailedCount;
	private int _iSuppressDisabledPollsAfterPowerUpCounter;
	private boolean _bWaitForDisabledToClearBeforeResumingInit;
	private boolean _IsMultiEscrow;

	/**
	 * cancelNoteMovement clears active on all three operation records after a successful cancel.
	 */
	private class STRUCT_DispenseByValueDetails {
		public boolean active = false;
		public boolean lock = false;
		public boolean billWasBroken = false;
		public double amountRemaining = 0;
		public PayoutAlgorithm algorithm = PayoutAlgorithm.BEST_CHANGE;
	}

	private class STRUCT_FloatDownAllDetails {
		public boolean active = false;
		public boolean lock = false;
	}

	private class STRUCT_ProcessUnknownDocumentsDetails {
		public boolean active = false;
		public boolean lock = false;
		public EbdsType7Command operation;

		public STRUCT_ProcessUnknownDocumentsDetails() {
			operation = EbdsType7Command.FLOAT_BILLS;
		}
	}

	private final STRUCT_DispenseByValueDetails _stDispenseByValueDetails = new STRUCT_DispenseByValueDetails();
	private final STRUCT_FloatDownAllDetails _stFloatDownAllDetails = new STRUCT_FloatDownAllDetails();
	private final STRUCT_ProcessUnknownDocumentsDetails _stProcessUnknownDocumentsDetails = new STRUCT_ProcessUnknownDocumentsDetails();

	private boolean _bCanRaiseEscrowEvent;
	private IDocument _docInTransaction;
	private DocumentRoute _docInTransactionRoute;
	private int _iConsecutiveNullResponses = 0;

	// PUBLIC PROPERTIES FROM INTERFACE
	private CassetteStatus _cassetteStatus;
	private String _commPort = "";
	private DeviceState _deviceState;
	private boolean _bIsBarcodeAcceptanceEnabled;
	private boolean _bIsOpen = false;
	private volatile boolean _bIsBusy = false;
	private PowerUpPolicy _powerUpPolicy;

	private TransportStatus _transportStatus;

	// THREADS
	private Thread _threadFlashDownloadAsync;

	public Recycler() {
		super();
		_eventController = new OutboundEventController<>(IRecyclerEventListener.class);
		initSystemState();
	}

	public Recycler(String rootDebugLogPath) {
		super();
		_eventController = new OutboundEventController<>(IRecyclerEventListener.class);
		// The logger is initialized before initSystemState so that the state-change logging done
		// there uses it.
		Logger.initializeLogger(rootDebugLogPath);
		initSystemState();
	}

	private void initSystemState() {
		_bIsBarcodeAcceptanceEnabled = false;
		_bNeedToEnableNoteRetrievedFeature = true;
		_bNeedToFetchSCRNoteTable = true;
		_bNeedToFetchBanknoteTable = true;
		_bNeedToSetBanknoteEnables = true;
		_bCanRaiseEscrowEvent = true;
		_docInTransactionRoute = DocumentRoute.NO_ROUTE;
		_bInitializationLock = false;
		_eJammedReason = JammedReason.NO_JAM;
		_bSkipInternalCountAdjustmentForEscrowSummary = false;
		_bSkipInternalCountAdjustmentForMissingSummary = false;
		_bIsMultiVariantCurrencyInstalled = false;
		_bAreMultipleCurrenciesBeingRecycled = false;
		_iPollCount = 0;
		_iInitializationAttemptFailedCount = 0;
		_iSuppressDisabledPollsAfterPowerUpCounter = 0;
		_bWaitForDisabledToClearBeforeResumingInit = false;
		// On the first call _deviceState is still null, so this always goes through the
		// DISCONNECTED branch and raises a state event. Cassette and transport status below are
		// assigned directly and raise no event.
		setDeviceState(DeviceState.DISCONNECTED);
		_cassetteStatus = CassetteStatus.PRESENT;

		_transportStatus = TransportStatus.CLOSED;

		// _messenger is never set during construction, so the poll is rebuilt here only when this
		// method runs again later.
		if (_messenger != null) {
			try {
				_messenger.setStandardPoll(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL,
						buildStandardHostDataBytes(false), (byte) 0));
			} catch (InvalidMessageException ex) {
				Logger.log("Exception during initSystemState", ex); //$NON-NLS-1$
			}
		}
	}

	@Override
	public String getApiVersion() {
		return "286318140"; //$NON-NLS-1$
	}

	@Override
	public CassetteStatus getCassetteStatus() {
		return _cassetteStatus;
	}

	private void setCassetteStatus(CassetteStatus value) {
		// The event is raised only on a real change, and the field is updated before listeners are
		// called.
		if (_cassetteStatus != value) {
			_cassetteStatus = value;
			Logger.log("CassetteStatusChanged", _eventController.getListenerCount(), String.format("Cassette Status = %s", //$NON-NLS-1$
					_cassetteStatus));
			_eventController.raiseEvent("cassetteStatusChanged", new CassetteStatusEvent(this, _cassetteStatus)); //$NON-NLS-1$
		}
	}

	@Override
	public String getCommPort() {
		return _commPort;
	}

	@Override
	public DeviceState getDeviceState() {
		return _deviceState;
	}

	private void setDeviceState(DeviceState value) {
		// Nothing is logged, raised or signalled when the state is unchanged, so repeated calls
		// with the same state have no effect.
		if (_deviceState != value) {
			_deviceState = value;
			// Every branch sets _bDocumentInFlight except DISABLED and any state not listed, which
			// keep the previous document fields. The DISCONNECTED branch also clears the live
			// tables and transaction.
			switch (_deviceState) {
				case ACCEPTING:
				case CALIBRATING:
				case DOWNLOADING:
				case FAILURE:
				case UNKNOWN_DOCUMENTS_DETECTED:
					_docInTransaction = null;
					_bDocumentInFlight = false;
					break;

				case DISPENSING:
				case FLOATING_DOWN:
				case STACKING:
				case ESCROW_STAGING:
				case ESCROW_STORING:
					_docInTransaction = null;
					_bDocumentInFlight = true;
					break;

				case IDLE:
				case IDLE_IN_ESCROW_SESSION:
				case HOST_DISABLED:
				case HOST_DISABLED_IN_ESCROW_SESSION:
				case ESCROW_STORAGE_FULL:
				case POWERING_UP:
					_bDocumentInFlight = false;
					break;

				case RETURNING:
					_bDocumentInFlight = true;
					break;

				case DISCONNECTED:
					// keep the last known tables and transaction so they can be restored after reconnecting
					_lstSCRNoteTable_Shadow = _lstSCRNoteTable;
					_lstBanknoteTable_Shadow = _lstBanknoteTable;
					_deviceCapabilities_Shadow = _deviceCapabilities;
					_docInTransaction_Shadow = _docInTransaction;
					_docInTransactionRoute_Shadow = _docInTransactionRoute;

					// The disconnect time is read from the calendar clock in milliseconds and is
					// recorded each time the state changes into DISCONNECTED, right after the
					// tables have been copied to their shadows.
					_dtDisconnectTimestamp = Calendar.getInstance().getTimeInMillis();

					_lstSCRNoteTable = null;
					_lstBanknoteTable = null;
					_deviceCapabilities = null;
					_docInTransaction = null;
					_docInTransactionRoute = DocumentRoute.NO_ROUTE;
					_bDocumentInFlight = false;
					break;
			}

			Logger.log("DeviceStateChanged", _eventController.getListenerCount(), String.format("Device State = %s", //$NON-NLS-1$
					_deviceState));
			_eventController.raiseEvent("deviceStateChanged", new DeviceStateEvent(this, _deviceState)); //$NON-NLS-1$

			// wake any waiting async operation
			_lock_Async.lock();
			try {
				_cond_Async.signal();
			} finally {
				_lock_Async.unlock();
			}
		}
	}

	@Override
	public DisabledReason getDisabledReason() {
		// The checks run in priority order: open transport, removed cassette, full cassette, then
		// jam location. A DISABLED device with none of these causes reports INITIALIZING.
		if (_deviceState != DeviceState.DISABLED) {
			return DisabledReason.NOT_DISABLED;
		}
		if (_transportStatus == TransportStatus.OPENED) {
			return DisabledReason.TRANSPORT_OPENED;
		}
		if (_cassetteStatus == CassetteStatus.REMOVED) {
			return DisabledReason.CASSETTE_REMOVED;
		}
		if (_cassetteStatus == CassetteStatus.FULL) {
			return DisabledReason.CASSETTE_FULL;
		}
		if (_eJammedReason != JammedReason.NO_JAM) {
			switch (_eJammedReason) {
				case JAMMED_IN_BILL_ACCEPTOR:
					return DisabledReason.JAMMED_IN_BILL_ACCEPTOR;

				case JAMMED_IN_RECYCLER_TRANSPORT:
					return DisabledReason.JAMMED_IN_RECYCLER_TRANSPORT;

				case JAMMED_IN_CASSETTE:
					return DisabledReason.JAMMED_IN_CASSETTE;

				default:
					return DisabledReason.JAMMED_UNKNOWN_LOCATION;
			}
		}
		return DisabledReason.INITIALIZING;
	}

	@Override
	public boolean isBarcodeAcceptanceEnabled() {
		return _bIsBarcodeAcceptanceEnabled;
	}

	@Override
	public void setBarcodeAcceptanceEnabled(boolean value) {
		if (_bIsBarcodeAcceptanceEnabled != value) {
			_bIsBarcodeAcceptanceEnabled = value;

			// While HOST_DISABLED, or before a messenger exists, only the field changes and the
			// standard poll is not rebuilt here.
			if (_messenger != null && _deviceState != DeviceState.HOST_DISABLED) {
				try {
					_messenger.setStandardPoll(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL,
							buildStandardHostDataBytes(false), (byte) 0));
				} catch (InvalidMessageException ex) {
					Logger.log("Exception during setBarcodeAcceptanceEnabled", ex); //$NON-NLS-1$
				}
			}
		}
	}

	@Override
	public boolean isOpen() {
		return _bIsOpen;
	}

	@Override
	public PowerUpPolicy getPowerUpPolicy() {
		return _powerUpPolicy;
	}

	@Override
	public TransportStatus getTransportStatus() {
		return _transportStatus;
	}

	private void setTransportStatus(TransportStatus value) {
		// The event is raised only on a real change, and the field is updated before listeners are
		// called.
		if (_transportStatus != value) {
			_transportStatus = value;
			Logger.log("TransportStatusChanged", _eventController.getListenerCount(), //$NON-NLS-1$
					String.format("Transport Status = %s", _transportStatus)); //$NON-NLS-1$
			_eventController.raiseEvent("transportStatusChanged", new TransportStatusEvent(this, _transportStatus)); //$NON-NLS-1$
		}
	}

	@Override
	public void cancelNoteMovement()
			throws OperationNotAllowedException, InvalidMessageException {
		EbdsMessage msgHost;
		EbdsMessage msgReply;

		try {
			switch (_deviceState) {
				case DISPENSING:
				case FLOATING_DOWN:
				case IDLE:
				case HOST_DISABLED:
				case RETURNING:
					if (true) {
						// The cancel reuses the data bytes of the current standard poll.
						msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.CANCEL_DISPENSE_OR_FLOAT,
								_messenger.getStandardPoll().getHostData());
						msgReply = _messenger.sendSyncMessage(msgHost);

						// The operation flags are cleared only after a non-null reply has been
						// processed. If processReply throws, they stay set.
						if (msgReply != null) {
							processReply(msgHost, msgReply);
							_stFloatDownAllDetails.active = false;
							_stDispenseByValueDetails.active = false;
							_stProcessUnknownDocumentsDetails.active = false;
						} else {
							InvalidMessageException invEx = new InvalidMessageException("NULL response to CancelNoteMovement"); //$NON-NLS-1$
							Logger.log(invEx);
							throw invEx;
						}
					}
				break;

				default:
					if (true) {
						OperationNotAllowedException ex = new OperationNotAllowedException(
								"CancelNoteMovement", _deviceState); //$NON-NLS-1$
						Logger.log(ex);
						throw ex;
					}
			}
		} catch (NoSuchFieldException ex) {
			Logger.log("Exception during cancelNoteMovement", ex); //$NON-NLS-1$
		}
	}

	@Override
	public boolean canDispenseValue(double value) throws OperationNotAllowedException {
		double dblValueTmp;

		switch (_deviceState) {
			case IDLE:
			case HOST_DISABLED:
				dblValueTmp = value;

				// When more than one currency is being recycled, the answer is always false
				// without looking at the table.
				if (_bAreMultipleCurrenciesBeingRecycled) {
					return false;
				}
				if (dblValueTmp < 0) {
					return false;
				}

				if (_lstSCRNoteTable != null) {
					for (int i = _lstSCRNoteTable.size() - 1; i >= 0; i--) {
						RecyclerNoteTableEntry entryTmp = _lstSCRNoteTable.get(i);
						int iCountTmp = entryTmp.getCount();

						// The table is walked from the last entry to the first, and each entry's
						// notes are taken while they fit. For example, with entries 1, 5 and 20
						// holding 3, 1 and 2 notes, a request of 27 takes one 20 (7 left), then
						// one 5 (2 left), then two 1s (0 left), so it returns true.
						while (iCountTmp > 0 && dblValueTmp >= entryTmp.getValue()) {
							dblValueTmp -= entryTmp.getValue();
							iCountTmp--;
						}
						// A value of zero returns true at the first entry, but only when the table
						// is not null and has at least one entry. With a null or empty table every
						// request returns false.
						if (dblValueTmp == 0) {
							return true;
						}
					}
				}
				return false;

			default:
				OperationNotAllowedException ex = new OperationNotAllowedException(
						"CanDispenseValue", _deviceState); //$NON-NLS-1$
				Logger.log(ex);
				throw ex;
		}
	}

	@Override
	public void cancelAsync() {
		_lock_Async.lock();
		try {
			// The flag is set while holding the lock and before signalling, so a woken waiter
			// always sees the request.
			_bAsyncCancellationRequested = true;
			Logger.log("@@@ Signal Cancel"); //$NON-NLS-1$
			_cond_Async.signal();
		} finally {
			_lock_Async.unlock();
		}
	}

	@Override
	public void clearPerformanceAudit() throws OperationNotAllowedException,
			NegativeAcknowledgementException, InvalidMessageException {
		switch (_deviceState) {
			case IDLE:
			case HOST_DISABLED:
			// Unlike the other commands shown, clearing the audit is also allowed while DISABLED.
			case DISABLED:
				try {
					EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.CLEAR_AUDIT_DATA,
							_messenger.getStandardPoll().getHostData());
					EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
					if (msgReply == null) {
						InvalidMessageException invEx = new InvalidMessageException("NULL response to ClearPerformanceAudit"); //$NON-NLS-1$
						Logger.log(invEx);
						throw invEx;
					}
					// processReply runs before the payload is checked. The reply must then carry
					// exactly one byte: 0x01 is success, 0x00 is a negative acknowledgement, and
					// any other value is unexpected.
					processReply(msgHost, msgReply);

					byte[] arrData = msgReply.getResponseExtendedData();
					if (arrData.length != 1) {
						NegativeAcknowledgementException ex = new NegativeAcknowledgementException(
								String.format("Unexpected response to ClearPerformanceAudit. Received a data length of %02X", Integer.valueOf(arrData.length))); //$NON-NLS-1$
						Logger.log(ex);
						throw ex;
					}
					if (arrData[0] != 0x01) {
						if (arrData[0] == 0) {
							NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
									String.format("'%s' was negatively acknowledged while in device state '%s'", //$NON-NLS-1$
											"ClearPerformanceAudit", _deviceState), "ClearPerformanceAudit"); //$NON-NLS-1$ //$NON-NLS-2$
							Logger.log(nakEx);
							throw nakEx;
						} else {
							NegativeAcknowledgementException ex = new NegativeAcknowledgementException(
									String.format("Unexpected response to ClearPerformanceAudit. Received a data byte of %02X", Byte.valueOf(arrData[0]))); //$NON-NLS-1$
							Logger.log(ex);
							throw ex;
						}
					}
				} catch (NoSuchFieldException ex) {
					Logger.log("Exception during clearPerformanceAudit", ex); //$NON-NLS-1$
				}
			break;

			default:
				if (true) {
					OperationNotAllowedException ex = new OperationNotAllowedException(
							"ClearPerformanceAudit", _deviceState); //$NON-NLS-1$
					Logger.log(ex);
					throw ex;
				}
		}
	}

	@Override
	public void clearRecyclerNoteTableEnables()
			throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException, Exception {
		switch (_deviceState) {
			case IDLE:
			case HOST_DISABLED:
				// This delegates with an empty array and, like the setter it calls, is accepted
				// only in IDLE or HOST_DISABLED.
				setRecyclerNoteTableEnables(new int[0]);
			break;

			default:
				if (true) {
					OperationNotAllowedException ex = new OperationNotAllowedException(
							"ClearRecyclerNoteTableEnables", _deviceState); //$NON-NLS-1$
					Logger.log(ex);
					throw ex;
				}
		}
	}
}
