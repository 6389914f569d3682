package cpi.banknotedevices.transport;

import cpi.banknotedevices.presentation.EbdsMessage;

import java.util.EventObject;

/**
 * The message event is used to pass messages between network interfaces and other threads implementing the IMessageListener interface.
 * @see IMessageListener
 */
public class MessageEvent extends EventObject
{
    private EbdsMessage _msgHost;
    /**
     * The host message sent which generated the response message received. Will be null if the host message is unknown.
     * @return The host message sent which generated the response message received
     */
    public EbdsMessage getHostMessage()
    {
        return _msgHost;
    }

    //region property MessageValue
    private EbdsMessage _msgResponse;

    /**
     * Null when the device gave no answer, as with an unanswered poll.
     */
    public EbdsMessage getResponseMessage()
    {
        return _msgResponse;
    }
    //endregion

    /**
     * The MessageEvent constructor
     * @param source the source of the generated event
     * @param responseMessage the response message to be passed to the relevant IMessageListener
     */
    public MessageEvent(Object source, EbdsMessage responseMessage)
    {
        // Events built this way have a null host message.
        this(source, null, responseMessage);
    }

    /**
     * The MessageEvent constructor
     * @param source the source of the generated event
     * @param hostMessage the host message which was sent to the peripheral
     * @param responseMessage the response message to be passed to the relevant IMessageListener
     */
    public MessageEvent(Object source, EbdsMessage hostMessage, EbdsMessage responseMessage)
    {
        super(source);
        // Both messages are stored as passed. The senders in this package pass clones.
        this._msgHost = hostMessage;
        this._msgResponse = responseMessage;
    }
}
