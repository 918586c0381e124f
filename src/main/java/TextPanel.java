import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A framed box of text lines, each placed by its own anchor, that the canvas shows instead of the
 * level.
 */
public class TextPanel {

    private static final Font font = Font.getDefaultFont();
    private static final int padding = 4;
    /** what the panel shows besides its lines: the loading screen's percentage, a byte[1] */
    public Object data;
    public int width, height;
    private Vector lines = new Vector();
    private Vector anchors = new Vector();

    public TextPanel(int _width, int _height) {
        width  = _width;
        height = _height;
    }

    /** anchor is Graphics.LEFT, HCENTER or RIGHT */
    public void addLine(int anchor, String text) {
        anchors.addElement(new Integer(anchor));
        lines.addElement(text);
    }

    /** Shrinks the height to the lines. */
    public void pack() {
        height = Math.min(height, lines.size() * font.getHeight() + 2 * padding);
    }

    public void paint(Graphics g, int x, int y) {
        g.setColor(0xd3d3d3);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width - 1, height - 1);
        g.setFont(font);
        for (int i = 0; i < lines.size(); i++) {
            int anchor = ((Integer)anchors.elementAt(i)).intValue(), ax = x + padding;
            if (anchor == Graphics.HCENTER) {
                ax = x + width / 2;
            } else if (anchor == Graphics.RIGHT) {
                ax = x + width - padding;
            }
            g.drawString((String)lines.elementAt(i), ax, y + padding + i * font.getHeight(), anchor | Graphics.TOP);
        }
    }

    /** Word-wraps text into lines no wider than width; a '\n' also ends a line. */
    public static String[] wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        // start of the line, and the break after its last word that fits
        int start = 0, end = -1;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c != ' ' && c != '\n') {
                continue;
            }
            if (end > start && font.substringWidth(text, start, i - start) > width) {
                lines.addElement(text.substring(start, end));
                start = end + 1;
            }
            if (c == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            }
            end = i;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
