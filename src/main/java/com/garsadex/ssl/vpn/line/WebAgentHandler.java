/*
 * First handler in the chain from getLineHead, recognising redirect pages and turning them into
 * lines. It tries, in order, a script setTimeout that sets window.location, then a meta refresh
 * tag, then JavaScript variables test_url, imglinks and links, stopping at the first kind that
 * yields a link. A null result means nothing was found and lets the next handler try.
 */
package com.garsadex.ssl.vpn.line;

import com.garsadex.ssl.vpn.common.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebAgentHandler extends LineHandler {

    private final static String TAG = WebAgentHandler.class.getSimpleName();

    @Override
    protected ArrayList<LineUnit> getLines(String content) {
        ArrayList<LineUnit> lineUnits = null;
        String patten = "";

        if (content == null || content.length() <= 0) {
            return null;
        }
        Log.debug(TAG, "begin WebAgent getLine.");

        lineUnits = new ArrayList<LineUnit>();

        int index = 0;
        // Group 1 is the optional whitespace after '=', so the link is group 2; the unescaped '.'
        // in window.location matches any character.
        patten = "<script>setTimeout\\(\"window.location=(\\s*)'([^']+)'";
        Matcher matcher = Pattern.compile(patten).matcher(content);
        // The list starts empty here, so every match appends a new unit with a link and no image.
        while (matcher.find()) {
            if (index < lineUnits.size()) {
                LineUnit unit = lineUnits.get(index);
                if (unit != null) {
                    unit.lineLink = matcher.group(2);
                    lineUnits.set(index, unit);
                }
            }
            else {
                LineUnit unit = new LineUnit();
                unit.lineLink = matcher.group(2);
                lineUnits.add(unit);
            }
            index++;
        }

        if (index <= 0) {
            index = 0;
            // The delay digits before ";url=" are skipped; the link runs to the closing quote of
            // the content attribute.
            patten = "<meta http-equiv=\"refresh\" content=\"\\d+;url=(\\s*)([^\"]+)\">";
            matcher = Pattern.compile(patten).matcher(content);
            while (matcher.find()) {
                if (index < lineUnits.size()) {
                    LineUnit unit = lineUnits.get(index);
                    if (unit != null) {
                        unit.lineLink = matcher.group(2);
                        lineUnits.set(index, unit);
                    }
                }
                else {
                    LineUnit unit = new LineUnit();
                    unit.lineLink = matcher.group(2);
                    lineUnits.add(unit);
                }
                index++;
            }
            if (index <= 0) {
                // Reached only when neither redirect form matched, so the list is still empty and
                // is filled entirely by getVarLinks.
                index = getVarLinks(lineUnits, content);
                if (index == 0) {
                    lineUnits = null;
                }
            }
            return lineUnits;
        }
        return lineUnits;
    }

    /**
     * Returns the number of links found; the first test_url value is appended to each image
     * prefix, e.g. imglinks "a/|b/" with test_url "t.gif" gives "a/t.gif" and "b/t.gif". Links
     * from links are split on '|' and paired with those images by position, so images without
     * links keep a null link and a count of 0 makes getLines return null.
     */
    private int getVarLinks(ArrayList<LineUnit> lineUnits, String content) {
        String[] group;
        Matcher matcher;
        String activeImg = "";
        int index = 0;
        String patten;

        matcher = Pattern.compile("var test_url(\\s*)=(\\s*)\"([^\"]+)\"").matcher(content);
        if (matcher.find()) {
            activeImg = matcher.group(3);
        }

        patten = "var imglinks(\\s*)=(\\s*)\"([^\"]+)\"";
        matcher = Pattern.compile(patten).matcher(content);
        while (matcher.find()) {
            group = matcher.group(3).split("\\|");
            for (String img : group) {
                LineUnit unit = new LineUnit();
                // With no test_url the suffix stays "", and each image URL is used as written.
                unit.lineImg = img + activeImg;
                lineUnits.add(unit);
            }
        }

        patten = "var links(\\s*)=(\\s*)\"([^\"]+)\"";
        matcher = Pattern.compile(patten).matcher(content);
        while (matcher.find()) {
            group = matcher.group(3).split("\\|");
            for (String ser : group) {
                if (index < lineUnits.size()) {
                    LineUnit unit = lineUnits.get(index);
                    if (unit != null) {
                        unit.lineLink = ser;
                        lineUnits.set(index, unit);
                    }
                }
                else {
                    LineUnit unit = new LineUnit();
                    unit.lineLink = ser;
                    lineUnits.add(unit);
                }
                index++;
            }
        }

        return index;
    }

}
