/*
 * Maps entity classes to SQLite tables by reflection, opening the file through SQLiteOpenHelper
 * and turning fields into columns on create, insert and select. Unlike xUtils, which names a table
 * after the full class name with dots turned into underscores unless the class is annotated, it
 * uses the simple class name.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2's DbUtils, written for this project over Android SQLite. An entity class
 * is a table named after its simple name; each declared non-static field is a column of the same
 * name, and the int field "id" is the autoincrement primary key. Values are always bound as
 * parameters.
 */
public class DbUtils {

    /** Called when the database file has an older version than the one asked for. */
    public interface DbUpgradeListener {
        void onUpgrade(DbUtils db, int oldVersion, int newVersion);
    }

    private SQLiteDatabase database;

    private DbUtils() {
    }

    public static DbUtils create(Context context, String dbName, int dbVersion,
                                 final DbUpgradeListener listener) {
        final DbUtils db = new DbUtils();
        db.database = new SQLiteOpenHelper(context, dbName, null, dbVersion) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
            }

            // With no listener this keeps the old tables, whereas xUtils drops them all. A lower
            // requested version fails in SQLiteOpenHelper's default onDowngrade, whereas xUtils
            // calls the listener on any version change.
            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
                db.database = sqLiteDatabase;
                if (listener != null) {
                    listener.onUpgrade(db, oldVersion, newVersion);
                }
            }
        }.getWritableDatabase();
        return db;
    }

    private static List<Field> columns(Class<?> type) {
        List<Field> list = new ArrayList<>();
        for (Field f : type.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ")
                .append(entityType.getSimpleName()).append(" (");
        String sep = "";
        for (Field f : columns(entityType)) {
            Class<?> t = f.getType();
            sql.append(sep).append(f.getName()).append(' ');
            if (f.getName().equals("id")) {
                sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
            } else if (t == double.class || t == float.class || t == Double.class || t == Float.class) {
                sql.append("REAL");
            } else if (t == String.class) {
                sql.append("TEXT");
            } else {
                sql.append("INTEGER");
            }
            sep = ", ";
        }
        try {
            database.execSQL(sql.append(')').toString());
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    public void save(Object entity) throws DbException {
        ContentValues values = new ContentValues();
        try {
            for (Field f : columns(entity.getClass())) {
                Object v = f.get(entity);
                if (f.getName().equals("id") || v == null) {
                    continue;
                }
                if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else if (v instanceof Number) {
                    values.put(f.getName(), ((Number) v).longValue());
                } else {
                    values.put(f.getName(), v.toString());
                }
            }
            database.insertOrThrow(entity.getClass().getSimpleName(), null, values);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        Class<?> type = selector.getEntityType();
        List<T> result = new ArrayList<>();
        Cursor c = null;
        try {
            c = database.query(type.getSimpleName(), null, selector.getWhere(), selector.getArgs(),
                    null, null, null);
            List<Field> fields = columns(type);
            while (c.moveToNext()) {
                Object entity = type.newInstance();
                for (Field f : fields) {
                    int i = c.getColumnIndex(f.getName());
                    if (i < 0 || c.isNull(i)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == String.class) {
                        f.set(entity, c.getString(i));
                    } else if (t == int.class || t == Integer.class) {
                        f.set(entity, c.getInt(i));
                    } else if (t == long.class || t == Long.class) {
                        f.set(entity, c.getLong(i));
                    } else if (t == boolean.class || t == Boolean.class) {
                        f.set(entity, c.getInt(i) != 0);
                    } else if (t == double.class || t == Double.class) {
                        f.set(entity, c.getDouble(i));
                    } else if (t == float.class || t == Float.class) {
                        f.set(entity, c.getFloat(i));
                    }
                }
                result.add((T) entity);
            }
        } catch (Exception e) {
            throw new DbException(e);
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }

    public void deleteAll(Class<?> entityType) throws DbException {
        try {
            database.delete(entityType.getSimpleName(), null, null);
        } catch (Exception e) {
            throw new DbException(e);
        }
    }
}
