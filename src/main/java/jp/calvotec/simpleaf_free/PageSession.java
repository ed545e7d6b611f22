/*
 * A process-wide singleton for the page being edited. It holds the stroke list, the ids of the
 * current and neighbouring pages, the view scale and offset, and the modified, enabled and
 * read-only flags. Pages are stored through a PageStore created lazily from the context given to
 * setContext, so setContext must come before any database or date work. loadPage reads the stored
 * page, orders all pages by datetime to find its neighbours and pushes the result to
 * MainController. switchPage, reloadPage and resetPage build on it, and page id 0 stands for a new
 * page that is not yet saved.
 */
package jp.calvotec.simpleaf_free;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Matrix;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import java.io.IOException;
import java.util.LinkedList;

public class PageSession {

	private static PageSession instance = null;
	private Context context;
	protected PageListener pageListener;
	private PageStore database;
	private boolean modified;
	private LinkedList<Stroke> layers;
	private long currentPageId;
	private long nextPageId;
	private long previousPageId;
	private float[] offset = new float[]{0.0f,0.0f};
	private float scale = 1.0f;
	private boolean enabled = true;
	private boolean readOnly = false;

	public static PageSession getInstance(){
		if(instance == null) {
		   instance = new PageSession();
		}
		return instance;
	}


	public void setScale(float scale){
		this.scale = scale;
	}

	/**
	 * Maps the corners (0,0) and (1,1) through translate(-pivot), scale and translate(d). The
	 * top-left corner is then moved so the scaled area still covers 0..1: a left edge past 0 snaps
	 * to 0, and a right edge short of 1 pulls the left edge back by the gap. With scale 2 and
	 * pivot 0.5, dx 0.5 gives edges -0.5 and 1.5, kept as -0.5. dx 1.2 gives a left edge of 0.2,
	 * snapped to 0. dx -0.2 gives -1.2 and 0.8, so the left edge becomes -1.0. Only the corrected
	 * top-left is stored in offset.
	 */
	public void clampTranslation(float pivotX, float pivotY, float dx, float dy){

		float[] pos1 = new float[]{0.0f,0.0f};
		float[] pos2 = new float[]{1.0f,1.0f};
		Matrix preMatrix = new Matrix();
		preMatrix.preTranslate(-pivotX,-pivotY);
		preMatrix.postScale(scale,scale);
		preMatrix.postTranslate(dx,dy);

		preMatrix.mapPoints(pos1);
		preMatrix.mapPoints(pos2);
		if(pos1[0] > 0){
			pos1[0] = 0.0f;
		}else if(pos2[0] < 1.0f){
			pos1[0] += 1.0f - pos2[0];
		}
		if(pos1[1] > 0){
			pos1[1] = 0.0f;
		}else if(pos2[1] < 1.0f){
			pos1[1] += 1.0f - pos2[1];
		}
		offset[0] = pos1[0];
		offset[1] = pos1[1];
	}
	public void setCurrentPageId(long pageId){
		this.currentPageId = pageId;
	}


	public void setContext(Context context){
		this.context = context;
	}

	public void setPageListener(PageListener pageListener){
		this.pageListener = pageListener;
	}

	public void setEnabled(boolean state){
		this.enabled = state;
	}

	public Context getContext(){
		return this.context;
	}


	public void setOffsetX(float offsetX){
		this.offset[0] = offsetX;
	}

	public void setReadOnly(boolean isReadOnly){
		this.readOnly = isReadOnly;
	}

	/**
	 * Returns false when the stored page fails to load, and that page is then shown as a new page.
	 * Example with stored ids 5, 8 and 9 in datetime order: loading 8 gives previous 5, next 9 and
	 * title 2 / 3, while loading 9 gives next 0 with the next button off. Loading 0 with the same
	 * pages gives previous 9, next off, title 4 / 4 and an empty subtitle.
	 */
	public boolean loadPage(long pageId){
		long datetime = 0;
		int currentIndex = 0;
		int[] pageIds;
		StringBuffer infoBuffer = new StringBuffer();
		boolean result = true;
		// Strokes still in memory win over the stored copy; switchPage and reloadPage clear them
		// first. A page that fails to load is deleted before the page list below is read.
		if(layers == null || layers.isEmpty()) {
			result = getDatabase().loadPage(pageId);
			if (!result){
				database.deletePage(pageId);
			}
			setModified(false);
		}

		SQLiteDatabase db = getDatabase().openDatabase();
		Cursor tmpCursor = db.rawQuery("select _id, datetime from pagedata order by datetime asc;", null);
		tmpCursor.moveToFirst();

		pageIds = new int[tmpCursor.getCount()];
		// Collects the ids in datetime order and notes the index and datetime of the requested
		// page. If the id is not in the list, the index stays 0.
		for (int x = 0; x < pageIds.length; x++){
			pageIds[x] = tmpCursor.getInt(tmpCursor.getColumnIndex("_id"));
			if (pageIds[x] == pageId){
				datetime = tmpCursor.getLong(tmpCursor.getColumnIndex("datetime"));
				currentIndex = x;
			}
			tmpCursor.moveToNext();
		}
		tmpCursor.close();
		db.close();

		if(layers != null){
			// Closed marks a stroke as selected in edit mode, and removeSelectedLayers deletes
			// those. Clearing the flag here drops any selection on load.
			for (Stroke layer : layers){
				if (layer.isClosed()){
					layer.setClosed(false);
				}
			}
		}

		MainController mainController = MainController.getInstance();
		mainController.setTransparentMode(false);
		mainController.setOverlayShown(false);
		mainController.getDrawSurface().setMode(DrawSurface.INITIAL);
		mainController.updateMenu();
		mainController.applyColorChips();
		mainController.setPrevEnabled(true);
		mainController.setNextEnabled(true);

		int paging = 0;
		int totalPaging = 0;
		if (pageId != 0 && result){
			// The ends of the list are detected by the index going out of range. The missing
			// neighbour then becomes 0 and its button is disabled.
			try{
				previousPageId = pageIds[currentIndex - 1];
			}catch (IndexOutOfBoundsException e){
				previousPageId = 0;
				mainController.setPrevEnabled(false);

			}

			try{
				nextPageId = pageIds[currentIndex + 1];
			}catch (IndexOutOfBoundsException e){
				nextPageId = 0;
				mainController.setNextEnabled(false);
			}

			// Pages from today show their time and older pages their date, both in the device's
			// format.
			if (DateUtils.isToday(datetime)){
				infoBuffer.append(DateFormat.getTimeFormat(context).format(datetime));
			}else{
				infoBuffer.append(DateFormat.getDateFormat(context).format(datetime));
			}

			paging = currentIndex + 1;
			totalPaging = pageIds.length;
			currentPageId = pageIds[currentIndex];
		}else{
			// With no stored pages the index is -1. Previous then becomes 0 with its button
			// disabled, and the title reads 1 / 1.
			try{
				previousPageId = pageIds[pageIds.length - 1];
			}catch (Exception e){
				previousPageId = 0;
				mainController.setPrevEnabled(false);
			}
			mainController.setNextEnabled(false);
			infoBuffer.append("");
			paging = pageIds.length + 1;
			totalPaging = pageIds.length + 1;
			currentPageId = 0;
		}

		mainController.getTitleView().setText(String.valueOf(paging) + " / " + String.valueOf(totalPaging));
		mainController.getSubtitleView().setText(String.valueOf(infoBuffer));

		if (mainController.getCanvas() != null){
			mainController.clearCanvas();
		}

		return result;
	}

	public void setOffsetY(float offsetY){
		this.offset[1] = offsetY;

	}

	/**
	 * Saves the strokes in memory under the current id and then clears them, so loadPage reads the
	 * target page from storage. A failed save is only logged and the switch continues. When layers
	 * is null nothing is saved.
	 */
	public void switchPage(long pageId){
		if(layers != null) {
			try {
				database.savePage(database.encodePaths(layers),
							  currentPageId);
			} catch(IOException e) {
				e.printStackTrace();
			}

			clearLayers();
		}

		loadPage(pageId);
		MainController mainController = MainController.getInstance();
		mainController.updateMenu();
		mainController.resetCanvas();
		mainController.redrawBackground();
		mainController.clearCanvas();
	}

	public void setModified(boolean status){
		this.modified = status;
	}

	public boolean isEnabled(){
		return this.enabled;
	}

	public boolean isReadOnly(){
		return readOnly;
	}
	public PageStore getDatabase(){
		if(database == null) {
			database = new PageStore(context);
		}
		return database;
	}
	/**
	 * Created on demand, so the list can be null between clearLayers and the next call. loadPage
	 * treats a null list and an empty one alike.
	 */
	public LinkedList<Stroke> getLayers() {
        if(layers == null) {
            layers = new LinkedList<Stroke>();
        }
        return layers;
	}

	public void toggleMode(){
		MainController mainController = MainController.getInstance();
		mainController.setOverlayShown(!mainController.isOverlayShown());
		mainController.updateMenu();
	}

	/**
	 * The id returned by savePage becomes current, so a new page gets its id here.
	 * STROKE_SELECTING is the transparent editing mode. Requires layers to be non-null and database
	 * to be created already.
	 */
	public void applyLayers(){
		try{
			setCurrentPageId(database.savePage(database.encodePaths(layers), currentPageId));
		} catch (IOException e){
			e.printStackTrace();
		}


		MainController mainController = MainController.getInstance();
		mainController.setTransparentMode(true);
		mainController.setOverlayShown(false);
		mainController.getDrawSurface().setMode(DrawSurface.STROKE_SELECTING);
		for(Stroke layer : layers) {
			layer.getPath().computeBounds(layer.getBounds(), true);
			layer.expandBounds(layer.getBounds(), 0.05f);
		}
		mainController.updateMenu();
		mainController.applyColorChips();
	}

	public float getScale(){
		return this.scale;
	}

	public void refreshToolbar() {
	    MainController mainController = MainController.getInstance();
		mainController.redrawBackground();
	}

	public float[] getOffset(){
		return this.offset;
	}
	public void resetPage(){
		switchPage(0);
	}

	/**
	 * Removes the newest stroke and marks the page modified. On an empty list it changes nothing
	 * and returns false. layers must already exist.
	 */
	public boolean undoLayer(){
		boolean result = true;

		if(!layers.isEmpty()) {
			layers.remove(layers.size()-1);
			setModified(true);
			MainController mainController = MainController.getInstance();
			mainController.updateMenu();
			mainController.clearCanvas();
		} else {
			result = false;
		}
		return result;
	}

	public void removeSelectedLayers(){
		// Walks backward so that removing index x does not shift the strokes that are still to be
		// checked.
		for(int x = layers.size() - 1; x >= 0 ; x--){
			if(layers.get(x).isClosed()) {
				layers.remove(x);
			}
		}

		MainController mainController = MainController.getInstance();
		mainController.updateMenu();
		mainController.clearCanvas();
	}

	public void finishEditing(){
		MainController mainController = MainController.getInstance();
		mainController.setTransparentMode(false);
		mainController.setOverlayShown(false);
		// Clears every selection before leaving edit mode and marks the page modified.
		for(Stroke layerStroke : layers) {
			layerStroke.setClosed(false);
		}
		setModified(true);
		mainController.updateMenu();
		mainController.applyColorChips();
		mainController.clearCanvas();
		mainController.getDrawSurface().setMode(DrawSurface.INITIAL);
	}

	public boolean hasStoragePermission() {
	    // Both read and write external storage must be granted; if either is missing the result is
	    // false.
	    int readPermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
	    int writePermission = android.support.v4.content.ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);

	    return (readPermission == PackageManager.PERMISSION_GRANTED &&
		    writePermission == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * The in-memory strokes are dropped first so that loadPage reads the stored copy. Any changes
	 * made since the last save are discarded.
	 */
	public void reloadPage(){
		clearLayers();

		loadPage(currentPageId);

		MainController mainController = MainController.getInstance();
		mainController.setTransparentMode(false);
		mainController.setOverlayShown(false);
		mainController.updateMenu();
		mainController.applyColorChips();
		mainController.clearCanvas();
		mainController.getDrawSurface().setMode(DrawSurface.INITIAL);
	}

	/**
	 * Each stroke is reset before the list is emptied and set to null, so the next getLayers
	 * starts a fresh list.
	 */
	public void clearLayers() {
		if (layers != null) {
			for (Stroke stroke : layers) {
				stroke.reset();
			}
			layers.clear();
			layers = null;
		}
	}

	public boolean isModified() {
		return this.modified;
	}
	public long getCurrentPageId() {
		return this.currentPageId;
	}
	public long getNextPageId(){
		return this.nextPageId;
	}

	public long getPreviousPageId(){
		return this.previousPageId;
	}

}
