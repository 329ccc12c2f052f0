package com.lidroid.xutils.exception;

/**
 * Stand-in for xUtils 2's DbException, written for this project: a failed database call of the
 * DbUtils replacement, carrying the SQLite error as its cause.
 */
public class DbException extends Exception {
    public DbException(Throwable cause) {
        super(cause);
    }
}
