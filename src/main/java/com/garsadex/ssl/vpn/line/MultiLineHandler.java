/*
 * Second handler in the chain from getLineHead, extracting lines from a page listing image probes
 * and matching links. Image URLs come from <img src="..."> tags, and links from
 * win_location("...") calls or, only when there are none, from requestOnHttp("...") calls. Images
 * and links are paired by the order in which they appear.
 */
package com.garsadex.ssl.vpn.line;

import com.garsadex.ssl.vpn.common.Log;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MultiLineHandler extends LineHandler {

    private final static String TAG = MultiLineHandler.class.getSimpleName();

    /**
     * Pairing is by position: the i-th link joins the i-th image unit, extra links get units
     * without images, and extra images keep a null link. Example: 2 images and 3 links give 3
     * units, the last one without an image.
     */
    @Override
    public ArrayList<LineUnit> getLines(String content) {
        // base one line start-tag to get lines.
        ArrayList<LineUnit> lineUnits = null;

        if (content == null || content.length() <= 0) {
            return null;
        }

        Log.debug(TAG, "begin mutilLine getLine.");
        lineUnits = new ArrayList<LineUnit>();
        int index = 0;
        String patten = "<img src=\"([^\"]+)\"";

        Matcher matcher = Pattern.compile(patten).matcher(content);
        while (matcher.find()) {
            LineUnit unit = new LineUnit();
            unit.lineImg = matcher.group(1);
            lineUnits.add(unit);
        }

        patten = "win_location\\(\"([^\"]+)\"";
        index = 0;
        matcher = Pattern.compile(patten).matcher(content);
        while (matcher.find()) {
            if (index < lineUnits.size()) {
                LineUnit unit = lineUnits.get(index);
                if (unit != null) {
                    unit.lineLink = matcher.group(1);
                    lineUnits.set(index, unit);
                }
            }
            else {
                LineUnit unit = new LineUnit();
                unit.lineLink = matcher.group(1);
                lineUnits.add(unit);
            }
            index++;
        }

        // The requestOnHttp pattern is tried only when win_location matched nothing.
        if (index <= 0) {
            patten = "requestOnHttp\\(\"([^\"]+)\"";
            matcher = Pattern.compile(patten).matcher(content);
            while (matcher.find()) {
                if (index < lineUnits.size()) {
                    LineUnit unit = lineUnits.get(index);
                    if (unit != null) {
                        unit.lineLink = matcher.group(1);
                        lineUnits.set(index, unit);
                    }
                }
                else {
                    LineUnit unit = new LineUnit();
                    unit.lineLink = matcher.group(1);
                    lineUnits.add(unit);
                }
                index++;
            }
            // With no links at all the result is null even if images were found, so the handler
            // reports no lines.
            if (index == 0) {
                lineUnits = null;
                Log.error(TAG, "multi line get failed." + content);
            }
        }

        return lineUnits;
    }

}
