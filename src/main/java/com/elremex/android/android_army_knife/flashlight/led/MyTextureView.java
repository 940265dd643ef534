/*
 * Adapts a TextureView's SurfaceTexture lifecycle to LEDHelper's SurfaceHolder callbacks, passing
 * a null holder so LEDHelper attaches the camera with setPreviewTexture.
 */
package com.elremex.android.android_army_knife.flashlight.led;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.TextureView;

import java.io.IOException;

public class MyTextureView extends TextureView implements TextureView.SurfaceTextureListener {
  public LEDHelper callback;

  public MyTextureView(final Context context) {
      super(context);
  }

  /**
   * Installs this view as its own texture listener only while a helper is set; null unhooks it.
   */
  public void setCallback(final LEDHelper callback) {
      this.callback = callback;
      if (callback != null) {
          this.setSurfaceTextureListener(this);
      } else {
          this.setSurfaceTextureListener(null);
      }
  }

  public void setPreviewTexture(final Camera camera) throws IOException {
      camera.setPreviewTexture(this.getSurfaceTexture());
  }

  @Override
  public final void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
      if (this.callback != null) {
          // LEDHelper ignores the size arguments, so zeros are passed.
          this.callback.surfaceChanged(null, 0, 0, 0);
      }
  }

  @Override
  public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
      if (this.callback != null) {
          this.callback.surfaceDestroyed(null);
      }
      // Returning false keeps the SurfaceTexture alive; LEDHelper.releaseSurface() releases it.
      return false;
  }

  @Override
  public final void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
  }

  @Override
  public final void onSurfaceTextureUpdated(final SurfaceTexture surface) {
  }
}
