package com.lanvolix.snow.video;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;

import com.brightcove.player.edge.Catalog;
import com.brightcove.player.edge.PlaylistListener;
import com.brightcove.player.event.Event;
import com.brightcove.player.event.EventEmitter;
import com.brightcove.player.event.EventListener;
import com.brightcove.player.model.Playlist;
import com.brightcove.player.model.Video;
import com.brightcove.player.view.BrightcoveVideoView;
import com.lanvolix.snow.R;

import java.util.List;

/**
 * Plays the first video of a fixed playlist; the spinner stays up until playback starts, and an
 * unavailable message replaces the player when the playlist is empty or cannot be fetched.
 */
public class VideoActivity extends Activity {
    private ProgressBar spinner;

    private void setSpinnerVisible(boolean visible) {
        int visibility= visible?View.VISIBLE:View.INVISIBLE;
        spinner.setVisibility(visibility);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar may be absent depending on the theme, so it is hidden only when present.
        if (getActionBar()!=null) { getActionBar().hide(); }
        setContentView(R.layout.video_view);
        spinner= (ProgressBar) findViewById(R.id.video_spinner);

        View closeBtn= findViewById(R.id.video_player_top_bar_close_btn);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final BrightcoveVideoView videoView = (BrightcoveVideoView) this.findViewById(R.id.bc_video_view);
        // Get a reference to the emitter and register for events
        EventEmitter eventEmitter = videoView.getEventEmitter();

        // The spinner is hidden on the first "didPlay" event, so it stays up through buffering;
        // errors only log and leave it showing.
        eventEmitter.on("didPlay", new EventListener() {
            @Override
            public void processEvent(Event event) {
                setSpinnerVisible(false);
            }
        });
        eventEmitter.on("error", new EventListener() {
            @Override
            public void processEvent(Event event) {
                Log.d("BrightCove", "ERROR:" + event.toString());

            }
        });
        // Create a catalog (which uses the event emitter to emit events)
        final Catalog catalog = new Catalog(eventEmitter, getString(R.string.brightcove_account), getString(R.string.brightcove_policy));
            // Show a media controller
        videoView.setMediaController(new MediaController(this));

        Log.d("BrightCove", "findPlaylistByID");
        // Find playlist by id
        catalog.findPlaylistByID("1684537376001", new PlaylistListener() {
      @Override
      public void onError(String error) {
          // A failed lookup is shown like an empty playlist.
          findViewById(R.id.bc_video_view).setVisibility(View.GONE);
          findViewById(R.id.video_player_unavailable).setVisibility(View.VISIBLE);
          setSpinnerVisible(false);
      }

      @Override
      public void onPlaylist(Playlist playlist) {
          List<Video> videos=playlist.getVideos();
        // Only the first video is played; an empty playlist hides the player, shows the
        // unavailable view and hides the spinner, since "didPlay" will never fire.
        if (videos.size()>0) {
          videoView.add(videos.get(0));
          videoView.start();
        } else {
            findViewById(R.id.bc_video_view).setVisibility(View.GONE);
            findViewById(R.id.video_player_unavailable).setVisibility(View.VISIBLE);
            setSpinnerVisible(false);
        }
      }

  });

}
}
