/*
 * Stand-in for com.google.firebase.database.Transaction (firebase-database, not served by any
 * registry here). The in-memory database runs doTransaction once, against the current value, and
 * calls onComplete on the main looper.
 */
package com.google.firebase.database;

public class Transaction {

    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final boolean success;

        private Result(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * resultData is ignored; the MutableData passed to doTransaction is committed instead, unlike
     * Firebase.
     */
    public static Result success(MutableData resultData) {
        return new Result(true);
    }

    public static Result abort() {
        return new Result(false);
    }
}
