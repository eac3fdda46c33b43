/*
 * Stores banners in the ORMLite table t_banner. Unlike the JSON form it has no nested user, only
 * plain userId, nickName and avatar columns, plus a verify flag.
 */
package com.norlador.microhealth.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_banner")
public class BannerModel {
    /**
     * Local row key, generated on insert; allowGeneratedIdInsert also lets a row keep an id that
     * was set before insert.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    @DatabaseField
    public String name;
    @DatabaseField
    public String location;
    @DatabaseField
    public Boolean verify;
    @DatabaseField
    public Long targetTime;
    @DatabaseField
    public Integer categoryId;
    @DatabaseField
    public String image;
    @DatabaseField
    public Integer targetId;
    @DatabaseField
    public Integer userId;
    @DatabaseField
    public String nickName;
    @DatabaseField
    public String avatar;
}
