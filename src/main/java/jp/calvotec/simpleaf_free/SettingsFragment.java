/*
 * Shows a preference screen loaded from the XML resource id passed to newInstance and reacts to
 * changes: the notification is shown, hidden or re-posted, the requested screen orientation is
 * updated, and the background view switches between grid and solid mode. The listener is
 * registered in onCreate and removed in onDestroy, which also reapplies the orientation setting.
 */
package jp.calvotec.simpleaf_free;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsFragment extends PreferenceFragment  {
  
  /**
   * Kept in a field because SharedPreferences holds registered listeners only weakly; a listener
   * referenced nowhere else could be collected and stop firing.
   */
  private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener =
      new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
        String key) {
      // Unset counts as enabled: the notification is shown, or cancelled when the option is turned
      // off.
      if (key.equals("launch_from_notification")) {
        PageSession pageSession = PageSession.getInstance();
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(pageSession.getContext());
        if (sharedPref.getBoolean("launch_from_notification", true)) {
          NotificationHelper.show(pageSession.getContext());
        } else {
          NotificationHelper.cancel(pageSession.getContext());
        }
      }
      // Re-posts the notification whatever the new value is.
      if (key.equals("hide_statusbar_icon")) {
        PageSession pageSession = PageSession.getInstance();
        NotificationHelper.cancel(pageSession.getContext());
        NotificationHelper.show(pageSession.getContext());
      }
      // Enabled or unset follows the sensor; disabled leaves the orientation unspecified.
      if (key.equals("auto_rotate")) {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(PageSession.getInstance().getContext());
        if (sharedPref.getBoolean("auto_rotate", true)) {
          getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        } else {
          getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
      }
      // An unset value counts as grid.
      if (key.equals("grid_background")) {
        SharedPreferences sharedPref =
            PreferenceManager.getDefaultSharedPreferences(PageSession.getInstance().getContext());
        boolean gridMode = false;
        if (sharedPref.getBoolean("grid_background", true)) {
          gridMode = true;
        }
        MainController mainController = MainController.getInstance();
        mainController.getBackgroundView().setMode(
            gridMode ? BackgroundView.MODE_GF_MONOTONE : BackgroundView.MODE_SOLID_MONOTONE);
      }
    }
  };
  
  /**
   * index is a preference XML resource id stored under resource_id; without arguments onCreate
   * adds no preferences.
   */
  public static SettingsFragment newInstance(int index) {
    SettingsFragment f = new SettingsFragment();
    Bundle args = new Bundle();
    args.putInt("resource_id", index);
    f.setArguments(args);
    
    return f;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setHasOptionsMenu(false);

    if (getArguments() != null) {
      addPreferencesFromResource(getArguments().getInt("resource_id"));
    }
    
    getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(preferenceListener);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = super.onCreateView(inflater, container, savedInstanceState);

    // Gives the preference list an opaque white background.
    view.setBackgroundColor(android.graphics.Color.WHITE);
    
    return view;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Mirrors the registration in onCreate so the listener stops firing once the fragment is gone.
    getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(preferenceListener);
    
    SharedPreferences sharedPref =
        PreferenceManager.getDefaultSharedPreferences(PageSession.getInstance().getContext());
    // Applies the auto_rotate setting again on leaving, with the same mapping as the listener.
    if (sharedPref.getBoolean("auto_rotate", true)) {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else {
      getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
  }

}
