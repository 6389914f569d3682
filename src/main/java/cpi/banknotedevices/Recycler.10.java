package cpi.banknotedevices;

import cpi.banknotedevices.common.DownloadFileParser;
import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.OutboundEventController;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.DownloadProgressEvent;
import cpi.banknotedevices.events.IRecyclerAsynchronousEventListener;
import cpi.banknotedevices.events.IRecyclerEventListener;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;
import cpi.banknotedevices.presentation.DownloadBaudRate;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType6Command;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.IMessageListener;
import cpi.banknotedevices.transport.MessageEvent;
import cpi.banknotedevices.transport.ProtocolLevel;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Recycler implements IRecycler, IMessageListener
{
     /**
      * State of a by-value payout carried between dispense steps. The lock blocks re-entry while
      * one step is being sent.
      */
     private class STRUCT_DispenseByValueDetails
    {
        public boolean active;
        public boolean lock;
        public boolean billWasBroken;
        public double amountRemaining;
        public PayoutAlgorithm algorithm;

        public STRUCT_DispenseByValueDetails()
        {
            active = false;
            lock = false;
            billWasBroken = false;
            amountRemaining = 0;
            algorithm = PayoutAlgorithm.BEST_CHANGE;
        }
    };


    /**
     * State of an unknown-document operation carried between calls. The operation defaults to
     * floating the bills.
     */
    private class STRUCT_ProcessUnknownDocumentsDetails
    {
        public boolean active;
        public boolean lock;
        public EbdsType7Command operation;

        public STRUCT_ProcessUnknownDocumentsDetails()
        {
            active = false;
            lock = false;
            operation = EbdsType7Command.FLOAT_BILLS;
        }
    }

    private EbdsMessenger _messenger;
    private final OutboundEventController _eventController;
    private final Object _lock_Listener = new Object();
    private final List<IRecyclerAsynchronousEventListener> _lstAsyncListeners = new ArrayList<>();
    /**
     * Volatile because the download thread and callers read and write these flags without a lock.
     */
    private volatile boolean _bDownloadInProgress = false;
    private volatile boolean _bStopDownloadThread = false;
    private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
    private Thread _threadFlashDownloadAsync;

    /**
     * Runs one dispense step of a by-value payout. It is meant to be called again after each step
     * until amountRemaining reaches 0, which clears active.
     */
    private void dispenseByValue_Execution(STRUCT_DispenseByValueDetails dispenseDetails)
    {
        // Set only while dispenseByCount runs, so a call made during that time returns without
        // starting a second step.
        if (dispenseDetails.lock)
            return;

        if (dispenseDetails.amountRemaining == 0)
        {
            dispenseDetails.active = false;
            return;
        }

        RecyclerNoteTableEntry noteTableEntryTmp = null;
        RecyclerNoteTableEntry noteTableEntryTmp_HighestDenom = null;

        int iDispenseCount = 0;
        boolean bUseBestChangeAlgorithm;

        switch (dispenseDetails.algorithm)
        {
            case BEST_FLOAT:
                bUseBestChangeAlgorithm = false;

                if (dispenseDetails.billWasBroken)
                {
                    bUseBestChangeAlgorithm = true;
                    break;
                }

                //Rank the dispensable denominations by float ratio (count / capacity)
                {
                    List<AbstractMap.SimpleEntry<Integer, Float>> lstRatios = new ArrayList<>();
                    for (RecyclerNoteTableEntry entry : _lstSCRNoteTable)
                    {
                        if (entry.getCount() > 0 && entry.getValue() <= dispenseDetails.amountRemaining)
                            lstRatios.add(new AbstractMap.SimpleEntry<>(entry.getIndex(), (float) entry.getCount() / (float) entry.getCapacity()));
                    }

                    //Sort list by descending ratio
                    Collections.sort(lstRatios, new Comparator<AbstractMap.SimpleEntry<Integer, Float>>()
                    {
                        @Override
                        public int compare(AbstractMap.SimpleEntry<Integer, Float> a, AbstractMap.SimpleEntry<Integer, Float> b)
                        {
                            return b.getValue().compareTo(a.getValue());
                        }
                    });

                    // BEST_FLOAT only applies when at least two denominations can pay and the
                    // fullest one is at least 80% of capacity. Every other case drops to best
                    // change.
                    if (lstRatios.size() > 1 && lstRatios.get(0).getValue() >= 0.8f) //If we only have one denom w/ a count we still have to use Best Change
                    {
                        //Use the current denomination
                        noteTableEntryTmp = _lstSCRNoteTable.get(lstRatios.get(0).getKey() - 1);

                        //Find a higher denomination that is not above the amountRemaining
                        for (int i = lstRatios.size() - 1; i >= 0; i--)
                        {
                            if (_lstSCRNoteTable.get(lstRatios.get(i).getKey() - 1).getValue() <= dispenseDetails.amountRemaining)
                            {
                                if (_lstSCRNoteTable.get(lstRatios.get(i).getKey() - 1).getValue() > noteTableEntryTmp.getValue())
                                {
                                    noteTableEntryTmp_HighestDenom = _lstSCRNoteTable.get(lstRatios.get(i).getKey() - 1);
                                    break;
                                }
                            }
                        }

                        if (noteTableEntryTmp_HighestDenom == null)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        //For now we assure we dispense the max possible of the highest denom
                        int iTmp_HighDispenseCount = (int) Math.floor(dispenseDetails.amountRemaining / noteTableEntryTmp_HighestDenom.getValue());

                        if (noteTableEntryTmp_HighestDenom.getCount() < iTmp_HighDispenseCount)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        //Now we take out the highest amount possible of the noteTableEntryTmp
                        double dblTmp_AmountRemaining = dispenseDetails.amountRemaining - (iTmp_HighDispenseCount * noteTableEntryTmp_HighestDenom.getValue());

                        iDispenseCount = (int) Math.floor(dblTmp_AmountRemaining / noteTableEntryTmp.getValue());

                        if (noteTableEntryTmp.getCount() < iDispenseCount)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        //At this point we have our two denoms and two iDispenseCounts
                        int i = (int) (noteTableEntryTmp_HighestDenom.getValue() / noteTableEntryTmp.getValue());

                        //But the highest amount needs to be divisible by the current denomination
                        if (noteTableEntryTmp_HighestDenom.getValue() % noteTableEntryTmp.getValue() != 0)
                        {
                            bUseBestChangeAlgorithm = true;
                            break;
                        }

                        iDispenseCount += i;

                        // After one note has been broken, later steps of the same dispense always
                        // use best change.
                        dispenseDetails.billWasBroken = true;
                        break;
                    }
                    else
                    {
                        bUseBestChangeAlgorithm = true;
                        break;
                    }
                }
            default:
                bUseBestChangeAlgorithm = true;
                break;
        }

        if (bUseBestChangeAlgorithm)
        {
            // Best change takes the last table entry, in table order, that has notes and is not
            // worth more than the remaining amount. The count is capped at the notes available.
            for (int i = _lstSCRNoteTable.size() - 1; i >= 0; i--)
            {
                noteTableEntryTmp = _lstSCRNoteTable.get(i);

                if (noteTableEntryTmp.getCount() > 0 && noteTableEntryTmp.getValue() <= dispenseDetails.amountRemaining)
                {
                    iDispenseCount = (int) Math.floor(dispenseDetails.amountRemaining / noteTableEntryTmp.getValue());

                    iDispenseCount = (noteTableEntryTmp.getCount() >= iDispenseCount) ? iDispenseCount : noteTableEntryTmp.getCount();

                    break;
                }
            }
        }

        try
        {
            dispenseDetails.lock = true;
            dispenseByCount(noteTableEntryTmp.getIndex(), iDispenseCount, true);
            dispenseDetails.lock = false;

            // The remaining amount is reduced only after dispenseByCount returns. If it throws,
            // the payout ends with active false and the amount unchanged.
            dispenseDetails.amountRemaining = dispenseDetails.amountRemaining - (iDispenseCount * noteTableEntryTmp.getValue());

            dispenseDetails.active = true;
        }
        catch (Exception ex)
        {
            dispenseDetails.active = false;
            dispenseDetails.lock = false;
        }
    }

    /**
     * Checks each recycler in turn and issues the float or stack operation for the first one
     * holding unknown documents. Only one operation is sent per call. Leaving active true asks for
     * another call. Any failure logs and clears active.
     */
    private void processUnknownDocuments_Execution(STRUCT_ProcessUnknownDocumentsDetails unknownDocsDetails)
    {
        try
        {
            if (unknownDocsDetails.lock)
                return;

            for (int i = 1; i <= 2; ++i)
            {
                byte bytUnknownIndex;
                EbdsMessage msgHost;
                EbdsMessage msgReply;

                // The else branch cannot be reached while the loop is bounded to 1 and 2.
                if (i == 1)
                    bytUnknownIndex = (byte) 0x7f;
                else if (i == 2)
                    bytUnknownIndex = (byte) 0x7e;
                else
                {
                    Exception ex = new Exception("Exceeded max number of recyclers during ProcessUnknownDocuments");
                    Logger.log(ex);
                    throw ex;
                }

                //get physical recycler status and then check to see if unknowns exist in recycler
                msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.PHYSICAL_RECYCLER_STATUS, _messenger.getStandardPoll().getHostData(), (byte) i);
                msgReply = _messenger.sendSyncMessage(msgHost);

                if (msgReply == null)
                {
                    InvalidMessageException invEx = new InvalidMessageException(String.format("NULL response during ProcessUnknownDocuments - Physical recycler status %d", i));
                    Logger.log(invEx);
                    throw invEx;
                }
                else if (msgReply.isNak())
                {
                    Exception ex = new Exception(String.format("Unexpected negative acknowledgement during ProcessUnknownDocuments. Physical recycler status %d", i));
                    Logger.log(ex);
                    throw ex;
                }

                byte[] arrTmp = msgReply.getResponseExtendedData();

                // Bit 0x02 of the first extended data byte marks unknown documents in that
                // recycler.
                if ((arrTmp[0] & 0x02) > 0)
                {
                    //we have unknowns
                    msgHost = EbdsMessage.buildHostMessage(unknownDocsDetails.operation, _messenger.getStandardPoll().getHostData(), new byte[]{bytUnknownIndex, 0x01});
                    msgReply = _messenger.sendSyncMessage(msgHost);

                    if (msgReply != null)
                    {
                        if (msgReply.isNak())
                        {
                            Exception ex = new Exception(String.format("Unexpected negative acknowledgement during ProcessUnknownDocuments. %s operation", unknownDocsDetails.operation));
                            Logger.log(ex);
                            throw ex;
                        }

                        // Lock and active are set before processReply so that work triggered from
                        // inside the reply handling does not start this operation again.
                        unknownDocsDetails.lock = true;
                        unknownDocsDetails.active = true;
                        processReply(msgHost, msgReply);
                        unknownDocsDetails.lock = false;
                        return;
                    }
                    else
                    {
                        InvalidMessageException invEx = new InvalidMessageException(String.format("NULL response during ProcessUnknownDocuments - %s operation - value: %d", unknownDocsDetails.operation, bytUnknownIndex));
                        Logger.log(invEx);
                        throw invEx;
                    }
                }
            }

            // Both recyclers reported no unknown documents, so the operation is finished.
            unknownDocsDetails.active = false;
        }
        catch (Exception ex)
        {
            Logger.log("Exception while processing UnknownDocuments", ex);
            unknownDocsDetails.active = false;
        }
    }

    /**
     * Sends a flash file to the device packet by packet on its own thread. It raises
     * downloadProgressReported events and stops on the cancel flag or after 5 consecutive
     * failures.
     */
    private class THR_DownloadFile extends Thread
    {
        private final String _strFilepath;

        public THR_DownloadFile(String filePath)
        {
            _strFilepath = filePath;
        }

        @Override
        public void run()
        {
            int iCurrentPacket = 0;
            boolean bIsFirstPacket = true;
            int iConsecutiveErrorCount = 0;
            EbdsMessage msgHost;
            EbdsMessage msgReply;

            try
            {
                long dtStart = Calendar.getInstance().getTimeInMillis();
                Logger.log(String.format("Starting Flash Download at %s", Util.stringifyTime(dtStart)));

                _bDownloadInProgress = true;
                boolean bUseFastDownload;
                DownloadFileParser dlFileParser = new DownloadFileParser(_strFilepath, true);

                //Check to see if our Fast Download will be successful
                msgHost = EbdsMessage.buildHostMessage(EbdsMessageType.DOWNLOAD, new byte[]{DownloadBaudRate.BAUD_115200.getByteValue()});
                msgReply = _messenger.sendSyncMessage(msgHost);

                if (msgReply != null)
                {
                    if (msgReply.isNak())
                    {
                        bUseFastDownload = false;
                        // On NAK the device reports its last good packet, so the download resumes
                        // after it. With no reply it starts from packet 0.
                        iCurrentPacket = msgReply.getLastSuccessfulDownloadPacket() + 1;
                        Logger.log("Flash Download - Set Baud NAK");

                    }
                    else
                    {
                        bUseFastDownload = true;
                        Logger.log("Flash Download - Set Baud ACK");

                        // If the device accepted the faster rate but the channel cannot follow,
                        // sending would fail, so the download aborts here.
                        if (_messenger.getCommunicationChannel().setProtocolLevel(ProtocolLevel.FAST_DOWNLOAD_SERIAL) == false)
                        {
                            _bDownloadInProgress = false;
                            OperationNotAllowedException opEx = new OperationNotAllowedException("Unable to set underlying communication channel to support fast download algorithm.");
                            Logger.log(opEx);
                            throw opEx;
                        }
                    }
                }
                else
                {
                    Logger.log("Flash Download - Set Baud NULL Response");
                    bUseFastDownload = false;
                }

                // Rebuilt in legacy mode because the first parser was prepared for fast download.
                if (false == bUseFastDownload)
                {
                    //Initialize parser to use legacy download
                    dlFileParser = new DownloadFileParser(_strFilepath, false);
                }

                do
                {
                    // The cancel flag is checked only between packets, so a packet already sent
                    // completes first.
                    if (_bStopDownloadThread)
                    {
                        Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "Cancelling Download Thread");
                        _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                        _threadFlashDownloadAsync.interrupt();
                        break;
                    }

                    msgHost = EbdsMessage.buildHostMessage(EbdsMessageType.DOWNLOAD, dlFileParser.getData(iCurrentPacket));
                    msgReply = _messenger.sendSyncMessage(msgHost);

                    if (msgReply != null)
                    {
                        if (msgReply.isNak())
                        {
                            Logger.log(String.format("Download Packet %d was Nak'd. Last successful packet was %d", iCurrentPacket, msgReply.getLastSuccessfulDownloadPacket()));
                            //Resume from the packet after the last successful one
                            iCurrentPacket = msgReply.getLastSuccessfulDownloadPacket() + 1;

                            // NAKs, mismatched ACKs and null replies share one counter. It is
                            // reset only by an ACK that matches the current packet.
                            if (++iConsecutiveErrorCount == 5)
                            {
                                Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "5 Consecutive NAKs");
                                _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                                _threadFlashDownloadAsync.interrupt();
                                break;
                            }
                        }
                        else
                        {
                            //Last successful packet should be the same as our current packet since we got a success message
                            if (msgReply.getLastSuccessfulDownloadPacket() != iCurrentPacket)
                            {
                                Logger.log(String.format("Possible Comm mixup - Perhaps a redundant message was left in queue. Download Packet %d was ACK'd with last successful packet of %d",
                                        iCurrentPacket, msgReply.getLastSuccessfulDownloadPacket()));

                                // The packet number is not advanced, so the same packet is sent
                                // again after the pause.
                                Thread.sleep(500); //Allow a graceful recovery

                                if (++iConsecutiveErrorCount == 5)
                                {
                                    Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "5 Consecutive Mixups");
                                    _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                                    _threadFlashDownloadAsync.interrupt();
                                    break;
                                }
                            }
                            else
                            {
                                ++iCurrentPacket;
                                iConsecutiveErrorCount = 0;

                                // Progress is reported on the first success, every 25th packet and
                                // the final packet. The final report carries SUCCESSFUL.
                                if (iCurrentPacket % 25 == 0 || iCurrentPacket == dlFileParser.getFinalPacketNumber() || bIsFirstPacket)
                                {
                                    bIsFirstPacket = false;
                                    Logger.log("DownloadProgressReported", _eventController.getListenerCount());
                                    _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(this, (iCurrentPacket == dlFileParser.getFinalPacketNumber()) ? DownloadStatus.SUCCESSFUL : DownloadStatus.IN_PROGRESS, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                                }
                            }
                        }
                    }
                    else
                    {
                        if (++iConsecutiveErrorCount == 5)
                        {
                            Logger.log("DownloadProgressReported", _eventController.getListenerCount(), "5 Consecutive Nulls");
                            _eventController.raiseEvent("downloadProgressReported", new DownloadProgressEvent(this, DownloadStatus.FAILED, iCurrentPacket, dlFileParser.getFinalPacketNumber()));
                            _threadFlashDownloadAsync.interrupt();
                            break;
                        }
                    }
                }
                while (iCurrentPacket < dlFileParser.getFinalPacketNumber());

                // A break out of the loop still reaches these steps, which restore the standard
                // protocol, resume polling and clear the in-progress flag.
                Logger.log(String.format("Completed Flash Download after %s", Util.stringifyTime(Calendar.getInstance().getTimeInMillis() - dtStart)));

                _messenger.getCommunicationChannel().setProtocolLevel(ProtocolLevel.STANDARD);
                _messenger.setPolling(true);
                _bDownloadInProgress = false;
            }
            catch (InvalidMessageException | NoSuchFieldException | InterruptedException | OperationNotAllowedException ex)
            {
                Logger.log("Exception during flashDownload", ex);
            }
        }
    }

    @Override
    public void messageReceived(MessageEvent event)
    {
        // Exceptions are logged here so they do not propagate back into the messenger's delivery
        // thread.
        try
        {
            processReply(event.getHostMessage(), event.getResponseMessage());
        }
        catch (Exception ex)
        {
            Logger.log("Exception while processing the reply", ex);
        }
    }

    //Events
    @Override
    public void addRecyclerListener(IRecyclerEventListener listener)
    {
        // One lock keeps the event controller and the async listener list in step.
        synchronized (_lock_Listener)
        {
            _eventController.addListener(listener);

            if (listener instanceof IRecyclerAsynchronousEventListener)
                _lstAsyncListeners.add((IRecyclerAsynchronousEventListener) listener);
        }
    }

    @Override
    public void removeRecyclerListener(IRecyclerEventListener listener)
    {
        synchronized (_lock_Listener)
        {
            _eventController.removeListener(listener);

            if (listener instanceof IRecyclerAsynchronousEventListener)
                _lstAsyncListeners.remove((IRecyclerAsynchronousEventListener) listener);
        }
    }

    @Override
    public void softReset()
    {
        try
        {
            // Soft reset is sent with 0x7F in both data bytes. Failures are only logged.
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.SOFT_RESET, (byte) 0x7F, (byte) 0x7F);
            _messenger.sendSyncMessage(msgHost);
        }
        catch (InvalidMessageException ex)
        {
            Logger.log("Exception during enableAcceptance", ex);
        }
    }
}
