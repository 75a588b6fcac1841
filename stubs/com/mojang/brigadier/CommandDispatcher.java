// Stand-in for Brigadier's CommandDispatcher: only the members this mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;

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
        Match<S> match = parseChildren(root, new StringReader(input), source, new HashMap<>(), false);
        return match.node().getCommand().run(new CommandContext<>(source, match.arguments()));
    }

    /**
     * What the chat's completion offers for a partly typed line: its complete words are parsed as
     * execute does, then the children of the node they reach that the source may use offer the
     * word being typed: literals by name, arguments through their suggestion provider. Sorted, each
     * once; none when the complete words don't parse.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        int start = input.lastIndexOf(' ') + 1;
        String typed = input.substring(start).toLowerCase(Locale.ROOT);
        Set<String> texts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        try {
            Match<S> match = parseChildren(root, new StringReader(input.substring(0, start)), source, new HashMap<>(), true);
            for (CommandNode<S> child : match.node().getChildren()) {
                if (!child.canUse(source)) continue;
                if (child.isLiteral()) {
                    if (child.getName().toLowerCase(Locale.ROOT).startsWith(typed)) texts.add(child.getName());
                } else if (child.getSuggestionsProvider() != null) {
                    CommandContext<S> context = new CommandContext<>(source, match.arguments());
                    texts.addAll(child.getSuggestionsProvider().getSuggestions(context, new SuggestionsBuilder(input, start)).join().getList());
                }
            }
        } catch (CommandSyntaxException e) {
            return Suggestions.empty();
        }
        return CompletableFuture.completedFuture(new Suggestions(new ArrayList<>(texts)));
    }

    /** When completing, the node reached at the end of the complete words is the match. */
    private Match<S> parseChildren(CommandNode<S> node, StringReader reader, S source, Map<String, Object> arguments,
            boolean completing) throws CommandSyntaxException {
        if (completing && !reader.canRead()) {
            return new Match<>(node, arguments);
        }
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
                return parseChild(child, reader, source, arguments, completing);
            } catch (CommandSyntaxException e) {
                if (firstError == null) {
                    firstError = e;
                }
            }
        }
        throw firstError;
    }

    private Match<S> parseChild(CommandNode<S> child, StringReader reader, S source, Map<String, Object> arguments,
            boolean completing) throws CommandSyntaxException {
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
        return parseChildren(child, reader, source, next, completing);
    }

    private static boolean literalMatches(String literal, StringReader reader) {
        String rest = reader.getRemaining();
        return rest.startsWith(literal) && (rest.length() == literal.length() || rest.charAt(literal.length()) == ' ');
    }
}
