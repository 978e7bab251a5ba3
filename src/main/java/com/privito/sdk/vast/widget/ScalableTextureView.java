package com.privito.sdk.vast.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;

/**
 * TextureView that scales its content to the view by the chosen ScaleType.
 */
public class ScalableTextureView extends TextureView {

    public enum ScaleType {
        /**
         * Fills the view, keeping the content's aspect ratio and cropping what overflows.
         */
        CENTER_CROP
    }

    @Nullable
    private Integer contentWidth;
    @Nullable
    private Integer contentHeight;
    @NonNull
    private ScaleType scaleType = ScaleType.CENTER_CROP;

    public ScalableTextureView(@NonNull Context context) {
        super(context);
    }

    public void setScaleType(@NonNull ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /**
     * Does nothing until both the content size and the view size are known.
     */
    public void updateTextureViewSize() {
        final float viewWidth = getWidth();
        final float viewHeight = getHeight();
        // The zero checks also keep the ratios below from dividing by zero.
        if (contentWidth == null || contentHeight == null || contentWidth == 0 || contentHeight == 0
                || viewWidth == 0 || viewHeight == 0) {
            return;
        }
        // The texture is stretched to the view first, so the ratios undo that stretch.
        final float scaleX = contentWidth / viewWidth;
        final float scaleY = contentHeight / viewHeight;
        final Matrix matrix = new Matrix();
        if (scaleType == ScaleType.CENTER_CROP) {
            // Example: 1920x1080 content in a 1000x1000 view gives scaleX 1.92 and scaleY 1.08.
            // The x axis is scaled by about 1.78 and y by 1, so the height fills the view and the
            // overflowing width is cropped. The pivot at the view centre crops both sides equally.
            if (scaleX > scaleY) {
                matrix.setScale(scaleX / scaleY, 1, viewWidth / 2, viewHeight / 2);
            } else {
                matrix.setScale(1, scaleY / scaleX, viewWidth / 2, viewHeight / 2);
            }
        }
        setTransform(matrix);
        invalidate();
    }

    @Nullable
    public Integer getContentWidth() {
        return contentWidth;
    }

    public void setContentWidth(@Nullable Integer contentWidth) {
        this.contentWidth = contentWidth;
    }

    @Nullable
    public Integer getContentHeight() {
        return contentHeight;
    }

    public void setContentHeight(@Nullable Integer contentHeight) {
        this.contentHeight = contentHeight;
    }
}
