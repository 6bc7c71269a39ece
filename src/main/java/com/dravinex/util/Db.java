/*
 * Copies the database bundled as the raw resource weather into the app's database directory the
 * first time a database of the given name is needed, so SQLiteOpenHelper opens a ready-made file
 * instead of building one. PresetDbHelper runs the copy from its constructor; its create and
 * upgrade callbacks only log an error.
 */
package com.dravinex.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.dravinex.util.log.Log;
import com.dravinex.weather.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 预置数据库：首次使用时把 raw 资源里的数据库文件拷贝到应用的数据库目录。
 */
public class Db {
    /**
     * The standard _id row id column name from BaseColumns.
     */
    public static final String KEY = BaseColumns._ID;
    private static final String TAG = "DB";

    public static class PresetDbHelper extends SQLiteOpenHelper{

        public PresetDbHelper(Context context, String name) {
            // SQLiteOpenHelper opens the database lazily, so the extraction right after super
            // still happens before the first open.
            super(context, name, null, 1);
            extractDatabase(context, name);
        }

        /**
         * 这里不处理因此不创建数据库
         * 
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.e(TAG, "This should never been called.");
        }

        /**
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
         *      int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.e(TAG, "This should never been called.");
        }
    }

    /**
     * Returns true when the file already exists or the copy finished. Any existing file counts,
     * whatever its content. Returns false when the directory cannot be made or the copy fails.
     */
    public static boolean extractDatabase(Context context, String name) {
        File db = context.getDatabasePath(name);
        if(!db.exists()){
            File directory = db.getParentFile();
            // mkdirs returns false when the directory already exists, so success is judged by
            // exists() below rather than by its result.
            directory.mkdirs();
            if(directory.exists()){

                try {
                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(db));

                    InputStream in = context.getResources().openRawResource(R.raw.weather);
                    int length;
                    // The copy streams in 8 KB chunks, so the whole database is never held in
                    // memory.
                    byte[] buf = new byte[8192];
                    while (-1 != (length = in.read(buf))) {
                        bos.write(buf, 0, length);
                    }
                    in.close();
                    bos.close();
                    return true;
                } catch (FileNotFoundException ex) {
                    Log.e(TAG, "Can not access db file.", ex);
                } catch (IOException ex) {
                    Log.e(TAG, "Access db error.", ex);
                    db.delete(); // a partial copy would pass for the database next time
                }
            }else{
                Log.e(TAG, "Can not make db directory.");
            }
        }else{
            return true;
        }
        return false;
    }

}
