/*
 * Loads a binary script resource into parallel per-event tables of opcodes and arguments, then
 * runs one selected event at a time. Call `load` first, then `select` or `markChapter` to pick an
 * event and reset its position. After that, `flush` executes commands while the screen is 8 with
 * no overlay. It pauses whenever a command opens an overlay and picks up at `pc` on a later call.
 * When the event ends or is out of range, it leaves screen 8.
 */
import java.io.DataInputStream;
import java.util.Vector;

/**
 * The script engine: reads /r.bin (flag count, texts, chapter intro events, events) and runs an
 * event's commands through `GameScreen.handleCommand`. Its own codes: 0 ends the event, 10 jumps
 * to command a2 when flags[a0] == a1, 11 sets flags[a0] = a1.
 */
public class DataStore {
    public static Vector texts = new Vector();
    /**
     * Rebuilt at every load with the count read from the resource, so all flags start at zero. If
     * the read fails before the count, the array is empty.
     */
    public static byte[] flags = new byte[0];
    private static short[] chapterEvents = new short[0];
    /**
     * Indexed [event][command]; args holds the same shape, with one argument array per command.
     */
    private static byte[][] ops = new byte[0][];
    private static short[][][] args = new short[0][][];
    /**
     * -1 means no event is running, so the next `flush` leaves screen 8.
     */
    private static int current = -1;
    private static int pc;

    public static void load(String name) {
        int flagCount = 0;
        texts = new Vector();
        chapterEvents = new short[0];
        ops = new byte[0][];
        args = new short[0][][];
        current = -1;
        // The tables are assigned only after a full parse, so a failed read leaves the empty
        // tables set above. `texts` may still keep the strings read so far.
        try {
            DataInputStream in = new DataInputStream(DataStore.class.getResourceAsStream(name));
            flagCount = in.readUnsignedShort();
            int n = in.readUnsignedShort();
            for (int i = 0; i < n; ++i) {
                texts.addElement(in.readUTF());
            }
            short[] chapters = new short[in.readUnsignedShort()];
            for (int i = 0; i < chapters.length; ++i) {
                chapters[i] = in.readShort();
            }
            n = in.readUnsignedShort();
            byte[][] eventOps = new byte[n][];
            short[][][] eventArgs = new short[n][][];
            for (int i = 0; i < n; ++i) {
                int count = in.readUnsignedShort();
                eventOps[i] = new byte[count];
                eventArgs[i] = new short[count][];
                for (int j = 0; j < count; ++j) {
                    eventOps[i][j] = in.readByte();
                    // The argument count is an unsigned byte, so 0 to 255 arguments.
                    eventArgs[i][j] = new short[in.readUnsignedByte()];
                    for (int k = 0; k < eventArgs[i][j].length; ++k) {
                        eventArgs[i][j][k] = in.readShort();
                    }
                }
            }
            in.close();
            chapterEvents = chapters;
            ops = eventOps;
            args = eventArgs;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        flags = new byte[flagCount];
    }

    public static void select(int event) {
        current = event;
        pc = 0;
    }

    public static void markChapter(int chapter) {
        // An out-of-range chapter selects -1, so the next `flush` ends the script at once.
        DataStore.select(chapter >= 0 && chapter < chapterEvents.length ? chapterEvents[chapter] : -1);
    }

    public static void flush() {
        while (GameScreen.screenState == 8 && GameScreen.overlayState == 0) {
            // Example: an event of 3 commands with pc 3 has finished, so play (3) or the title (0)
            // follows, chosen by `scriptFromPlay`.
            if (current < 0 || current >= ops.length || pc >= ops[current].length) {
                current = -1;
                if (GameScreen.screenState == 8) {
                    GameScreen.setScreen(GameScreen.scriptFromPlay ? 3 : 0);
                }
                return;
            }
            int op = ops[current][pc];
            short[] a = args[current][pc];
            // Advanced before executing, so a jump can overwrite it and a paused command is not
            // run again.
            ++pc;
            switch (op) {
                case 0: {
                    pc = ops[current].length;
                    break;
                }
                case 10: {
                    if (flags[a[0]] == a[1]) {
                        // The target is an absolute command index; an index past the end ends the
                        // event on the next pass.
                        pc = a[2];
                    }
                    break;
                }
                case 11: {
                    // The value is truncated to a byte.
                    flags[a[0]] = (byte)a[1];
                    break;
                }
                default: {
                    GameScreen.handleCommand(op, a);
                    // A command that changes screen drops the event; one that only opens an
                    // overlay stops the loop and leaves pc for resumption.
                    if (GameScreen.screenState != 8) {
                        current = -1;
                    }
                }
            }
        }
    }
}
