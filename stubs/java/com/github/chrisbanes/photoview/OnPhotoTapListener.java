// Stand-in for PhotoView's tap callback (the PhotoView library is not served here): only what the app calls.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnPhotoTapListener {
    /**
     * x and y are the tap position as fractions of the view's width and height.
     */
    void onPhotoTap(ImageView view, float x, float y);
}
