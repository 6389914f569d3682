/*
 * Extends the acceptor callbacks with recycler reports; transportOpenedWhilePoweredOff is the only
 * one here taking no event argument.
 */
package cpi.banknotedevices.events;

public interface IRecyclerEventListener extends IAcceptorEventListener 
{
	void escrowSessionSummaryReported(EscrowSessionSummaryEvent event);
	void missingNotesReported(MissingNotesEvent event);
	void transportOpenedWhilePoweredOff();
	void transportStatusChanged(TransportStatusEvent event);
}
