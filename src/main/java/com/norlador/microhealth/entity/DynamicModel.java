/*
 * Holds a dynamic parsed from JSON and stored in t_dynamic, linked to its author and to an
 * optional forwarded item through foreign columns. On insert, ORMLite first creates any linked
 * UserModel or DynamicForwardModel whose _id is null, then writes their _id values into user_id
 * and forward_id. On query, both linked objects are reloaded automatically.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "t_dynamic")
public class DynamicModel {
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    @DatabaseField
    @SerializedName("id")
    public Integer dynamicId;
    @DatabaseField
    @SerializedName("create_time")
    public Long createTime;
    /**
     * Counters start at 0, so a fresh object, or JSON with the key absent, reads 0 rather than
     * null.
     */
    @DatabaseField
    @SerializedName("forward_num")
    public Integer forwardNum = 0;
    @DatabaseField
    @SerializedName("comment_num")
    public Integer commentNum = 0;
    @DatabaseField
    @SerializedName("collection_num")
    public Integer collectionNum = 0;
    @DatabaseField
    @SerializedName("schema_id")
    public Integer schemaId;
    @DatabaseField
    public String content;
    @DatabaseField
    public String images;
    public Boolean enabled;
    @DatabaseField
    public String source;
    public List<LabelModel> labels;
    @DatabaseField
    @SerializedName("collection_id")
    public Integer collectionId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String overview;
    /**
     * Links by UserModel._id, the local key, not by the server userId.
     */
    @DatabaseField(columnName = "user_id", canBeNull = true, foreignColumnName = "_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public UserModel user;
    /**
     * canBeNull allows a dynamic with no forward; in that case forward_id stays null and nothing
     * is refreshed.
     */
    @DatabaseField(columnName = "forward_id", canBeNull = true, foreignColumnName = "_id", foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public DynamicForwardModel forward;

    @Override
    public String toString() {
        return "DynamicModel{" +
                "_id=" + _id +
                ", dynamicId=" + dynamicId +
                ", createTime=" + createTime +
                ", forwardNum=" + forwardNum +
                ", commentNum=" + commentNum +
                ", collectionNum=" + collectionNum +
                ", schemaId=" + schemaId +
                ", content='" + content + '\'' +
                ", images='" + images + '\'' +
                ", enabled=" + enabled +
                ", source='" + source + '\'' +
                ", labels=" + labels +
                ", collectionId=" + collectionId +
                ", title='" + title + '\'' +
                ", overview='" + overview + '\'' +
                ", user=" + user +
                ", forward=" + forward +
                '}';
    }
}
