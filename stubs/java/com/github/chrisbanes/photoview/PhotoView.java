// Stand-in for PhotoView (the PhotoView library is not served here): an ImageView whose tap calls
// OnPhotoTapListener. Zooming is not part of it.
package com.github.chrisbanes.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class PhotoView extends ImageView {
    private float tapX, tapY;

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        tapX = event.getX() / getWidth();
        tapY = event.getY() / getHeight();
        return super.onTouchEvent(event);
    }

    public void setOnPhotoTapListener(final OnPhotoTapListener listener) {
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPhotoTap(PhotoView.this, tapX, tapY);
            }
        });
    }
}
