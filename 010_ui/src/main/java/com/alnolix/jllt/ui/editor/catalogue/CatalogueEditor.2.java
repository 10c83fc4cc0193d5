package com.alnolix.jllt.ui.editor.catalogue;
import com.alnolix.jllt.file.core.dao.local.LocalFile;
import com.alnolix.jllt.file.core.event.IFileListener;
import com.alnolix.jllt.file.core.teliumparser.impl.ProductCodeUtils;
import com.alnolix.jllt.ui.Messages;
import com.alnolix.jllt.ui.browser.FileBrowser;
import com.alnolix.jllt.ui.common.IconProvider;
import com.alnolix.jllt.ui.common.PopupComposite;
import com.alnolix.jllt.ui.common.TextWithEnhancedSelection;
import com.alnolix.jllt.ui.common.UIUtil;
import com.alnolix.jllt.ui.view.localbrowser.LocalBrowserContentProvider;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.part.EditorPart;
import org.osgi.service.prefs.Preferences;

/**
 * Catalogue Editor - editing catalogue entries
 */
public class CatalogueEditor extends EditorPart implements IPartListener2, IFileListener {

	/** preferences */
	private static final Preferences PREFERENCES = ConfigurationScope.INSTANCE.getNode("com.alnolix.jllt.preferences.editor.catalogue");

	private LocalFile catalogueFile; // catalogue file to edit
	private DuplicatesInnerFilesFilter duplicatesDetailsInnerFilesFilter;
	private InnerFilesLabelProvider labelProvider;
	private IStatusLineManager statusLineManager;

	private SashForm filesAndDetailSash;

	private Composite filesCp;

	private Composite tabCp;
	private CLabel allTab;
	private CLabel duplicatesTab;
	private CLabel missingTab;

	private Color originalFieldWhiteBackground;
	private Color originalFieldBlackForeground;
	private Color originalFieldGrayBackground;
	private Color modifiedColor;
	private Color errorColor;

	private int originalAutomaticPrefixFontHeight;

	/* filename */
	private Composite filenameCp;
	private CLabel automaticPrefixBtn;
	private TextWithEnhancedSelection filenameTxt;
	private int filenameHeight;
	private Label productCodeLbl;
	private Button productCodeBtn;
	private PopupComposite productCodePopup;
	private TableViewer productCodeTable;
	private Button automaticDirectiveBtn;

	/* files list buttons */
	private Button addFileBtn;
	private Button addCommentBtn;

	/* catalogue magic pop-up */
	private PopupComposite cpMagicDrop;

	private Group usbMltOptionsGrp;
	private GridData usbMltOptionsGrpData;
	private Button[] usbMltFilesOption;
	private TextWithEnhancedSelection usbIpAddressTxt;
	private TextWithEnhancedSelection usbPortTxt;
	private Label usbMltConfigurationLbl;
	private TextWithEnhancedSelection usbMltConfigurationTxt;
	private Button usbMltExportBtn;
	private Button usbMltCancelBtn;

	private Composite rightPanelCp;

	/* item details */
	private Group detailGrp;
	private Button removeBtn;
	private Button expandBtn;

	private Label filePathLbl;
	private TextWithEnhancedSelection filePathTxt;
	private Button filePathBtn;

	private Group fileLocationGrp;
	private Button[] fileLocationsRadio;

	private Group fileDestinationGrp;
	private Button[] fileDestinationsRadio;
	private TextWithEnhancedSelection fileDestinationTxt;

	private Label commentLbl;
	private TextWithEnhancedSelection commentTxt;

	/* duplicates details */
	private Group duplicatesDetailGrp;
	private Table duplicatesTable;
	private TreeViewer duplicatesTree;

	private Button removeDuplicatesSelectionBtn;
	private Label duplicatesSeparator;

	private GridData usbSpan4Data;

	private GridData mltSpan4Data;

	/**
	 * Builds the whole editor form. The order of steps matters: catalogueFile must already be set,
	 * because its extension is read for the product code label. labelProvider and
	 * duplicatesDetailsInnerFilesFilter are read when the duplicates tree is configured, so they
	 * must hold their values by then.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// set form color scheme
		originalFieldGrayBackground = parent.getBackground();
		// modified field background
		modifiedColor = UIUtil.getSystemColor(SWT.COLOR_LIST_SELECTION);
		// error color
		errorColor = UIUtil.getSystemColor(SWT.COLOR_RED);

		// panel
		GridLayout parentCpLayout = new GridLayout(2, false);
		parentCpLayout.horizontalSpacing = 0;
		parentCpLayout.verticalSpacing = 0;
		parentCpLayout.marginLeft = 0;
		parentCpLayout.marginRight = 0;
		parentCpLayout.marginTop = 0;
		parentCpLayout.marginBottom = 0;
		parent.setLayout(parentCpLayout);

		statusLineManager = getEditorSite().getActionBars().getStatusLineManager();

		// browse to this file button
		Button browseThisBtn = new Button(parent, SWT.FLAT);
		browseThisBtn.setToolTipText(Messages.Toolbar_BrowseToThisFile_ToolTip);
		browseThisBtn.setImage(IconProvider.BROWSE_THIS);
		browseThisBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				FileBrowser.getLocalInstance().openSelectedFile(catalogueFile, null, true);
				setFocus();
			}
		});
		GridData browseThisData = new GridData();
		browseThisBtn.setLayoutData(browseThisData);

		// filename panel
		filenameCp = new Composite(parent, SWT.BORDER);
		GridLayout filenameCpLayout = new GridLayout(6, false);
		filenameCpLayout.horizontalSpacing = 0;
		filenameCpLayout.verticalSpacing = 0;
		filenameCpLayout.marginWidth = 0;
		filenameCpLayout.marginHeight = 0;
		filenameCpLayout.marginLeft = 1;
		filenameCp.setLayout(filenameCpLayout);
		GridData filenameCpData = new GridData(SWT.FILL, SWT.NONE, true, false);
		filenameCp.setLayoutData(filenameCpData);

		// automatic filename prefix
		automaticPrefixBtn = new CLabel(filenameCp, SWT.SHADOW_OUT);
		automaticPrefixBtn.setText(Messages.CatalogueEditor_Form_AutomaticPrefixOff);
		automaticPrefixBtn.setToolTipText(Messages.CatalogueEditor_Form_AutomaticPrefix_ToolTip);
		automaticPrefixBtn.setMargins(4, 2, 4, 0);
		// keeps the original font height for later label updates
		originalAutomaticPrefixFontHeight = automaticPrefixBtn.getFont().getFontData()[0].getHeight();

		// filename edit
		filenameTxt = new TextWithEnhancedSelection(filenameCp, SWT.SINGLE);
		GridData filenameTxtData = new GridData(SWT.FILL, SWT.CENTER, true, false);
		filenameTxt.setLayoutData(filenameTxtData);
		UIUtil.changeFontAndStyle(filenameTxt, 2, 0);

		// Measured after the font change above, so it reflects the enlarged filename font. Several
		// labels and buttons reuse it as their heightHint so the filename row lines up.
		filenameHeight = filenameTxt.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;

		// set automatic prefix label height for cosmetic reason
		GridData automaticPrefixBtnData = new GridData(SWT.LEFT, SWT.CENTER, false, false);
		automaticPrefixBtnData.heightHint = filenameHeight;
		automaticPrefixBtn.setLayoutData(automaticPrefixBtnData);

		// Production code label
		productCodeLbl = new Label(filenameCp, SWT.RIGHT);
		GridData productCodeData = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
		// A -1 indent pulls the extension label one pixel left so it sits against the filename
		// text.
		productCodeData.horizontalIndent = -1;
		productCodeData.heightHint = filenameHeight;
		productCodeLbl.setLayoutData(productCodeData);

		UIUtil.changeFontAndStyle(productCodeLbl, 2, 0);
		// extension of the catalogue file
		productCodeLbl.setText(".".concat(catalogueFile.getExtension()));

		// production code button
		productCodeBtn = new Button(filenameCp, SWT.ARROW | SWT.DOWN);

		GridData productCodeBtnData = new GridData(SWT.DEFAULT, filenameHeight);

		productCodeBtn.setLayoutData(productCodeBtnData);

		// list of products code
		final Object[] productsArray = ProductCodeUtils.getProductsMap().values().toArray();

		// specific drop-list
		final ArrayContentProvider productCodeContentProvider = new ArrayContentProvider();
		final ProductCodeLabelProvider productCodeLabelProvider = new ProductCodeLabelProvider();

		productCodePopup = new PopupComposite(parent.getShell(), SWT.BORDER, true);
		productCodePopup.setLayout(new FillLayout());

		productCodeTable = new TableViewer(productCodePopup, 66064);
		// Columns are set up before content and label providers, so rows render into existing
		// columns once the input is set.
		initProductCodeColumns(productCodeTable);

		productCodeTable.setContentProvider(productCodeContentProvider);
		productCodeTable.setLabelProvider(productCodeLabelProvider);
		productCodeTable.setInput(productsArray);

		// toolbar
		createToolbar(filenameCp);

		// retrieve the default foreground/background colors from the filename field
		originalFieldBlackForeground = filenameTxt.getForeground();
		originalFieldWhiteBackground = filenameTxt.getBackground();

		filenameCp.setBackground(originalFieldWhiteBackground);
		productCodeLbl.setBackground(originalFieldWhiteBackground);

		// main panel
		filesAndDetailSash = new SashForm(parent, SWT.HORIZONTAL);
		// Spans both columns of the parent grid, under the browse button and the filename panel.
		GridData filesAndDetailSashData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		filesAndDetailSash.setLayoutData(filesAndDetailSashData);
		filesAndDetailSash.setLayout(new GridLayout());

		// files panel
		filesCp = new Composite(filesAndDetailSash, SWT.NONE);
		GridLayout fileCpLayout = new GridLayout(3, false);
		fileCpLayout.marginLeft = 0;
		fileCpLayout.marginRight = 0;
		fileCpLayout.marginTop = 0;
		fileCpLayout.marginBottom = 0;
		fileCpLayout.horizontalSpacing = 0;
		fileCpLayout.verticalSpacing = 0;
		filesCp.setLayout(fileCpLayout);
		filesCp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// buttons for files panel
		automaticDirectiveBtn = new Button(filesCp, SWT.TOGGLE);
		automaticDirectiveBtn.setToolTipText(Messages.CatalogueEditor_Form_AutomaticDestination_ToolTip);
		// Automatic directive defaults to on when no preference is stored.
		boolean automaticDirectiveState = PREFERENCES.getBoolean("auto-directive", true);
		automaticDirectiveBtn.setSelection(automaticDirectiveState);
		updateAutomaticDirectiveIcon();
		GridData automaticDestinationBtnData = new GridData(SWT.RIGHT, SWT.NONE, true, false);
		automaticDirectiveBtn.setLayoutData(automaticDestinationBtnData);

		// add file button
		addFileBtn = new Button(filesCp, SWT.PUSH);
		addFileBtn.setText(Messages.CatalogueEditor_Form_AddFiles);
		addFileBtn.setToolTipText(Messages.CatalogueEditor_Form_AddFiles_ToolTip);
		addFileBtn.setImage(IconProvider.ENTRY_ADD);
		GridData addFileBtnData = new GridData(SWT.RIGHT, SWT.NONE, false, false);
		addFileBtn.setLayoutData(addFileBtnData);

		// add comment button
		addCommentBtn = new Button(filesCp, SWT.PUSH);
		addCommentBtn.setToolTipText(Messages.CatalogueEditor_Form_AddComment_ToolTip);
		addCommentBtn.setImage(IconProvider.COMMENT_ADD);
		GridData addCommentBtnData = new GridData(SWT.RIGHT, SWT.NONE, false, false);
		addCommentBtn.setLayoutData(addCommentBtnData);
		
		// and the list of files
		loadInnerFiles();

		// right panel
		rightPanelCp = new Composite(filesAndDetailSash, SWT.NONE);
		GridLayout rightPanelCpLayout = new GridLayout();
		rightPanelCpLayout.horizontalSpacing = 0;
		rightPanelCpLayout.verticalSpacing = 0;
		rightPanelCpLayout.marginLeft = 0;
		rightPanelCpLayout.marginRight = 0;
		rightPanelCpLayout.marginTop = 0;
		rightPanelCpLayout.marginBottom = 0;
		rightPanelCp.setLayout(rightPanelCpLayout);
		rightPanelCp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		// Grid data definition helpers
		usbSpan4Data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		// Fixed 39-pixel height for the options spanning all four columns of the USB/MLT group.
		// mltSpan4Data is set on several buttons below.
		usbSpan4Data.heightHint = 39;

		mltSpan4Data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		mltSpan4Data.heightHint = 39;

		GridData usbMltSpan4Data = new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1);
		usbMltSpan4Data.heightHint = 39;

		/* USB/MLT file creator */
		usbMltOptionsGrp = new Group(rightPanelCp, SWT.NONE);
		usbMltOptionsGrpData = new GridData(GridData.FILL_HORIZONTAL);
		// Excluded and hidden, the group takes no space in the right panel until it is shown.
		usbMltOptionsGrpData.exclude = true;
		usbMltOptionsGrp.setLayoutData(usbMltOptionsGrpData);
		usbMltOptionsGrp.setLayout(new GridLayout(4, false));
		usbMltOptionsGrp.setVisible(false);

		// Nine slots, filled below in a different order from their indices.
		usbMltFilesOption = new Button[9];
		// TRACES_IP.TXT
		usbMltFilesOption[0] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[0].setLayoutData(mltSpan4Data);
		usbMltFilesOption[0].setText(Messages.CatalogueEditor_Form_Usb_File_TracesIpTxt);
		usbMltFilesOption[0].setToolTipText("TRACES_IP.TXT");
		boolean checkValue = PREFERENCES.getBoolean("trace-ip-txt", false);
		usbMltFilesOption[0].setSelection(checkValue);

		// validate IP address
		Runnable validateIpAddress = new Runnable() {

			// An empty address is accepted without an error. Only non-empty text is checked
			// against IPADDRESS_PATTERN.
			public void run() {
				final String ipAddress = usbIpAddressTxt.getText();
				if (!ipAddress.isEmpty() && !IPADDRESS_PATTERN.matcher(ipAddress).matches()) {
					UIUtil.setWorkspaceStatusMessage(statusLineManager,Messages.CatalogueEditor_Error_Usb_InvalidIpAddress,UIUtil.MessageType.ERROR_MESSAGE);
					if(!usbIpAddressTxt.isDisposed()){
					// The error color and the refocus are deferred with asyncExec. The inner
					// dispose check covers a widget disposed before the runnable runs.
					usbIpAddressTxt.getDisplay().asyncExec(new Runnable() {

						public void run() {
							if(!usbIpAddressTxt.isDisposed()){
								usbIpAddressTxt.setForeground(errorColor);
								usbIpAddressTxt.forceFocus();
							}
						}
					});
				}
				} else {
						usbIpAddressTxt.setForeground(originalFieldBlackForeground);
				}					
			}
		};
		
		usbIpAddressTxt = new TextWithEnhancedSelection(usbMltOptionsGrp, SWT.SINGLE, validateIpAddress);
		GridData usbIpAddressTxtData = new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1);
		usbIpAddressTxtData.horizontalIndent = 15;
		usbIpAddressTxt.setLayoutData(usbIpAddressTxtData);
		usbIpAddressTxt.setText(getMyIpAddress());
		usbIpAddressTxt.setToolTipText(Messages.CatalogueEditor_Form_Usb_IpAddress_ToolTip);
		// The IP address and port can only be edited when the TRACES_IP.TXT option is stored as
		// checked.
		usbIpAddressTxt.setEditable(checkValue);
		

		// port is only valid for TRACE_IP_TXT
		Runnable validatePort = new Runnable() {

			// An empty port is accepted. Any text that is not an integer becomes 0 and fails the
			// range check below. The foreground is reset first so a corrected value loses the
			// error color. For example, "514" is kept, and both "70000" and "abc" are rejected.
			public void run() {
				usbPortTxt.setForeground(originalFieldBlackForeground);
				String port = usbPortTxt.getText();
				if (!port.isEmpty()) {
					int portInt;
					try {
						portInt = Integer.parseInt(port);
					} catch (NumberFormatException e) {
						portInt = 0;
                    }
					// Valid ports run from 1 to 65535 (0xffff).
					if (portInt < 1 || portInt > 0xffff) {
						UIUtil.setWorkspaceStatusMessage(statusLineManager,Messages.CatalogueEditor_Error_Usb_InvalidPortNumber,UIUtil.MessageType.ERROR_MESSAGE);
						if(!usbPortTxt.isDisposed()){
							// Setting the color and focus is posted to a later UI cycle. The
							// dispose check is repeated inside because the widget may be gone by
							// the time the runnable runs.
							usbPortTxt.getDisplay().asyncExec(new Runnable() {

								public void run() {
									if(!usbPortTxt.isDisposed()){
										usbPortTxt.setForeground(errorColor);
										usbPortTxt.forceFocus();
									}
								}
							});
						}
					}
				} 
			}
		};
		
		usbPortTxt = new TextWithEnhancedSelection(usbMltOptionsGrp, SWT.SINGLE, validatePort);

		// The port defaults to 514 when no preference is stored.
		String port = PREFERENCES.get("port", "514");
		usbPortTxt.setText(port);
		usbPortTxt.setToolTipText(Messages.CatalogueEditor_Form_Usb_Port_ToolTip);
		usbPortTxt.setEditable(checkValue);
		GridData usbPortTxtData = new GridData(40, SWT.DEFAULT);
		usbPortTxt.setLayoutData(usbPortTxtData);

		// DEBUG.INI
		usbMltFilesOption[1] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[1].setLayoutData(mltSpan4Data);
		usbMltFilesOption[1].setText(Messages.CatalogueEditor_Form_Usb_File_DebugIni);
		usbMltFilesOption[1].setToolTipText("DEBUG.INI");
		checkValue = PREFERENCES.getBoolean("debug-ini", false);
		usbMltFilesOption[1].setSelection(checkValue);

		// UPDATE
		usbMltFilesOption[2] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[2].setLayoutData(usbSpan4Data);
		usbMltFilesOption[2].setText(Messages.CatalogueEditor_Form_Mlt_File_Update);
		usbMltFilesOption[2].setToolTipText("update");
		checkValue = PREFERENCES.getBoolean("update", false);
		usbMltFilesOption[2].setSelection(checkValue);

		// AUTO-RESET
		usbMltFilesOption[3] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[3].setLayoutData(mltSpan4Data);
		usbMltFilesOption[3].setText(Messages.CatalogueEditor_Form_Usb_File_AutoReset);
		usbMltFilesOption[3].setToolTipText("auto-reset");
		checkValue = PREFERENCES.getBoolean("auto-reset", false);
		usbMltFilesOption[3].setSelection(checkValue);

		// AUTO-PROD
		usbMltFilesOption[5] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		// This is a copy so the indent applies to this button only, not to every control sharing
		// mltSpan4Data.
		GridData copyData = GridDataFactory.copyData(mltSpan4Data);
		copyData.horizontalIndent = 20;
		usbMltFilesOption[5].setLayoutData(copyData);
		usbMltFilesOption[5].setText(Messages.CatalogueEditor_Form_Usb_File_AutoProd);
		// This moves the button 30 pixels right of its current position, on top of the 20-pixel
		// horizontalIndent in its own copy of the grid data.
		usbMltFilesOption[5].setLocation(usbMltFilesOption[5].getLocation().x + 30, usbMltFilesOption[5].getLocation().y);
		usbMltFilesOption[5].setToolTipText("auto-prod");
		checkValue = PREFERENCES.getBoolean("auto-prod", false);
		usbMltFilesOption[5].setSelection(checkValue);

		// AUTO-PERSISTENT
		usbMltFilesOption[4] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[4].setLayoutData(mltSpan4Data);
		usbMltFilesOption[4].setText(Messages.CatalogueEditor_Form_Usb_File_AutoPersistent);
		usbMltFilesOption[4].setToolTipText("auto-persistent");
		checkValue = PREFERENCES.getBoolean("auto-persistent", false);
		usbMltFilesOption[4].setSelection(checkValue);

		// CONSOLE
		usbMltFilesOption[6] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[6].setLayoutData(mltSpan4Data);
		usbMltFilesOption[6].setText(Messages.CatalogueEditor_Form_Usb_File_Console);
		usbMltFilesOption[6].setToolTipText("console");
		checkValue = PREFERENCES.getBoolean("console", false);
		usbMltFilesOption[6].setSelection(checkValue);

		// COPY
		usbMltFilesOption[7] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		usbMltFilesOption[7].setLayoutData(mltSpan4Data);
		usbMltFilesOption[7].setText(Messages.CatalogueEditor_Form_Usb_File_Copy);
		checkValue = PREFERENCES.getBoolean("copy", false);
		usbMltFilesOption[7].setSelection(checkValue);
		
		// normal file
		usbMltFilesOption[8] = new Button(usbMltOptionsGrp, SWT.CHECK | SWT.WRAP);
		// Option 8 has no text and is checked by default, making the plain catalogue file the
		// default output.
		usbMltFilesOption[8].setLayoutData(usbMltSpan4Data);
		// by default usb/mlt file is this one
		usbMltFilesOption[8].setSelection(true);
			
		/* usb/mlt configuration name */
		usbMltConfigurationLbl = new Label(usbMltOptionsGrp, SWT.NONE);
		usbMltConfigurationLbl.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
		usbMltConfigurationLbl.setText(Messages.CatalogueEditor_Form_UsbMlt_ConfigurationName);

		Runnable validateConfiguration = new Runnable() {

			public void run() {
				// On an invalid name, the status line shows the error, and the field turns red and
				// takes focus on a later UI cycle. Otherwise its normal foreground is restored.
				if (isConfigurationNameInvalid()) {
					UIUtil.setWorkspaceStatusMessage(statusLineManager,Messages.CatalogueEditor_Error_UsbMlt_InvalidConfigurationName,UIUtil.MessageType.ERROR_MESSAGE);
					if(!usbMltConfigurationTxt.isDisposed()){
						usbMltConfigurationTxt.getDisplay().asyncExec(new Runnable() {

							public void run() {
								if(!usbMltConfigurationTxt.isDisposed()){
									usbMltConfigurationTxt.setForeground(errorColor);
									usbMltConfigurationTxt.forceFocus();
								}
							}
						});
					}
				} else {
						usbMltConfigurationTxt.setForeground(originalFieldBlackForeground);
				}
			}
		};
		
		usbMltConfigurationTxt = new TextWithEnhancedSelection(usbMltOptionsGrp, SWT.BORDER | SWT.SINGLE, validateConfiguration);

		usbMltConfigurationTxt.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));

		// The configuration name defaults to empty when no preference is stored.
		String configuration = PREFERENCES.get("configuration", "");
		usbMltConfigurationTxt.setText(configuration);

		/* usb/mlt buttons */
		// export button
		usbMltExportBtn = new Button(usbMltOptionsGrp, SWT.PUSH);
		usbMltExportBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false));
		usbMltExportBtn.setText(Messages.CatalogueEditor_Form_UsbMlt_Export);
		usbMltExportBtn.setImage(IconProvider.EXPORT.createImage());

		// cancel button
		usbMltCancelBtn = new Button(usbMltOptionsGrp, SWT.PUSH);
		usbMltCancelBtn.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, true, 3, 1));
		usbMltCancelBtn.setText(Messages.CatalogueEditor_Form_UsbMlt_Cancel);

		// spacer
		new Label(rightPanelCp, SWT.NONE);
		new Label(rightPanelCp, SWT.NONE);

		/* detail for single file */
		detailGrp = new Group(rightPanelCp, SWT.NONE);
		detailGrp.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
		GridLayout detailLayout = new GridLayout(3, false);
		detailGrp.setLayout(detailLayout);
		detailGrp.setText(Messages.CatalogueEditor_Form_ItemsDetails);

		// remove item button
		removeBtn = new Button(detailGrp, SWT.PUSH);
		removeBtn.setText(Messages.CatalogueEditor_Form_RemoveItem);
		removeBtn.setToolTipText(Messages.CatalogueEditor_Form_RemoveItem_ToolTip);
		removeBtn.setImage(IconProvider.ENTRY_REMOVE);
		GridData removeData = new GridData(SWT.LEFT, SWT.NONE, false, false);
		removeBtn.setLayoutData(removeData);

		// expand button
		expandBtn = new Button(detailGrp, SWT.PUSH);
		expandBtn.setText(Messages.CatalogueEditor_Form_Expand);
		expandBtn.setToolTipText(Messages.CatalogueEditor_Form_Expand_ToolTip);
		expandBtn.setImage(IconProvider.ENTRY_EXPAND);
		GridData expandData = new GridData(SWT.RIGHT, SWT.NONE, false, false, 2, 1);
		expandBtn.setLayoutData(expandData);

		// file path label
		filePathLbl = new Label(detailGrp, SWT.NONE);
		filePathLbl.setText(Messages.CatalogueEditor_Form_FilePath);
		GridData filePathLblData = new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1);
		filePathLbl.setLayoutData(filePathLblData);

		// file path
		filePathTxt = new TextWithEnhancedSelection(detailGrp, SWT.BORDER | SWT.SINGLE);
		GridData filePathTxtData = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		filePathTxt.setLayoutData(filePathTxtData);

		// select file button
		filePathBtn = new Button(detailGrp, SWT.PUSH);
		filePathBtn.setText(Messages.CatalogueEditor_Form_FilePathSelect);
		GridData filePathBtnData = new GridData();
		filePathBtnData.heightHint = filenameHeight;
		filePathBtn.setLayoutData(filePathBtnData);

		// tab order: from the file path field to the select file button
		filePathTxt.setNextFocusControl(filePathBtn);

		/* location */
		FillLayout fileGroupslayout = new FillLayout(SWT.VERTICAL);
		fileGroupslayout.marginWidth = 3;
		fileGroupslayout.marginHeight = 3;

		fileLocationGrp = new Group(detailGrp, SWT.NONE);
		fileLocationGrp.setLayout(fileGroupslayout);
		GridData fileLocationGrpData = new GridData(SWT.FILL, SWT.FILL, false, false);

		fileLocationGrp.setLayoutData(fileLocationGrpData);
		fileLocationGrp.setText(Messages.CatalogueEditor_Form_Location);
		fileLocationsRadio = new Button[2];
		fileLocationsRadio[0] = new Button(fileLocationGrp, SWT.RADIO);
		fileLocationsRadio[0].setText(Messages.CatalogueEditor_Form_LocationRelative);
		fileLocationsRadio[1] = new Button(fileLocationGrp, SWT.RADIO);
		fileLocationsRadio[1].setText(Messages.CatalogueEditor_Form_LocationAbsolute);

		// two empty slots in grid
		new Label(fileLocationGrp, SWT.NONE);
		new Label(fileLocationGrp, SWT.NONE);

		/* destination group (fill space) */

		fileDestinationGrp = new Group(detailGrp, SWT.NONE);
		// The same FillLayout instance is shared with the location group, so its margins apply to
		// both.
		fileDestinationGrp.setLayout(fileGroupslayout);
		GridData fileDestinationGrpData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
		fileDestinationGrp.setLayoutData(fileDestinationGrpData);
		fileDestinationGrp.setText(Messages.CatalogueEditor_Form_Destination);
		fileDestinationsRadio = new Button[3];
		fileDestinationsRadio[0] = new Button(fileDestinationGrp, SWT.RADIO);
		fileDestinationsRadio[0].setText("/package/");
		fileDestinationsRadio[1] = new Button(fileDestinationGrp, SWT.RADIO);
		fileDestinationsRadio[1].setText("/import/");
		fileDestinationsRadio[2] = new Button(fileDestinationGrp, SWT.RADIO);
		fileDestinationsRadio[2].setText(Messages.CatalogueEditor_Form_DestinationCustom);
		fileDestinationTxt = new TextWithEnhancedSelection(fileDestinationGrp, SWT.BORDER | SWT.SINGLE, new Runnable() {

			public void run() {
				// Normalizes the custom destination. Surrounding blanks are trimmed, backslashes
				// become '/', and one '/' is added on each side if missing. For example, " a\b "
				// becomes "/a/b/".
				StringBuilder newDestination = new StringBuilder(fileDestinationTxt.getText().trim().replace('\\', '/'));

				// check not empty only, and if we need to insert/append '/' on each side of text
				if (newDestination.length() > 0) {

					if (newDestination.charAt(0) != '/')
						newDestination.insert(0, '/');

					if (newDestination.charAt(newDestination.length() - 1) != '/')
						newDestination.append('/');

					// setup field
					final String newDestinationStr = newDestination.toString();
					fileDestinationTxt.setText(newDestinationStr);

					// change file destination
					updateFileDestination(newDestinationStr);
				}
			}
		});

		/* comment */
		commentLbl = new Label(detailGrp, SWT.NONE);
		commentLbl.setText(Messages.CatalogueEditor_Form_Comment);
		GridData commentLblData = new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1);
		commentLbl.setLayoutData(commentLblData);
		commentTxt = new TextWithEnhancedSelection(detailGrp, SWT.BORDER | SWT.SINGLE);
		GridData commentTxtData = new GridData(SWT.FILL, SWT.NONE, true, false, 3, 1);
		commentTxt.setLayoutData(commentTxtData);

		// duplicates rules detail
		duplicatesDetailGrp = new Group(rightPanelCp, SWT.NONE);
		GridLayout duplicatesDetailGrpLayout = new GridLayout();
		duplicatesDetailGrpLayout.verticalSpacing = 0;
		duplicatesDetailGrp.setLayout(duplicatesDetailGrpLayout);
		duplicatesDetailGrp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		duplicatesDetailGrp.setText(Messages.CatalogueEditor_Form_DuplicatesFiles);

		// Check-style table with a fixed 80-pixel height. The tree below takes the remaining
		// height.
		duplicatesTable = new Table(duplicatesDetailGrp, SWT.CHECK | SWT.FULL_SELECTION);
		GridData duplicatesTableData = new GridData(GridData.FILL_HORIZONTAL);
		duplicatesTableData.heightHint = 80;
		duplicatesTable.setLayoutData(duplicatesTableData);

		TableColumn duplicatesTableNameColumn = new TableColumn(duplicatesTable, SWT.NONE);
		duplicatesTableNameColumn.setText(Messages.CatalogueEditor_Form_DuplicatesTable_Filename);
		TableColumn duplicatesTableVersionColumn = new TableColumn(duplicatesTable, SWT.NONE);
		duplicatesTableVersionColumn.setText(Messages.CatalogueEditor_Form_DuplicatesTable_Version);

		duplicatesTable.setHeaderVisible(true);

		// remove duplicates rule button
		removeDuplicatesSelectionBtn = new Button(duplicatesDetailGrp, SWT.PUSH);
		removeDuplicatesSelectionBtn.setText(Messages.CatalogueEditor_Form_Duplicates_RemoveSelection);
		removeDuplicatesSelectionBtn.setToolTipText(Messages.CatalogueEditor_Form_Duplicates_RemoveSelection_Tooltip);
		removeDuplicatesSelectionBtn.setImage(IconProvider.ENTRY_REMOVE);
		new Label(duplicatesDetailGrp, SWT.NONE);

		// separator between table and tree
		duplicatesSeparator = new Label(duplicatesDetailGrp, SWT.SEPARATOR | SWT.HORIZONTAL);
		duplicatesSeparator.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		// duplicates tree, using the local browser content provider
		duplicatesTree = new TreeViewer(duplicatesDetailGrp, SWT.MULTI | SWT.FULL_SELECTION);
		duplicatesTree.getTree().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		
		// The tree uses the local browser content provider and is narrowed by the inner-files
		// filter.
		duplicatesTree.setContentProvider(new LocalBrowserContentProvider(duplicatesTree));
		duplicatesTree.setLabelProvider(labelProvider);
		duplicatesTree.setFilters(new ViewerFilter[] { duplicatesDetailsInnerFilesFilter });
		duplicatesTree.getControl().setBackground(originalFieldGrayBackground);

		// Called only after every detail control exists, so the form starts with the details
		// hidden.
		hideDetails();

		// tabs to switch between views of the files list
		tabCp = new Composite(filesCp, SWT.BORDER);
		GridLayout tabCpLayout = new GridLayout(4, false);
		tabCpLayout.horizontalSpacing = 0;
		tabCpLayout.verticalSpacing = 0;
		tabCpLayout.marginWidth = 0;
		tabCpLayout.marginHeight = 0;
		tabCpLayout.makeColumnsEqualWidth = false;
		tabCp.setLayout(tabCpLayout);
		GridData tabCpData = new GridData(SWT.LEFT, SWT.NONE, true, false, 3, 1);
		tabCp.setLayoutData(tabCpData);

		// three labels: All (default selection), duplicates, missing files
		allTab = new CLabel(tabCp, SWT.NONE);
		allTab.setText(Messages.CatalogueEditor_ToolbarTab_All);
		UIUtil.changeFontAndStyle(allTab, 0, 1);
		allTab.setBackground(UIUtil.getSystemColor(SWT.COLOR_LIST_SELECTION));
		allTab.setForeground(originalFieldWhiteBackground);

		duplicatesTab = new CLabel(tabCp, SWT.NONE);
		duplicatesTab.setText(Messages.CatalogueEditor_ToolbarTab_Duplicates);
		duplicatesTab.setBackground(originalFieldGrayBackground);
		duplicatesTab.setForeground(UIUtil.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

		missingTab = new CLabel(tabCp, SWT.NONE);
		missingTab.setText(Messages.CatalogueEditor_ToolbarTab_Missing);
		missingTab.setBackground(originalFieldGrayBackground);
		missingTab.setForeground(UIUtil.getSystemColor(SWT.COLOR_LIST_FOREGROUND));

		// load the catalogue filename fields
		loadCatalogueFilenameFields();

		// the pop-up is not shown on macosx and linux
		cpMagicDrop = new PopupComposite(filesCp.getShell(), SWT.BORDER | SWT.NO_FOCUS) {
			@Override
			public void show(Point pt) {
				// On macosx and linux, show does nothing, so the pop-up never appears there.
				if (!"macosx".equals(Platform.getOS()) && !"linux".equals(Platform.getOS())) {
					super.show(pt);
				}
			}
		};

		// Listeners are attached after the fields above have their initial values from preferences
		// and the file.
		addFormListeners();

		initMagicDrop();

		// listen to part events
		getEditorSite().getWorkbenchWindow().getPartService().addPartListener(this);
	}

}
