/*
 * Reads SGF text into an SgfGame of SgfNodes and writes a game back out. Input bytes are read
 * whole and decoded once in a detected charset. The text then goes to a single-pass character
 * scanner, which follows parentheses with a stack, starts a node at each semicolon and gathers
 * each property's bracketed values before handing them to store. postProcess finishes the game
 * after the scan, and writing labels the game UTF-8 before saving its generated text.
 */
package cn.garlavik.lib.go.sgf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads and writes SGF files. Only the first game of a collection is read. The factories return
 * null when the text cannot be read or parsed.
 */
public class Sgf {

    /**
     * Captures the value of the first CA property, so "CA[GB2312]" gives "GB2312". It is matched
     * against a Latin-1 decoding of the raw bytes.
     */
    private static final Pattern CHARSET_PATTERN = Pattern.compile("CA\\s*\\[([^\\]]*)\\]");

    public static SgfGame createFromString(String sgf) {
        // Malformed text, such as a value with no closing bracket, throws inside parse and comes
        // back as null here.
        try {
            return parse(sgf);
        } catch (RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static SgfGame createFromFile(String path) {
        try {
            // The stream is closed by readAll, including when reading fails.
            return createFromInputStream(new FileInputStream(path));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Reads the stream in the charset that {@link #getCharset(InputStream)} would find. */
    public static SgfGame createFromInputStream(InputStream in) {
        try {
            byte[] bytes = readAll(in);
            // Detection works on the bytes already read, so the stream is read only once.
            return createFromString(new String(bytes, detectCharset(bytes)));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static SgfGame createFromInputStream(InputStream in, String charset) {
        try {
            byte[] bytes = readAll(in);
            // An unknown charset name falls back to UTF-8 rather than failing.
            return createFromString(new String(bytes, Charset.isSupported(charset) ? charset : "UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads and closes the stream. Text that is valid UTF-8 is UTF-8; otherwise the charset named
     * by CA[] if this system has it, else GBK, since Chinese game records are common.
     */
    public static String getCharset(InputStream in) {
        try {
            return detectCharset(readAll(in));
        } catch (IOException e) {
            e.printStackTrace();
            return "UTF-8";
        }
    }

    /** Writes the game as UTF-8, marking it CA[UTF-8]. A failure is only logged. */
    public static void writeToFile(SgfGame game, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            // CA is set before the text is generated, so the label matches the bytes written, and
            // the game object keeps CA[UTF-8] afterwards.
            game.setProperty("CA", "UTF-8");
            out.write(game.getGeneratedSgf().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static String detectCharset(byte[] bytes) {
        try {
            // A new decoder reports malformed input as an exception, so any byte sequence that is
            // not valid UTF-8 drops to the fallback. Empty input counts as UTF-8.
            StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes));
            return "UTF-8";
        } catch (CharacterCodingException e) {
            // ISO-8859-1 maps each byte to one char, so the ASCII text of a CA property can be
            // found whatever the real encoding is.
            Matcher matcher = CHARSET_PATTERN.matcher(new String(bytes, StandardCharsets.ISO_8859_1));
            if (matcher.find()) {
                String name = matcher.group(1).trim();
                if (Charset.isSupported(name)) {
                    return name;
                }
            }
            return "GBK";
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        // try-with-resources closes the caller's stream here, so callers never close it
        // themselves.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = input.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return out.toByteArray();
        }
    }

    /**
     * Parses the first game tree. The first node's properties go to the game, the root SgfNode
     * stays empty, and each later node hangs below the node before it, the first continuation as
     * the next node and the others as variations. AB, AW and AE are joined by commas (point
     * rectangles such as "aa:bb" are expanded), other repeated values by "][", and a B[tt] or
     * W[tt] pass on boards up to 19 becomes an empty value.
     */
    private static SgfGame parse(String text) {
        SgfGame game = new SgfGame();
        SgfNode root = new SgfNode();
        game.setRootNode(root);
        List<SgfNode> stack = new ArrayList<>();
        SgfNode current = null;
        PropertySet target = null;
        // Anything before the first '(' is skipped, and text with no '(' gives null.
        int i = text.indexOf('(');
        if (i < 0) {
            return null;
        }
        int n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '(') {
                // The node in effect before the '(' is pushed, so after the matching ')' parsing
                // continues below it. The first '(' pushes null.
                stack.add(current);
                i++;
            } else if (c == ')') {
                i++;
                if (stack.isEmpty()) {
                    break;
                }
                // For example, in "(;B[pd](;W[dp])(;W[dd]))" each variation starts again below B,
                // so both W nodes become children of B.
                current = stack.remove(stack.size() - 1);
                // Popping back to the outermost null means the first tree has closed, and the scan
                // stops there.
                if (stack.isEmpty()) {
                    break;
                }
            } else if (c == ';') {
                // The first ';' makes the root current but sends its properties to the game. Every
                // later ';' creates a child node that takes its own properties.
                if (current == null) {
                    current = root;
                    target = game;
                } else {
                    SgfNode node = new SgfNode(current);
                    current.addChild(node);
                    current = node;
                    target = node;
                }
                i++;
            } else if (Character.isLetter(c) && target != null) {
                StringBuilder key = new StringBuilder();
                while (i < n && Character.isLetter(text.charAt(i))) {
                    // FF[3] allowed lower-case letters inside names, e.g. "AddBlack" for AB.
                    if (Character.isUpperCase(text.charAt(i))) {
                        key.append(text.charAt(i));
                    }
                    i++;
                }
                // Several bracketed values may follow one name, with whitespace between them, so
                // AB[aa] [bb] gives [aa, bb].
                List<String> values = new ArrayList<>();
                while (true) {
                    while (i < n && Character.isWhitespace(text.charAt(i))) {
                        i++;
                    }
                    if (i >= n || text.charAt(i) != '[') {
                        break;
                    }
                    StringBuilder value = new StringBuilder();
                    i++;
                    while (text.charAt(i) != ']') {
                        char v = text.charAt(i++);
                        // A backslash takes the next character literally, so "\]" puts ']' into
                        // the value instead of closing it.
                        if (v == '\\') {
                            v = text.charAt(i++);
                            // An escaped line break is a soft break and is dropped.
                            if (v == '\r' || v == '\n') {
                                // Both CR LF and LF CR count as a single soft break.
                                char pair = v == '\r' ? '\n' : '\r';
                                if (i < n && text.charAt(i) == pair) {
                                    i++;
                                }
                                continue;
                            }
                        }
                        value.append(v);
                    }
                    i++;
                    values.add(value.toString());
                }
                // A name with no value, or one made only of lower-case letters and so empty, is
                // dropped by store.
                store(game, target, key.toString(), values);
            } else {
                i++;
            }
        }
        // target stays null when no ';' was seen, as in "()", so there is no game.
        if (target == null) {
            return null;
        }
        game.postProcess();
        return game;
    }

    private static void store(SgfGame game, PropertySet target, String key, List<String> values) {
        if (key.isEmpty() || values.isEmpty()) {
            return;
        }
        if ("B".equals(key) || "W".equals(key)) {
            String value = values.get(0);
            // Only the first value of a move is kept. tt means pass only on boards up to 19, and
            // on larger boards it is kept as a real point.
            target.mProperties.put(key, "tt".equals(value) && game.getBoardSize() <= 19 ? "" : value);
        } else if (SgfGame.COMMA_LISTS.contains(key)) {
            // Values already stored for this key are unfolded first, so a repeated AB in one node
            // adds to the list instead of replacing it.
            ArrayList<String> points = SgfNode.unfold(target.mProperties.get(key), ",");
            for (String value : values) {
                expand(value, points);
            }
            target.mProperties.put(key, SgfNode.fold(points, ","));
        } else {
            // For example, two values "a" and "b" are stored as "a][b".
            target.mProperties.put(key, String.join("][", values));
        }
    }

    /** Adds a point, or every point of a rectangle "aa:cc". */
    private static void expand(String value, List<String> points) {
        // A five-character value with ':' in the middle is a rectangle. "aa:bc" adds aa, ab, ac,
        // ba, bb and bc, with the first letter varying slowest.
        if (value.length() == 5 && value.charAt(2) == ':') {
            // A rectangle whose second corner has a smaller letter than the first adds no point.
            for (char x = value.charAt(0); x <= value.charAt(3); x++) {
                for (char y = value.charAt(1); y <= value.charAt(4); y++) {
                    points.add("" + x + y);
                }
            }
        } else if (!value.isEmpty()) {
            points.add(value);
        }
    }
}
