/*
 * Keeps news items in t_news, grouped by category, and offers two raw deletes, one for the whole
 * table and one per category. Its paged query always filters on categoryId and returns up to 20
 * rows, highest newsId first.
 */
package com.norlador.microhealth.db;

import com.norlador.microhealth.entity.NewsItemModel;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class NewsDAO extends BaseDAO<NewsItemModel, Integer> {

    public NewsDAO(DatabaseHelper mHelper) {
        dao = mHelper.getNewsDAO();
    }

    /**
     * 清空数据
     */
    public int deleteAllData() {
        int result = 0;
        try {
            result = dao.executeRawNoArgs("delete from t_news");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据category删除新闻
     */
    public int deleteAllByCategoryId(int categoryId){
        int result = 0;
        try {
            // The category is bound as a String argument; returns the number of rows removed, or 0
            // on error.
            result = dao.executeRaw("delete from t_news where categoryId = ?",categoryId+"");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据恻翻顺序和游标id来查询
     */
    public List<NewsItemModel> queryByCursorId(int cursorId, int categoryId) {
        List<NewsItemModel> modelList = null;
        try {
            QueryBuilder<NewsItemModel, Integer> builder = dao.queryBuilder();
            builder.orderBy("newsId", false); // 降序排序
            builder.limit(20L);
            // The category filter applies on every page, and cursorId 0 fetches that category's
            // newest 20. A non-zero cursor adds "AND newsId < cursorId"; for example, categoryId 3
            // with cursorId 500 returns category 3 items with newsId 499 and below.
            Where<NewsItemModel, Integer> where = builder.where();
            where = where.eq("categoryId", categoryId);
            if (cursorId != 0) {
                where = where.and().lt("newsId", cursorId);
            }
            builder.setWhere(where);
            modelList = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return modelList;
    }

}
