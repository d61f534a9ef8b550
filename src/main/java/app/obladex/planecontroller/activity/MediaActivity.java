/*
 * Shows the album screen, whose three buttons either go back or open MediaListActivity for photos
 * or for videos. The activity is its own click listener, so onCreate must register it on each
 * button before onClick can tell the buttons apart by view id.
 */
package app.obladex.planecontroller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;

import app.obladex.planecontroller.R;

/**
 * The album: opens the photo list or the video list.
 */
public class MediaActivity extends Activity implements View.OnClickListener {

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.media_layout);

    // All three buttons share this listener, and onClick tells them apart by view id.
    findViewById(R.id.back).setOnClickListener(this);
    findViewById(R.id.photo).setOnClickListener(this);
    findViewById(R.id.video).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.back: finish(); break;
      // MediaListActivity reads "type": 0 lists the photos, 1 the videos.
      case R.id.photo: startActivity(new Intent(this, MediaListActivity.class).putExtra("type", 0)); break;
      case R.id.video: startActivity(new Intent(this, MediaListActivity.class).putExtra("type", 1)); break;
    }
  }
}
