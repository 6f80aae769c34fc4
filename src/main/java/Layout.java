/*
 * Holds shared text layout data: colour tables, the small system font and its metrics, two fixed
 * help texts, tip strings, and wrapText. wrapText splits marked-up text into lines that fit a
 * pixel width, using font and charWidth. The metrics are computed once in the static initializer.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Layout {

    /** Color palette. */
    public static final int[] palette = new int[] { 0xA73102, 0xDF7300, 0x134FDA, 0x2A9BF9 };

    /**
     * Three five-step colour ramps, each ordered from dark to light.
     */
    public static final int[][] paletteSets;

    public static final Font font;
    public static final byte fontHeight;
    public static final byte charWidth;
    public static final byte halfFontHeight;
    public static final byte lineHeight;

    public static String   introText;    // Game introduction and controls
    public static String   creditsText;  // Game info and contact

    static {
        paletteSets = new int[][] {
            { 0x5F2D00, 0x915901, 0xB58F02, 0xD9CC00, 0xFFFF69 },
            { 0x600101, 0x8C0303, 0xC0110E, 0xFB5348, 0xFE8080 },
            { 0x062E51, 0x115F97, 0x4BA8CE, 0x75D2E7, 0xB0FFFE }
        };

        Font.getDefaultFont();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        fontHeight   = (byte)font.getHeight();
        // Width of one full-width character; wrapText indents by two of them.
        charWidth    = (byte)font.charWidth('我');
        halfFontHeight = (byte)(fontHeight >> 1);
        // Line spacing: the font height plus 4 pixels.
        lineHeight   = (byte)(fontHeight + 4);

        // Both texts use wrapText's markup: the first character is a marker, '$' ends a line and
        // '$$' leaves a blank line.
        introText =
            "$<\u6e38\u620f\u7b80\u4ecb>$\u4e1c\u6c49\u660e\u5e1d\u65f6\uff0c\u4f5b\u6559\u4f20\u5165\u4e2d\u56fd\uff0c\u65f6\u81f3\u5317\u9b4f\u9053\u6b66\u5e1d\u3001\u660e\u5143\u5e1d\u65f6\uff0c\u4f5b\u6559\u4e8e\u53e4\u90fd\u6d1b\u9633\u5174\u76db\u4e00\u65f6\u3002\u7136\u592a\u6b66\u7687\u5e1d\u5373\u4f4d\u540e\uff0c\u9053\u58eb\u5bc7\u8c26\u4e4b\u6765\u5230\u6d1b\u9633\uff0c\u5927\u529b\u5ba3\u626c\u9053\u6559\u201c\u6e05\u9759\u65e0\u4e3a\uff0c\u4fee\u9053\u6210\u4ed9\u201d\u7684\u601d\u60f3\uff0c\u6df1\u5f97\u592a\u6b66\u5e1d\u4fe1\u4efb\uff0c\u52a0\u4e4b\u91cd\u81e3\u5d14\u6d69\u7684\u6311\u5506\u3002\u516c\u5143445\u5e74\uff0c\u5317\u9b4f\u592a\u5e73\u771f\u541b\u516d\u5e74\uff0c\u592a\u6b66\u5e1d\u4e0b\u8bcf\u706d\u4f5b\u3002$$<\u64cd\u4f5c\u8bf4\u660e>$\u65b9\u5411\u952e\u62162468\u952e\uff1a$\u63a7\u5236\u79fb\u52a8\u65b9\u5411$\u786e\u8ba4\u952e\u62165\u952e\uff1a$\u786e\u5b9a\u3001\u5bf9\u8bdd\u3001\u5b9d\u7bb1$*\u952e\uff1a\u5373\u65f6\u4fdd\u5b58$0\u952e\uff1a\u67e5\u770b\u4efb\u52a1$9\u952e\uff1a\u9047\u654c\u5f00\u5173$\u5de6\u8f6f\u952e\uff1a\u83dc\u5355$";

        creditsText =
            "$<\u6e38\u620f\u540d\u79f0>$\u6b66\u795e-\u4fa0\u5ba2\u884c$\u7248\u672c\uff1aV1.00$$<\u6e38\u620f\u5f00\u53d1\u5546>$\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4$<\u5ba2\u670d\u7535\u8bdd>$000-12345678-000$<\u5ba2\u670d\u90ae\u7bb1>$support@game.example$$";
    }

    /**
     * Get tip text by index.
     *
     * @param index tip index
     * @return tip text string
     */
    public static String getTip(int index) {
        // Indices 0..5 select fixed tips; any other index, including a negative one, returns the
        // last tip.
        switch (index) {
            case 0:  return "\u5173\u95ed\u97f3\u4e50\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u52a0\u6d41\u7545"; // 关闭音乐可以使游戏更加流畅
            case 1:  return "\u6e38\u620f\u8bbe\u7f6e\u53ef\u4ee5\u8c03\u8282\u97f3\u91cf"; // 游戏设置可以调节音量
            case 2:  return "\u6e38\u620f\u4e2d0\u952e\u53ef\u4ee5\u5feb\u901f\u67e5\u770b\u4efb\u52a1"; // 游戏中0键可以快速查看任务
            case 3:  return "\u6e38\u620f\u4e2d9\u952e\u662f\u5426\u9047\u654c\u5f00\u5173"; // 游戏中9键是否遇敌开关
            case 4:  return "\u6e38\u620f\u4e2d*\u952e\u53ef\u4ee5\u5373\u65f6\u4fdd\u5b58\u6e38\u620f"; // 游戏中*键可以即时保存游戏
            case 5:  return "\u98de\u884c\u5b9d\u7bb1\u4e2d\u53ef\u4ee5\u83b7\u5f97\u9876\u7ea7\u88c5\u5907"; // 飞行宝箱中可以获得顶级装备
            default: return "\u5982\u679c\u4f4e\u4e8e\u602a\u7269\u7b49\u7ea7\uFF0C\u53ef\u4ee5\u5728\u9002\u5408\u5730\u70b9\u6253\u602a\u7ec3\u7ea7"; // 如果低于怪物等级，可以在适合地点打怪练级
        }
    }

    /**
     * Word-wrap text to fit within the given pixel width.
     *
     * @param text text to wrap
     * @param maxWidth maximum width in pixels
     * @return array of wrapped lines
     */
    public static String[] wrapText(String text, int maxWidth) {
        // Character 0 is a format marker and is never copied. If it is '&', the first line is
        // indented by two ideographic spaces (U+3000); any other character there is dropped. An
        // empty string throws from charAt(0).
        int count = 0;
        int lineStart = 1;
        int indentWidth = charWidth * 2;
        int width = 0;
        String prefix = "";
        Vector lines = new Vector();

        if (text.charAt(0) == '&') {
            width = indentWidth;
            prefix = "\u3000\u3000";
        }

        for (int i = 1; i < text.length(); i++) {
            // A '$' forces a break, so "$AB$C" yields the lines "AB" and "C".
            if (text.charAt(i) == '$') {
                lines.addElement(prefix
                    + text.substring(lineStart, i));
                lineStart = i + 1;
                width = 0;
                prefix = "";
                count++;
                continue;
            }
            // '&' also ends the line, and the next line starts indented by indentWidth.
            if (text.charAt(i) == '&') {
                lines.addElement(prefix
                    + text.substring(lineStart, i));
                lineStart = i + 1;
                width = indentWidth;
                prefix = "\u3000\u3000";
                count++;
                continue;
            }
            // Measures the pending line up to and including character i. If that width plus the
            // indent exceeds maxWidth, the line ends before i and i starts the next line.
            if (width + font.substringWidth(text, lineStart, i - lineStart + 1) > maxWidth) {
                lines.addElement(prefix
                    + text.substring(lineStart, i));
                lineStart = i;
                width = 0;
                prefix = "";
                count++;
            }
        }

        // The remainder is always added, so text ending in '$' yields a trailing empty line; count
        // ends up equal to the Vector's size.
        lines.addElement(prefix + text.substring(lineStart));
        count++;

        String[] result = new String[count];
        for (int i = 0; i < count; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }
}
