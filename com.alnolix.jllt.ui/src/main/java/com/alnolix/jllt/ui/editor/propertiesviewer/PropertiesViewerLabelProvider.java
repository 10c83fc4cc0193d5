/*
 * Renders the rows of a properties tree as styled, colored cells. Column 0 shows a content
 * property's key in bold, or a property label in a style chosen by its value type; the label is
 * translated through the message bundle when it is a bundle key. Every other column builds a
 * styled string from the value pair's display and real values, sets an icon for links and
 * booleans, and right-aligns numeric and hexa kinds. Tooltips and a gradient progress bar also
 * branch on the value type, but the progress handling runs only when the cell's column header
 * equals the editor's value-column label.
 */
package com.alnolix.jllt.ui.editor.propertiesviewer;

import com.alnolix.jllt.core.Messages;
import com.alnolix.jllt.core.util.StringUtils;
import com.alnolix.jllt.file.core.teliumparser.ContentProperty;
import com.alnolix.jllt.file.core.teliumparser.PropertyValueCouple;
import com.alnolix.jllt.file.core.teliumparser.ValueType;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.UIUtil;

import java.text.NumberFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.StyledCellLabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.jface.viewers.StyledString.Styler;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.TextStyle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TreeItem;

public class PropertiesViewerLabelProvider extends StyledCellLabelProvider {

  private static final String FONT_COURIER_NEW = "Courier New"; //$NON-NLS-1$

  /**
   * Both colors come from Display.getCurrent() when the class loads, so the class is expected to
   * load on the UI thread; the start color is opaque (alpha 255) and the end color fully
   * transparent (alpha 0).
   */
  private static final Color PROGRESS_START_COLOR = new Color(Display.getCurrent(), 170, 250, 50, 255);
  private static final Color PROGRESS_END_COLOR   = new Color(Display.getCurrent(), 65, 235, 120, 0);

  /**
   * Looked up once and used only to translate property labels in column 0.
   */
  private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(Messages.BUNDLE_NAME);


  /**
   * Bold default font for content property keys; like the stylers below, it uses system colors,
   * which the display owns.
   */
  public static final Styler STYLE_CONTENT_PROPERTY = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
      textStyle.font = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
    }
  };

  public static final Styler STYLE_PROPERTY = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_BLACK);
      textStyle.font = UIUtil.FONT_DEFAULT;
    }
  };

  public static final Styler STYLE_ERROR = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_RED);
      textStyle.font = UIUtil.FONT_DEFAULT;
    }
  };

  public static final Styler STYLE_INFORMATION = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_GREEN);
      textStyle.font = UIUtil.FONT_DEFAULT;
    }
  };

  public static final Styler STYLE_LINK = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_BLUE);
      textStyle.font = UIUtil.FONT_DEFAULT;
    }
  };

  /**
   * The three monospaced stylers color a value cell's parts: display value, real value and the
   * gray 'h' hexa suffix.
   */
  public static final Styler STYLE_VALUE_TO_DISPLAY = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_CYAN);
      textStyle.font = UIUtil.FONT_MONOSPACED;
    }
  };

  public static final Styler STYLE_REAL_VALUE = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_DARK_BLUE);
      textStyle.font = UIUtil.FONT_MONOSPACED;
    }
  };

  public static final Styler STYLE_HEXA_VALUE = new Styler() {
    
    public void applyStyles(final TextStyle textStyle) {
      textStyle.foreground = Display.getCurrent().getSystemColor(SWT.COLOR_GRAY);
      textStyle.font = UIUtil.FONT_MONOSPACED;
    }
  };



  /**
   * Text and style ranges are gathered in one StyledString, and the finally block pushes them to
   * the cell even when value conversion throws.
   */
  public void update(final ViewerCell cell) {
    final Object elementObj = cell.getElement();
    StyledString text = new StyledString();
    
    // Column 0 holds the label; every other column index falls to the default branch and renders
    // the value.
    final int columnIndex = cell.getColumnIndex();
    try {
      switch (columnIndex) {
      case 0:
        if (elementObj instanceof ContentProperty) {
          final ContentProperty contentProperty = (ContentProperty) elementObj;
          text.append(contentProperty.getKey(), STYLE_CONTENT_PROPERTY);
        } else if (elementObj instanceof PropertyValueCouple) {
          final PropertyValueCouple propertyValueCouple = (PropertyValueCouple) elementObj;
          Styler style;
          if (propertyValueCouple.getType() == ValueType.INFORMATION) {
            style = STYLE_INFORMATION;
          } else if (propertyValueCouple.getType() == ValueType.ERROR) {
            style = STYLE_ERROR;
          } else {
            style = STYLE_PROPERTY;
          }
          String property = propertyValueCouple.getProperty();
          // Labels that are not bundle keys are shown unchanged.
          if (BUNDLE.containsKey(property)) {
            property = BUNDLE.getString(property);
          }
          text.append(property, style);
        }
        break;
        
      default:
        if (elementObj instanceof PropertyValueCouple) {
        	final PropertyValueCouple propertyValueCouple = (PropertyValueCouple) elementObj;
          final ValueType valueType = propertyValueCouple.getType();
    	    final String propertyValue = propertyValueCouple.getValue();
    
      	  Image imageToDisplay = null;
          // With a null value no text is added, and the image is still set to null below, which
          // clears an icon left on a reused cell.
          if (propertyValue != null) {
        	  // Index 0 feeds the real value and index 1 the display value; either may be null and
        	  // is checked before use.
        	  final String[] values = propertyValueCouple.getValuesToDisplay();
        	  String realValue = values[0];
        	  String valueToDisplay = values[1];

        	  boolean isRightAlignValueToDisplay = false;
      	  
            // This switch only picks an icon or right alignment, except for ERROR and INFORMATION,
            // which append the raw value in red or green before the display and real values that
            // follow.
            switch (valueType) {

              case FILE_LINK:
                imageToDisplay = IconProvider.LINK;
                break;
               
              case INTEGER:
              case DECIMAL:            
              case FILE_SIZE:
              case VERSION:
            	  isRightAlignValueToDisplay = true;
                break;
               
              case HEXA:
              case HEXA_NO_CONVERSION:
            	  isRightAlignValueToDisplay = true;
                break;
                
              case BOOLEAN:
                if ("1".equals(propertyValue)) { //$NON-NLS-1$
                  imageToDisplay = IconProvider.CHECKED;
                } else {
                  imageToDisplay = IconProvider.UNCHECKED;
                }
                break;
                
              case ERROR:
            	  text.append(propertyValue, STYLE_ERROR);
                break;

              case INFORMATION:
            	  text.append(propertyValue, STYLE_INFORMATION);
            	  break;
            	  
              default:
                break;
            }
    
      		if (valueToDisplay != null) {
		    		if (isRightAlignValueToDisplay) {
		    			// Numeric and hexa display values are left-padded to 8 characters so short
		    			// numbers line up on the right.
		    			valueToDisplay = StringUtils.padLeftSpace(valueToDisplay, 8);
		    		}
        		// When a real value follows, the display value is right-padded to 30 characters so
        		// the real values start at the same column; STRING_TO_DISPLAY shows only the
        		// display value.
        		if ((realValue != null) && (valueType != ValueType.STRING_TO_DISPLAY)) {
        			text.append(StringUtils.padRightSpace(valueToDisplay, 30), STYLE_VALUE_TO_DISPLAY);
        		} else {
        			text.append(valueToDisplay, STYLE_VALUE_TO_DISPLAY);
        		}
    		}
    		if ((realValue != null) && (valueType != ValueType.STRING_TO_DISPLAY)) {
    			// The real value takes the right alignment only when no display value has already
    			// used it.
    			if (isRightAlignValueToDisplay && (valueToDisplay == null)) {
	    			realValue = StringUtils.padLeftSpace(realValue, 8);
	    		}
    			text.append(realValue, STYLE_REAL_VALUE);
    			// All three hexa kinds get an 'h' suffix, so a real value "1F" renders as "1Fh".
    			if ((valueType == ValueType.HEXA) || (valueType == ValueType.HEXA_NO_CONVERSION) || (valueType == ValueType.HEXA_NO_CONVERSION_LONG)) {
    				text.append('h', STYLE_HEXA_VALUE);
    			}
      		}
        }
          
        // Set on every value-column update, null included, so icons do not persist from a previous
        // element.
        cell.setImage(imageToDisplay);
      }
      break;
    }

    } catch (final NumberFormatException nfe) {
      // The exception message is appended after any text already built, in the error style.
      text.append(nfe.getLocalizedMessage(), STYLE_ERROR);
    } finally {
      cell.setText(text.toString());
      cell.setStyleRanges(text.getStyleRanges());
      super.update(cell);
    }
  }


  /**
   * Uses the default locale's grouping, so in an English locale 1234567 becomes "1,234,567".
   */
  private String formatInteger(final Integer value) {
    final NumberFormat integerFormat = NumberFormat.getIntegerInstance(Locale.getDefault());
    return integerFormat.format(value);
  }


  /**
   * Returns the content key, the link target for FILE_LINK, a used/free/total summary for progress
   * in the value column, or the raw value; other elements get null.
   */
  public String getToolTipText(final Object element) {
    if (element instanceof ContentProperty) {
      final ContentProperty contentProperty = (ContentProperty) element;
      return contentProperty.getKey();
    } else if (element instanceof PropertyValueCouple) {
      final PropertyValueCouple propertyValueCouple = (PropertyValueCouple) element;
      if (propertyValueCouple.getType() == ValueType.FILE_LINK) {
        return propertyValueCouple.getFirstPossibleValue();
      } else if ( (propertyValueCouple.getType() == ValueType.PROGRESS) && PropertiesViewerEditor.COLUMN_LABEL_VALUE.equals(((TreeViewerColumn) getColumn()).getColumn().getText())) {
        final int[] progression = propertyValueCouple.getProgressionValues();
        // Free is total minus used, so progression {300, 1000} yields "[300 | 700] 1,000" in an
        // English locale.
        final int free = progression[1] - progression[0];
        StringBuilder progressionStr = new StringBuilder();
        progressionStr.append('[').append(formatInteger(progression[0])).append(" | ").append(formatInteger(free)).append("] ").append(formatInteger(progression[1])); //$NON-NLS-1$ //$NON-NLS-2$
        return progressionStr.toString();
      } else {
        return propertyValueCouple.getValue();
      }
    }
    return null;
  }


  /**
   * The bar is drawn before super.paint so the cell text is painted over it.
   */
  protected void paint(final Event event, final Object element) {
    if (element instanceof PropertyValueCouple) {
      final PropertyValueCouple propertyValueCouple = (PropertyValueCouple) element;
      if ( (propertyValueCouple.getType() == ValueType.PROGRESS) && PropertiesViewerEditor.COLUMN_LABEL_VALUE.equals(((TreeViewerColumn) getColumn()).getColumn().getText())) {
        paintProgress(event, propertyValueCouple);
      }
    }
    super.paint(event, element);
  }


  private void paintProgress(final Event event, final PropertyValueCouple propertyValueCouple) {
    final GC gc = event.gc;

    final int[] progression = propertyValueCouple.getProgressionValues();
    // Multiplying as a long avoids int overflow for large counts; {300, 1000} gives 30. The total
    // at index 1 must be nonzero.
    final int percentage = (int) ( (progression[0] * 100L) / progression[1]);

    // The original colors are kept because the outline below is drawn with them swapped.
    final Color foreground = gc.getForeground();
    final Color background = gc.getBackground();

    gc.setForeground(PROGRESS_START_COLOR);
    gc.setBackground(PROGRESS_END_COLOR);

    final Rectangle bounds = ((TreeItem) event.item).getBounds(event.index);

    // One pixel is removed so the outline fits inside the cell; a 201-pixel cell at 30% fills (200
    // * 30) / 100 = 60 pixels.
    final int fullWidth = bounds.width - 1;
    final int width = (fullWidth * percentage) / 100;
    // false makes the gradient horizontal, running from the start color on the left to the end
    // color on the right.
    gc.fillGradientRectangle(event.x, event.y, width, event.height, false);

    // The outline is drawn in the gc's original background color.
    gc.setForeground(background);
    gc.setBackground(foreground);
    gc.drawRectangle(event.x, event.y, fullWidth, event.height);
    
    // A rounded outline with 8-pixel corner arcs is drawn over the same bounds as the square one.
    gc.drawRoundRectangle(event.x, event.y, fullWidth, event.height, 8, 8);
  }
}
