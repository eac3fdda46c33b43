/*
 * Looks up and clears records in t_schema, using the Dao cached by DatabaseHelper. Lookups match
 * on the schemaId column.
 */
package com.norlador.microhealth.db;

import com.norlador.microhealth.entity.SchemaModel;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public class SchemaDAO extends BaseDAO<SchemaModel, Integer> {

    public SchemaDAO(DatabaseHelper helper){
        dao = helper.getSchemaDAO();
    }

    /**
     * 查询知识体系
     */
    public SchemaModel getBySchemaId(int schemaId){
        SchemaModel model = null;
        QueryBuilder<SchemaModel, Integer> builder = dao.queryBuilder();
        try {
            Where<SchemaModel, Integer> where = builder.where();
           where = where.eq("schemaId", schemaId);
            builder.setWhere(where);
            PreparedQuery<SchemaModel> preparedQuery = builder.prepare();
            // queryForFirst returns only the first matching row, or null when nothing matches;
            // null also comes back if the query throws.
            model  = dao.queryForFirst(preparedQuery);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return model;
    }

    /**
     * 清空数据
     */
    public int deleteAllData() {
        int result = 0;
        try {
            // Returns the number of rows removed, or 0 on error.
            result = dao.executeRawNoArgs("delete from t_schema");
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

}
