/*
 * Stores one medicine name in t_chinese_medicine; Gson can also read it from JSON.
 */
package com.norlador.microhealth.entity;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "t_chinese_medicine")
public class ChineseMedicineModel {

    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    public Integer _id;
    /**
     * The explicit key keeps the JSON name fixed even if the field is renamed.
     */
    @DatabaseField
    @SerializedName("chnMedicineName")
    public String chnMedicineName;
}
