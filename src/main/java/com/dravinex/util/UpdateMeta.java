/*
 * Describes an available app update read from an XML document at a URL. parse fetches the document
 * and copies the text of each child element of the root into the public field of the same name.
 * needUpdate then compares the parsed versionCode with the installed package's versionCode. Any
 * field with no matching element stays null.
 */
package com.dravinex.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import com.dravinex.util.log.Log;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class UpdateMeta {

    private static final String TAG = "UpdateMeta";

    /**
     * Kept as the raw text from the XML; needUpdate converts it to an int.
     */
    public String versionCode;

    public String versionName;

    public String features;

    public String url;

    /**
     * True only when versionCode parses to an integer greater than the installed one, e.g. "12"
     * against installed 11. A null or non-numeric value throws NumberFormatException and yields
     * false.
     */
    public boolean needUpdate(Context context) {
        PackageManager packageManager = context
                .getPackageManager();
        String packageName;
        try {
            packageName = context.getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            Log.v(TAG, "Get package " + packageName + " version: " + packageInfo.versionCode);
            int v = Integer.valueOf(versionCode);
            return v > packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Can not find this application, really strange.", e);
        } catch (NumberFormatException e) {
            Log.e(TAG, "Invalid versionCode: " + versionCode, e);
        }
        return false;
    }

    public void update(Context context) {
    }

    /**
     * Instances come only from parse.
     */
    private UpdateMeta() {
    }

    /**
     * Returns null on a malformed URL, a network error or any parse failure. Otherwise it returns
     * an instance whose unmatched fields stay null.
     */
    public static UpdateMeta parse(String urlString, AsyncTask<?, ?, ?> at) {
        URL url = null;
        try {
            url = new URL(urlString);
        } catch (MalformedURLException e) {
            Log.v(TAG, "Invalid url.", e);
            return null;
        }
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
                // the update description needs no document type declarations or external entities
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Parsers that do not support the feature throw here. Turning off entity expansion
                // is the fallback.
                factory.setExpandEntityReferences(false);
            }
            DocumentBuilder db = factory.newDocumentBuilder();
            Document doc = db.parse(url.openStream());
            // Child nodes include whitespace text nodes. Their name "#text" matches no field, so
            // they fall into the NoSuchFieldException branch and are skipped.
            NodeList nl = doc.getDocumentElement().getChildNodes();
            UpdateMeta meta = new UpdateMeta();
            Class<?> clazz = meta.getClass();
            // each child element fills the public field of the same name
            for (int i = 0, N = nl.getLength(); i < N; i++) {
                Node node = nl.item(i);
                try {
                    // getField sees only public fields, so the private TAG can never be filled
                    // from the document.
                    Field filed = clazz.getField(node.getNodeName());
                    Node textNode = node.getFirstChild();
                    // Only the first child is used, so <features>a<b/>c</features> yields just
                    // "a". An empty element has no child and leaves the field null.
                    if (textNode != null && textNode instanceof Text) {
                        filed.set(meta, textNode.getNodeValue());
                    } else {
                        Log.v(TAG, "Value not set: " + textNode);
                    }
                } catch (NoSuchFieldException e) {
                    Log.v(TAG, "Ignore unknown node: " + node.getNodeName());
                }

            }
            return meta;
        } catch (IOException e) {
            Log.v(TAG, "Network error.", e);
        } catch (Exception e) {
            Log.v(TAG, "Unknow error.", e);
        }
        return null;
    }
}
