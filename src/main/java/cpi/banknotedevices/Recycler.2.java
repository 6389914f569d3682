package cpi.banknotedevices;
import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.OutboundEventController;
import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.DocumentStatusEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.exceptions.AsynchronousRequestInterruptedException;
import cpi.banknotedevices.exceptions.DocumentIndexOutOfRangeException;
import cpi.banknotedevices.exceptions.InsufficientFundsException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.EbdsSerialController;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Drives a banknote recycler over EBDS. At most one asynchronous request runs at a time, guarded
 * by _bIsBusy. Each one runs on its own thread, and its completion event is handed to _executor.
 */
public class Recycler implements IRecycler, IMessageListener {
	private EbdsSerialController _controller;
	private EbdsMessenger _messenger;

	/**
	 * There is a single thread, so completion callbacks run one at a time, in the order they were
	 * queued, and never on the worker thread.
	 */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor();
	private final OutboundEventController _eventController;
	private final Object _lock_Listener = new Object();
	private final List<IRecyclerAsynchronousEventListener> _lstAsyncListeners = new ArrayList<IRecyclerAsynchronousEventListener>();
	private final Lock _lock_Async = new ReentrantLock();
	private final Condition _cond_Async = _lock_Async.newCondition();
	/**
	 * Every async wait clears this flag right before awaiting. A cancel only counts if it is
	 * raised while the worker is blocked in that wait.
	 */
	private volatile boolean _bAsyncCancellationRequested = false;
	private volatile boolean _bStopDownloadThread = false;

	private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
	private boolean _bAreMultipleCurrenciesBeingRecycled;

	private final STRUCT_DispenseByValueDetails _stDispenseByValueDetails = new STRUCT_DispenseByValueDetails();

	private IDocument _docInTransaction;
	private DocumentRoute _docInTransactionRoute;

	private DeviceState _deviceState;
	private boolean _bIsOpen = false;
	private volatile boolean _bIsBusy = false;

	@Override
	public void clearRecyclerNoteTableEnablesAsync() throws OperationNotAllowedException {
		switch (_deviceState) {
		case IDLE:
		case HOST_DISABLED:
			if (isBusy()) {
				OperationNotAllowedException ex = new OperationNotAllowedException(String
						.format("Cannot execute '%s'. Another asynchronous operation is in progress.", "ClearRecyclerNoteTableEnablesAsync"));
				Logger.log(ex);
				throw ex;
			}
			_bIsBusy = true;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					Exception exReturn = null;
					try {
						boolean bComplete = false;
						
						// An empty array clears every enable. The loop below then waits for the
						// device to settle.
						setRecyclerNoteTableEnables(new int[] {});
						while (!bComplete) {
							_lock_Async.lock();
							try {
								_bAsyncCancellationRequested = false;
								// Each wait for a state change is bounded at 5 s. A timeout ends
								// the request, and the TimeoutException is reported in the
								// completion event.
								if (!_cond_Async.await(5000, TimeUnit.MILLISECONDS))
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								switch (_deviceState) {
								case IDLE:
								case HOST_DISABLED:
									bComplete = true;
									break;
								// INITIALIZING is treated as transitional, so the worker keeps
								// waiting. Any state other than IDLE or HOST_DISABLED ends the
								// request with an interruption error.
								case INITIALIZING:
									break;
								default:
									throw new AsynchronousRequestInterruptedException("ClearRecyclerNoteTableAsync", _deviceState);
								}
							}
							finally {
								_lock_Async.unlock();
							}
						}
					}
					catch (Exception ex) {
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}
					final AsyncCompletedEvent event = new AsyncCompletedEvent(this, false, exReturn);
					synchronized (_lock_Listener) {
						_executor.execute(new Runnable() {

							@Override
							public void run() {
								Logger.log("ClearRecyclerNoteTableEnablesCompleted", _lstAsyncListeners.size(), event.toString());
								Iterator<IRecyclerAsynchronousEventListener> listeners = _lstAsyncListeners.iterator();
								while (listeners.hasNext()) {
									listeners.next().clearRecyclerNoteTableEnablesCompleted(event);
								}
							}
						});
					}
					// Cleared only after the completion event is queued. Until then, new async
					// requests are rejected.
					_bIsBusy = false;
				}
			});
			t.start();
			break;
		default:
			OperationNotAllowedException ex = new OperationNotAllowedException("ClearRecyclerNoteTableEnablesAsync", _deviceState);
			Logger.log(ex);
			throw ex;
		}
	}

	@Override
	public void close() {
		Logger.log("Closing the SCR object");
		// Signals the download thread first, then tears down the messenger before the serial
		// controller. The state is reported as DISCONNECTED only after both are released.
		_bStopDownloadThread = true;
		if (_messenger != null)
			_messenger.close();
		if (_controller != null)
			_controller.shutdown();
		setDeviceState(DeviceState.DISCONNECTED);
		_bIsOpen = false;
		Logger.log("Close successful");
	}

	@Override
	public void disableAcceptance() throws OperationNotAllowedException {
		disableAcceptance(false);
	}

	private void disableAcceptance(boolean isInternalRequest) throws OperationNotAllowedException {
		EbdsMessage msgReply;
		boolean bReturnIssued = false;

		if (_messenger == null) {
			OperationNotAllowedException ex = new OperationNotAllowedException("DisableAcceptance", _deviceState);
			Logger.log(ex);
			throw ex;
		}

		// Pauses the messenger's standard polling while this method sends its own polls.
		_messenger.setPolling(false);

		// A single 5 s budget covers both loops below. Running out logs the problem and stops
		// polling; nothing is thrown.
		long lStartTime = System.currentTimeMillis();
		try {
			do {
				if ((System.currentTimeMillis() - lStartTime) > 5000) {
					Exception ex = new Exception(String.format("Unable to disable the device in the specified amount of time. Device state = %s", _deviceState));
					Logger.log(ex);
					break;
				}

				EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, buildStandardHostDataBytes(false), (byte) 0);
				msgReply = _messenger.sendSyncMessage(msgHost);

				// An ESCROWED state ends the loop without returning the note.
				if (DeviceState.ESCROWED == _deviceState)
					break;

				if (DeviceState.ESCROW_STAGING == _deviceState) {
					processReply(msgHost, msgReply);
					break;
				}

				if (!msgReply.isEscrowed())
					processReply_DocumentStatus(msgReply);

				if (!bReturnIssued && (msgReply != null) && msgReply.isEscrowed()) {
					_docInTransaction = null;
					_docInTransactionRoute = DocumentRoute.NO_ROUTE;
					IDocument docTmp = buildDocumentObject(msgReply);
					Logger.log(String.format("Escrowed event detected while attempting to disable acceptance. Auto-returning the document: '%s'", docTmp != null ? docTmp.toString() : "NULL"));
					bReturnIssued = true;
					byte[] arrHostDataBytes = buildStandardHostDataBytes(false);
					// Sets bit 0x40 of host data byte 1 on this one poll, which is the request
					// that auto-returns the escrowed document.
					arrHostDataBytes[1] |= (byte) 0x40;

					msgReply = _messenger.sendSyncMessage(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0));
				}

				Thread.sleep(50);
			}
			while ((!msgReply.isIdle()) && (!bReturnIssued) && (!msgReply.isDisabled()) && (!msgReply.isEscrowSessionReportReady()) && (!msgReply.isMissingNotesReportReady()));

			// Keeps polling after the return request, raising REJECTED or RETRIEVED as the device
			// reports them, until the reply shows idle or the budget runs out.
			if (bReturnIssued) {
				do {
					if ((System.currentTimeMillis() - lStartTime) > 5000) {
						Exception ex = new Exception(String.format("Unable to disable the device in the specified amount of time. Device state = %s", _deviceState));
						Logger.log(ex);
						break;
					}
					byte[] arrHostDataBytes = buildStandardHostDataBytes(false);
					msgReply = _messenger.sendSyncMessage(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0));

					if (msgReply.isReturned()) {
						loadShadowConfigurationIfApplicable();
						Logger.log("DocumentStatusReported", _eventController.getListenerCount(), String.format("Document Status = %s; %s", DocumentEvent.REJECTED, _docInTransaction != null ? _docInTransaction.toString() : "NULL"));
						_eventController.raiseEvent("documentStatusReported", new DocumentStatusEvent(this, DocumentEvent.REJECTED, _docInTransaction, _docInTransactionRoute));
					}

					if (msgReply.isRetrieved()) {
						loadShadowConfigurationIfApplicable();
						Logger.log("DocumentStatusReported", _eventController.getListenerCount(), String.format("Document Status = %s; %s", DocumentEvent.RETRIEVED, _docInTransaction != null ? _docInTransaction.toString() : "NULL"));
						_eventController.raiseEvent("documentStatusReported", new DocumentStatusEvent(this, DocumentEvent.RETRIEVED, _docInTransaction, _docInTransactionRoute));
					}
				}
				while ((!msgReply.isIdle()) || msgReply.isDisabled());
			}

			// Internal callers get polling left off and must restore it themselves. External
			// callers get the standard poll rebuilt and polling resumed.
			if (!isInternalRequest) {
				byte[] arrHostDataBytes = buildStandardHostDataBytes(false);
				_messenger.setStandardPoll(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0));
				_messenger.setPolling(true);
			}
		}
		catch (InvalidMessageException | NoSuchFieldException | InterruptedException ex) {
			Logger.log("Exception during disableAcceptance", ex);
		}
		catch (Exception ex) {
			Logger.log("Exception during disableAcceptance", ex);
		}
	}

	@Override
	public void dispenseByCount(int index, int count) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException {
		dispenseByCount(index, count, false);
	}

	private void dispenseByCount(int index, int count, boolean isInternalRequest) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException {
		try {
			switch (_deviceState) {
			// DISPENSING falls through only for internal requests, which allows a further dispense
			// while one is already running. The public overload always passes false.
			case DISPENSING:
				if (!isInternalRequest) {
					OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByCount", _deviceState);
					Logger.log(ex);
					throw ex;
				}
			case IDLE:
			case HOST_DISABLED:
				RecyclerNoteTableEntry noteTableEntry = null;
				// The index is matched against each entry's getIndex(), not its position in the
				// list.
				for (RecyclerNoteTableEntry entry : _lstSCRNoteTable) {
					if (entry.getIndex() == index) {
						noteTableEntry = entry;
						break;
					}
				}

				if (noteTableEntry == null) {
					DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(String.format("DispenseByCount: Cannot dispense index %d", index));
					Logger.log(docEx);
					throw docEx;
				}

				// A zero or negative count is reported as insufficient funds. For example, count 0
				// on a 20-value entry holding 5 notes reports requested 0 and available 100.
				if (count <= 0) {
					InsufficientFundsException fundsEx = new InsufficientFundsException(String.format("Cannot dispense %s documents.", count == 0 ? "0" : "a negative number of"), (count * noteTableEntry.getValue()), (noteTableEntry.getValue() * noteTableEntry.getCount()));
					Logger.log(fundsEx);
					throw fundsEx;
				}

				// For example, count 6 on an entry holding 5 notes of value 20 reports requested
				// 120 and available 100.
				if (count > noteTableEntry.getCount()) {
					InsufficientFundsException fundsEx = new InsufficientFundsException((count * noteTableEntry.getValue()), (noteTableEntry.getValue() * noteTableEntry.getCount()));
					Logger.log(fundsEx);
					throw fundsEx;
				}

				// Reuses the host data of the current standard poll. Index and count go out as
				// single bytes, so (byte) keeps only the low 8 bits of each.
				EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.DISPENSE_BILLS, _messenger.getStandardPoll().getHostData(), new byte[] { (byte) index, (byte) count });
				EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
				if (msgReply != null) {
					if (msgReply.isNak()) {
						NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(String.format("'%s' was negatively acknowledged while in device state '%s'", "DispenseByCount", _deviceState), "DispenseByCount");
						Logger.log(nakEx);
						throw nakEx;
					}

					// An acknowledged reply goes through the normal reply processing. A null reply
					// falls through to InvalidMessageException.
					processReply(msgHost, msgReply);
					return;
				}

				InvalidMessageException invEx = new InvalidMessageException("NULL response to DispenseByCount");
				Logger.log(invEx);
				throw invEx;
			default:
				OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByCount", _deviceState);
				Logger.log(ex);
				throw ex;
			}
		}
		catch (NoSuchFieldException ex) {
			Logger.log("Exception during dispenseByCount", ex);
		}
	}

	@Override
	public void dispenseByCountAsync(int index, int count) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException {
		switch (_deviceState) {
		case IDLE:
		case HOST_DISABLED:
			if (isBusy()) {
				OperationNotAllowedException ex = new OperationNotAllowedException(String
						.format("Cannot execute '%s'. Another asynchronous operation is in progress.", "DispenseByCountAsync"));
				Logger.log(ex);
				throw ex;
			}

			// Validation runs on the caller's thread, so a bad index or count throws before any
			// worker starts.
			RecyclerNoteTableEntry noteTableEntry = null;
			for (RecyclerNoteTableEntry entry : _lstSCRNoteTable) {
				if (entry.getIndex() == index) {
					noteTableEntry = entry;
					break;
				}
			}

			if (noteTableEntry == null) {
				DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(String.format("DispenseByCountAsync: Cannot dispense index %d", index));
				Logger.log(docEx);
				throw docEx;
			}

			if (count <= 0) {
				InsufficientFundsException fundsEx = new InsufficientFundsException(String.format("Cannot dispense %s documents.", count == 0 ? "0" : "a negative number of"), (count * noteTableEntry.getValue()), (noteTableEntry.getValue() * noteTableEntry.getCount()));
				Logger.log(fundsEx);
				throw fundsEx;
			}

			if (count > noteTableEntry.getCount()) {
				InsufficientFundsException fundsEx = new InsufficientFundsException((count * noteTableEntry.getValue()), (noteTableEntry.getValue() * noteTableEntry.getCount()));
				Logger.log(fundsEx);
				throw fundsEx;
			}

			_bIsBusy = true;
			final int iIndex = index;
			final int iCount = count;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try {
						boolean bComplete = false;
						// This calls the public overload, so the device must still be IDLE or
						// HOST_DISABLED when the worker reaches it.
						dispenseByCount(iIndex, iCount);
						while (!bComplete) {
							_lock_Async.lock();
							try {
								_bAsyncCancellationRequested = false;
								Logger.log("@@@ await");
								// 2147483647 ms is about 24.8 days, so in practice this wait has
								// no limit.
								if (!_cond_Async.await(2147483647L, TimeUnit.MILLISECONDS))
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								// After a cancel, the loop does not exit. It keeps waiting until
								// the device reports IDLE or HOST_DISABLED, and the event is then
								// flagged as cancelled.
								if (_bAsyncCancellationRequested) {
									cancelNoteMovement();
									bWasCancelled = true;
									Logger.log("@@@ bWasCancelled");
								}
								else {
									switch (_deviceState) {
									case DISPENSING:
										break;
									case IDLE:
									case HOST_DISABLED:
										bComplete = true;
										break;
									default:
										throw new AsynchronousRequestInterruptedException("DispenseByCountAsync", _deviceState);
									}
								}
							}
							finally {
								_lock_Async.unlock();
							}
						}
					}
					catch (Exception ex) {
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}
					final AsyncCompletedEvent event = new AsyncCompletedEvent(this, bWasCancelled, exReturn);
					synchronized (_lock_Listener) {
						_executor.execute(new Runnable() {

							@Override
							public void run() {
								Logger.log("DispenseByCountCompleted", _lstAsyncListeners.size(), event.toString());
								Iterator<IRecyclerAsynchronousEventListener> listeners = _lstAsyncListeners.iterator();
								while (listeners.hasNext()) {
									listeners.next().dispenseByCountCompleted(event);
								}
							}
						});
					}
					_bIsBusy = false;
				}
			});
			t.start();

			break;
		default:
			OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByCountAsync", _deviceState);
			Logger.log(ex);
			throw ex;
		}
	}

	@Override
	public void dispenseByValue(double value) throws OperationNotAllowedException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException {
		// Defaults to the BEST_CHANGE payout algorithm.
		dispenseByValue(value, PayoutAlgorithm.BEST_CHANGE);
	}

	@Override
	public void dispenseByValue(double value, PayoutAlgorithm payoutAlgorithm) throws OperationNotAllowedException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException {
		double dblAvailableValue;
		switch (_deviceState) {
		case IDLE:
		case HOST_DISABLED:
			// Dispensing by a bare value is refused while multiple currencies are being recycled.
			if (_bAreMultipleCurrenciesBeingRecycled) {
				OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByValue", _deviceState);
				Logger.log(ex);
				throw ex;
			}
			// The available total is computed only for the exception. For example, 3 notes of 20
			// plus 2 of 5 gives 70.
			if (value <= 0.0) {
				dblAvailableValue = 0.0;
				for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
					dblAvailableValue += entry.getCount() * entry.getValue();
				InsufficientFundsException fundsEx = new InsufficientFundsException(String.format("Cannot dispense %s.", value == 0.0 ? "a value of '0'" : "a negative value"), value, dblAvailableValue);
				Logger.log(fundsEx);
				throw fundsEx;
			}
			// The value is checked against the stock before any message is sent.
			if (!canDispenseValue(value)) {
				dblAvailableValue = 0.0;
				for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
					dblAvailableValue += entry.getCount() * entry.getValue();
				InsufficientFundsException fundsEx = new InsufficientFundsException(value, dblAvailableValue);
				Logger.log(fundsEx);
				throw fundsEx;
			}
			// The same details instance is reused for every call, so all three fields are reset
			// before each run.
			_stDispenseByValueDetails.billWasBroken = false;
			_stDispenseByValueDetails.amountRemaining = value;
			_stDispenseByValueDetails.algorithm = payoutAlgorithm;

			dispenseByValue_Execution(_stDispenseByValueDetails);
			break;
		default:
			OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByValue", _deviceState);
			Logger.log(ex);
			throw ex;
		}
	}
}
