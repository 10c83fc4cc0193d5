/*
 * NLS fills each public static String field from this package's messages bundle, matching field
 * names to keys, when the class first loads.
 */
package com.alnolix.jllt.commandline;

import org.eclipse.osgi.util.NLS;

public final class Messages extends NLS {

    public static final String BUNDLE_NAME = Messages.class.getPackage().getName() + ".messages";
    
    public static String ResultFile_Format;
    public static String File_ErrorMessage_UnableReadTheFile;

    static {
        // initialize resource bundles
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
