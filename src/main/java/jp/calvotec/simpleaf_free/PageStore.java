/*
 * Keeps drawn pages in an SQLite file on external storage, one row per page in the pagedata table,
 * with each page's strokes stored as a blob of floats. encodePaths flattens strokes into a float
 * list, and savePage turns that list into bytes and inserts or updates the row. loadPage reads the
 * bytes back and appends rebuilt strokes to the PageSession layers. Page id 0 stands for a page
 * with no row yet: savePage inserts for it and loadPage returns without reading. Each database
 * method gets a connection through openDatabase and closes it when done.
 */
package jp.calvotec.simpleaf_free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

public class PageStore {

    /**
     * All paths hang off the external storage root, so the database files and the images folder
     * sit inside one "simpleaf" directory there; the share dialog also writes exported images
     * straight into it.
     */
    static final String storageDir = Environment.getExternalStorageDirectory() + File.separator + "simpleaf" + File.separator;
    static final String legacyDatabasePath = storageDir + "simpleaf.db";
    static final String databasePath = storageDir + "simpleaf2.db";
    static final String imagesDir = storageDir + "images" + File.separator;

    /**
     * Replaced by a new helper on every openDatabase call.
     */
    private PageStore.DatabaseHelper dbHelper;
    private Context context;

    /**
     * データベース初期化
     *
     * @param context コンテキスト
     */
    public PageStore(Context context) {

        // デフォルトで使うコンテキスト
        this.context = context;

        // データベースを初期化する
        File databaseFile = new File(databasePath);
        // When the current database file does not exist yet but the legacy one does, the legacy
        // file is copied so its pages stay readable; with neither present, the helper creates a
        // fresh schema on first open.
        if (!databaseFile.exists()) {
            File legacyDataBase = new File(legacyDatabasePath);
            if (legacyDataBase.exists()) {
                try {
                    copyFile(legacyDataBase, databaseFile);
                } catch (IOException e) {
                    // A failed copy may leave a partial file; deleting it lets the helper create
                    // an empty database instead of opening a broken one.
                    databaseFile.delete();
                }
            }
        }
    }

    /**
     * 描画ページをデータベースに書き出す
     *
     * @param arrayList ベクターイメージをセーブするための引数
     * @param pageNo    セーブ先ページ
     */
    public long savePage(LinkedList<Float> arrayList, long pageNo) throws IOException {
        // When the session is not modified, nothing is written and the given id is returned
        // unchanged.
        if (PageSession.getInstance().isModified()) {
            long returnPageNo;
            // ベクターデータをバイナリに変換
            if (arrayList.isEmpty()) {
                // An empty stroke list removes the page row and still returns the old id.
                deletePage(pageNo);
                returnPageNo = pageNo;
            } else {
                ByteArrayOutputStream boas = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(boas);
                ContentValues contentValues = new ContentValues();

                for (Float f : arrayList) {
                    // Each float becomes 4 big-endian bytes, so a list of 5 floats yields a
                    // 20-byte blob.
                    dos.writeFloat(f);
                }
                dos.close();

                byte[] array = boas.toByteArray();

                SQLiteDatabase database = openDatabase();

                // データがあるとき
                if (pageNo != 0) {
                    returnPageNo = pageNo;
                    // The uuid is a name-based UUID of the blob bytes, so two pages with identical
                    // stroke data get the same uuid.
                    contentValues.put("uuid", UUID.nameUUIDFromBytes(array).toString());
                    contentValues.put("path", array);
                    database.update("pagedata", contentValues, "_id = " + pageNo, null);
                    // データがない場合は新規に作成する
                } else {
                    contentValues.put("version", 1);
                    contentValues.put("lock", 0);
                    contentValues.put("uuid", UUID.nameUUIDFromBytes(array).toString());
                    contentValues.put("datetime", System.currentTimeMillis());
                    contentValues.put("tag", "");
                    contentValues.put("path", array);
                    // New rows start at version 1, unlocked, stamped with the current time in
                    // milliseconds and an empty tag; the returned value is the new row id, or -1
                    // if the insert fails.
                    returnPageNo = database.insert("pagedata", null, contentValues);
                }
                database.close();
            }
            return returnPageNo;
        } else {
            return pageNo;
        }
    }

    /**
     * データベースを開き、SQLiteDatabaseのオブジェクトを返す
     *
     * @return SQLiteDatabase
     */
    public SQLiteDatabase openDatabase() {
        SQLiteDatabase db;
        try {
            // A new helper is built on each call; on an SQLException on Android 6.0 or later the
            // storage-permission dialog is requested and getWritableDatabase is tried once more,
            // and a second failure reaches the caller.
            dbHelper = new DatabaseHelper(context, true);
            db = dbHelper.getWritableDatabase();
        } catch (SQLException e) {
            // Permission error, raise alert
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ((AppDialogFragment.DialogHost) this).showDialog(R.string.dialog_permission, context);
            db = dbHelper.getWritableDatabase();
        }

        return db;
    }


    /**
     * パスデータを数値列にエンコードする
     *
     * @param arrays 保存したい線の内容
     */
    public LinkedList<Float> encodePaths(LinkedList<Stroke> arrays) {
        LinkedList<Float> arrayList = new LinkedList<>();

        // 各配列にループする
        for (Stroke line : arrays) {
            int color = line.getColor();
            // Each stroke starts with a marker float, -1 for black and -3 for any other color,
            // followed by its points as x,y pairs, e.g. a black stroke through (10,20) and (30,40)
            // becomes -1, 10, 20, 30, 40. The exact non-black color is not stored, so it comes
            // back as the accent color.
            arrayList.add(color == Color.BLACK ? -1f : -3f);

            for (PointF pointf : line.getPoints()) {
                arrayList.add(pointf.x);
                arrayList.add(pointf.y);
            }
        }
        return arrayList;
    }


    /**
     * ファイルのコピー
     *
     * @param src  access to file that will be copied
     * @param dest destination for file to be copied
     * @throws IOException if unable to find src or write to dest
     */
    public void copyFile(File src, File dest) throws IOException {
        InputStream is = new FileInputStream(src);
        OutputStream os = new FileOutputStream(dest);
        byte[] buff = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the loop; the file is copied in chunks of at
        // most 1024 bytes.
        while ((len = is.read(buff)) > 0) {
            os.write(buff, 0, len);
        }
        is.close();
        os.close();
    }


    /**
     * ページの読み込み
     *
     * @param pageNo ページID
     * @return 読み込みが完了すれば true, - true when loaded successfully
     */
    public boolean loadPage(long pageNo) {
        // データベースから読み込まれたデータ
        byte[] dbData;

        final PageSession session = PageSession.getInstance();
        // Id 0 means no stored page, so nothing is added and the load counts as successful.
        if (pageNo == 0) {
            // クリアしておしまい
            return true;
        } else {
            try {
                // データベースを開く
                SQLiteDatabase db = openDatabase();
                Cursor cursor = db.rawQuery("select path from pagedata where _id = ?;",
                        new String[]{String.valueOf(pageNo)});
                // If no row has this id, getBlob throws CursorIndexOutOfBoundsException, a
                // subclass of IndexOutOfBoundsException, and the method returns false.
                cursor.moveToFirst();
                dbData = cursor.getBlob(cursor.getColumnIndex("path"));
                cursor.close();
                db.close();
            } catch (IndexOutOfBoundsException e) {
                return false;
            }

            // ベクターデータの再構成
            LinkedList<PointF> line = null;
            int color = Color.BLACK;
            LinkedList<Float> arrayList = new LinkedList<>();
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(dbData));

            try {
                // The whole blob is read into floats first; a length that is not a multiple of 4
                // makes readFloat hit the end, and the load returns false.
                while (dis.available() > 0) {
                    arrayList.add(dis.readFloat());
                }
            } catch (IOException e) {
                return false;
            }

            Iterator<Float> iterator = arrayList.iterator();
            while (iterator.hasNext()) {
                Float next = iterator.next();
                // Markers close the stroke in progress and open a new one: -1 makes it black, -3
                // makes it the accent color, and -2 takes the next two floats as a point shifted
                // by 0.001 on both axes. Any other value is an x coordinate whose y is the next
                // float. For example, -1, 10, 20, -3, 5, 6 gives a black stroke at (10,20) and an
                // accent stroke at (5,6).
                if (next == -1) {
                    // 区切り線を示す
                    if (line != null) {
                        session.getLayers().add(new Stroke(color, line));
                    }
                    line = new LinkedList<>();
                    color = Color.BLACK;
                } else if (next == -3) {
                    // 区切り線を色分けして示す
                    if (line != null) {
                        session.getLayers().add(new Stroke(color, line));
                    }
                    line = new LinkedList<>();
                    color = Colors.accentColor;
                } else if (next == -2) {
                    // 補正付きの座標を示す
                    assert line != null;
                    // 微小な移動を施す
                    line.add(new PointF(iterator.next() + 0.001f, iterator.next() + 0.001f));
                } else {
                    // 通常の座標を示す
                    assert line != null;
                    line.add(new PointF(next, iterator.next()));
                }
            }
            // The last stroke has no marker after it, so it is added once the loop ends; strokes
            // are appended to the session's layers without clearing what is already there.
            session.getLayers().add(new Stroke(color, line));

            return true;
        }
    }

    /**
     * ページの削除
     *
     * @param pageNo ページID
     */
    public void deletePage(long pageNo) {
        // データベースを開く
        SQLiteDatabase db = openDatabase();
        try {
            // Any exception from the delete is swallowed, so a missing id and a failed delete both
            // end silently; the connection is closed either way.
            db.delete("pagedata", "_id = " + pageNo, null);
        } catch (Exception ignored) {
        }
        db.close();
    }

    /**
     * Opens the database at the fixed absolute databasePath with schema version 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, boolean extendedPermission) {
            super(context, databasePath, null, 1);
        }

        /**
         * Runs only when the file has no schema yet and creates the single pagedata table; its
         * path column holds the float blob written by savePage.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // データベース作成
            db.execSQL("create table pagedata(" +
                    "   _id integer primary key autoincrement," +
                    "   lock integer," +
                    "   version integer," +
                    "   uuid text," +
                    "   datetime integer," +
                    "   tag text," +
                    "   path BLOB" +
                    ");");
        }

        /**
         * The version stays at 1, so there is nothing to migrate.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // データベースにアップグレードは無い
        }
    }
}
