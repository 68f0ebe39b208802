/*
 * Open parses a file into a DOM element once, and callers then walk it with getters that accept a
 * null element and fall back to "", 0 or false, so a missing node anywhere in a lookup chain gives
 * defaults instead of an exception.
 */
package com.gardetia.v8.bootloader.utils;

import android.util.Log;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

/** Reads the update config. A null element gives the defaults of each getter. */
public class XmlManager {

    private static final String TAG = "XmlManager";

    /** Parses the file at path and gives its root element. */
    public Element Open(String path, String channel) throws Exception {
        // channel is only logged.
        Log.i(TAG, "Open " + path + " channel: " + channel);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(path)).getDocumentElement();
    }

    /** The first element named name under element, or null. */
    public Element GetFirstNode(Element element, String name) {
        if (element == null) {
            return null;
        }
        // getElementsByTagName searches all descendants in document order, not just children, so a
        // deeper element of the same name can be the one returned.
        NodeList nodes = element.getElementsByTagName(name);
        return nodes.getLength() > 0 ? (Element) nodes.item(0) : null;
    }

    /** The attribute's text, "" when absent. */
    public String GetAttribute(Element element, String name) {
        return element == null ? "" : element.getAttribute(name);
    }

    /** The attribute's number, 0 when absent or not a number. */
    public int GetIntAttribute(Element element, String name) {
        try {
            return Integer.parseInt(GetAttribute(element, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean GetBoolAttribute(Element element, String name) {
        // Only "true" in any letter case gives true; "1" or "yes" give false.
        return Boolean.parseBoolean(GetAttribute(element, name).trim());
    }
}
