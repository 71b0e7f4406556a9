/*
 * Stand-in (stubs/) for com.google.firebase.database.DatabaseException of firebase-database (not served).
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
