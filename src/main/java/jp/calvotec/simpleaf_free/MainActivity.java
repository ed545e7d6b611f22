/*
 * Hosts the drawing screen. onCreate applies fullscreen and the auto_rotate setting, hands the
 * toolbar views, action bar and drawer to the MainController singleton, registers itself as
 * PageSession's listener and shows the main fragment. Drawer items open dialogs, start or stop the
 * overlay through OverlayController, or show settings. showFragment switches between fragment id 0
 * (main drawing), 1 (transparent, on the back stack) and 9 (settings), and Back unwinds these in a
 * fixed order. The clear-overlay item is enabled only while the overlay service runs; this is
 * checked on resume and on each drawer open.
 */
package jp.calvotec.simpleaf_free;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

public class MainActivity extends android.support.v7.app.AppCompatActivity implements
NavigationView.OnNavigationItemSelectedListener, PageListener, AppDialogFragment.DialogHost {

  private DrawerLayout drawerLayout;

  private NavigationView navigationView;

  private Fragment mainFragment;
  private android.support.v7.app.ActionBarDrawerToggle drawerToggle;

  private MainController editorState;

  /**
   * Last id passed to showFragment: 0 main, 1 transparent, 9 settings. It is saved with the
   * instance state and read by onWindowFocusChanged.
   */
  private int currentFragmentId;
  private PageSession pageSession;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    SharedPreferences preferences = PreferenceManager
        .getDefaultSharedPreferences(this);
    // auto_rotate defaults to true, which follows the sensor. When it is off, the system picks the
    // orientation.
    if (preferences.getBoolean("auto_rotate", true)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
    } else {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }
    setContentView(R.layout.activity_main);

    pageSession = PageSession.getInstance();
    // The session needs the application context before hasStoragePermission below, because that
    // check runs against the stored context.
    pageSession.setContext(getApplicationContext());

    // Check permissions for Marshmallow
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!pageSession.hasStoragePermission()) {
        showPermissionDialog();
      }
    }

    editorState = MainController.getInstance();

    Toolbar toolbar = (Toolbar) findViewById(R.id.main_tool_bar);
    setSupportActionBar(toolbar);

    android.support.v7.app.ActionBar ab = getSupportActionBar();
    // Title, subtitle and action bar are registered only when the support action bar exists.
    // PageSession.loadPage later writes the page position and date into these two TextViews.
    if (ab != null) {
      ab.setDisplayHomeAsUpEnabled(true);
      ab.setHomeButtonEnabled(true);
      ab.setDisplayShowTitleEnabled(false);
      editorState.setActionBar(ab);

      TextView titleView = (TextView) toolbar.findViewById(R.id.page_info);
      editorState.setTitleView(titleView);

      TextView subtitleView = (TextView) toolbar.findViewById(R.id.page_date);
      editorState.setSubtitleView(subtitleView);
    }

    drawerLayout = (DrawerLayout) findViewById(R.id.main_drawer_layout);
    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

    navigationView = (NavigationView) findViewById(R.id.main_drawer_view);
    // The first matching state set wins. Disabled items get disabled_text, enabled ones get
    // primary_text, and the empty set is the fallback. This is how the clear-overlay item appears
    // grayed out while no overlay runs.
    int[][] states = new int[][] {
        new int[] { -android.R.attr.state_enabled }, // disabled
        new int[] { android.R.attr.state_enabled }, // enabled
        new int[] {}
    };

    int[] colors = new int[] { android.support.v4.content.ContextCompat.getColor(MainActivity.this,
        R.color.disabled_text), android.support.v4.content.ContextCompat.getColor(MainActivity.this,
        R.color.primary_text), android.support.v4.content.ContextCompat.getColor(MainActivity.this,
        R.color.disabled_text) };
    ColorStateList navigationViewColorStateList = new ColorStateList(
        states, colors);
    navigationView.setItemTextColor(navigationViewColorStateList);

    navigationView.setNavigationItemSelectedListener(this);

    drawerToggle = new android.support.v7.app.ActionBarDrawerToggle(this, drawerLayout, toolbar,
        R.string.app_name, R.string.app_name) {

      @Override
      public void onDrawerOpened(View drawerView) {
        Menu menu = navigationView.getMenu();
        // Rechecked on every open, because the overlay may have been stopped from its notification
        // while this activity stayed up. refreshNavigationItems then redraws the list so the new
        // enabled state shows.
        OverlayController controller = new OverlayController(
            getApplicationContext());
        menu.findItem(R.id.drawer_item_clear_overlay).setEnabled(
            controller.isServiceRunning(getApplicationContext()));

        refreshNavigationItems();
        syncState();
      }

      @Override
      public void onDrawerStateChanged(int newState) {
        Fragment frag = getFragmentManager().findFragmentByTag("TAG_MAIN");
        if (frag != null && frag.isVisible() && newState == 2) {
        }
      }
    };
    drawerToggle.setDrawerIndicatorEnabled(true);
    drawerLayout.setDrawerListener(drawerToggle);
    // The toggle does not open a drawer that is locked closed, so the navigation button opens it.
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        drawerLayout.openDrawer(Gravity.START);
      }
    });
    editorState.setNavigationView(navigationView);

    pageSession.setPageListener(this);

    // After a recreation the fragment manager may still hold the fragment under TAG_MAIN. It is
    // then reused rather than creating a second DrawFragment.
    mainFragment = getFragmentManager().findFragmentByTag("TAG_MAIN");
    if (mainFragment == null) {
      mainFragment = DrawFragment.newInstance("TAG_MAIN");
    }
    showFragment(0);

    try {
      // A failure to post this notification is swallowed so that the activity still finishes
      // starting.
      NotificationHelper.show(getApplicationContext());
    } catch (Exception e) {

    }

    // Read-only is set only when launch_transparent is on and the launching intent carries
    // intent_extra_str as true. Every other path clears the flag, so an old value in the singleton
    // never carries over.
    if (preferences.getBoolean("launch_transparent", false)) {
      Intent intent = getIntent();
      if (intent.getBooleanExtra(
          getResources().getString(R.string.intent_extra_str), false)) {
        pageSession.setReadOnly(true);
      } else {

        pageSession.setReadOnly(false);
      }
    } else {

      pageSession.setReadOnly(false);
    }

  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    drawerToggle.syncState();
  }

  @Override
  public void onNewIntent(Intent intent) {
  }

  @Override
  public void onPause() {
    super.onPause();
    // The session stays enabled through an ordinary pause and is disabled only when the activity
    // is finishing.
    pageSession.setEnabled(!isFinishing());
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
    int currentFragment = savedState.getInt("CURRENT_FRAGMENT", 0);
    long currentId = savedState.getLong("CURRENT_ID", 0);

    // Puts the saved page id back into the session singleton; it is 0 when nothing was saved.
    pageSession.setCurrentPageId(currentId);
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt("CURRENT_FRAGMENT", currentFragmentId);
    outState.putLong("CURRENT_ID", pageSession.getCurrentPageId());

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    drawerToggle.onConfigurationChanged(newConfig);
  }

  @Override
  public void onBackPressed() {
    MainController mainController = MainController.getInstance();
    // Back first closes an open drawer. In transparent mode it then reloads the page, which drops
    // the in-memory strokes and leaves that mode. Next it pops a transparent or settings fragment,
    // and only after all that does it leave the activity.
    if (drawerLayout.isDrawerOpen(Gravity.START)) {
      drawerLayout.closeDrawer(Gravity.START);
    } else if (mainController.isTransparentMode()) {
      pageSession.reloadPage();
    } else if (getFragmentManager().getBackStackEntryCount() > 0) {
      getFragmentManager().popBackStack();
      // Low profile is applied again once the popped fragment is gone.
      hideSystemUi();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    Menu menu = navigationView.getMenu();
    OverlayController controller = new OverlayController(
        getApplicationContext());
    menu.findItem(R.id.drawer_item_clear_overlay).setEnabled(
        controller.isServiceRunning(getApplicationContext()));
    refreshNavigationItems();
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Skipped while the transparent fragment (id 1) is shown. Otherwise, each time focus returns,
    // the system bars are dimmed and MainController clears the canvas.
    if (currentFragmentId != 1) {
      if (hasFocus) {
        hideSystemUi();

        MainController.getInstance().clearCanvas();
      }
    }
  }

  /**
   * The id is recorded first, even an unknown one for which nothing is committed. Ids 1 and 9 lock
   * the requested orientation to the current portrait or landscape, so the screen does not rotate
   * while those fragments show. Any other configuration orientation leaves the request unchanged.
   */
  public void showFragment(int newFragment) {
    currentFragmentId = newFragment;
    FragmentManager fragmentManager = getFragmentManager();
    FragmentTransaction fragmentTransaction = fragmentManager
        .beginTransaction();
    Configuration config = getResources().getConfiguration();
    switch (newFragment) {
      case 1:
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        fragmentTransaction.replace(R.id.container,
            TransparentFragment.newInstance("transparent"),
            "TAG_TRANSPARENT");
        // On the back stack so that Back pops the transparent view and returns to the main
        // fragment. The action bar stays hidden meanwhile.
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        editorState.getActionBar().hide();
        break;
      case 0:
        // Not added to the back stack, so Back from the main fragment leaves the activity.
        fragmentTransaction.replace(R.id.container, mainFragment, "TAG_MAIN");
        fragmentTransaction.commit();
        break;

      case 9:
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Settings go into R.id.screen, a different container from the drawing fragments, and are
        // pushed on the back stack.
        fragmentTransaction.replace(R.id.screen,
            SettingsFragment.newInstance(R.xml.preferences),
            "TAG_SETTING");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        break;

      default:
        break;
    }
  }

  /**
   * Walks the NavigationView's direct children to find its ListView and unwraps the
   * HeaderViewListAdapter to reach the item adapter. Notifying that adapter makes menu changes
   * such as setEnabled appear on screen.
   */
  protected void refreshNavigationItems() {
    View childView;
    BaseAdapter adapter;
    ListView listView;
    int count = navigationView.getChildCount();
    for (int x = 0; x < count; x++) {
      childView = navigationView.getChildAt(x);
      if (childView != null && childView instanceof ListView) {
        listView = (ListView) childView;
        adapter = (BaseAdapter) ((HeaderViewListAdapter) listView
            .getAdapter()).getWrappedAdapter();
        adapter.notifyDataSetChanged();
      }
    }
  }

  protected void showPermissionDialog() {
    showDialog(R.string.dialog_permission, this);
  }

  public void hideSystemUi() {

    // Low profile only dims the status and navigation bars; they stay visible and usable.
    getWindow().getDecorView().setSystemUiVisibility(

        View.SYSTEM_UI_FLAG_LOW_PROFILE);

  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    Context context;
    switch (item.getItemId()) {
      case R.id.drawer_item_share:

        showDialog(R.string.dialog_share, getApplicationContext());

        break;
      case R.id.drawer_item_overlay:

        // Before API 23 the draw-over-apps permission is granted at install, so the overlay starts
        // directly. From API 23 on, a dialog is shown instead unless the user has granted it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
          startOverlay();
        } else {
          if (Settings.canDrawOverlays(this)) {
            startOverlay();
          } else {
            showDialog(R.string.dialog_overlay, getApplicationContext());
          }
        }
        break;

      case R.id.drawer_item_clear_overlay:

        OverlayController controller = new OverlayController(
            getApplicationContext());
        context = getApplicationContext();
        controller.stopService(context);

        break;

      case R.id.drawer_item_preference:

        showFragment(9);
        pageSession.setEnabled(true);
        break;

      case R.id.drawer_item_about:

        showDialog(R.string.dialog_about, getApplicationContext());

        break;

      default:
        break;
    }

    // The drawer closes after any item. Returning false keeps the tapped item from being marked as
    // selected.
    drawerLayout.closeDrawers();

    return false;
  }

  public boolean startOverlay() {
    Context context = getApplicationContext();
    OverlayController controller = new OverlayController(context);
    // Overlays are saved before the service restart. This method always returns true.
    controller.saveOverlays();
    controller.restartService(context);

    return true;
  }

  @Override
  public void showDialog(int dialog, Context context) {
    AppDialogFragment dialogFragment = AppDialogFragment.newInstance(
        dialog, context);
    dialogFragment.show(getFragmentManager(), "dialog");
  }

}
