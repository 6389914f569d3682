package cpi.banknotedevices.transport;

import cpi.banknotedevices.common.CircularQueue;
import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.ProtocolMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;
import jssc.SerialPortList;

/**
 * The EbdsSerialController manages the communication over the serial devices.
 * It is primarily responsible for breaking the inbound data into packets and publishing them as ICommListener events.
 * Bytes which do not form a valid packet are published to the listeners as unprocessed bytes.
 */
public class EbdsSerialController implements SerialPortEventListener, ICommunicable
{
    private SerialPort _port;
    private final CircularQueue<Byte> _queue;  // This is where buffered bytes get stored pending processing

    public EbdsSerialController()
    {
        // _port stays null until setPortName is given a new name. connect and setProtocolLevel
        // need it to be set first.
        this._port = null;
        this._queue = new CircularQueue<>(Byte.class, 256);
    }

    public static String[] listPorts()
    {
        return SerialPortList.getPortNames();
    }

    private String _strPortName = "";

    /**
     * Gets the name of the serial port being managed
     * @return The name of the serial port being managed
     */
    public String getPortName()
    {
        return _strPortName;
    }

    /**
     * Sets the name of the serial port being managed
     * @param portName The name of the serial port being managed
     */
    public void setPortName(String portName)
    {
        // The same name is ignored. A new name closes any open port and replaces the SerialPort
        // object, which then needs connect() again.
        if (!this._strPortName.equals(portName))
        {
            this._strPortName = portName;
            if (this.isOpen())
            {
                this.shutdown();
            }
            _port = new SerialPort(this._strPortName);
        }
    }

    /**
     * Whether the managed serial port exists and is open
     */
    public boolean isOpen()
    {
        return _port != null && _port.isOpened();
    }

    private ProtocolLevel _protocolLevel = ProtocolLevel.STANDARD;
    @Override
    public ProtocolLevel getProtocolLevel()
    {
        return _protocolLevel;
    }

    /**
     * Updates the protocol level in use by the peripheral communications layer to the new and desired protocol level.
     *
     * @param level The protocol level to switch to
     * @return bool for success or failure.
     */
    public boolean setProtocolLevel(ProtocolLevel level)
    {
        try
        {
            switch (level)
            {
                case STANDARD:
                    _port.setParams(SerialPort.BAUDRATE_9600, SerialPort.DATABITS_7, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN);
                    break;
                case FAST_DOWNLOAD_SERIAL:
                    _port.setParams(SerialPort.BAUDRATE_115200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
                    break;
            }
            // The level is recorded only after setParams succeeds. On an exception the old level
            // stays and false is returned.
            this._protocolLevel = level;
            return true;
        }
        catch (SerialPortException ex)
        {
            Logger.log("Serial Port Exception detected during setProtocolLevel operation.", ex);
        }
        return false;
    }

    public boolean sendMessage(ProtocolMessage msg)
    {
        return this.sendMessage(msg.getMessage());
    }

    /**
     * Static, so one lock is shared by every controller instance. It serialises writes and reads.
     */
    private static final Object _lock_Outbound = new Object();
    public boolean sendMessage(byte[] msg)
    {
        synchronized (_lock_Outbound)
        {
            try
            {
                _port.writeBytes(msg);
                return true;
            }
            catch (SerialPortException ex)
            {
                Logger.log("Serial Port Exception detected during Send operation.", ex);
            }
            return false;
        }
    }

    public void flushBuffers()
    {
        synchronized (_lock_Processor)
        {
            // Only the inbound byte queue is cleared. Holding _lock_Processor means no read is
            // adding bytes at the same time.
            _queue.flush();
        }
    }

    public void connect() throws Exception
    {
        if (this.isOpen())
        {
            this.shutdown();
        }
        _port.openPort();
        // Reapplies the current level on every open, so the new port matches _protocolLevel.
        setProtocolLevel(_protocolLevel);
        //Set the serial port event listener to the current instance of our object.
        _port.addEventListener(this);
        //Bring up the bufferProcessor. A thread starts only once, so each connect makes a new one.
        _bKillProcessingThread = false;
        _thrProcessor = new BufferProcessor();
        _thrProcessor.setName("EBDS Serial Processor");
        _thrProcessor.start();
    }

    public void shutdown()
    {
        // The processing thread is stopped before the port is closed.
        if (!this.shutdownProcessBuffer())
        {
            Logger.log("CRITICAL EXCEPTION : Failed to shutdown the message processing thread");
        }
        if (this.isOpen())
        {
            try
            {
                _port.closePort();
            }
            catch (SerialPortException ex)
            {
                Logger.log("Serial Controller SerialPortException during shutdown", ex);
            }
        }
    }

    public void serialEvent(SerialPortEvent event)
    {
        switch (event.getEventType())
        {
            case SerialPortEvent.RXCHAR:
                try
                {
                    byte[] arrRead = new byte[0];
                    synchronized (_lock_Outbound) // Reading shares the outbound lock with sending
                    {
                        if (_port.getInputBufferBytesCount() > 0)
                        {
                            arrRead = _port.readBytes();
                        }
                    }
                    // Bytes are queued after the outbound lock is released, as a listener of the
                    // processor, which holds its lock, may be sending. A flush cannot interleave
                    // with the queueing, and the processor is woken once per batch.
                    synchronized (_lock_Processor)
                    {
                        for (int i = 0, l = arrRead.length; i < l; i++)
                        {
                            _queue.add(arrRead[i]);
                        }
                        _lock_Processor.notify();
                    }
                }
                catch (SerialPortException ex)
                {
                    // A read failure drops every byte buffered so far, so no partial packet is
                    // joined to later data.
                    this.flushBuffers();
                }
        }
    }

    //region Thread handling
    private boolean _bKillProcessingThread;
    private Thread _thrProcessor = new BufferProcessor();
    /**
     * Each controller has a processor lock of its own, so a notify wakes its own processor. The
     * static listener lock is shared across all controller instances.
     */
    private final Object _lock_Processor = new Object();
    private static final Object _lock_Listener = new Object();

    private boolean shutdownProcessBuffer()
    {
        synchronized (_lock_Processor)
        {
            _bKillProcessingThread = true;
            _lock_Processor.notify();
        }
        try
        {
            // If the processor has already sent its exit notify before this wait starts, the wait
            // runs its full 1000 ms. isAlive still gives the right result.
            Thread.sleep(100);
            // Wait for the thread to exit
            synchronized (_thrProcessor)
            {
                _thrProcessor.wait(1000);
                return !_thrProcessor.isAlive();
            }
        }
        catch (InterruptedException ex)
        {
            Logger.log("Serial Controller InterruptedException during ShutdownProcessBuffer", ex);
        }
        return false;
    }

    /**
     * Packet layout: STX 0x02, LEN (the total packet length), data bytes, ETX 0x03, then a
     * checksum equal to the XOR of LEN and the data bytes. Bytes that fall outside a valid packet
     * are published as unprocessed bytes.
     */
    private class BufferProcessor extends Thread
    {
        public void run()
        {
            int state = 0; // The internal state of the state machine.
            int len = 0; // Number of data bytes still to be read, counting down to zero
            int arrPtr = 0; // Points to the next free element of currentMsg array
            int crc = 0; // Calculates the checksum
            byte[] currentMsg = new byte[0]; // The packet currently being assembled
            List<Byte> lstBytUnused = new ArrayList<>();
            // The lock is held for the whole loop and released only inside wait(). serialEvent can
            // add bytes, and shutdown can set the flag, only while the parser is idle.
            synchronized (_lock_Processor)
            {
                while (!_bKillProcessingThread)
                {
                    try
                    {
                        if (!_queue.isEmpty())
                        {
                            byte tmp = _queue.take();
                            switch (state)
                            {
                                case 0: // Looking for STX
                                    if (tmp == 0x02)
                                    {
                                        crc = 0;
                                        ++state;
                                        if (lstBytUnused.size() > 0) // If needed put those unused bytes into a return and get rid of them
                                        {
                                            fireCommEvent(Util.toByteArray(lstBytUnused));
                                            lstBytUnused.clear();
                                        }
                                    }
                                    else
                                    {
                                        lstBytUnused.add(tmp);
                                    }
                                    break;
                                case 1: // Has received STX and is waiting for LEN from the length byte
                                    // tmp is a signed byte, so a length above 127 reads as
                                    // negative. It is rejected like a length of 4 or less.
                                    if (tmp > 4)
                                    {
                                        currentMsg = new byte[tmp];
                                        currentMsg[0] = 0x02; //STX
                                        arrPtr = 1;
                                        // Example: with LEN 8, len is 3. The data occupies indices
                                        // 2 to 5, with len counting down 3, 2, 1, 0. ETX goes at
                                        // index 6 and the checksum at index 7.
                                        len = tmp - 5; // Total length minus STX, LEN, ETX and checksum, and one more since the countdown runs to zero
                                        ++state;
                                        currentMsg[arrPtr++] = tmp;
                                        crc ^= tmp;
                                    }
                                    else // Revert state if the length is invalid
                                    {
                                        state = 0;
                                        lstBytUnused.add((byte) 0x02);
                                        lstBytUnused.add(tmp);
                                    }
                                    break;
                                case 2: // Consumes the data bytes
                                    currentMsg[arrPtr++] = tmp;
                                    crc ^= tmp;
                                    if (len-- == 0)
                                        ++state;
                                    break;
                                case 3: // Looking for ETX
                                    if (tmp == 0x03)
                                    {
                                        currentMsg[arrPtr++] = tmp; // ETX
                                        ++state;
                                    }
                                    else
                                    {
                                        // A missing ETX turns the packet so far, plus this byte,
                                        // into unprocessed bytes. They are not rescanned, so an
                                        // STX inside them is not found again.
                                        state = 0;
                                        for (int i = 0; i < arrPtr; i++)
                                        {
                                            lstBytUnused.add(currentMsg[i]);
                                        }
                                        lstBytUnused.add(tmp);
                                    }
                                    break;
                                case 4: // Verify CRC is correct
                                    // crc is built from sign-extended bytes, so it stays a
                                    // sign-extended byte value. Equal bit patterns therefore
                                    // compare equal.
                                    if (tmp == crc)
                                    {
                                        currentMsg[arrPtr++] = tmp;
                                        // A valid packet is published with no host message. The
                                        // listener pairs it with what was sent.
                                        EbdsMessage tmpMsg = new EbdsMessage(currentMsg, true);
                                        fireCommEvent(null, tmpMsg);
                                    }
                                    else // Handle in case CRC is invalid. Return all unused bytes.
                                    {
                                        for (int i = 0; i < arrPtr; i++)
                                        {
                                            lstBytUnused.add(currentMsg[i]);
                                        }
                                        lstBytUnused.add(tmp);
                                    }
                                    state = 0;
                                    break;
                            }
                        }
                        else
                        {
                            // Unprocessed bytes are published as soon as the queue runs dry,
                            // rather than waiting for the next STX.
                            if (lstBytUnused.size() > 0) // If needed put those unused bytes into a return and get rid of them
                            {
                                fireCommEvent(Util.toByteArray(lstBytUnused));
                                lstBytUnused.clear();
                            }
                            // Waits with no timeout until serialEvent or shutdownProcessBuffer
                            // sends a notify.
                            _lock_Processor.wait();
                        }
                    }
                    catch (InterruptedException ex)
                    {
                        Logger.log("Serial Controller InterruptedException", ex);
                        // Parsing restarts at the STX search and any partial packet is dropped.
                        state = 0;
                    }
                    catch (InvalidMessageException ex)
                    {
                        Logger.log("Serial Controller InvalidMessageException", ex);
                        state = 0;
                    }
                }
            }
            // This is the exit signal for shutdownProcessBuffer, which waits on this thread
            // object.
            synchronized (_thrProcessor)
            {
                _thrProcessor.notify();
            }
        }
    }
    //endregion

    //region Listener handling
    private final List<ICommListener> _listeners = new ArrayList<>();
    /**
     * Adds an communications event listener to the controller
     *
     * @param listener The listener to add
     */
    public void addCommListener(ICommListener listener)
    {
        synchronized (_lock_Listener)
        {
            _listeners.add(listener);
        }
    }

    /**
     * Removes a communications event listener from the controller
     *
     * @param listener The listener to remove
     */
    public void removeCommListener(ICommListener listener)
    {
        synchronized (_lock_Listener)
        {
            _listeners.remove(listener);
        }
    }

    private void fireCommEvent(EbdsMessage hostMessage, EbdsMessage responseMessage)
    {
        synchronized (_lock_Listener)
        {
            try
            {
                // Runs on the processor thread while it still holds _lock_Processor. Byte intake
                // stalls until every listener returns.
                MessageEvent event = new MessageEvent(this, hostMessage == null ? null : (EbdsMessage) hostMessage.clone(), responseMessage == null ? null : (EbdsMessage) responseMessage.clone());
                Iterator<ICommListener> listeners = _listeners.iterator();
                while (listeners.hasNext())
                {
                    listeners.next().messageReceived(event);
                }
            }
            catch (CloneNotSupportedException ex)
            {
                Logger.log("EbdsSerialController CloneNotSupportedException during fireCommEvent", ex);
            }
        }
    }

    private void fireCommEvent(byte[] bytes)
    {
        synchronized (_lock_Listener)
        {
            ByteArrayEvent event = new ByteArrayEvent(this, bytes);
            Iterator<ICommListener> listeners = _listeners.iterator();
            while (listeners.hasNext())
            {
                listeners.next().unprocessedBytesReceived(event);
            }
        }
    }
    //endregion
}
