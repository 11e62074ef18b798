/*
 * Turns a change-log page into version entries using a small state machine over pull-parser
 * events. Start and end tags for div, p and li switch three flags; text inside a div and a
 * paragraph that mentions Version opens a new entry, text inside a div and a list item becomes one
 * of its changes, and closing the div stores the entry. Any exception, such as markup the parser
 * rejects, makes the method return null instead of a list.
 */
package com.mivivio.prime.primeMain;

import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

/** The class parses change log html into a list of change log entries.
 *
 */
public class ChangeLogParser {
    /**
     * Parse change log version information from an input stream.
     * @param inputStream The input stream, such as a file or http stream.
     * @return The list of change logs.
     */
    public static ArrayList<ChangeLogInfo> parse(InputStream inputStream) {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            // Buffers the whole stream in memory before parsing, so the parser reads from a byte
            // array rather than the source stream.
            while ((len = inputStream.read(buffer)) > -1) {
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.flush();
            InputStream byteInputStream = new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            ArrayList<ChangeLogInfo> changeLogs = new ArrayList<>();

            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding leaves the parser to work it out from the document.
            parser.setInput(byteInputStream, null);
            int eventType = parser.getEventType();
            boolean readingVersion = false;
            boolean readingEntry = false;
            boolean insideParagraph = false;
            ChangeLogInfo changeLogInfo = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if(eventType == XmlPullParser.START_TAG) {
                    // Found some HTML start tag
                    switch (parser.getName()) {
                        case "div":
                            // Read div contents
                            readingVersion = true;
                            break;
                        case "p":
                            insideParagraph = true;
                            break;
                        case "li":
                            readingEntry = true;
                            break;
                    }
                } else if(eventType == XmlPullParser.END_TAG) {
                    // Found some HTML end tag
                    switch (parser.getName()) {
                        case "div":
                            // Store div contents
                            if (changeLogInfo != null) {
                                // A div with no version paragraph adds nothing.
                                changeLogs.add(changeLogInfo);
                            }
                            changeLogInfo = null;
                            readingVersion = false;
                            break;
                        case "p":
                            insideParagraph = false;
                            break;
                        case "li":
                            readingEntry = false;
                            break;
                    }
                } else if(eventType == XmlPullParser.TEXT) {
                    // Get the data
                    String entry = parser.getText();
                    // Version text must sit inside both a div and a p; otherwise list-item text in
                    // a div is a change, kept only once a version entry exists in that div.
                    if (readingVersion && insideParagraph
                            && entry.contains("Version")) {
                        // The second space-separated word is taken as the version: "Version 1.4.2"
                        // gives "1.4.2"; a single word makes no entry.
                        String[] info = entry.split(" ");
                        if (info.length > 1) {
                            changeLogInfo = new ChangeLogInfo(info[1]);
                        }
                    } else if (readingVersion && readingEntry && changeLogInfo != null) {
                        // Append the data to the version changes.
                        changeLogInfo.addChange(entry);
                    }
                }

                // Advance to next event
                eventType = parser.next();
            }

            // An empty list when the page had no matching divs.
            return changeLogs;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
