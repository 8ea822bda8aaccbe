// Stand-in for the Brightcove player's PlaylistListener: told of the playlist a Catalog found,
// or why it could not be had.
package com.brightcove.player.edge;

import com.brightcove.player.model.Playlist;

public interface PlaylistListener {

	void onPlaylist(Playlist playlist);

	void onError(String error);
}
