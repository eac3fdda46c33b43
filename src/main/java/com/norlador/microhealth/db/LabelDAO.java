/*
 * Adds to BaseDAO a raw delete that empties t_label, using the label Dao cached by DatabaseHelper.
 */
package com.norlador.microhealth.db;

import com.norlador.microhealth.entity.LabelModel;

import java.sql.SQLException;

public class LabelDAO extends BaseDAO<LabelModel, Integer> {

    public LabelDAO(DatabaseHelper mHelper) {
        dao = mHelper.getLabelDAO();
    }

    /**
     * 清空数据
     */
    public int deleteAllData() {
        int result = 0;
        try {
            // Returns the number of rows removed, or 0 when the statement throws.
            result = dao.executeRawNoArgs("delete from t_label");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
