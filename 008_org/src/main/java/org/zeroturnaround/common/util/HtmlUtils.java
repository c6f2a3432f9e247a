/*
 * Builds small HTML fragments by plain string concatenation for UI text, and pulls href values out
 * of HTML. The helpers nest: h3 wraps largeText in fat, smallFat wraps a 10px span in fat, and
 * html or htmlStyled wrap a finished body in an html root. Arguments are inserted unchanged, so
 * callers pass ready markup.
 */
package org.zeroturnaround.common.util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class HtmlUtils {

    private HtmlUtils() {
    }

    /**
     * Group 1 captures the href value, quoted or not, up to the first whitespace, '>' or '"'. For
     * example, <a class="x" href="page.html"> yields page.html. The pattern is case-insensitive,
     * so <A HREF=...> matches too.
     */
    private static final Pattern PATTERN_HTML_AHREF = Pattern.compile("\\<\\s*a\\s*(?:[\\S]*\\s)*?\\s*?href\\s*=\\s*\\\"?([^\\s>\"]+)\\\"?\\s*?\\>", Pattern.MULTILINE
            | Pattern.CASE_INSENSITIVE);

    public static String[] extractAllLinks(final String text) {
        Matcher m = PATTERN_HTML_AHREF.matcher(text);
        List<String> result = new ArrayList<String>();
        // Collects every match in document order; text with no match gives an empty array.
        while (m.find()) {
            result.add(m.group(1));
        }
        return result.toArray(new String[0]);
    }

    public static String html(final String str) {
        return "<html>" + str + "</html>";
    }

    public static String htmlStyled(final String style, final String body) {
        return "<html><head><style>" + style + "</style></head><body>" + body + "</body></html>";
    }

    public static String jRebel() {
        return html("JRebel");
    }

    public static String h1(final String str) {
        return "<h1 style=\"margin:0;\">" + str + "</h1>";
    }

    public static String h2(final String str) {
        return "<h2 style=\"margin:0;\">" + str + "</h2>";
    }

    public static String h3(final String str) {
        return "<span style=\"margin:0;\">" + fat(largeText(str)) + "</span>";
    }

    public static String color2HtmlHex(final Color color) {
        // getRGB returns ARGB. For opaque red 0xFFFF0000 the hex is "ffff0000", and substring(2)
        // drops the alpha byte, giving "#ff0000".
        return "#" + Integer.toHexString(color.getRGB()).substring(2);
    }

    public static String color(final String str, final Color color) {
        return "<span style=\"color:" + color2HtmlHex(color) + ";\">" + str + "</span>";
    }

    public static String color(final String str, final String color) {
        return "<span style=\"color:" + color + ";\">" + str + "</span>";
    }

    public static String largeText(final String str) {
        return textSize(str, 11);
    }

    public static String textSize(final String str, int size) {
        return "<span style=\"font-size:" + size + "px;\">" + str + "</span>";
    }

    public static String smallFat(final String str) {
        return fat(textSize(str, 10));
    }

    public static String fat(final String str) {
        return "<span style=\"font-weight:bold;\">" + str + "</span>";
    }

    public static String fatColors(final String str, final String color, final String background) {
        return "<span style=\"font-weight:bold;color:" + color + ";background:" + background + ";\">" + str + "</span>";
    }

    public static String whiteSpace(final int count) {
        // A count of 0 gives an empty string; each unit adds one non-breaking space entity.
        return StringUtils.repeat("&nbsp;", count);
    }

    public static String link(String link, String label) {
        return String.format("<a href=\"%s\">%s</a>", link, label);
    }
}
