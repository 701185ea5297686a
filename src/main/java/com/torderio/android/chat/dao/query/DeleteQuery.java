package com.torderio.android.chat.dao.query;

import android.database.sqlite.SQLiteDatabase;

import com.torderio.android.chat.dao.AbstractDao;

/**
 * Delete statement bound to one DAO; its parameters are strings taken from the initial values.
 */
public class DeleteQuery<T> extends AbstractQuery<T> {
    private final QueryData<T> queryData;

    /**
     * Converts the initial values to strings once; each query built from this data gets its own
     * clone of that array.
     */
    static <T2> DeleteQuery<T2> create(AbstractDao<T2, ?> dao, String sql, Object[] initialValues) {
        QueryData<T2> queryData = new QueryData<T2>(dao, sql, AbstractQuery.toStringArray(initialValues));
        return queryData.forCurrentThread();
    }
    
    private DeleteQuery(QueryData<T> queryData, AbstractDao<T, ?> dao, String sql, String[] initialValues) {
        super(dao, sql, initialValues);
        this.queryData = queryData;
    }

    public DeleteQuery<T> forCurrentThread() {
        return queryData.forCurrentThread(this);
    }

    /**
     * Deletes all matching entities without detaching them from the identity scope.
     */
    public void executeDeleteWithoutDetachingEntities() {
        checkThread();
        SQLiteDatabase db = dao.getDatabase();
        // If this thread already holds the database lock, the statement runs directly; otherwise
        // it gets its own transaction.
        if (db.isDbLockedByCurrentThread()) {
            dao.getDatabase().execSQL(sql, parameters);
        } else {
            db.beginTransaction();
            try {
                dao.getDatabase().execSQL(sql, parameters);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }
    
    private static final class QueryData<T2> extends AbstractQueryData<T2, DeleteQuery<T2>> {

        private QueryData(AbstractDao<T2, ?> dao, String sql, String[] initialValues) {
            super(dao, sql, initialValues);
        }

        @Override
        protected final DeleteQuery<T2> createQuery() {
            // Cloning keeps parameter changes on one query instance from leaking into the shared
            // initial values.
            return new DeleteQuery<T2>(this, dao, sql, initialValues.clone());
        }
        
    }

}
