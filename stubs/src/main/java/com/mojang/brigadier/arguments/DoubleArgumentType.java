/* Stand-in for Brigadier's DoubleArgumentType: a number within [minimum, maximum]. */
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(final double minimum, final double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg(final double min, final double max) {
        return new DoubleArgumentType(min, max);
    }

    public static double getDouble(final CommandContext<?> context, final String name) {
        return context.getArgument(name, Double.class);
    }

    @Override
    public Double parse(final String word) throws CommandSyntaxException {
        final double value;
        try {
            // Double.parseDouble also accepts exponents and words like NaN, which Brigadier's
            // reader rejects because it takes only digits, '.' and '-'.
            value = Double.parseDouble(word);
        } catch (final NumberFormatException exception) {
            throw new CommandSyntaxException("Expected double, found '" + word + "'");
        }
        if (value < this.minimum) throw new CommandSyntaxException("Double must not be less than " + this.minimum + ", found " + value);
        if (value > this.maximum) throw new CommandSyntaxException("Double must not be more than " + this.maximum + ", found " + value);
        return value;
    }
}
