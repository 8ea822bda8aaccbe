// Stand-in for the Brightcove player's EventListener: told of each event it was registered for.
package com.brightcove.player.event;

public interface EventListener {

	void processEvent(Event event);
}
