// Stand-in for the easemob chat SDK 2.x: a chat contact; the app only subclasses it.
package com.easemob.chat;

public class EMContact {
}
