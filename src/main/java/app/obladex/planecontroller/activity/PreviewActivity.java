/*
 * Shows one photo, whose file path arrives as the "path" intent extra, in a zoomable PhotoView,
 * with the path shown as the title. Tapping the photo shows or hides the navigation bar, and the
 * back button closes the screen.
 */
package app.obladex.planecontroller.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.obladex.planecontroller.R;

import com.github.chrisbanes.photoview.OnPhotoTapListener;
import com.github.chrisbanes.photoview.PhotoView;

public class PreviewActivity extends Activity implements View.OnClickListener {
  private View navigationBar;
  
  private PhotoView photoView;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.preview_layout);
    init();
  }

  private void init() {
    findViewById(R.id.back).setOnClickListener(this);
  
    navigationBar = findViewById(R.id.navigation_bar);
    
    photoView = findViewById(R.id.preview);
    photoView.setOnPhotoTapListener(new OnPhotoTapListener() {
      @Override
      public void onPhotoTap(ImageView view, float x, float y) {
        // Any visibility other than VISIBLE, including GONE, switches the bar to VISIBLE.
        navigationBar.setVisibility(navigationBar.getVisibility() == View.VISIBLE ? View.INVISIBLE : View.VISIBLE);
      }
    });
    
    String path = getIntent().getStringExtra("path");
    ((TextView) findViewById(R.id.filename)).setText(path);
    
    // decodeFile reads the whole image at full resolution; it returns null if the file cannot be
    // decoded, which leaves the view empty.
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    photoView.setImageBitmap(bitmap);
  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.back: finish(); break;
    }
  }
}
