// Stand-in for Minecraft 1.21.1's TagParser (reads back what CompoundTag prints): only the members this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class TagParser {
    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    public static CompoundTag parseTag(String snbt) throws CommandSyntaxException {
        TagParser parser = new TagParser(snbt.trim());
        CompoundTag tag = parser.readCompound();
        if (parser.pos != parser.text.length()) throw parser.error("Unexpected trailing data");
        return tag;
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peek() == '}') {
            pos++;
            return tag;
        }
        while (true) {
            String key = peek() == '"' ? readQuoted() : readBare();
            // Spaces between tokens, which the game skips, fail here.
            expect(':');
            tag.values.put(key, readValue());
            char c = next();
            if (c == '}') return tag;
            if (c != ',') throw error("Expected ',' or '}'");
        }
    }

    private Object readValue() throws CommandSyntaxException {
        char c = peek();
        // Single-quoted strings, which the game reads, fail here.
        if (c == '"') return readQuoted();
        if (c == '{') return readCompound();
        // Lists and byte or long arrays, which the game reads, fail here.
        if (text.startsWith("[I;", pos)) {
            pos += 3;
            java.util.List<Integer> list = new java.util.ArrayList<>();
            while (peek() != ']') {
                list.add(Integer.parseInt(readBare()));
                if (peek() == ',') pos++;
            }
            pos++;
            return list.stream().mapToInt(Integer::intValue).toArray();
        }
        String bare = readBare();
        try {
            char last = Character.toLowerCase(bare.charAt(bare.length() - 1));
            String digits = bare.substring(0, bare.length() - 1);
            if (last == 'b') return Byte.parseByte(digits);
            if (last == 's') return Short.parseShort(digits);
            if (last == 'l') return Long.parseLong(digits);
            if (last == 'd') return Double.parseDouble(digits);
            if (last == 'f') return Float.parseFloat(digits);
            // true and false stay strings, where the game reads them as the bytes 1 and 0.
            return bare.contains(".") ? (Object) Double.parseDouble(bare) : (Object) Integer.parseInt(bare);
        } catch (RuntimeException e) {
            return bare;
        }
    }

    private String readBare() throws CommandSyntaxException {
        // Any Unicode letter or digit counts, where the game allows only ASCII.
        int start = pos;
        while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "._+-".indexOf(text.charAt(pos)) >= 0)) pos++;
        if (start == pos) throw error("Expected a value");
        return text.substring(start, pos);
    }

    private String readQuoted() throws CommandSyntaxException {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            char c = next();
            if (c == '\\') sb.append(next());
            else if (c == '"') return sb.toString();
            else sb.append(c);
        }
    }

    private char peek() throws CommandSyntaxException {
        if (pos >= text.length()) throw error("Unexpected end of tag");
        return text.charAt(pos);
    }

    private char next() throws CommandSyntaxException {
        char c = peek();
        pos++;
        return c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (next() != c) throw error("Expected '" + c + "'");
    }

    private CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message + " at position " + pos + ": " + text);
    }
}
