package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.exceptions.AsynchronousRequestInterruptedException;
import cpi.banknotedevices.exceptions.DocumentIndexOutOfRangeException;
import cpi.banknotedevices.exceptions.InsufficientFundsException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsType6Command;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Recycler front end that checks _deviceState before each request, sends EBDS commands through
 * _messenger and reports async results to listeners. Every rejected request is logged before its
 * exception is thrown.
 */
public class Recycler
        implements IRecycler, IMessageListener
{
    private EbdsMessenger _messenger;

    /**
     * A single thread, so completion events reach listeners one batch at a time, in the order the
     * workers submitted them, and never on the worker thread itself.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final Object _lock_Listener = new Object();
    private final List<IRecyclerAsynchronousEventListener> _lstAsyncListeners = new ArrayList<>();
    /**
     * Async workers hold this lock while waiting on _cond_Async and while reading _deviceState
     * after each wake-up.
     */
    private final Lock _lock_Async = new ReentrantLock();
    private final Condition _cond_Async = _lock_Async.newCondition();
    /**
     * The worker clears this before every wait, so only a request raised during the current wait
     * leads to cancelNoteMovement.
     */
    private volatile boolean _bAsyncCancellationRequested = false;

    private DeviceState _deviceState;
    /**
     * Set on the calling thread before the worker starts and cleared by the worker, hence
     * volatile.
     */
    private volatile boolean _bIsBusy = false;

    private boolean _bAreMultipleCurrenciesBeingRecycled;

    private final STRUCT_ProcessUnknownDocumentsDetails _stProcessUnknownDocumentsDetails = new STRUCT_ProcessUnknownDocumentsDetails();

    private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
    private List<Banknote> _lstBanknoteTable;
    private DeviceCapabilities _deviceCapabilities;

    // region [Implementation]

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
     * isInternalRequest is the only way past the FLOATING_DOWN check; the public overload always
     * passes false.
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
                // Any state not listed below rejects the request, including escrow and failure
                // states.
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
            // Matches on the entry's own index, not its position in the list. An index absent from
            // the table gives DocumentIndexOutOfRangeException, not a device NAK.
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
            // A zero or negative count is reported as insufficient funds. It carries the requested
            // value and the held value, e.g. count -1 of value 20 with 5 held gives -20 and 100.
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
            // Requested value versus held value, e.g. 3 notes of 20 with only 2 held gives 60
            // against 40.
            if (count > noteTableEntry.getCount())
            {
                InsufficientFundsException ex = new InsufficientFundsException(count * noteTableEntry.getValue(), noteTableEntry.getValue() * noteTableEntry.getCount());
                Logger.log(ex);
                throw ex;
            }

            // [ Execute ]
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.FLOAT_BILLS, _messenger.getStandardPoll().getHostData(), new byte[]{(byte)index, (byte)count});
            // The device is only contacted after all local checks pass. Index and count each
            // travel as a single byte of command data.
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply != null)
            {
                if (msgReply.isNak())
                {
                    NegativeAcknowledgementException ex = new NegativeAcknowledgementException(String.format("'%s' was negatively acknowledged while in device state '%s'", "FloatDownByCount", _deviceState), "FloatDownByCount");
                    Logger.log(ex);
                    throw ex;
                }

                // Only a non-NAK reply reaches processReply.
                processReply(msgHost, msgReply);
            }
            else
            {
                InvalidMessageException ex = new InvalidMessageException("NULL response to FloatDownByCount");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            // This exception is logged and swallowed, so the caller sees a normal return.
            Logger.log("Exception during floatDownByCount", ex);
        }
    }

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

        // Checked after the state test, so a wrong state is reported even while busy.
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

        // Set before the worker starts so a second async call made now sees isBusy() as true.
        _bIsBusy = true;

        // [ Execute ]
        final int iIndex = index;
        final int iCount = count;
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Exception exReturn = null;
                boolean bWasCancelled = false;
                try
                {
                    boolean bComplete = false;
                    // Runs the synchronous float first; its exceptions skip the wait loop and are
                    // delivered in the completion event.
                    floatDownByCount(iIndex, iCount);

                    while (!bComplete)
                    {
                        // Each pass waits for one wake-up of _cond_Async and then re-reads
                        // _deviceState. A wake-up while still FLOATING_DOWN just loops.
                        _lock_Async.lock();
                        try {
                            _bAsyncCancellationRequested = false;

                            // await returns false only on timeout. Integer.MAX_VALUE ms is about
                            // 24.8 days.
                            if (!_cond_Async.await(Integer.MAX_VALUE, TimeUnit.MILLISECONDS))
                                throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");

                            // Cancellation takes priority over the state check; the event then
                            // reports bWasCancelled with no exception.
                            if (_bAsyncCancellationRequested)
                            {
                                cancelNoteMovement();
                                bWasCancelled = true;
                                break;
                            }

                            switch (_deviceState)
                            {
                                // Any state other than the three below ends the operation with
                                // AsynchronousRequestInterruptedException.
                                default:
                                    throw new AsynchronousRequestInterruptedException("FloatDownByCountAsync", _deviceState);

                                case FLOATING_DOWN:
                                    break;

                                // Returning to IDLE or HOST_DISABLED marks the float as finished.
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

                final AsyncCompletedEvent event = new AsyncCompletedEvent(this, bWasCancelled, exReturn);

                // Event submission is serialised on _lock_Listener. The listener loop itself runs
                // later on the executor thread.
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

                // Cleared after the event is queued, so listeners may run before or after isBusy()
                // turns false.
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

        // The operation is written into the shared details struct that
        // processUnknownDocuments_Execution reads.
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
                    // Re-validates the state. A change since the check above surfaces as
                    // OperationNotAllowedException in the event.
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

                            // UNKNOWN_DOCUMENTS_DETECTED is not listed, so a wake-up that still
                            // finds it ends with AsynchronousRequestInterruptedException.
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

                final AsyncCompletedEvent event = new AsyncCompletedEvent(this, bWasCancelled, exReturn);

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
        try {
            // [ Validate State ]
            if (!isSafeToSendBasicQueries()) {
                OperationNotAllowedException ex = new OperationNotAllowedException("GetApplicationPartNumber", _deviceState);
                Logger.log(ex);
                throw ex;
            }

            // Type 6 queries send two zero bytes instead of the standard poll's host data.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_APP_PART_NUMBER, (byte) 0, (byte) 0);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
            if (msgReply != null) {
                // The reply's extended data is read as ASCII; this path does not go through
                // processReply.
                return Util.byteArrayToASCIIString(msgReply.getResponseExtendedData());
            } else {
                InvalidMessageException ex = new InvalidMessageException("NULL response to GetApplicationPartNumber");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getApplicationPartNumber", ex);
            // Callers get "" rather than an exception here, so an empty result does not mean the
            // device answered.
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
                // Returns a new array each call; the list itself is not exposed. Allowed in fewer
                // states than getRecyclerNoteTable: not in ESCROWED, UNKNOWN_DOCUMENTS_DETECTED or
                // DISABLED.
                if (_lstBanknoteTable == null)
                    return new Banknote[0];
                else
                    return _lstBanknoteTable.<Banknote>toArray(new Banknote[0]);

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
                // Returns the cached reference as is, which may be null if nothing has been
                // cached.
                return _deviceCapabilities;

            default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("GetDeviceCapabilities", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
        }
    }

    /**
     * Requests the device's last cash movement summary and builds it from the reply using the
     * current note table and multi-currency flag.
     */
    @Override
    public LastCashMovementSummary getLastCashMovementSummary()
            throws
            OperationNotAllowedException,
            NegativeAcknowledgementException,
            InvalidMessageException
    {
        try {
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

                // The query is allowed with unknown documents present, but its reply is not fed to
                // processReply.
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

                // The summary is built even when processReply was skipped.
                return LastCashMovementSummary.buildEntryFromEbdsMessage(msgReply, _bAreMultipleCurrenciesBeingRecycled, _lstSCRNoteTable);
            } else {
                InvalidMessageException ex = new InvalidMessageException("NULL response to GetLastCashMovementSummary");
                Logger.log(ex);
                throw ex;
            }
        } catch (NoSuchFieldException ex) {
            Logger.log("Exception during getLastCashMovementSummary", ex);
            // Callers get null, not an exception, for this failure.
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
                // A null table yields an empty array, never null.
                if (_lstSCRNoteTable == null)
                    return new RecyclerNoteTableEntry[0];
                else
                    return _lstSCRNoteTable.<RecyclerNoteTableEntry>toArray(new RecyclerNoteTableEntry[0]);

            default:
                {
                    OperationNotAllowedException ex = new OperationNotAllowedException("GetRecyclerNoteTable", _deviceState);
                    Logger.log(ex);
                    throw ex;
                }
        }
    }

    /**
     * Queries one physical recycler by index and builds its status from the reply and the cached
     * note table.
     */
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

            // Checked after the state test, so a bad state still throws first. A negative index
            // never reaches the device and yields NULL_ENTRY.
            if (index < 0)
            {
                Logger.log(String.format("Attempt to retrieve Recycler Status for a negative index."));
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
            // Callers get null here, unlike the NULL_ENTRY returned for a negative index.
            return null;
        }
    }

    /**
     * Queries the device serial number; same state rule and reply handling as
     * getApplicationPartNumber.
     */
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
            // Callers get "" rather than an exception for this failure.
            return "";
        }
    }

}
