package cpi.banknotedevices.events;

/**
 * Recycler listener that also receives acceptor asynchronous completions. Each callback gets an
 * AsyncCompletedEvent; check its error and cancel flag before assuming success.
 */
public interface IRecyclerAsynchronousEventListener extends IRecyclerEventListener, IAcceptorAsynchronousEventListener 
{
	//// Recycler
	
	// Clear Recycler Note Table Enables
	void clearRecyclerNoteTableEnablesCompleted(AsyncCompletedEvent event);

	// Set Recycler Note Table Enables
	void setRecyclerNoteTableEnablesCompleted(AsyncCompletedEvent event);

	// Dispense By Count
	void dispenseByCountCompleted(AsyncCompletedEvent event);
	
	// Dispense By Value
	void dispenseByValueCompleted(AsyncCompletedEvent event);
	
	// Dispense Unknown Documents
	void dispenseUnknownDocumentsCompleted(AsyncCompletedEvent event);

	// Float Down By Count
	void floatDownByCountCompleted(AsyncCompletedEvent event);

	// Float Down All
	void floatDownAllCompleted(AsyncCompletedEvent event);
	
	// Float Down Unknown Documents
	void floatDownUnknownDocumentsCompleted(AsyncCompletedEvent event);

}
