/*
 * Fragment for the transparent preview: it inflates a layout, gives its SurfaceView to a
 * TransparentCanvasView that draws on it, and sends touches on the root view to that object's
 * listener. When destroyed, it sets the activity's orientation again from the "auto_rotate"
 * preference.
 */
package jp.calvotec.simpleaf_free;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

public class TransparentFragment extends Fragment {
  public TransparentFragment() {}

  public static TransparentFragment newInstance(String fragmentId) {
    TransparentFragment fragment = new TransparentFragment();
    Bundle bundle = new Bundle();
    // The id is stored in the arguments under "FRAGMENT_ID" so it survives the fragment being
    // recreated.
    bundle.putString("FRAGMENT_ID", fragmentId);
    fragment.setArguments(bundle);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {

    View rootView =
        inflater.inflate(R.layout.fragment_transparent, container, false);

    // Canvas
    SurfaceView surfaceview = (SurfaceView)rootView.findViewById(R.id.draw);
    // Puts the surface view on a hardware layer.
    surfaceview.setLayerType(View.LAYER_TYPE_HARDWARE, null);

    // 描画を担うやつ
    TransparentCanvasView transparent =
        new TransparentCanvasView(getActivity(), surfaceview);
    // The canvas view is not kept in a field; the root view's listener is what still refers to it.
    rootView.setOnTouchListener(transparent.touchListener);

    return rootView;
  }

  /**
   * Restores orientation on exit: "auto_rotate" defaults to true (sensor); when it is off, the
   * device setting decides.
   */
  @Override
  public void onDestroy() {
    // The host activity must still be attached here, since its orientation is set after
    // super.onDestroy.
    super.onDestroy();
    // 現在のセッションの永続化された設定値を取得
    SharedPreferences pref = PreferenceManager
        .getDefaultSharedPreferences(PageSession.getInstance().getContext());
    // オートローテート
    if (pref.getBoolean("auto_rotate", true)) {
      // 現在のセンサから取得した向きに従う
      getActivity()
          .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else {
      // 端末の設定に従う
      getActivity()
          .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }
}
