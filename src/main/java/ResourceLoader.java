/*
 * Reads jar entries as bytes, text or PNG images, splits text into lines for a font and width, and
 * keeps settings and save bytes in record store "lz". loadSettings copies stored bytes over the
 * arrays only when their length matches, then spreads the option bits into GameCanvas fields.
 * saveSettings packs them back into record 1 only when storage is on and settingsChanged is set,
 * and save writes record 2 only when dirty. Each write clears its flag, so repeated calls do
 * nothing until something changes.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The jar's files (archive) and the phone's record store: record 1 holds the settings, record 2
 * the save block (progress below 330, records from 330).
 */
final class ResourceLoader {
    static ResourceLoader archive = new ResourceLoader();
    static boolean storageEnabled;
    /**
     * 0 volume / 10, 1 option bits, 2 sensitivity, 3 sensor probe state, 4 set once saved.
     */
    static byte[] settings = new byte[5];
    static boolean settingsChanged;
    /**
     * 0 levels reached, 1 level to continue, 2 its difficulty.
     */
    static byte[] saveData = new byte[390];
    static boolean dirty;

    private static String path(String name) {
        // A leading slash makes the resource lookup absolute from the jar root.
        return name.startsWith("/") ? name : "/" + name;
    }

    /**
     * The entry's bytes, or size of them; throws when the entry is absent.
     */
    byte[] load(String name, int size) {
        InputStream in = getClass().getResourceAsStream(path(name));
        if (in == null) {
            throw new RuntimeException(name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // With size 0 or more, reading stops once at least size bytes are in, so the result
            // can exceed size by up to 1023 bytes (size 100, one read of 1024 gives 1024). A
            // negative size reads to the end.
            while ((size < 0 || out.size() < size) && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(name);
        }
    }

    int getSize(String name) {
        try {
            return load(name, -1).length;
        } catch (RuntimeException e) {
            return 0;
        }
    }

    String getText(String name) {
        try {
            return new String(load(name, -1), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Splits at line breaks; with wrap, also breaks lines wider than width at spaces.
     */
    String[] wrapText(String text, Font font, int width, boolean wrap) {
        Vector lines = new Vector();
        int start = 0;
        // The <= visits the empty piece after a final newline: for "a\n" it yields "" at start 2,
        // which is dropped below because it is empty and at the end. Empty text gives an empty
        // array.
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            String line = text.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            // Wrapping needs a space after the first character, so an over-wide single word stays
            // whole.
            while (wrap && font.stringWidth(line) > width && line.indexOf(' ') > 0) {
                int cut = line.indexOf(' ');
                // cut walks right to the last space whose prefix still fits; if even the first
                // word is too wide, cut stays at the first space.
                for (int i = cut; i > 0; i = line.indexOf(' ', i + 1)) {
                    if (font.stringWidth(line.substring(0, i)) > width) {
                        break;
                    }
                    cut = i;
                }
                lines.addElement(line.substring(0, cut));
                // The space at cut is dropped, and a line starting with '|' keeps that mark on
                // every piece: "|aa bb" cut at 3 gives "|aa" then "|bb".
                line = (line.charAt(0) == '|' ? "|" : "") + line.substring(cut + 1);
            }
            if (end < text.length() || line.length() > 0) {
                lines.addElement(line);
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    static Image loadImage(String name) throws IOException {
        return Image.createImage(path(name) + ".png");
    }

    private static byte[] read(int id) {
        try {
            RecordStore rs = RecordStore.openRecordStore("lz", true);
            try {
                // Record ids start at 1; a record not yet created returns null, and so does any
                // store error.
                return rs.getNumRecords() >= id ? rs.getRecord(id) : null;
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    private static void write(int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("lz", true);
            // Empty records are added up to id, since setRecord fails on an id that does not exist
            // yet.
            while (rs.getNumRecords() < id) {
                rs.addRecord(new byte[0], 0, 0);
            }
            rs.setRecord(id, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void loadSettings() {
        if (!storageEnabled) {
            return;
        }
        byte[] b = read(1);
        if (b != null && b.length == settings.length) {
            settings = b;
        }
        // settings[4] stays 0 until saveSettings has run once, and until then the GameCanvas
        // options are left as they are.
        if (settings[4] != 0) {
            // A stored 7 gives volume 70; saveSettings divides by 10, so volume is kept in steps
            // of ten.
            Progress.volume = settings[0] * 10;
            GameCanvas.soundOn = (settings[1] & 1) != 0;
            GameCanvas.vibrationEnabled = (settings[1] & 2) != 0;
            GameCanvas.musicMode = (settings[1] & 4) != 0;
            GameCanvas.tiltEnabled = (settings[1] & 8) != 0;
            GameCanvas.showWeapon = (settings[1] & 16) != 0;
            GameCanvas.sensitivity = settings[2];
        }
        b = read(2);
        if (b != null && b.length == saveData.length) {
            saveData = b;
        }
        GameCanvas.levelsReached = saveData[0];
    }

    static void saveSettings() {
        if (!storageEnabled || !settingsChanged) {
            return;
        }
        settings[0] = (byte) (Progress.volume / 10);
        settings[1] = (byte) ((GameCanvas.soundOn ? 1 : 0) | (GameCanvas.vibrationEnabled ? 2 : 0) | (GameCanvas.musicMode ? 4 : 0) | (GameCanvas.tiltEnabled ? 8 : 0) | (GameCanvas.showWeapon ? 16 : 0));
        settings[2] = GameCanvas.sensitivity;
        // Marks the record as saved, which loadSettings needs before it applies any option.
        settings[4] = 1;
        write(1, settings);
        settingsChanged = false;
    }

    static void save() {
        // levelsReached is refreshed even when nothing is written.
        GameCanvas.levelsReached = saveData[0];
        if (!storageEnabled || !dirty) {
            return;
        }
        write(2, saveData);
        dirty = false;
    }
}
