package com.norlador.microhealth.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A schema as kept on the device (t_schema), flattened from SchemaJSONModel: the labels and the
 * prescription items are JSON text, and the author is copied in flat.
 */
@DatabaseTable(tableName = "t_schema")
public class SchemaModel implements Serializable {
    private static final long serialVersionUID = 1L;
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    @DatabaseField
    public Integer schemaId;
    @DatabaseField
    public String name;
    @DatabaseField
    public String cover;
    @DatabaseField
    public String introduction;
    @DatabaseField
    public Long createTime;
    @DatabaseField
    public Integer collectionNum;
    @DatabaseField
    public Integer commentNum;
    @DatabaseField
    public Integer hot;
    @DatabaseField
    public String method;
    @DatabaseField
    public String attention;
    @DatabaseField
    public String labels;
    @DatabaseField
    public String prescriptionItems;
    @DatabaseField
    public String userAvatar;
    @DatabaseField
    public String userName;
    @DatabaseField
    public Integer userId;
    @DatabaseField
    public Integer collection_id;
    @DatabaseField
    public Integer collect_prescription_id;

    @Override
    public String toString() {
        return "SchemaModel{schemaId=" + schemaId + ", name='" + name + "'}";
    }
}
