package cpi.banknotedevices;
import cpi.banknotedevices.common.Logger;
import cpi.banknotedevices.common.OutboundEventController;
import cpi.banknotedevices.common.Util;
import cpi.banknotedevices.events.EscrowSessionSummaryEvent;
import cpi.banknotedevices.events.MissingNotesEvent;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.presentation.EbdsMessage;
import cpi.banknotedevices.presentation.EbdsMessageType;
import cpi.banknotedevices.presentation.EbdsType6Command;
import cpi.banknotedevices.presentation.EbdsType7Command;
import cpi.banknotedevices.presentation.EscrowSessionReportStatus;
import cpi.banknotedevices.presentation.JammedReason;
import cpi.banknotedevices.transport.EbdsMessenger;
import cpi.banknotedevices.transport.IMessageListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Recycler implements IRecycler, IMessageListener
{
    //region Private Members

    
    private EbdsMessenger _messenger;

    //State shared between float down all executions
    private class STRUCT_FloatDownAllDetails
    {
        /**
         * True while a float down all sequence still has notes to move.
         */
        public boolean active = false;
        /**
         * Set only while floatDownByCount is being issued, so a reentrant call can see it.
         */
        public boolean lock = false;
    }

    private final OutboundEventController _eventController;

    private List<RecyclerNoteTableEntry> _lstSCRNoteTable;
    /**
     * The shadow copies keep the configuration across a disconnect.
     * loadShadowConfigurationIfApplicable restores them or drops them.
     */
    private List<RecyclerNoteTableEntry> _lstSCRNoteTable_Shadow;
    private List<Banknote> _lstBanknoteTable;
    private List<Banknote> _lstBanknoteTable_Shadow;
    private DeviceCapabilities _deviceCapabilities;
    private DeviceCapabilities _deviceCapabilities_Shadow;
    

    private long _dtDisconnectTimestamp = Long.MIN_VALUE;
    private long _dtPowerUpTimestamp = Long.MIN_VALUE;

    private IDocument _docInTransaction_Shadow;
    private DocumentRoute _docInTransactionRoute_Shadow;
    

    /**
     * When set, the internal recycler counts are left as the device reports them, but the events
     * are still raised.
     */
    private boolean _bSkipInternalCountAdjustmentForEscrowSummary;
    private boolean _bSkipInternalCountAdjustmentForMissingSummary;
    private boolean _bIsMultiVariantCurrencyInstalled;
    private boolean _bAreMultipleCurrenciesBeingRecycled;
    private boolean _bWaitForDisabledToClearBeforeResumingInit;

    private boolean _IsMultiEscrow;

    private IDocument _docInTransaction;
    private DocumentRoute _docInTransactionRoute;
  
    private boolean _bIsBarcodeAcceptanceEnabled;
    private PowerUpPolicy _powerUpPolicy;


    //endregion

    //region Private Methods

    
    private boolean fetchRecyclerNoteTable(boolean disableAcceptance) throws Exception
    {
        if(disableAcceptance)
            disableAcceptance(true);

        int iCounter = 1;
        List<RecyclerNoteTableEntry> lstReturn = new ArrayList<>();
        // The table stays null for the whole fetch, so a NAK, a missing reply or an exception
        // leaves no partial table behind.
        _lstSCRNoteTable = null;

        try
        {
            RecyclerNoteTableEntry scrNoteEntry;

            do
            {
                // Entries are requested by a 1-based index until the device answers with the null
                // entry. That final entry is not added to the list.
                EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.REQUEST_RECYCLER_TABLE, _messenger.getStandardPoll().getHostData(), (byte) iCounter);
                EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

                if (msgReply == null) {
                    _messenger.setPolling(true);
                    return false;
                }

                if (msgReply.isNak()) {
                    _messenger.setPolling(true);

                    // A NAK that reports the device as disabled sets the flag that makes
                    // isEscrowStoring return false until it is cleared.
                    if (msgReply.isDisabled())
                        _bWaitForDisabledToClearBeforeResumingInit = true;

                    return false;
                }

                scrNoteEntry = RecyclerNoteTableEntry.buildEntryFromEBDSMessage(msgReply);

                if (scrNoteEntry != RecyclerNoteTableEntry.NULL_ENTRY) {

                    if (_lstBanknoteTable != null) {
                        // Every banknote with the same value string takes on the recycling-enabled
                        // flag of this recycler entry.
                        List<Banknote> lstBanknoteEntries = Util.findBanknoteEntries(scrNoteEntry.getValueString(), _lstBanknoteTable);

                        for (Banknote bnEntry : lstBanknoteEntries)
                            bnEntry.setRecyclingEnabled(scrNoteEntry.isRecyclingEnabled());
                    }

                    lstReturn.add(scrNoteEntry);
                }

                iCounter++;
            } while (scrNoteEntry != RecyclerNoteTableEntry.NULL_ENTRY);
        }
        catch(NoSuchFieldException | InvalidMessageException ex)
        {
            Logger.log(ex);
            throw ex;
        }

        _messenger.setPolling(true);
        _lstSCRNoteTable = lstReturn;
        return true;
    }

    private boolean fetchBanknoteTable(boolean disableAcceptance) throws Exception
    {
        if(disableAcceptance)
            disableAcceptance(true);

        int iCounter = 1;
        List<Banknote> lstReturn = new ArrayList<>();
        // Cleared before the loop, so the table passed to the entry builder during the fetch is
        // null.
        _lstBanknoteTable = null;

        try
        {
            Banknote banknoteEntry;

            do
            {
                EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.EXTENDED_NOTE_MESSAGE, _messenger.getStandardPoll().getHostData(), (byte)iCounter);
                EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

                if(msgReply == null || msgReply.isNak())
                {
                    _messenger.setPolling(true);
                    return false;
                }

                banknoteEntry = Banknote.buildEntryFromEBDSMessage(msgReply, _lstBanknoteTable);

                if(banknoteEntry != Banknote.NULL_ENTRY)
                {
                    if(_lstSCRNoteTable != null)
                    {
                        // The recycling flag is copied from the recycler table when one is already
                        // loaded. Otherwise banknotes keep the builder's default.
                        RecyclerNoteTableEntry scrNoteEntry = Util.findRecyclerNoteTableEntry(banknoteEntry.getValueString(), _lstSCRNoteTable);

                        if(scrNoteEntry != null)
                            banknoteEntry.setRecyclingEnabled(scrNoteEntry.isRecyclingEnabled());
                    }

                    lstReturn.add(banknoteEntry);
                }

                iCounter++;
            } while(banknoteEntry != Banknote.NULL_ENTRY);
        }
        catch(NoSuchFieldException | InvalidMessageException ex)
        {
            Logger.log(ex);
            throw ex;
        }

        _messenger.setPolling(true);
        _lstBanknoteTable = lstReturn;
        return true;
    }

    private boolean fetchDeviceCapabilities()
    {
        try
        {
            // Reset first so that a null reply, a NAK or an exception leaves the device treated as
            // single-note escrow.
            _IsMultiEscrow=false;
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_DEVICE_CAPABILITES);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if(msgReply == null || msgReply.isNak())
                return false;

            byte[] arrTmp = msgReply.getResponseExtendedData();

            int iMaxDenoms = 0;

            // The bit checks run in ascending order, so the highest set bit of byte 2 wins. For
            // example, 0x05 gives 3 and 0x0F gives 4, and no bit set leaves 0.
            if((arrTmp[2] & 0x01) > 0)
                iMaxDenoms = 1;

            if((arrTmp[2] & 0x02) > 0)
                iMaxDenoms = 2;

            if((arrTmp[2] & 0x04) > 0)
                iMaxDenoms = 3;

            if((arrTmp[2] & 0x08) > 0)
		iMaxDenoms = 4;


            _deviceCapabilities = new DeviceCapabilities(false, (arrTmp[1] & 0x10) > 0, iMaxDenoms);
            _IsMultiEscrow = _deviceCapabilities.isMultiNoteEscrowSupported();
            
            return true;
        }
        catch(InvalidMessageException | NoSuchFieldException ex)
        {
            _deviceCapabilities = null;
            Logger.log("Exception while building the Device Capabilities Entry", ex);
        }

        return false;
    }

    private boolean enableNoteRetreivedFeature()
    {
        try
        {
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.NOTE_RETRIEVED, _messenger.getStandardPoll().getHostData(), (byte)1);
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);

            if(msgReply == null || msgReply.isNak())
            {
                _messenger.setPolling(true);
                return false;
            }

            byte[] arrData = msgReply.getResponseExtendedData();

            // The device must answer with exactly one data byte. A value of 1 means the feature
            // was enabled, and 0 is a refusal that the caller may retry.
            if(arrData.length == 1)
            {
                if((byte)arrData[0] == 1)
                {
                    processReply(msgHost, msgReply);
                    return true;
                }
                else if((byte)arrData[0] == 0)
                {
                    Logger.log("Negative acknowledgement for EnableNoteRetreivedFeature. Will try again later.");
                    return false;
                }
                else
                {
                    Logger.log(String.format("Unexpected response to EnableNoteRetreivedFeature. Received a data byte of %02X", arrData[0]));
                    return false;
                }
            }
            else
            {
                Logger.log(String.format("Unexpected response to EnableNoteRetreivedFeature. Received a data length of %02d", arrData.length));
                return false;
            }
        }
        catch(InvalidMessageException | NoSuchFieldException ex)
        {
            Logger.log("Exception during enableNoteReteivedFeature", ex);
        }

        return false;
    }

    private void loadShadowConfigurationIfApplicable()
    {
        //Do nothing if the shadow hasn't been initialized yet
        if(_lstSCRNoteTable_Shadow == null)
            return;

        //Clear the shadow configuration if the time since the port was disconnected is longer than 35 seconds
        //AND
        //the time from when the port was disconnected and power up was completed is longer than 35 seconds
        Calendar cal = Calendar.getInstance();

        // Both gaps must exceed 35 seconds (35000 ms) before the shadow is discarded. Otherwise
        // the cached tables, capabilities and in-progress document are restored instead of being
        // fetched again.
        if((cal.getTimeInMillis() - _dtDisconnectTimestamp) > 35000 &&
            (_dtPowerUpTimestamp - _dtDisconnectTimestamp) > 35000)
        {
            //Clear the shadow configuration and exit the function
            _lstSCRNoteTable_Shadow = null;
            _lstBanknoteTable_Shadow = null;
            _deviceCapabilities_Shadow = null;
            _docInTransaction_Shadow = null;

            return;
        }

        //Load the shadow configuration into the real fields
        _lstSCRNoteTable = _lstSCRNoteTable_Shadow;
        _lstBanknoteTable = _lstBanknoteTable_Shadow;
        _deviceCapabilities = _deviceCapabilities_Shadow;
        _docInTransaction = _docInTransaction_Shadow;
        _docInTransactionRoute = _docInTransactionRoute_Shadow;

        //Clear the shadow configuration
        clearShadowConfiguration();
    }

    private void clearShadowConfiguration()
    {
        //Empty the shadow configuration
        _lstSCRNoteTable_Shadow = null;
        _lstBanknoteTable_Shadow = null;
        _deviceCapabilities_Shadow = null;
        _docInTransaction_Shadow = null;
        _docInTransactionRoute_Shadow = DocumentRoute.NO_ROUTE;
    }

    private void processMissingNotesDetected(List<RecyclerNoteTableEntry> scrNoteTable) throws Exception
    {
        try
        {
            Logger.log("MissingNotesReported", _eventController.getListenerCount());
            
            //Build an EbdsMessage object to send to the host
            EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.MISSING_NOTE_REPORT, _messenger.getStandardPoll().getHostData());
            
            //Send the request to the device - blocks until the device responds
            EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
                        
            //Parse the response into a more usefuly class
            MissingNotesEvent report = _JavaScopeHelper.MissingNotesEvent_buildEntryFromEbdsMessage(this, msgReply, _bAreMultipleCurrenciesBeingRecycled, scrNoteTable);
            
            //If the report has entries in it for documents missing, do stuff here and raise an event
            //Else do nothing as there was no missing document
            if(report.getTotalDocumentsMissing() > 0) {
                //Logic for updating recycler note counts by subtracting missing documents from the count
                if(!_bSkipInternalCountAdjustmentForMissingSummary)
                {
                    for(DocumentReportEntry docEntry : report.getDocumentEntries())
                    {
                        RecyclerNoteTableEntry scrNoteEntryTmp = Util.findRecyclerNoteTableEntry(docEntry.getValueString(), scrNoteTable);

                        if(scrNoteEntryTmp != null)
                        {
                            scrNoteEntryTmp.subtractCount(docEntry.getMissingCount());
                            scrNoteEntryTmp.setRecyclerEmpty(scrNoteEntryTmp.getCount() == 0);
                            scrNoteEntryTmp.setRecyclerFull(scrNoteEntryTmp.getCount() == scrNoteEntryTmp.getCapacity());
                        }
                    }
                }

                //Raise the event now that the report message has been parsed and the counts adjusted
                _eventController.raiseEvent("missingNotesReported", report);
            }
            
        }
        catch(NoSuchFieldException | InvalidMessageException ex)
        {
            Logger.log("Exception while building the MissingNoteReport Entry", ex);
            throw ex;
        }
    }
    
    /* Requests each escrow session summary report from the device until the last one, collects the document entries of all reports and raises a single event for them */
    private void processEscrowSessionSummaryReport(List<RecyclerNoteTableEntry> scrNoteTable, List<Banknote> banknoteTable) throws Exception
    {
        List<DocumentReportEntry> lstDocumentReportEntries = new ArrayList<>(); //List to hold each of the document entries processed by the SCR
        byte[] arrDocEntryData = new byte[6];
        // Report numbers start at 1 and are sent as the request data byte, so the device is asked
        // for report 1, 2, 3 and so on.
        byte bytReportNumber = 0x01;
        EscrowSessionStatus statusExternalTmp = EscrowSessionStatus.STORING_COMPLETE;

        Logger.log("EscrowSessionSummaryReported", _eventController.getListenerCount());
        
        try
        {
            do
            {
                //Build the Host Message
                EbdsMessage msgHost = EbdsMessage.buildHostMessage(EbdsType7Command.ESCROW_SESSION_SUMMARY, _messenger.getStandardPoll().getHostData(), bytReportNumber);
                
                //Send the message and get the device response
                EbdsMessage msgReply = _messenger.sendSyncMessage(msgHost);
                byte[] arrExtendedData = msgReply.getResponseExtendedData();
                
                //Status check to ensure the status does not change throughout the report parsing outlined below
                //Doesn't check the first Reply Message due to no status to check against
                if(bytReportNumber > 1) {
                    if(arrExtendedData[2] != statusExternalTmp.getByteValue())
                        throw new Exception(String.format("Detected a status change between escrow summary messages. Previous = '0x%02X' New = '0x%02X'", statusExternalTmp.getByteValue(), arrExtendedData[2]));
                }
                
                processReply_DeviceState(msgHost, msgReply);
                
                //Status check to ensure valid status detected, exception thrown below if required
                switch(EscrowSessionReportStatus.getEnum(arrExtendedData[2])) {
                    case STORING_COMPLETE:
                    case IN_ESCROW_SESSION:
		    case OUT_OF_SERVICE:
		    case MISSING_DOCUMENTS:
		    case RETURNING_COMPLETE:
                        //Keep the status updated to the most recent report
                        statusExternalTmp = EscrowSessionStatus.getEnum(arrExtendedData[2]);
                        break;

                    default:
                        throw new Exception(String.format("Detected invalid escrow session summary status of '0x%02X'", arrExtendedData[2]));
                }

                //Each report can contain multiple DocumentReportEntry instances
                for(int i = 3; i < arrExtendedData.length; i += 6)
                {
                    //Copy only this 6 bytes to a separate segment for easy processing
                    System.arraycopy(arrExtendedData, i, arrDocEntryData, 0, arrDocEntryData.length);

                    //Send the data bytes to the document report entry
                    DocumentReportEntry docEntryTmp = DocumentReportEntry.buildEntryFromEscrowSessionData(arrDocEntryData, scrNoteTable, banknoteTable);

                    //If not a NULL_ENTRY (in most cases won't be), add it to the list
                    if(docEntryTmp != DocumentReportEntry.NULL_ENTRY)
                        lstDocumentReportEntries.add(docEntryTmp);
                }

                //Increment the report counter
                bytReportNumber++;

                //Logic for when all reports have been processed
                if(arrExtendedData[1] == 0x01)
                {
                    //Build the Escrow Session Summary Report Event Args object - this will be passed through to the EscrowSessionSummaryReported Event
                    EscrowSessionSummaryEvent report = new EscrowSessionSummaryEvent(this, _bIsMultiVariantCurrencyInstalled, statusExternalTmp, lstDocumentReportEntries.toArray(new DocumentReportEntry[0]));
                    
                    //Logic for skipping internal count adjustments if requested
                    //Raise the event for the report
                    if(!_bSkipInternalCountAdjustmentForEscrowSummary)
                    {
                        for(DocumentReportEntry docEntry : report.getDocumentEntries())
                        {
                            RecyclerNoteTableEntry scrNoteEntryTmp = Util.findRecyclerNoteTableEntry(docEntry.getValueString(), scrNoteTable);
                            
                            // Counts are only increased for denominations that have recycling
                            // enabled. Notes with no matching recycler entry are still reported in
                            // the event but leave the counts alone.
                            if(scrNoteEntryTmp != null && scrNoteEntryTmp.isRecyclingEnabled())
                            {
                                scrNoteEntryTmp.addCount(docEntry.getStackedToRecyclerCount());
                                scrNoteEntryTmp.setRecyclerEmpty(scrNoteEntryTmp.getCount() == 0);
                                // Full means the count equals capacity exactly, so a count above
                                // capacity clears the flag.
                                scrNoteEntryTmp.setRecyclerFull(scrNoteEntryTmp.getCount() == scrNoteEntryTmp.getCapacity());
                            }
                        }
                    }

                    _eventController.raiseEvent("escrowSessionSummaryReported", report);
                    
                    //Exit the do loop if all reports have been processed
                    return;
                }
            } while(true);
        }
        catch(Exception ex)
        {
            Logger.log("Exception while building the EscrowSessionSummaryReport Entry", ex);
            throw ex;
        }
    }

    /**
     * Builds the three host data bytes for the standard poll.
     */
    private byte[] buildStandardHostDataBytes(boolean isAcceptanceEnabled)
    {
        // Byte 0 is 0x7F when accepting and 0x00 when not, and byte 1 is always 0x1C. For example,
        // with a policy byte of 0x00 and barcodes enabled, accepting gives {0x7F, 0x1C, 0x12}.
        byte byt0 = (byte)(isAcceptanceEnabled ? 0x7F : 0x00);
        byte byt2 = (byte)0x10; //Bit 4 of the byt2 must always be high
        byt2 |= _powerUpPolicy.getByteValue();

        // The barcode bit is only set while acceptance is enabled.
        if(isAcceptanceEnabled && _bIsBarcodeAcceptanceEnabled)
            byt2 |= 0x02;

        return new byte[]{byt0, (byte)0x1C, byt2};
    }

    private JammedReason determineJammedReason() 
    {
        try
        {
            JammedReason eReturn = JammedReason.JAMMED_UNKNOWN_LOCATION;
            
            EbdsMessage msgHardwareStatusQuery = EbdsMessage.buildHostMessage(EbdsType6Command.QUERY_HARDWARE_STATUS);
            EbdsMessage msgRespTmp = _messenger.sendSyncMessage(msgHardwareStatusQuery);
            
            // Only an auxiliary reply carries the jam location in its first byte. Any other reply
            // type or an exception gives the unknown location.
            if(EbdsMessageType.AUXILIARY == msgRespTmp.getMessageType())
            {
                byte[] arrTmp = msgRespTmp.getResponseExtendedData();
                eReturn = JammedReason.getEnum(arrTmp[0]);
            }
            
            return eReturn;
        }
        catch(InvalidMessageException | NoSuchFieldException ex)
        {
            Logger.log("Exception during determineJammedReason", ex);
        }

        return JammedReason.JAMMED_UNKNOWN_LOCATION;
    }

    private boolean isRecyclerOperationInProgress(EbdsMessage reply) 
    {
        try
        {
            // An exception while reading the direction counts as no operation in progress.
            switch(reply.getRecyclerDirection())
            {
                case ESCROW_TO_RECYCLER:
                case RECYCLER_TO_CASHBOX:
                case ESCROW_TO_ESCROW_STORAGE:
                case RECYCLER_TO_CUSTOMER: 
                    return true;
                    
                default: break;
            }
        }
        catch(Exception ex)
        {
            Logger.log("Exception during isRecyclerOpreationInProgress", ex);
        }

        return false;
    }

    private boolean isEscrowStoring(EbdsMessage reply)
    {
        try
        {
            // Only multi-note escrow devices can be escrow storing, and false is returned if
            // capabilities were never loaded.
            if(_deviceCapabilities != null && _deviceCapabilities.isMultiNoteEscrowSupported())
            {
                // Reports no storing while the device is still waiting for disabled to clear, even
                // if the reply shows stacking.
                if(_bWaitForDisabledToClearBeforeResumingInit)
                    return false;
                else
                    return reply.isStacking() || (EbdsMessageType.EXTENDED == reply.getMessageType() && EbdsType7Command.ESCROW_SESSION_SUMMARY == EbdsType7Command.getEnum(reply.getSubtype()));
            }
            else
                return false;
        }
        catch(NoSuchFieldException ex)
        {
            Logger.log("Exception during isEscrowStoring", ex);
        }

        return false;
    }

    private boolean isESSRStatusComplete(EbdsMessage reply)
    {
        try
        {
            // Only an escrow session summary reply can be complete. Any other message, or a reply
            // too short to hold byte 2, returns false.
            if(EbdsMessageType.EXTENDED != reply.getMessageType() || EbdsType7Command.ESCROW_SESSION_SUMMARY != EbdsType7Command.getEnum(reply.getSubtype()))
                return false;
            
            //Returns true if the reply status equates to STORING_COMPLETE
            return EscrowSessionStatus.STORING_COMPLETE.getByteValue() == reply.getResponseExtendedData()[2];
        }
        catch(NoSuchFieldException ex)
        {
            Logger.log("Exception during isESSRStatusComplete", ex);
        }
        catch(Exception ex)
        {
            Logger.log("Exception during parsing of Escrow Session Summary Report status.", ex);
        }

        return false;
    }

    private void floatDownAll_Execution(STRUCT_FloatDownAllDetails floatDetails)
    {
        // The lock flag makes a call that arrives while a float down is being issued return at
        // once without doing anything.
        if(floatDetails.lock)
            return; //Another thread is accessing this operation

        RecyclerNoteTableEntry noteTableEntryTmp = null;

        // Picks the first entry that still holds notes and floats all of them down. The table must
        // already be loaded.
        for(RecyclerNoteTableEntry entry : _lstSCRNoteTable)
        {
            if(entry.getCount() > 0)
            {
                noteTableEntryTmp = entry;
                break;
            }
        }

        if(noteTableEntryTmp != null)
        {
            try
            {
                floatDetails.lock = true;

                floatDownByCount(noteTableEntryTmp.getIndex(), noteTableEntryTmp.getCount(), true);
                // Active stays true while entries with notes remain. It turns false once none are
                // left or the float down call fails.
                floatDetails.active = true;

                floatDetails.lock = false;
            }
            catch(Exception ex)
            {
                floatDetails.active = false;
                floatDetails.lock = false;
            }
        }
        else
            floatDetails.active = false;
    }

    private IDocument buildDocumentObject(EbdsMessage reply)
    {
        IDocument docReturn = null;		
        try
        {
            // Returns null for message types or subtypes other than barcode and recycler poll. A
            // build failure or a null banknote entry gives a NoValueDocument instead.
            switch (reply.getMessageType())
            {
                case EXTENDED:
                {
                   switch (EbdsType7Command.getEnum(reply.getSubtype()))
                   {
                       case EXTENDED_BARCODE_MESSAGE:
                       {
                           try
                           {
                               docReturn = Barcode.buildEntryFromEBDSMessage(reply);
                           }
                           catch (Exception ex)
                           {
                               Logger.log(String.format("Exception while building document object for '%s'", EbdsType7Command.EXTENDED_BARCODE_MESSAGE), ex);
                               docReturn = new NoValueDocument();
                           }

                           break;
                       }

                       case RECYCLER_POLL:
                       {
                           try
                           {
                               docReturn = Banknote.buildEntryFromEBDSMessage(reply, _lstBanknoteTable);

                               if (docReturn == Banknote.NULL_ENTRY)
                                   docReturn = new NoValueDocument();
                           }
                           catch(Exception ex)
                           {
                               Logger.log(String.format("Exception while building document object for '%s'", EbdsType7Command.RECYCLER_POLL), ex);
                               docReturn = new NoValueDocument();
                           }

                           break;
                       }
                   }

                   break;
                }
            }
        }
        catch(NoSuchFieldException ex)
        {
            Logger.log("Exception during buildDoucmentObject", ex);
        }

        return docReturn;
    }

    //endregion
}
