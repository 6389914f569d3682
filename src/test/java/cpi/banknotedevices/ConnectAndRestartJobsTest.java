package cpi.banknotedevices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.DeviceStateEvent;
import cpi.banknotedevices.events.DownloadProgressEvent;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * Opening, closing and restarting the device: each test has a stand-in and a Recycler of its own,
 * as these jobs take the connection down.
 */
public class ConnectAndRestartJobsTest
{
    @Test
    void openInitialisesTheDeviceAndCloseEndsTheConnection() throws Exception
    {
        try (DeviceStandIn device = new DeviceStandIn())
        {
            DeviceStandIn.Events events = new DeviceStandIn.Events();
            // Built without a log folder, unlike the shared Recycler in RecyclerJobsTest.
            Recycler recycler = new Recycler();
            // A listener whose handler fails leaves the events of the listeners after it intact.
            recycler.addRecyclerListener(new DeviceStandIn.Events()
            {
                @Override
                public void deviceStateChanged(DeviceStateEvent event)
                {
                    throw new IllegalStateException("listener fault");
                }
            });
            recycler.addRecyclerListener(events);
            // A path that does not exist makes open throw and leaves the Recycler closed, so the
            // same instance can still be opened below.
            assertThrows(Exception.class, () -> recycler.open(device.port + ".missing"));
            assertFalse(recycler.isOpen());

            recycler.open(device.port);
            assertTrue(recycler.isOpen());
            assertEquals(device.port, recycler.getCommPort());
            // A plain open is expected to use policy R; openAsync below passes A explicitly and
            // the getter reflects it.
            assertEquals(PowerUpPolicy.R, recycler.getPowerUpPolicy());
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 15000));
            // INITIALIZING is recorded even though the listener registered first threw on every
            // state change.
            assertTrue(events.all("deviceStateChanged").contains(DeviceState.INITIALIZING));
            // A second open on an open Recycler is refused; it does not reconnect.
            assertThrows(OperationNotAllowedException.class, () -> recycler.open(device.port));
            recycler.close();
            assertFalse(recycler.isOpen());
            // After close the state reads DISCONNECTED and the instance can be reopened, which
            // openAsync does next.
            assertEquals(DeviceState.DISCONNECTED, recycler.getDeviceState());

            events.clear();
            recycler.openAsync(device.port, PowerUpPolicy.A);
            // A null error in openCompleted means opening and initialising finished, so the state
            // is read as HOST_DISABLED with no further wait.
            assertNull(events.<AsyncCompletedEvent>await("openCompleted", 15000).getError());
            assertEquals(DeviceState.HOST_DISABLED, recycler.getDeviceState());
            assertEquals(PowerUpPolicy.A, recycler.getPowerUpPolicy());
            recycler.close();
        }
    }

    @Test
    void firmwareReachesTheDeviceAndSoftResetReinitialises() throws Exception
    {
        try (DeviceStandIn device = new DeviceStandIn())
        {
            DeviceStandIn.Events events = new DeviceStandIn.Events();
            Recycler recycler = device.open(events);

            Path folder = Files.createTempDirectory("firmware");
            Path firmware = folder.resolve("firmware.bin");
            // 96 × 4 = 384 zero bytes, which the download further down reports as 6 packets.
            Files.write(firmware, new byte[96 * 4]);
            Path misnamed = Files.write(folder.resolve("firmware.txt"), new byte[32]);
            // A .bin path that does not exist gives FileNotFoundException, while existing content
            // under a .txt name gives IOException from the async form.
            assertThrows(FileNotFoundException.class, () -> recycler.flashDownload(folder.resolve("none.bin").toString()));
            assertThrows(IOException.class, () -> recycler.flashDownloadAsync(misnamed.toString()));
            // A refused file leaves the device polled.
            device.send("cassette full");
            // Reaching DISABLED and then HOST_DISABLED shows that the Recycler still reacts to
            // device conditions after both refusals.
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISABLED, 3000));
            device.send("cassette present");
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 3000));

            // A device that does not answer the start of a download is polled again.
            events.clear();
            // "power" is sent just before the download, so the download's first message meets a
            // device that gives no answer.
            device.send("power");
            assertThrows(InvalidMessageException.class, () -> recycler.flashDownload(firmware.toString()));
            // Either DISCONNECTED or POWERING_UP shows that the silence was noticed. Which one is
            // recorded depends on timing, so both are accepted.
            events.await("deviceStateChanged", (DeviceState state) -> state == DeviceState.DISCONNECTED || state == DeviceState.POWERING_UP, 10000);
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 20000));

            // The device falls silent in a plain download: the download gives up, then the
            // library polls again and re-initialises once the device answers.
            recycler.flashDownload(Files.write(folder.resolve("large.bin"), new byte[64 * 64]).toString());
            // The 4096-byte file (64 × 64) keeps the download running long enough to cut it off.
            // "power" is resent every 2 s for up to 30 s until a FAILED progress event appears.
            long end = System.currentTimeMillis() + 30000;
            while (events.all("downloadProgressReported").stream().noneMatch(e -> ((DownloadProgressEvent) e).getDownloadStatus() == DownloadStatus.FAILED)
                    && System.currentTimeMillis() < end)
            {
                device.send("power");
                Thread.sleep(2000);
            }
            // A 1 ms timeout still scans once, because await checks before it looks at the clock,
            // so this fails at once if the loop ended on time without FAILED.
            events.await("downloadProgressReported", (DownloadProgressEvent e) -> e.getDownloadStatus() == DownloadStatus.FAILED, 1);
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 20000));
            // The identity can be read again after the recovery, with the same serial number.
            assertEquals("SIM0000042", recycler.getSerialNumber());

            events.clear();
            recycler.flashDownloadAsync(firmware.toString());
            assertNull(events.<AsyncCompletedEvent>await("flashDownloadCompleted", 30000).getError());
            DownloadProgressEvent last = events.await("downloadProgressReported",
                    (DownloadProgressEvent e) -> e.getDownloadStatus() == DownloadStatus.SUCCESSFUL, 1000);
            assertEquals(6, last.getTotalPackets());
            assertTrue(device.awaitOutput("download complete: 6 packets, 384 bytes", 3000));
            assertEquals(DeviceState.HOST_DISABLED, recycler.getDeviceState());

            events.clear();
            recycler.softReset();
            // softReset first drops the link to DISCONNECTED, then the library initialises again
            // through INITIALIZING up to HOST_DISABLED.
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.DISCONNECTED, 10000));
            assertTrue(DeviceStandIn.awaitState(recycler, DeviceState.HOST_DISABLED, 20000));
            assertTrue(events.all("deviceStateChanged").contains(DeviceState.INITIALIZING));
            // All seven banknote entries are available again after the reset.
            assertEquals(7, recycler.getBanknoteTable().length);
            recycler.close();
        }
    }
}
