/*
 * Builds the binary packages from text specs: main reads each spec's lines, pack turns them into a
 * count-prefixed table of assets ordered by number, write encodes each asset by kind with the
 * helpers for options, bounds, texts, byte data and image sheets, and main splits the result into
 * numbered files. Joining the files in numeric order gives the package bytes back.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Makes the game's packages from the text specs: java tools/Packages.java SPECS OUTPUT.
 * Each spec file "N-name.txt" gives package N, one asset a line: its number, its kind, its values
 * (see packages/README.md). Package N is written as chunk files OUTPUT/pN/0, OUTPUT/pN/1, ... of
 * at most 64 KiB, in the format that Game.openResourceRange reads.
 */
public class Packages {
    /**
     * The system word list read for a "bytes words" asset; only lowercase words of 2 to 15 letters
     * are kept.
     */
    static final String WORDS = "/usr/share/dict/american-english";

    public static void main(String[] args) throws IOException {
        Path output = Paths.get(args[1]);
        try (var specs = Files.newDirectoryStream(Paths.get(args[0]), "*.txt")) {
            for (Path spec : specs) {
                String name = spec.getFileName().toString();
                byte[] data = pack(Files.readAllLines(spec, StandardCharsets.UTF_8));
                // The package number is the file name before its first '-', so "3-menu.txt" goes
                // to p3; a name without '-' makes substring throw.
                Path folder = output.resolve("p" + name.substring(0, name.indexOf('-')));
                Files.createDirectories(folder);
                // Cuts at 65536 bytes: 150000 bytes give files 0, 1 and 2 of 65536, 65536 and
                // 18928 bytes; pack always writes its two-byte count, so chunk 0 always exists.
                for (int chunk = 0; chunk * 65536 < data.length; chunk++) {
                    int end = Math.min(data.length, (chunk + 1) * 65536);
                    Files.write(folder.resolve(String.valueOf(chunk)), java.util.Arrays.copyOfRange(data, chunk * 65536, end));
                }
            }
        }
    }

    static byte[] pack(List<String> lines) throws IOException {
        // The TreeMap orders assets by number, and a later line with the same number replaces an
        // earlier one.
        TreeMap<Integer, List<String>> assets = new TreeMap<>();
        for (String line : lines) {
            List<String> tokens = tokens(line);
            if (!tokens.isEmpty()) {
                assets.put(Integer.parseInt(tokens.get(0)), tokens.subList(1, tokens.size()));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Numbers run from 0 to the highest given: assets 0, 2 and 5 give a count of 6, with slots
        // 1, 3 and 4 written as a single 0 byte; negative numbers are never reached.
        int count = assets.isEmpty() ? 0 : assets.lastKey() + 1;
        out.writeShort(count);
        for (int index = 0; index < count; index++) {
            List<String> asset = assets.get(index);
            if (asset == null) {
                out.writeByte(0);
            } else {
                write(asset, out);
            }
        }
        return bytes.toByteArray();
    }

    // words and "quoted texts" (\n is a new line); # starts a comment
    static List<String> tokens(String line) {
        List<String> tokens = new ArrayList<>();
        int at = 0;
        while (at < line.length()) {
            char c = line.charAt(at);
            if (c == '#') {
                break;
            } else if (c == '"') {
                int end = line.indexOf('"', at + 1);
                // A quoted text keeps its opening quote as a marker so quoted can tell it from a
                // word, and a backslash followed by n becomes a line break; 3 text "Hi there" #
                // note gives 3, text and the marked Hi there.
                tokens.add("\"" + line.substring(at + 1, end).replace("\\n", "\n"));
                at = end + 1;
            } else if (c == ' ') {
                at++;
            } else {
                int end = line.indexOf(' ', at);
                end = end < 0 ? line.length() : end;
                tokens.add(line.substring(at, end));
                at = end;
            }
        }
        return tokens;
    }

    static String option(List<String> tokens, String key, String otherwise) {
        for (String token : tokens) {
            // The first token starting with key= wins, so "kids=1,2" yields "1,2".
            if (token.startsWith(key + "=")) {
                return token.substring(key.length() + 1);
            }
        }
        return otherwise;
    }

    static int number(List<String> tokens, String key, int otherwise) {
        // The default goes through a string so missing and given options are parsed alike; a value
        // that is not a number throws NumberFormatException.
        return Integer.parseInt(option(tokens, key, String.valueOf(otherwise)));
    }

    static String quoted(List<String> tokens) {
        for (String token : tokens) {
            if (token.startsWith("\"")) {
                return token.substring(1);
            }
        }
        return null;
    }

    static void bounds(List<String> tokens, DataOutputStream out) throws IOException {
        // Tokens 1 to 4 after the kind are written as four shorts, followed by a byte that is 0
        // for "hidden" and 1 otherwise.
        for (int index = 1; index <= 4; index++) {
            out.writeShort(Integer.parseInt(tokens.get(index)));
        }
        out.writeByte(tokens.contains("hidden") ? 0 : 1);
    }

    static void text(String text, DataOutputStream out) throws IOException {
        // A length short, then ISO-8859-1 bytes; getBytes writes characters outside that set as
        // '?'.
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.writeShort(bytes.length);
        out.write(bytes);
    }

    static void write(List<String> tokens, DataOutputStream out) throws IOException {
        String kind = tokens.get(0);
        switch (kind) {
            // Containers are type 1: bounds, sub-kind 0 group, 1 list or 2 item, id, action and
            // frame bytes, a flags byte (bit 0 unless "off", bit 1 with "on") and the child asset
            // numbers counted and written as shorts, so kids=4,5 writes 2, 4, 5.
            case "group", "list", "item" -> {
                out.writeByte(1);
                bounds(tokens, out);
                out.writeByte(kind.equals("group") ? 0 : kind.equals("list") ? 1 : 2);
                out.writeByte(number(tokens, "id", 0));
                out.writeByte(number(tokens, "action", 0));
                out.writeByte(number(tokens, "frame", 0));
                out.writeByte((tokens.contains("off") ? 0 : 1) | (tokens.contains("on") ? 2 : 0));
                String kids = option(tokens, "kids", "");
                String[] children = kids.isEmpty() ? new String[0] : kids.split(",");
                out.writeByte(children.length);
                for (String child : children) {
                    out.writeShort(Integer.parseInt(child));
                }
            }
            case "label", "sprite" -> {
                String text = quoted(tokens);
                int lines = number(tokens, "lines", 1);
                // A sprite is format 2; a label with lines above 1 is format 1, one without text
                // format 3, any other format 0; formats 0 and 1 then carry the text, 1 also its
                // line count, and 2 a sheet and frame.
                int format = kind.equals("sprite") ? 2 : lines > 1 ? 1 : text == null ? 3 : 0;
                out.writeByte(2);
                out.writeByte(format);
                bounds(tokens, out);
                out.writeByte(number(tokens, "font", 0));
                out.writeByte((tokens.contains("fixw") ? 1 : 0) | (tokens.contains("fixh") ? 2 : 0) | (tokens.contains("centre") ? 4 : 0));
                if (format == 0 || format == 1) {
                    text(text == null ? "" : text, out);
                }
                if (format == 1) {
                    out.writeByte(lines);
                }
                if (format == 2) {
                    String[] sheet = option(tokens, "sheet", "8:8:1:clear").split(":");
                    sheet(Integer.parseInt(sheet[0]), Integer.parseInt(sheet[1]), Integer.parseInt(sheet[2]), sheet[3], out);
                    out.writeByte(number(tokens, "frame", 0));
                }
            }
            case "sheet" -> {
                out.writeByte(3);
                sheet(Integer.parseInt(tokens.get(1)), Integer.parseInt(tokens.get(2)), number(tokens, "frames", 1), option(tokens, "colour", "clear"), out);
            }
            case "text" -> {
                out.writeByte(4);
                text(quoted(tokens), out);
            }
            case "int" -> {
                out.writeByte(5);
                out.writeInt(Integer.parseInt(tokens.get(1)));
            }
            case "anim" -> {
                out.writeByte(6);
                out.writeByte(tokens.contains("loop") ? 1 : 0);
                out.writeShort(number(tokens, "target", -1));
                // Each key is a pair a:b, so keys=0:0,500:10 writes a count of 4 and then 0, 0,
                // 500, 10; the count is of shorts, not pairs.
                String[] keys = option(tokens, "keys", "0:0").split(",");
                out.writeShort(keys.length * 2);
                for (String key : keys) {
                    out.writeShort(Integer.parseInt(key.split(":")[0]));
                    out.writeShort(Integer.parseInt(key.split(":")[1]));
                }
            }
            case "bytes" -> {
                byte[] data = bytes(tokens);
                out.writeByte(7);
                out.writeInt(data.length);
                out.write(data);
            }
            default -> throw new IOException("unknown asset kind " + kind);
        }
    }

    // "words": the word list; "midi N": a one-note placeholder sound; "chars": the text's bytes;
    // "list": the numbers given
    static byte[] bytes(List<String> tokens) throws IOException {
        switch (tokens.get(1)) {
            case "words" -> {
                TreeSet<String> words = new TreeSet<>();
                for (String word : Files.readAllLines(Paths.get(WORDS), StandardCharsets.ISO_8859_1)) {
                    if (word.matches("[a-z]{2,15}")) {
                        words.add(word);
                    }
                }
                // The TreeSet sorts the words and drops repeats; every word, the last too, ends in
                // a newline.
                return (String.join("\n", words) + "\n").getBytes(StandardCharsets.ISO_8859_1);
            }
            case "midi" -> {
                int note = Integer.parseInt(tokens.get(2));
                // A standard MIDI file: a format 0 header with one track at 96 ticks a quarter
                // note, then a 12-byte track that turns the note on at velocity 64, off 96 ticks
                // later, and ends.
                return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
                    0, (byte) 0x90, (byte) note, 64, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xff, 0x2f, 0};
            }
            case "chars" -> {
                return quoted(tokens).getBytes(StandardCharsets.ISO_8859_1);
            }
            default -> {
                String[] values = tokens.get(2).split(",");
                byte[] data = new byte[values.length];
                for (int index = 0; index < values.length; index++) {
                    // Values are cut to their low byte, so 200 is stored as -56.
                    data[index] = (byte) Integer.parseInt(values[index]);
                }
                return data;
            }
        }
    }

    /**
     * A blank placeholder sheet: frames frames of width by height side by side, in one colour
     * (RRGGBB) or clear; written as its frame table, then a palette PNG cut into the part before the
     * palette, the palette chunk's data and CRC, and the rest.
     */
    static void sheet(int width, int height, int frames, String colour, DataOutputStream out) throws IOException {
        // Each frame entry is eight shorts: its x offset frame * width, five zeros, then width and
        // height.
        out.writeShort(frames);
        for (int frame = 0; frame < frames; frame++) {
            for (int value : new int[] {frame * width, 0, 0, 0, 0, 0, width, height}) {
                out.writeShort(value);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        // DataOutputStream writes straight through to ihdr, so two wrappers used in turn keep the
        // bytes in order.
        new DataOutputStream(ihdr).writeInt(width * frames);
        new DataOutputStream(ihdr).writeInt(height);
        // Bit depth 8 and colour type 3 (palette), then default compression and filter and no
        // interlace.
        ihdr.write(new byte[] {8, 3, 0, 0, 0});
        chunk("IHDR", ihdr.toByteArray(), header);
        out.write(header.toByteArray());
        boolean clear = colour.equals("clear");
        int rgb = clear ? 0 : Integer.parseInt(colour, 16);
        // One palette entry: "ff8000" gives ff, 80, 00, while clear uses 0, 0, 0, made fully
        // transparent by the tRNS chunk below.
        byte[] palette = {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb};
        ByteArrayOutputStream plte = new ByteArrayOutputStream();
        chunk("PLTE", palette, plte);
        byte[] paletteChunk = plte.toByteArray();
        // Skipping the chunk's 8 bytes of length and type leaves 7: the 3 colour bytes and the
        // CRC.
        out.writeShort(paletteChunk.length - 8);
        out.write(paletteChunk, 8, paletteChunk.length - 8);
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        if (clear) {
            chunk("tRNS", new byte[] {0}, rest);
        }
        // Every pixel and every row's leading filter byte is 0, meaning filter none and palette
        // entry 0; 2 frames of 8 by 8 give (16 + 1) * 8 = 136 bytes.
        byte[] pixels = new byte[(width * frames + 1) * height];
        Deflater deflater = new Deflater();
        deflater.setInput(pixels);
        deflater.finish();
        byte[] packed = new byte[pixels.length + 64];
        // Deflater's default output is zlib data, as IDAT needs; the buffer allows 64 bytes over
        // the input size.
        int size = deflater.deflate(packed);
        chunk("IDAT", java.util.Arrays.copyOf(packed, size), rest);
        chunk("IEND", new byte[0], rest);
        out.writeShort(rest.size());
        out.write(rest.toByteArray());
    }

    static void chunk(String type, byte[] data, ByteArrayOutputStream out) throws IOException {
        DataOutputStream chunk = new DataOutputStream(out);
        // Length, type, data, then a CRC32 over the type and data, as PNG lays out a chunk.
        chunk.writeInt(data.length);
        byte[] typeBytes = type.getBytes(StandardCharsets.ISO_8859_1);
        chunk.write(typeBytes);
        chunk.write(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        chunk.writeInt((int) crc.getValue());
    }
}
