/*
 * Opens a Recycler on a serial port, prints what it learns from the device and then prints events
 * until stopped. Order matters: the listener is added before open, and open is followed by a poll
 * for HOST_DISABLED before the tables are read and acceptance is enabled. While main blocks on
 * standard input, events from inserted notes reach PrintingListener. Closing the Recycler comes
 * before System.exit.
 */
package cpi.banknotedevices.example;

import cpi.banknotedevices.Banknote;
import cpi.banknotedevices.DeviceState;
import cpi.banknotedevices.Recycler;
import cpi.banknotedevices.RecyclerNoteTableEntry;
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

/**
 * Example of the library: opens the recycler on the port given as argument, prints its identity
 * and tables, then accepts notes and prints every event until Enter is pressed.
 */
public class RecyclerExample
{
    public static void main(String[] args) throws Exception
    {
        // The argument is a folder for the library's logs; the tests read the same kind of folder
        // back to find logged exchanges and events.
        Recycler recycler = new Recycler("target/recycler-logs");
        // Registering before open means the state changes raised while the device initialises
        // already reach the listener.
        recycler.addRecyclerListener(new PrintingListener());
        // With no argument the default pty path is used. The loop below waits for the device, as
        // open can return before the device is ready.
        recycler.open(args.length > 0 ? args[0] : "/tmp/ttyRecycler");

        // Polls every 100 ms for at most 300 rounds, about 30 seconds. If HOST_DISABLED never
        // comes, the program carries on to the getters anyway.
        for (int i = 0; i < 300 && recycler.getDeviceState() != DeviceState.HOST_DISABLED; i++)
        {
            Thread.sleep(100);
        }
        System.out.println("Serial number: " + recycler.getSerialNumber());
        System.out.println("Model: " + recycler.getDeviceModelType());
        System.out.println("Banknote table:");
        // The indices printed here are the 1-based numbers that setBanknoteEnables takes, for
        // example 5 for USD 20 in the tests' table.
        for (Banknote note : recycler.getBanknoteTable())
        {
            System.out.println("  " + note.getIndex() + ": " + note.getValueString());
        }
        System.out.println("Recycler note table:");
        for (RecyclerNoteTableEntry entry : recycler.getRecyclerNoteTable())
        {
            System.out.println("  " + entry);
        }

        // From here on, each inserted note arrives as documentStatusReported and other events
        // while main waits on input.
        recycler.enableAcceptance();
        System.out.println("Accepting notes. Press Enter to stop.");
        // read returns after one byte, so Enter ends the wait. At end of input it returns -1 at
        // once, and the program closes straight away.
        System.in.read();
        recycler.close();
        // exit stops the JVM even if threads other than main are still running after close.
        System.exit(0);
    }

    /** Prints every event it receives. It is public, as the library delivers events by reflection. */
    public static class PrintingListener implements IRecyclerAsynchronousEventListener
    {
        /**
         * Callbacks that carry no event object pass an empty string, so their line ends right
         * after the colon.
         */
        private static void print(String name, Object event)
        {
            System.out.println("Event " + name + ": " + event);
        }

        public void cassetteStatusChanged(CassetteStatusEvent event) { print("cassetteStatusChanged", event); }
        public void cheatDetected() { print("cheatDetected", ""); }
        public void clearAuditCompleted(BoolResponseEvent event) { print("clearAuditCompleted", event); }
        public void deviceStateChanged(DeviceStateEvent event) { print("deviceStateChanged", event); }
        public void downloadProgressReported(DownloadProgressEvent event) { print("downloadProgressReported", event); }
        public void documentStatusReported(DocumentStatusEvent event) { print("documentStatusReported", event); }
        public void escrowSessionSummaryReported(EscrowSessionSummaryEvent event) { print("escrowSessionSummaryReported", event); }
        public void missingNotesReported(MissingNotesEvent event) { print("missingNotesReported", event); }
        public void transportOpenedWhilePoweredOff() { print("transportOpenedWhilePoweredOff", ""); }
        public void transportStatusChanged(TransportStatusEvent event) { print("transportStatusChanged", event); }
        public void flashDownloadCompleted(AsyncCompletedEvent event) { print("flashDownloadCompleted", event); }
        public void openCompleted(AsyncCompletedEvent event) { print("openCompleted", event); }
        public void clearRecyclerNoteTableEnablesCompleted(AsyncCompletedEvent event) { print("clearRecyclerNoteTableEnablesCompleted", event); }
        public void setRecyclerNoteTableEnablesCompleted(AsyncCompletedEvent event) { print("setRecyclerNoteTableEnablesCompleted", event); }
        public void dispenseByCountCompleted(AsyncCompletedEvent event) { print("dispenseByCountCompleted", event); }
        public void dispenseByValueCompleted(AsyncCompletedEvent event) { print("dispenseByValueCompleted", event); }
        public void dispenseUnknownDocumentsCompleted(AsyncCompletedEvent event) { print("dispenseUnknownDocumentsCompleted", event); }
        public void floatDownByCountCompleted(AsyncCompletedEvent event) { print("floatDownByCountCompleted", event); }
        public void floatDownAllCompleted(AsyncCompletedEvent event) { print("floatDownAllCompleted", event); }
        public void floatDownUnknownDocumentsCompleted(AsyncCompletedEvent event) { print("floatDownUnknownDocumentsCompleted", event); }
    }
}
