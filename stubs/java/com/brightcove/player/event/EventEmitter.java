// Stand-in for the Brightcove player's EventEmitter: passes each emitted event to the listeners
// registered for its type, in the order they were registered.
package com.brightcove.player.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventEmitter {

	private final Map<String, List<EventListener>> listeners =
			new HashMap<String, List<EventListener>>();

	public synchronized void on(String type, EventListener listener) {
		List<EventListener> forType = listeners.get(type);
		if (forType == null) {
			forType = new ArrayList<EventListener>();
			listeners.put(type, forType);
		}
		forType.add(listener);
	}

	public void emit(String type) {
		emit(type, null);
	}

	public void emit(String type, Map<String, Object> properties) {
		List<EventListener> targets;
		synchronized (this) {
			List<EventListener> forType = listeners.get(type);
			if (forType == null)
				return;
			// A copy, so a listener may register others while being told.
			targets = new ArrayList<EventListener>(forType);
		}
		Event event = new Event(type, properties);
		for (EventListener listener : targets)
			listener.processEvent(event);
	}
}
