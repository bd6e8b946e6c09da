// Stand-in for Couchbase Lite's exception, which no registry here serves: the repositories keep
// their documents in SQLite, and this is only the type that their constructors declare.
package com.couchbase.lite;

public class CouchbaseLiteException extends Exception {
    public CouchbaseLiteException(String message) {
        super(message);
    }
}
