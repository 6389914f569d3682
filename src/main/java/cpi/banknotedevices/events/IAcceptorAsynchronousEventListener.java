/*
 * Adds completion callbacks for asynchronous flash download and open to the acceptor callbacks.
 */
package cpi.banknotedevices.events;

public interface IAcceptorAsynchronousEventListener extends IAcceptorEventListener 
{
	void flashDownloadCompleted(AsyncCompletedEvent event);	
	void openCompleted(AsyncCompletedEvent event);
}
