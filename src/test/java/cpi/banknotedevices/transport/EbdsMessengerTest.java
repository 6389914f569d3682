package cpi.banknotedevices.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static cpi.banknotedevices.presentation.EbdsMessageTest.bytes;

import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsType6Command;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** How the messenger pairs sync messages with replies, against a scripted device on a socat pseudo-terminal. */
public class EbdsMessengerTest
{
    /** Reads one frame from the device end: STX, then the length byte, then the rest. */
    private static byte[] readFrame(InputStream in) throws Exception
    {
        while (in.read() != 0x02)
        {
        }
        int length = in.read();
        byte[] frame = new byte[length];
        frame[0] = 0x02;
        frame[1] = (byte) length;
        for (int got = 2; got < length; )
            got += in.read(frame, got, length - got);
        return frame;
    }

    @Test
    void aReplyToAnAbandonedSyncMessageIsNotHandedToTheNextCaller() throws Exception
    {
        String folder = Files.createTempDirectory("pty").toString();
        Process socat = EbdsSerialControllerTest.ptyPair(folder);
        EbdsSerialController controller = new EbdsSerialController();
        EbdsMessenger messenger = null;
        CountDownLatch asyncSent = new CountDownLatch(1);
        try (InputStream in = new FileInputStream(folder + "/device"); FileOutputStream out = new FileOutputStream(folder + "/device"))
        {
            controller.setPortName(folder + "/host");
            controller.connect();
            messenger = new EbdsMessenger(controller);
            messenger.start();
            // The device never answers the type query, answers the serial number query only on its
            // third sending, and answers any other query at once. Each reply carries the subtype.
            Thread device = new Thread(() -> {
                int serialNumberQueries = 0;
                try
                {
                    while (true)
                    {
                        byte[] frame = readFrame(in);
                        byte subtype = frame[5];
                        if (subtype == EbdsType6Command.QUERY_TYPE.getByteValue())
                            asyncSent.countDown();
                        else if (subtype != EbdsType6Command.QUERY_SERIAL_NUMBER.getByteValue() || ++serialNumberQueries == 3)
                            out.write(EbdsMessage.buildRawMessage(bytes(0x60 | (frame[2] & 0x01), subtype)).getMessage());
                    }
                }
                catch (Exception ex)
                {
                    // The line was closed.
                }
            });
            device.setDaemon(true);
            device.start();

            messenger.sendAsyncMessage(EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_TYPE));
            assertTrue(asyncSent.await(2, TimeUnit.SECONDS));
            // Queued behind the unanswered async message, this caller gives up before the device
            // answers the serial number query.
            messenger.sendSyncMessage(EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_SERIAL_NUMBER));
            EbdsMessage reply = messenger.sendSyncMessage(EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_APP_PART_NUMBER));
            assertNotNull(reply);
            assertArrayEquals(bytes(EbdsType6Command.QUERY_APP_PART_NUMBER.getByteValue()), reply.getResponseExtendedData());
        }
        finally
        {
            if (messenger != null)
                messenger.close();
            controller.shutdown();
            socat.destroy();
        }
    }
}
