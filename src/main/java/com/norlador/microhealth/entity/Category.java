/*
 * Describes an article category, which Gson parses from JSON and ORMLite stores in t_category.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @description 文章分类的实体类
 */
@DatabaseTable(tableName = "t_category")
public class Category {
	/**
	 * Local generated key; as a primitive int it is 0 before insert, and ORMLite treats 0 as
	 * unset.
	 */
	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public int _id;
    /**
     * The server id comes from the JSON key id and is kept apart from the local key.
     */
    @SerializedName("id")
    @DatabaseField
    public Integer categoryId;//分类id
    @DatabaseField
    public String name;//分类名称
    @DatabaseField
    public String tag;//菜谱，药材，方剂，思博，中彩，网评，自定义
    @DatabaseField
    public String location;
    @DatabaseField
    public String image;//分类图片
    @SerializedName("display_order")
    @DatabaseField
    public Integer displayOrder;//显示顺序

}
