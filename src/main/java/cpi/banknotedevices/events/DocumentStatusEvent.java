/*
 * Immutable event passed to documentStatusReported that bundles what happened to a document, the
 * document itself and the route it took.
 */
package cpi.banknotedevices.events;

import cpi.banknotedevices.DocumentEvent;
import cpi.banknotedevices.DocumentRoute;
import cpi.banknotedevices.IDocument;

import java.util.EventObject;

public class DocumentStatusEvent extends EventObject 
{
	private final IDocument _document;
	public IDocument getDocument() {
		return _document;
	}

	private final DocumentEvent _event;
	public DocumentEvent getEvent() {
		return _event;
	}
	
	private final DocumentRoute _route; 
	public DocumentRoute getRoute() {
		return _route;
	}

	public DocumentStatusEvent(Object source, DocumentEvent event, IDocument document, DocumentRoute route)
	{
		super(source);
		_event = event;
		_document = document;
		_route = route;
	}
	
	public String toString()
	{
		// A null document prints as "NULL", and the route is left out when it equals NO_ROUTE, so
		// such a report ends in a trailing space.
		return String.format("Document Status Event : %s; %s %s", 
				_event, 
				(_document != null ? _document.toString() : "NULL"), 
				(_route != DocumentRoute.NO_ROUTE ? _route.toString() : ""));
	}
}
