package com.norlador.microhealth.entity;

/**
 * A key and its shown value, such as a label's id and its name.
 */
public class KeyValue {
    public String key;
    public String value;

    public KeyValue(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
