/* Stand-in for Brigadier's CommandDispatcher: keeps the registered trees, parses a command line
 * word by word through the nodes the source may use, and runs the last node's command. */
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    public void register(final LiteralArgumentBuilder<S> command) {
        this.roots.add(command);
    }

    public int execute(final String input, final S source) throws CommandSyntaxException {
        final String[] words = input.trim().split("\\s+");
        final Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = this.roots;
        ArgumentBuilder<S, ?> node = null;
        for (final String word : words) {
            node = null;
            // The first usable child that accepts the word wins, in registration order. Brigadier
            // instead tries a literal matching the word before any argument nodes.
            for (final ArgumentBuilder<S, ?> candidate : candidates) {
                if (candidate.canUse(source) && candidate.accepts(word, arguments)) {
                    node = candidate;
                    break;
                }
            }
            if (node == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
