// Stand-in for Minecraft's ClientWorld (class_638): the world the client shows.
package net.minecraft;

public class class_638 {
}
