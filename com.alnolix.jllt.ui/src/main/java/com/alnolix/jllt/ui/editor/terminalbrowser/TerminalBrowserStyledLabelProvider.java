package com.alnolix.jllt.ui.editor.terminalbrowser;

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

/**
 * Styled Label provider used by the navigation viewer in the
 * {@link TerminalBrowserTabPage}.
 * <p>
 * This label provider is designed so that it can be shared by multiple
 * {@link TreeViewer}.<br />
 * The state of this provider is only its unique {@link ILabelProviderListener
 * ILabelProviderListener} list.
 */
public class TerminalBrowserStyledLabelProvider implements DelegatingStyledCellLabelProvider.IStyledLabelProvider {
    /**
     * List of {@link ILabelProviderListener ILabelProviderListeners}.
     */
    private List<ILabelProviderListener> listeners = new ArrayList<ILabelProviderListener>();
       
    /**
     * Must be applied on the UI thread: Display.getCurrent() returns null on other threads.
     */
    public static final StyledString.Styler COMMENT_STYLER = new StyledString.Styler() {
        /* (non-Javadoc)
         * @see org.eclipse.jface.viewers.StyledString.Styler#applyStyles(org.eclipse.swt.graphics.TextStyle)
         */
        @Override
        public void applyStyles(TextStyle textStyle) {
             textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
             textStyle.font = JFaceResources.getFontRegistry().getItalic(JFaceResources.DEFAULT_FONT);
        }
    };

    /**
     * Constructor.
     */
    protected TerminalBrowserStyledLabelProvider() {
    }

    /**
     * Return the icon of the given node
     * @param node the file used to retrieve icon
     * @return the appropriate icon
     */
    @Override
    public Image getImage(Object node) {
        AbstractFile file = (AbstractFile) node;
        Image icon = IconProvider.getIconByFile(file);
        return icon;
    }

    /**
     * Return the styled text for the given node according to its type
     *
     * @param node the node
     * @return the styled text for the given node according to its type
     */
    @Override
    public StyledString getStyledText(Object node) {
        AbstractFile file = (AbstractFile) node;
        
        // Label of the file (mandatory).
        StringBuilder text = new StringBuilder();

        // Name fallback order: displayable name, then file name, then full pathname when the name
        // is empty.
        if (file.getDisplableName() != null && !file.getDisplableName().isEmpty()) {
            text.append(file.getDisplableName());
        } else {
            text.append(file.getName());
            if (text.length() == 0) {
                text.append(file.getPathname());
            }
        }
        
        StyledString styledText = new StyledString(text.toString());

        // Comment of the file (if present).
        if (file.hasComment()) {
            StringBuilder comment = new StringBuilder();
            // The two-space gap separates the comment from the name; it is left out when the file
            // carries only a comment.
            if (!file.isCommentOnly()) {
                comment.append("  "); //$NON-NLS-1$
            }
            comment.append(file.getCommentWithoutSemicolon());
            // The comment is appended after the name in the green italic comment style.
            styledText.append(comment.toString(), COMMENT_STYLER);
        }

        return styledText;
    }

    /**
     * Add a {@link ILabelProviderListener ILabelProviderListener} to the
     * listener list.
     *
     * @param listener the listener to add
     */
    @Override
    public void addListener(ILabelProviderListener listener) {
        listeners.add(listener);
    }

    /**
     * Returns whether altering the value of the given property of the element
     * would affect the label of the specified element.
     *
     * @param element the element
     * @param property the property
     * @return <code>true</code> if the label would be affected,
     *         <code>false</code> otherwise
     */
    @Override
    public boolean isLabelProperty(Object element, String property) {
        // Always false: no property change alone triggers relabelling, so updates come from
        // refresh or replace.
        return false;
    }

    /**
     * Remove a {@link ILabelProviderListener ILabelProviderListener} from the
     * listener list.
     *
     * @param listener the listener to remove
     */
    @Override
    public void removeListener(ILabelProviderListener listener) {
        listeners.remove(listener);
    }

    /**
     * Has no effect since this {@link IStyledLabelProvider} is shared.
     */
    @Override
    public void dispose() {
        // Do not dispose label provider because it may be shared between the
        // different scope browser contents.
    }
}
