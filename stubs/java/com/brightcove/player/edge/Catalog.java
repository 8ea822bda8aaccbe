// Stand-in for the Brightcove player's Catalog: fetches a playlist by its id from the video
// catalogue over HTTPS off the main thread and reports back to the listener on the main thread.
package com.brightcove.player.edge;

import android.os.Handler;
import android.os.Looper;

import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Video;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class Catalog {

	private static final String PLAYLISTS_URL = "https://video-catalog.stubs.example/playlists/";
	private static final int TIMEOUT_MS = 15000;

	private final String account;
	private final String policy;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/** The emitter is taken for the caller's sake; results go only to the listener. */
	public Catalog(EventEmitter eventEmitter, String account, String policy) {
		this.account = account;
		this.policy = policy;
	}

	public void findPlaylistByID(final String playlistId, final PlaylistListener listener) {
		new Thread("Catalog playlist " + playlistId) {
			@Override
			public void run() {
				try {
					deliver(listener, fetchPlaylist(playlistId), null);
				} catch (IOException e) {
					String reason = e.getMessage() != null ? e.getMessage() : e.toString();
					deliver(listener, null, "Could not fetch playlist " + playlistId + ": " + reason);
				} catch (JSONException e) {
					deliver(listener, null, "Bad playlist " + playlistId + ": " + e.getMessage());
				}
			}
		}.start();
	}

	private void deliver(final PlaylistListener listener, final Playlist playlist,
			final String error) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (playlist != null)
					listener.onPlaylist(playlist);
				else
					listener.onError(error);
			}
		});
	}

	private Playlist fetchPlaylist(String playlistId) throws IOException, JSONException {
		// The account is sent only as a header here, whereas the Brightcove Playback API puts it
		// in the request path, as accounts/<account>/playlists/<id>.
		URL url = new URL(PLAYLISTS_URL + URLEncoder.encode(playlistId, "UTF-8"));
		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestProperty("Accept", "application/json");
			connection.setRequestProperty("Account", account);
			connection.setRequestProperty("BCOV-Policy", policy);
			int status = connection.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK)
				throw new IOException("HTTP " + status);
			return parsePlaylist(readAll(connection.getInputStream()));
		} finally {
			connection.disconnect();
		}
	}

	private static Playlist parsePlaylist(String body) throws JSONException {
		JSONObject json = new JSONObject(body);
		JSONArray items = json.getJSONArray("videos");
		List<Video> videos = new ArrayList<Video>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// Each video's URL is read from its own "src" field; Playback API videos list their
			// URLs under a "sources" array instead, which this stub does not read.
			videos.add(new Video(item.getString("src")));
		}
		return new Playlist(videos);
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
