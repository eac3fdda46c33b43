/*
 * Searches Chinese-medicine records by name and returns a raw Android Cursor instead of model
 * objects. It uses the Dao from a CommonDatabaseHelper rather than the DatabaseHelper used by the
 * other DAOs here.
 */
package com.norlador.microhealth.db;

import android.database.Cursor;

import com.norlador.microhealth.entity.ChineseMedicineModel;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public class ChineseMedicineDAO extends BaseDAO<ChineseMedicineModel, Integer> {

    public ChineseMedicineDAO(CommonDatabaseHelper mHelper) {
        dao = mHelper.getChineseMedicineDAO();
    }

    public Cursor getAndroidCursor(String keyword) {
        Cursor cursor = null;
        QueryBuilder<ChineseMedicineModel, Integer> builder = dao.queryBuilder();
        try {
            Where<ChineseMedicineModel, Integer> where = builder.where();
            where.like("chnMedicineName", "%" + keyword + "%");
            builder.setWhere(where);
            CloseableIterator<ChineseMedicineModel> iterator = dao.iterator(builder.prepare());
            // The returned cursor is the one backing the ORMLite iterator, so it stays open for
            // the caller to read and close.
            AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
            cursor = results.getRawCursor();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null if building or running the query threw SQLException.
        return cursor;
    }
}
