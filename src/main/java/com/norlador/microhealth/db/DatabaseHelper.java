/*
 * Opens the app's SQLite database through ORMLite, creates eight entity tables on first open and
 * rebuilds them all when the version changes. It also caches one Dao per entity for the DAO
 * classes in this package. The default constructor names the file after the current application
 * user, so each user gets a separate database file. The getters create their Dao on first call and
 * reuse it afterwards. close releases the connection and clears the cached Daos it resets, so
 * later calls build new ones.
 */
package com.norlador.microhealth.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.norlador.microhealth.entity.BannerModel;
import com.norlador.microhealth.entity.Category;
import com.norlador.microhealth.entity.DynamicForwardModel;
import com.norlador.microhealth.entity.DynamicModel;
import com.norlador.microhealth.entity.LabelModel;
import com.norlador.microhealth.entity.NewsItemModel;
import com.norlador.microhealth.entity.SchemaModel;
import com.norlador.microhealth.entity.UserModel;
import com.norlador.microhealth.ui.HealthApplication;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DB_NAME = "microhealth.db";
    /**
     * Raising this value makes onUpgrade run on the next open, which drops and recreates every
     * table and loses the stored rows.
     */
    private static final int DB_VERSION = 2;
    private static final String DB_PATH = Environment.getExternalStorageDirectory()
            .getAbsolutePath();

    // dao缓存
    private Dao<DynamicModel, Integer> dynamicDAO = null;
    private Dao<NewsItemModel, Integer> newsDAO = null;
    private Dao<LabelModel, Integer> labelDAO = null;
    private Dao<BannerModel, Integer> bannerDAO = null;
    private Dao<Category, Integer> plateDAO = null;
    private Dao<SchemaModel, Integer> schemaDAO = null;

    public DatabaseHelper(Context context) {
        // The file name is the application's username plus "_microhealth.db"; for example,
        // username u1 gives "u1_microhealth.db".
        super(context, HealthApplication.getInstance().getAPPUsername() + "_" + DB_NAME, null,
                DB_VERSION);
    }

    /**
     * Lets a caller choose the file name, cursor factory and version directly, bypassing the
     * per-user naming.
     */
    public DatabaseHelper(Context context, String databaseName, SQLiteDatabase.CursorFactory factory,
                          int databaseVersion) {
        super(context, databaseName, factory, databaseVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        try {
            // If one createTable throws, the createTable calls after it are skipped and the
            // exception is only printed.
            TableUtils.createTable(connectionSource, UserModel.class);
            TableUtils.createTable(connectionSource, DynamicForwardModel.class);
            TableUtils.createTable(connectionSource, DynamicModel.class);
            TableUtils.createTable(connectionSource, NewsItemModel.class);
            TableUtils.createTable(connectionSource, LabelModel.class);
            TableUtils.createTable(connectionSource, BannerModel.class);
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, SchemaModel.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {
        try {
            // Passing ignoreErrors as true means a missing table does not abort the rebuild. No
            // rows are migrated, so an upgrade empties every table.
            TableUtils.dropTable(connectionSource, DynamicModel.class, true);
            TableUtils.dropTable(connectionSource, DynamicForwardModel.class, true);
            TableUtils.dropTable(connectionSource, UserModel.class, true);
            TableUtils.dropTable(connectionSource, NewsItemModel.class, true);
            TableUtils.dropTable(connectionSource, LabelModel.class, true);
            TableUtils.dropTable(connectionSource, BannerModel.class, true);
            TableUtils.dropTable(connectionSource, Category.class, true);
            TableUtils.dropTable(connectionSource, SchemaModel.class, true);
            // Recreates the same eight tables that a first open builds.
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Dao<SchemaModel, Integer> getSchemaDAO() {
        // getDao runs only on the first call. If it throws, the field stays null, this call
        // returns null, and the next call tries again. The other getters follow the same pattern.
        if (schemaDAO == null) {
            try {
                schemaDAO = getDao(SchemaModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return schemaDAO;
    }

    public Dao<DynamicModel, Integer> getDynamicDAO() {
        if (dynamicDAO == null) {
            try {
                dynamicDAO = getDao(DynamicModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return dynamicDAO;
    }

    public Dao<NewsItemModel, Integer> getNewsDAO() {
        if (newsDAO == null) {
            try {
                newsDAO = getDao(NewsItemModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return newsDAO;
    }

    public Dao<LabelModel, Integer> getLabelDAO() {
        if (labelDAO == null) {
            try {
                labelDAO = getDao(LabelModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return labelDAO;
    }

    public Dao<BannerModel, Integer> getBannerDAO() {
        if (bannerDAO == null) {
            try {
                bannerDAO = getDao(BannerModel.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return bannerDAO;
    }

    /**
     * Returns the Dao for Category; CategoryDAO gets its Dao through this getter.
     */
    public Dao<Category, Integer> getPlateDAO() {
        if (plateDAO == null) {
            try {
                plateDAO = getDao(Category.class);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return plateDAO;
    }

    @Override
    public void close() {
        // Closes the connection first; the nulled fields then make the getters fetch new Daos if
        // the helper is used again.
        super.close();
        dynamicDAO = null;
        newsDAO = null;
        labelDAO = null;
        bannerDAO = null;
        schemaDAO = null;
    }
}
