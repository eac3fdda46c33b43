/*
 * Holds a forwarded dynamic, the item a DynamicModel points to through its forward_id column; Gson
 * fills it from JSON and ORMLite stores it in t_dynamic_forward. The server id is kept in
 * dynamicId, while _id is the local key used for foreign links. The fields enabled and labels have
 * no @DatabaseField, so they are null after a database read.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

@DatabaseTable(tableName = "t_dynamic_forward")
public class DynamicForwardModel {
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    @DatabaseField
    @SerializedName("id")
    public Integer dynamicId;
    @DatabaseField
    @SerializedName("create_time")
    public Long createTime;
    /**
     * Unlike in DynamicModel, these counters have no default, so they stay null when the JSON key
     * is absent.
     */
    @DatabaseField
    @SerializedName("forward_num")
    public Integer forwardNum;
    @DatabaseField
    @SerializedName("comment_num")
    public Integer commentNum;
    @DatabaseField
    @SerializedName("collection_num")
    public Integer collectionNum;
    @DatabaseField
    @SerializedName("schema_id")
    public Integer mSchemaId;
    @DatabaseField
    public String content;
    @DatabaseField
    public String images;
    public Boolean enabled;
    @DatabaseField
    public String source;
    /**
     * With no foreignColumnName, the user_id column holds the UserModel's generated _id.
     * foreignAutoCreate inserts the user first when its _id is still null, and foreignAutoRefresh
     * loads the user on each read.
     */
    @DatabaseField(columnName = "user_id", canBeNull = true, foreign = true, foreignAutoCreate = true, foreignAutoRefresh = true)
    public UserModel user;
    public List<LabelModel> labels;
    @DatabaseField
    @SerializedName("collection_id")
    public Integer collectionId;
    @DatabaseField
    public String title;
    @DatabaseField
    public String overview;

    @Override
    public String toString() {
        return "DynamicForwardModel{" +
                "_id=" + _id +
                ", dynamicId=" + dynamicId +
                ", createTime=" + createTime +
                ", forwardNum=" + forwardNum +
                ", commentNum=" + commentNum +
                ", collectionNum=" + collectionNum +
                ", mSchemaId=" + mSchemaId +
                ", content='" + content + '\'' +
                ", images='" + images + '\'' +
                ", enabled=" + enabled +
                ", source='" + source + '\'' +
                ", user=" + user +
                ", labels=" + labels +
                ", collectionId=" + collectionId +
                ", title='" + title + '\'' +
                ", overview='" + overview + '\'' +
                '}';
    }
}
