// Stand-in for Brigadier's CommandDispatcher: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a command line word by word against the registered tree. A literal child that matches
 * the next word is taken alone; otherwise each argument child is tried in registration order,
 * backtracking on failure. Children whose requires predicate fails for the source are invisible.
 */
public class CommandDispatcher<S> {
    private static final String UNKNOWN = "Unknown or incomplete command";
    private static final String INCORRECT = "Incorrect argument for command";

    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    private record Match<S>(CommandNode<S> node, Map<String, Object> arguments) {
    }

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Match<S> match = parseChildren(root, new StringReader(input), source, new HashMap<>());
        return match.node().getCommand().run(new CommandContext<>(source, match.arguments()));
    }

    private Match<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandNode<S>> candidates = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child.canUse(source) && (!child.isLiteral() || literalMatches(child.getName(), reader))) {
                if (child.isLiteral()) {
                    candidates.clear();
                    candidates.add(child);
                    break;
                }
                candidates.add(child);
            }
        }
        if (candidates.isEmpty()) {
            throw new CommandSyntaxException(node == root ? UNKNOWN : INCORRECT, reader.getString(), start);
        }
        CommandSyntaxException firstError = null;
        for (CommandNode<S> child : candidates) {
            reader.setCursor(start);
            try {
                return parseChild(child, reader, source, arguments);
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        throw firstError;
    }

    private Match<S> parseChild(CommandNode<S> child, StringReader reader, S source, Map<String, Object> arguments)
            throws CommandSyntaxException {
        Map<String, Object> next = new HashMap<>(arguments);
        if (child.isLiteral()) {
            reader.setCursor(reader.getCursor() + child.getName().length());
        } else {
            next.put(child.getName(), child.getType().parse(reader));
        }
        if (!reader.canRead()) {
            if (child.getCommand() == null) {
                throw new CommandSyntaxException(UNKNOWN, reader.getString(), reader.getCursor());
            }
            return new Match<>(child, next);
        }
        if (reader.peek() != ' ') {
            throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data",
                    reader.getString(), reader.getCursor());
        }
        reader.skip();
        return parseChildren(child, reader, source, next);
    }

    private static boolean literalMatches(String literal, StringReader reader) {
        String rest = reader.getRemaining();
        return rest.startsWith(literal) && (rest.length() == literal.length() || rest.charAt(literal.length()) == ' ');
    }
}
