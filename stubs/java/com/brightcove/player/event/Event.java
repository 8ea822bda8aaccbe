// Stand-in for the Brightcove player's Event: a named event with optional details, as sent
// through an EventEmitter.
package com.brightcove.player.event;

import java.util.Collections;
import java.util.Map;

public class Event {

	private final String type;
	private final Map<String, Object> properties;

	Event(String type, Map<String, Object> properties) {
		this.type = type;
		this.properties = properties == null
				? Collections.<String, Object>emptyMap() : properties;
	}

	@Override
	public String toString() {
		return properties.isEmpty() ? type : type + " " + properties;
	}
}
