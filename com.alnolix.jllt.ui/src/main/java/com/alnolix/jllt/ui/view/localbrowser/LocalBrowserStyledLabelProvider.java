/*
 * Builds each tree label for a local file: an icon from IconProvider, and text made of the display
 * name, falling back to the name and then the pathname, followed by the file's comment in dark
 * green italics. A comment-only file shows just the comment. Listeners are stored but are not
 * notified by this code, and isLabelProperty always answers false.
 */
package com.alnolix.jllt.ui.view.localbrowser;

import com.alnolix.jllt.file.core.dao.AbstractFile;
import com.alnolix.jllt.ui.common.IconProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DelegatingStyledCellLabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;

public class LocalBrowserStyledLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {

    private final List<ILabelProviderListener> listeners = new ArrayList<ILabelProviderListener>();

    /**
     * Default Constructor
     */
    protected LocalBrowserStyledLabelProvider() {
    }

    @Override
    public Image getImage(final Object node) {
        AbstractFile file = (AbstractFile) node;
        Image icon = IconProvider.getIconByFile(file);
        return icon;
    }

    @Override
    public StyledString getStyledText(final Object node) {
        // Example: with an empty display name, an empty name and pathname "/tmp", the text is
        // "/tmp".
        final AbstractFile file = (AbstractFile) node;
        StringBuilder text = new StringBuilder();

        StyledString styledText;
        final String displayableName = file.getDisplableName();

        if (!file.isCommentOnly()) {
            if (displayableName == null || displayableName.isEmpty()) {
                text.append(file.getName());
                if (text.length() == 0) {
                    text.append(file.getPathname());
                }
            } else {
                text.append(file.getDisplableName());
            }

            styledText = new StyledString(text.toString());
        } else {
            styledText = new StyledString();
        }

        // Two spaces separate the comment from the name; they are left out for comment-only files,
        // so that label starts with the comment itself.
        if (file.hasComment()) {
            StringBuilder comment = new StringBuilder();
            if (!file.isCommentOnly()) {
                comment.append("  ");
            }
            comment.append(file.getCommentWithoutSemicolon());
            styledText.append(comment.toString(), COMMENT_STYLER);
        }

        return styledText;
    }

    @Override
    public void addListener(final ILabelProviderListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean isLabelProperty(final Object element, final String property) {
        // False means that a change to an element property never asks for this label to be
        // recomputed.
        return false;
    }

    @Override
    public void removeListener(final ILabelProviderListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void dispose() {
    }

    /**
     * Display.getCurrent() is only non-null on the UI thread, so the styler must be applied from
     * there; the system color and the registry font are managed elsewhere and are not disposed
     * here.
     */
    public static final StyledString.Styler COMMENT_STYLER = new StyledString.Styler() {
        @Override
        public void applyStyles(final TextStyle textStyle) {
            textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
            textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
        }
    };
}
