// Stand-in for Brigadier's CommandDispatcher: registers command trees, executes and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.*;
import com.mojang.brigadier.tree.*;
import java.util.*;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    /**
     * Brigadier parses here into matched nodes, arguments and errors; this stub only keeps the
     * input and source.
     */
    public ParseResults<S> parse(String input, S source) { return new ParseResults<>(input, source); }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        for (int pos = 0, end = 0; pos < input.length(); pos = end + 1) {
            CommandSyntaxException error = null;
            CommandNode<S> next = null;
            List<CommandNode<S>> children = usable(node, source);
            // The first child that consumes input wins, with no backtracking; Brigadier tries
            // every relevant child and keeps the parse with the fewest errors.
            for (CommandNode<S> child : children) {
                try { end = match(child, input, pos, args); } catch (CommandSyntaxException e) { error = e; end = -1; }
                if (end > pos) { next = child; break; }
            }
            if (next == null && node == root) throw new CommandSyntaxException("Unknown or incomplete command");
            if (next == null) throw children.size() == 1 && error != null ? error : new CommandSyntaxException("Incorrect argument for command");
            node = next;
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    public CompletableFuture<Suggestions> getCompletionSuggestions(ParseResults<S> parse) {
        String input = parse.input;
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        int pos = 0;
        walk:
        while (true) {
            for (CommandNode<S> child : usable(node, parse.source)) {
                Map<String, Object> tried = new HashMap<>(args);
                int end = tryMatch(child, input, pos, tried);
                if (end >= 0 && end < input.length()) { node = child; pos = end + 1; args = tried; continue walk; }
            }
            break;
        }
        boolean lastWord = input.indexOf(' ', pos) < 0;
        Set<String> texts = new LinkedHashSet<>();
        for (CommandNode<S> child : usable(node, parse.source)) {
            SuggestionsBuilder builder = new SuggestionsBuilder(input, pos);
            Suggestions found = null;
            // Any exception is dropped here, while Brigadier ignores only command syntax errors
            // from a node's suggestions.
            try {
                if (child instanceof ArgumentCommandNode<S, ?> arg && arg.getCustomSuggestions() != null
                        && (lastWord || tryMatch(child, input, pos, new HashMap<>()) == input.length()))
                    found = arg.getCustomSuggestions().getSuggestions(new CommandContext<>(parse.source, args), builder).join();
                else if (child instanceof LiteralCommandNode && lastWord
                        && child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase()))
                    found = builder.suggest(child.getName()).build();
            } catch (Exception ignored) { }
            if (found != null) found.getList().forEach(s -> texts.add(s.getText()));
        }
        // Brigadier returns sorted suggestions with ranges; here they are bare texts in discovery
        // order, with duplicates dropped.
        return CompletableFuture.completedFuture(new Suggestions(texts.stream().map(Suggestion::new).toList()));
    }

    private List<CommandNode<S>> usable(CommandNode<S> node, S source) {
        return node.getChildren().stream().filter(c -> c.canUse(source)).toList();
    }

    private int tryMatch(CommandNode<S> child, String input, int pos, Map<String, Object> args) {
        try { return match(child, input, pos, args); } catch (CommandSyntaxException e) { return -1; }
    }

    // End of the child's token at pos if it matches and a space or the end follows, else -1.
    private int match(CommandNode<S> child, String input, int pos, Map<String, Object> args) throws CommandSyntaxException {
        if (child instanceof ArgumentCommandNode<S, ?> arg) {
            StringReader reader = new StringReader(input);
            reader.setCursor(pos);
            Object value = arg.getType().parse(reader);
            int end = reader.getCursor();
            if (end == pos || end < input.length() && input.charAt(end) != ' ') return -1;
            args.put(child.getName(), value);
            return end;
        }
        int end = input.indexOf(' ', pos) < 0 ? input.length() : input.indexOf(' ', pos);
        return input.substring(pos, end).equals(child.getName()) ? end : -1;
    }
}
