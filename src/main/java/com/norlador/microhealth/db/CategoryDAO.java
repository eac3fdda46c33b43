/*
 * Adds to BaseDAO a raw delete that empties t_category, using the Category Dao obtained from the
 * helper's getPlateDAO.
 */
package com.norlador.microhealth.db;

import com.norlador.microhealth.entity.Category;

import java.sql.SQLException;

public class CategoryDAO extends BaseDAO<Category, Integer> {

    public CategoryDAO(DatabaseHelper mHelper) {
        dao = mHelper.getPlateDAO();
    }

    /**
     * 清空数据
     */
    public int deleteAllData() {
        int result = 0;
        try {
            // Returns the number of rows removed, or 0 if the statement throws.
            result = dao.executeRawNoArgs("delete from t_category");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
