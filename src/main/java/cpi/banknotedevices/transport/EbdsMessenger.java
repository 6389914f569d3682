package cpi.banknotedevices.transport;

import cpi.banknotedevices.common.CircularQueue;
import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType6Command;
import cpi.banknotedevices.presentation.EbdsType7Command;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

/**
 * The EbdsMessenger coordinates the communications between the host and peripheral for the duration of the comms session.
 * An instance of this class is a thread which polls the peripheral and sends and receives synchronous and asynchronous messages between the device and the host.
 */
public class EbdsMessenger extends Thread implements ICommListener
{
    private static final int POLL_RATE = 200; // ms - How long the thread waits for a message to send before sending the next poll.
    private static final int MAX_RETRANSMISSIONS = 3; // Number of unanswered transmissions after which a message is dropped.

    /**
     * Set only by close(). run() checks it after each idle wait and exits, releasing any blocked
     * sync caller with null results.
     */
    private boolean _bKillPollingThread = false;
    /**
     * Non-null while a message is waiting for its reply or for a retransmission. run() takes a new
     * message from the queues only after this is cleared.
     */
    private volatile EbdsMessage _lastMsgSent;
    /**
     * Written by the polling thread just before it notifies _lock_SyncMessage. The sync caller
     * clears both fields before queueing, and takes a result only when _lastSynchMsgSent is the
     * copy it queued, so that a result left from an earlier exchange is not read back.
     */
    private volatile EbdsMessage _lastSynchMsgRec;
    private volatile EbdsMessage _lastSynchMsgSent;

    /**
     * Defines the poll message sent by Ebds Messenger when there are no pending messages.
     */
    private EbdsMessage _msgStandardPoll;

    /**
     * Returns the current poll message the messenger runs.
     */
    public EbdsMessage getStandardPoll()
    {
        return _msgStandardPoll;
    }
    /**
     * Sets the current poll message the messenger runs.
     */
    public void setStandardPoll(EbdsMessage message)
    {
        this._msgStandardPoll = message;
    }

    /**
     * A switch which changes the behavior of the polling thread. If this is true the standard poll is sent whenever no other messages are waiting, if it is false then only queued messages are sent.
     */
    private boolean _bIsPolling;
    public boolean isPolling()
    {
        return _bIsPolling;
    }
    public void setPolling(boolean value)
    {
        _bIsPolling = value;
    }

    private final ICommunicable _communicationChannel;

    /**
     * Gets the channel used to communicate with the peripheral
     * @return The channel used to communicate with the peripheral
     */
    public ICommunicable getCommunicationChannel()
    {
        return _communicationChannel;
    }

    /**
     * Create a new instance of the EbdsMessenger class
     */
    public EbdsMessenger(ICommunicable communicationChannel) throws InvalidMessageException
    {
        _bIsPolling = false;
        // This is a template. run() sends a clone of it each time, so the toggle state and
        // processed time set on a sent poll never reach this object.
        _msgStandardPoll = EbdsMessage.buildHostMessage(EbdsType7Command.RECYCLER_POLL, new byte[]{0x7F, 0x1C, 0x10}, (byte) 0);
        _communicationChannel = communicationChannel;
        // Replies from the channel reach messageReceived from now on, even before the thread is
        // started.
        _communicationChannel.addCommListener(this);
    }

    /**
     * Closes the background thread managed by the EbdsMessenger
     */
    public void close()
    {
        // Waits on _lock_Thread for at most 200 ms for run() to signal its exit. It returns after
        // the timeout even if the thread has not finished.
        synchronized (_lock_Thread)
        {
            synchronized (_lock_Send)
            {
                _bKillPollingThread = true;
                // Wakes run() if it is idling in its POLL_RATE wait, so that it sees the kill flag
                // at once.
                _lock_Send.notify();
            }
            _communicationChannel.removeCommListener(this);
            try
            {
                _lock_Thread.wait(200);
            }
            catch (InterruptedException ex)
            {
                Logger.log("Ebds Messenger InterruptedException during close", ex);
            }
        }
    }

    //region Queue handling
    private final CircularQueue<EbdsMessage> _waitingMsgs_Async = new CircularQueue<>(EbdsMessage.class, 10);
    private final CircularQueue<EbdsMessage> _waitingMsgs_Sync = new CircularQueue<>(EbdsMessage.class, 10);
    private final CircularQueue<EbdsMessage> _waitingMsgs_Rec = new CircularQueue<>(EbdsMessage.class, 5);
    //endregion

    //region Queue locking
    /**
     * This is the object used to synchronize the sending of messages
     */
    private final Object _lock_Send = new Object();
    /**
     * This is the object used to synchronize the receipt of messages from the device
     */
    private final Object _lock_Receive = new Object();
    /**
     * This is the object used to manage blocking on sync messages
     */
    private final Object _lock_SyncMessage = new Object();
    /**
     * This is the object used to manage blocking on closing the thread
     */
    private final Object _lock_Thread = new Object();
    /**
     * This is the object used to synchronize message listeners
     */
    private final Object _lock_Listener = new Object();
    //endregion

    //region Task handling
    private final ExecutorService _executor = Executors.newSingleThreadExecutor();
    //endregion

    //region Message listener
    /**
     * A list of the current listeners
     */
    private final List<IMessageListener> _listeners = new ArrayList<>();

    /**
     * Adds a new message event listener to the dispatcher
     * @param listener The listener to add
     */
    public void addMessageListener(IMessageListener listener)
    {
        synchronized (_lock_Listener)
        {
            _listeners.add(listener);
        }
    }

    /**
     * Removes a message event listener from the dispatcher
     * @param listener The listener to remove
     */
    public void removeMessageListener(IMessageListener listener)
    {
        synchronized (_lock_Listener)
        {
            _listeners.remove(listener);
        }
    }

    /**
     * Fires an message event which will notify the listeners of the new message
     * @param hostMessage The host message which was sent
     * @param responseMessage The response message received from the device. It will be null if no response was received.
     */
    private void fireMessageEvent(EbdsMessage hostMessage, EbdsMessage responseMessage)
    {
        synchronized (_lock_Listener)
        {
            try
            {
                // Both messages are cloned before the hand-off, because the polling thread reuses
                // and clears _lastMsgSent after this returns.
                final MessageEvent event = new MessageEvent(this, hostMessage == null ? null : (EbdsMessage) hostMessage.clone(), responseMessage == null ? null : (EbdsMessage) responseMessage.clone());
                // Listeners run on the single executor thread. Events therefore arrive in the
                // order they were fired, and a slow listener does not hold up polling.
                _executor.execute(new Runnable()
                {
                    public void run()
                    {
                        Iterator<IMessageListener> listeners = _listeners.iterator();
                        while (listeners.hasNext())
                        {
                            listeners.next().messageReceived(event);
                        }
                    }
                });
            }
            catch (CloneNotSupportedException ex)
            {
                Logger.log("Ebds Messenger CloneNotSupportedException during fireMessageEvent", ex);
            }
        }
    }
    //endregion

    /**
     * Queues an asynchronous message for sending to the peripheral
     * @param message The message to be sent
     */
    public void sendAsyncMessage(EbdsMessage message)
    {
        _waitingMsgs_Async.add(message);
    }

    /**
     * Queues the message for sending to the peripheral. Blocks until a response is received from the peripheral or a timeout occurs.
     * @param message The message to be sent
     * @return The message sent from the device in response to the host message. Returns null if a timeout occurred.
     */
    public EbdsMessage sendSyncMessage(EbdsMessage message)
    {
        // Index 0 is the reply. It is null on a timeout.
        return this.sendSyncMessageAndSaveHostMessage(message)[0];
    }

    /**
     * Queues the message for sending to the peripheral. Blocks until a response is received from the peripheral or a timeout occurs.
     * @param message The message to be sent
     * @return An array containing the actual response from the peripheral at index 0 and the actual host message sent at index 1. Either is null if a timeout occurred on that message.
     */
    public EbdsMessage[] sendSyncMessageAndSaveHostMessage(EbdsMessage message)
    {
        try
        {
            // Serialises sync callers so that only one sync message is in flight. run() must take
            // this lock to notify, so it cannot notify before this caller is waiting.
            synchronized (_lock_SyncMessage)
            {
                EbdsMessage[] arrReturn = new EbdsMessage[2];
                // A clone is queued so that the toggle state and time that run() sets do not
                // touch the caller's message.
                EbdsMessage msgQueued = (EbdsMessage) message.clone();
                synchronized (_lock_Send)
                {
                    _lastSynchMsgSent = null;
                    _lastSynchMsgRec = null;
                    _waitingMsgs_Sync.add(msgQueued);
                    _lock_Send.notify();
                }
                // The wait is 1000 ms, or 2000 ms for DOWNLOAD. This is longer than run()'s 3
                // attempts of 200 ms (600 ms) or of 400 ms (1200 ms).
                int iTimeout = 1000;
                if (EbdsMessageType.DOWNLOAD == message.getMessageType())
                    iTimeout *= 2;
                // wait() returns on a notify and on a timeout alike. A notify for the message of an
                // earlier caller that gave up waits again. The checks below tell the cases apart.
                long lDeadline = System.currentTimeMillis() + iTimeout;
                do
                {
                    _lock_SyncMessage.wait(Math.max(1, lDeadline - System.currentTimeMillis()));
                }
                while (_lastSynchMsgSent != msgQueued && !_bKillPollingThread && System.currentTimeMillis() < lDeadline);
                if (_lastSynchMsgSent == msgQueued)
                {
                    arrReturn[1] = (EbdsMessage) _lastSynchMsgSent.clone();
                }
                if (_lastSynchMsgSent == msgQueued && _lastSynchMsgRec != null)
                {
                    arrReturn[0] = (EbdsMessage) _lastSynchMsgRec.clone();
                    // After a NAK while polling, one standard poll is sent synchronously and its
                    // result is fired to listeners. In the nested call nakPollCount is 1, so the
                    // count resets to 0 there and the recursion stops.
                    if (_lastSynchMsgRec.isNak() && nakPollCount < 1 && _bIsPolling)
                    {
                        ++nakPollCount;
                        fireMessageEvent(getStandardPoll(), sendSyncMessage(getStandardPoll()));
                    }
                    else
                    {
                        nakPollCount = 0;
                    }
                    return arrReturn;
                }
                Logger.log("Did not get a response to the Synchronous Message.");
            }
        }
        catch (CloneNotSupportedException ex)
        {
            Logger.log("Ebds Messenger CloneNotSupportedException during sendSyncMessage", ex);
        }
        catch (InterruptedException ex)
        {
            Logger.log("Ebds Messenger InterruptedException during sendSyncMessage", ex);
        }
        catch (NoSuchFieldException ex)
        {
            Logger.log("Ebds Messenger NoSuchFieldException during sendSyncMessage", ex);
        }
        // Reached whenever no reply arrived. Both entries are null, even if the host message was
        // sent.
        return new EbdsMessage[2];
    }

    /**
     * Counts the recovery polls sent after a NAK. It is set back to 0 by any reply that does not
     * trigger one.
     */
    int nakPollCount = 0;

    /**
     * Sends a synchronous poll to the device
     *
     * @return The response from the poll
     * @throws TimeoutException
     */
    public EbdsMessage sendSyncPoll() throws TimeoutException
    {
        return sendSyncMessageAndSaveHostMessage(_msgStandardPoll)[0];
    }

    /**
     * This method controls the polling of the device for communications to and from the device.
     * This method does, in order:
     * 1. Idle until either a message to send becomes available, or POLL_RATE milliseconds elapses
     * 2. Take a message from the relevant send queue, or if no message was available and polling is on, clone the standard poll message.
     * 3. Send the new message to _communicationChannel
     * 4. Wait a short time (longer for downloads) for a reply to arrive in the receive queue.
     * 5. Drain the receive queue, discarding replies that were processed before the message was sent.
     * 6. Hand the reply to the waiting synchronous caller or to the message listeners, or retransmit if no reply arrived.
     */
    public void run()
    {
        // The number of unanswered sends of the current message. It resets on any reply and after
        // MAX_RETRANSMISSIONS.
        int tryCount = 0;
        boolean bSynchronous = false;
        // Flipped each time a new message is taken, so consecutive messages alternate. A
        // retransmission keeps its state because _lastMsgSent is reused.
        boolean bToggleState = false;
        boolean bCurrentCommandIsStandardPoll = true;
        while (!_bKillPollingThread)
        {
            try
            {
                synchronized (_lock_Send)
                {
                    // A message awaiting retransmission is resent at once, without the POLL_RATE
                    // idle.
                    if (_lastMsgSent == null)
                    {
                        _lock_Send.wait(POLL_RATE);
                    }
                }
                // On a kill, any sync caller is released with null results and close() is
                // signalled before returning.
                if (_bKillPollingThread)
                {
                    synchronized (_lock_SyncMessage)
                    {
                        _lastSynchMsgRec = null;
                        _lastSynchMsgSent = null;
                        _lock_SyncMessage.notify();
                    }
                    synchronized (_lock_Thread)
                    {
                        _lock_Thread.notify();
                    }
                    return;
                }
                if (_lastMsgSent == null)
                {
                    bToggleState = !bToggleState;
                    // Priority: the sync queue first, then the async queue, then the standard poll
                    // when polling is on.
                    if (!_waitingMsgs_Sync.isEmpty())
                    {
                        bCurrentCommandIsStandardPoll = false;
                        bSynchronous = true;
                        _lastMsgSent = _waitingMsgs_Sync.take();
                    }
                    else if (!_waitingMsgs_Async.isEmpty())
                    {
                        bCurrentCommandIsStandardPoll = false;
                        bSynchronous = false;
                        _lastMsgSent = _waitingMsgs_Async.take();
                    }
                    else if (_bIsPolling)
                    {
                        bCurrentCommandIsStandardPoll = true;
                        bSynchronous = false;
                        _lastMsgSent = (EbdsMessage) _msgStandardPoll.clone();
                    }
                    else
                    {
                        continue; // Skip us to the next iteration if no messages are waiting and we are not polling
                    }
                    _lastMsgSent.setToggleState(bToggleState);
                }
                EbdsMessage msgReceived;
                boolean bLastMessageWasReset;
                long timeMsgSent;
                synchronized (_lock_Receive)
                {
                    msgReceived = null;
                    // Captured before sending. An unanswered soft reset is then dropped without
                    // retries, the same as an unanswered standard poll.
                    bLastMessageWasReset = _lastMsgSent.getMessageType() == EbdsMessageType.AUXILIARY
                            && _lastMsgSent.getSubtype() == EbdsType6Command.SOFT_RESET.getByteValue();
                    // Stamped under _lock_Receive, the same lock messageReceived holds when it
                    // stamps replies. Any reply queued after this point therefore has a time no
                    // earlier than this one.
                    timeMsgSent = Calendar.getInstance().getTimeInMillis();
                    _lastMsgSent.setTimeProcessed(timeMsgSent);
                    _communicationChannel.sendMessage(_lastMsgSent);
                    int iTimeout = EbdsMessageType.DOWNLOAD == _lastMsgSent.getMessageType() ? 400 : 200;
                    // Waits 200 ms, or 400 ms for DOWNLOAD. The first reply ends the wait early;
                    // any further replies are drained below.
                    _lock_Receive.wait(iTimeout);
                }
                while (!_waitingMsgs_Rec.isEmpty())
                {
                    EbdsMessage msgTmp = _waitingMsgs_Rec.take();
                    // A reply stamped before this send belongs to an earlier message and is
                    // dropped.
                    if (msgTmp.getTimeProcessed() < timeMsgSent)
                    {
                        Logger.log(String.format("DELAYED RESPONSE: Throwing away old message - %s - %s", Util.stringifyTime(msgTmp.getTimeProcessed()), msgTmp.toString()));
                        continue;
                    }
                    // If several fresh replies arrived, the last one is kept.
                    if (msgReceived == null)
                    {
                        msgReceived = msgTmp;
                    }
                    else
                    {
                        Logger.log("CRITICAL EXCEPTION: Reply queue is not empty. Throwing away previous response:");
                        Logger.log(" --- " + msgReceived.toString());
                        msgReceived = msgTmp;
                    }
                }
                if (msgReceived != null)
                {
                    Logger.log(_lastMsgSent, msgReceived);
                    // A toggle mismatch marks the reply as NAK. Flipping back means the next new
                    // message is sent with this message's toggle state again.
                    if (_lastMsgSent.getToggleState() != msgReceived.getToggleState())
                    {
                        msgReceived.setNak(true);
                        bToggleState = !bToggleState;
                    }
                    if (bSynchronous)
                    {
                        synchronized (_lock_SyncMessage)
                        {
                            _lastSynchMsgRec = msgReceived;
                            _lastSynchMsgSent = _lastMsgSent;
                            _lock_SyncMessage.notify();
                        }
                    }
                    else
                    {
                        fireMessageEvent(_lastMsgSent, msgReceived);
                    }
                    _lastMsgSent = null;
                    tryCount = 0;
                }
                else
                {
                    Logger.log(_lastMsgSent, null);
                    // No reply: bytes buffered so far are discarded before the next attempt.
                    _communicationChannel.flushBuffers();
                    // An unanswered poll or soft reset is reported at once and dropped, not
                    // retried. The toggle flips back as it does for a NAK.
                    if (bCurrentCommandIsStandardPoll || bLastMessageWasReset)
                    {
                        if (bSynchronous)
                        {
                            synchronized (_lock_SyncMessage)
                            {
                                _lastSynchMsgRec = null;
                                _lastSynchMsgSent = _lastMsgSent;
                                _lock_SyncMessage.notify();
                            }
                        }
                        else
                        {
                            fireMessageEvent(_lastMsgSent, null);
                        }
                        _lastMsgSent = null;
                        bToggleState = !bToggleState;
                    }
                    else
                    {
                        // Any other message stays in _lastMsgSent and is resent on the next loop
                        // with the same toggle state.
                        ++tryCount;
                    }
                }
                // After 3 unanswered sends the message is dropped. A sync caller is released with
                // no reply; an async message fires no event.
                if (tryCount == MAX_RETRANSMISSIONS)
                {
                    if (bSynchronous)
                    {
                        synchronized (_lock_SyncMessage)
                        {
                            _lastSynchMsgRec = null;
                            _lastSynchMsgSent = _lastMsgSent;
                            _lock_SyncMessage.notify();
                        }
                    }
                    _lastMsgSent = null;
                    tryCount = 0;
                }
            }
            catch (CloneNotSupportedException ex)
            {
                Logger.log("Ebds Messenger CloneNotSupportedException during polling", ex);
            }
            catch (InterruptedException ex)
            {
                Logger.log("Ebds Messenger InterruptedException during polling", ex);
            }
            catch (NoSuchFieldException ex)
            {
                Logger.log("Ebds Messenger NoSuchFieldException during polling", ex);
            }
            catch (InvalidMessageException ex)
            {
                Logger.log("Ebds Messenger InvalidMessageException during polling", ex);
            }
        }
        // Reached when the loop ends through the flag. This notifies close(), which is waiting on
        // _lock_Thread.
        _lastSynchMsgRec = null;
        _lastSynchMsgSent = null;
        synchronized (_lock_Thread)
        {
            _lock_Thread.notify();
        }
    }

    //region Event handling
    public void unprocessedBytesReceived(ByteArrayEvent event)
    {
        Logger.log("Unprocessed bytes from the device : " + Util.stringifyByteArray(event.getValue()));
    }

    /**
     * Notifies the messenger when a new message becomes available.
     * @param event The arguments from the message
     */
    public void messageReceived(MessageEvent event)
    {
        synchronized (_lock_Receive)
        {
            // The response message may be null, in which case there is nothing to queue.
            EbdsMessage message = event.getResponseMessage();
            if (message != null)
            {
                // run() compares this stamp with its send time to reject late replies, so the
                // stamp must be taken under _lock_Receive.
                message.setTimeProcessed(Calendar.getInstance().getTimeInMillis());
                _waitingMsgs_Rec.add(message);
                _lock_Receive.notify();
            }
        }
    }
    //endregion
}
