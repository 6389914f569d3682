package cpi.banknotedevices;

import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.exceptions.AsynchronousRequestInterruptedException;
import cpi.banknotedevices.exceptions.DocumentIndexOutOfRangeException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Drives a banknote recycler through an EbdsMessenger. Synchronous commands check _deviceState
 * first, then send one message and wait for its reply. The Async variants run that work on a new
 * thread and report the outcome through IRecyclerAsynchronousEventListener callbacks.
 */
public class Recycler implements IRecycler, IMessageListener
{
    private EbdsMessenger _messenger;
    
    /**
     * A single thread, so listener notifications never overlap and keep their submission order.
     */
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    private final Object _lock_Listener = new Object();
    private final List<IRecyclerAsynchronousEventListener> _lstAsyncListeners = new ArrayList<>();
    
    /**
     * Async workers wait on _cond_Async for a device state change before deciding whether their
     * request finished.
     */
    private final Lock _lock_Async = new ReentrantLock();
    private final Condition _cond_Async = _lock_Async.newCondition();
    private volatile boolean _bAsyncCancellationRequested = false;
    
    private List<Banknote> _lstBanknoteTable;
    
    /**
     * Set when the recycler accepts new recycling enables.
     */
    private boolean _bNeedToFetchSCRNoteTable;
    private boolean _bAreAllBanknotesDisabled;
    
    private DeviceState _deviceState;
    /**
     * Set by the calling thread and cleared by a worker thread. It is volatile so the clear is
     * seen across threads.
     */
    private volatile boolean _bIsBusy = false;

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
        
        // Set before the worker starts so a later call sees an operation in progress. The worker
        // clears it whatever the outcome.
        _bIsBusy = true;
        
        final String strPortname = portname;
        final PowerUpPolicy pup = powerUpPolicy;
        
        // A fresh thread per request. openAsync returns as soon as it starts, and the result
        // arrives only through openCompleted.
        Thread t = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Stays null on success. Any exception from open, a timeout or an interrupted wait
                // is captured here instead of escaping the thread, and it is delivered as the
                // event's error.
                Exception exReturn = null;
                try
                {
                    boolean bComplete = false;
                    open(strPortname, pup);
                    while(!bComplete)
                    {
                        // Wait for a device state change event to occur, which will inform us whether the command
                        // failed or not.
                        _lock_Async.lock();
                        try
                        {
                            // The wait length is chosen from the state read just before each wait,
                            // so it can change between iterations. Each wakeup re-reads
                            // _deviceState, and a wait that ends without a signal raises the
                            // TimeoutException.
                            _bAsyncCancellationRequested = false;
                            // Powering up can take much longer than the other possible states we have to wait in
                            // here... let's give it 30 seconds just to be extra safe.
                            if(!_cond_Async.await(_deviceState == DeviceState.POWERING_UP ? 30000 : 5000, TimeUnit.MILLISECONDS))
                                throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
                            // POWERING_UP and INITIALIZING keep waiting, and DISCONNECTED aborts.
                            // Any other state counts as a completed open.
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
                final AsyncCompletedEvent event = new AsyncCompletedEvent(this, false, exReturn);
                // Listener callbacks run on the single-thread executor rather than this worker
                // thread. Completions are therefore delivered one at a time in the order they were
                // queued.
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
                // Cleared once the event is queued, so listeners may still be running when the
                // next operation is accepted.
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
            // Only allowed in ESCROWED state. Any other state is refused before anything is sent.
            if(_deviceState != DeviceState.ESCROWED)
            {
                OperationNotAllowedException ex = new OperationNotAllowedException("ReturnDocument", _deviceState);
                Logger.log(ex);
                throw ex;
            }
            // The request goes out as a recycler poll whose host data has 0x40 set in byte 1.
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
            // A NoSuchFieldException is only logged, so the caller sees a normal return.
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
            // Allowed only in the escrow-session states listed below, including when escrow
            // storage is full.
            switch(_deviceState)
            {
                case IDLE_IN_ESCROW_SESSION:
                case HOST_DISABLED_IN_ESCROW_SESSION:
                case ESCROW_STORAGE_FULL:
                {
                    byte[] arrHostDataBytes = _messenger.getStandardPoll().getHostData();
                    // Unlike returnDocument, the host data is sent unchanged and the request is
                    // carried by the 0x08 trailing byte.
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
        // Logged before validation so rejected input is recorded too.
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
        // Both empty and over-length messages are refused without contacting the device. The upper
        // limit is 123 bytes.
        if(message.length > 123)
        {
            InvalidMessageException invEx = new InvalidMessageException(
                    String.format("SendRawMessage: Message length cannot be greater than '123'. Detected '%d'", message.length));
            Logger.log(invEx);
            throw invEx;
        }
        for(int i = 0; i < message.length; i++)
        {
            if(message[i] > 127)
            {
                InvalidMessageException invEx = new InvalidMessageException(String.format(
                        "SendRawMessage: Data at index '%d' cannot be greater than '127'. Detected a value of '%d'",
                        i, message[i]));
                Logger.log(invEx);
                throw invEx;
            }
        }
        EbdsMessage msgHost = EbdsMessage.buildRawMessage(message);
        // Element 0 is the reply and element 1 is the host message as the messenger saved it. A
        // response built from a reply reports that saved copy rather than msgHost.
        EbdsMessage[] arrSyncResponsePair = _messenger.sendSyncMessageAndSaveHostMessage(msgHost);
        EbdsMessage msgReply = arrSyncResponsePair[0];
        EbdsMessage msgHostActual = arrSyncResponsePair[1];
        if(msgReply != null)
        {
            // Success means a reply that is not a NAK.
            return new RawMessageResponse(!msgReply.isNak(), msgHostActual.getMessage(), msgReply.getMessage());
        }
        else
        {
            // With no reply, the response reports failure, the message as built here, and an empty
            // reply array rather than null.
            return new RawMessageResponse(false, msgHost.getMessage(), new byte[0]);
        }
    }

    @Override
    public void setBanknoteEnables(int[] noteTableIndices)
            throws OperationNotAllowedException, DocumentIndexOutOfRangeException,
                NegativeAcknowledgementException, InvalidMessageException
    {
        // Public callers pass isInternalRequest as false, so they are refused while INITIALIZING.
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
                    // Only internal requests may set enables during INITIALIZING.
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
            
            // Nineteen bytes of seven bits each cover note indices 1 through 133. A repeated index
            // sets the same bit again, so duplicates do not change the bytes sent.
            byte[] arrBytEnables = new byte[19];
            for(int index : noteTableIndices)
            {
                // Indices are one-based. Validation happens while the bytes are being built, so
                // one bad index anywhere in the array aborts the call before any message is sent.
                if(index <= 0 || index > _lstBanknoteTable.size())
                {
                    DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(
                            String.format("Cannot enable banknote index %d. Value must be between 1 and %d inclusive.",
                            index, _lstBanknoteTable.size()));
                    Logger.log(docEx);
                    throw docEx;
                }
                
                // Each enable byte carries seven notes in its low seven bits, so index n lands in
                // byte (n-1)/7 at bit (n-1)%7. For example, index 10 gives 10/7 = 1 and 10%7 = 3,
                // so byte 1 gets bit 2 (0x04). An index that divides evenly by seven needs the
                // separate case below.
                int iEnableArrayIndex = index / 7;
                if(index % 7 == 0)
                {
                    // A multiple of seven is the top bit of the previous byte. Index 14 gives 14/7
                    // = 2, so byte 1 gets 0x40, and index 7 sets 0x40 in byte 0.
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
                // Recorded only after a non-NAK reply, and before processReply runs.
                _bAreAllBanknotesDisabled = noteTableIndices.length == 0;
                processReply(msgHost, msgReply);
                
                // Update the enabled field on the inhibited notes.
                int iSortedListIndex = 0;
                // The indices are copied before sorting so the caller's array keeps its original
                // order.
                int[] arrSorted = new int[noteTableIndices.length];
                System.arraycopy(noteTableIndices, 0, arrSorted, 0, noteTableIndices.length);
                Arrays.sort(arrSorted);
                // Walks the note table once alongside the sorted indices, marking a note enabled
                // only when its index equals the next expected one. This relies on the table being
                // in ascending index order. Every note not named in the request is marked
                // disabled, so an empty array disables them all locally.
                for(Banknote bn : _lstBanknoteTable)
                {
                    if(arrSorted.length > iSortedListIndex && bn.getIndex() == arrSorted[iSortedListIndex])
                    {
                        bn.setEnabled(true);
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
                    // Clamped to 0..127 so the cast to byte never wraps. For example, 200 becomes
                    // 127 and -5 becomes 0.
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
            byte bytEnable1 = 0, bytEnable2 = 0;
            for(int index : noteTableIndices)
            {
                // Recycler enables accept only indices 1 to 7, a narrower range than the main note
                // table.
                if(index <= 0 || index > 7)
                {
                    DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(
                            String.format("Cannot enable index %d for recycling. Value must be between 1 and %d inclusive.",
                            index, 7));
                    Logger.log(docEx);
                    throw docEx;
                }
                if(index <= 7)
                {
                    // Only indices 1 to 7 pass the check above, so each sets one bit of the first
                    // byte. For example, [1, 3] gives 0x05.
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
                // For this command the verdict comes from a single data byte in the reply rather
                // than from the NAK flag. 0x01 means accepted, and 0x00 is reported as a negative
                // acknowledgement. Any other value, or a reply whose data is not exactly one byte,
                // is raised as a plain Exception.
                byte[] arrData = msgReply.getResponseExtendedData();
                if(arrData.length == 1)
                {
                    if(arrData[0] == 0x01)
                    {
                        // We need to grab the latest SCR note table.
                        _bNeedToFetchSCRNoteTable = true;
                        processReply(msgHost, msgReply);
                    }
                    else if(arrData[0] == 0x00)
                    {
                        // processReply still runs before each failure is thrown, so the reply is
                        // handled whatever the data byte says.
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
        // State, busy and index checks run on the calling thread, so these errors are thrown
        // directly instead of arriving through the completion event.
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
                for(int index : noteTableIndices)
                {
                    if(index <= 0 || index > 7)
                    {
                        DocumentIndexOutOfRangeException docEx = new DocumentIndexOutOfRangeException(
                                String.format("Cannot enable index %d for recycling. Value must be between 1 and %d inclusive.",
                                index, 7));
                        Logger.log(docEx);
                        throw docEx;
                    }
                }
                _bIsBusy = true;
                final int[] arrIndex = noteTableIndices;
                Thread t = new Thread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        Exception exReturn = null;
                        try
                        {
                            boolean bComplete = false;
                            // The synchronous call checks the state again and throws if it has
                            // changed. Any exception ends the wait and becomes the event's error.
                            setRecyclerNoteTableEnables(arrIndex);
                            while(!bComplete)
                            {
                                // Wait for a device state change event to occur, which will inform us whether the command
                                // failed or not.
                                _lock_Async.lock();
                                try
                                {
                                    _bAsyncCancellationRequested = false;
                                    if(!_cond_Async.await(5000, TimeUnit.MILLISECONDS))
                                        throw new TimeoutException("Failed to detect a DeviceState change within a reasonable amount of time.");
                                    // INITIALIZING keeps waiting, and IDLE or HOST_DISABLED means
                                    // done. Any other state is reported as an interrupted request.
                                    // Each wait lasts at most 5 seconds.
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
                        final AsyncCompletedEvent event = new AsyncCompletedEvent(this, false, exReturn);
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
    
}
