package cpi.banknotedevices.transport;

import cpi.banknotedevices.presentation.ProtocolMessage;

/**
 * A communications channel between the host and a peripheral device
 */
public interface ICommunicable
{
    //region ProtocolLevel

    /**
     * Gets the protocol level in use by the peripheral communications layer.
     *
     * @return The current protocol level
     */
    public ProtocolLevel getProtocolLevel();

    /**
     * Updates the protocol level in use by the peripheral communications layer to the new and desired protocol level.
     *
     * @param level The protocol level to switch to
     * @return Whether the protocol level was changed successfully
     */
    public boolean setProtocolLevel(ProtocolLevel level);
    //endregion

    /**
     * Sends a message to the relevant communications channel as determined by the class' implementation
     *
     * @param msg A populated protocol message, initiated either by the calling application or the network messaging layer
     * @return Whether the message was written successfully to the live comms service
     */
    public boolean sendMessage(ProtocolMessage msg);

    /**
     * Sends a message to the relevant communications channel as determined by the class' implementation
     *
     * @param arrBytes The protocol message expressed as a byte array
     * @return Whether the message was written successfully to the live comms service
     */
    public boolean sendMessage(byte[] arrBytes);

    /**
     * Flushes the buffers between the host system and the peripheral over the live comms channel.
     * Needs to be done on messaging errors.
     */
    public void flushBuffers();

    /**
     * Connects the system to the live comms managed by the controller.
     *
     * @throws Exception if the connection cannot be established
     */
    public void connect() throws Exception;

    /**
     * The shutdown method closes all connections established by the connect method, and prevents the controller from further inbound communications.
     */
    public void shutdown();

    /**
     * Adds an communications event listener to the controller
     *
     * @param listener The listener to add
     */
    public void addCommListener(ICommListener listener);

    /**
     * Removes a communications event listener from the controller
     *
     * @param listener The listener to remove
     */
    public void removeCommListener(ICommListener listener);
}
