/*
 * Stores an article list item in t_news as flat columns. The author appears only as userId,
 * userAvatar and userNickName, with no foreign link.
 */
package com.norlador.microhealth.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * @description 新闻实体 文章model
 */
@DatabaseTable(tableName = "t_news")
public class NewsItemModel implements Serializable {
    private static final long serialVersionUID = 7697121597561172698L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    @DatabaseField
    public Integer userId;
    @DatabaseField
    public Long updateTime;
    @DatabaseField
    public Integer newsId;
    @DatabaseField
    public String title;
    @DatabaseField
    public Integer categoryId;
    @DatabaseField
    public String cover;
    /**
     * The defaults keep the counts at 0 on new objects.
     */
    @DatabaseField
    public Integer commentNum = 0;
    @DatabaseField
    public Integer collectionNum = 0;
    /**
     * A single String column, since a plain ORMLite field cannot hold a List like the labels list
     * in the JSON model.
     */
    @DatabaseField
    public String labels;
    @DatabaseField
    public Integer dynamic_id;
    @DatabaseField
    public String userAvatar;
    @DatabaseField
    public String userNickName;
}
