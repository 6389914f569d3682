package cpi.banknotedevices;

import cpi.banknotedevices.events.AsyncCompletedEvent;
import cpi.banknotedevices.events.BoolResponseEvent;
import cpi.banknotedevices.events.CassetteStatusEvent;
import cpi.banknotedevices.events.DeviceStateEvent;
import cpi.banknotedevices.events.DocumentStatusEvent;
import cpi.banknotedevices.events.DownloadProgressEvent;
import cpi.banknotedevices.events.EscrowSessionSummaryEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.events.MissingNotesEvent;
import cpi.banknotedevices.events.TransportStatusEvent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

/**
 * Test helper: runs the device stand-in (stubs/RecyclerDevice.java) as a process on a pty of its
 * own, writes its control lines and records what it prints. Its nested Events class records every
 * event a Recycler raises.
 */
public class DeviceStandIn implements AutoCloseable
{
    private static final AtomicInteger COUNT = new AtomicInteger();
    private final Process _process;
    private final Writer _control;
    /**
     * Only ever appended to, by the reader thread, while test threads iterate it. Copy-on-write
     * lets both happen without locks, and size never shrinks, which send relies on.
     */
    private final List<String> _lstOutput = new CopyOnWriteArrayList<>();
    /**
     * A pty path such as /tmp/ttyRecyclerTest4242_1 for process 4242 and the first instance; the
     * child is told to create it.
     */
    public final String port;

    public DeviceStandIn(String... options) throws Exception
    {
        port = String.format("/tmp/ttyRecyclerTest%d_%d", ProcessHandle.current().pid(), COUNT.incrementAndGet());
        // java.home runs the child on the same Java runtime as the tests. Options such as
        // --multi-escrow follow the port argument.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "stubs/RecyclerDevice.java", port));
        command.addAll(List.of(options));
        // Standard error is merged into standard output, so the child's error text also lands in
        // the output list.
        _process = new ProcessBuilder(command).redirectErrorStream(true).start();
        _control = new OutputStreamWriter(_process.getOutputStream(), StandardCharsets.UTF_8);
        // Reads until the child closes its output. A read failure is stored as a line, so it
        // appears in the startup failure message.
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(_process.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = in.readLine()) != null)
                    _lstOutput.add(line);
            }
            catch (Exception ex)
            {
                _lstOutput.add(ex.toString());
            }
        });
        // A daemon thread, so a read that never ends cannot keep the JVM alive after the tests
        // finish.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 30 s for "ready". On timeout the message lists everything printed so far,
        // including any compiler errors from the merged error stream.
        if (!awaitOutput("ready", 30000))
            throw new IllegalStateException("The device stand-in did not start: " + _lstOutput);
    }

    /** Writes one control line, as the customer or the hardware, and waits for the device to take it. */
    public void send(String line) throws Exception
    {
        // Notes the line count before writing and then waits for any new line, up to 100 × 20 ms =
        // 2 s. It does not check which line arrived, and after 2 s it returns without a signal.
        int before = _lstOutput.size();
        _control.write(line + "\n");
        // The writer buffers its output, so without flush the child would not see the line.
        _control.flush();
        for (int i = 0; i < 100 && _lstOutput.size() == before; i++)
            Thread.sleep(20);
    }

    /**
     * Scans every line printed since start, not just new ones, so a prefix printed by an earlier
     * step matches at once.
     */
    public boolean awaitOutput(String prefix, long timeoutMs) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end)
        {
            for (String line : _lstOutput)
                if (line.startsWith(prefix))
                    return true;
            Thread.sleep(20);
        }
        return false;
    }

    @Override
    public void close() throws Exception
    {
        // destroy asks the process to end; waitFor returns after at most 10 s whether or not it
        // has exited.
        _process.destroy();
        _process.waitFor(10, TimeUnit.SECONDS);
    }

    /** Opens a Recycler on this stand-in with the listener registered, and waits until it is ready. */
    public Recycler open(Events events) throws Exception
    {
        // Built without a log folder. The listener is added before open so that INITIALIZING and
        // the other startup events are recorded.
        Recycler recycler = new Recycler();
        recycler.addRecyclerListener(events);
        recycler.open(port);
        // If HOST_DISABLED is not reached within 15 s, the exception names the state the Recycler
        // did reach.
        if (!awaitState(recycler, DeviceState.HOST_DISABLED, 15000))
            throw new IllegalStateException("The recycler did not get ready: " + recycler.getDeviceState());
        return recycler;
    }

    /** Waits until the recycler reaches the given state. */
    public static boolean awaitState(Recycler recycler, DeviceState state, long timeoutMs) throws InterruptedException
    {
        // The state is read again after the loop, so a state reached right at the deadline still
        // returns true.
        long end = System.currentTimeMillis() + timeoutMs;
        while (recycler.getDeviceState() != state && System.currentTimeMillis() < end)
            Thread.sleep(20);
        return recycler.getDeviceState() == state;
    }

    /** Records each event by its callback name; a public class, as the library delivers events by reflection. */
    public static class Events implements IRecyclerAsynchronousEventListener
    {
        /**
         * value is either the whole event object or just the field tests compare, such as a
         * DeviceState or a Boolean.
         */
        public record Event(String name, Object value) {}

        private final List<Event> _lstEvents = new CopyOnWriteArrayList<>();

        public void clear()
        {
            _lstEvents.clear();
        }

        /**
         * Values come back in arrival order. Only events with exactly this callback name since the
         * last clear are included.
         */
        public List<Object> all(String name)
        {
            List<Object> values = new ArrayList<>();
            for (Event e : _lstEvents)
                if (e.name().equals(name))
                    values.add(e.value());
            return values;
        }

        /** Waits for an event of that name whose value matches, and returns its value. */
        @SuppressWarnings("unchecked")
        public <T> T await(String name, Predicate<T> match, long timeoutMs) throws InterruptedException
        {
            // The do-while scans at least once, so even a 1 ms timeout finds an event that is
            // already recorded. Earlier matches are found first.
            long end = System.currentTimeMillis() + timeoutMs;
            do
            {
                for (Event e : _lstEvents)
                    if (e.name().equals(name) && match.test((T) e.value()))
                        return (T) e.value();
                Thread.sleep(20);
            }
            while (System.currentTimeMillis() < end);
            // The failure message lists every recorded event, to show what arrived instead.
            throw new AssertionError("No " + name + " event within " + timeoutMs + " ms; seen: " + _lstEvents);
        }

        public <T> T await(String name, long timeoutMs) throws InterruptedException
        {
            // Takes the first event of that name, which may have been recorded before this call.
            return await(name, v -> true, timeoutMs);
        }

        public DocumentStatusEvent awaitDocument(DocumentEvent event, long timeoutMs) throws InterruptedException
        {
            // Matches on the DocumentEvent kind only, so the earliest document event of that kind
            // since clear is returned.
            return await("documentStatusReported", (DocumentStatusEvent e) -> e.getEvent() == event, timeoutMs);
        }

        private void add(String name, Object value)
        {
            _lstEvents.add(new Event(name, value));
        }

        /**
         * Cassette, transport, device-state and audit-clear callbacks store the unwrapped value,
         * so tests compare enums and Booleans directly. Callbacks that carry no argument store
         * true.
         */
        public void cassetteStatusChanged(CassetteStatusEvent event) { add("cassetteStatusChanged", event.getStatus()); }
        public void cheatDetected() { add("cheatDetected", true); }
        public void clearAuditCompleted(BoolResponseEvent event) { add("clearAuditCompleted", event.getValue()); }
        public void deviceStateChanged(DeviceStateEvent event) { add("deviceStateChanged", event.getState()); }
        public void downloadProgressReported(DownloadProgressEvent event) { add("downloadProgressReported", event); }
        public void documentStatusReported(DocumentStatusEvent event) { add("documentStatusReported", event); }
        public void escrowSessionSummaryReported(EscrowSessionSummaryEvent event) { add("escrowSessionSummaryReported", event); }
        public void missingNotesReported(MissingNotesEvent event) { add("missingNotesReported", event); }
        public void transportOpenedWhilePoweredOff() { add("transportOpenedWhilePoweredOff", true); }
        public void transportStatusChanged(TransportStatusEvent event) { add("transportStatusChanged", event.getStatus()); }
        public void flashDownloadCompleted(AsyncCompletedEvent event) { add("flashDownloadCompleted", event); }
        public void openCompleted(AsyncCompletedEvent event) { add("openCompleted", event); }
        public void clearRecyclerNoteTableEnablesCompleted(AsyncCompletedEvent event) { add("clearRecyclerNoteTableEnablesCompleted", event); }
        public void setRecyclerNoteTableEnablesCompleted(AsyncCompletedEvent event) { add("setRecyclerNoteTableEnablesCompleted", event); }
        public void dispenseByCountCompleted(AsyncCompletedEvent event) { add("dispenseByCountCompleted", event); }
        public void dispenseByValueCompleted(AsyncCompletedEvent event) { add("dispenseByValueCompleted", event); }
        public void dispenseUnknownDocumentsCompleted(AsyncCompletedEvent event) { add("dispenseUnknownDocumentsCompleted", event); }
        public void floatDownByCountCompleted(AsyncCompletedEvent event) { add("floatDownByCountCompleted", event); }
        public void floatDownAllCompleted(AsyncCompletedEvent event) { add("floatDownAllCompleted", event); }
        public void floatDownUnknownDocumentsCompleted(AsyncCompletedEvent event) { add("floatDownUnknownDocumentsCompleted", event); }
    }
}
