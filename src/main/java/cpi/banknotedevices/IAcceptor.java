package cpi.banknotedevices;

import cpi.banknotedevices.audit.LifetimeAuditBase;
import cpi.banknotedevices.audit.NoteTableAudit;
import cpi.banknotedevices.audit.PerformanceAuditBase;
import cpi.banknotedevices.exceptions.DocumentIndexOutOfRangeException;
import cpi.banknotedevices.exceptions.InvalidMessageException;
import cpi.banknotedevices.exceptions.NegativeAcknowledgementException;
import cpi.banknotedevices.exceptions.OperationNotAllowedException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>This interface represents a class which handles communications with a banknote device which has only Acceptance capabilities.</p>
 */
public interface IAcceptor
{
	/** <p>The version of this SDK API.</p> */
	String getApiVersion();
	
	/** <p>The status of the cassette (Full, Present or Removed).</p> */
	CassetteStatus getCassetteStatus();
	
	/** <p>Current com port being used.</p> */
	String getCommPort();
		
	/** <p>The current state of the device.</p>
	 * <p>Note: When the result is {@link DeviceState#DISABLED}, the {@link #getDisabledReason} can be used to determine the reason for disablement.</p> */
	DeviceState getDeviceState();
	
	/** <p>The reason for a disabled device.</p> */
	DisabledReason getDisabledReason();
	
	/** <p>An indication that barcode acceptance is enabled.</p> */
	boolean isBarcodeAcceptanceEnabled();
	/** <p>Enables or disables barcode acceptance.</p> */
	void setBarcodeAcceptanceEnabled(boolean enabled);
		
	/** <p>An indication that the device is busy processing a command.</p> */
	boolean isBusy();
	
	/** <p>Indicates if the device is open or closed.</p> */
	boolean isOpen();
	
	/** <p>The Power Up Policy of the device.</p> */
	PowerUpPolicy getPowerUpPolicy();
	
	// Synchronous Methods
	
	/** <p>Clears the Performance Audit data for the attached device.</p> */
	void clearPerformanceAudit() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
	
	/** <p>Closes the device if its opened.</p> */
	void close();

	/** <p>Disables the device from accepting any banknotes or barcodes.</p> */
	void disableAcceptance() throws OperationNotAllowedException;
	
	/** <p>Enables the device to accept banknotes or barcodes.</p> */
	void enableAcceptance() throws OperationNotAllowedException;
	
	/**
	 * <p>Perform a download of new code firmware contained within the passed filename.</p>
	 * @param filePath Name of the file containing new firmware containers.
	 * @throws FileNotFoundException firmware file was not found
	 * @throws OperationNotAllowedException operation not allowed
	 * @throws IOException Error reading from firmware file
	 * @throws InvalidMessageException Invalid message was read from the device
	 */
	void flashDownload(String filePath) throws OperationNotAllowedException, FileNotFoundException, IOException, InvalidMessageException;
	
	/** <p>Retrieves the Application Part number from the device.</p> */
	String getApplicationPartNumber() throws OperationNotAllowedException, InvalidMessageException;
	
	/**
	 * <p>The list of valid banknotes built from the devices banknote data.</p>
	 */
	Banknote[] getBanknoteTable() throws OperationNotAllowedException;
	
	/** <p>Retrieves the Capabilities of the Device.</p> */
	DeviceCapabilities getDeviceCapabilities() throws OperationNotAllowedException;
	
	/** <p>Retrieves the devices Model Type.</p> */
	String getDeviceModelType() throws OperationNotAllowedException, InvalidMessageException;
		
	/** <p>Retrieves the Device Serial Number.</p> */
	String getSerialNumber() throws OperationNotAllowedException, InvalidMessageException;
	
	/** <p>Retrieves the Lifetime Audit provided by the device.</p> */
	LifetimeAuditBase getSystemLifetimeAudit() throws OperationNotAllowedException, InvalidMessageException, Exception;
	
	/** <p>Retrieves the Note Table Audit provided by the device.</p> */
	NoteTableAudit getSystemNoteTableAudit() throws OperationNotAllowedException, InvalidMessageException, Exception;
	
	/** <p>Retrieves the Performance Audit provided by the device.</p> */
	PerformanceAuditBase getSystemPerformanceAudit() throws OperationNotAllowedException, InvalidMessageException, Exception;

	/** <p>Retrieves the Variant Name from the device.</p> */
	String getVariantName() throws OperationNotAllowedException, InvalidMessageException;
	
	/** <p>Retrieves the Variant Part number from the device.</p> */
	String getVariantPartNumber() throws OperationNotAllowedException, InvalidMessageException;
	
	/** <p>Opens communication with the device.</p> */
	void open(String commPort) throws OperationNotAllowedException, Exception;
	
	/**
	 * <p>Opens communication with the device using the given PowerUpPolicy.</p>
	 */
	void open(String commPort, PowerUpPolicy powerUpPolicy) throws OperationNotAllowedException, Exception;
	
	/** <p>Returns the document to customer from escrow.</p> */
	void returnDocument() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
		
	/**
	 * <p>This method sends a RAW message to the device and returns the response.</p>
	 */
	RawMessageResponse sendRawMessage(byte[] message) throws OperationNotAllowedException, InvalidMessageException;
	
	/**
	 * <p>Set the banknote acceptance enablement state.</p>
	 */
	void setBanknoteEnables(int[] enables) throws OperationNotAllowedException, DocumentIndexOutOfRangeException, NegativeAcknowledgementException, InvalidMessageException;
		
	/**
	 * <p>Sets the escrow session timeout.</p>
	 */
	void setEscrowTimeout(int timeoutId, int timeout) throws OperationNotAllowedException, InvalidMessageException;
	
	/** <p>Stack the document from escrow to the cassette stacker.</p> */
	void stackDocument() throws OperationNotAllowedException, NegativeAcknowledgementException, InvalidMessageException;
	
	// Asynchronous Methods 
	/** <p>Cancels all asynchronous operations.</p> */
	void cancelAsync();
	/**
	 * <p>Perform a download of new code firmware contained within the passed filename asynchronously.</p>
	 * @param filePath Name of the file containing new firmware containers.
	 * @throws FileNotFoundException firmware file was not found
	 * @throws OperationNotAllowedException operation not allowed
	 * @throws IOException Error reading from firmware file
	 * @throws InvalidMessageException Invalid message was read from the device
	 */
	void flashDownloadAsync(String filePath) throws OperationNotAllowedException, FileNotFoundException, IOException, InvalidMessageException;
	
	/**
	 * <p>Opens communication with the device asynchronously.</p>
	 */
	void openAsync(String commPort, PowerUpPolicy powerUpPolicy) throws OperationNotAllowedException;
}
