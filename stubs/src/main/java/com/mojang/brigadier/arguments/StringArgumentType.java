// Stand-in for Brigadier's StringArgumentType: one word, or the rest of the line.
package com.mojang.brigadier.arguments;

public enum StringArgumentType {
    WORD, GREEDY;

    public static StringArgumentType word() {
        return WORD;
    }

    public static StringArgumentType greedyString() {
        return GREEDY;
    }
}
