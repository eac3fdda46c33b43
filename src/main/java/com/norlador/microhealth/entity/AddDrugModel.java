/*
 * Holds one herb entry as name, weight and unit strings, and is Serializable so it can travel as
 * serialized data.
 */
package com.norlador.microhealth.entity;

import java.io.Serializable;

/**
 * @description 保存药材名称、重量的药材
 */
public class AddDrugModel implements Serializable{
    /**
     * Changing this value makes older serialized copies fail to load.
     */
    private static final long serialVersionUID = -144480840314948506L;
    public String name;//药材名称
    public String value;//药材重量
    public String unit;//重量单位

    @Override
    public String toString() {
        return "AddDrugModel{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                ", unit='" + unit + '\'' +
                '}';
    }
}
