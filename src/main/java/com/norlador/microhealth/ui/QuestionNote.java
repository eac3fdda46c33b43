/*
 * Empty class with no fields or methods.
 */
package com.norlador.microhealth.ui;

public class QuestionNote {
}
