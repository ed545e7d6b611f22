/*
 * Acts as the single hub that the activity's views and tool buttons register with through setters,
 * most of which return this so they can be chained. It keeps UI state flags for overlay,
 * transparent mode, sub colour, action bar height and the transparent tool's top. It turns these
 * and PageSession's layers into enabled states for menu items and buttons. It also forwards
 * background and canvas requests to BackgroundView and DrawSurface. Each forwarding method needs
 * its target set first; otherwise the field is null.
 */
package jp.calvotec.simpleaf_free;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

public class MainController {
  // シングルトンパターン
  private static MainController instance = null;

  // Main Activity の UI コンポーネント
  private android.support.v7.app.ActionBar actionBar;
  private NavigationView navigationView;
  private TextView titleView;
  private TextView subtitleView;
  private AdView adView;
  private ToolsView toolsView;
  private ToolButton undoButton;
  private ToolButton prevButton;
  private ToolButton nextButton;
  private ToolButton newButton;
  private ToolButton magicWandButton;
  private ToolButton multitouchButton;
  private ToolButton eraseButton;
  private ToolButton cancelButton;
  private ToolButton finishButton;
  private ToolButton deleteButton;
  private BackgroundView backgroundView;
  private DrawSurface drawSurface;
  private ColorChip colorChips;
  private TransparentTool transparentTool;

  private boolean overlayShown;     // オーバーレイ表示の状態
  private boolean transparentMode;  // 透明チャレンジの状態
  private boolean subColorSet;      // サブの色がセットされているか
  private int actionBarHeight;
  /**
   * -1 until setTransparentToolTop stores a value; BackgroundView uses it as the mask's y
   * position.
   */
  private int transparentToolTop = -1;

  private MainController(){}

  public static MainController getInstance() {
    // Created on first use and then shared through the static field.
    if (instance == null) instance = new MainController();
    return instance;
  }

  public MainController setDrawSurface(DrawSurface c) {
    drawSurface = c;
    return this;
  }

  public MainController setColorChips(ColorChip c) {
    colorChips = c;
    return this;
  }

  /**
   * Mode 3 only records the action bar's current height for later use, such as the y offset in
   * TransparentCanvasView. Mode 2 (MODE_CLEAR_BG) sets a translucent blue bar, and any other value
   * sets solid blue.
   */
  public void updateColor(int mode) {
    PageSession pageSession = PageSession.getInstance();
    if (mode == 3) {
      actionBarHeight = actionBar.getHeight();
    } else if (mode == 2) {
      Drawable drawable =
          pageSession.getContext().getResources().getDrawable(R.color.translucent_blue);
      actionBar.setBackgroundDrawable(drawable);
    } else {
      Drawable drawable =
          pageSession.getContext().getResources().getDrawable(R.color.blue);
      actionBar.setBackgroundDrawable(drawable);
    }
  }

  public int getActionBarHeight() {
    return actionBarHeight;
  }

  /**
   * The top of the transparent tool's row is stored only when b is true; otherwise the call
   * does nothing.
   */
  public void setTransparentToolTop(int top, boolean b) {
    if (b) {
      transparentToolTop = top;
    }
  }

  public int getTransparentToolTop() {
    return transparentToolTop;
  }

  // navigationView を更新
  public void updateMenu() {
    PageSession pageSession = PageSession.getInstance();
    // Order matters: the tools view's edit mode is updated first, and the transparent-mode branch
    // returns early, so undo and the magic wand keep their last state there.
    Menu menu = navigationView.getMenu();

    // ツールバーも更新
    toolsView.setEditMode(transparentMode);

    // 透明チャレンジのときのメニュー
    if (transparentMode == true) {
      // 共有とオーバーレイ表示はオフ
      menu.findItem(R.id.drawer_item_share).setEnabled(false);
      // The layer list is refreshed by finding ListView children of the navigation view; its
      // adapter must be a HeaderViewListAdapter wrapping a BaseAdapter, or the casts throw.
      menu.findItem(R.id.drawer_item_overlay).setEnabled(false);

      // レイヤー一覧の更新
      int size = navigationView.getChildCount();
      for (int i = 0;i < size;++i) {
        View child = navigationView.getChildAt(i);
        if (child == null) continue;
        if (child instanceof ListView) {
          ListView list = (ListView) child;
          HeaderViewListAdapter header =
              (HeaderViewListAdapter) list.getAdapter();
          BaseAdapter adapter = (BaseAdapter) header.getWrappedAdapter();
          adapter.notifyDataSetChanged();
        }
      }

      // 閉じたレイヤーがあるなら
      boolean b = false;
      for (Stroke layer : pageSession.getLayers()) {
        if (layer.isClosed()) {
          b = true;
          break;
        }
      }
      // Erase and multitouch are enabled only when at least one layer is closed; with no layers at
      // all they are disabled.
      if (b) {
        // 消去・マルチタッチツールを有効化
        eraseButton.setEnabled(true);
        multitouchButton.setEnabled(true);
      } else {
        // 無効化
        eraseButton.setEnabled(false);
        multitouchButton.setEnabled(false);
      }

      return;
    }

    // Share, overlay, undo and the magic wand all require at least one layer.
    if (!pageSession.getLayers().isEmpty()) {
      // メニューと削除ボタン
      undoButton.setEnabled(true);
      magicWandButton.setEnabled(true);
      menu.findItem(R.id.drawer_item_share).setEnabled(true);
      menu.findItem(R.id.drawer_item_overlay).setEnabled(true);

      // レイヤー一覧の更新
      int size = navigationView.getChildCount();
      for (int i = 0;i < size;++i) {
        View child = navigationView.getChildAt(i);
        if (child == null) continue;
        if (child instanceof ListView) {
          ListView list = (ListView) child;
          HeaderViewListAdapter header =
              (HeaderViewListAdapter) list.getAdapter();
          BaseAdapter adapter = (BaseAdapter) header.getWrappedAdapter();
          adapter.notifyDataSetChanged();
        }
      }
    } else {
      // メニューと削除ボタン
      undoButton.setEnabled(false);
      magicWandButton.setEnabled(false);
      menu.findItem(R.id.drawer_item_share).setEnabled(false);
      menu.findItem(R.id.drawer_item_overlay).setEnabled(false);

      // レイヤー一覧の更新
      int size = navigationView.getChildCount();
      for (int i = 0;i < size;++i) {
        View child = navigationView.getChildAt(i);
        if (child == null) continue;
        if (child instanceof ListView) {
          ListView list = (ListView) child;
          HeaderViewListAdapter header =
              (HeaderViewListAdapter) list.getAdapter();
          BaseAdapter adapter = (BaseAdapter) header.getWrappedAdapter();
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  public void redrawBackground() {
    backgroundView.drawBackground();
  }

  // 透明チャレンジを開始できるか
  public boolean isTransparentEnabled(Context c) {
    // 永続化された透明チャレンジの許可設定
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
    // True only when the preference is on (off by default) and a challenge is not already running.
    return pref.getBoolean("enable_transparent",false) && !transparentMode;
  }

  public void toggleGridMode() {
    // Any mode other than MODE_CLEAR_BG switches to the clear background; from clear it returns to
    // grid or white depending on the preference. For example, grid goes to clear, then back to
    // grid.
    int mode = BackgroundView.MODE_CLEAR_BG;
    // 今透明背景の場合は
    if (backgroundView.getMode() == BackgroundView.MODE_CLEAR_BG) {
      // 永続化されたグリッド背景が許可されているか
      SharedPreferences pref = PreferenceManager
          .getDefaultSharedPreferences(PageSession.getInstance().getContext());
      if (pref.getBoolean("grid_background", true)) {
        // grid を許可するならグリッド背景
        mode = BackgroundView.MODE_GF_MONOTONE;
      } else {
        // grid が許可されてないなら白背景
        mode = BackgroundView.MODE_SOLID_MONOTONE;
      }
    }
    // The background is redrawn before the action bar colour is changed to match.
    backgroundView.setMode(mode);
    updateColor(mode);
  }

  // 背景のグリッドを再描画
  public void drawCursor() {
    PageSession pageSession = PageSession.getInstance();
    // Scale is computed as in BackgroundView's grid case, so both redraw paths place the lines the
    // same way.
    float scale = DisplayUtil.getDensity(pageSession.getContext()) *
        pageSession.getScale();
    float left = pageSession.getOffset()[0];
    float top = pageSession.getOffset()[1];

    backgroundView.drawCursor(left, top, scale);
  }

  public DrawSurface getDrawSurface() {
    return drawSurface;
  }

  public void clearCanvas() {
    drawSurface.redraw(DrawSurface.INITIAL);
  }

  public Canvas getCanvas() {
    return drawSurface.getCanvas();
  }

  public void resetCanvas() {
    drawSurface.resetZoom();
    drawSurface.updateDrawMatrix();
  }

  public void setSubColorSet(boolean b) {
    subColorSet = b;
  }

  public boolean isTransparentMode() {
    return transparentMode;
  }

  public void setTransparentMode(boolean b) {
    transparentMode = b;
  }

  public boolean isOverlayShown() {
    return overlayShown;
  }

  public void setOverlayShown(boolean b) {
    overlayShown = b;
  }

  public boolean isSubColorSet() {
    return subColorSet;
  }

  // 広告の表示・非表示
  public void setAdVisible(boolean b) {
    // INVISIBLE hides the ad but keeps its layout space, so other views do not shift.
    if (b == true) {
      adView.setVisibility(View.VISIBLE);
    } else {
      adView.setVisibility(View.INVISIBLE);
    }
  }

  public void applyColorChips() {
    // Priority is transparent mode, then the sub colour, then black; the chosen value drives which
    // chip updateChips marks.
    if (transparentMode == true) {
      colorChips.updateChips(Color.WHITE);
    } else if (subColorSet == true) {
      colorChips.updateChips(Colors.accentColor );
    } else {
      colorChips.updateChips(Color.BLACK);
    }
  }

  public int getCanvasWidth() {
    return drawSurface.getCanvasWidth();
  }

  public int getCanvasHeight() {
    return drawSurface.getCanvasHeight();
  }

  public Matrix getMatrix() {
    return drawSurface.getMatrix();
  }

  public MainController setBackgroundView(BackgroundView b) {
    backgroundView = b;
    return this;
  }

  public BackgroundView getBackgroundView() {
    return backgroundView;
  }

  public MainController setNewButton(ToolButton b) {
    newButton = b;
    return this;
  }

  public MainController setUndoButton(ToolButton b) {
    undoButton = b;
    return this;
  }

  public MainController setPrevButton(ToolButton b) {
    prevButton = b;
    return this;
  }

  public void setPrevEnabled(boolean b) {
    prevButton.setEnabled(b);
  }

  public MainController setNextButton(ToolButton b) {
    nextButton = b;
    return this;
  }

  public MainController setMagicWandButton(ToolButton b) {
    magicWandButton = b;
    return this;
  }

  public MainController setMultitouchButton(ToolButton b) {
    multitouchButton = b;
    return this;
  }

  public MainController setEraseButton(ToolButton b) {
    eraseButton = b;
    return this;
  }

  public MainController setCancelButton(ToolButton b) {
    cancelButton = b;
    return this;
  }

  public MainController setFinishButton(ToolButton b) {
    finishButton = b;
    return this;
  }

  public MainController setDeleteButton(ToolButton b) {
    deleteButton = b;
    return this;
  }

  public boolean isCanvasReady() {
    // Reports the result of saveTransparentPng, so each check also runs that save.
    return drawSurface.saveTransparentPng();
  }

  public void setNavigationView(NavigationView v) {
    navigationView = v;
  }

  public void setAdView(AdView v) {
    adView = v;
  }

  public MainController setToolsView(ToolsView t) {
    toolsView = t;
    return this;
  }

  public void setTransparentTool(TransparentTool t) {
    transparentTool = t;
  }

  public void setNextEnabled(boolean b) {
    nextButton.setEnabled(b);
  }

  public MainController setSubtitleView(TextView v) {
    subtitleView = v;
    return this;
  }

  public MainController setTitleView(TextView v) {
    titleView = v;
    return this;
  }

  public android.support.v7.app.ActionBar getActionBar() {
    return  actionBar;
  }

  public TextView getTitleView() {
    return  titleView;
  }

  public TextView getSubtitleView() {
    return  subtitleView;
  }

  public MainController setActionBar(android.support.v7.app.ActionBar a) {
    actionBar = a;
    return this;
  }
}
