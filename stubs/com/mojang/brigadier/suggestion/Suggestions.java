// Stand-in for Brigadier, which no registry here serves: the completions of a partly typed line.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> list) { }
