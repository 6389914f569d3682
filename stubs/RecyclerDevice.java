// Stand-in for the banknote recycler device. No real device exists here: this plain simulation speaks
// EBDS on the device end of a pseudo-terminal pair made with socat, so that the library's own
// EbdsSerialController and EbdsMessenger talk to it as to a real recycler. Every reply is computed
// from the state below and the host's message.
//
// Run: java stubs/RecyclerDevice.java /tmp/ttyRecycler [--multi-escrow]
// The library opens /tmp/ttyRecycler. Control lines on standard input play the customer and the
// hardware: note <value>, barcode <digits>, take, cassette removed|present|full,
// transport open|closed, jam [silent], cheat, missing <drum> <count>, unknown <drum>, power.
// A silent jam leaves the jam location query unanswered.

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Deque;
import java.util.List;

/**
 * Keeps the whole recycler state (escrow, two drums, escrow storage, cassette, audit counters) and
 * turns each checked host frame into a reply. Control lines and host commands queue Step objects.
 * A RECYCLER_POLL with no audit clear pending takes at most one step off that queue, runs its
 * action and reports its status, so one note movement spans several polls. The control thread and
 * the reader thread touch this state only while holding the device's lock.
 */
public class RecyclerDevice
{
    static final int[] NOTE_VALUES = {1, 2, 5, 10, 20, 50, 100};
    static final int ESCROW_STORAGE_CAPACITY = 5;

    // Direction bits of E[0] and flags of E[1] on a RECYCLER_POLL reply
    static final int DIR_ESCROW_TO_RECYCLER = 0x08, DIR_RECYCLER_TO_CASHBOX = 0x10, DIR_RECYCLER_TO_CUSTOMER = 0x20, DIR_ESCROW_TO_STORAGE = 0x40;
    static final int E1_DISPENSED = 0x01, E1_RETRIEVED = 0x02, E1_UNKNOWN = 0x04, E1_MISSING_READY = 0x08, E1_SUMMARY_READY = 0x10, E1_DOCS_IN_SYSTEM = 0x20, E1_STORAGE_FULL = 0x40;

    /** One recycler drum, holding the notes of one recycler note table entry. */
    static class Drum
    {
        final int entryIndex;
        final int value;
        final int capacity;
        int count;
        boolean recycling = true;
        int unknownDocuments;

        Drum(int entryIndex, int value, int count, int capacity)
        {
            this.entryIndex = entryIndex;
            this.value = value;
            this.count = count;
            this.capacity = capacity;
        }
    }

    /** The status of one RECYCLER_POLL reply still to come, with what the device does when it is sent. */
    static class Step
    {
        int s0, s1, e0, e1, note;
        String barcode;
        Runnable action;

        Step(int s0, int e0, int note, Runnable action)
        {
            this.s0 = s0;
            this.e0 = e0;
            this.note = note;
            this.action = action;
        }
    }

    final boolean multiEscrow;
    final Drum[] drums = {new Drum(1, 5, 50, 60), new Drum(2, 20, 10, 60)};
    final Deque<Step> steps = new ArrayDeque<>();
    final List<Integer> escrowStorage = new ArrayList<>();
    final long startTime = System.currentTimeMillis();
    OutputStream out;

    int noteEnables = 0x7F;
    boolean hostAccepting, hostBarcodes;
    int escrowTimeout = 30, barcodeTimeout = 30;
    int escrowNote;
    String escrowBarcode;
    long escrowSince;
    boolean cassettePresent = true, cassetteFull, transportOpen, jamSilent;
    int jamLocation, cassetteCount;
    boolean cheatPending, retrievedPending, clearAuditPending, missingReady, summaryReady;
    int notesAtExit;
    final int[] missing = new int[7];
    byte[] summary;
    final byte[] lastMovement = new byte[10];
    int powerUpReplies = 1;
    long silentUntil;
    boolean downloading, fastDownload;
    int downloadPackets, downloadBytes;

    // Audit counters: lifetime ones and the performance ones that CLEAR_AUDIT_DATA resets
    int motorStarts, reachedEscrow, recognized, validated, stackedToRecycler, stackedToCashbox, floatedDown, dispensed, notesStacked;
    int barcodesDecoded, barcodesStacked, downloadAttempts, dispenseSessions, resets;
    int recognitionRejects, disabledRejects, hostReturns, timeoutRejects, jams, cassetteFullEvents, cassetteRemovedEvents, transportOpenedEvents;
    long auditClearedAt = System.currentTimeMillis();
    final int[][] noteTableAudit = new int[3][NOTE_VALUES.length];

    RecyclerDevice(boolean multiEscrow)
    {
        this.multiEscrow = multiEscrow;
    }

    public static void main(String[] args) throws Exception
    {
        if (args.length < 1)
        {
            System.err.println("usage: java stubs/RecyclerDevice.java <port link> [--multi-escrow]");
            System.exit(2);
        }
        String hostLink = args[0], deviceLink = args[0] + ".device";
        RecyclerDevice device = new RecyclerDevice(args.length > 1 && args[1].equals("--multi-escrow"));
        new File(hostLink).delete();
        new File(deviceLink).delete();
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostLink, "pty,raw,echo=0,link=" + deviceLink)
                .inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread(socat::destroy));
        for (int i = 0; i < 100 && !(new File(hostLink).exists() && new File(deviceLink).exists()); i++)
        {
            Thread.sleep(50);
        }
        device.out = new FileOutputStream(deviceLink);
        InputStream in = new FileInputStream(deviceLink);
        Thread reader = new Thread(() -> device.readFrames(in), "device reader");
        reader.setDaemon(true);
        reader.start();
        System.out.println("ready " + hostLink);
        System.out.flush();

        BufferedReader control = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = control.readLine()) != null)
        {
            if (!line.isBlank())
            {
                synchronized (device)
                {
                    System.out.println(device.control(line.trim().split("\\s+")));
                    System.out.flush();
                }
            }
        }
        // Without control lines the device goes on answering until it is stopped.
        reader.join();
    }

    //region Control lines
    String control(String[] words)
    {
        try
        {
            switch (words[0])
            {
                case "note":
                    return insertNote(Integer.parseInt(words[1]));
                case "barcode":
                    return insertBarcode(words[1]);
                case "take":
                    if (notesAtExit == 0)
                        return "nothing to take";
                    notesAtExit = 0;
                    retrievedPending = true;
                    return "taken";
                case "cassette":
                    cassettePresent = !words[1].equals("removed");
                    cassetteFull = words[1].equals("full");
                    cassetteRemovedEvents += cassettePresent ? 0 : 1;
                    cassetteFullEvents += cassetteFull ? 1 : 0;
                    return "cassette " + words[1];
                case "transport":
                    transportOpen = words[1].equals("open");
                    transportOpenedEvents += transportOpen ? 1 : 0;
                    return "transport " + words[1];
                case "jam":
                    jamLocation = 0x02;
                    jamSilent = words.length > 1 && words[1].equals("silent");
                    jams++;
                    return "jammed in the recycler transport";
                case "cheat":
                    cheatPending = true;
                    return "cheat";
                case "missing":
                {
                    Drum drum = drums[Integer.parseInt(words[1]) - 1];
                    int count = Math.min(Integer.parseInt(words[2]), drum.count);
                    drum.count -= count;
                    missing[drum.entryIndex - 1] += count;
                    missingReady = true;
                    return "missing " + count;
                }
                case "unknown":
                    drums[Integer.parseInt(words[1]) - 1].unknownDocuments++;
                    return "unknown document in drum " + words[1];
                case "power":
                    restart();
                    return "power cycled";
                default:
                    return "unknown control line";
            }
        }
        catch (RuntimeException ex)
        {
            return "bad control line: " + ex;
        }
    }

    String insertNote(int value)
    {
        if (!hostAccepting || escrowNote != 0 || escrowBarcode != null || !steps.isEmpty())
            return "not accepting";
        int index = noteIndex(value);
        Step accepting = new Step(0x02, 0, 0, () -> motorStarts++);
        steps.add(accepting);
        if (index == 0 || (noteEnables & (1 << (index - 1))) == 0)
        {
            Step rejected = new Step(0x01, 0, 0, () -> {
                if (index == 0) recognitionRejects++; else disabledRejects++;
            });
            rejected.s1 = 0x02;
            steps.add(rejected);
            return "rejected " + value;
        }
        accepting.action = () -> {
            motorStarts++;
            recognized++;
            validated++;
            reachedEscrow++;
            noteTableAudit[0][index - 1]++;
            noteTableAudit[1][index - 1]++;
            escrowNote = index;
            escrowSince = System.currentTimeMillis();
        };
        return "inserted " + value;
    }

    String insertBarcode(String digits)
    {
        if (!hostAccepting || !hostBarcodes || escrowNote != 0 || escrowBarcode != null || !steps.isEmpty())
            return "not accepting barcodes";
        steps.add(new Step(0x02, 0, 0, () -> {
            motorStarts++;
            barcodesDecoded++;
            reachedEscrow++;
            escrowBarcode = digits;
            escrowSince = System.currentTimeMillis();
        }));
        return "inserted barcode " + digits;
    }

    void restart()
    {
        steps.clear();
        escrowNote = 0;
        escrowBarcode = null;
        jamLocation = 0;
        hostAccepting = false;
        downloading = false;
        resets++;
        powerUpReplies = 1;
        silentUntil = System.currentTimeMillis() + 3500;
    }
    //endregion

    //region Framing
    void readFrames(InputStream in)
    {
        try
        {
            while (true)
            {
                int b = in.read();
                if (b < 0)
                    return;
                if (b != 0x02)
                    continue;
                int len = in.read();
                if (len < 5 || len > 127)
                    continue;
                byte[] frame = new byte[len];
                frame[0] = 0x02;
                frame[1] = (byte) len;
                int got = 2;
                while (got < len)
                {
                    int n = in.read(frame, got, len - got);
                    if (n < 0)
                        return;
                    got += n;
                }
                int chk = 0;
                for (int i = 1; i < len - 2; i++)
                    chk ^= frame[i];
                if (frame[len - 2] != 0x03 || (byte) chk != frame[len - 1])
                    continue;
                byte[] reply;
                synchronized (this)
                {
                    if (System.currentTimeMillis() < silentUntil)
                        continue;
                    reply = answer(frame);
                }
                if (reply != null)
                {
                    out.write(reply);
                    out.flush();
                }
            }
        }
        catch (IOException ex)
        {
            System.err.println("device line closed: " + ex);
        }
    }

    static byte[] frame(int ctrl, byte[] payload)
    {
        byte[] msg = new byte[payload.length + 5];
        msg[0] = 0x02;
        msg[1] = (byte) msg.length;
        msg[2] = (byte) ctrl;
        System.arraycopy(payload, 0, msg, 3, payload.length);
        msg[msg.length - 2] = 0x03;
        int chk = 0;
        for (int i = 1; i < msg.length - 2; i++)
            chk ^= msg[i];
        msg[msg.length - 1] = (byte) chk;
        return msg;
    }

    static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (byte[] p : parts)
            bos.write(p, 0, p.length);
        return bos.toByteArray();
    }
    //endregion

    //region Replies
    /** Computes the reply to one valid host frame, or null to stay silent. */
    byte[] answer(byte[] host)
    {
        int ctrl = host[2] & 0xFF;
        int toggle = ctrl & 0x01;
        int type = ctrl & 0xF0;
        if (type == 0x50)
            return download(host, toggle);
        if (downloading)
        {
            // The host left download mode: the device restarts with its new firmware.
            downloading = false;
            downloadAttempts++;
            powerUpReplies = 1;
            System.out.println("download complete: " + downloadPackets + " packets, " + downloadBytes + " bytes");
            System.out.flush();
        }
        byte[] reply;
        switch (type)
        {
            case 0x10:
                reply = frame(0x20 | toggle, status(0x01));
                break;
            case 0x60:
                reply = auxiliary(host, toggle);
                break;
            case 0x70:
                reply = extended(host, toggle);
                break;
            default:
                reply = frame(0x20 | toggle, status(0x01));
                break;
        }
        if (reply != null && powerUpReplies > 0)
            powerUpReplies--;
        return reply;
    }

    /** The six standard status bytes, with s0 as the activity byte. */
    byte[] status(int s0)
    {
        boolean jammed = jamLocation != 0;
        int s1 = (cassettePresent ? 0x10 : 0) | (cassetteFull ? 0x08 : 0) | (jammed ? 0x04 : 0);
        int s2 = (powerUpReplies > 0 ? 0x01 : 0) | (transportOpen ? 0x40 : 0);
        int s3 = (!cassettePresent || cassetteFull || transportOpen || jammed) ? 0x20 : 0;
        return new byte[]{(byte) s0, (byte) s1, (byte) s2, (byte) s3, 0, 0};
    }

    int idleOrEscrowed()
    {
        return (escrowNote != 0 || escrowBarcode != null) ? 0x04 : 0x01;
    }

    byte[] extendedReply(int toggle, int sub, byte[] status, byte[] data)
    {
        return frame(0x70 | toggle, concat(new byte[]{(byte) sub}, status, data));
    }

    static byte[] valueCode(int value)
    {
        int exp = 0, base = value;
        while (base >= 1000 || (base % 10 == 0 && base >= 10))
        {
            base /= 10;
            exp++;
        }
        return String.format("%03d+%02d", base, exp).getBytes();
    }

    /** The 18-byte note block for a banknote index, or zeros for none. */
    byte[] noteBlock(int index)
    {
        byte[] block = new byte[18];
        if (index > 0)
        {
            block[0] = (byte) index;
            System.arraycopy("USD".getBytes(), 0, block, 1, 3);
            System.arraycopy(valueCode(NOTE_VALUES[index - 1]), 0, block, 4, 6);
            System.arraycopy("AAAA".getBytes(), 0, block, 11, 4);
        }
        return block;
    }

    /** The banknote index of a value, or 0 for a value the device does not know. */
    static int noteIndex(int value)
    {
        return Arrays.stream(NOTE_VALUES).boxed().toList().indexOf(value) + 1;
    }

    Drum drumFor(int value)
    {
        for (Drum d : drums)
            if (d.value == value)
                return d;
        return null;
    }

    Drum recyclingDrumWithRoom(int noteIndex)
    {
        Drum d = noteIndex > 0 ? drumFor(NOTE_VALUES[noteIndex - 1]) : null;
        return d != null && d.recycling && d.count < d.capacity ? d : null;
    }

    byte[] extended(byte[] host, int toggle)
    {
        int sub = host[3] & 0xFF;
        int d0 = host[4] & 0xFF, d1 = host[5] & 0xFF, d2 = host[6] & 0xFF;
        int x0 = host.length > 9 ? host[7] & 0xFF : 0;
        int x1 = host.length > 10 ? host[8] & 0xFF : 0;
        hostAccepting = d0 != 0;
        hostBarcodes = hostAccepting && (d2 & 0x02) != 0;
        byte[] idle = status(idleOrEscrowed());
        switch (sub)
        {
            case 0x15:
                return poll(toggle, d1, x0);
            case 0x02: // banknote table entry
                return extendedReply(toggle, sub, idle, noteBlock(x0 >= 1 && x0 <= NOTE_VALUES.length ? x0 : 0));
            case 0x13: // recycler note table entry
            {
                byte[] entry = new byte[14];
                if (x0 >= 1 && x0 <= drums.length)
                {
                    Drum d = drums[x0 - 1];
                    entry[0] = (byte) ((d.recycling ? 0x01 : 0) | (d.count >= d.capacity ? 0x02 : 0) | (d.count == 0 ? 0x04 : 0));
                    entry[2] = (byte) d.count;
                    entry[3] = (byte) d.capacity;
                    entry[4] = (byte) d.entryIndex;
                    System.arraycopy("USD".getBytes(), 0, entry, 5, 3);
                    System.arraycopy(valueCode(d.value), 0, entry, 8, 6);
                }
                return extendedReply(toggle, sub, idle, entry);
            }
            case 0x03: // note inhibits
                noteEnables = x0 & 0x7F;
                return extendedReply(toggle, sub, idle, new byte[0]);
            case 0x04: // escrow timeouts
                escrowTimeout = x0;
                barcodeTimeout = x1;
                return extendedReply(toggle, sub, idle, new byte[0]);
            case 0x0B: // note retrieved feature
                return extendedReply(toggle, sub, idle, new byte[]{0x01});
            case 0x14: // recycler note value enables
                for (Drum d : drums)
                    d.recycling = (x0 & (1 << (d.entryIndex - 1))) != 0;
                return extendedReply(toggle, sub, idle, new byte[]{0x01});
            case 0x16: // dispense bills
            case 0x18: // float bills
                startMovement(sub == 0x16, x0, x1);
                return extendedReply(toggle, sub, status(0x01), new byte[2]);
            case 0x17: // cancel dispense or float: the note in transit is finished, then the device rests
                if (lastMovement[1] == 0x08)
                {
                    int direction = lastMovement[0] == 0x01 ? DIR_RECYCLER_TO_CUSTOMER : DIR_RECYCLER_TO_CASHBOX;
                    steps.clear();
                    steps.add(new Step(0, direction, 0, null));
                    steps.add(new Step(0x01, 0, 0, null));
                    lastMovement[1] = 0x04;
                }
                return extendedReply(toggle, sub, status(idleOrEscrowed()), new byte[2]);
            case 0x19: // last cash movement summary
                return extendedReply(toggle, sub, idle, lastMovement);
            case 0x1A: // missing note report
            {
                byte[] counts = new byte[7];
                for (int i = 0; i < 7; i++)
                    counts[i] = (byte) missing[i];
                Arrays.fill(missing, 0);
                missingReady = false;
                return extendedReply(toggle, sub, idle, counts);
            }
            case 0x1B: // physical recycler status
            {
                byte[] data = new byte[15];
                if (x0 >= 1 && x0 <= drums.length)
                {
                    Drum d = drums[x0 - 1];
                    data[0] = (byte) (0x01 | (d.unknownDocuments > 0 ? 0x02 : 0));
                    data[2 * d.entryIndex - 1] = (byte) ((d.recycling ? 0x01 : 0) | (d.count >= d.capacity ? 0x02 : 0) | (d.count == 0 ? 0x04 : 0));
                    data[2 * d.entryIndex] = (byte) d.count;
                }
                return extendedReply(toggle, sub, idle, data);
            }
            case 0x1D: // clear audit data
                recognitionRejects = disabledRejects = hostReturns = timeoutRejects = jams = 0;
                cassetteFullEvents = cassetteRemovedEvents = transportOpenedEvents = 0;
                auditClearedAt = System.currentTimeMillis();
                clearAuditPending = true;
                return extendedReply(toggle, sub, idle, new byte[]{0x01});
            case 0x20: // escrow session summary
            {
                byte[] data = summary != null ? summary : new byte[]{0, 0x01, 0x00};
                summary = null;
                summaryReady = false;
                return extendedReply(toggle, sub, idle, data);
            }
            default:
                return extendedReply(toggle, sub, idle, new byte[0]);
        }
    }

    void startMovement(boolean dispense, int index, int count)
    {
        Drum drum = null;
        boolean unknown = index == 0x7F || index == 0x7E;
        if (unknown)
            drum = drums[index == 0x7F ? 0 : 1];
        else
            for (Drum d : drums)
                if (d.entryIndex == index)
                    drum = d;
        Arrays.fill(lastMovement, (byte) 0);
        lastMovement[0] = (byte) (dispense ? 0x01 : 0x02);
        int direction = dispense ? DIR_RECYCLER_TO_CUSTOMER : DIR_RECYCLER_TO_CASHBOX;
        if (drum == null || (!unknown && (count <= 0 || count > drum.count)) || (unknown && drum.unknownDocuments == 0))
        {
            lastMovement[1] = (byte) (drum == null ? 0x0A : 0x02);
            return;
        }
        final Drum d = drum;
        motorStarts++;
        dispenseSessions += dispense ? 1 : 0;
        lastMovement[1] = 0x08;
        steps.add(new Step(0, direction, 0, null));
        if (unknown)
        {
            steps.add(new Step(0, direction, 0, () -> {
                lastMovement[2] += (byte) d.unknownDocuments;
                notesAtExit += dispense ? d.unknownDocuments : 0;
                d.unknownDocuments = 0;
            }));
        }
        else
        {
            int noteIndex = noteIndex(d.value);
            for (int i = 0; i < count; i++)
            {
                Step moved = new Step(dispense ? 0 : 0x10, direction, noteIndex, () -> {
                    d.count--;
                    lastMovement[2 + d.entryIndex]++;
                    if (dispense)
                    {
                        dispensed++;
                        notesAtExit++;
                    }
                    else
                    {
                        floatedDown++;
                        cassetteCount++;
                    }
                });
                moved.e1 = dispense ? E1_DISPENSED : 0;
                steps.add(moved);
            }
        }
        steps.add(new Step(0x01, 0, 0, () -> lastMovement[1] = 0x00));
    }

    /** Answers a RECYCLER_POLL, including its stack, store and return variants. */
    byte[] poll(int toggle, int d1, int x0)
    {
        if (clearAuditPending)
        {
            clearAuditPending = false;
            return extendedReply(toggle, 0x1D, status(idleOrEscrowed()), new byte[]{0x11});
        }
        if (steps.isEmpty())
            scheduleFromHost(d1, x0);
        Step step = steps.poll();
        if (step != null && step.action != null)
            step.action.run();
        if (step == null && escrowBarcode != null)
            return extendedReply(toggle, 0x01, status(0x04), escrowBarcode.getBytes());
        int s0 = step != null ? step.s0 : idleOrEscrowed();
        int note = step != null ? step.note : escrowNote;
        byte[] st = status(s0);
        st[1] |= (byte) (step != null ? step.s1 : 0);
        if (cheatPending)
        {
            cheatPending = false;
            st[1] |= 0x01;
        }
        if (step != null && step.barcode != null)
            return extendedReply(toggle, 0x01, st, step.barcode.getBytes());
        int e0 = step != null ? step.e0 : 0;
        if (note != 0 && recyclingDrumWithRoom(note) != null)
            e0 |= 0x01;
        int e1 = step != null ? step.e1 : 0;
        if (retrievedPending)
        {
            retrievedPending = false;
            e1 |= E1_RETRIEVED;
        }
        for (Drum d : drums)
            e1 |= d.unknownDocuments > 0 ? E1_UNKNOWN : 0;
        e1 |= (missingReady ? E1_MISSING_READY : 0) | (summaryReady ? E1_SUMMARY_READY : 0);
        e1 |= (escrowStorage.isEmpty() ? 0 : E1_DOCS_IN_SYSTEM) | (escrowStorage.size() >= ESCROW_STORAGE_CAPACITY ? E1_STORAGE_FULL : 0);
        return extendedReply(toggle, 0x15, st, concat(new byte[]{(byte) e0, (byte) e1}, noteBlock(note)));
    }

    /** Starts what a poll's host data asks for: stacking or returning the escrowed document, or the escrow storage. */
    void scheduleFromHost(int d1, int x0)
    {
        boolean escrowed = escrowNote != 0 || escrowBarcode != null;
        int timeout = escrowBarcode != null ? barcodeTimeout : escrowTimeout;
        if (escrowed && (d1 & 0x40) != 0)
        {
            scheduleReturn(() -> {
                motorStarts++;
                hostReturns++;
            });
        }
        else if (escrowed && escrowBarcode != null && ((d1 & 0x20) != 0 || x0 == 0x01))
        {
            Step stacking = new Step(0x08, 0, 0, this::clearEscrow);
            Step stacked = new Step(0x11, 0, 0, () -> {
                barcodesStacked++;
                cassetteCount++;
            });
            stacking.barcode = stacked.barcode = escrowBarcode;
            steps.add(stacking);
            steps.add(stacked);
        }
        else if (escrowed && x0 == 0x02 && multiEscrow)
        {
            int note = escrowNote;
            steps.add(new Step(0x08, 0, note, this::clearEscrow));
            Step stored = new Step(0x11, DIR_ESCROW_TO_STORAGE, note, () -> escrowStorage.add(note));
            steps.add(stored);
        }
        else if (escrowed && x0 == 0x01 && recyclingDrumWithRoom(escrowNote) != null)
        {
            int note = escrowNote;
            Drum d = recyclingDrumWithRoom(note);
            steps.add(new Step(0x08, DIR_ESCROW_TO_RECYCLER, note, this::clearEscrow));
            steps.add(new Step(0x11, DIR_ESCROW_TO_RECYCLER, note, () -> countStacked(note, d)));
        }
        else if (escrowed && ((d1 & 0x20) != 0 || x0 == 0x01))
        {
            int note = escrowNote;
            steps.add(new Step(0x08, 0, note, this::clearEscrow));
            steps.add(new Step(0x11, 0, note, () -> countStacked(note, null)));
        }
        else if (!escrowed && (x0 == 0x04 || x0 == 0x08) && !escrowStorage.isEmpty())
        {
            boolean store = x0 == 0x04;
            steps.add(new Step(store ? 0x08 : 0x20, 0, 0, () -> motorStarts++));
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            for (int note : escrowStorage)
            {
                Drum d = recyclingDrumWithRoom(note);
                entries.writeBytes(new byte[]{(byte) note, 0, (byte) (store && d == null ? 1 : 0), (byte) (store && d != null ? 1 : 0), 0, (byte) (store ? 0 : 1)});
                steps.add(new Step(store ? 0x18 : 0x60, 0, 0, () -> {
                    escrowStorage.remove(Integer.valueOf(note));
                    if (store)
                        countStacked(note, d);
                }));
            }
            byte[] report = concat(new byte[]{0, 0x01, (byte) (store ? 0x00 : 0x09)}, entries.toByteArray());
            steps.add(new Step(0x01, 0, 0, () -> {
                summary = report;
                summaryReady = true;
            }));
        }
        else if (escrowed && timeout > 0 && System.currentTimeMillis() - escrowSince > 1000L * timeout)
        {
            scheduleReturn(() -> timeoutRejects++);
        }
    }

    /** Returns the escrowed document to the customer: returning, then returned and idle. */
    void scheduleReturn(Runnable counters)
    {
        steps.add(new Step(0x20, 0, escrowNote, null));
        steps.add(new Step(0x41, 0, 0, () -> {
            counters.run();
            clearEscrow();
        }));
    }

    /** Counts a note stacked into a drum, or into the cassette when the drum is null. */
    void countStacked(int note, Drum drum)
    {
        notesStacked++;
        noteTableAudit[2][note - 1]++;
        if (drum != null)
        {
            drum.count++;
            stackedToRecycler++;
        }
        else
        {
            cassetteCount++;
            stackedToCashbox++;
        }
    }

    void clearEscrow()
    {
        escrowNote = 0;
        escrowBarcode = null;
    }

    byte[] auxiliary(byte[] host, int toggle)
    {
        int a = host[3] & 0xFF, b = host[4] & 0xFF, sub = host[5] & 0xFF;
        byte[] data;
        switch (sub)
        {
            // These identity queries get the same fixed text from this stub every time, while a
            // real recycler answers with data read from its own hardware and firmware.
            case 0x04: data = "Recycler Stand-in".getBytes(); break;
            case 0x05: data = "SIM0000042".getBytes(); break;
            case 0x07: data = "286000001".getBytes(); break;
            case 0x08: data = "USD".getBytes(); break;
            case 0x09: data = "286100001".getBytes(); break;
            case 0x0D: data = new byte[]{0, (byte) (multiEscrow ? 0x10 : 0), 0x02}; break;
            case 0x23:
                if (jamSilent)
                    return null;
                data = new byte[]{(byte) jamLocation};
                break;
            case 0x7F: // soft reset: silent while restarting
                restart();
                return null;
            case 0x0A:
                data = concat(nibbles(0, 8), nibbles(hours(), 8), nibbles(motorStarts, 8), nibbles(reachedEscrow, 8), nibbles(recognized, 8),
                        nibbles(validated, 8), nibbles(stackedToRecycler, 8), nibbles(stackedToCashbox, 8), nibbles(floatedDown, 8), nibbles(dispensed, 8));
                break;
            case 0x12:
                data = concat(nibbles(notesStacked, 8), nibbles(barcodesDecoded, 8), nibbles(barcodesStacked, 8), new byte[32],
                        nibbles(0, 8), nibbles(downloadAttempts, 8), date(auditClearedAt), date(startTime), date(startTime), date(System.currentTimeMillis()));
                break;
            case 0x0B:
                data = concat(new byte[24], nibbles(recognitionRejects, 4), nibbles(0, 4), nibbles(0, 4), nibbles(disabledRejects, 4),
                        nibbles(0, 4), nibbles(0, 4), nibbles(0, 4), nibbles(hostReturns, 4), nibbles(0, 4), nibbles(timeoutRejects, 4));
                break;
            case 0x0C:
                data = concat(nibbles(0, 4), nibbles(0, 4), nibbles(jams, 4), nibbles(0, 4), nibbles(0, 4), nibbles(0, 4), nibbles(hours(), 4),
                        nibbles(0, 4), nibbles(0, 4), nibbles(0, 4), nibbles(0, 4), nibbles(resets, 4), nibbles(resets, 4), nibbles(downloadAttempts, 4),
                        nibbles(cassetteFullEvents, 4), nibbles(cassetteRemovedEvents, 4), nibbles(0, 4), nibbles(0, 4), nibbles(transportOpenedEvents, 4));
                break;
            case 0x13:
                data = concat(nibbles(motorStarts, 8), nibbles(notesStacked, 8), nibbles(reachedEscrow, 8), nibbles(recognized, 8),
                        nibbles(validated, 8), nibbles(barcodesDecoded, 8));
                break;
            case 0x14:
                data = concat(nibbles(0, 8), nibbles(0, 8), nibbles(0, 8), nibbles(resets, 8), new byte[48], nibbles(stackedToRecycler, 8),
                        nibbles(stackedToCashbox, 8), nibbles(floatedDown, 8), nibbles(dispensed, 8), nibbles(dispenseSessions, 8));
                break;
            case 0x16: // note table audit structure: 8 notes, 4 per query, 4 bytes a value
                data = new byte[]{0, 8, 4, 4};
                break;
            case 0x17:
            case 0x18:
            case 0x19:
            {
                ByteArrayOutputStream values = new ByteArrayOutputStream();
                for (int k = 0; k < 4; k++)
                {
                    int note = b * 4 + k;
                    values.writeBytes(nibbles(a == 0 && note < NOTE_VALUES.length ? noteTableAudit[sub - 0x17][note] : 0, 4));
                }
                data = values.toByteArray();
                break;
            }
            default:
                data = new byte[0];
                break;
        }
        return frame(0x60 | toggle, data);
    }

    int hours()
    {
        return (int) ((System.currentTimeMillis() - startTime) / 3_600_000L);
    }

    /** A number as one nibble a byte, most significant first. */
    static byte[] nibbles(int value, int count)
    {
        byte[] data = new byte[count];
        for (int i = count - 1; i >= 0; i--, value >>>= 4)
            data[i] = (byte) (value & 0x0F);
        return data;
    }

    /** A date as M M D D Y Y H H, one decimal digit a byte. */
    static byte[] date(long millis)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        String digits = String.format("%02d%02d%02d%02d", c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.YEAR) % 100,
                Math.max(1, c.get(Calendar.HOUR_OF_DAY)));
        byte[] data = new byte[8];
        for (int i = 0; i < 8; i++)
            data[i] = (byte) (digits.charAt(i) - '0');
        return data;
    }

    /** Answers the flash download: the start command, the baud-rate probe and each packet. */
    byte[] download(byte[] host, int toggle)
    {
        int len = host.length;
        if (len == 8 && !downloading)
        {
            downloading = true;
            fastDownload = false;
            downloadPackets = 0;
            downloadBytes = 0;
            return frame(0x50 | toggle, new byte[]{0, 0, 0, 0x02});
        }
        if (len == 6)
        {
            fastDownload = true;
            return frame(0x50 | toggle, new byte[]{0, 0});
        }
        if (len == 0x49 && !fastDownload)
        {
            int packet = (host[3] << 12) | (host[4] << 8) | (host[5] << 4) | host[6];
            downloadPackets = packet + 1;
            downloadBytes = (packet + 1) * 32;
            return frame(0x50 | toggle, new byte[]{host[3], host[4], host[5], host[6]});
        }
        int packet = (host[3] & 0xFF) | ((host[4] & 0xFF) << 8);
        if (packet == downloadPackets)
        {
            downloadPackets++;
            downloadBytes += len - 7;
        }
        return frame(0x50 | toggle, new byte[]{host[3], host[4]});
    }
    //endregion
}
