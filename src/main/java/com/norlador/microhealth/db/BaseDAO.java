/*
 * Generic CRUD wrapper around an ORMLite Dao, extended by table-specific DAOs that assign the
 * protected dao field in their constructors before any method here runs. Each method forwards to
 * the matching Dao call, prints any exception it catches, and signals failure through its return
 * value: null for queries and lookups, -1 for add, update and deleteIDS, and nothing for addBatch.
 */
package com.norlador.microhealth.db;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class BaseDAO<T, ID> {

    /**
     * Stays null until a subclass constructor assigns it.
     */
    protected Dao<T, ID> dao;

    /**
     * 获取全部数据
     */
    public List<T> queryAll() {
        List<T> lists = null;
        try {
            lists = dao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * 添加全部数据
     */
    public void addBatch(final List<T> list) {
        try {
            // Runs all creates inside one callBatchTasks call instead of issuing separate create
            // calls; an empty list creates nothing.
            dao.callBatchTasks(new Callable<Void>() {

                @Override
                public Void call() throws Exception {
                    for (T temp : list) {
                        dao.create(temp);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 插入数据
     */
    public int add(T t) {
        int result = -1;
        try {
            // create returns the number of rows inserted.
            result = dao.create(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 更新数据
     */
    public int update(T t) {
        int result = -1;
        try {
            result = dao.update(t);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 获取数据By ID
     */
    public T getById(ID singleId) {
        T t = null;
        try {
            // Null when no row has this id, as well as on error.
            t = dao.queryForId(singleId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return t;
    }

    /**
     * @param keys 属性列值对
     */
    public List<T> queryForFieldValues(Map<String, Object> keys) {
        List<T> lists = null;
        try {
            // Each map entry pairs a column name with a value; only rows that match every entry
            // are returned.
            lists = dao.queryForFieldValues(keys);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return lists;
    }

    /**
     * 根据id列表删除记录
     *
     * @param ids 表的id列表
     */
    public int deleteIDS(List<ID> ids) {
        int results = -1;
        try {
            // Returns how many rows were deleted.
            results = dao.deleteIds(ids);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return results;

    }
}
