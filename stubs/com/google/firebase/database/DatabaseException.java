/*
 * Stand-in for com.google.firebase.database.DatabaseException (firebase-database, not served by any
 * registry here): thrown for bad paths and values that can't be converted.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {
    public DatabaseException(String message) {
        super(message);
    }

    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
