package cpi.banknotedevices.transport;

/**
 * An interface which provides the methods any listener receiving serial events will need
 */
public interface ICommListener
{
    void messageReceived(MessageEvent event);
    /**
     * Receives inbound bytes that did not form a valid packet.
     */
    void unprocessedBytesReceived(ByteArrayEvent event);
}
