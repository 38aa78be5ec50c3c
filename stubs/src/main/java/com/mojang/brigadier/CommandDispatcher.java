// Stand-in for Brigadier's CommandDispatcher: runs and completes command lines.
package com.mojang.brigadier;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final ArgumentBuilder<S> root = new ArgumentBuilder<>("", null);

    public void register(ArgumentBuilder<S> command) {
        root.then(command);
    }

    /** Runs the command of the last node reached; unknown, forbidden or incomplete input throws. */
    public int execute(String input, S source) {
        Map<String, String> arguments = new HashMap<>();
        ArgumentBuilder<S> node = walk(List.of(input.trim().split(" +")), source, arguments);
        if (node == null || node.command == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return node.command.applyAsInt(new CommandContext<>(source, arguments));
    }

    /** Completes the last word of a partial line from the arguments that may stand there. */
    public Suggestions getCompletionSuggestions(String partial, S source) {
        List<String> words = List.of(partial.split(" ", -1));
        Map<String, String> arguments = new HashMap<>();
        ArgumentBuilder<S> node = walk(words.subList(0, words.size() - 1), source, arguments);
        SuggestionsBuilder builder = new SuggestionsBuilder(words.get(words.size() - 1));
        for (ArgumentBuilder<S> child : node == null ? List.<ArgumentBuilder<S>>of() : node.children) {
            if (child.requirement.test(source) && child.suggestions != null) {
                child.suggestions.getSuggestions(new CommandContext<>(source, arguments), builder);
            }
        }
        return builder.buildFuture().join();
    }

    // Follows the words from the root, collecting arguments; null when a word matches no child
    private ArgumentBuilder<S> walk(List<String> words, S source, Map<String, String> arguments) {
        ArgumentBuilder<S> node = root;
        for (int i = 0; node != null && i < words.size(); i++) {
            String word = words.get(i);
            node = node.children.stream()
                    .filter(c -> c.requirement.test(source) && (c.type != null || c.name.equals(word)))
                    .findFirst().orElse(null);
            if (node != null && node.type == StringArgumentType.GREEDY) {
                arguments.put(node.name, String.join(" ", words.subList(i, words.size())));
                break;
            }
            if (node != null && node.type != null) {
                arguments.put(node.name, word);
            }
        }
        return node;
    }
}
