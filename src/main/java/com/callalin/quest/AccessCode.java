package com.callalin.quest;

final class AccessCode {
    /** Strips whitespace and invisible format characters, then validates the code. */
    static String normalize(String input) {
        // A null input becomes empty, which fails the length rule, so null always throws.
        String parsed = input == null ? "" : input.replaceAll("[\\s\\p{Cf}]", "");
        // Accepts 32 to 128 letters, digits, underscores or hyphens, after stripping.
        if (!parsed.matches("[A-Za-z0-9_-]{32,128}")) {
            throw new IllegalArgumentException("Invalid access code");
        }
        return parsed;
    }
}
