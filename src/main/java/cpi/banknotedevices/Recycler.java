/*
 * Drives a banknote recycler over EBDS and keeps a cached picture of it. Public commands check the
 * cached device state, build a host message from the standard poll's host data, and pass the reply
 * to processReply, so the cached tables, the current document and the state stay in step with the
 * device. Dispense by value, float down all and unknown-document handling are multi-step
 * operations: each idle reading sends their next step through the details structures, which the
 * device-state pass checks before it publishes a state. Initialization is a set of pending flags,
 * worked off one reply at a time while the derived state is INITIALIZING. On disconnect, the note
 * tables, capabilities and current document are copied to shadow fields, and a later document
 * event restores them unless too much time has passed. Flash download sends its packets on a
 * thread of its own while background polling is stopped.
 */
package cpi.banknotedevices;

import cpi.banknotedevices.audit.LifetimeAuditBase;
import cpi.banknotedevices.audit.NoteTableAudit;
import cpi.banknotedevices.audit.PerformanceAuditBase;
import cpi.banknotedevices.audit.ScrLifetimeAudit;
import cpi.banknotedevices.audit.ScrPerformanceAudit;
import cpi.banknotedevices.common.DownloadFileParser;
import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.OutboundEventController;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.BoolResponseEvent;
import cpi.banknotedevices.events.CassetteStatusEvent;
import cpi.banknotedevices.events.DeviceStateEvent;
import cpi.banknotedevices.events.DocumentStatusEvent;
import cpi.banknotedevices.events.DownloadProgressEvent;
import cpi.banknotedevices.events.EscrowSessionSummaryEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.events.IRecyclerEventListener;
import cpi.banknotedevices.events.MissingNotesEvent;
import cpi.banknotedevices.events.TransportStatusEvent;
import cpi.banknotedevices.exceptions.AsynchronousRequestInterruptedException;
import cpi.banknotedevices.exceptions.DocumentIndexOutOfRangeException;
import cpi.banknotedevices.exceptions.InsufficientFundsException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.DownloadBaudRate;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType6Command;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.presentation.EscrowSessionReportStatus;
import cpi.banknotedevices.presentation.JammedReason;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.EbdsSerialController;
import cpi.banknotedevices.transport.IMessageListener;
import cpi.banknotedevices.transport.MessageEvent;
import cpi.banknotedevices.transport.ProtocolLevel;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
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
 * Implements the {@link IRecycler} interface to provide a control library for CPI currency recycling platforms using
 * the EBDS communication protocol.
 * <p>
 * Implementation of this class utilizes the {@link EbdsMessenger} class to interface with the underlying device. All
 * EBDS communication is performed by the {@link EbdsMessenger} class. This class simply provides an easy to use,
 * device-specific interface.
 * <p>
 * It should be noted that, by design, invalid requests or message from the Device or underlying driver will result in
 * exceptions being thrown. It is the responsibility of your application to handle these exceptions.
 * <p>
 * The Recycler class provides access to all information and capabilities of a device which recycles
 * notes and dispenses recycled notes, currency or any other item. Methods provide the ability to check status
 * of an attached bank note device. Device status, identification, note denominations, dispense values,
 * and dispense capabilities are obtainable.
 * </p>
 * <p>
 * Synchronous commands check _deviceState first, then send one message through _messenger and wait
 * for its reply. Every rejected request is logged before its exception is thrown. The Async variants
 * run that work on a new thread, at most one at a time, guarded by _bIsBusy, and hand their
 * completion event to _executor for the IRecyclerAsynchronousEventListener callbacks.
 * <p>
 * Poll replies go through processReply, which turns each one into document status events, misc
 * responses and a device state, and runs the initialization tasks.
 */
public class Recycler implements IRecycler, IMessageListener {
	/**
	 * Number of physical recyclers that processUnknownDocuments_Execution checks. Positions 1 and
	 * 2 each have their own unknown-document index, and any other position raises that method's
	 * exception.
	 */
	private static final int MAX_DRUMS = 2;
	/**
	 * processReply calls initSystemState once this many replies in a row were null. Any non-null
	 * reply sets the count back to zero.
	 */
	private static final int MAX_NULL_RESPONSES = 5;

	private static final int TIMEOUT_INITIAL_COMMS = 5000;
	private static final int TIMEOUT_DISABLE = 5000;
	private static final int MAX_SUPPORTED_SCR_NOTE_TABLE_ENTRIES = 7;
	/**
	 * During flash download, a progress event is raised when the packet number is a multiple of
	 * this, after the first acknowledged packet, and after the final one.
	 */
	private static final int INT_FLASH_DOWNLOAD_UPDATE_RATE = 25;
	/**
	 * Milliseconds used by loadShadowConfigurationIfApplicable. The shadow is dropped only when
	 * both the time since disconnect and the time from disconnect to the latest power up exceed
	 * this.
	 */
	private static final int TIMEOUT_INVALID_SHADOW = 35000;

	// CONSTANTS FOR PAYOUT BY VALUE
	private static final float DISPENSE_BY_VALUE_FLOAT_THRESHOLD = 0.8F;
	/**
	 * Jammed DISABLED replies between jam location queries. processReply tests the counter with a
	 * post-decrement, so from a reset value of four the query runs on the fifth such reply: 4, 3,
	 * 2, 1 fail the test and 0 passes.
	 */
	private static final int INT_JAM_LOCATION_QUERY_INTERVAL = 4;
	/**
	 * processReply closes the Recycler once failed initialization steps reach this count. The
	 * count goes back to zero only in initSystemState.
	 */
	private static final int INT_MAX_NUMBER_INITIALIZATION_RETRIES = 10;
	/**
	 * Number of non-power-up replies after the last power-up reply during which a DISABLED reading
	 * keeps the previous device state.
	 */
	private static final int INT_MAX_NUMBER_DISABLED_AFTER_POWERUP_POLLS = 10;

	/**
	 * Await limit for workers that should follow the device however long the operation runs, such
	 * as dispenses and float downs.
	 */
	private static final int ASYNC_TIMEOUT_INFINITY = Integer.MAX_VALUE;
	/**
	 * Limit for waits that expect a state change soon: open, the recycler enable changes, and
	 * flash download while INITIALIZING.
	 */
	private static final int ASYNC_TIMEOUT_DEFAULT = 5000;
	/**
	 * openAsync and flashDownloadAsync switch to this longer limit when the device last reported
	 * POWERING_UP.
	 */
	private static final int ASYNC_TIMEOUT_POWERING_UP = 30000;
	/**
	 * flashDownloadAsync uses this limit after seeing DISCONNECTED, for example while the device
	 * restarts after a download.
	 */
	private static final int ASYNC_TIMEOUT_DISCONNECTED = 20000;

	// Threads
    /**
     * A single thread, so completion callbacks never overlap, keep their submission order and
     * never run on the worker thread itself. It is a daemon thread, so it keeps no process
     * running. It is never shut down, as a closed Recycler may still deliver completions and be
     * opened again.
     */
	private final ExecutorService _executor = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		return thread;
	});
	/**
	 * Serial port controller created by open. close shuts it down, and open replaces it on the
	 * next call.
	 */
	private EbdsSerialController _controller;
	/**
	 * Sends synchronous messages and runs the background poll; replies to its polls arrive in
	 * messageReceived. It is null until the first open, and several commands reach it without a
	 * null check.
	 */
	private EbdsMessenger _messenger;

	// Events
	private final OutboundEventController<IRecyclerEventListener> _eventController;
	/**
	 * Guards listener registration and the queuing of async completion runnables, so adding or
	 * removing a listener does not overlap with a completion being queued.
	 */
	private final Object _lock_Listener = new Object();

	/**
	 * Holds the listeners that also implement the asynchronous interface. Completion runnables
	 * iterate it on the executor thread.
	 */
	private final List<IRecyclerAsynchronousEventListener> _lstAsyncListeners = new ArrayList<IRecyclerAsynchronousEventListener>();
    /**
     * Async workers hold this lock while waiting on _cond_Async for a device state change and
     * while reading _deviceState after each wake-up.
     */
	private final Lock _lock_Async = new ReentrantLock();
	private final Condition _cond_Async = _lock_Async.newCondition();
    /**
     * Read by async workers only after waking from _cond_Async. The worker clears it right before
     * every wait, so only a request raised during the current wait leads to cancelNoteMovement.
     */
	private volatile boolean _bAsyncCancellationRequested = false;
	/**
	 * True while THR_DownloadFile is sending packets. flashDownload refuses a second download in
	 * the DOWNLOADING state while it is set.
	 */
	private volatile boolean _bDownloadInProgress = false;
	/**
	 * Set by close and checked before each packet. flashDownload clears it just before it starts a
	 * new download thread.
	 */
	private volatile boolean _bStopDownloadThread = false;
	/**
	 * Recycler note table from fetchRecyclerNoteTable. It is null while a fetch runs, after a
	 * failed fetch and after a disconnect, so readers must allow for null.
	 */
	private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
	/**
	 * Copies of the cached tables, capabilities and current document, taken when the state becomes
	 * DISCONNECTED. loadShadowConfigurationIfApplicable either restores them or drops them.
	 */
	private List<RecyclerNoteTableEntry> _lstSCRNoteTable_Shadow;
	/**
	 * Banknote table from fetchBanknoteTable. Its entries carry the enabled and recycling flags
	 * that setBanknoteEnables and the recycler table fetch update in place.
	 */
	private List<Banknote> _lstBanknoteTable;
	private List<Banknote> _lstBanknoteTable_Shadow;
	/**
	 * Null until fetchDeviceCapabilities succeeds. isInitializationComplete requires it, and a
	 * disconnect clears it again.
	 */
	private DeviceCapabilities _deviceCapabilities;
	private DeviceCapabilities _deviceCapabilities_Shadow;
	/**
	 * Time of the last change to DISCONNECTED. It is compared with _dtPowerUpTimestamp to decide
	 * whether the shadow copy is still valid.
	 */
	private long _dtDisconnectTimestamp = Long.MIN_VALUE;
    // Starts at the minimum value until a power up has been seen
	private long _dtPowerUpTimestamp = Long.MIN_VALUE;
	private IDocument _docInTransaction_Shadow;
	private DocumentRoute _docInTransactionRoute_Shadow;
	/**
	 * True while a note is moving, as set by setDeviceState for the new state.
	 */
	private boolean _bDocumentInFlight;
	/**
	 * The document of the last stacked or dispensed event. While it is set, a power-up reply that
	 * repeats the same status raises no second event. processReply clears it on any reply that is
	 * not a power-up reply, and on any escrowed reply.
	 */
	private IDocument _docEventNotAcked;
	/**
	 * Last known jam location. It is kept while jammed and reset to NO_JAM by the first DEVICE or
	 * EXTENDED reply without the jam bit, and getDisabledReason reports it.
	 */
	private JammedReason _eJammedReason;
	/**
	 * processReply gives the first two non-NAK replies after initSystemState only minimal
	 * handling, and this counts them.
	 */
	private int _iPollCount;
	/**
	 * Set while an initialization step runs inside processReply. A reply processed from within
	 * that step, for example by setBanknoteEnables, then does not start another step.
	 */
	private boolean _bInitializationLock;
	/**
	 * Pending initialization steps. Each one is cleared once its step succeeds, and
	 * isInitializationComplete needs all of them cleared.
	 */
	private boolean _bNeedToEnableNoteRetrievedFeature;
	private boolean _bNeedToFetchSCRNoteTable;
	private boolean _bNeedToFetchBanknoteTable;
	private boolean _bNeedToSetBanknoteEnables;
	/**
	 * Set when setBanknoteEnables succeeds with an empty array. processReply_DeviceState then
	 * reads an otherwise idle reply as host disabled.
	 */
	private boolean _bAreAllBanknotesDisabled;
    /**
     * Set when an escrow summary arrived while the recycler note table was outdated. When set, the
     * internal recycler counts are left as the device reports them, but the events are still
     * raised.
     */
	private boolean _bSkipInternalCountAdjustmentForEscrowSummary;
	/**
	 * Same as the escrow flag, for the missing notes report: while set, the missing counts are not
	 * subtracted from the recycler table.
	 */
	private boolean _bSkipInternalCountAdjustmentForMissingSummary;
	/**
	 * True when the banknote table holds more than one ISO code. It is passed into escrow session
	 * summary events.
	 */
	private boolean _bIsMultiVariantCurrencyInstalled;
	/**
	 * True when the recycling-enabled entries of the recycler note table span more than one ISO
	 * code. Dispense by value is then refused, and canDispenseValue returns false.
	 */
	private boolean _bAreMultipleCurrenciesBeingRecycled;
    /**
     * Jammed replies left before the next jam location query. It is reset to
     * INT_JAM_LOCATION_QUERY_INTERVAL after each query and whenever a reply reports no jam.
     */
	private int _iJamLocationTestInterval = INT_JAM_LOCATION_QUERY_INTERVAL;
	/**
	 * Failed initialization steps since initSystemState, compared with
	 * INT_MAX_NUMBER_INITIALIZATION_RETRIES on each fully processed reply.
	 */
	private int _iInitializationAttemptFailedCount;
	/**
	 * Counts down from INT_MAX_NUMBER_DISABLED_AFTER_POWERUP_POLLS after a power-up reply;
	 * processReply_DeviceState reads and updates it.
	 */
	private int _iSuppressDisabledPollsAfterPowerUpCounter;
    // Holds back initialization until the device no longer reports disabled
	private boolean _bWaitForDisabledToClearBeforeResumingInit;
	/**
	 * Copied from the device capabilities. When set, a stacked reply with no listed recycler
	 * direction is reported as a move from escrow storage to inventory, without a document.
	 */
	private boolean _bIsMultiEscrow;

	/**
	 * Progress of a dispense by value. active keeps the operation going between replies, and lock
	 * stops a nested call while a step is being sent. billWasBroken makes later BEST_FLOAT steps
	 * use best change, and amountRemaining falls by the value of each step sent.
	 */
	private class STRUCT_DispenseByValueDetails {
		public boolean active = false;
		public boolean lock = false;
		public boolean billWasBroken = false;
		public double amountRemaining = 0;
		public PayoutAlgorithm algorithm = PayoutAlgorithm.BEST_CHANGE;
	}
    //State shared between float down all executions
	private class STRUCT_FloatDownAllDetails {
		public boolean active = false;
		public boolean lock = false;
	}
	/**
	 * operation is the command sent for unknown documents, FLOAT_BILLS or DISPENSE_BILLS. The
	 * public methods set it before each run, and later steps reuse it.
	 */
	private class STRUCT_ProcessUnknownDocumentsDetails {
		public boolean active = false;
		public boolean lock = false;
		public EbdsType7Command operation;

		public STRUCT_ProcessUnknownDocumentsDetails() {
			operation = EbdsType7Command.FLOAT_BILLS;
		}
	}
    /**
     * Each of these operation details carries an active flag. The device-state pass advances the
     * operation only when that flag is set, and cancelNoteMovement clears all three after a
     * successful cancel.
     */
	private final STRUCT_DispenseByValueDetails _stDispenseByValueDetails = new STRUCT_DispenseByValueDetails();
	private final STRUCT_FloatDownAllDetails _stFloatDownAllDetails = new STRUCT_FloatDownAllDetails();
	private final STRUCT_ProcessUnknownDocumentsDetails _stProcessUnknownDocumentsDetails = new STRUCT_ProcessUnknownDocumentsDetails();
	private boolean _bCanRaiseEscrowEvent;
    /**
     * Document currently being operated on in the current transaction
     */
	private IDocument _docInTransaction;
	/**
	 * How the current document is travelling. It is passed with its status events and reset to
	 * NO_ROUTE whenever the document is dropped.
	 */
	private DocumentRoute _docInTransactionRoute;
	/**
	 * Counted by processReply; see MAX_NULL_RESPONSES.
	 */
	private int _iConsecutiveNullResponses = 0;

	// PUBLIC PROPERTIES FROM INTERFACE
	private CassetteStatus _cassetteStatus;
	private String _commPort = "";
	/**
	 * Written only through setDeviceState, which raises the change event and wakes a waiting async
	 * worker.
	 */
	private DeviceState _deviceState;
	private boolean _bIsBarcodeAcceptanceEnabled;
	private boolean _bIsOpen = false;
	/**
	 * Set by an async method on the calling thread before it starts its worker thread, and cleared
	 * by that worker once its completion callback is queued. It is volatile, so isBusy() sees the
	 * clear without locking.
	 */
	private volatile boolean _bIsBusy = false;
	/**
	 * Set by open. buildStandardHostDataBytes ORs its byte into each poll, so it must be set
	 * before any standard poll is built.
	 */
	private PowerUpPolicy _powerUpPolicy;

	private TransportStatus _transportStatus;

	// THREADS
	private Thread _threadFlashDownloadAsync;

    /**
     * Sends the parsed download file packet by packet on its own thread. It first asks the device
     * for the fast baud rate and falls back to the legacy parser when the device refuses or does
     * not reply. When the loop ends, by finishing or by giving up, it restores the standard
     * protocol and polling.
     */
    private class THR_DownloadFile extends Thread
    {
        private final String _strFilepath;

        public THR_DownloadFile(String filePath)
        {
            _strFilepath = filePath;
        }

        @Override
        public void run()
        {
            // Packet to send next. A NAK reply moves it to one past the device's last successful
            // packet.
            int iCurrentPacket = 0;
            boolean bIsFirstPacket = true;
            // Counts NAKs, null replies and ACKs for the wrong packet in a row. The fifth ends the
            // download as FAILED, and a correctly acknowledged packet resets the count.
            int iConsecutiveErrorCount = 0;
            EbdsMessage msgHost;
            EbdsMessage msgReply;

            try
            {
                long dtStart = Calendar.getInstance().getTimeInMillis();
                Logger.log(String.format("Starting Flash Download at %s", Util.stringifyTime(dtStart)));

                // Set here on the download thread, so flashDownload's check sees only downloads
                // whose thread is running.
                _bDownloadInProgress = true;
                boolean bUseFastDownload;
                // Parser for fast download. It is replaced by a legacy parser when the fast baud
                // request is refused or gets no reply.
                DownloadFileParser dlFileParser = new DownloadFileParser(_strFilepath, true);

                //Check to see if our Fast Download will be successful
                msgHost = EbdsMessage.buildHostMessage(EbdsMessageType.DOWNLOAD, new byte[]{DownloadBaudRate.BAUD_115200.getByteValue()});
                // A null reply here does not end the download. It only makes the thread use the
                // legacy parser, starting from packet zero.
                msgReply = _messenger.sendSyncMessage(msgHost);

                if (msgReply != null)
                {
                    if (msgReply.isNak())
                    {
                        bUseFastDownload = false;
                        // The NAK already carries the device's resume point, so legacy sending
                        // starts from the packet after it instead of from zero.
                        iCurrentPacket = msgReply.getLastSuccessfulDownloadPacket() + 1;
                        Logger.log("Flash Download - Set Baud NAK");

                    }
                    else
                    {
                        bUseFastDownload = true;
                        Logger.log("Flash Download - Set Baud ACK");

                        // The channel is switched only after the device accepted the baud request.
                        // If the channel refuses, the thread stops before sending any packet.
                        if (_messenger.getCommunicationChannel().setProtocolLevel(ProtocolLevel.FAST_DOWNLOAD_SERIAL) == false)
                        {
                            _bDownloadInProgress = false;
                            OperationNotAllowedException opEx = new OperationNotAllowedException("Unable to set underlying communication channel to support fast download algorithm.");
                            Logger.log(opEx);
                            throw opEx;
                        }
                    }
                }
                else
                {
                    Logger.log("Flash Download - Set Baud NULL Response");
                    bUseFastDownload = false;
                }

                if (false == bUseFastDownload)
                {
                    //Initialize parser to use legacy download
                    dlFileParser = new DownloadFileParser(_strFilepath, false);
                }

                do
                {
                    // Checked before each packet, so close ends the download after at most the
                    // packet in flight. Interrupting the async thread ends a waiting
                    // flashDownloadAsync worker with an InterruptedException, which it reports in
                    // its completion event.
                    if (_bStopDownloadThread)
                    {
                        Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "Cancelling Download Thread");
                        _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(Recycler.this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                        if (_threadFlashDownloadAsync != null)
                            _threadFlashDownloadAsync.interrupt();
                        break;
                    }

                    // The parser supplies the payload for the given packet number. The same number
                    // is sent again after a NAK or a mismatched ACK.
                    msgHost = EbdsMessage.buildHostMessage(EbdsMessageType.DOWNLOAD, dlFileParser.getData(iCurrentPacket));
                    msgReply = _messenger.sendSyncMessage(msgHost);

                    if (msgReply != null)
                    {
                        if (msgReply.isNak())
                        {
                            Logger.log(String.format("Download Packet %d was Nak'd. Last successful packet was %d", iCurrentPacket, msgReply.getLastSuccessfulDownloadPacket()));
                            //Resume from the packet after the last successful one
                            iCurrentPacket = msgReply.getLastSuccessfulDownloadPacket() + 1;

                            if (++iConsecutiveErrorCount == 5)
                            {
                                Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "5 Consecutive NAKs");
                                _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(Recycler.this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                                if (_threadFlashDownloadAsync != null)
                                    _threadFlashDownloadAsync.interrupt();
                                break;
                            }
                        }
                        else
                        {
                            //Last successful packet should be the same as our current packet since we got a success message
                            if (msgReply.getLastSuccessfulDownloadPacket() != iCurrentPacket)
                            {
                                // An ACK that names another packet leads to a pause and a resend
                                // of the current packet, and it counts as an error.
                                Logger.log(String.format("Possible Comm mixup - Perhaps a redundant message was left in queue. Download Packet %d was ACK'd with last successful packet of %d",
                                        iCurrentPacket, msgReply.getLastSuccessfulDownloadPacket()));

                                Thread.sleep(500); //Allow a graceful recovery

                                if (++iConsecutiveErrorCount == 5)
                                {
                                    Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "5 Consecutive Mixups");
                                    _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(Recycler.this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                                    if (_threadFlashDownloadAsync != null)
                                        _threadFlashDownloadAsync.interrupt();
                                    break;
                                }
                            }
                            else
                            {
                                // The packet number advances only when the ACK names the packet
                                // just sent.
                                ++iCurrentPacket;
                                iConsecutiveErrorCount = 0;

                                // With a final packet number of 100, events follow packets 1, 25,
                                // 50, 75 and 100, and only the last is marked SUCCESSFUL.
                                if (iCurrentPacket % INT_FLASH_DOWNLOAD_UPDATE_RATE == 0 || iCurrentPacket == dlFileParser.getFinalPacketNumber() || bIsFirstPacket)
                                {
                                    bIsFirstPacket = false;
                                    Logger.log("DownloadProgressReported", _eventController.getListenerCount());
                                    _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(Recycler.this, (iCurrentPacket == dlFileParser.getFinalPacketNumber()) ? DownloadStatus.SUCCESSFUL : DownloadStatus.IN_PROGRESS, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                                }
                            }
                        }
                    }
                    else
                    {
                        if (++iConsecutiveErrorCount == 5)
                        {
                            Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "5 Consecutive Nulls");
                            _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(Recycler.this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                            if (_threadFlashDownloadAsync != null)
                                _threadFlashDownloadAsync.interrupt();
                            break;
                        }
                    }
                }
                while (iCurrentPacket < dlFileParser.getFinalPacketNumber());

                // Reached both on completion and after a break for failure or cancel, so protocol
                // and polling are restored either way. An exception thrown earlier skips these
                // steps.
                Logger.log(String.format("Completed Flash Download after %s", Util.stringifyTime(Calendar.getInstance().getTimeInMillis() - dtStart)));

                _messenger.getCommunicationChannel().setProtocolLevel(ProtocolLevel.STANDARD);
                _messenger.setPolling(true);
                _bDownloadInProgress = false;
            }
            catch (InvalidMessageException | NoSuchFieldException | InterruptedException | OperationNotAllowedException ex)
            {
                // run cannot throw checked exceptions, so failures end here with a log entry. No
                // progress event is raised for them.
                Logger.log("Exception during flashDownload", ex);
            }
        }
    }

	/**
	 * The event controller is built before initSystemState, because the state change to
	 * DISCONNECTED raises an event. _messenger is still null, so no poll is built yet.
	 */
	public Recycler() {
		super();
		_eventController = new OutboundEventController<>(IRecyclerEventListener.class);
		initSystemState();
	}

	/**
	 * Initializes the logger at the given path before resetting state, so the reset is logged
	 * there.
	 */
	public Recycler(String rootDebugLogPath) {
		super();
		_eventController = new OutboundEventController<>(IRecyclerEventListener.class);
		Logger.initializeLogger(rootDebugLogPath);
		initSystemState();
	}

	/**
	 * Returns every cached flag to its starting value so processReply runs initialization again:
	 * all pending steps are set, the counts are cleared and the state becomes DISCONNECTED. The
	 * constructors, open, and processReply after too many null replies call it. In the last case a
	 * messenger exists, and the standard poll is rebuilt with acceptance off.
	 */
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
		// Going to DISCONNECTED saves the current tables and transaction into the shadow fields
		// before they are cleared.
		setDeviceState(DeviceState.DISCONNECTED);
		_cassetteStatus = CassetteStatus.PRESENT;

		_transportStatus = TransportStatus.CLOSED;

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
		return Util.API_VERSION;
	}

	@Override
	public CassetteStatus getCassetteStatus() {
		return _cassetteStatus;
	}

	/**
	 * Raises cassetteStatusChanged only when the status really changes, so the call made for every
	 * reply stays quiet while the status holds.
	 */
	private void setCassetteStatus(CassetteStatus value) {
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

	/**
	 * Every state change goes through here. It resets the current document and the in-flight flag
	 * for the new state, saves the shadow on disconnect, raises deviceStateChanged and wakes one
	 * async waiter. Setting the state it already has does nothing, so no waiter is woken.
	 */
	private void setDeviceState(DeviceState value) {
		if (_deviceState != value) {
			_deviceState = value;
			switch (_deviceState) {
				// Entering any of these states drops the current document. The first group has no
				// note moving and the second group has one.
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

				// These states keep the current document and only clear the in-flight flag.
				// ESCROWED is not listed, so entering it changes neither.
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
				// signal wakes a single waiter, and _bIsBusy allows only one async worker at a
				// time. The lock is re-entrant, so a worker that changes the state on its own
				// thread while holding the lock, as cancelNoteMovement does, does not block here.
				_cond_Async.signal();
			} finally {
				_lock_Async.unlock();
			}
		}
	}

	/**
	 * Derives the reason from cached status in a fixed order: transport open, cassette removed,
	 * cassette full, a known jam location, and INITIALIZING when none applies. For example, a
	 * removed cassette with the transport also open reports TRANSPORT_OPENED.
	 */
	@Override
	public DisabledReason getDisabledReason() {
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

				// Any other jam value, including JAMMED_UNKNOWN_LOCATION itself, maps to the
				// unknown location.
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
			// standard poll is not rebuilt here. Otherwise it keeps the current poll's acceptance.
			if (_messenger != null && _deviceState != DeviceState.HOST_DISABLED) {
				try {
					_messenger.setStandardPoll(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL,
							buildStandardHostDataBytes(_messenger.getStandardPoll().getHostData()[0] != 0), (byte) 0));
				} catch (InvalidMessageException | NoSuchFieldException ex) {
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
		if (_transportStatus != value) {
			_transportStatus = value;
			Logger.log("TransportStatusChanged", _eventController.getListenerCount(), //$NON-NLS-1$
					String.format("Transport Status = %s", _transportStatus)); //$NON-NLS-1$
			_eventController.raiseEvent("transportStatusChanged", new TransportStatusEvent(this, _transportStatus)); //$NON-NLS-1$
		}
	}

	/**
	 * Sends the cancel command with the current poll's host data and runs its reply through
	 * processReply, so the state change it causes wakes async waiters. The three multi-step
	 * operations are stopped only after a reply arrives, so their next idle reading sends no
	 * further step.
	 */
	@Override
	public void cancelNoteMovement()
			throws OperationNotAllowedException, InvalidMessageException {
		EbdsMessage msgHost;
		EbdsMessage msgReply;

		try {
			// Allowed while notes move and also in idle states. There the call still stops any
			// pending multi-step operation once the device replies.
			switch (_deviceState) {
				case DISPENSING:
				case FLOATING_DOWN:
				case IDLE:
				case HOST_DISABLED:
				case RETURNING:
					msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.CANCEL_DISPENSE_OR_FLOAT,
							_messenger.getStandardPoll().getHostData());
					msgReply = _messenger.sendSyncMessage(msgHost);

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
				break;

				default:
					OperationNotAllowedException ex = new OperationNotAllowedException(
							"CancelNoteMovement", _deviceState); //$NON-NLS-1$
					Logger.log(ex);
					throw ex;
			}
		} catch (NoSuchFieldException ex) {
			// A NoSuchFieldException is only logged, and the method returns without an error.
			Logger.log("Exception during cancelNoteMovement", ex); //$NON-NLS-1$
		}
	}

	/**
	 * Checks the amount greedily. It walks the recycler note table from its last entry to its
	 * first, takes as many notes of each as fit and are in stock, and returns true as soon as the
	 * remainder reaches exactly zero. Example: values 1, 5 and 10 with counts 3, 1 and 2 and an
	 * amount of 17 take one 10, one 5 and two 1s, and succeed. An amount of 4 with one 5 and three
	 * 1s fails.
	 */
	@Override
	public boolean canDispenseValue(double value) throws OperationNotAllowedException {
		double dblValueTmp;

		switch (_deviceState) {
			case IDLE:
			case HOST_DISABLED:
				dblValueTmp = value;

				// With more than one recycled currency, every value is refused.
				if (_bAreMultipleCurrenciesBeingRecycled) {
					return false;
				}
				if (dblValueTmp < 0) {
					return false;
				}

				// A null table, as after a disconnect, answers false.
				if (_lstSCRNoteTable != null) {
					for (int i = _lstSCRNoteTable.size() - 1; i >= 0; i--) {
						RecyclerNoteTableEntry entryTmp = _lstSCRNoteTable.get(i);
						int iCountTmp = entryTmp.getCount();

						while (iCountTmp > 0 && dblValueTmp >= entryTmp.getValue()) {
							dblValueTmp -= entryTmp.getValue();
							iCountTmp--;
						}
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

	/**
	 * Only raises the flag and wakes the waiting worker, and the worker itself sends the cancel. A
	 * request made while no worker is waiting is cleared by the next worker before it waits, so it
	 * has no effect.
	 */
	@Override
	public void cancelAsync() {
		_lock_Async.lock();
		try {
			_bAsyncCancellationRequested = true;
			Logger.log("@@@ Signal Cancel"); //$NON-NLS-1$
			_cond_Async.signal();
		} finally {
			_lock_Async.unlock();
		}
	}

	/**
	 * The immediate reply must carry exactly one data byte of 0x01. 0x00 is reported as a NAK and
	 * anything else as an unexpected response. A later reply with 0x10 or 0x11 raises
	 * clearAuditCompleted from processReply_MiscResponses.
	 */
	@Override
	public void clearPerformanceAudit() throws OperationNotAllowedException,
			NegativeAcknowledgementException, InvalidMessageException {
		switch (_deviceState) {
			case IDLE:
			case HOST_DISABLED:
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
					// The reply goes through processReply before its data byte is checked, so the
					// device state is updated even when the request is refused.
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
				OperationNotAllowedException ex = new OperationNotAllowedException(
						"ClearPerformanceAudit", _deviceState); //$NON-NLS-1$
				Logger.log(ex);
				throw ex;
		}
	}

	/**
	 * Passes an empty index array, which setRecyclerNoteTableEnables sends as two zero enable
	 * bytes.
	 */
	@Override
	public void clearRecyclerNoteTableEnables()
			throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException, Exception {
		switch (_deviceState) {
			case IDLE:
			case HOST_DISABLED:
				setRecyclerNoteTableEnables(new int[0]);
			break;

			default:
				OperationNotAllowedException ex = new OperationNotAllowedException(
						"ClearRecyclerNoteTableEnables", _deviceState); //$NON-NLS-1$
				Logger.log(ex);
				throw ex;
		}
	}

	/**
	 * Like setRecyclerNoteTableEnablesAsync, this wait treats INITIALIZING as progress. A
	 * successful enables change marks the recycler table for refetch, so the device-state pass
	 * reports INITIALIZING until the table is back. The wait ends on IDLE or HOST_DISABLED and
	 * gives up after ASYNC_TIMEOUT_DEFAULT with no state change. There is no cancel path.
	 */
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
						
						// An exception from the synchronous call, including a NAK, skips the wait
						// and is reported in the completion event.
						setRecyclerNoteTableEnables(new int[] {});
						while (!bComplete) {
							_lock_Async.lock();
							try {
								_bAsyncCancellationRequested = false;
								if (!_cond_Async.await(ASYNC_TIMEOUT_DEFAULT, TimeUnit.MILLISECONDS))
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								switch (_deviceState) {
								case IDLE:
								case HOST_DISABLED:
									bComplete = true;
									break;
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
					// The flag passed elsewhere as bWasCancelled is always false here, since this
					// operation cannot be cancelled.
					final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, false, exReturn);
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

	/**
	 * Stops any download loop at its next packet, closes the messenger and the controller, and
	 * records DISCONNECTED, which saves the shadow copy. processReply calls it after too many
	 * failed initialization steps and open calls it on failure, so it checks each of the two for
	 * null first.
	 */
	@Override
	public void close() {
		Logger.log("Closing the SCR object");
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

	/**
	 * Stops background polling and sends its own polls with acceptance off, within TIMEOUT_DISABLE
	 * ms, until the device reports idle, disabled or a report ready. An escrowed document seen on
	 * the way is returned, and the method then polls until idle, raising REJECTED or RETRIEVED
	 * events. External callers get the disabled poll made standard and polling resumed. Internal
	 * callers get polling left off and resume it themselves.
	 */
	private void disableAcceptance(boolean isInternalRequest) throws OperationNotAllowedException {
		EbdsMessage msgReply;
		boolean bReturnIssued = false;
		Exception exFailure = null;

		if (_messenger == null) {
			OperationNotAllowedException ex = new OperationNotAllowedException("DisableAcceptance", _deviceState);
			Logger.log(ex);
			throw ex;
		}

		// Polling stops first, so the replies read here answer this method's own polls.
		_messenger.setPolling(false);

		long lStartTime = System.currentTimeMillis();
		try {
			do {
				// Running out of time only logs and leaves the loop; no exception is thrown for
				// it.
				if ((System.currentTimeMillis() - lStartTime) > TIMEOUT_DISABLE) {
					Exception ex = new Exception(String.format("Unable to disable the device in the specified amount of time. Device state = %s", _deviceState));
					Logger.log(ex);
					break;
				}

				EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, buildStandardHostDataBytes(false), (byte) 0);
				msgReply = _messenger.sendSyncMessage(msgHost);

				// An ESCROWED state here ends the first loop at once, so no return is issued and
				// the second loop is skipped.
				if (DeviceState.ESCROWED == _deviceState)
					break;

				// An ESCROW_STAGING state ends the loop after the reply has been processed in
				// full.
				if (DeviceState.ESCROW_STAGING == _deviceState) {
					processReply(msgHost, msgReply);
					break;
				}

				// A poll that gets no reply is sent again, until the budget runs out.
				if ((msgReply != null) && !msgReply.isEscrowed())
					processReply_DocumentStatus(msgReply);

				// The escrowed document is returned only once. Bit 0x40 of host data byte 1 is the
				// same bit returnDocument sets.
				if (!bReturnIssued && (msgReply != null) && msgReply.isEscrowed()) {
					_docInTransaction = null;
					_docInTransactionRoute = DocumentRoute.NO_ROUTE;
					IDocument docTmp = buildDocumentObject(msgReply);
					Logger.log(String.format("Escrowed event detected while attempting to disable acceptance. Auto-returning the document: '%s'", docTmp != null ? docTmp.toString() : "NULL"));
					bReturnIssued = true;
					byte[] arrHostDataBytes = buildStandardHostDataBytes(false);
					arrHostDataBytes[1] |= (byte) 0x40;

					msgReply = _messenger.sendSyncMessage(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0));
				}

				Thread.sleep(50);
			}
			while ((msgReply == null) || ((!msgReply.isIdle()) && (!bReturnIssued) && (!msgReply.isDisabled()) && (!msgReply.isEscrowSessionReportReady()) && (!msgReply.isMissingNotesReportReady())));

			// After a return, polling goes on until an idle reply. Rejected and retrieved replies
			// on the way raise their events with _docInTransaction, which was cleared when the
			// return was issued unless loadShadowConfigurationIfApplicable restores one.
			if (bReturnIssued) {
				do {
					if ((System.currentTimeMillis() - lStartTime) > TIMEOUT_DISABLE) {
						Exception ex = new Exception(String.format("Unable to disable the device in the specified amount of time. Device state = %s", _deviceState));
						Logger.log(ex);
						break;
					}
					byte[] arrHostDataBytes = buildStandardHostDataBytes(false);
					msgReply = _messenger.sendSyncMessage(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0));

					if ((msgReply != null) && msgReply.isReturned()) {
						loadShadowConfigurationIfApplicable();
						Logger.log("DocumentStatusReported", _eventController.getListenerCount(), String.format("Document Status = %s; %s", DocumentEvent.REJECTED, _docInTransaction != null ? _docInTransaction.toString() : "NULL"));
						_eventController.raiseEvent("documentStatusReported", new DocumentStatusEvent(this, DocumentEvent.REJECTED, _docInTransaction, _docInTransactionRoute));
					}

					if ((msgReply != null) && msgReply.isRetrieved()) {
						loadShadowConfigurationIfApplicable();
						Logger.log("DocumentStatusReported", _eventController.getListenerCount(), String.format("Document Status = %s; %s", DocumentEvent.RETRIEVED, _docInTransaction != null ? _docInTransaction.toString() : "NULL"));
						_eventController.raiseEvent("documentStatusReported", new DocumentStatusEvent(this, DocumentEvent.RETRIEVED, _docInTransaction, _docInTransactionRoute));
					}
				}
				while ((msgReply == null) || !msgReply.isIdle());
			}

			// Only external callers make the disabled poll the standard one. Internal callers
			// decide for themselves when polling resumes.
			if (!isInternalRequest) {
				byte[] arrHostDataBytes = buildStandardHostDataBytes(false);
				_messenger.setStandardPoll(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0));
				_messenger.setPolling(true);
			}
		}
		catch (InvalidMessageException | NoSuchFieldException | InterruptedException ex) {
			Logger.log("Exception during disableAcceptance", ex);
			exFailure = ex;
		}
		catch (Exception ex) {
			Logger.log("Exception during disableAcceptance", ex);
			exFailure = ex;
		}

		// An external caller whose request failed gets polling resumed and is told of the error.
		if ((exFailure != null) && !isInternalRequest) {
			_messenger.setPolling(true);
			OperationNotAllowedException ex = new OperationNotAllowedException("Exception during disableAcceptance", exFailure);
			Logger.log(ex);
			throw ex;
		}
	}

	/**
	 * Public entry point, which is never an internal request, so it is refused while DISPENSING.
	 */
	@Override
	public void dispenseByCount(int index, int count) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException {
		dispenseByCount(index, count, false);
	}

	/**
	 * Checks the index and count against the cached recycler note table, then sends the dispense
	 * command. Internal calls from dispenseByValue_Execution may run while DISPENSING: that case
	 * falls through to the idle checks.
	 */
	private void dispenseByCount(int index, int count, boolean isInternalRequest) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException {
		try {
			switch (_deviceState) {
			case DISPENSING:
				if (!isInternalRequest) {
					OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByCount", _deviceState);
					Logger.log(ex);
					throw ex;
				}
			case IDLE:
			case HOST_DISABLED:
				RecyclerNoteTableEntry noteTableEntry = null;
				// The note table is searched by each entry's index field, not by position. A null
				// table makes this loop throw.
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

				// Zero and negative counts are reported as insufficient funds, with the requested
				// and available values taken from this entry.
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

				// Index and count follow the standard poll's host data as single bytes.
				EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.DISPENSE_BILLS, _messenger.getStandardPoll().getHostData(), new byte[] { (byte) index, (byte) count });
				EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
				if (msgReply != null) {
					if (msgReply.isNak()) {
						NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(String.format("'%s' was negatively acknowledged while in device state '%s'", "DispenseByCount", _deviceState), "DispenseByCount");
						Logger.log(nakEx);
						throw nakEx;
					}

					// For a dispense-by-value step the details lock is set at this point, so the
					// nested device-state pass does not send another step.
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
			// As in the other commands, a NoSuchFieldException only logs and the call returns
			// normally.
			Logger.log("Exception during dispenseByCount", ex);
		}
	}

	/**
	 * Checks state, busy flag, index and count on the calling thread, so those errors are thrown
	 * directly; only the send and the wait run on the worker. The wait ends on IDLE or
	 * HOST_DISABLED and continues through DISPENSING, and any other state ends it with
	 * AsynchronousRequestInterruptedException. After a cancel the worker keeps waiting for an idle
	 * state, with the cancelled flag set for the event.
	 */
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

			RecyclerNoteTableEntry noteTableEntry = null;
			// Repeats dispenseByCount's checks here so their errors reach the caller.
			// dispenseByCount checks again on the worker.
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

			// Set on this thread before the worker starts, so a second async call made right after
			// this one returns finds it set.
			_bIsBusy = true;
			Thread t = new Thread(new Runnable() {

				@Override
				public void run() {
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try {
						boolean bComplete = false;
						dispenseByCount(index, count);
						while (!bComplete) {
							_lock_Async.lock();
							try {
								_bAsyncCancellationRequested = false;
								Logger.log("@@@ await");
								// ASYNC_TIMEOUT_INFINITY ms is about 24.8 days, so in practice this
								// wait has no limit.
								if (!_cond_Async.await(ASYNC_TIMEOUT_INFINITY, TimeUnit.MILLISECONDS))
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								// The flag is read only after a wake-up, while this worker holds
								// the lock. cancelNoteMovement runs with the lock held, and its
								// own state change re-enters the lock on this thread.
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
					final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, bWasCancelled, exReturn);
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
		dispenseByValue(value, PayoutAlgorithm.BEST_CHANGE);
	}

	/**
	 * Checks the request and stores it in _stDispenseByValueDetails, then sends the first dispense
	 * step. Later steps are sent from processReply_DeviceState each time the device reads idle,
	 * until amountRemaining reaches zero. The call therefore returns after the first step, not
	 * after the whole amount.
	 */
	@Override
	public void dispenseByValue(double value, PayoutAlgorithm payoutAlgorithm) throws OperationNotAllowedException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException {
		double dblAvailableValue;
		switch (_deviceState) {
		case IDLE:
		case HOST_DISABLED:
			if (_bAreMultipleCurrenciesBeingRecycled) {
				OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByValue", _deviceState);
				Logger.log(ex);
				throw ex;
			}
			// The available total is summed only to fill in the exception.
			if (value <= 0.0) {
				dblAvailableValue = 0.0;
				for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
					dblAvailableValue += entry.getCount() * entry.getValue();
				InsufficientFundsException fundsEx = new InsufficientFundsException(String.format("Cannot dispense %s.", value == 0.0 ? "a value of '0'" : "a negative value"), value, dblAvailableValue);
				Logger.log(fundsEx);
				throw fundsEx;
			}
			if (!canDispenseValue(value)) {
				dblAvailableValue = 0.0;
				for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
					dblAvailableValue += entry.getCount() * entry.getValue();
				InsufficientFundsException fundsEx = new InsufficientFundsException(value, dblAvailableValue);
				Logger.log(fundsEx);
				throw fundsEx;
			}
			// billWasBroken starts false, so a BEST_FLOAT request may break a note once, at its
			// first step.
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

	/**
	 * Initiate a value-based dispense operation, specifying the exact dispense value and the method used to
	 * perform the operation.
	 * This function is an asynchronous operation.
	 * @param value value to dispense (greater than zero)
	 * @param algorithm payout algorithm to use
	 * @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState,
	 * or if multiple currencies are being managed.
	 * @throws InsufficientFundsException Thrown if the value to be dispensed is not greater than zero
	 * or cannot be dispensed from the remaining inventory.
	 */
	@Override
	public void dispenseByValueAsync(final double value, final PayoutAlgorithm algorithm) throws OperationNotAllowedException, InsufficientFundsException
	{
		switch (this._deviceState)
		{
			case IDLE:
			case HOST_DISABLED:
			{
				// Allowed states.
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByValueAsync", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		if (this.isBusy())
		{
			final OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"DispenseByValueAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		if (this._bAreMultipleCurrenciesBeingRecycled)
		{
			final OperationNotAllowedException ex = new OperationNotAllowedException("DispenseByValueAsync", this._deviceState);
			Logger.log(ex);
			throw ex;
		}

		if (value <= 0)
		{
			double dblAvailableValue = 0;

			for (RecyclerNoteTableEntry entry : this._lstSCRNoteTable)
			{
				dblAvailableValue += (entry.getCount() * entry.getValue());
			}

			final InsufficientFundsException fundsEx = new InsufficientFundsException(
					String.format(
							"Cannot dispense %s.",
							(value == 0) ? "a value of '0'" : "a negative value"
							),
					value,
					dblAvailableValue
					);

			Logger.log(fundsEx);
			throw fundsEx;
		}

		if (!this.canDispenseValue(value))
		{
			double dblAvailableValue = 0;

			for (RecyclerNoteTableEntry entry : this._lstSCRNoteTable)
			{
				dblAvailableValue += (entry.getCount() * entry.getValue());
			}

			final InsufficientFundsException fundsEx = new InsufficientFundsException(value, dblAvailableValue);
			Logger.log(fundsEx);
			throw fundsEx;
		}

		this._bIsBusy = true;

		final Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try
					{
						boolean bComplete = false;

						// Because later steps are sent from the device-state pass, DISPENSING
						// keeps being reported until the whole value is out, and only then does an
						// idle state end the wait.
						Recycler.this.dispenseByValue(value, algorithm);

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								Recycler.this._bAsyncCancellationRequested = false;

								if (!Recycler.this._cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								// A cancel leaves the loop at once with the cancelled flag set,
								// without waiting for the device to become idle.
								if (Recycler.this._bAsyncCancellationRequested)
								{
									Recycler.this.cancelNoteMovement();
									bWasCancelled = true;
									break;
								}

								switch (Recycler.this._deviceState)
								{
									case DISPENSING:
									{
										// continue inside the switch returns to the loop test, and
										// the finally block still releases the lock.
										continue;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										bComplete = true;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("DispenseByValueAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, bWasCancelled, exReturn);

					synchronized (Recycler.this._lock_Listener)
					{
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("DispenseByValueCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().dispenseByValueCompleted(event);
									}
								}
							}
						);
					}

					Recycler.this._bIsBusy = false;
				}
			}
		);

		t.start();
	}

	/**
	* This function sends a command to dispense all unknown documents detected in the cassettes.
	* The device must be in the UNKNOWN_DOCUMENTS_DETECTED state.
	* This function is a synchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void dispenseUnknownDocuments() throws OperationNotAllowedException
	{
		if (this._deviceState != DeviceState.UNKNOWN_DOCUMENTS_DETECTED)
		{
			OperationNotAllowedException ex = new OperationNotAllowedException("DispenseUnknownDocuments", this._deviceState);
			Logger.log(ex);
			throw ex;
		}

		// The command is stored in the shared details before the run, so later steps from
		// processReply_DeviceState send the same command.
		this._stProcessUnknownDocumentsDetails.operation = EbdsType7Command.DISPENSE_BILLS;
		this.processUnknownDocuments_Execution(this._stProcessUnknownDocumentsDetails);
	}

	/**
	* This function sends a command to asynchronously dispense all unknown documents detected in the cassettes.
	* The device must be in the UNKNOWN_DOCUMENTS_DETECTED state.
	* This function is an asynchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void dispenseUnknownDocumentsAsync() throws OperationNotAllowedException
	{
		if (this._deviceState != DeviceState.UNKNOWN_DOCUMENTS_DETECTED)
		{
			OperationNotAllowedException ex = new OperationNotAllowedException("DispenseUnknownDocumentsAsync", this._deviceState);
			Logger.log(ex);
			throw ex;
		}

		if (this.isBusy())
		{
			OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"DispenseUnknownDocumentsAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		this._bIsBusy = true;

		final Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try
					{
						boolean bComplete = false;

						// The synchronous method checks UNKNOWN_DOCUMENTS_DETECTED again, on this
						// worker.
						Recycler.this.dispenseUnknownDocuments();

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								Recycler.this._bAsyncCancellationRequested = false;

								if (!Recycler.this._cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								if (Recycler.this._bAsyncCancellationRequested)
								{
									Recycler.this.cancelNoteMovement();
									bWasCancelled = true;
									break;
								}

								switch (Recycler.this._deviceState)
								{
									// The device-state pass reports DISPENSING while another
									// unknown document still has to go, so the wait continues.
									case DISPENSING:
									{
										continue;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										bComplete = true;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("DispenseUnknownDocumentsAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, bWasCancelled, exReturn);

					synchronized (Recycler.this._lock_Listener)
					{
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("DispenseUnknownDocumentsCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().dispenseUnknownDocumentsCompleted(event);
									}
								}
							}
						);
					}

					Recycler.this._bIsBusy = false;
				}
			}
		);

		t.start();
	}

	/**
	* Enables note acceptance by setting the standard poll message to a recycler poll
	* with acceptance enabled.
	*
	* @throws OperationNotAllowedException Thrown if there is no messenger to the device.
	*/
	@Override
	public void enableAcceptance() throws OperationNotAllowedException
	{
		// Only the standard poll changes, and the device sees acceptance turned on with the next
		// background poll. Polling is not started here; if it is stopped, the change waits until
		// polling resumes.
		try
		{
			if (this._messenger == null)
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("EnableAcceptance", this._deviceState);
				Logger.log(ex);
				throw ex;
			}

			// The barcode bit is added only because acceptance is on in this poll.
			this._messenger.setStandardPoll(
					EbdsMessage.buildHostMessage(
					EbdsType7Command.RECYCLER_POLL,
					this.buildStandardHostDataBytes(true),
					(byte) 0x00
				)
			);
		}
		catch (final InvalidMessageException ex)
		{
			Logger.log("Exception during enableAcceptance", ex);
		}
	}

	/**
	* Download a file to the specified device. This is the absolute path and file name of the file to be downloaded.
	* This file must have a file extension of .bin and a length divisible by 32.
	* This can only be performed when the device is in the Idle, HostDisabled or Downloading DeviceState.
	* The file itself is sent on a separate thread.
	* @param filePath The absolute path of the file to download to the device.
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	* @throws FileNotFoundException Thrown if the flash download file does not exist or is a directory.
	* @throws IOException Thrown if the flash download file has a bad format.
	* @throws InvalidMessageException A response from the device returned in an unexpected message type.
	*/
	@Override
	public void flashDownload(final String filePath) throws OperationNotAllowedException,
			FileNotFoundException,
			IOException,
			InvalidMessageException
	{
		try
		{
			final File fi = new File(filePath);

			// Check for correct params
			if (!fi.exists())
			{
				final FileNotFoundException fnfEx = new FileNotFoundException(String.format("File does not exist: '%s'", fi.getCanonicalPath()));
				Logger.log(fnfEx);
				throw fnfEx;
			}

			if (fi.isDirectory())
			{
				final FileNotFoundException fnfEx = new FileNotFoundException(String.format("Provided path is a directory: '%s'", filePath));
				Logger.log(fnfEx);
				throw fnfEx;
			}

			// The extension test ignores case, so '.BIN' passes.
			if (!Util.getExtension(filePath).toLowerCase().equals(".bin"))
			{
				final IOException ioEx = new IOException(
						String.format(
								"Cannot download file. '%s' format is not valid, must be a '.bin'.",
								Util.getExtension(filePath)
								)
						);

				Logger.log(ioEx);
				throw ioEx;
			}

			// A 64-byte file passes and a 70-byte file fails.
			if (fi.length() % 32 != 0)
			{
				final IOException ioEx = new IOException("Cannot download file. File length must be divisible by 32.");
				Logger.log(ioEx);
				throw ioEx;
			}

			switch (this._deviceState)
			{
				// In DOWNLOADING with no download thread running, the device is already in
				// download mode. Polling is only stopped, and the start command below is skipped.
				case DOWNLOADING:
				{
					if (this._bDownloadInProgress)
					{
						final OperationNotAllowedException exDownload = new OperationNotAllowedException(
								"Cannot perform Flash Download. Another download is already in progress",
								"FlashDownload",
								this._deviceState
								);

						Logger.log(exDownload);
						throw exDownload;
					}

					this._messenger.setPolling(false);
					break;
				}

				// From IDLE, an internal disable turns acceptance off and leaves polling stopped
				// for the download.
				case IDLE:
				{
					// Set to Host Disable
					this.disableAcceptance(true);
					break;
				}

				case HOST_DISABLED:
				{
					// Disable Polling
					this._messenger.setPolling(false);
					break;
				}

				default:
				{
					final OperationNotAllowedException ex = new OperationNotAllowedException("FlashDownload", this._deviceState);
					Logger.log(ex);
					throw ex;
				}
			}


			if (this._deviceState != DeviceState.DOWNLOADING)
			{
				// Start download; repeat until the device replies in flash download mode or NAKs
				final byte[] rgbDataBytes = new byte[] { (byte)0x00, (byte)0x00, (byte)0x10 };
				EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsMessageType.DOWNLOAD, rgbDataBytes);
				EbdsMessage msgReply;

				do
				{
					msgReply = this._messenger.sendSyncMessage(msgHost);
					// A null reply ends the attempt here, before the download thread is created,
					// and polling resumes.
					if (msgReply == null)
					{
						this._messenger.setPolling(true);
						final InvalidMessageException invEx = new InvalidMessageException("NULL response to Start Download Command");
						Logger.log(invEx);
						throw invEx;
					}

					// A NAK ends the repeat, but the download thread below is still started.
					if (msgReply.isNak())
					{
						break;
					}

					// Each non-NAK reply goes through processReply, where a DOWNLOAD-type reply
					// sets the DOWNLOADING state.
					this.processReply(msgHost, msgReply);
				}
				while (!msgReply.isFlashDownload());
			}

			// Initiate Download Thread
			this._bStopDownloadThread = false;
			// The thread gets the canonical path. flashDownload returns as soon as the thread
			// starts, without waiting for the packets.
			final Thread t = new THR_DownloadFile(fi.getCanonicalPath());
			t.start();
		}
		catch (final NoSuchFieldException ex)
		{
			Logger.log("Exception during flashDownload", ex);
		}
	}

	/**
	* Download a file to the specified device. This is the absolute path and file name of the file to be downloaded.
	* This file must have a file extension of .bin and a length divisible by 32.
	* This function is an asynchronous operation and can only be performed when the device
	* is in the Idle, HostDisabled or Downloading DeviceState.
	* To determine a successful or unsuccessful update, register for FlashDownloadCompleted and
	* receive the returned AsyncCompletedEvent.
	* @param filePath The absolute path of the file to download to the device.
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	* @throws FileNotFoundException Thrown if the flash download file does not exist or is a directory.
	* @throws IOException Thrown if the flash download file has a bad format.
	* @throws InvalidMessageException A response from the device returned in an unexpected message type.
	*/
	@Override
	public void flashDownloadAsync(final String filePath) throws OperationNotAllowedException,
			FileNotFoundException,
			IOException,
			InvalidMessageException
	{
		if (this.isBusy())
		{
			OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"DispenseByValueAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		final File fi = new File(filePath);

		// Check for correct params
		if (!fi.exists())
		{
			final FileNotFoundException fnfEx = new FileNotFoundException(String.format("File does not exist: '%s'", fi.getCanonicalPath()));
			Logger.log(fnfEx);
			throw fnfEx;
		}

		if (fi.isDirectory())
		{
			final FileNotFoundException fnfEx = new FileNotFoundException(String.format("Provided path is a directory: '%s'", filePath));
			Logger.log(fnfEx);
			throw fnfEx;
		}

		if (!Util.getExtension(filePath).toLowerCase().equals(".bin"))
		{
			final IOException ioEx = new IOException(
					String.format(
							"Cannot download file. '%s' format is not valid, must be a '.bin'.",
							Util.getExtension(filePath)
							)
					);

			Logger.log(ioEx);
			throw ioEx;
		}

		if (fi.length() % 32 != 0)
		{
			final IOException ioEx = new IOException("Cannot download file. File length must be divisible by 32.");
			Logger.log(ioEx);
			throw ioEx;
		}

		// These checks run on the caller so their errors are thrown directly. The worker then
		// calls flashDownload, which checks the file and the state again.
		switch (this._deviceState)
		{
			case DOWNLOADING:
			{
				if (this._bDownloadInProgress)
				{
					final OperationNotAllowedException exDownload = new OperationNotAllowedException(
							"Cannot perform Flash Download. Another download is already in progress",
							"FlashDownload",
							this._deviceState
							);

					Logger.log(exDownload);
					throw exDownload;
				}

				this._messenger.setPolling(false);
				break;
			}

			case IDLE:
			{
				// Set to Host Disable
				this.disableAcceptance(true);
				break;
			}

			case HOST_DISABLED:
			{
				// Disable Polling
				this._messenger.setPolling(false);
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("FlashDownload", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		this._bIsBusy = true;
		final String strFile = fi.getCanonicalPath();

		this._threadFlashDownloadAsync = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;

					try
					{
						boolean bComplete = false;
						// Starts without a limit. Each wake-up sets the limit for the next wait
						// from the state just seen, for example 30000 ms after POWERING_UP.
						int iTimeout = Integer.MAX_VALUE;

						// flashDownload returns once THR_DownloadFile has started. The rest of the
						// download is followed only through state changes, and through an
						// interrupt from that thread when it gives up.
						Recycler.this.flashDownload(strFile);

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								Recycler.this._bAsyncCancellationRequested = false;

								if (!Recycler.this._cond_Async.await(iTimeout, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								switch (Recycler.this._deviceState)
								{
									case DOWNLOADING:
									{
										// Wait until complete.
										iTimeout = Integer.MAX_VALUE;
										break;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										// Complete
										bComplete = true;
										break;
									}

									case POWERING_UP:
									{
										// Wait up to 30 seconds for the next state change.
										iTimeout = ASYNC_TIMEOUT_POWERING_UP;
										break;
									}

									case DISCONNECTED:
									{
										// Wait up to 20 seconds for the next state change.
										iTimeout = ASYNC_TIMEOUT_DISCONNECTED;
										break;
									}

									case INITIALIZING:
									{
										// Wait up to 5 seconds for the next state change.
										iTimeout = ASYNC_TIMEOUT_DEFAULT;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("FlashDownloadAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, false, exReturn);

					synchronized (Recycler.this._lock_Listener)
					{
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("FlashDownloadCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().flashDownloadCompleted(event);
									}
								}
							}
						);
					}

					Recycler.this._bIsBusy = false;
				}
			}
		);

		this._threadFlashDownloadAsync.start();
	}

	/**
	* Initiates a float down operation to remove all notes from the cassettes.
	* This function is a synchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void floatDownAll() throws OperationNotAllowedException
	{
		switch (this._deviceState)
		{
			case IDLE:
			case HOST_DISABLED:
			{
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownAll", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		// Sends the float for the first entry that holds notes. processReply_DeviceState sends the
		// next one each time the device reads idle, until no cached count is above zero.
		this.floatDownAll_Execution(this._stFloatDownAllDetails);
	}

	/**
	* Initiates an asynchronous float down operation to remove all notes from the cassettes.
	* This function is an asynchronous operation.
	*
	* @throws OperationNotAllowedException Thrown if the method is not valid in the current DeviceState.
	*/
	@Override
	public void floatDownAllAsync() throws OperationNotAllowedException
	{
		switch (this._deviceState)
		{
			case IDLE:
			case HOST_DISABLED:
			{
				break;
			}

			default:
			{
				final OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownAllAsync", this._deviceState);
				Logger.log(ex);
				throw ex;
			}
		}

		if (this.isBusy())
		{
			OperationNotAllowedException ex = new OperationNotAllowedException(
					String.format(
							"Cannot execute '%s'. Another asynchronous operation is in progress.",
							"FloatDownAllAsync"
							)
					);

			Logger.log(ex);
			throw ex;
		}

		this._bIsBusy = true;

		final Thread t = new Thread(
			new Runnable()
			{
				@Override
				public void run()
				{
					Exception exReturn = null;
					boolean bWasCancelled = false;

					try
					{
						boolean bComplete = false;

						// Waits through FLOATING_DOWN, which the device-state pass keeps reporting
						// between entries.
						Recycler.this.floatDownAll();

						while (!bComplete)
						{
							Recycler.this._lock_Async.lock();

							try
							{
								Recycler.this._bAsyncCancellationRequested = false;

								if (!Recycler.this._cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
								{
									throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
								}

								// After a cancel the worker stays in the loop until the device
								// reports an idle state, where dispenseByValueAsync leaves at
								// once.
								if (Recycler.this._bAsyncCancellationRequested)
								{
									Recycler.this.cancelNoteMovement();
									bWasCancelled = true;
									continue;
								}

								switch (Recycler.this._deviceState)
								{
									case FLOATING_DOWN:
									{
										continue;
									}

									case IDLE:
									case HOST_DISABLED:
									{
										bComplete = true;
										break;
									}

									default:
									{
										// Invalid state to be in.
										throw new AsynchronousRequestInterruptedException("FloatDownAllAsync", Recycler.this._deviceState);
									}
								}
							}
							finally
							{
								Recycler.this._lock_Async.unlock();
							}
						}
					}
					catch (Exception ex)
					{
						Logger.log("ASYNC", ex);
						exReturn = ex;
					}

					final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, bWasCancelled, exReturn);

					synchronized (Recycler.this._lock_Listener)
					{
						Recycler.this._executor.execute(
							new Runnable()
							{
								@Override
								public void run()
								{
									Logger.log("FloatDownAllCompleted", Recycler.this._lstAsyncListeners.size(), event.toString());

									final Iterator<IRecyclerAsynchronousEventListener> listeners = Recycler.this._lstAsyncListeners.iterator();

									while (listeners.hasNext())
									{
										listeners.next().floatDownAllCompleted(event);
									}
								}
							}
						);
					}

					Recycler.this._bIsBusy = false;
				}
			}
		);

		t.start();
	}

    @Override
    public void floatDownByCount(int index, int count)
            throws
            OperationNotAllowedException,
            DocumentIndexOutOfRangeException,
            InsufficientFundsException,
            NegativeAcknowledgementException,
            InvalidMessageException
    {
        floatDownByCount(index, count, false);
    }

    /**
     * Same checks and send as dispenseByCount, with FLOAT_BILLS. Internal calls from
     * floatDownAll_Execution may run while FLOATING_DOWN.
     */
    private void floatDownByCount(int index, int count, boolean isInternalRequest)
            throws
            OperationNotAllowedException,
            DocumentIndexOutOfRangeException,
            InsufficientFundsException,
            NegativeAcknowledgementException,
            InvalidMessageException
    {
        try {
            // [ Validate State ]
            switch (_deviceState)
            {
                default:
                    {
                        OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownByCount", _deviceState);
                        Logger.log(ex);
                        throw ex;
                    }

                case IDLE:
                case HOST_DISABLED:
                    break;

                case FLOATING_DOWN:
                    // Only internal requests may continue an ongoing float-down
                    if (!isInternalRequest)
                    {
                        OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownByCount", _deviceState);
                        Logger.log(ex);
                        throw ex;
                    }
            }

            // [ Locate Note To Be Floated ]
            RecyclerNoteTableEntry noteTableEntry = null;
            for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
            {
                if (entry.getIndex() == index)
                {
                    noteTableEntry = entry;
                    break;
                }
            }

            // Validate Details
            if (noteTableEntry == null)
            {
                DocumentIndexOutOfRangeException ex = new DocumentIndexOutOfRangeException(String.format("FloatDownByCount: Cannot float index %d", index));
                Logger.log(ex);
                throw ex;
            }
            if (count <= 0)
            {
                InsufficientFundsException ex = new InsufficientFundsException(
                        String.format("FloatDownByCount: Cannot float %s documents.", count == 0 ? "0" : "a negative number of"),
                        count * noteTableEntry.getValue(),
                        noteTableEntry.getValue() * noteTableEntry.getCount()
                );
                Logger.log(ex);
                throw ex;
            }
            if (count > noteTableEntry.getCount())
            {
                InsufficientFundsException ex = new InsufficientFundsException(count * noteTableEntry.getValue(), noteTableEntry.getValue() * noteTableEntry.getCount());
                Logger.log(ex);
                throw ex;
            }

            // [ Execute ]
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.FLOAT_BILLS, _messenger.getStandardPoll().getHostData(), new byte[]{(byte)index, (byte)count});
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply != null)
            {
                if (msgReply.isNak())
                {
                    NegativeAcknowledgementException ex = new NegativeAcknowledgementException(String.format("'%s' was negatively acknowledged while in device state '%s'", "FloatDownByCount", _deviceState), "FloatDownByCount");
                    Logger.log(ex);
                    throw ex;
                }

                // On internal calls the float-down lock is set here, so the nested device-state
                // pass does not send the next entry.
                processReply(msgHost, msgReply);
            }
            else
            {
                InvalidMessageException ex = new InvalidMessageException("NULL response to FloatDownByCount");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during floatDownByCount", ex);
        }
    }

    /**
     * Ends on IDLE or HOST_DISABLED, waits through FLOATING_DOWN, and leaves at once after a
     * cancel.
     */
    @Override
    public void floatDownByCountAsync(final int index, final int count)
            throws
            OperationNotAllowedException,
            DocumentIndexOutOfRangeException,
            InsufficientFundsException
    {
        // [ Validate State ]
        switch(_deviceState)
        {
            default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownByCountAsync", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }

            case IDLE:
            case HOST_DISABLED:
                break;
        }

        if (isBusy())
        {
            OperationNotAllowedException ex = new OperationNotAllowedException(String.format("Cannot execute '%s'. Another asynchronous operation is in progress.", "FloatDownByCountAsync"));
            Logger.log(ex);
            throw ex;
        }

        // [ Locate Note To Be Floated ]
        RecyclerNoteTableEntry noteTableEntry = null;
        for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
        {
            if (entry.getIndex() == index)
            {
                noteTableEntry = entry;
                break;
            }
        }

        // Validate Details
        if (noteTableEntry == null)
        {
            DocumentIndexOutOfRangeException ex = new DocumentIndexOutOfRangeException(String.format("FloatDownByCountAsync: Cannot float index %d", index));
            Logger.log(ex);
            throw ex;
        }
        if (count <= 0)
        {
            InsufficientFundsException ex = new InsufficientFundsException(
                    String.format("FloatDownByCountAsync: Cannot float %s documents.", count == 0 ? "0" : "a negative number of"),
                    count * noteTableEntry.getValue(),
                    noteTableEntry.getValue() * noteTableEntry.getCount()
            );
            Logger.log(ex);
            throw ex;
        }
        if (count > noteTableEntry.getCount())
        {
            InsufficientFundsException ex = new InsufficientFundsException(count * noteTableEntry.getValue(), noteTableEntry.getValue() * noteTableEntry.getCount());
            Logger.log(ex);
            throw ex;
        }

        _bIsBusy = true;

        // [ Execute ]
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception exReturn = null;
                boolean bWasCancelled = false;
                try
                {
                    boolean bComplete = false;
                    floatDownByCount(index, count);

                    while (!bComplete)
                    {
                        _lock_Async.lock();
                        try {
                            _bAsyncCancellationRequested = false;

                            if (!_cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
                                throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");

                            // The cancelled flag goes into the completion event, and the loop ends
                            // without waiting for an idle state.
                            if (_bAsyncCancellationRequested)
                            {
                                cancelNoteMovement();
                                bWasCancelled = true;
                                break;
                            }

                            switch (_deviceState)
                            {
                                default:
                                    throw new AsynchronousRequestInterruptedException("FloatDownByCountAsync", _deviceState);

                                case FLOATING_DOWN:
                                    break;

                                case IDLE:
                                case HOST_DISABLED:
                                    bComplete = true;
                                    break;
                            }
                        }
                        finally
                        {
                            _lock_Async.unlock();
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.log("ASYNC", ex);
                    exReturn = ex;
                }

                final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, bWasCancelled, exReturn);

                synchronized (_lock_Listener)
                {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("FloatDownByCountCompleted", _lstAsyncListeners.size(), event.toString());
                            for (IRecyclerAsynchronousEventListener listener : _lstAsyncListeners)
                                listener.floatDownByCountCompleted(event);
                        }
                    });
                }

                _bIsBusy = false;
            }
        });
        t.start();
    }

    /**
     * Floats down the documents detected as unknown documents.
     * @throws OperationNotAllowedException
     */
    @Override
    public void floatDownUnknownDocuments() throws OperationNotAllowedException {
        if (_deviceState != DeviceState.UNKNOWN_DOCUMENTS_DETECTED)
        {
            OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownUnknownDocuments", _deviceState);
            Logger.log(ex);
            throw ex;
        }

        // FLOAT_BILLS is also the default command of the details. It is set again here because
        // dispenseUnknownDocuments may have changed it.
        _stProcessUnknownDocumentsDetails.operation = EbdsType7Command.FLOAT_BILLS;

        processUnknownDocuments_Execution(_stProcessUnknownDocumentsDetails);
    }

    /**
     * Floats down the documents detected as unknown documents on a separate thread.
     * * Listeners are notified through floatDownUnknownDocumentsCompleted
     * @throws OperationNotAllowedException
     */
    @Override
    public void floatDownUnknownDocumentsAsync() throws OperationNotAllowedException {
        if (_deviceState != DeviceState.UNKNOWN_DOCUMENTS_DETECTED)
        {
            OperationNotAllowedException ex = new OperationNotAllowedException("FloatDownUnknownDocumentsAsync", _deviceState);
            Logger.log(ex);
            throw ex;
        }

        if (isBusy())
        {
            OperationNotAllowedException ex = new OperationNotAllowedException(String.format("Cannot execute '%s'. Another asynchronous operation is in progress.", "FloatDownUnknownDocumentsAsync"));
            Logger.log(ex);
            throw ex;
        }

        _bIsBusy = true;

        // [ Execute ]
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception exReturn = null;
                boolean bWasCancelled = false;
                try
                {
                    boolean bComplete = false;
                    floatDownUnknownDocuments();

                    while (!bComplete)
                    {
                        _lock_Async.lock();
                        try {
                            _bAsyncCancellationRequested = false;

                            if (!_cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
                                throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");

                            if (_bAsyncCancellationRequested)
                            {
                                cancelNoteMovement();
                                bWasCancelled = true;
                                break;
                            }

                            switch (_deviceState)
                            {
                                default:
                                    throw new AsynchronousRequestInterruptedException("FloatDownUnknownDocumentsAsync", _deviceState);

                                case FLOATING_DOWN:
                                    break;

                                case IDLE:
                                case HOST_DISABLED:
                                    bComplete = true;
                                    break;
                            }
                        }
                        finally
                        {
                            _lock_Async.unlock();
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.log("ASYNC", ex);
                    exReturn = ex;
                }

                final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, bWasCancelled, exReturn);

                synchronized (_lock_Listener)
                {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            Logger.log("FloatDownUnknownDocumentsCompleted", _lstAsyncListeners.size(), event.toString());
                            for (IRecyclerAsynchronousEventListener listener : _lstAsyncListeners)
                                listener.floatDownUnknownDocumentsCompleted(event);
                        }
                    });
                }

                _bIsBusy = false;
            }
        });
        t.start();
    }

    /**
     * Retrieves the Application Part Number from the device.
     * @return the Application Part number, or an empty string if the reply could not be read
     * @throws OperationNotAllowedException
     * @throws InvalidMessageException
     */
    @Override
    public String getApplicationPartNumber() throws OperationNotAllowedException, InvalidMessageException {
        // isSafeToSendBasicQueries allows idle, disabled, escrow-session and powering-up states.
        // The reply is not passed to processReply, so cached state does not change.
        try {
            // [ Validate State ]
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetApplicationPartNumber", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_APP_PART_NUMBER, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply != null) {
                return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
            } else {
                InvalidMessageException ex = new InvalidMessageException("NULL response to GetApplicationPartNumber");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getApplicationPartNumber", ex);
            return "";
        }
    }

    /**
     * Retrieves the cached table of supported/currently recognized denominations (banknotes).
     * @return The cached banknote table
     * @throws OperationNotAllowedException
     */
    @Override
    public Banknote[] getBanknoteTable()
            throws
            OperationNotAllowedException
    {
        // [ Validate State ]
        switch (_deviceState)
        {
            case IDLE:
            case IDLE_IN_ESCROW_SESSION:
            case HOST_DISABLED:
            case HOST_DISABLED_IN_ESCROW_SESSION:
            case FAILURE:
            case ESCROW_STORAGE_FULL:
                // toArray gives the caller a new array, but its elements are the cached Banknote
                // objects that setBanknoteEnables and the table fetches update.
                if (_lstBanknoteTable == null)
                    return new Banknote[0];
                else
                    return _lstBanknoteTable.toArray(new Banknote[0]);

            default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("GetBanknoteTable", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
        }
    }

    /**
     * Retrieves the cached set of supported settings/functionality of the device
     * @return the cached device capabilities
     * @throws OperationNotAllowedException
     */
    @Override
    public DeviceCapabilities getDeviceCapabilities() throws OperationNotAllowedException {
        // [ Validate State ]
        switch (_deviceState)
        {
            case IDLE:
            case IDLE_IN_ESCROW_SESSION:
            case HOST_DISABLED:
            case HOST_DISABLED_IN_ESCROW_SESSION:
            case ESCROWED:
            case FAILURE:
            case ESCROW_STORAGE_FULL:
            case UNKNOWN_DOCUMENTS_DETECTED:
            case DISABLED:
                // May be null if fetchDeviceCapabilities has not succeeded since the last reset or
                // disconnect.
                return _deviceCapabilities;

            default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("GetDeviceCapabilities", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
        }
    }

    @Override
    public LastCashMovementSummary getLastCashMovementSummary()
            throws
            OperationNotAllowedException,
            NegativeAcknowledgementException,
            InvalidMessageException
    {
        try {
            // In UNKNOWN_DOCUMENTS_DETECTED the reply is parsed but not passed to processReply, so
            // the device state is not re-derived from it.
            boolean bSuppressProcessing = false;

            // [ Validate State ]
            switch (_deviceState) {
                default: {
                    OperationNotAllowedException ex = new OperationNotAllowedException("GetLastCashMovementSummary", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }

                case IDLE:
                case HOST_DISABLED:
                case FAILURE:
                case DISABLED:
                    break;

                case UNKNOWN_DOCUMENTS_DETECTED:
                    bSuppressProcessing = true;
                    break;
            }

            // [ EXECUTE ]
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.LAST_CASH_MOVEMENT_SUMMARY, _messenger.getStandardPoll().getHostData());
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply != null) {
                if (msgReply.isNak()) {
                    NegativeAcknowledgementException ex = new NegativeAcknowledgementException(String.format("'%s' was negatively acknowledged while in device state '%s'", "GetLastCashMovementSummary", _deviceState), "GetLastCashMovementSummary");
                    Logger.log(ex);
                    throw ex;
                }

                if (!bSuppressProcessing)
                    processReply(msgHost, msgReply);

                // Parsing uses the current recycler table and the multiple-currency flag.
                return LastCashMovementSummary.buildEntryFromEbdsMessage(msgReply, _bAreMultipleCurrenciesBeingRecycled, _lstSCRNoteTable);
            } else {
                InvalidMessageException ex = new InvalidMessageException("NULL response to GetLastCashMovementSummary");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getLastCashMovementSummary", ex);
            return null;
        }
    }

    /**
     * Retrieves the cached Recycler Note Table (Set of all supported banknotes with their properties).
     * @return the cached recycler note table, or an empty array if none is cached
     * @throws OperationNotAllowedException
     */
    @Override
    public RecyclerNoteTableEntry[] getRecyclerNoteTable() throws OperationNotAllowedException {
        // [ Validate State ]
        switch (_deviceState)
        {
            case IDLE:
            case IDLE_IN_ESCROW_SESSION:
            case HOST_DISABLED:
            case HOST_DISABLED_IN_ESCROW_SESSION:
            case ESCROWED:
            case FAILURE:
            case ESCROW_STORAGE_FULL:
            case UNKNOWN_DOCUMENTS_DETECTED:
            case DISABLED:
                if (_lstSCRNoteTable == null)
                    return new RecyclerNoteTableEntry[0];
                else
                    return _lstSCRNoteTable.toArray(new RecyclerNoteTableEntry[0]);

            default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("GetRecyclerNoteTable", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
        }
    }

    @Override
    public RecyclerStatus getRecyclerStatus(int index) throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            boolean bSuppressProcessing = false;

            // [ Validate State ]
            switch (_deviceState) {
                default: {
                    OperationNotAllowedException ex = new OperationNotAllowedException("GetRecyclerStatus", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }

                case UNKNOWN_DOCUMENTS_DETECTED:
                    bSuppressProcessing = true;
                    break;

                case IDLE:
                case HOST_DISABLED:
                case DISABLED:
                    break;
            }

            // A negative index returns NULL_ENTRY without sending anything. Other indexes are sent
            // as one byte.
            if (index < 0)
            {
                Logger.log("Attempt to retrieve Recycler Status for a negative index.");
                return RecyclerStatus.NULL_ENTRY;
            }

            // [ EXECUTE ]
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.PHYSICAL_RECYCLER_STATUS, _messenger.getStandardPoll().getHostData(), (byte) index);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply != null) {
                if (msgReply.isNak()) {
                    NegativeAcknowledgementException ex = new NegativeAcknowledgementException(String.format("'%s' was negatively acknowledged while in device state '%s'", "GetRecyclerStatus", _deviceState), "GetRecyclerStatus");
                    Logger.log(ex);
                    throw ex;
                }

                if (!bSuppressProcessing)
                    processReply(msgHost, msgReply);

                return RecyclerStatus.buildEntryFromEBDSMessage(msgReply, _lstSCRNoteTable);
            } else {
                InvalidMessageException ex = new InvalidMessageException("NULL response to GetRecyclerStatus");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getRecyclerStatus", ex);
            return null;
        }
    }

    @Override
    public String getSerialNumber() throws OperationNotAllowedException, InvalidMessageException {
        try
        {
            // [ Validate State ]
            if (!isSafeToSendBasicQueries())
            {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetSerialNumber", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_SERIAL_NUMBER, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply != null) {
                return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
            } else {
                InvalidMessageException ex = new InvalidMessageException("NULL response to GetSerialNumber");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getSerialNumber", ex);
            return "";
        }
    }

    // ///////////////////////
    // Public Methods
    // ///////////////////////

    /**
     * Retrieves the {@link LifetimeAuditBase} from the currently connected device. This method is intended to pull all
     * values from their memory locations in one method call of the device.
     * <p>
     * Retrieving the {@link LifetimeAuditBase} is a composite method which makes multiple calls to the underlying
     * devices. It is intended that this method is called once to populate the {@link LifetimeAuditBase} object and
     * reference this object within the application to view this easily obtained data.
     * <p>
     * Calling this method does not have any effect on the device, including the device's state, to ensure the audit
     * data can be provided to the user at any time.
     *
     * @return Returns the {@link LifetimeAuditBase} instance of the device being addressed.
     */
    @Override
    public LifetimeAuditBase getSystemLifetimeAudit() throws OperationNotAllowedException, InvalidMessageException, Exception {
        // Two queries fill two int arrays, and between them every slot of both arrays is written.
        // Neither reply goes through processReply, so the device state is untouched.
        switch (_deviceState) {
            case IDLE:
            case HOST_DISABLED:
            case DISABLED:
                break;
            default:
                OperationNotAllowedException ex = new OperationNotAllowedException("GetSystemLifetimeAudit", _deviceState);
                Logger.log(ex);
                throw ex;
        }

        // The following fields are contained in the 'Base' class structure.
        final byte byBaseLifetimeOffset = 5;
        int[] arrBaseValues = new int[byBaseLifetimeOffset];

        final byte byExtLifetimeOffset = 9;
        int[] arrValues = new int[byExtLifetimeOffset];

        // Initiate the first message object for getting the base structure audit information
        EbdsMessage msgHost;
        EbdsMessage msgReply;

        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_LIFETIME_TOTALS);
        msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemLifetimeAudit - Part 1");
            Logger.log(invEx);
            throw invEx;
        }

        // Build the 'Base' field.
        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            // Values are read at offsets 8 bytes apart and placed into slots in a fixed order that
            // differs from their offset order.
            arrBaseValues[4] = Util.byteArrayToInt(arrTmp, 8);
            arrBaseValues[1] = Util.byteArrayToInt(arrTmp, 16);
            arrBaseValues[0] = Util.byteArrayToInt(arrTmp, 24);
            arrBaseValues[2] = Util.byteArrayToInt(arrTmp, 32);
            arrBaseValues[3] = Util.byteArrayToInt(arrTmp, 40);
            arrValues[8] = Util.byteArrayToInt(arrTmp, 48);
            arrValues[7] = Util.byteArrayToInt(arrTmp, 56);
            arrValues[5] = Util.byteArrayToInt(arrTmp, 64);
            arrValues[4] = Util.byteArrayToInt(arrTmp, 72);
        } catch (Exception ex) {
            Logger.log("Exception while building the LifetimeAudit Entry - Part 1", ex);
            throw ex;
        }

        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_LIFETIME_TOTALS_EXT);
        msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemLifetimeAudit - Part 2");
            Logger.log(invEx);
            throw invEx;
        }

        Date dtLastAuditClearedDate;
        Date dtLastCalibrationDate;
        Date dtLastDownloadDate;
        Date dtLastAuditRetrievedDate;
        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();

            // Part 2 fills the remaining extended slots 6, 0, 1, 2 and 3, and reads four dates.
            arrValues[6] = Util.byteArrayToInt(arrTmp, 0);
            arrValues[0] = Util.byteArrayToInt(arrTmp, 8);
            arrValues[1] = Util.byteArrayToInt(arrTmp, 16);
            arrValues[2] = Util.byteArrayToInt(arrTmp, 56);
            arrValues[3] = Util.byteArrayToInt(arrTmp, 64);

            // Pull the dates
            dtLastAuditClearedDate = Util.byteArrayToDate(arrTmp, 72);
            dtLastCalibrationDate = Util.byteArrayToDate(arrTmp, 80);
            dtLastDownloadDate = Util.byteArrayToDate(arrTmp, 88);
            dtLastAuditRetrievedDate = Util.byteArrayToDate(arrTmp, 96);

        } catch (Exception ex) {
            Logger.log("Exception while building the LifetimeAudit Entry - Part 2", ex);
            throw ex;
        }

        // Pass all results to 'creator' override and return the newly populated LifetimeAudit object.
        return new ScrLifetimeAudit(dtLastAuditClearedDate, dtLastAuditRetrievedDate,
                dtLastCalibrationDate, dtLastDownloadDate, arrBaseValues, arrValues);
    }

    /**
     * Retrieves the {@link NoteTableAudit} from the currently connected device. This method is intended to pull all
     * values from their memory locations in one method call of the device.
     * <p>
     * Retrieving the {@link NoteTableAudit} is a composite method which makes multiple calls to the underlying devices.
     * It is intended that this method is called once to populate the {@link NoteTableAudit} object and reference this
     * object within the application to view this easily obtained data.
     * <p>
     * Acceptance is disabled while the audit is retrieved and polling is resumed afterwards.
     *
     * @return Returns the {@link NoteTableAudit} instance of the device being addressed.
     */
    @Override
    public NoteTableAudit getSystemNoteTableAudit() throws OperationNotAllowedException, InvalidMessageException, Exception {
        // The internal disable stops polling. Each exit path below, whether it returns or throws,
        // turns polling back on.
        switch (_deviceState) {
            case IDLE:
            case HOST_DISABLED:
            case DISABLED:
                break;
            default:
                OperationNotAllowedException ex = new OperationNotAllowedException("GetSystemNoteTableAudit", _deviceState);
                Logger.log(ex);
                throw ex;
        }
        disableAcceptance(true);
        NoteTableAudit audit;

        // Initiate the first message object only to get the structure information
        EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_TOTAL_DOCS_REPORTING_STRUCTURE);
        EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply != null) {
            // Build the initial class based on the structure information if possible.
            try {
                byte[] arrTmp = msgReply.getResponseExtendedData();
                // NoteTableAudit is built from bytes 1 to 3 of the structure reply, and
                // getNumberOfDatasets below is read from that object.
                audit = new NoteTableAudit(arrTmp[1], arrTmp[2], arrTmp[3]);
            } catch (Exception ex) {
                _messenger.setPolling(true);
                Logger.log("Exception while building the Note Table Audit - Structure Message", ex);
                throw ex;
            }
        } else {
            _messenger.setPolling(true);
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemNoteTableAudit - Structure Message");
            Logger.log(invEx);
            throw invEx;
        }

        // Loop through all 'Fields' in the Reporting Structure: the Recognized, Validated, and Stacked tables.
        for (int iFieldTmp = 23; iFieldTmp < 26; iFieldTmp++) {
            String strFieldTmp;

            switch (iFieldTmp) {
                case 23:
                    strFieldTmp = "Recognized";
                    break;
                case 24:
                    strFieldTmp = "Validated";
                    break;
                case 25:
                    strFieldTmp = "Stacked";
                    break;
                default:
                    _messenger.setPolling(true);
                    IndexOutOfBoundsException indEx = new IndexOutOfBoundsException("Critical Error: Passed the maximum number of fields");
                    Logger.log(indEx);
                    throw indEx;
            }

            // Now loop through each orientation of the current field.
            int iOrientationTmp;
            // One query goes out per field, orientation and dataset. With 2 datasets that is 3 × 4
            // × 2 = 24 queries after the structure query. The field number doubles as the type 6
            // command code passed to getEnum.
            for (iOrientationTmp = 0; iOrientationTmp < 4; iOrientationTmp++) {
                // Now loop through each dataset in the audit and fill it with the reports data
                for (int iDatasetTmp = 0; iDatasetTmp < audit.getNumberOfDatasets(); iDatasetTmp++) {
                    // Custom call to send message to device with protoType bytes.
                    msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.getEnum((byte) iFieldTmp), (byte) iOrientationTmp,
                            (byte) iDatasetTmp);
                    msgReply = _messenger.sendSyncMessage(msgHost);
                    if (msgReply != null) {
                        try {
                            // Append all results to the correct table in the NTA. Do not store any messages for later use.
                            audit.appendResults(iFieldTmp, iOrientationTmp, iDatasetTmp, msgReply.getResponseExtendedData());
                        } catch (Exception ex) {
                            _messenger.setPolling(true);
                            Logger.log(String.format(
                                    "Exception while building the Note Table Audit - %s Message. Orientation: %d Dataset: %d",
                                    strFieldTmp, iOrientationTmp, iDatasetTmp), ex);
                            throw ex;
                        }
                    } else {
                        _messenger.setPolling(true);
                        InvalidMessageException invEx = new InvalidMessageException(String.format(
                                "NULL response to GetSystemNoteTableAudit - %s Message. Orientation: %d Dataset: %d", strFieldTmp,
                                iOrientationTmp, iDatasetTmp));
                        Logger.log(invEx);
                        throw invEx;
                    }
                }
            }
        }

        _messenger.setPolling(true);
        return audit;
    }

    /**
     * Retrieves the {@link PerformanceAuditBase} from the currently connected device. This method is intended to pull
     * all values from their memory locations in one method call of the device.
     * <p>
     * Retrieving the {@link PerformanceAuditBase} is a composite method which makes multiple calls to the underlying
     * devices. It is intended that this method is called once to populate the {@link PerformanceAuditBase} object and
     * reference this object within the application to view this easily obtained data.
     * <p>
     * Calling this method does not have any effect on the device, including the device's state, to ensure the audit data
     * can be provided to the user at any time.
     *
     * @return Returns the {@link PerformanceAuditBase} instance of the device being addressed.
     */
    @Override
    public PerformanceAuditBase getSystemPerformanceAudit() throws OperationNotAllowedException, InvalidMessageException, Exception {
        // Four queries fill a 26-slot and a 14-slot array, and together they write every slot.
        // Slot 25 of the base array is written by both part 1 and part 2, so the part 2 value is
        // the one passed on.
        switch (_deviceState) {
            case IDLE:
            case HOST_DISABLED:
            case DISABLED:
                break;
            default:
                OperationNotAllowedException ex = new OperationNotAllowedException("GetSystemPerformanceAudit", _deviceState);
                Logger.log(ex);
                throw ex;
        }

        final byte byBaseLifetimeOffset = 26;
        int[] arrBaseValues = new int[byBaseLifetimeOffset];

        final byte byExtLifetimeOffset = 14;
        int[] arrValues = new int[byExtLifetimeOffset];

        // Initiate the first message object for getting the base performance audit information
        EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_QP_MEASURES);
        EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 1");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            // Parts 1 and 2 read shorts at 4-byte steps, and parts 3 and 4 read ints at 8-byte
            // steps.
            arrBaseValues[24] = Util.byteArrayToShort(arrTmp, 24);
            arrBaseValues[25] = Util.byteArrayToShort(arrTmp, 28);
            arrBaseValues[20] = Util.byteArrayToShort(arrTmp, 32);
            arrBaseValues[9] = Util.byteArrayToShort(arrTmp, 36);
            arrBaseValues[11] = Util.byteArrayToShort(arrTmp, 40);
            arrBaseValues[7] = Util.byteArrayToShort(arrTmp, 44);
            arrValues[3] = Util.byteArrayToShort(arrTmp, 48);
            arrBaseValues[12] = Util.byteArrayToShort(arrTmp, 52);
            arrValues[4] = Util.byteArrayToShort(arrTmp, 60);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 1", ex);
            throw ex;
        }

        // Initiate the next message object for getting the performance measures
        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_PERFORMANCE_MEASURES);
        msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 2");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            arrValues[12] = Util.byteArrayToShort(arrTmp, 0);
            arrBaseValues[25] = Util.byteArrayToShort(arrTmp, 4);
            arrBaseValues[14] = Util.byteArrayToShort(arrTmp, 8);
            arrBaseValues[13] = Util.byteArrayToShort(arrTmp, 12);
            arrBaseValues[22] = Util.byteArrayToShort(arrTmp, 16);
            arrBaseValues[21] = Util.byteArrayToShort(arrTmp, 20);
            arrBaseValues[19] = Util.byteArrayToShort(arrTmp, 24);
            arrBaseValues[4] = Util.byteArrayToShort(arrTmp, 28);
            arrBaseValues[5] = Util.byteArrayToShort(arrTmp, 32);
            arrBaseValues[6] = Util.byteArrayToShort(arrTmp, 36);
            arrBaseValues[1] = Util.byteArrayToShort(arrTmp, 40);
            arrBaseValues[23] = Util.byteArrayToShort(arrTmp, 44);
            arrValues[5] = Util.byteArrayToShort(arrTmp, 48);
            arrBaseValues[10] = Util.byteArrayToShort(arrTmp, 52);
            arrBaseValues[2] = Util.byteArrayToShort(arrTmp, 56);
            arrBaseValues[3] = Util.byteArrayToShort(arrTmp, 60);
            arrValues[6] = Util.byteArrayToShort(arrTmp, 68);
            arrValues[13] = Util.byteArrayToShort(arrTmp, 72);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 2", ex);
            throw ex;
        }

        // Initiate the next message object for getting the extended QP measures
        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_QP_MEASURES_EXT);
        msgReply = _messenger.sendSyncMessage(msgHost);
        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 3");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            arrBaseValues[15] = Util.byteArrayToInt(arrTmp, 0);
            arrBaseValues[17] = Util.byteArrayToInt(arrTmp, 8);
            arrBaseValues[8] = Util.byteArrayToInt(arrTmp, 16);
            arrBaseValues[16] = Util.byteArrayToInt(arrTmp, 24);
            arrBaseValues[18] = Util.byteArrayToInt(arrTmp, 32);
            arrBaseValues[0] = Util.byteArrayToInt(arrTmp, 40);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 3", ex);
            throw ex;
        }

        // Initiate the next message object for getting the extended performance measures
        msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_AUDIT_PERFORMANCE_MEASURES_EXT);
        msgReply = _messenger.sendSyncMessage(msgHost);

        if (msgReply == null) {
            InvalidMessageException invEx = new InvalidMessageException("NULL response to GetSystemPerformanceAudit - Part 4");
            Logger.log(invEx);
            throw invEx;
        }

        try {
            byte[] arrTmp = msgReply.getResponseExtendedData();
            arrValues[1] = Util.byteArrayToInt(arrTmp, 8);
            arrValues[0] = Util.byteArrayToInt(arrTmp, 16);
            arrValues[11] = Util.byteArrayToInt(arrTmp, 24);
            arrValues[10] = Util.byteArrayToInt(arrTmp, 80);
            arrValues[9] = Util.byteArrayToInt(arrTmp, 88);
            arrValues[8] = Util.byteArrayToInt(arrTmp, 96);
            arrValues[7] = Util.byteArrayToInt(arrTmp, 104);
            arrValues[2] = Util.byteArrayToInt(arrTmp, 112);
        } catch (Exception ex) {
            Logger.log("Exception while building the GetSystemPerformanceAudit Entry - Part 4", ex);
            throw ex;
        }

        // Pass all results to 'creator' override and return the newly populated PerformanceAudit object.
        return new ScrPerformanceAudit(arrBaseValues, arrValues);
    }

    /**
     * Gets the Variant Name of the currently connected device.
     *
     * @return The system variant name.
     */
    @Override
    public String getVariantName() throws OperationNotAllowedException, InvalidMessageException {
        try {
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetVariantName", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            // Send a message to the device with the specified protoType bytes.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_VAR_NAME, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to GetVariantName");
                Logger.log(invEx);
                throw invEx;
            }

            return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getVariantName", ex);
            return "";
        }
    }

    /**
     * Gets the Variant Part Number of the currently connected device.
     *
     * @return The system variant part number.
     */
    @Override
    public String getVariantPartNumber() throws OperationNotAllowedException, InvalidMessageException {
        try {
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetVariantPartNumber", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            // Send a message to the device with the specified protoType bytes.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_VAR_PART_NUMBER, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to GetVariantPartNumber");
                Logger.log(invEx);
                throw invEx;
            }

            return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getVariantPartNumber", ex);
            return "";
        }
    }

    /**
     * Gets the Model Type of the currently connected device.
     *
     * @return The system model type.
     */
    @Override
    public String getDeviceModelType() throws OperationNotAllowedException, InvalidMessageException {
        try {
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetDeviceModelType", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            // Send a message to the device with the specified protoType bytes.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_TYPE, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to GetDeviceModelType");
                Logger.log(invEx);
                throw invEx;
            }

            return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getDeviceModelType", ex);
            return "";
        }
    }

    /**
     * Returns the BUSY state of the {@link Recycler} instance. The BUSY state simple notifies the calling thread if the
     * {@link Recycler} instance is currently busy with a transaction. <I>It is not always necessary to call this method
     * in a multi-threaded application.</I>
     *
     * @return True/false depending on if the {@link Recycler} instance is busy or not.
     */
    @Override
    public boolean isBusy() {
        return _bIsBusy;
    }

    /**
     * Opens a new communication connection utilizing the specified Com Port parameter. If the device is already open, or
     * cannot be communicated with, this call will throw an exception.
     *
     * @param portname The name of the com port to use for a connection.
     */
    @Override
    public void open(String portname) throws OperationNotAllowedException, Exception {
        // Without a policy argument, open uses PowerUpPolicy.R.
        open(portname, PowerUpPolicy.R);
    }

    /**
     * Opens a new communication connection utilizing the specified Com Port parameter. If the device is already open, or
     * cannot be communicated with, this call will throw an exception.
     *
     * @param portname       The name of the com port to use for a connection.
     * @param powerUpPolicy  The power-up policy to use for the connection.
     */
    @Override
    public void open(String portname, PowerUpPolicy powerUpPolicy) throws OperationNotAllowedException, Exception {
        if (isOpen()) {
            OperationNotAllowedException ex = new OperationNotAllowedException(
                    "Unable to call 'Open' when a connection is already open.", "Open", _deviceState);
            Logger.log(ex);
            throw ex;
        }

        // Reset the system state before connecting.
        initSystemState();

        // Port and policy are stored before any poll is built, because buildStandardHostDataBytes
        // reads the policy.
        _commPort = portname;
        _powerUpPolicy = powerUpPolicy;
        try {
            Logger.log(String.format("Open with PUP-%s", _powerUpPolicy));
            Logger.log(String.format("Establishing communications with device on '%s'", _commPort));

            // Connect to the device on the given port
            _controller = new EbdsSerialController();
            _controller.setPortName(_commPort);
            _controller.connect();

            // The listener is added before polling starts, so replies to the first polls reach
            // messageReceived.
            _messenger = new EbdsMessenger(_controller);
            _messenger.addMessageListener(this);
            // Marked open before polling starts. On any failure, close in the catch below sets it
            // back to false.
            _bIsOpen = true;

            // Set up the standard poll message.
            _messenger.setStandardPoll(EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL,
                    buildStandardHostDataBytes(false), (byte) 0));

            // Initiate poll after defining the Standard Poll
            _messenger.setPolling(true);
            _messenger.setName("EBDS Messenger");
            _messenger.start();
        } catch (Exception ex) {
            // Any failure closes what was opened and rethrows, leaving the state DISCONNECTED.
            close();
            Logger.log(ex);
            throw ex;
        }
    }

    /**
     * Completes once the state settles on something other than POWERING_UP or INITIALIZING.
     * DISCONNECTED ends it with an error, and a wait without any state change ends it with a
     * timeout: 30 s while powering up and 5 s otherwise. open runs on the worker, so its
     * exceptions reach only the completion event.
     */
    @Override
    public void openAsync(String portname, PowerUpPolicy powerUpPolicy) throws OperationNotAllowedException
    {
        if (isOpen())
        {
            OperationNotAllowedException ex = new OperationNotAllowedException(
                    "Unable to call 'Open' when a connection is already open.",
                    "OpenAsync",
                    _deviceState);
            Logger.log(ex);
            throw ex;
        }
        if (isBusy())
        {
            OperationNotAllowedException ex = new OperationNotAllowedException(
                    String.format("Cannot execute '%s'. Another asynchronous operation is in progress.", "OpenAsync"));
            Logger.log(ex);
            throw ex;
        }
        
        _bIsBusy = true;
        
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Exception exReturn = null;
                try
                {
                    boolean bComplete = false;
                    open(portname, powerUpPolicy);
                    while(!bComplete)
                    {
                        // Wait for a device state change event to occur, which will inform us whether the command
                        // failed or not.
                        _lock_Async.lock();
                        try
                        {
                            _bAsyncCancellationRequested = false;
                            // Powering up can take much longer than the other possible states we have to wait in
                            // here... let's give it 30 seconds just to be extra safe.
                            if(!_cond_Async.await(_deviceState == DeviceState.POWERING_UP ? ASYNC_TIMEOUT_POWERING_UP : ASYNC_TIMEOUT_DEFAULT, TimeUnit.MILLISECONDS))
                                throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
                            switch(_deviceState)
                            {
                                case POWERING_UP:
                                case INITIALIZING:
                                {
                                    // Not done, wait again.
                                    break;
                                }
                                case DISCONNECTED:
                                {
                                    throw new AsynchronousRequestInterruptedException("OpenAsync", _deviceState);
                                }
                                default:
                                {
                                    // Good enough!
                                    bComplete = true;
                                    break;
                                }
                            }
                        }
                        finally
                        {
                            _lock_Async.unlock();
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.log("ASYNC", ex);
                    exReturn = ex;
                }
                final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, false, exReturn);
                synchronized(_lock_Listener)
                {
                    _executor.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Logger.log("OpenCompleted", _lstAsyncListeners.size(), event.toString());
                            for(IRecyclerAsynchronousEventListener listener : _lstAsyncListeners)
                            {
                                listener.openCompleted(event);
                            }
                        }
                    });
                }
                _bIsBusy = false;
            }
        });
        t.start();
    }

    @Override
    public void returnDocument() throws OperationNotAllowedException,
            NegativeAcknowledgementException, InvalidMessageException
    {
        EbdsMessage msgHost, msgReply;
        try
        {
            if(_deviceState != DeviceState.ESCROWED)
            {
                OperationNotAllowedException ex = new OperationNotAllowedException("ReturnDocument", _deviceState);
                Logger.log(ex);
                throw ex;
            }
            // Bit 0x40 of host data byte 1 is the same bit disableAcceptance sets to return an
            // escrowed document.
            byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
            arrHostDataBytes[1] |= 0x40;
            msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte)0x00);
            msgReply = _messenger.sendSyncMessage(msgHost);
            if(msgReply == null)
            {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to ReturnDocument");
                Logger.log(invEx);
                throw invEx;
            }
            else if(msgReply.isNak())
            {
                NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                        String.format("'%s' was negatively acknowledged while in device state '%s'", "ReturnDocument", _deviceState),
                        "ReturnDocument");
                Logger.log(nakEx);
                throw nakEx;
            }
            processReply(msgHost, msgReply);
        }
        catch (NoSuchFieldException ex)
        {
            Logger.log("Exception during returnDocument", ex);
        }
    }

    @Override
    public void returnEscrowedDocuments() throws OperationNotAllowedException,
            NegativeAcknowledgementException, InvalidMessageException
    {
        EbdsMessage msgHost, msgReply;
        try
        {
            switch(_deviceState)
            {
                case IDLE_IN_ESCROW_SESSION:
                case HOST_DISABLED_IN_ESCROW_SESSION:
                case ESCROW_STORAGE_FULL:
                {
                    byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
                    // The final byte 0x08 sets this poll apart from storeEscrowedDocuments, which
                    // sends 0x04.
                    msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte)0x08);
                    msgReply = _messenger.sendSyncMessage(msgHost);
                    if(msgReply != null)
                    {
                        if(msgReply.isNak())
                        {
                            NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                                    String.format("'%s' was negatively acknowledged while in device state '%s'", "ReturnEscrowedDocuments", _deviceState),
                                    "ReturnEscrowedDocuments");
                            Logger.log(nakEx);
                            throw nakEx;
                        }
                        processReply(msgHost, msgReply);
                    }
                    else
                    {
                        InvalidMessageException invEx = new InvalidMessageException("NULL response to ReturnEscrowedDocuments");
                        Logger.log(invEx);
                        throw invEx;
                    }
                    break;
                }
                default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("ReturnEscrowedDocuments", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
            }
        }
        catch (NoSuchFieldException ex)
        {
            Logger.log("Exception during returnEscrowedDocuments", ex);
        }
    }

    @Override
    public RawMessageResponse sendRawMessage(byte[] message)
            throws OperationNotAllowedException, InvalidMessageException
    {
        // Checks for a length of 1 to 123 and every byte between 0 and 127, then sends the bytes
        // as buildRawMessage builds them. The reply is not passed to processReply, so raw commands
        // leave cached state as it is.
        Logger.log(String.format("SendRawMessage: Attempting to send custom data '%s'",
                message == null ? "NULL" : Util.stringifyByteArray(message)));
        if(_deviceState == DeviceState.DISCONNECTED)
        {
            OperationNotAllowedException ex = new OperationNotAllowedException("SendRawMessage", _deviceState);
            Logger.log(ex);
            throw ex;
        }
        if(message == null)
        {
            InvalidMessageException invEx = new InvalidMessageException("SendRawMessage: Message cannot be null.");
            Logger.log(invEx);
            throw invEx;
        }
        if(message.length == 0)
        {
            InvalidMessageException invEx = new InvalidMessageException("SendRawMessage: Message length cannot be '0'.");
            Logger.log(invEx);
            throw invEx;
        }
        if(message.length > 123)
        {
            InvalidMessageException invEx = new InvalidMessageException(
                    String.format("SendRawMessage: Message length cannot be greater than '123'. Detected '%d'", message.length));
            Logger.log(invEx);
            throw invEx;
        }
        // Bytes are compared as unsigned, so a byte of -1 is read as 255 and rejected.
        for(int i = 0; i < message.length; i++)
        {
            if((message[i] & 0xFF) > 127)
            {
                InvalidMessageException invEx = new InvalidMessageException(String.format(
                        "SendRawMessage: Data at index '%d' cannot be greater than '127'. Detected a value of '%d'",
                        i, message[i] & 0xFF));
                Logger.log(invEx);
                throw invEx;
            }
        }
        EbdsMessage msgHost = EbdsMessage.buildRawMessage(message);
        // The messenger returns the reply at position 0 and the host message actually sent at
        // position 1.
        EbdsMessage[] arrSyncResponsePair = _messenger.sendSyncMessageAndSaveHostMessage(msgHost);
        EbdsMessage msgReply = arrSyncResponsePair[0];
        EbdsMessage msgHostActual = arrSyncResponsePair[1];
        if(msgReply != null)
        {
            return new RawMessageResponse(!msgReply.isNak(), msgHostActual.getMessage(), msgReply.getMessage());
        }
        else
        {
            // Without a reply the result is unsuccessful and carries the message as built, with an
            // empty reply.
            return new RawMessageResponse(false, msgHost.getMessage(), new byte[0]);
        }
    }

    @Override
    public void setBanknoteEnables(int[] noteTableIndices)
            throws OperationNotAllowedException, DocumentIndexOutOfRangeException,
                NegativeAcknowledgementException, InvalidMessageException
    {
        setBanknoteEnables(noteTableIndices, false);
    }
    
    /**
     * Sets the list of enabled banknotes on the banknote device, sending the appropriate request message to attempt.
     * @param noteTableIndices An array containing the banknote table indices for which we wish to enabled the
     * corresponding banknote.
     * @param isInternalRequest Whether or not the method is being called directly by the user or instead as an internal
     * request triggered by one means or another.
     * @throws OperationNotAllowedException The device is not in a state in which this operation may be performed.
     * @throws DocumentIndexOutOfRangeException One or more of the specified indices were out of the range of the
     * valid banknote entries on the banknote device.
     * @throws NegativeAcknowledgementException The device responded with a Negative Acknowledgement.
     * @throws InvalidMessageException The message sent to the device is invalid, or a parseable response was not
     * received back from the device.
     */
    private void setBanknoteEnables(int[] noteTableIndices, boolean isInternalRequest)
            throws OperationNotAllowedException, DocumentIndexOutOfRangeException,
                NegativeAcknowledgementException, InvalidMessageException
    {
        EbdsMessage msgHost, msgReply;
        try
        {
            switch(_deviceState)
            {
                case IDLE:
                case HOST_DISABLED:
                {
                    // Allowed.
                    break;
                }
                case INITIALIZING:
                {
                    if(isInternalRequest)
                    {
                        // Allowed.
                        break;
                    }
                    // Intentionally no break here! We fall through to the default if the request is not being
                    // made internally.
                }
                default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("SetBanknoteEnables", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
            }
            
            // The enables go out as 19 bytes of 7 bits each, so index n sets bit (n−1) mod 7 of
            // byte (n−1) div 7. Index 1 sets bit 0 of byte 0, index 7 sets 0x40 of byte 0, and
            // index 8 sets bit 0 of byte 1. Indexes above the banknote table size are rejected,
            // and the array holds at most 133.
            byte[] arrBytEnables = new byte[19];
            for(int index : noteTableIndices)
            {
                if(index <= 0 || index > _lstBanknoteTable.size())
                {
                    DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(
                            String.format("Cannot enable banknote index %d. Value must be between 1 and %d inclusive.",
                            index, _lstBanknoteTable.size()));
                    Logger.log(docEx);
                    throw docEx;
                }
                
                int iEnableArrayIndex = index / 7;
                if(index % 7 == 0)
                {
                    arrBytEnables[iEnableArrayIndex - 1] |= 0x40;
                }
                else
                {
                    arrBytEnables[iEnableArrayIndex] |= (byte)(1 << ((index % 7) - 1));
                }
            }
            
            msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.SET_EXTENDED_NOTE_INHIBITS,
                    _messenger.getStandardPoll().getHostData(), arrBytEnables);
            msgReply = _messenger.sendSyncMessage(msgHost);
            if(msgReply != null)
            {
                if(msgReply.isNak())
                {
                    NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                            String.format("'%s' was negatively acknowledged while in device state '%s'", "SetBanknoteEnables", _deviceState),
                            "SetBanknoteEnables");
                    Logger.log(nakEx);
                    throw nakEx;
                }
                // Recorded before processReply, so the state derived from this reply already
                // treats an empty set as host disabled.
                _bAreAllBanknotesDisabled = noteTableIndices.length == 0;
                processReply(msgHost, msgReply);
                
                // Update the enabled field on the inhibited notes.
                int iSortedListIndex = 0;
                int[] arrSorted = new int[noteTableIndices.length];
                System.arraycopy(noteTableIndices, 0, arrSorted, 0, noteTableIndices.length);
                Arrays.sort(arrSorted);
                // Walks the note table once alongside the sorted indices, marking a note enabled
                // only when its index equals the next expected one. This relies on the table being
                // in ascending index order. A repeated index is passed over with the first. Every
                // note not named in the request is marked disabled, so an empty array disables
                // them all locally.
                for(Banknote bn : _lstBanknoteTable)
                {
                    if(arrSorted.length > iSortedListIndex && bn.getIndex() == arrSorted[iSortedListIndex])
                    {
                        bn.setEnabled(true);
                        while(arrSorted.length > iSortedListIndex && bn.getIndex() == arrSorted[iSortedListIndex])
                            iSortedListIndex++;
                    }
                    else
                    {
                        bn.setEnabled(false);
                    }
                }
            }
            else
            {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to SetBanknoteEnables");
                Logger.log(invEx);
                throw invEx;
            }
        }
        catch (NoSuchFieldException ex)
        {
            Logger.log("Exception during setBanknoteEnables", ex);
        }
    }

    @Override
    public void setEscrowTimeout(int banknoteTimeout, int barcodeTimeout)
            throws OperationNotAllowedException, InvalidMessageException
    {
        EbdsMessage msgHost, msgReply;
        try
        {
            switch(_deviceState)
            {
                case IDLE:
                case HOST_DISABLED:
                {
                    // Each timeout is clamped to 0..127 before being sent as a byte: 200 becomes
                    // 127 and −5 becomes 0. The reply is not checked for a NAK.
                    int iBanknoteTimeout = banknoteTimeout;
                    int iBarcodeTimeout = barcodeTimeout;

                    // We want to ensure that the user is setting the timeouts with values in the correct range.
                    if(iBanknoteTimeout < 0)
                    {
                        iBanknoteTimeout = 0;
                    }
                    else if(iBanknoteTimeout > 127)
                    {
                        iBanknoteTimeout = 127;
                    }
                    if(iBarcodeTimeout < 0)
                    {
                        iBarcodeTimeout = 0;
                    }
                    else if(iBarcodeTimeout > 127)
                    {
                        iBarcodeTimeout = 127;
                    }

                    msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.SET_EXTENDED_TIMEOUT,
                            _messenger.getStandardPoll().getHostData(),
                            new byte[]{(byte)iBanknoteTimeout, (byte)iBarcodeTimeout});
                    msgReply = _messenger.sendSyncMessage(msgHost);
                    if(msgReply != null)
                    {
                        processReply(msgHost, msgReply);
                    }
                    else
                    {
                        InvalidMessageException invEx = new InvalidMessageException("NULL response to SetEscrowTimeout");
                        Logger.log(invEx);
                        throw invEx;
                    }
                    break;
                }
                default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("SetEscrowTimeout", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
            }
        }
        catch (NoSuchFieldException ex)
        {
            Logger.log("Exception during setEscrowTimeout", ex);
        }
    }

    @Override
    public void setRecyclerNoteTableEnables(int[] noteTableIndices)
            throws OperationNotAllowedException, DocumentIndexOutOfRangeException,
                NegativeAcknowledgementException, InvalidMessageException, Exception
    {
        EbdsMessage msgHost, msgReply;
        try
        {
            switch(_deviceState)
            {
                case IDLE:
                case HOST_DISABLED:
                {
                    // Allowed.
                    break;
                }
                default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("SetRecyclerNoteTableEnables",
                            _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
            }
            // Index n from 1 to 7 sets bit n−1 of the first enable byte, so indexes [1, 3] give
            // 0x05. For every accepted index the second byte stays zero.
            byte bytEnable1 = 0, bytEnable2 = 0;
            for(int index : noteTableIndices)
            {
                if(index <= 0 || index > MAX_SUPPORTED_SCR_NOTE_TABLE_ENTRIES)
                {
                    DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(
                            String.format("Cannot enable index %d for recycling. Value must be between 1 and %d inclusive.",
                            index, MAX_SUPPORTED_SCR_NOTE_TABLE_ENTRIES));
                    Logger.log(docEx);
                    throw docEx;
                }
                if(index <= 7)
                {
                    bytEnable1 |= (byte)(1 << (index - 1));
                }
                else if(index >= 7)
                {
                    bytEnable2 |= (byte)(1 << (index - 8));
                }
            }
            msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.SET_RECYCLER_NOTE_VALUE_ENABLES,
                    _messenger.getStandardPoll().getHostData(), new byte[]{bytEnable1, bytEnable2});
            msgReply = _messenger.sendSyncMessage(msgHost);
            if(msgReply != null)
            {
                byte[] arrData = msgReply.getResponseExtendedData();
                // Every reply, accepted or not, passes through processReply before the outcome is
                // reported.
                if(arrData.length == 1)
                {
                    // On acceptance the recycler table is marked for refetch.
                    // isInitializationComplete then fails, so the device-state pass reports
                    // INITIALIZING and fetches the table again.
                    if(arrData[0] == 0x01)
                    {
                        // We need to grab the latest SCR note table.
                        _bNeedToFetchSCRNoteTable = true;
                        processReply(msgHost, msgReply);
                    }
                    else if(arrData[0] == 0x00)
                    {
                        processReply(msgHost, msgReply);
                        NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                                String.format("'%s' was negatively acknowledged while in device state '%s'", "SetRecyclerNoteTableEnables", _deviceState),
                                "SetRecyclerNoteTableEnables");
                        Logger.log(nakEx);
                        throw nakEx;
                    }
                    else
                    {
                        processReply(msgHost, msgReply);
                        Exception ex = new Exception(String.format(
                                "Unexpected response to SetRecyclerNoteTableEnables. Received a data byte of %02X",
                                arrData[0]));
                        Logger.log(ex);
                        throw ex;
                    }
                }
                else
                {
                    processReply(msgHost, msgReply);
                    Exception ex = new Exception(String.format(
                            "Unexpected response to SetRecyclerNoteTableEnables. Received a data length of %02X",
                            arrData.length));
                    Logger.log(ex);
                    throw ex;
                }
            }
            else
            {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to SetRecyclerNoteTableEnables");
                Logger.log(invEx);
                throw invEx;
            }
        }
        catch (NoSuchFieldException ex)
        {
            Logger.log("Exception during setRecyclerNoteTableEnables", ex);
        }
    }

    @Override
    public void setRecyclerNoteTableEnablesAsync(int[] noteTableIndices)
            throws OperationNotAllowedException, DocumentIndexOutOfRangeException
    {
        switch(_deviceState)
        {
            case IDLE:
            case HOST_DISABLED:
            {
                if(isBusy())
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException(
                            String.format("Cannot execute '%s'. Another asynchronous operation is in progress.", "SetRecyclerNoteTableEnablesAsync"));
                    Logger.log(ex);
                    throw ex;
                }
                // Indexes are checked here so range errors reach the caller directly. The state
                // and the reply are checked again on the worker.
                for(int index : noteTableIndices)
                {
                    if(index <= 0 || index > MAX_SUPPORTED_SCR_NOTE_TABLE_ENTRIES)
                    {
                        DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(
                                String.format("Cannot enable index %d for recycling. Value must be between 1 and %d inclusive.",
                                index, MAX_SUPPORTED_SCR_NOTE_TABLE_ENTRIES));
                        Logger.log(docEx);
                        throw docEx;
                    }
                }
                _bIsBusy = true;
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Exception exReturn = null;
                        try
                        {
                            boolean bComplete = false;
                            setRecyclerNoteTableEnables(noteTableIndices);
                            while(!bComplete)
                            {
                                // Wait for a device state change event to occur, which will inform us whether the command
                                // failed or not.
                                _lock_Async.lock();
                                try
                                {
                                    _bAsyncCancellationRequested = false;
                                    if(!_cond_Async.await(ASYNC_TIMEOUT_DEFAULT, TimeUnit.MILLISECONDS))
                                        throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
                                    switch(_deviceState)
                                    {
                                        case INITIALIZING:
                                        {
                                            // Not done, wait again.
                                            break;
                                        }
                                        case IDLE:
                                        case HOST_DISABLED:
                                        {
                                            // Good enough!
                                            bComplete = true;
                                            break;
                                        }
                                        default:
                                        {
                                            throw new AsynchronousRequestInterruptedException(
                                                    "SetRecyclerNoteTableEnablesAsync", _deviceState);
                                        }
                                    }
                                }
                                finally
                                {
                                    _lock_Async.unlock();
                                }
                            }
                        }
                        catch (Exception ex)
                        {
                            Logger.log("ASYNC", ex);
                            exReturn = ex;
                        }
                        final AsyncCompletedEvent event = new AsyncCompletedEvent(Recycler.this, false, exReturn);
                        synchronized(_lock_Listener)
                        {
                            _executor.execute(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Logger.log("SetRecyclerNoteTableEnablesCompleted", _lstAsyncListeners.size(), event.toString());
                                    for(IRecyclerAsynchronousEventListener listener : _lstAsyncListeners)
                                    {
                                        listener.setRecyclerNoteTableEnablesCompleted(event);
                                    }
                                }
                            });
                        }
                        _bIsBusy = false;
                    }
                });
                t.start();
                return;
            }
            default:
            {
                OperationNotAllowedException ex = new OperationNotAllowedException(
                        "SetRecyclerNoteTableEnablesAsync", _deviceState);
                Logger.log(ex);
                throw ex;
            }
        }
    }

    @Override
    public void stackDocument() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        if (_deviceState != DeviceState.ESCROWED) {
            OperationNotAllowedException ex = new OperationNotAllowedException("StackDocument", _deviceState);
            Logger.log(ex);
            throw ex;
        }

        // A device with multi-note escrow takes the document into escrow storage. Otherwise the
        // cached tables choose between recycler and cassette.
        if (_deviceCapabilities != null && _deviceCapabilities.isMultiNoteEscrowSupported()) {
            stackDocumentToEscrow();
        } else {
            // A banknote goes to the recycler only when recycling is enabled for it and its
            // recycler entry exists and is not full. An enabled note whose entry is missing goes
            // to the cassette, because the full flag starts true.
            boolean bIsRecycled = false;
            boolean bIsRecyclerFull = true;

            // Grab the _banknote for the inserted _document
            // A barcode ticket has no banknote entry and goes to the cassette.
            Banknote banknoteTmp = _docInTransaction instanceof Banknote ? (Banknote) _docInTransaction : null;

            if (banknoteTmp != null) {
                bIsRecycled = banknoteTmp.isRecyclingEnabled();

                if (bIsRecycled) {
                    // Find the note's recycler note table entry
                    RecyclerNoteTableEntry recyclerEntryTmp =
                            Util.findRecyclerNoteTableEntry(banknoteTmp.getValueString(), _lstSCRNoteTable);

                    if (recyclerEntryTmp != null) {
                        bIsRecyclerFull = recyclerEntryTmp.isRecyclerFull();
                    }

                }
            }

            // If the _document is notRecyclable OR the _document is enabled for recyclable but the recyclable hoppers are full.
            if (!bIsRecycled || bIsRecyclerFull) {
                stackDocumentToCassette();
            } else {
                stackDocumentToRecycler();
            }
        }
    }

    @Override
    public void stackDocumentToCassette() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            if (_deviceState != DeviceState.ESCROWED) {
                OperationNotAllowedException ex = new OperationNotAllowedException("StackDocumentToCassette", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
            // This command sets bit 0x20 of host data byte 1, where returnDocument sets 0x40. The
            // recycler and escrow variants vary the final byte instead.
            arrHostDataBytes[1] |= 0x20;

            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to StackDocumentToCassette");
                Logger.log(invEx);
                throw invEx;
            } else if (msgReply.isNak()) {
                NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                        String.format("'%s' was negatively acknowledged while in device state '%s'",
                                "StackDocumentToCassette",
                                _deviceState),
                        "StackDocumentToCassette");
                Logger.log(nakEx);
                throw nakEx;
            } else {
                processReply(msgHost, msgReply);
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during stackDocumentToCassette", ex);
        }
    }

    @Override
    public void stackDocumentToEscrow() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            if (_deviceState != DeviceState.ESCROWED) {
                OperationNotAllowedException ex = new OperationNotAllowedException("StackDocumentToEscrow", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
            // The final byte 2 selects this command; stackDocumentToRecycler sends 1.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 2);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to StackDocumentToEscrow");
                Logger.log(invEx);
                throw invEx;
            } else if (msgReply.isNak()) {
                NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                        String.format("'%s' was negatively acknowledged while in device state '%s'",
                                "StackDocumentToEscrow",
                                _deviceState),
                        "StackDocumentToEscrow");
                Logger.log(nakEx);
                throw nakEx;
            } else {
                processReply(msgHost, msgReply);
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during stackDocumentToEscrow", ex);
        }
    }

    @Override
    public void stackDocumentToRecycler() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            if (_deviceState != DeviceState.ESCROWED) {
                OperationNotAllowedException ex = new OperationNotAllowedException("StackDocumentToRecycler", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 1);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if (msgReply == null) {
                InvalidMessageException invEx = new InvalidMessageException("NULL response to StackDocumentToRecycler");
                Logger.log(invEx);
                throw invEx;
            } else if (msgReply.isNak()) {
                NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                        String.format("'%s' was negatively acknowledged while in device state '%s'",
                                "StackDocumentToRecycler",
                                _deviceState),
                        "StackDocumentToRecycler");
                Logger.log(nakEx);
                throw nakEx;
            } else {
                processReply(msgHost, msgReply);
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during stackDocumentToRecycler", ex);
        }
    }

    @Override
    public void storeEscrowedDocuments() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException {
        try {
            switch (_deviceState) {
                case IDLE_IN_ESCROW_SESSION:
                case HOST_DISABLED_IN_ESCROW_SESSION:
                case ESCROW_STORAGE_FULL:
                    byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
                    EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, arrHostDataBytes, (byte) 4);
                    EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

                    if (msgReply == null) {
                        InvalidMessageException invEx = new InvalidMessageException("NULL response to StoreEscrowedDocuments");
                        Logger.log(invEx);
                        throw invEx;
                    } else if (msgReply.isNak()) {
                        NegativeAcknowledgementException nakEx = new NegativeAcknowledgementException(
                                String.format("'%s' was negatively acknowledged while in device state '%s'",
                                        "StoreEscrowedDocuments",
                                        _deviceState),
                                "StoreEscrowedDocuments");
                        Logger.log(nakEx);
                        throw nakEx;
                    } else {
                        processReply(msgHost, msgReply);
                    }
                    break;
                default:
                    OperationNotAllowedException ex = new OperationNotAllowedException("StoreEscrowedDocuments", _deviceState);
                    Logger.log(ex);
                    throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during storeEscrowedDocuments", ex);
        }
    }

    private boolean areBanknoteTablesComplete() {
        return !_bNeedToFetchSCRNoteTable && !_bNeedToFetchBanknoteTable;
    }

    /**
     * Initialization is done when both tables are fetched, the banknote enables are sent, the
     * note-retrieved feature is on and capabilities are known. Until then processReply_DeviceState
     * reports INITIALIZING except in the cases it lists.
     */
    private boolean isInitializationComplete() {
        return areBanknoteTablesComplete()
                && !_bNeedToSetBanknoteEnables
                && !_bNeedToEnableNoteRetrievedFeature
                && _deviceCapabilities != null;
    }

    /**
     * States in which the type 6 identity queries may be sent. ESCROWED, DOWNLOADING, DISCONNECTED
     * and the states where notes are moving are excluded.
     */
    private boolean isSafeToSendBasicQueries() {
        switch (_deviceState) {
            case IDLE:
            case IDLE_IN_ESCROW_SESSION:
            case HOST_DISABLED:
            case HOST_DISABLED_IN_ESCROW_SESSION:
            case ESCROW_STORAGE_FULL:
            case POWERING_UP:
            case DISABLED:
                return true;
            default:
                return false;
        }
    }

    /**
     * Handles every reply, whether from the poll or from a command. It counts null replies, lets
     * NAK and download replies at most set DOWNLOADING, and gives the first two replies a minimal
     * pass. Other replies update cassette and transport status, document events, misc responses
     * and device state, with events held until the state is set. It then reads pending summary
     * reports, closes after too many failed initialization steps, and runs the per-state actions,
     * including one pass of the initialization steps.
     */
    private void processReply(EbdsMessage host, EbdsMessage reply) {
        try {
            if (reply == null) {
                _iConsecutiveNullResponses++;

                if (_iConsecutiveNullResponses >= MAX_NULL_RESPONSES) {
                    initSystemState();
                }

                return;
            }

            _iConsecutiveNullResponses = 0;

            // A NAK leaves all cached state as it was.
            if (reply.isNak() || reply.getMessageType() == EbdsMessageType.DOWNLOAD) {
                if (reply.getMessageType() == EbdsMessageType.DOWNLOAD) {
                    setDeviceState(DeviceState.DOWNLOADING);
                }

                return;
            }

            // After initSystemState, the first and second replies raise only stacked, dispensed or
            // retrieved events and the transport-opened-while-off event. The third reply gets full
            // processing.
            if (_iPollCount < 2)
            {
                _iPollCount++;

                // Process minimal reply info to get device state ready to support queries.
                if (reply.isStacked() || reply.isDispensed() || reply.isRetrieved()) {
                    processReply_DocumentStatus(reply);
                }

                if (reply.isTransportOpen() && reply.isPowerUp()) {
                    Logger.log("TransportOpenedWhilePoweredOff", _eventController.getListenerCount());
                    _eventController.raiseEvent("transportOpenedWhilePoweredOff", null);
                }

                return;
            }
            // Captured before the state update, so the DISABLED case below can tell that the
            // disabled reason has changed.
            DisabledReason disabledReason_Previous = getDisabledReason();
            DeviceState deviceState_Previous = _deviceState;

            // Hold all events that are raised in following processReply calls.
            _eventController.setHoldEvents(true);

            processReply_CassetteTransport(reply);

            // A reply that is not a power-up reply, or that is escrowed, re-arms the stacked and
            // dispensed events.
            if (!reply.isPowerUp() || reply.isEscrowed()) {
                // Clear the unacknowledged document event.
                _docEventNotAcked = null;
            }

            processReply_DocumentStatus(reply);
            processReply_MiscResponses(reply);
            processReply_DeviceState(host, reply);

            // -------------------------------------------------
            // Raise all held events
            // -------------------------------------------------
            _eventController.setHoldEvents(false);

            // Dont process the missing notes summary yet if the scrnote table is outdated
            if (reply.isMissingNotesReportReady()) {
                if (!_bNeedToFetchSCRNoteTable) {
                    processMissingNotesDetected(_lstSCRNoteTable);
                    _bSkipInternalCountAdjustmentForMissingSummary = false;
                } else {
                    _bSkipInternalCountAdjustmentForMissingSummary = true; // cant allow processMissingNotesDetected to update stores
                }
            }

            // Dont process the escrow summary yet if one or both of the banknote and scrnote tables is outdated
            if (reply.isEscrowSessionReportReady()) {
                // If only the banknote table is outdated, the report is not read now, and the skip
                // flag keeps its previous value.
                if (!_bNeedToFetchSCRNoteTable && !_bNeedToFetchBanknoteTable) {
                    processEscrowSessionSummaryReport(_lstSCRNoteTable, _lstBanknoteTable);
                    _bSkipInternalCountAdjustmentForEscrowSummary = false;
                } else if (_bNeedToFetchSCRNoteTable)
                {
                    _bSkipInternalCountAdjustmentForEscrowSummary = true; // cant allow processEscrowSessionSummaryReport to update stores
                }
            }

            //----------------------------------------------------------------
            // Device state actions
            //
            //  Perform any updates for pending operations if required.
            // -------------------------------------------------
            if (_iInitializationAttemptFailedCount >= INT_MAX_NUMBER_INITIALIZATION_RETRIES) {
                Logger.log("Unable to initialize the API. Intermittent communications are probably to blame.");
                close();
                return;
            }

            switch (_deviceState) {
                case IDLE:
                case HOST_DISABLED:
                    // An idle state ends any unknown-documents operation still marked active.
                    _stProcessUnknownDocumentsDetails.active = false;
                    break;

                case POWERING_UP:
                    // Enable the note-retrieved feature on power up, if needed
                    if (_bNeedToEnableNoteRetrievedFeature && !_bInitializationLock) {
                        // The note-retrieved feature is the only step tried while POWERING_UP. The
                        // other steps wait for INITIALIZING.
                        _bInitializationLock = true;

                        if (enableNoteRetrievedFeature()) {
                            _bNeedToEnableNoteRetrievedFeature = false;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }
                    break;

                case FAILURE:
                    // If we've fallen into a Failure we need to reset all run-down operations
                    _stDispenseByValueDetails.active = false;
                    _stFloatDownAllDetails.active = false;
                    _stProcessUnknownDocumentsDetails.active = false;

                    break;

                case DISABLED:
                    // A change of disabled reason within DISABLED raises deviceStateChanged again,
                    // since setDeviceState raises it only when the state itself changes. Entering
                    // DISABLED from another state is not reported twice, because the previous
                    // reason was then NOT_DISABLED.
                    if (disabledReason_Previous != DisabledReason.NOT_DISABLED
                            && disabledReason_Previous != getDisabledReason()) {
                        Logger.log("DeviceStateChanged", _eventController.getListenerCount(),
                                String.format("Device State = %s : Disabled Reason changed from %s to %s",
                                _deviceState, disabledReason_Previous, getDisabledReason()));

                        _eventController.raiseEvent("deviceStateChanged", new DeviceStateEvent(this, _deviceState));
                    }

                    // A newly found location other than NO_JAM also raises deviceStateChanged, and
                    // each query resets the throttle.
                    if (reply.isJammed()) {
                        // Throttle attempts to update jam location
                        if (_iJamLocationTestInterval-- <= 0) {
                            JammedReason eJamLocTmp = determineJammedReason();

                            if (_eJammedReason != eJamLocTmp && eJamLocTmp != JammedReason.NO_JAM) {
                                Logger.log("DeviceStateChanged", _eventController.getListenerCount(),
                                        String.format("Device State = %s : Jam Location changed from %s to %s",
                                        _deviceState, _eJammedReason, eJamLocTmp));

                                _eJammedReason = eJamLocTmp;

                                _eventController.raiseEvent("deviceStateChanged", new DeviceStateEvent(this, _deviceState));
                            }

                            _iJamLocationTestInterval = INT_JAM_LOCATION_QUERY_INTERVAL;
                        }
                    }

                    break;

                case INITIALIZING:
                    // If any of these tasks are neccessary, attempt to complete them one at a time.
                    if (_deviceCapabilities == null && !_bInitializationLock) {
                        // Capabilities are fetched without taking the initialization lock, while
                        // the table and enable steps below each take it.
                        if (!fetchDeviceCapabilities()) {
                            _iInitializationAttemptFailedCount++;
                        }
                    }
                    if (_bNeedToFetchBanknoteTable && !_bInitializationLock) {
                        _bInitializationLock = true;

                        // The fetch disables acceptance first, unless the reply shows an escrowed
                        // note or full escrow storage.
                        if (fetchBanknoteTable(!reply.isEscrowed() && !reply.isEscrowStorageFull())) {
                            _bNeedToFetchBanknoteTable = false;

                            /*
                             * To determine if we're installed for Multi Variant Currency we can look for unique
                             * ISO values in the Banknote table.
                             */
                            List<String> lstCurrencyCodes = new ArrayList<>();

                            // For example, a table with USD and CAD entries sets the multi-variant
                            // flag, and USD alone does not.
                            for (Banknote note : _lstBanknoteTable) {
                                if (!lstCurrencyCodes.contains(note.getISO())) {
                                    lstCurrencyCodes.add(note.getISO());
                                }
                            }

                            _bIsMultiVariantCurrencyInstalled = lstCurrencyCodes.size() > 1;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }

                    if (_bNeedToFetchSCRNoteTable && !_bInitializationLock) {
                        _bInitializationLock = true;

                        if (fetchRecyclerNoteTable(!reply.isEscrowed() && !reply.isEscrowStorageFull())) {
                            _bNeedToFetchSCRNoteTable = false;

                            /*
                             * Now that we know about the different Banknotes and RecyclerCurrencies,
                             * let's see if we're recycling more than one currency
                             */
                            List<String> lstCurrencyCodes = new ArrayList<>();

                            for (RecyclerNoteTableEntry note : _lstSCRNoteTable) {
                                // Only recycling-enabled entries count, so a second currency that
                                // is present but not recycled does not block dispense by value.
                                if (note.isRecyclingEnabled() && !lstCurrencyCodes.contains(note.getISO())) {
                                    lstCurrencyCodes.add(note.getISO());
                                }
                            }

                            _bAreMultipleCurrenciesBeingRecycled = lstCurrencyCodes.size() > 1;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }

                    // Enables need the banknote table, so this step waits for it. Every banknote
                    // index in the table is enabled.
                    if (_bNeedToSetBanknoteEnables && !_bNeedToFetchBanknoteTable && !_bInitializationLock) {
                        _bInitializationLock = true;
                        int[] arrBanknoteEnables = new int[_lstBanknoteTable.size()];

                        for (int i = 0; i < _lstBanknoteTable.size(); i++) {
                            arrBanknoteEnables[i] = _lstBanknoteTable.get(i).getIndex();
                        }

                        try {
                            // Passed as an internal request so it is allowed while INITIALIZING. A
                            // failure leaves the flag set for the next reply and does not count
                            // toward the retry limit.
                            setBanknoteEnables(arrBanknoteEnables, true);
                            _bNeedToSetBanknoteEnables = false;
                        } catch (Exception e) {
                            // Do nothing. The task will be reattempted on a later processReply call.
                        }

                        _bInitializationLock = false;
                    }

                    // If the call to enableNoteRetrievedFeature failed the first time,
                    // and we are still in the initialization state processReply will attempt to call it again.
                    if (_bNeedToEnableNoteRetrievedFeature && !_bInitializationLock) {
                        _bInitializationLock = true;

                        if (enableNoteRetrievedFeature()) {
                            _bNeedToEnableNoteRetrievedFeature = false;
                        } else {
                            _iInitializationAttemptFailedCount++;
                        }

                        _bInitializationLock = false;
                    }

                    break;

                default:
                    break;
            }

        } catch (Exception ex) {
            Logger.log("Exception during processReply", ex);
        }
    }

    /**
     * Cassette status is chosen in the order absent, full, present, so a reply with the cassette
     * absent and the full bit set reports REMOVED.
     */
    private void processReply_CassetteTransport(EbdsMessage reply) throws NoSuchFieldException {
        // Determine cassette status from poll reply.
        if (!reply.isCassettePresent()) {
            setCassetteStatus(CassetteStatus.REMOVED);
        } else if (reply.isCassetteFull()) {
            setCassetteStatus(CassetteStatus.FULL);
        } else {
            setCassetteStatus(CassetteStatus.PRESENT);
        }

        // Determine transport status from poll reply.
        setTransportStatus(reply.isTransportOpen() ? TransportStatus.OPENED : TransportStatus.CLOSED);
    }

    /**
     * Analyzes recycler poll states. Events such as document stacked and escrowed are handled here.
     */
    private void processReply_DocumentStatus(EbdsMessage reply) throws
            NoSuchFieldException, Exception {
        // The escrowed event is raised once per escrow. Any reply that is not an escrowed extended
        // recycler poll or barcode message after initialization re-arms it. The document is still
        // rebuilt on every escrowed poll, even when the event is held back.
        if (
            reply.isEscrowed() &&
            isInitializationComplete() &&
            reply.getMessageType() == EbdsMessageType.EXTENDED && (reply.getSubtype()
                    == EbdsType7Command.RECYCLER_POLL.getByteValue() || reply.getSubtype()
                    == EbdsType7Command.EXTENDED_BARCODE_MESSAGE.getByteValue())
        ) {
            _docInTransaction = buildDocumentObject(reply);
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            if (_bCanRaiseEscrowEvent) {
                Logger.log(
                      "DocumentStatusReported",
                      _eventController.getListenerCount(),
                      String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.ESCROWED,
                            _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                      )
                );
                _eventController.raiseEvent(
                        "documentStatusReported",
                        new DocumentStatusEvent(
                        this,
                        DocumentEvent.ESCROWED,
                        _docInTransaction,
                        _docInTransactionRoute
                ));
            }

            _bCanRaiseEscrowEvent = false;

        } else {
            _bCanRaiseEscrowEvent = true;
        }



        // Raise the document stacked event
        if (reply.isStacked() && _docEventNotAcked == null) {
            // A shadow from a recent disconnect is restored first, so buildDocumentObject and the
            // count update below see the restored tables.
            loadShadowConfigurationIfApplicable();

            IDocument docTmp = buildDocumentObject(reply);
            _docInTransaction = null;
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            // The stacked document is remembered, so a power-up reply that repeats the stacked
            // status does not raise it again.
            _docEventNotAcked = docTmp;

            DocumentRoute docRouteTmp;
            // The reply's recycler direction picks the route. A stacked reply with no listed
            // direction counts as customer to cassette, or on a multi-escrow device as escrow
            // storage to inventory with no document.
            switch (reply.getRecyclerDirection()) {
                case ESCROW_TO_RECYCLER:
                    docRouteTmp = DocumentRoute.CUSTOMER_TO_RECYCLER;
                    break;
                case RECYCLER_TO_CASHBOX:
                    docRouteTmp = DocumentRoute.RECYCLER_TO_CASSETTE;
                    break;
                case ESCROW_TO_ESCROW_STORAGE:
                    docRouteTmp = DocumentRoute.CUSTOMER_TO_ESCROW_STORAGE;
                    break;
                default:
                    if (_bIsMultiEscrow) {
                        docRouteTmp = DocumentRoute.ESCROW_STORAGE_TO_INVENTORY;
                        docTmp = null;
                    } else {
                        docRouteTmp = DocumentRoute.CUSTOMER_TO_CASSETTE;
                    }
                    break;
            }

            // Moves into and out of escrow storage change no recycler counts here.
            switch (docRouteTmp) {
                case CUSTOMER_TO_ESCROW_STORAGE:
                    break;
                case ESCROW_STORAGE_TO_INVENTORY:
                    break;
                default:
                    // Update the recycler note table
                    if (_lstSCRNoteTable != null && docTmp != null) {
                        // The Shadow Configuration document value string can be compared to the Recycler note table.
                        RecyclerNoteTableEntry entryTmp = Util.findRecyclerNoteTableEntry(
                                docTmp.getValueString(),
                                _lstSCRNoteTable
                        );
                        // Counts change only for recycling-enabled entries: one up into the
                        // recycler and one down out to the cashbox. Full means the count equals
                        // capacity exactly.
                        if (entryTmp != null && entryTmp.isRecyclingEnabled()) {
                            // Update the count of stacked notes
                            switch (reply.getRecyclerDirection()) {
                                case ESCROW_TO_RECYCLER:
                                    entryTmp.addCount(1);
                                    break;
                                case RECYCLER_TO_CASHBOX:
                                    entryTmp.subtractCount(1);
                                    break;
                                default:
                                    break;
                            }
                            // Set recycler full and empty flags
                            entryTmp.setRecyclerEmpty(entryTmp.getCount() == 0);
                            entryTmp.setRecyclerFull(entryTmp.getCount() == entryTmp.getCapacity());
                        }
                    }
                    break;
            }

            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.STACKED,
                            docTmp != null ? docTmp.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.STACKED,
                            docTmp,
                            docRouteTmp
                    )
            );
        }

        // The event carries the current document, and a non-null current document is logged after
        // the event.
        if (reply.isRejected()) {
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            loadShadowConfigurationIfApplicable();
            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.REJECTED,
                            _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.REJECTED,
                            _docInTransaction,
                            _docInTransactionRoute
                    )
            );

            if (_docInTransaction != null) {
                Logger.log(String.format(
                        "RUN TIME EXCEPTION - Document object is not null during the rejected event; %s",
                        _docInTransaction.toString()
                ));
            }
        }

        // Raise the dispensed event
        if (
                reply.getMessageType() == EbdsMessageType.EXTENDED &&
                reply.getSubtype() == EbdsType7Command.RECYCLER_POLL.getByteValue() &&
                reply.isDispensed()
        ) {
            // If a dispense was already reported and not yet re-armed, only the shadow is dropped.
            // Otherwise the dispensed note is built, its matching entry loses one note and the
            // event is raised.
            if (_docEventNotAcked != null) {
                clearShadowConfiguration();
            } else {
                loadShadowConfigurationIfApplicable();
                _docInTransaction = buildDocumentObject(reply);
                _docInTransactionRoute = DocumentRoute.RECYCLER_TO_CUSTOMER;
                _docEventNotAcked = _docInTransaction;
                if (_lstSCRNoteTable != null && _docInTransaction != null) {
                    // Entries are matched by value string, first match only, whether or not
                    // recycling is enabled for them.
                    for (var entry : _lstSCRNoteTable) {
                        if (entry.getValueString().equals(_docInTransaction.getValueString())) {
                            // Update the count of stacked notes
                            entry.subtractCount(1);
                            // Set recycler full and empty flags
                            entry.setRecyclerEmpty(entry.getCount() == 0);
                            entry.setRecyclerFull(entry.getCount() == entry.getCapacity());
                            break;
                        }
                    }
                }
                Logger.log(
                        "DocumentStatusReported",
                        _eventController.getListenerCount(),
                        String.format(
                                "Document Status = %s; %s",
                                DocumentEvent.DISPENSED,
                                _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                        )
                );
                _eventController.raiseEvent(
                        "documentStatusReported",
                        new DocumentStatusEvent(
                                this,
                                DocumentEvent.DISPENSED,
                                _docInTransaction,
                                _docInTransactionRoute
                        )
                );
                // On a power-up reply the document is forgotten right after the event.
                if (reply.isPowerUp()) {
                    _docInTransaction = null;
                    _docInTransactionRoute = DocumentRoute.NO_ROUTE;
                }
            }
        }

        // Raise the shuttle/document returned event
        if (reply.isReturned()) {
            // Returned events carry the current document and route as they stand, without clearing
            // them.
            loadShadowConfigurationIfApplicable();
            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.RETURNED,
                            _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.RETURNED,
                            _docInTransaction,
                            _docInTransactionRoute
                    )
            );
        }

        // Raise the document retrieved event
        if (
                reply.getMessageType() == EbdsMessageType.EXTENDED &&
                reply.getSubtype() == EbdsType7Command.RECYCLER_POLL.getByteValue() &&
                reply.isRetrieved()
        ) {
            loadShadowConfigurationIfApplicable();
            // The current document and route go to the event and are then cleared, so a second
            // retrieved reply reports a null document.
            IDocument docTmp = _docInTransaction;
            DocumentRoute docRouteTmp = _docInTransactionRoute;
            _docInTransaction = null;
            _docInTransactionRoute = DocumentRoute.NO_ROUTE;
            Logger.log(
                    "DocumentStatusReported",
                    _eventController.getListenerCount(),
                    String.format(
                            "Document Status = %s; %s",
                            DocumentEvent.RETRIEVED,
                            docTmp != null ? docTmp.toString() : "NULL"
                    )
            );
            _eventController.raiseEvent(
                    "documentStatusReported",
                    new DocumentStatusEvent(
                            this,
                            DocumentEvent.RETRIEVED,
                            docTmp,
                            docRouteTmp
                    )
            );
        }
    }

    /**
     * DEVICE and EXTENDED replies both update the jam reason and raise cheatDetected, and EXTENDED
     * replies also handle note-retrieved and clear-audit responses by subtype. The jam location is
     * queried here only when a jam first appears; later updates come from the throttled query in
     * processReply.
     */
    private void processReply_MiscResponses(EbdsMessage reply) throws
            NoSuchFieldException, Exception {
        switch (reply.getMessageType()) {
            case DEVICE:
                if (reply.isJammed()) {
                    if (_eJammedReason == JammedReason.NO_JAM) {
                        _eJammedReason = determineJammedReason();
                    }
                } else {
                    _eJammedReason = JammedReason.NO_JAM;
                    _iJamLocationTestInterval = INT_JAM_LOCATION_QUERY_INTERVAL;
                }

                if (reply.isCheated()) {
                    Logger.log("CheatDetected", _eventController.getListenerCount());
                    _eventController.raiseEvent("cheatDetected", null);
                }

                break;
            case EXTENDED:
                if (reply.isJammed()) {
                    if (_eJammedReason == JammedReason.NO_JAM) {
                        _eJammedReason = determineJammedReason();
                    }
                } else {
                    _eJammedReason = JammedReason.NO_JAM;
                    _iJamLocationTestInterval = INT_JAM_LOCATION_QUERY_INTERVAL;
                }

                if (reply.isCheated()) {
                    Logger.log("CheatDetected", _eventController.getListenerCount());
                    _eventController.raiseEvent("cheatDetected", null);
                }

                byte[] arrData;
                switch (EbdsType7Command.getEnum(reply.getSubtype())) {
                    case NOTE_RETRIEVED:
                        arrData = reply.getResponseExtendedData();
                        {
                            // Only one data byte is valid. 0x7F raises RETRIEVED with no route,
                            // 0x01 is accepted silently, and anything else throws, which ends
                            // processReply for this reply at its catch before the device-state
                            // pass.
                            if (arrData.length == 1) {
                                if ((0x7F) == (arrData[0])) {
                                    loadShadowConfigurationIfApplicable();
                                    Logger.log(
                                            "DocumentStatusReported",
                                            _eventController.getListenerCount(),
                                            String.format(
                                                    "Document Status = %s; %s",
                                                    DocumentEvent.RETRIEVED,
                                                    _docInTransaction != null ? _docInTransaction.toString() : "NULL"
                                            )
                                    );
                                    _eventController.raiseEvent(
                                            "documentStatusReported",
                                            new DocumentStatusEvent(
                                                    this,
                                                    DocumentEvent.RETRIEVED,
                                                    _docInTransaction,
                                                    DocumentRoute.NO_ROUTE
                                            )
                                    );
                                } else if (0x01 == arrData[0]) {
                                    // No error
                                } else {
                                    Exception ex = new Exception(String.format(
                                            "Unexpected data for 'Note Retrieved' event message. " +
                                            "Received a data byte of %02X",
                                            arrData[0]
                                    ));
                                    Logger.log(ex);
                                    throw ex;
                                }
                            } else {
                                Exception ex = new Exception(String.format(
                                        "Unexpected data length for 'Note Retrieved' event message. " +
                                        "Received a data length of %02X",
                                        arrData.length
                                ));
                                Logger.log(ex);
                                throw ex;
                            }
                            break;
                        }
                    case CLEAR_AUDIT_DATA:
                        arrData = reply.getResponseExtendedData();
                        // 0x10 and 0x11 raise clearAuditCompleted with false and with true. 0x00
                        // and 0x01 raise nothing here, and clearPerformanceAudit checks its own
                        // reply.
                        if (arrData.length == 1) {
                            switch (arrData[0]) {
                                case 0x10:
                                    Logger.log(
                                            "clearAuditCompleted",
                                            _eventController.getListenerCount()
                                    );
                                    _eventController.raiseEvent(
                                            "clearAuditCompleted",
                                            new BoolResponseEvent(
                                                    this,
                                                    false
                                            )
                                    );
                                    break;
                                case 0x11:
                                    Logger.log(
                                            "clearAuditCompleted",
                                            _eventController.getListenerCount()
                                    );
                                    _eventController.raiseEvent(
                                            "clearAuditCompleted",
                                            new BoolResponseEvent(
                                                    this,
                                                    true
                                            )
                                    );
                                    break;
                                case 0x00:
                                    break;
                                case 0x01:
                                    break;
                                default:
                                    Logger.log(String.format(
                                            "Unexpected value for Clear Audit Response. Detected %s",
                                            Util.stringifyByteArray(arrData)
                                    ));
                                    break;
                            }
                        } else {
                            Logger.log(String.format(
                                    "Unexpected number of data bytes for Clear Audit Response. " +
                                    "Expected 1 but detected %d : %s",
                                    arrData.length,
                                    Util.stringifyByteArray(arrData)
                            ));
                            break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case CALIBRATION:
                break;
            default:
                break;
        }
    }

    /**
     * Maps a reply to one state by testing its bits in a fixed priority order, then applies
     * overrides: INITIALIZING while initialization is incomplete, and next steps of multi-step
     * operations, which report FLOATING_DOWN or DISPENSING. A reply that matches nothing,
     * including an unknown message type, yields DISCONNECTED unless an override applies.
     */
    private void processReply_DeviceState(EbdsMessage host, EbdsMessage reply) throws
            NoSuchFieldException, Exception {
        DeviceState stateTmp = DeviceState.DISCONNECTED;
        switch (reply.getMessageType()) {
            case DEVICE:
            case CALIBRATION:
            case EXTENDED:
                // Failure bit overrides all other bits
                if (reply.isFailure()) {
                    stateTmp = DeviceState.FAILURE;

                } else if (reply.isCalibrating()) {
                    stateTmp = DeviceState.CALIBRATING;

                } else if (reply.isDisabled() && (
                        // Disabled and Unsafe here
                        // If disabled bit is set and any of the following are true: Unsafe bit [cassette door open], cassette full or not present bits [cassette out or full], or jam bit
                        !reply.isCassettePresent() ||
                        reply.isCassetteFull() ||
                        reply.isTransportOpen() ||
                        reply.isJammed()
                )) {
                    stateTmp = DeviceState.DISABLED;

                } else if (reply.isUnknownDocumentsDetected()) {
                    // Unknown documents together with a recycler direction are being moved: toward
                    // the cashbox reads as FLOATING_DOWN and toward the customer as DISPENSING.
                    stateTmp = DeviceState.UNKNOWN_DOCUMENTS_DETECTED;
                    switch (reply.getRecyclerDirection()) {
                        case RECYCLER_TO_CASHBOX:
                            stateTmp = DeviceState.FLOATING_DOWN;
                            break;
                        case RECYCLER_TO_CUSTOMER:
                            stateTmp = DeviceState.DISPENSING;
                            break;
                        default:
                            break;
                    }

                } else if (reply.isEscrowed()) {
                    stateTmp = DeviceState.ESCROWED;

                } else if (isEscrowStoring(reply)) {
                    // While escrow storing, the state changes only on a stacking reply or on a
                    // summary reporting storing complete. Otherwise the current state stays.
                    if (reply.isStacking() || isESSRStatusComplete(reply)) {
                        stateTmp = DeviceState.ESCROW_STORING;
                    } else {
                        stateTmp = _deviceState;
                    }
                } else if (reply.isStacking()) {
                    stateTmp = DeviceState.STACKING;

                } else if (isRecyclerOperationInProgress(reply)) {
                    switch (reply.getRecyclerDirection()) {
                        case ESCROW_TO_RECYCLER:
                            // ESCROW_TO_RECYCLER with the idle bit reads as plain IDLE, without
                            // the escrow-session or host-disabled variants used below.
                            if (reply.isIdle()) {
                                stateTmp = DeviceState.IDLE;
                            } else {
                                stateTmp = DeviceState.STACKING;
                            }
                            break;
                        case RECYCLER_TO_CASHBOX:
                            // A stacked status reported on power up keeps the current device state
                            stateTmp = reply.isPowerUp() && reply.isStacked() ? _deviceState : DeviceState.FLOATING_DOWN;
                            break;
                        case ESCROW_TO_ESCROW_STORAGE:
                            // Idle replies here choose, in this order, full storage, host disabled
                            // in session (a disable command or all banknotes off), or idle in
                            // session.
                            if (reply.isIdle()) {
                                if (reply.isEscrowStorageFull()) {
                                    stateTmp = DeviceState.ESCROW_STORAGE_FULL;
                                } else if (host.isDisableCommand() || _bAreAllBanknotesDisabled) {
                                    stateTmp = DeviceState.HOST_DISABLED_IN_ESCROW_SESSION;
                                } else {
                                    stateTmp = DeviceState.IDLE_IN_ESCROW_SESSION;
                                }
                            } else {
                                stateTmp = DeviceState.ESCROW_STAGING;
                            }
                            break;
                        case RECYCLER_TO_CUSTOMER:
                            // If a dispensed status is reported on power up, then don't change the devicestate to dispensing
                            stateTmp = reply.isPowerUp() && reply.isDispensed() ? _deviceState : DeviceState.DISPENSING;
                            break;
                        default:
                            break;
                    }

                } else if (reply.isReturning()) {
                    stateTmp = DeviceState.RETURNING;

                } else if (reply.isAccepting()) {
                    stateTmp = DeviceState.ACCEPTING;

                } else if (reply.isEscrowStorageFull()) {
                    stateTmp = DeviceState.ESCROW_STORAGE_FULL;

                } else if (reply.isPowerUp()) {
                    // The power-up time feeds the shadow validity test in
                    // loadShadowConfigurationIfApplicable.
                    _dtPowerUpTimestamp = Calendar.getInstance().getTimeInMillis();
                    stateTmp = DeviceState.POWERING_UP;

                } else if (reply.isDisabled() && !isRecyclerOperationInProgress(reply)) {
                    stateTmp = DeviceState.DISABLED;

                    // Disabled replies shortly after power up keep the current device state
                    if (_iSuppressDisabledPollsAfterPowerUpCounter > 0) {
                        stateTmp = _deviceState;
                    } else if (host.getMessageType() == EbdsMessageType.EXTENDED) {
                        // A DISABLED reply to a note-retrieved or extended-inhibits command keeps
                        // the current state.
                        switch(EbdsType7Command.getEnum(host.getSubtype())) {
                            case NOTE_RETRIEVED:
                                // fall through
                            case SET_EXTENDED_NOTE_INHIBITS:
                                stateTmp = _deviceState;
                                break;
                            default:
                            break;
                        }
                    }
                } else if (reply.isEscrowSessionReportReady() || reply.isMissingNotesReportReady()) {
                    // A pending report keeps the current state until processReply reads it.
                    stateTmp = _deviceState;

                } else if (host.isDisableCommand() || _bAreAllBanknotesDisabled) {
                    // A disable command or an all-disabled banknote set turns an otherwise idle
                    // device into HOST_DISABLED, or into the in-session variant when escrowed
                    // documents remain in the system.
                    stateTmp = reply.areEscrowedDocsInSystem() ?
                            DeviceState.HOST_DISABLED_IN_ESCROW_SESSION :
                            DeviceState.HOST_DISABLED
                    ;
                }
                else if (reply.isIdle()) {
                    stateTmp = reply.areEscrowedDocsInSystem() ?
                            DeviceState.IDLE_IN_ESCROW_SESSION :
                            DeviceState.IDLE
                    ;
                }
                break;

            case DOWNLOAD:
                stateTmp = DeviceState.DOWNLOADING;
                break;

            case AUXILIARY:
                // Auxiliary replies keep the current state.
                stateTmp = _deviceState;
                break;

            default:
                break;
        }




        // Once the device no longer reports disabled, clear the flag that holds back initialization
        if (!reply.isDisabled()) {
            _bWaitForDisabledToClearBeforeResumingInit = false;
        }

        // The derived state becomes INITIALIZING unless initialization is complete, the code is
        // waiting for DISABLED to clear, or the device is powering up with no report pending. For
        // example, a POWERING_UP reading with a missing-notes report ready becomes INITIALIZING
        // while tables are still missing.
        if (
                !(
                        isInitializationComplete() ||
                        _bWaitForDisabledToClearBeforeResumingInit ||
                        (
                            stateTmp == DeviceState.POWERING_UP &&
                            !reply.isMissingNotesReportReady() &&
                            !reply.isEscrowSessionReportReady()
                        )
                )
        ) {
            stateTmp = DeviceState.INITIALIZING;
        }

        // On an idle reading the next float step is sent at once. If one was sent, the state stays
        // FLOATING_DOWN, so async waits see no idle state until the last entry is empty.
        if (_stFloatDownAllDetails.active) {
            if (DeviceState.IDLE == stateTmp || DeviceState.HOST_DISABLED == stateTmp) {
                floatDownAll_Execution(_stFloatDownAllDetails);
                if (_stFloatDownAllDetails.active) {
                    stateTmp = DeviceState.FLOATING_DOWN;
                }
            }
        }

        // Dispense by value continues the same way. After a first step of seven 1s for a request
        // of 12, the next idle reading sends the remaining 5 and reports DISPENSING.
        if (_stDispenseByValueDetails.active) {
            if (DeviceState.IDLE == stateTmp || DeviceState.HOST_DISABLED == stateTmp) {
                dispenseByValue_Execution(_stDispenseByValueDetails);
                if (_stDispenseByValueDetails.active) {
                    stateTmp = DeviceState.DISPENSING;
                }
            }
        }

        // An unknown-documents operation advances only from an UNKNOWN_DOCUMENTS_DETECTED reading.
        // While a step is sent, the state shows the motion of the stored command.
        if (_stProcessUnknownDocumentsDetails.active) {
            if (DeviceState.UNKNOWN_DOCUMENTS_DETECTED == stateTmp) {
                processUnknownDocuments_Execution(_stProcessUnknownDocumentsDetails);
                if (_stProcessUnknownDocumentsDetails.active) {
                    switch (_stProcessUnknownDocumentsDetails.operation) {
                        case DISPENSE_BILLS:
                            stateTmp = DeviceState.DISPENSING;
                            break;
                        default:
                            stateTmp = DeviceState.FLOATING_DOWN;
                            break;
                    }
                }
            }
        }

        // Every power-up reply refreshes the counter, and other replies count it down. The
        // DISABLED test above runs before this decrement, so all of the first ten non-power-up
        // replies after power up are covered.
        if (reply.isPowerUp()) {
            // Suppress disabled states reported during the first 10 polls after power up
            _iSuppressDisabledPollsAfterPowerUpCounter = INT_MAX_NUMBER_DISABLED_AFTER_POWERUP_POLLS;
        } else if (_iSuppressDisabledPollsAfterPowerUpCounter > 0) {
            _iSuppressDisabledPollsAfterPowerUpCounter--;
        }

        // The reply to the unknown-documents command itself, processed while its lock is set,
        // leaves the device state as it is.
        if (_stProcessUnknownDocumentsDetails.lock) {
            stateTmp = _deviceState;
        }

        setDeviceState(stateTmp);
    }


    //region Private Methods

    
    private boolean fetchRecyclerNoteTable(boolean disableAcceptance) throws Exception
    {
        // Requests recycler table entries 1, 2, 3 and so on until the device returns a null entry,
        // so three entries take four requests. The cached table is null during the fetch and set
        // only when it completes. Each entry's recycling flag is copied to the matching banknote
        // entries. Polling is resumed before each true or false return.
        if(disableAcceptance)
            disableAcceptance(true);

        int iCounter = 1;
        List<RecyclerNoteTableEntry> lstReturn = new ArrayList<>();
        _lstSCRNoteTable = null;

        try
        {
            RecyclerNoteTableEntry scrNoteEntry;

            do
            {
                EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.REQUEST_RECYCLER_TABLE, _messenger.getStandardPoll().getHostData(), (byte) iCounter);
                EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

                if (msgReply == null) {
                    _messenger.setPolling(true);
                    return false;
                }

                if (msgReply.isNak()) {
                    _messenger.setPolling(true);

                    // A NAK while disabled holds back initialization until a reply without the
                    // disabled bit arrives.
                    if (msgReply.isDisabled())
                        _bWaitForDisabledToClearBeforeResumingInit = true;

                    return false;
                }

                scrNoteEntry = RecyclerNoteTableEntry.buildEntryFromEBDSMessage(msgReply);

                if (scrNoteEntry != RecyclerNoteTableEntry.NULL_ENTRY) {

                    if (_lstBanknoteTable != null) {
                        List<Banknote> lstBanknoteEntries = Util.findBanknoteEntries(scrNoteEntry.getValueString(), _lstBanknoteTable);

                        for (Banknote bnEntry : lstBanknoteEntries)
                            bnEntry.setRecyclingEnabled(scrNoteEntry.isRecyclingEnabled());
                    }

                    lstReturn.add(scrNoteEntry);
                }

                iCounter++;
            } while (scrNoteEntry != RecyclerNoteTableEntry.NULL_ENTRY);
        }
        catch(NoSuchFieldException | InvalidMessageException ex)
        {
            Logger.log(ex);
            throw ex;
        }

        _messenger.setPolling(true);
        _lstSCRNoteTable = lstReturn;
        return true;
    }

    /**
     * Same request loop for the banknote table, numbered from 1. Recycling flags come from the
     * recycler table when it is cached. A null or NAK reply leaves the cached table null and
     * returns false.
     */
    private boolean fetchBanknoteTable(boolean disableAcceptance) throws Exception
    {
        if(disableAcceptance)
            disableAcceptance(true);

        int iCounter = 1;
        List<Banknote> lstReturn = new ArrayList<>();
        _lstBanknoteTable = null;

        try
        {
            Banknote banknoteEntry;

            do
            {
                EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.EXTENDED_NOTE_MESSAGE, _messenger.getStandardPoll().getHostData(), (byte)iCounter);
                EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

                if(msgReply == null || msgReply.isNak())
                {
                    _messenger.setPolling(true);
                    return false;
                }

                banknoteEntry = Banknote.buildEntryFromEBDSMessage(msgReply, _lstBanknoteTable);

                if(banknoteEntry != Banknote.NULL_ENTRY)
                {
                    if(_lstSCRNoteTable != null)
                    {
                        RecyclerNoteTableEntry scrNoteEntry = Util.findRecyclerNoteTableEntry(banknoteEntry.getValueString(), _lstSCRNoteTable);

                        if(scrNoteEntry != null)
                            banknoteEntry.setRecyclingEnabled(scrNoteEntry.isRecyclingEnabled());
                    }

                    lstReturn.add(banknoteEntry);
                }

                iCounter++;
            } while(banknoteEntry != Banknote.NULL_ENTRY);
        }
        catch(NoSuchFieldException | InvalidMessageException ex)
        {
            Logger.log(ex);
            throw ex;
        }

        _messenger.setPolling(true);
        _lstBanknoteTable = lstReturn;
        return true;
    }

    /**
     * The maximum denomination count comes from the highest of the four low bits set in data byte
     * 2, so 0x01 gives 1 and 0x05 gives 3. Bit 0x10 of byte 1 is passed to DeviceCapabilities, and
     * the multi-escrow flag is read back from the result.
     */
    private boolean fetchDeviceCapabilities()
    {
        try
        {
            // Reset first, so a failed query leaves multi-escrow off.
            _bIsMultiEscrow=false;
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_DEVICE_CAPABILITES);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if(msgReply == null || msgReply.isNak())
                return false;

            byte[] arrTmp = msgReply.getResponseExtendedData();

            int iMaxDenoms = 0;

            if((arrTmp[2] & 0x01) > 0)
                iMaxDenoms = 1;

            if((arrTmp[2] & 0x02) > 0)
                iMaxDenoms = 2;

            if((arrTmp[2] & 0x04) > 0)
                iMaxDenoms = 3;

            if((arrTmp[2] & 0x08) > 0)
		iMaxDenoms = 4;


            _deviceCapabilities = new DeviceCapabilities(false, (arrTmp[1] & 0x10) > 0, iMaxDenoms);
            _bIsMultiEscrow = _deviceCapabilities.isMultiNoteEscrowSupported();
            
            return true;
        }
        catch(InvalidMessageException | NoSuchFieldException ex)
        {
            _deviceCapabilities = null;
            Logger.log("Exception while building the Device Capabilities Entry", ex);
        }

        return false;
    }

    /**
     * Sends the note-retrieved command with value 1. A single data byte of 1 means success, and
     * that reply is processed; 0 means try again later. Polling is resumed only after a null or
     * NAK reply.
     */
    private boolean enableNoteRetrievedFeature()
    {
        try
        {
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.NOTE_RETRIEVED, _messenger.getStandardPoll().getHostData(), (byte)1);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if(msgReply == null || msgReply.isNak())
            {
                _messenger.setPolling(true);
                return false;
            }

            byte[] arrData = msgReply.getResponseExtendedData();

            if(arrData.length == 1)
            {
                if(arrData[0] == 1)
                {
                    processReply(msgHost, msgReply);
                    return true;
                }
                else if(arrData[0] == 0)
                {
                    Logger.log("Negative acknowledgement for EnableNoteRetreivedFeature. Will try again later.");
                    return false;
                }
                else
                {
                    Logger.log(String.format("Unexpected response to EnableNoteRetreivedFeature. Received a data byte of %02X", arrData[0]));
                    return false;
                }
            }
            else
            {
                Logger.log(String.format("Unexpected response to EnableNoteRetreivedFeature. Received a data length of %02d", arrData.length));
                return false;
            }
        }
        catch(InvalidMessageException | NoSuchFieldException ex)
        {
            Logger.log("Exception during enableNoteReteivedFeature", ex);
        }

        return false;
    }

    /**
     * Restores the tables, capabilities and current document saved at disconnect, once, on the
     * first document event after reconnecting. Example: disconnected at 0 ms, powered up at 40000
     * ms and now 50000 ms, both gaps exceed 35000, so the shadow is dropped. With power up at
     * 20000 ms it is restored.
     */
    private void loadShadowConfigurationIfApplicable()
    {
        //Do nothing if the shadow hasn't been initialized yet
        if(_lstSCRNoteTable_Shadow == null)
            return;

        //Clear the shadow configuration if the time since the port was disconnected is longer than 35 seconds
        //AND
        //the time from when the port was disconnected and power up was completed is longer than 35 seconds
        Calendar cal = Calendar.getInstance();

        if((cal.getTimeInMillis() - _dtDisconnectTimestamp) > TIMEOUT_INVALID_SHADOW &&
            (_dtPowerUpTimestamp - _dtDisconnectTimestamp) > TIMEOUT_INVALID_SHADOW)
        {
            //Clear the shadow configuration and exit the function
            _lstSCRNoteTable_Shadow = null;
            _lstBanknoteTable_Shadow = null;
            _deviceCapabilities_Shadow = null;
            _docInTransaction_Shadow = null;

            return;
        }

        //Load the shadow configuration into the real fields
        _lstSCRNoteTable = _lstSCRNoteTable_Shadow;
        _lstBanknoteTable = _lstBanknoteTable_Shadow;
        _deviceCapabilities = _deviceCapabilities_Shadow;
        _docInTransaction = _docInTransaction_Shadow;
        _docInTransactionRoute = _docInTransactionRoute_Shadow;

        //Clear the shadow configuration
        clearShadowConfiguration();
    }

    private void clearShadowConfiguration()
    {
        //Empty the shadow configuration
        _lstSCRNoteTable_Shadow = null;
        _lstBanknoteTable_Shadow = null;
        _deviceCapabilities_Shadow = null;
        _docInTransaction_Shadow = null;
        _docInTransactionRoute_Shadow = DocumentRoute.NO_ROUTE;
    }

    /**
     * Reads the missing-note report and subtracts each missing count from the matching recycler
     * entry, unless adjustment is being skipped. missingNotesReported is raised only when some
     * document is missing.
     */
    private void processMissingNotesDetected(List<RecyclerNoteTableEntry> scrNoteTable) throws Exception
    {
        try
        {
            // This log line is written even when no event follows.
            Logger.log("MissingNotesReported", _eventController.getListenerCount());
            
            //Build an EbdsMessage object to send to the host
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.MISSING_NOTE_REPORT, _messenger.getStandardPoll().getHostData());
            
            //Send the request to the device - blocks until the device responds
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
                        
            //Parse the response into a more usefuly class
            MissingNotesEvent report = MissingNotesEventBuilder.buildEntryFromEbdsMessage(this, msgReply, _bAreMultipleCurrenciesBeingRecycled, scrNoteTable);
            
            //If the report has entries in it for documents missing, do stuff here and raise an event
            //Else do nothing as there was no missing document
            if(report.getTotalDocumentsMissing() > 0) {
                //Logic for updating recycler note counts by subtracting missing documents from the count
                if(!_bSkipInternalCountAdjustmentForMissingSummary)
                {
                    for(DocumentReportEntry docEntry : report.getDocumentEntries())
                    {
                        RecyclerNoteTableEntry scrNoteEntryTmp = Util.findRecyclerNoteTableEntry(docEntry.getValueString(), scrNoteTable);

                        if(scrNoteEntryTmp != null)
                        {
                            // Matching is by value string, and documents with no recycler entry
                            // are skipped.
                            scrNoteEntryTmp.subtractCount(docEntry.getMissingCount());
                            scrNoteEntryTmp.setRecyclerEmpty(scrNoteEntryTmp.getCount() == 0);
                            scrNoteEntryTmp.setRecyclerFull(scrNoteEntryTmp.getCount() == scrNoteEntryTmp.getCapacity());
                        }
                    }
                }

                //Raise the event now that the report message has been parsed and the counts adjusted
                _eventController.raiseEvent("missingNotesReported", report);
            }
            
        }
        catch(NoSuchFieldException | InvalidMessageException ex)
        {
            Logger.log("Exception while building the MissingNoteReport Entry", ex);
            throw ex;
        }
    }
    
    /* Requests each escrow session summary report from the device until the last one, collects the document entries of all reports and raises a single event for them */
    private void processEscrowSessionSummaryReport(List<RecyclerNoteTableEntry> scrNoteTable, List<Banknote> banknoteTable) throws Exception
    {
        List<DocumentReportEntry> lstDocumentReportEntries = new ArrayList<>(); //List to hold each of the document entries processed by the SCR
        // Document entries start at data byte 3 and take 6 bytes each, so 15 data bytes hold
        // entries at 3 and 9. Byte 1 equal to 0x01 marks the last report, and byte 2 is the
        // status.
        byte[] arrDocEntryData = new byte[6];
        // Report numbers start at 1 and go up by one per request until a reply marks itself last.
        byte bytReportNumber = 0x01;
        EscrowSessionStatus statusExternalTmp = EscrowSessionStatus.STORING_COMPLETE;

        Logger.log("EscrowSessionSummaryReported", _eventController.getListenerCount());
        
        try
        {
            do
            {
                //Build the Host Message
                EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.ESCROW_SESSION_SUMMARY, _messenger.getStandardPoll().getHostData(), bytReportNumber);
                
                //Send the message and get the device response
                EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
                byte[] arrExtendedData = msgReply.getResponseExtendedData();
                
                //Status check to ensure the status does not change throughout the report parsing outlined below
                //Doesn't check the first Reply Message due to no status to check against
                if(bytReportNumber > 1) {
                    // From the second report on, the status byte must match the previous report's,
                    // or the whole summary is abandoned with an exception.
                    if(arrExtendedData[2] != statusExternalTmp.getByteValue())
                        throw new Exception(String.format("Detected a status change between escrow summary messages. Previous = '0x%02X' New = '0x%02X'", statusExternalTmp.getByteValue(), arrExtendedData[2]));
                }
                
                // Each summary reply also goes through the device-state pass, where
                // isESSRStatusComplete can move the state to ESCROW_STORING.
                processReply_DeviceState(msgHost, msgReply);
                
                //Status check to ensure valid status detected, exception thrown below if required
                switch(EscrowSessionReportStatus.getEnum(arrExtendedData[2])) {
                    case STORING_COMPLETE:
                    case IN_ESCROW_SESSION:
		    case OUT_OF_SERVICE:
		    case MISSING_DOCUMENTS:
		    case RETURNING_COMPLETE:
                        //Keep the status updated to the most recent report
                        statusExternalTmp = EscrowSessionStatus.getEnum(arrExtendedData[2]);
                        break;

                    default:
                        throw new Exception(String.format("Detected invalid escrow session summary status of '0x%02X'", arrExtendedData[2]));
                }

                //Each report can contain multiple DocumentReportEntry instances
                for(int i = 3; i < arrExtendedData.length; i += 6)
                {
                    //Copy only this 6 bytes to a separate segment for easy processing
                    System.arraycopy(arrExtendedData, i, arrDocEntryData, 0, arrDocEntryData.length);

                    //Send the data bytes to the document report entry
                    DocumentReportEntry docEntryTmp = DocumentReportEntry.buildEntryFromEscrowSessionData(arrDocEntryData, scrNoteTable, banknoteTable);

                    //If not a NULL_ENTRY (in most cases won't be), add it to the list
                    if(docEntryTmp != DocumentReportEntry.NULL_ENTRY)
                        lstDocumentReportEntries.add(docEntryTmp);
                }

                //Increment the report counter
                bytReportNumber++;

                //Logic for when all reports have been processed
                if(arrExtendedData[1] == 0x01)
                {
                    //Build the Escrow Session Summary Report Event Args object - this will be passed through to the EscrowSessionSummaryReported Event
                    EscrowSessionSummaryEvent report = new EscrowSessionSummaryEvent(this, _bIsMultiVariantCurrencyInstalled, statusExternalTmp, lstDocumentReportEntries.toArray(new DocumentReportEntry[0]));
                    
                    //Logic for skipping internal count adjustments if requested
                    //Raise the event for the report
                    if(!_bSkipInternalCountAdjustmentForEscrowSummary)
                    {
                        // Counts go up by each entry's stacked-to-recycler count, for
                        // recycling-enabled entries only, once, after the last report.
                        for(DocumentReportEntry docEntry : report.getDocumentEntries())
                        {
                            RecyclerNoteTableEntry scrNoteEntryTmp = Util.findRecyclerNoteTableEntry(docEntry.getValueString(), scrNoteTable);
                            
                            if(scrNoteEntryTmp != null && scrNoteEntryTmp.isRecyclingEnabled())
                            {
                                scrNoteEntryTmp.addCount(docEntry.getStackedToRecyclerCount());
                                scrNoteEntryTmp.setRecyclerEmpty(scrNoteEntryTmp.getCount() == 0);
                                scrNoteEntryTmp.setRecyclerFull(scrNoteEntryTmp.getCount() == scrNoteEntryTmp.getCapacity());
                            }
                        }
                    }

                    _eventController.raiseEvent("escrowSessionSummaryReported", report);
                    
                    //Exit the do loop if all reports have been processed
                    return;
                }
            } while(true);
        }
        catch(Exception ex)
        {
            Logger.log("Exception while building the EscrowSessionSummaryReport Entry", ex);
            throw ex;
        }
    }

    /**
     * Builds the three host data bytes of a standard poll. Byte 0 is 0x7F with acceptance on and
     * 0x00 with it off, and byte 1 is fixed. Byte 2 carries 0x10, the power-up policy byte, and
     * the barcode bit 0x02 only when acceptance is on. _powerUpPolicy must be set before this is
     * called.
     */
    private byte[] buildStandardHostDataBytes(boolean isAcceptanceEnabled)
    {
        byte byt0 = (byte)(isAcceptanceEnabled ? 0x7F : 0x00);
        byte byt2 = (byte)0x10; //Bit 4 of the byt2 must always be high
        byt2 |= _powerUpPolicy.getByteValue();

        if(isAcceptanceEnabled && _bIsBarcodeAcceptanceEnabled)
            byt2 |= 0x02;

        return new byte[]{byt0, (byte)0x1C, byt2};
    }

    /**
     * Sends the hardware status query synchronously. The reply is not passed to processReply.
     */
    private JammedReason determineJammedReason() 
    {
        try
        {
            JammedReason eReturn = JammedReason.JAMMED_UNKNOWN_LOCATION;
            
            EbdsMessage msgHardwareStatusQuery = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_HARDWARE_STATUS);
            EbdsMessage msgRespTmp = _messenger.sendSyncMessage(msgHardwareStatusQuery);
            
            // Only an auxiliary reply carries the jam location in its first byte. No reply, any
            // other reply type or an exception gives the unknown location.
            if(msgRespTmp != null && EbdsMessageType.AUXILIARY == msgRespTmp.getMessageType())
            {
                byte[] arrTmp = msgRespTmp.getResponseExtendedData();
                eReturn = JammedReason.getEnum(arrTmp[0]);
            }
            
            return eReturn;
        }
        catch(InvalidMessageException | NoSuchFieldException ex)
        {
            Logger.log("Exception during determineJammedReason", ex);
        }

        return JammedReason.JAMMED_UNKNOWN_LOCATION;
    }

    /**
     * True for any of the four listed recycler directions. Other directions and exceptions read as
     * no operation in progress.
     */
    private boolean isRecyclerOperationInProgress(EbdsMessage reply) 
    {
        try
        {
            switch(reply.getRecyclerDirection())
            {
                case ESCROW_TO_RECYCLER:
                case RECYCLER_TO_CASHBOX:
                case ESCROW_TO_ESCROW_STORAGE:
                case RECYCLER_TO_CUSTOMER: 
                    return true;
                    
                default: break;
            }
        }
        catch(Exception ex)
        {
            Logger.log("Exception during isRecyclerOpreationInProgress", ex);
        }

        return false;
    }

    /**
     * Only multi-note escrow devices are treated as escrow storing, and the answer is false while
     * initialization waits for DISABLED to clear. Otherwise a stacking reply or an escrow session
     * summary reply counts.
     */
    private boolean isEscrowStoring(EbdsMessage reply)
    {
        try
        {
            if(_deviceCapabilities != null && _deviceCapabilities.isMultiNoteEscrowSupported())
            {
                if(_bWaitForDisabledToClearBeforeResumingInit)
                    return false;
                else
                    return reply.isStacking() || (EbdsMessageType.EXTENDED == reply.getMessageType() && EbdsType7Command.ESCROW_SESSION_SUMMARY == EbdsType7Command.getEnum(reply.getSubtype()));
            }
            else
                return false;
        }
        catch(NoSuchFieldException ex)
        {
            Logger.log("Exception during isEscrowStoring", ex);
        }

        return false;
    }

    /**
     * True only for an escrow session summary reply whose status byte 2 equals STORING_COMPLETE.
     * Any exception while reading reads as false.
     */
    private boolean isESSRStatusComplete(EbdsMessage reply)
    {
        try
        {
            if(EbdsMessageType.EXTENDED != reply.getMessageType() || EbdsType7Command.ESCROW_SESSION_SUMMARY != EbdsType7Command.getEnum(reply.getSubtype()))
                return false;
            
            //Returns true if the reply status equates to STORING_COMPLETE
            return EscrowSessionStatus.STORING_COMPLETE.getByteValue() == reply.getResponseExtendedData()[2];
        }
        catch(NoSuchFieldException ex)
        {
            Logger.log("Exception during isESSRStatusComplete", ex);
        }
        catch(Exception ex)
        {
            Logger.log("Exception during parsing of Escrow Session Summary Report status.", ex);
        }

        return false;
    }

    /**
     * Floats every note of the first entry with a nonzero cached count, and is called again from
     * processReply_DeviceState on each idle reading. Example: counts 0, 4 and 2 float the second
     * entry's four notes, then the third entry's two, then find nothing and clear active.
     */
    private void floatDownAll_Execution(STRUCT_FloatDownAllDetails floatDetails)
    {
        if(floatDetails.lock)
            return; //Another thread is accessing this operation

        RecyclerNoteTableEntry noteTableEntryTmp = null;

        for(RecyclerNoteTableEntry entry : _lstSCRNoteTable)
        {
            if(entry.getCount() > 0)
            {
                noteTableEntryTmp = entry;
                break;
            }
        }

        if(noteTableEntryTmp != null)
        {
            try
            {
                // The lock is set around the send because floatDownByCount's processReply
                // re-enters the device-state pass, which would otherwise call this method again.
                floatDetails.lock = true;

                floatDownByCount(noteTableEntryTmp.getIndex(), noteTableEntryTmp.getCount(), true);
                floatDetails.active = true;

                floatDetails.lock = false;
            }
            catch(Exception ex)
            {
                // Any failure ends the whole float-down.
                floatDetails.active = false;
                floatDetails.lock = false;
            }
        }
        else
            floatDetails.active = false;
    }

    /**
     * Builds a Barcode from an extended barcode message and a Banknote from a recycler poll. A
     * banknote missing from the table, or a parse failure, gives a NoValueDocument. Other message
     * types and subtypes return null.
     */
    private IDocument buildDocumentObject(EbdsMessage reply)
    {
        IDocument docReturn = null;		
        try
        {
            switch (reply.getMessageType())
            {
                case EXTENDED:
                {
                   switch (EbdsType7Command.getEnum(reply.getSubtype()))
                   {
                       case EXTENDED_BARCODE_MESSAGE:
                       {
                           try
                           {
                               docReturn = Barcode.buildEntryFromEBDSMessage(reply);
                           }
                           catch (Exception ex)
                           {
                               Logger.log(String.format("Exception while building document object for '%s'", EbdsType7Command.EXTENDED_BARCODE_MESSAGE), ex);
                               docReturn = new NoValueDocument();
                           }

                           break;
                       }

                       case RECYCLER_POLL:
                       {
                           try
                           {
                               docReturn = Banknote.buildEntryFromEBDSMessage(reply, _lstBanknoteTable);

                               if (docReturn == Banknote.NULL_ENTRY)
                                   docReturn = new NoValueDocument();
                           }
                           catch(Exception ex)
                           {
                               Logger.log(String.format("Exception while building document object for '%s'", EbdsType7Command.RECYCLER_POLL), ex);
                               docReturn = new NoValueDocument();
                           }

                           break;
                       }
                   }

                   break;
                }
            }
        }
        catch(NoSuchFieldException ex)
        {
            Logger.log("Exception during buildDoucmentObject", ex);
        }

        return docReturn;
    }

    //endregion

    private void dispenseByValue_Execution(STRUCT_DispenseByValueDetails dispenseDetails)
    {
        // Sends one dispense step and lowers amountRemaining by its value. BEST_CHANGE takes as
        // many notes as fit from the last entry that holds notes no larger than the remainder.
        // BEST_FLOAT, on its first step, may pair a well-stocked low denomination with a higher
        // one. Later steps, and any failed condition, use best change.
        if (dispenseDetails.lock)
            return;

        // Exact zero ends the operation; the remainder changes only by whole note values.
        if (dispenseDetails.amountRemaining == 0)
        {
            dispenseDetails.active = false;
            return;
        }

        RecyclerNoteTableEntry noteTableEntryTmp = null;
        RecyclerNoteTableEntry noteTableEntryTmp_HighestDenom = null;

        int iDispenseCount = 0;
        boolean bUseBestChangeAlgorithm;

        switch (dispenseDetails.algorithm)
        {
            case BEST_FLOAT:
                bUseBestChangeAlgorithm = false;

                if (dispenseDetails.billWasBroken)
                {
                    bUseBestChangeAlgorithm = true;
                    break;
                }

                //Rank the dispensable denominations by float ratio (count / capacity)
                {
                    // Entries are ranked only if they hold notes and are not worth more than the
                    // remainder; the ratio is count over capacity.
                    List<AbstractMap.SimpleEntry<Integer, Float>> lstRatios = new ArrayList<>();
                    for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
                    {
                        if (entry.getCount() > 0 && entry.getValue() <= dispenseDetails.amountRemaining)
                            lstRatios.add(new AbstractMap.SimpleEntry<>(entry.getIndex(), (float) entry.getCount() / (float) entry.getCapacity()));
                    }

                    //Sort list by descending ratio
                    Collections.sort(lstRatios, new Comparator<AbstractMap.SimpleEntry<Integer, Float>>()
                    {
                        @Override
                        public int compare(AbstractMap.SimpleEntry<Integer, Float> a, AbstractMap.SimpleEntry<Integer, Float> b)
                        {
                            return b.getValue().compareTo(a.getValue());
                        }
                    });

                    // Example: value 1 with 90 of 100 notes and value 5 with 10 of 100, remainder
                    // 12. The 1 ranks first at 0.9, at or above the 0.8 threshold, so BEST_FLOAT
                    // goes on. With only one ranked entry it would fall back to best change.
                    if (lstRatios.size() > 1 && lstRatios.get(0).getValue() >= DISPENSE_BY_VALUE_FLOAT_THRESHOLD) //If we only have one denom w/ a count we still have to use Best Change
                    {
                        //Use the current denomination
                        noteTableEntryTmp = _lstSCRNoteTable.get(lstRatios.get(0).getKey() - 1);

                        //Find a higher denomination that is not above the amountRemaining
                        for (int i = lstRatios.size() - 1; i >= 0; i--)
                        {
                            // The ranking is walked from the lowest ratio upward and stops at the
                            // first entry worth more than the chosen one, here the 5. Entries are
                            // fetched at position index − 1, which relies on each index being its
                            // position plus one.
                            if (_lstSCRNoteTable.get(lstRatios.get(i).getKey() - 1).getValue() <= dispenseDetails.amountRemaining)
                            {
                                if (_lstSCRNoteTable.get(lstRatios.get(i).getKey() - 1).getValue() > noteTableEntryTmp.getValue())
                                {
                                    noteTableEntryTmp_HighestDenom = _lstSCRNoteTable.get(lstRatios.get(i).getKey() - 1);
                                    break;
                                }
                            }
                        }

                        if (noteTableEntryTmp_HighestDenom == null)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        //For now we assure we dispense the max possible of the highest denom
                        int iTmp_HighDispenseCount = (int) Math.floor(dispenseDetails.amountRemaining / noteTableEntryTmp_HighestDenom.getValue());

                        // In the example, 12 / 5 floors to 2 notes of 5, and 10 are in stock.
                        if (noteTableEntryTmp_HighestDenom.getCount() < iTmp_HighDispenseCount)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        //Now we take out the highest amount possible of the noteTableEntryTmp
                        double dblTmp_AmountRemaining = dispenseDetails.amountRemaining - (iTmp_HighDispenseCount * noteTableEntryTmp_HighestDenom.getValue());

                        // The remainder after them, 12 − 10 = 2, takes 2 notes of 1.
                        iDispenseCount = (int) Math.floor(dblTmp_AmountRemaining / noteTableEntryTmp.getValue());

                        if (noteTableEntryTmp.getCount() < iDispenseCount)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        //At this point we have our two denoms and two iDispenseCounts
                        int i = (int) (noteTableEntryTmp_HighestDenom.getValue() / noteTableEntryTmp.getValue());

                        //But the highest amount needs to be divisible by the current denomination
                        if (noteTableEntryTmp_HighestDenom.getValue() % noteTableEntryTmp.getValue() != 0)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        // One note of the higher value is broken into i = 5 / 1 = 5 low notes, so
                        // this step dispenses 2 + 5 = 7 notes of 1. billWasBroken now sends the
                        // next step through best change, which pays the remaining 5 with one note
                        // of 5, so 12 is paid as seven 1s and one 5.
                        iDispenseCount += i;

                        // The broken note adds i notes, which the current denomination must hold too.
                        if (noteTableEntryTmp.getCount() < iDispenseCount)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        dispenseDetails.billWasBroken = true;
                        break;
                    }
                    else
                    {
                        bUseBestChangeAlgorithm = true;
                        break;
                    }
                }
            default:
                bUseBestChangeAlgorithm = true;
                break;
        }

        // Best change walks the table from its last entry and takes the first entry that holds
        // notes not above the remainder, as many as fit or as are in stock. With a remainder of 12
        // and a single 10 in stock, it sends one 10, and the remaining 2 go in a later step.
        if (bUseBestChangeAlgorithm)
        {
            for (int i = _lstSCRNoteTable.size() - 1; i >= 0; i--)
            {
                noteTableEntryTmp = _lstSCRNoteTable.get(i);

                if (noteTableEntryTmp.getCount() > 0 && noteTableEntryTmp.getValue() <= dispenseDetails.amountRemaining)
                {
                    iDispenseCount = (int) Math.floor(dispenseDetails.amountRemaining / noteTableEntryTmp.getValue());

                    iDispenseCount = (noteTableEntryTmp.getCount() >= iDispenseCount) ? iDispenseCount : noteTableEntryTmp.getCount();

                    break;
                }
            }
        }

        try
        {
            // The lock covers the send, so the nested processReply does not start another step.
            // The step's value is subtracted only after a successful send.
            dispenseDetails.lock = true;
            dispenseByCount(noteTableEntryTmp.getIndex(), iDispenseCount, true);
            dispenseDetails.lock = false;

            dispenseDetails.amountRemaining = dispenseDetails.amountRemaining - (iDispenseCount * noteTableEntryTmp.getValue());

            dispenseDetails.active = true;
        }
        catch (Exception ex)
        {
            // Any exception ends the operation and releases the lock.
            dispenseDetails.active = false;
            dispenseDetails.lock = false;
        }
    }

    private void processUnknownDocuments_Execution(STRUCT_ProcessUnknownDocumentsDetails unknownDocsDetails)
    {
        // Checks each of the MAX_DRUMS physical recyclers in turn. On the first whose status shows
        // unknown documents, it sends the stored command for one document with that recycler's
        // unknown index, 0x7F for the first and 0x7E for the second. The reply is processed with
        // the lock set, so the device state stays as it was, and active stays true for the next
        // pass. When neither recycler reports unknowns, or anything fails, active is cleared.
        try
        {
            if (unknownDocsDetails.lock)
                return;

            for (int i = 1; i <= MAX_DRUMS; ++i)
            {
                byte bytUnknownIndex;
                EbdsMessage msgHost;
                EbdsMessage msgReply;

                if (i == 1)
                    bytUnknownIndex = (byte) 0x7f;
                else if (i == 2)
                    bytUnknownIndex = (byte) 0x7e;
                else
                {
                    Exception ex = new Exception("Exceeded max number of recyclers during ProcessUnknownDocuments");
                    Logger.log(ex);
                    throw ex;
                }

                //get physical recycler status and then check to see if unknowns exist in recycler
                msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.PHYSICAL_RECYCLER_STATUS, _messenger.getStandardPoll().getHostData(), (byte) i);
                msgReply = _messenger.sendSyncMessage(msgHost);

                if (msgReply == null)
                {
                    InvalidMessageException invEx = new InvalidMessageException(String.format("NULL response during ProcessUnknownDocuments - Physical recycler status %d", i));
                    Logger.log(invEx);
                    throw invEx;
                }
                else if (msgReply.isNak())
                {
                    Exception ex = new Exception(String.format("Unexpected negative acknowledgement during ProcessUnknownDocuments. Physical recycler status %d", i));
                    Logger.log(ex);
                    throw ex;
                }

                byte[] arrTmp = msgReply.getResponseExtendedData();

                // Bit 0x02 of the first status byte marks unknown documents in this recycler.
                if ((arrTmp[0] & 0x02) > 0)
                {
                    //we have unknowns
                    msgHost = EbdsMessage.buildHostMessage(unknownDocsDetails.operation, _messenger.getStandardPoll().getHostData(), new byte[]{bytUnknownIndex, 0x01});
                    msgReply = _messenger.sendSyncMessage(msgHost);

                    if (msgReply != null)
                    {
                        if (msgReply.isNak())
                        {
                            Exception ex = new Exception(String.format("Unexpected negative acknowledgement during ProcessUnknownDocuments. %s operation", unknownDocsDetails.operation));
                            Logger.log(ex);
                            throw ex;
                        }

                        unknownDocsDetails.lock = true;
                        unknownDocsDetails.active = true;
                        processReply(msgHost, msgReply);
                        unknownDocsDetails.lock = false;
                        return;
                    }
                    else
                    {
                        InvalidMessageException invEx = new InvalidMessageException(String.format("NULL response during ProcessUnknownDocuments - %s operation - value: %d", unknownDocsDetails.operation, bytUnknownIndex));
                        Logger.log(invEx);
                        throw invEx;
                    }
                }
            }

            unknownDocsDetails.active = false;
        }
        catch (Exception ex)
        {
            Logger.log("Exception while processing UnknownDocuments", ex);
            unknownDocsDetails.active = false;
        }
    }

    /**
     * Receives the replies the messenger delivers, and shares processReply with the command
     * methods.
     */
    @Override
    public void messageReceived(MessageEvent event)
    {
        try
        {
            processReply(event.getHostMessage(), event.getResponseMessage());
        }
        catch (Exception ex)
        {
            Logger.log("Exception while processing the reply", ex);
        }
    }

    //Events
    @Override
    public void addRecyclerListener(IRecyclerEventListener listener)
    {
        // An async listener is added to both the event controller and the async list, and removal
        // undoes both under the same lock.
        synchronized (_lock_Listener)
        {
            _eventController.addListener(listener);

            if (listener instanceof IRecyclerAsynchronousEventListener)
                _lstAsyncListeners.add((IRecyclerAsynchronousEventListener) listener);
        }
    }

    @Override
    public void removeRecyclerListener(IRecyclerEventListener listener)
    {
        synchronized (_lock_Listener)
        {
            _eventController.removeListener(listener);

            if (listener instanceof IRecyclerAsynchronousEventListener)
                _lstAsyncListeners.remove(listener);
        }
    }

    @Override
    public void softReset()
    {
        // Sends the reset without a state check and ignores the reply.
        try
        {
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.SOFT_RESET, (byte) 0x7F, (byte) 0x7F);
            _messenger.sendSyncMessage(msgHost);
        }
        catch (InvalidMessageException ex)
        {
            Logger.log("Exception during enableAcceptance", ex);
        }
    }
}
