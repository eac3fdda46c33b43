/*
 * Pairs a name with a value, both strings; it is Serializable with a fixed serialVersionUID so
 * older serialized copies keep loading.
 */
package com.norlador.microhealth.entity;

import java.io.Serializable;

/**
 * 药方实体
 */
public class NameValue implements Serializable {
    private static final long serialVersionUID = -8997585299293362954L;
    public String name;
    public String value;

    @Override
    public String toString() {
        return "NameValue{" +
                "name='" + name + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
