/*
 * Holds one xUtils DbUtils for the database "kaoshibang.db" at version 1, with tables for
 * DocumentRecord and ImageCache. getDbUtils creates it on first use through init.
 */
package com.teltetec.babaoti.helper;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.teltetec.babaoti.activities.MyApplication;
import com.teltetec.babaoti.entities.DocumentRecord;
import com.teltetec.babaoti.entities.ImageCache;

public class DBHelper {
    private static DbUtils db;
    /**
     * Empty, so changing the version number alters no tables.
     */
    private static DbUtils.DbUpgradeListener mListener = new DbUtils.DbUpgradeListener() {
        @Override
        public void onUpgrade(DbUtils dbUtils, int oldVersion, int newVersion) {
        }
    } ;

    public static void init() {
        db = DbUtils.create(MyApplication.getInstance(), "kaoshibang.db", 1, mListener);

        // Table creation errors are only printed; db is already assigned, so callers still receive
        // the handle.
        try {
            db.createTableIfNotExist(DocumentRecord.class);
            db.createTableIfNotExist(ImageCache.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
    }

    public static DbUtils getDbUtils() {
        if (db == null) {
            init();
        }

        return db;
    }


}
