/*
 * Callback contract for acceptor notifications; cheatDetected is the only callback here that
 * receives no event object.
 */
package cpi.banknotedevices.events;

public interface IAcceptorEventListener 
{
	void cassetteStatusChanged(CassetteStatusEvent event);
	void cheatDetected();
	void clearAuditCompleted(BoolResponseEvent event);
	void deviceStateChanged(DeviceStateEvent event);
	void downloadProgressReported(DownloadProgressEvent event);
	void documentStatusReported(DocumentStatusEvent event);
}
