/*
 * Reads and clears cached banner rows in the t_banner table through the banner Dao that the
 * DatabaseHelper hands to the constructor, adding to the generic operations inherited from
 * BaseDAO. Deletes run raw SQL and return the number of affected rows. The two queries build the
 * same ORMLite query, newest targetTime first and at most 20 rows, and differ only in whether they
 * filter on categoryId or on location. Every method catches SQLException, prints it and returns 0
 * or null.
 */
package com.norlador.microhealth.db;

import com.norlador.microhealth.entity.BannerModel;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class BannerDAO extends BaseDAO<BannerModel, Integer> {

    /**
     * Takes the helper's cached Dao, so every BannerDAO built from one helper works on the same
     * Dao instance.
     */
    public BannerDAO(DatabaseHelper mHelper) {
        dao = mHelper.getBannerDAO();
    }

    /**
     * 清空数据
     */
    public int deleteAllData() {
        int result = 0;
        try {
            result = dao.executeRawNoArgs("delete from t_banner");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据category来删除
     */
    public int deleteAllBycategoryId(int categoryId){
        int result = 0;
        try {
            // The id is bound as a String because executeRaw takes String arguments; for example,
            // 7 is bound as "7".
            result = dao.executeRaw("delete from t_banner where categoryId = ?",categoryId+"");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据location来删除
     */
    public int deleteAllByLocation(String location){
        int result = 0;
        try {
            result = dao.executeRaw("delete from t_banner where location = ?",location);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据category查询
     */
    public List<BannerModel> queryBycategoryId(int categoryId) {
        List<BannerModel> modelList = null;
        try {
            QueryBuilder<BannerModel, Integer> builder = dao.queryBuilder();
            builder.orderBy("targetTime", false); // 降序排序
            // Caps the result, so a category yields only its 20 latest banners by targetTime.
            builder.limit(20L);
            Where<BannerModel, Integer> where = builder.where();
            where = where.eq("categoryId", categoryId);
            builder.setWhere(where);
            modelList = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Null, not an empty list, when the query threw.
        return modelList;
    }

    /**
     * 根据location查询
     */
    public List<BannerModel> queryByLocation(String location) {
        List<BannerModel> modelList = null;
        try {
            QueryBuilder<BannerModel, Integer> builder = dao.queryBuilder();
            builder.orderBy("targetTime", false); // 降序排序
            builder.limit(20L);
            Where<BannerModel, Integer> where = builder.where();
            where = where.eq("location", location);
            builder.setWhere(where);
            modelList = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return modelList;
    }

}
