package cpi.banknotedevices.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static cpi.banknotedevices.presentation.EbdsMessageTest.bytes;

import cpi.banknotedevices.presentation.EbdsMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

/** The framing state machine, fed through a socat pseudo-terminal pair. */
public class EbdsSerialControllerTest
{
    @Test
    void framesAreCutFromTheByteStreamAndTheRestIsUnprocessed() throws Exception
    {
        String folder = Files.createTempDirectory("pty").toString();
        String hostEnd = folder + "/host", deviceEnd = folder + "/device";
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostEnd, "pty,raw,echo=0,link=" + deviceEnd).start();
        EbdsSerialController controller = new EbdsSerialController();
        try
        {
            for (int i = 0; i < 100 && !(new File(hostEnd).exists() && new File(deviceEnd).exists()); i++)
                Thread.sleep(50);
            List<Object> received = new CopyOnWriteArrayList<>();
            controller.addCommListener(new ICommListener()
            {
                public void messageReceived(MessageEvent event) { received.add(event.getResponseMessage().getMessage()); }
                public void unprocessedBytesReceived(ByteArrayEvent event) { received.add(event.getValue()); }
            });
            controller.setPortName(hostEnd);
            controller.connect();

            byte[] valid = bytes(0x02, 0x0B, 0x21, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00, 0x03, 0x3B);
            byte[] badChecksum = bytes(0x02, 0x0B, 0x21, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00, 0x03, 0x3C);
            byte[] noEtx = bytes(0x02, 0x06, 0x21, 0x01, 0x04, 0x00);
            try (FileOutputStream device = new FileOutputStream(deviceEnd))
            {
                device.write(bytes(0x41, 0x42));
                device.write(valid);
                device.write(badChecksum);
                device.write(noEtx);
                device.write(bytes(0x02, 0x04));
                device.write(valid);
            }
            for (int i = 0; i < 150 && received.size() < 6; i++)
                Thread.sleep(20);
            assertEquals(6, received.size(), received.toString());
            assertArrayEquals(bytes(0x41, 0x42), (byte[]) received.get(0));
            assertArrayEquals(valid, (byte[]) received.get(1));
            assertArrayEquals(badChecksum, (byte[]) received.get(2));
            assertArrayEquals(noEtx, (byte[]) received.get(3));
            assertArrayEquals(bytes(0x02, 0x04), (byte[]) received.get(4));
            assertArrayEquals(valid, (byte[]) received.get(5));

            byte[] poll = EbdsMessage.buildRawMessage(bytes(0x10, 0x00, 0x10, 0x00)).getMessage();
            try (FileInputStream device = new FileInputStream(deviceEnd))
            {
                assertTrue(controller.sendMessage(poll));
                byte[] sent = new byte[poll.length];
                for (int got = 0; got < sent.length; )
                    got += device.read(sent, got, sent.length - got);
                assertArrayEquals(poll, sent);
            }
        }
        finally
        {
            controller.shutdown();
            socat.destroy();
        }
    }
}
