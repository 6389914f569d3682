package cpi.banknotedevices.common;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * Manages the outbound event handler delegates for a calling class. The raising
 * of events can be temporarily disabled and re-enabled with the
 * HoldEvents-property. When events are disabled, the calls to RaiseEvent will be
 * buffered into a queue. Upon re-enabling events, the pending events will be un-
 * queued and processed.
 *
 */
public class OutboundEventController<T> {

	private class STRUCT_PendingEvent {

		public String methodName;
		public EventObject args;

		public STRUCT_PendingEvent(String methodName, EventObject args) {
			this.methodName = methodName;
			this.args = args;
		}
	}

	/**
	 * Held events are kept in FIFO order until setHoldEvents(false) drains them.
	 */
	private final Queue<STRUCT_PendingEvent> _qPendingEvents;

	private final Object _lock_Listener = new Object();
	private final List<T> _handlers;
	private boolean _bHoldEvents;

	public OutboundEventController(Class<T> listenerClass) {
		_handlers = new ArrayList<>();
		_qPendingEvents = new LinkedList<>();
	}

	public int getListenerCount() {
		return _handlers.size();
	}

	public boolean isHoldEvents() {
		return _bHoldEvents;
	}

	/**
	 * Draining runs on the caller's thread while it holds this monitor, so other raiseEvent calls
	 * wait until the queue is empty.
	 */
	public synchronized void setHoldEvents(boolean value) {
		_bHoldEvents = value;

		// When re-enabling events, empty the pending event queue
		if (!_bHoldEvents) {
			while (!_qPendingEvents.isEmpty()) {
				STRUCT_PendingEvent evntTmp = _qPendingEvents.poll();
				raiseEvent(evntTmp);
			}
		}
	}

	/**
	 * Depending on the value of the _bHoldEvents property, raised events are
	 * either executed immediately or buffered in a queue.
	 *
	 * @param methodName
	 * @param args
	 */
	public synchronized void raiseEvent(String methodName, EventObject args) {
		STRUCT_PendingEvent evntTmp = new STRUCT_PendingEvent(methodName, args);

		if (_bHoldEvents) {
			// Add pending events to the queue
			_qPendingEvents.add(evntTmp);
		} else {
			// No Events pending, go ahead and raise the event
			raiseEvent(evntTmp);
		}
	}

	/**
	 * Lock order is this monitor, then _lock_Listener. Listener methods run while both are held.
	 * A listener that fails is logged, and the listeners after it still get the event.
	 */
	private void raiseEvent(STRUCT_PendingEvent event) {
		synchronized (_lock_Listener) {
			for (T sender : _handlers) {
				try {
					if (event.args != null) {
						// getMethod finds only public methods whose parameter type exactly matches
						// the runtime class of args, not a supertype.
						Method method = sender.getClass().getMethod(event.methodName, event.args.getClass());
						method.invoke(sender, event.args);
					} else {
						Method method = sender.getClass().getMethod(event.methodName);
						method.invoke(sender);
					}
				} catch (final NoSuchMethodException ex) {
					Logger.log("OutboundEventController NoSuchMethodException", ex);
				} catch (final SecurityException ex) {
					Logger.log("OutboundEventController SecurityException", ex);
				} catch (final IllegalAccessException ex) {
					Logger.log("OutboundEventController IllegalAccessException", ex);
				} catch (final IllegalArgumentException ex) {
					Logger.log("OutboundEventController IllegalArgumentException", ex);
				} catch (final InvocationTargetException ex) {
					Logger.log("OutboundEventController InvocationTargetException", ex);
				}
			}
		}
	}

	public void addListener(T listener) {
		synchronized (_lock_Listener) {
			_handlers.add(listener);
		}
	}

	public void removeListener(T listener) {
		synchronized (_lock_Listener) {
			_handlers.remove(listener);
		}
	}
}
