/*
 * Adds nothing to the chat library's contact type; it only gives it a local name.
 */
package com.norlador.microhealth.entity;

import com.easemob.chat.EMContact;

public class HUser extends EMContact {
}
