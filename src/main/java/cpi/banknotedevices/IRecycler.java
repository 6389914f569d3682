package cpi.banknotedevices;

import cpi.banknotedevices.events.IRecyclerEventListener;
import cpi.banknotedevices.exceptions.DocumentIndexOutOfRangeException;
import cpi.banknotedevices.exceptions.InsufficientFundsException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;

/**
 * A recycler is an acceptor with dispense, float-down, escrow-storage and recycler-table
 * operations added. The asynchronous variants are non-blocking and declare only
 * OperationNotAllowedException, DocumentIndexOutOfRangeException and InsufficientFundsException.
 * NegativeAcknowledgementException and InvalidMessageException from the device cannot reach the
 * caller from them as checked exceptions. dispenseByValue has an overload without a
 * PayoutAlgorithm, and the asynchronous form always takes one. Denomination indexes for the
 * by-count calls and recycler indexes for getRecyclerStatus are separate parameters. Recycler
 * events arrive through listeners added and removed with addRecyclerListener and
 * removeRecyclerListener.
 */
public interface IRecycler extends IAcceptor
{
    /**
     * <p>The current status of the recycler transport.</p>
     */
    TransportStatus getTransportStatus();

    /**
     * <p>Cancels the moving document.</p>
     */
    void cancelNoteMovement() throws OperationNotAllowedException, InvalidMessageException;

    /**
     * <p>Determines if the device can dispense the supplied amount.</p>
     */
    boolean canDispenseValue(double value) throws OperationNotAllowedException;

    /**
     * <p>Clears all recycler note table enables.</p>
     */
    void clearRecyclerNoteTableEnables() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException, Exception;
    
    /**
     * <p>Asynchronously clears all recycler note table enables.</p>
     */
    void clearRecyclerNoteTableEnablesAsync() throws OperationNotAllowedException;
    
    /** <p>Dispenses the given count of notes of the given denomination.</p> */
    void dispenseByCount(int denominationIndex, int count) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException;
    
    /**
     * <p>Dispenses banknotes adding up to the given value.</p>
     */
    void dispenseByValue(double value) throws OperationNotAllowedException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException;
    
    /**
     * <p>Dispenses banknotes adding up to the given value, chosen using the given Payout Algorithm.</p>
     */
    void dispenseByValue(double value, PayoutAlgorithm payoutAlgorithm) throws OperationNotAllowedException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException; 
    
    /** <p>Dispense unknown documents.</p> */
    void dispenseUnknownDocuments() throws OperationNotAllowedException;
    
    /** <p>Floats down all documents.</p> */
    void floatDownAll() throws OperationNotAllowedException;
    
    /**
     * <p>Floats down the given count of notes of the given denomination.</p>
     */
    void floatDownByCount(int denominationIndex, int count) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException, NegativeAcknowledgementException, InvalidMessageException;
    
    /** <p>Used to float down unknown documents.</p> */
    void floatDownUnknownDocuments() throws OperationNotAllowedException;
    
    /** <p>Summary of the last cash movement.</p> */
    LastCashMovementSummary getLastCashMovementSummary() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
    
    /** <p>The table used by the device to determine which notes are assigned to Recyclers.</p> */
    RecyclerNoteTableEntry[] getRecyclerNoteTable() throws OperationNotAllowedException;
    
    /** <p>Retrieve the status of the specified recycler.</p> */
    RecyclerStatus getRecyclerStatus(int recyclerIndex) throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
    
    /** <p>Returns the escrowed documents to the customer.</p> */
    void returnEscrowedDocuments() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
    
    /** <p>Set the recycler note table enablement state.</p> */
    void setRecyclerNoteTableEnables(int[] enables) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, NegativeAcknowledgementException, InvalidMessageException, Exception;
    
    /** <p>Stack the document from escrow to the cassette stacker.</p> */
    void stackDocumentToCassette() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
    
    /** <p>Stack the document to escrow.</p> */
    void stackDocumentToEscrow() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
    
    /** <p>Stack the document to the recycler.</p> */
    void stackDocumentToRecycler() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
    
    /** <p>Store escrowed documents.</p> */
    void storeEscrowedDocuments() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
    
    /**
     * <p>Asynchronously dispenses the given count of notes of the given denomination.</p>
     * <p>Note: This call is non-blocking.</p>
     */
    void dispenseByCountAsync(int denominationIndex, int count) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException;
    
    /**
     * <p>Asynchronously dispenses banknotes adding up to the given value, chosen using the given Payout Algorithm.</p>
     * <p>Note: This call is non-blocking.</p>
     */
    void dispenseByValueAsync(double value, PayoutAlgorithm payoutAlgorithm) throws OperationNotAllowedException, InsufficientFundsException;
    
    /**
     * <p>Asynchronously dispenses unknown documents.</p>
     * <p>Note: This call is non-blocking.</p>
     */
    void dispenseUnknownDocumentsAsync() throws OperationNotAllowedException;
    
    /**
     * <p>Asynchronously floats down all documents.</p>
     * <p>Note: This call is non-blocking.</p>
     */
    void floatDownAllAsync() throws OperationNotAllowedException;
    
    /**
     * <p>Asynchronously floats down the given count of notes of the given denomination.</p>
     * <p>Note: This call is non-blocking.</p>
     */
    void floatDownByCountAsync(int denominationIndex, int count) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, InsufficientFundsException;
    
    /**
     * <p>Asynchronously float down unknown documents.</p>
     * <p>Note: This call is non-blocking.</p>
     */
    void floatDownUnknownDocumentsAsync() throws OperationNotAllowedException;

    /**
     * <p>Asynchronously set the recycler note table enablement state.</p>
     * <p>Note: This call is non-blocking.</p>
     */
    void setRecyclerNoteTableEnablesAsync(int[] enables) throws OperationNotAllowedException, DocumentIndexOutOfRangeException;
    
    /**
     * <p>Attach the listener to the device to receive recycler events.</p>
     */
    void addRecyclerListener(IRecyclerEventListener listener);
    /**
     * <p>Detach the listener from the device to stop receiving recycler events.</p>
     */
    void removeRecyclerListener(IRecyclerEventListener listener);
    
    /** <p>Used to reset the unit.</p> */
    void softReset();
}
