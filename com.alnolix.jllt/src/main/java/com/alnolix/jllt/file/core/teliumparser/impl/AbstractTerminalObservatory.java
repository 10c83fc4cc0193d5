/*
 * Turns INI-formatted bytes into a ContentProperty tree: each section gets a ContentProperty
 * created with root as its parent, and each key/value pair of the section is stored on that node.
 * An optional ICustomParser may replace a pair with its own PropertyValueCouple. Read errors are
 * logged rather than thrown, so the caller gets no signal and root may be left partly filled.
 */
package com.alnolix.jllt.file.core.teliumparser.impl;

import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.ICustomParser;
import com.alnolix.jllt.file.core.teliumparser.ITeliumReader;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Set;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.ini4j.Ini;
import org.ini4j.Profile;

public abstract class AbstractTerminalObservatory implements ITeliumReader {

    private static Logger logger = LogManager.getLogger(AbstractTerminalObservatory.class);

    /**
     * The custom parser is asked once per property; when it is null or returns null, the raw
     * property and value are stored unchanged.
     */
    protected void fetchIniContent(ContentProperty root, byte[] tcfContentAsByte, ICustomParser fileLinkParser) {
        try {

            Ini iniParser = new Ini(new ByteArrayInputStream(tcfContentAsByte));
            Set<String> keys = iniParser.keySet();
            // we extract all the tree
            for (String key : keys) {
                ContentProperty sectionTree = new ContentProperty(key, root);
                Profile.Section section = iniParser.get(key);
                Set<String> terminalProperties = section.keySet();
                for (String property : terminalProperties) {
                    String value = section.get(property);
                    // Stays true unless the custom parser produced a couple, so each property is
                    // stored exactly once.
                    boolean useStardard=true;
                    if (fileLinkParser != null) {
                        PropertyValueCouple propertyValueCouple = fileLinkParser.getPropertyValueCoupleForIni(sectionTree, key, property, value);
                        if (propertyValueCouple != null) {
                            sectionTree.putValue(propertyValueCouple);
                            useStardard=false;
                        }
                    } 
                    if(useStardard){
                        sectionTree.putValue(property, value);
                    }
                }

            }
        } catch (IOException e) {
            logger.error("Unable to fetch the terminal information file", e);
        }
    }

    /**
     * Stores every property as-is, with no custom parsing.
     */
    protected void fetchIniContent(ContentProperty root, byte[] tcfContentAsByte) {
        fetchIniContent(root, tcfContentAsByte, null);
    }

}
