// Stand-in for Brigadier's CommandSyntaxException: a user-facing command error.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;

    public CommandSyntaxException(Message message) { super(message.getString()); this.message = message; }
    /**
     * Brigadier has no String constructor; this stub adds one.
     */
    public CommandSyntaxException(String message) { this(() -> message); }
    public Message getRawMessage() { return message; }
    @Override public String getMessage() { return message.getString(); }
}
