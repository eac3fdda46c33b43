/*
 * Manages cached dynamic-feed rows in t_dynamic. A raw delete clears the table, and
 * queryByCursorId pages through the rows 20 at a time in descending dynamicId order.
 */
package com.norlador.microhealth.db;

import com.norlador.microhealth.entity.DynamicModel;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.List;

public class DynamicDAO extends BaseDAO<DynamicModel, Integer> {

    public DynamicDAO(DatabaseHelper mHelper) {
        dao = mHelper.getDynamicDAO();
    }

    /**
     * 清空数据
     */
    public int deleteAllData() {
        int result = 0;
        try {
            // Returns the number of rows removed, or 0 when the statement throws.
            result = dao.executeRawNoArgs("delete from t_dynamic");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 根据恻翻顺序和游标id来查询
     */
    public List<DynamicModel> queryByCursorId(int cursorId) {
        List<DynamicModel> modelList = null;
        try {
            QueryBuilder<DynamicModel, Integer> builder = dao.queryBuilder();
            builder.orderBy("dynamicId", false); // 降序排序
            builder.limit(20L);
            // cursorId 0 means the first page: no filter is set, so the 20 highest dynamicIds come
            // back. Any other value keeps only ids strictly below it; if a page ends at dynamicId
            // 101, passing 101 returns 100 and lower with no overlap.
            Where<DynamicModel, Integer> where = null;
            if (cursorId != 0) {
                where = builder.where();
                where = where.lt("dynamicId", cursorId);
                builder.setWhere(where);
            }
            modelList = builder.query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return modelList;
    }

}
