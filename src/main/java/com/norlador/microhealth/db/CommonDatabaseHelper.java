package com.norlador.microhealth.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.norlador.microhealth.entity.ChineseMedicineModel;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The database shared by every user of the device: the Chinese medicine names (t_chinese_medicine).
 */
public class CommonDatabaseHelper extends OrmLiteSqliteOpenHelper {
    private static final String DB_NAME = "microhealth_common.db";
    private static final int DB_VERSION = 1;

    private Dao<ChineseMedicineModel, Integer> chineseMedicineDAO;

    public CommonDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, ChineseMedicineModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            TableUtils.dropTable(connectionSource, ChineseMedicineModel.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        onCreate(db, connectionSource);
    }

    public Dao<ChineseMedicineModel, Integer> getChineseMedicineDAO() {
        if (chineseMedicineDAO == null) {
            try {
                chineseMedicineDAO = getDao(ChineseMedicineModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return chineseMedicineDAO;
    }
}
