package com.alnolix.jllt.common;

import org.eclipse.osgi.util.NLS;

public final class CommonMessages extends NLS {
    
    /**
     * Resolves to "com.alnolix.jllt.common.messages", so the properties file must sit beside this
     * class in the same package.
     */
    public static final String BUNDLE_NAME = CommonMessages.class.getPackage().getName().concat(".messages"); //$NON-NLS-1$

    private CommonMessages() {}
    
    public static String LoadingTool_Name,
    					 LoadingTool_Version,
    					 LoadingTool_VersionMinor,
    					 LoadingTool_VersionMajor,
    					 LoadingTool_VersionRevision,
    					 LoadingTool_VersionLabel,
    					 LoadingTool_PluginFeatureVersion;

    static {
        // Fills each public static String field from the bundle key of the same name; fields must
        // stay public static and non-final.
        NLS.initializeMessages(BUNDLE_NAME, CommonMessages.class);
    }

    
}
