/*
 * Describes a label, parsed from JSON and stored in t_label; it is Serializable, so it can sit
 * inside serialized object graphs.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName = "t_label")
public class LabelModel implements Serializable {
    private static final long serialVersionUID = -402491231085688501L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    /**
     * The server id comes from the key id; _id above is only the local row key.
     */
    @DatabaseField
    @SerializedName("id")
    public Integer labelId;
    @DatabaseField
    @SerializedName("create_time")
    public Long createTime;
    @DatabaseField
    public String name;
    /**
     * Filled from ref_num; null when that key is missing.
     */
    @DatabaseField
    @SerializedName("ref_num")
    public Integer refNum;

    @Override
    public String toString() {
        return "LabelModel{" +
                "_id=" + _id +
                ", labelId=" + labelId +
                ", createTime=" + createTime +
                ", name='" + name + '\'' +
                ", refNum=" + refNum +
                '}';
    }
}
