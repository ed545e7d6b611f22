package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad service's banner view (not served by Maven Central): it takes the place
 * that the layout gives it and loads nothing.
 */
public class AdView extends FrameLayout {

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Empty body, whereas the real method requests and shows an ad.
   */
  public void loadAd(AdRequest request) {
  }
}
