package cpi.banknotedevices.transport;

/**
 * An interface which provides the method any listener receiving EBDS event messages will need
 */
public interface IMessageListener
{
    /**
     * The messenger calls this on its single executor thread, one event at a time.
     */
    void messageReceived(MessageEvent event);
}
