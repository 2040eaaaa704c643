// Stand-in for Brigadier's ParseResults: keeps input and source; the dispatcher works lazily.
package com.mojang.brigadier;

public class ParseResults<S> {
    final String input;
    final S source;

    ParseResults(String input, S source) { this.input = input; this.source = source; }
}
