/*
 * Drives EbdsSerialController through a socat pseudo-terminal pair: raw bytes are written at the
 * device end and recorded as they reach the listeners at the host end, and what the controller
 * sends is read back. The cases are cutting frames out of a mixed byte stream, sending,
 * reconnecting after shutdown, a listener that sends from its callback while more bytes arrive,
 * and two controllers connected at once keeping their frames apart. Every test shuts its
 * controllers down and destroys its socat process in a finally block.
 */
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The framing state machine, fed through a socat pseudo-terminal pair. */
public class EbdsSerialControllerTest
{
    /**
     * A complete DEVICE status frame, whose checksum 0x3B is 0x0B XOR 0x21 XOR 0x01 XOR 0x10.
     */
    private static final byte[] VALID = bytes(0x02, 0x0B, 0x21, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00, 0x03, 0x3B);

    /** Starts a socat pseudo-terminal pair whose ends are folder/host and folder/device. */
    static Process ptyPair(String folder) throws Exception
    {
        // raw and echo=0 pass bytes through unchanged and echo nothing back, so what one end
        // writes arrives at the other exactly as written.
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + folder + "/host", "pty,raw,echo=0,link=" + folder + "/device").start();
        // socat creates the links after the process starts. This waits up to 100 × 50 ms = 5 s for
        // both and returns even if they never appear, leaving the failure to the first open.
        for (int i = 0; i < 100 && !(new File(folder + "/host").exists() && new File(folder + "/device").exists()); i++)
            Thread.sleep(50);
        return socat;
    }

    /** A listener that records each frame and each run of unprocessed bytes. */
    private static ICommListener recorder(List<Object> received)
    {
        // Frames and unprocessed runs go into one list, so a test checks their order and bytes,
        // not which callback produced each.
        return new ICommListener()
        {
            public void messageReceived(MessageEvent event) { received.add(event.getResponseMessage().getMessage()); }
            public void unprocessedBytesReceived(ByteArrayEvent event) { received.add(event.getValue()); }
        };
    }

    private static void awaitCount(List<Object> received, int count) throws InterruptedException
    {
        // Polls for up to 150 × 20 ms = 3 s and returns without failing; the caller's own
        // assertion reports a shortfall.
        for (int i = 0; i < 150 && received.size() < count; i++)
            Thread.sleep(20);
    }

    @Test
    void framesAreCutFromTheByteStreamAndTheRestIsUnprocessed() throws Exception
    {
        String folder = Files.createTempDirectory("pty").toString();
        String hostEnd = folder + "/host", deviceEnd = folder + "/device";
        Process socat = ptyPair(folder);
        EbdsSerialController controller = new EbdsSerialController();
        try
        {
            // awaitCount reads this list while the listener adds to it from the controller's side,
            // so it must allow concurrent access.
            List<Object> received = new CopyOnWriteArrayList<>();
            controller.addCommListener(recorder(received));
            controller.setPortName(hostEnd);
            controller.connect();

            byte[] badChecksum = bytes(0x02, 0x0B, 0x21, 0x01, 0x10, 0x00, 0x00, 0x00, 0x00, 0x03, 0x3C);
            byte[] noEtx = bytes(0x02, 0x06, 0x21, 0x01, 0x04, 0x00);
            try (FileOutputStream device = new FileOutputStream(deviceEnd))
            {
                // Bytes before any STX come out as one unprocessed run, 0x41 0x42.
                device.write(bytes(0x41, 0x42));
                device.write(VALID);
                device.write(badChecksum);
                // A frame with a wrong checksum and a frame whose last byte is not ETX are each
                // handed on whole as one entry, neither dropped nor merged with what follows.
                device.write(noEtx);
                // Length 4 would swallow the STX and length byte of the next VALID. The expected
                // entries show the controller gives back just 0x02 0x04 and still finds that VALID
                // intact.
                device.write(bytes(0x02, 0x04));
                device.write(VALID);
            }
            awaitCount(received, 6);
            assertEquals(6, received.size(), received.toString());
            assertArrayEquals(bytes(0x41, 0x42), (byte[]) received.get(0));
            assertArrayEquals(VALID, (byte[]) received.get(1));
            assertArrayEquals(badChecksum, (byte[]) received.get(2));
            assertArrayEquals(noEtx, (byte[]) received.get(3));
            assertArrayEquals(bytes(0x02, 0x04), (byte[]) received.get(4));
            assertArrayEquals(VALID, (byte[]) received.get(5));

            byte[] poll = EbdsMessage.buildRawMessage(bytes(0x10, 0x00, 0x10, 0x00)).getMessage();
            try (FileInputStream device = new FileInputStream(deviceEnd))
            {
                // sendMessage returns true, and the bytes reach the device end unchanged.
                assertTrue(controller.sendMessage(poll));
                byte[] sent = new byte[poll.length];
                // One read may return only part of the frame, so reading repeats until all of it
                // has arrived.
                for (int got = 0; got < sent.length; )
                    got += device.read(sent, got, sent.length - got);
                assertArrayEquals(poll, sent);
            }

            // The controller connects again after a shutdown.
            controller.shutdown();
            // connect after shutdown must reopen the port and restart delivery, which the next
            // VALID reaching the listener shows.
            controller.connect();
            // Clearing keeps the six earlier entries from meeting the count of one.
            received.clear();
            try (FileOutputStream device = new FileOutputStream(deviceEnd))
            {
                device.write(VALID);
            }
            awaitCount(received, 1);
            assertArrayEquals(VALID, (byte[]) received.get(0));
        }
        finally
        {
            controller.shutdown();
            socat.destroy();
        }
    }

    @Test
    void aListenerMaySendWhileMoreBytesArrive() throws Exception
    {
        String folder = Files.createTempDirectory("pty").toString();
        Process socat = ptyPair(folder);
        EbdsSerialController controller = new EbdsSerialController();
        CountDownLatch sent = new CountDownLatch(1);
        try
        {
            controller.addCommListener(new ICommListener()
            {
                public void messageReceived(MessageEvent event)
                {
                    try
                    {
                        // The callback waits 300 ms, and the second VALID is written 100 ms after
                        // the first, so the send below runs while the controller has bytes
                        // arriving. The latch only counts down if sendMessage completes from
                        // inside the callback.
                        Thread.sleep(300);
                    }
                    catch (InterruptedException ex)
                    {
                        return;
                    }
                    controller.sendMessage(bytes(0x02, 0x08, 0x10, 0x00, 0x10, 0x00, 0x03, 0x08));
                    sent.countDown();
                }
                public void unprocessedBytesReceived(ByteArrayEvent event) { }
            });
            controller.setPortName(folder + "/host");
            controller.connect();
            try (FileOutputStream device = new FileOutputStream(folder + "/device"))
            {
                device.write(VALID);
                device.flush();
                Thread.sleep(100);
                device.write(VALID);
            }
            assertTrue(sent.await(3, TimeUnit.SECONDS), "the listener's send did not complete");
        }
        finally
        {
            // A deadlocked controller cannot be shut down.
            if (sent.getCount() == 0)
                controller.shutdown();
            // socat is destroyed in every case, so the pseudo-terminals close even when the
            // controller was not shut down.
            socat.destroy();
        }
    }

    @Test
    void twoConnectedControllersEachGetTheirOwnFrames() throws Exception
    {
        String folderA = Files.createTempDirectory("pty").toString(), folderB = Files.createTempDirectory("pty").toString();
        Process socatA = ptyPair(folderA), socatB = ptyPair(folderB);
        EbdsSerialController controllerA = new EbdsSerialController(), controllerB = new EbdsSerialController();
        List<Object> receivedA = new CopyOnWriteArrayList<>(), receivedB = new CopyOnWriteArrayList<>();
        try
        {
            controllerA.addCommListener(recorder(receivedA));
            controllerA.setPortName(folderA + "/host");
            controllerA.connect();
            controllerB.addCommListener(recorder(receivedB));
            controllerB.setPortName(folderB + "/host");
            controllerB.connect();
            try (FileOutputStream deviceA = new FileOutputStream(folderA + "/device");
                 FileOutputStream deviceB = new FileOutputStream(folderB + "/device"))
            {
                for (int i = 1; i <= 3; i++)
                {
                    // Each frame is counted before the next is written, so a count of exactly i
                    // shows A delivered each frame once.
                    deviceA.write(VALID);
                    awaitCount(receivedA, i);
                    assertEquals(i, receivedA.size(), "frames received by A");
                }
                // B's count of exactly one shows that A's three frames never reached B's listener.
                deviceB.write(VALID);
                awaitCount(receivedB, 1);
                assertEquals(1, receivedB.size(), "frames received by B");
            }
        }
        finally
        {
            controllerA.shutdown();
            controllerB.shutdown();
            socatA.destroy();
            socatB.destroy();
        }
    }
}
