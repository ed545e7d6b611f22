/*
 * Builds the drawing screen and ties page saving to the fragment lifecycle. onCreateView stacks
 * the grid surface under the drawing surface, registers a BackgroundView, the DrawSurface and the
 * ad view with MainController, and routes touches on the root view to the DrawSurface. onPause
 * saves the session's strokes, and onResume reloads a page.
 */
package jp.calvotec.simpleaf_free;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;

public class DrawFragment extends Fragment {
    public static DrawFragment newInstance(String fragmentId) {
        DrawFragment fragment = new DrawFragment();
        Bundle args = new Bundle();
        // The id is kept in the arguments bundle under FRAGMENT_ID, so it can be read back through
        // getArguments().
        args.putString("FRAGMENT_ID", fragmentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_main, container, false);
        MainController mainController = MainController.getInstance();
        if (!mainController.getActionBar().isShowing()) {
            mainController.getActionBar().show();
        }
        // setup background view
        SurfaceView gridSurface = (SurfaceView) fragmentView.findViewById(R.id.bg);
        gridSurface.setZOrderOnTop(false);
        gridSurface.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // setup drawing and touch event callback
        SurfaceView drawSurfaceView = (SurfaceView) fragmentView.findViewById(R.id.draw);
        // The drawing surface is placed above the window and the grid surface is not, so strokes
        // appear over the grid.
        drawSurfaceView.setZOrderOnTop(true);
        drawSurfaceView.setZOrderMediaOverlay(true);
        drawSurfaceView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mainController.setBackgroundView(new BackgroundView(getActivity(), gridSurface));
        // setup page callback and apply to activity view
        DrawSurface drawSurface = new DrawSurface(getActivity(), drawSurfaceView);
        mainController.setDrawSurface(drawSurface);
        fragmentView.setOnTouchListener(drawSurface.touchListener);
        AdView adView = (AdView) fragmentView.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().build());
        mainController.setAdView(adView);
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        PageSession psession = PageSession.getInstance();
        try {
            PageStore database = psession.getDatabase();
            // save current page
            psession.setCurrentPageId(database.savePage(database.encodePaths(psession.getLayers()), psession.getCurrentPageId()));
            psession.setModified(false);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        PageSession psession = PageSession.getInstance();
        // restore database
        if (psession.hasStoragePermission()) {
            // Loads the current page when the session is enabled and page id 0 otherwise. Without
            // storage permission, nothing is loaded.
            if (psession.isEnabled()) {
                psession.loadPage(psession.getCurrentPageId());
            } else {
                psession.loadPage(0L);
            }
        }
    }
}
