// Stand-in for the easemob chat SDK 2.x: the base of the message bodies.
package com.easemob.chat;

import java.io.Serializable;

public abstract class MessageBody implements Serializable {
}
