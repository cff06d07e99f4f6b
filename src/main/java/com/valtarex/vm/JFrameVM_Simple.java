/*
 * Builds the virtual-media window: one table of floppy image files, one of CD/DVD image files, and
 * a details table with a row per remote device. The two image tables keep no rows of their own.
 * Each row is found by filtering the local drives in m_localDrives by media type, so firing a
 * data-changed event is enough to show added or removed drives. The constructor lays out and
 * configures the components. init then binds the ApplianceSession, fills the details rows and
 * starts the polling thread. The Connect buttons map and unmap drives through the session, and
 * session and drive callbacks feed updateControls, which derives button texts and checkbox state
 * from the models.
 */
package com.valtarex.vm;

import com.valtarex.lib.errors.GenericException;
import com.valtarex.lib.state.Log;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableModel;

/**
 * This is the JFrame VM class for simpler devices.
 */
public class JFrameVM_Simple
	extends AbstractJFrameVM
{
	// key for decoding the string table; must be initialized before any string is decoded
	private static final int[] CHAR_XOR = {122, 25, 115, 121, 124};

	/**
	 * Tag passed to every Log.trace call in this class. It is computed by decodeChars during class
	 * initialization, and static fields are initialized in textual order, so this declaration has
	 * to stay below CHAR_XOR.
	 */
	public static final String TRACE_CONTEXT = decodeChars(toCharsXor(""));
    
    /**
     * Root panel; jbInit places every label, table and button panel on it, and it is the only
     * child of the content pane.
     */
    JPanel jPanelMain = new JPanel();
    GridBagLayout gridBagLayoutPanelMain = new GridBagLayout();
    JLabel jLabelDetailView = new JLabel();
    JScrollPane jScrollPaneDetailView = new JScrollPane();
    JTable jTableDetailView = new JTable();
    GridBagLayout gridBagLayoutDetail = new GridBagLayout();
    JLabel jLabelClientView = new JLabel();
    JLabel jLabelStatusIndicator = new JLabel();
    /**
     * Scroll pane and table for the floppy images; the table's model is always a TableModelClient,
     * and several methods cast getModel() to it.
     */
    JScrollPane m_floppyDevicesScrollPane = new JScrollPane();
    JTable m_floppyDevicesTable = new JTable();
    GridBagLayout gridBagLayoutClient = new GridBagLayout();
    JButton m_floppyBrowseButton = new JButton();
    JLabel m_cdDvdLabel = new JLabel();
    /**
     * Scroll pane and table for the CD/DVD images; the model is always a TableModelDevice and is
     * cast as such.
     */
    JScrollPane m_cdDvdScrollPane = new JScrollPane();
    JTable m_cdDvdTable = new JTable();
    GridBagLayout gridBagLayoutDevice = new GridBagLayout();
    JButton m_cdDvdBrowseButton = new JButton();
    /**
     * Two sub-panels in the right-hand column: the first stacks the floppy Connect, Read-Only and
     * Browse controls, the second the Reserve, USB reset, Help and Exit controls.
     */
    JPanel jPanelButtons1 = new JPanel();
    JPanel jPanelButtons2 = new JPanel();
    JButton m_floppyConnectButton = new JButton();
    /**
     * Read-only request for floppy mapping; it is shown only in the extended GUI, and
     * connectAction reads it only there.
     */
    JCheckBox m_readOnlyCB = new JCheckBox();
    JButton m_cdDvdConnectButton = new JButton();
    /**
     * Reserve checkbox; it stays hidden until setReserveEnabled makes it visible, and then only in
     * the extended GUI.
     */
    JCheckBox m_jReserveKvmCB = new JCheckBox();
    JButton jButtonUsbReset = new JButton();
    JButton jButtonExit = new JButton();
    JButton jButtonHelp = new JButton();
    /**
     * Layout of the content pane, which holds only jPanelMain.
     */
    GridBagLayout gridBagLayout4 = new GridBagLayout();
    
    /**
     * Last directories the file choosers accepted a file from. Both start as null, and
     * JFileChooser then opens in the user's default directory. They are updated only after a
     * chosen file passes the extension check.
     */
    protected File m_lastFloppyBrowsePath;
    protected File m_lastCDBrowsePath;
    
    /**
     * Shared by both Connect buttons; buttonAction tells them apart by event source.
     */
    ActionListener m_buttonActionListener = new ActionListener()
    {
        public void actionPerformed(ActionEvent e)
        {
            buttonAction(e);
        }
    };

    /**
     * Read once when the class loads, from the options file, with default false. It gates the
     * Read-Only and Reserve checkboxes, the lock indicator, the fourth details column and the
     * polling in ThreadUpdate.
     */
    private static final boolean m_bExtendedGui = OptionsFile.getBoolean(decodeChars(toCharsXor("")), false);

    /**
     * Stores the session parameters, local drives and help URL, then builds and configures the
     * components. No session is bound yet: init must be called before closeWindow, connectAction
     * or the USB reset button, since they use m_applianceSession.
     */
    public JFrameVM_Simple(SessionParameters sessionParameters, LocalDrives localDrives, boolean bConnectToAll, String szHelpURL)
    {
        super();
        m_sessionParameters = sessionParameters;
        m_localDrives = localDrives;
        m_szHelpURL = szHelpURL;

        setIconImage(Icons.getImageIcon(Icons.ICON_VM).getImage());

        // All setup runs in one try. Any exception, including the IllegalArgumentException
        // JTable.getColumn throws for an unknown column name, is only printed, and the window is
        // left partly configured.
        try
        {
            // jbInit runs first because it puts the tables into their scroll panes and sets
            // initial button texts; the steps below configure those same components.
            jbInit();
            
            // The details table is display only: no row selection, no drag, and fixed column
            // order.
            jTableDetailView.setDragEnabled(false);
            jTableDetailView.setAutoCreateColumnsFromModel(true);
            jTableDetailView.setShowHorizontalLines(false);
            jTableDetailView.setShowVerticalLines(false);
            jTableDetailView.setBackground(Color.white);
            jTableDetailView.setOpaque(true);
            jTableDetailView.setRowHeight(20);
            jTableDetailView.setBackground(Color.white);
            jTableDetailView.setRowSelectionAllowed(false);
            jTableDetailView.getTableHeader().setReorderingAllowed(false);
            jScrollPaneDetailView.getViewport().setBackground(Color.white);

            // One header renderer, cell renderer and editor instance is shared by the columns of
            // both image tables.
            TableHeaderRendererClient headerRen = new TableHeaderRendererClient();
            TableCellRendererClient cellRen = new TableCellRendererClient();
            TableCellEditDevice cellEditor = new TableCellEditDevice();

            TableModelClient floppyTableModel;
            // The constructor preselects the row whose drive model name equals the given name;
            // this starting name matches no drive unless one has that exact model name.
            floppyTableModel = new TableModelClient("");
            // With auto-create on, setModel builds the three TableColumns from getColumnName. The
            // getColumn lookups below find them by those header strings, so the strings used here
            // must equal what the model returns.
            m_floppyDevicesTable.setAutoCreateColumnsFromModel(true);
            m_floppyDevicesTable.setModel(floppyTableModel);
            m_floppyDevicesTable.setDragEnabled(false);
            m_floppyDevicesTable.setShowHorizontalLines(true);
            m_floppyDevicesTable.setShowVerticalLines(false);
            m_floppyDevicesTable.setBackground(Color.white);
            m_floppyDevicesTable.setOpaque(true);
            m_floppyDevicesTable.setRowHeight(25);
            m_floppyDevicesTable.setSelectionBackground(Color.blue);
            m_floppyDevicesTable.setBackground(Color.white);
            m_floppyDevicesTable.getTableHeader().setReorderingAllowed(false);

            // Column 0 is the selection checkbox: fixed at 130 pixels and editable through the
            // shared editor, though only while the model's enabled flag is set.
            m_floppyDevicesTable.getColumn(strings[27]).setHeaderRenderer(headerRen);
            m_floppyDevicesTable.getColumn(strings[27]).setCellRenderer(cellRen);
            m_floppyDevicesTable.getColumn(strings[27]).setCellEditor(cellEditor);
            m_floppyDevicesTable.getColumn(strings[27]).setMinWidth(130);
            m_floppyDevicesTable.getColumn(strings[27]).setMaxWidth(130);
            // Column 1 holds the image file name at a fixed 260 pixels; it has no editor and is
            // never editable.
            m_floppyDevicesTable.getColumn(strings[34]).setHeaderRenderer(headerRen);
            m_floppyDevicesTable.getColumn(strings[34]).setCellRenderer(cellRen);
            m_floppyDevicesTable.getColumn(strings[34]).setMinWidth(260);
            m_floppyDevicesTable.getColumn(strings[34]).setMaxWidth(260);
            // Column 2 shows whether the image is mapped. It gets the editor too, but the model's
            // isCellEditable refuses every column but 0, so it is never edited.
            m_floppyDevicesTable.getColumn(strings[28]).setHeaderRenderer(headerRen);
            m_floppyDevicesTable.getColumn(strings[28]).setCellRenderer(cellRen);
            m_floppyDevicesTable.getColumn(strings[28]).setCellEditor(cellEditor);
            m_floppyDevicesScrollPane.getViewport().setBackground(Color.white);

            m_floppyDevicesTable.setVisible(true);
            m_floppyBrowseButton.setText(Res.getString(strings[30]));
            // Browse opens a chooser for floppy image files; see addFloppyImageBrowseAction.
            m_floppyBrowseButton.addActionListener(new java.awt.event.ActionListener()
	            {
	                public void actionPerformed(ActionEvent e)
	                {
	                    addFloppyImageBrowseAction(e);
	                }
	            });


            TableModelDevice cdDvdTableModel;
            // Same configuration as the floppy table, but its model lists only drives of the CD
            // media type.
            cdDvdTableModel = new TableModelDevice("");
            m_cdDvdTable.setAutoCreateColumnsFromModel(true);
            m_cdDvdTable.setModel(cdDvdTableModel);
            m_cdDvdTable.setDragEnabled(false);
            m_cdDvdTable.setShowHorizontalLines(true);
            m_cdDvdTable.setShowVerticalLines(false);
            m_cdDvdTable.setBackground(Color.white);
            m_cdDvdTable.setOpaque(true);
            m_cdDvdTable.setRowHeight(25);
            m_cdDvdTable.setSelectionBackground(Color.blue);
            m_cdDvdTable.setBackground(Color.white);


            m_cdDvdTable.getColumn(strings[27]).setHeaderRenderer(headerRen);
            m_cdDvdTable.getColumn(strings[27]).setCellRenderer(cellRen);
            m_cdDvdTable.getColumn(strings[27]).setCellEditor(cellEditor);
            m_cdDvdTable.getColumn(strings[27]).setMinWidth(130);
            m_cdDvdTable.getColumn(strings[27]).setMaxWidth(130);
            m_cdDvdTable.getColumn(strings[34]).setHeaderRenderer(headerRen);
            m_cdDvdTable.getColumn(strings[34]).setCellRenderer(cellRen);
            m_cdDvdTable.getColumn(strings[34]).setMinWidth(260);
            m_cdDvdTable.getColumn(strings[34]).setMaxWidth(260);
            m_cdDvdTable.getColumn(strings[28]).setHeaderRenderer(headerRen);
            m_cdDvdTable.getColumn(strings[28]).setCellRenderer(cellRen);
            m_cdDvdTable.getColumn(strings[28]).setCellEditor(cellEditor);

            m_cdDvdTable.getTableHeader().setReorderingAllowed(false);
            m_cdDvdScrollPane.getViewport().setBackground(Color.white);

            m_cdDvdTable.setVisible(true);

            m_cdDvdBrowseButton.setText(Res.getString(strings[30]));
            // Browse opens a chooser for ISO files; see actionPerformedAddImageISO.
            m_cdDvdBrowseButton.addActionListener(new java.awt.event.ActionListener()
	            {
	                public void actionPerformed(ActionEvent e)
	                {
	                    actionPerformedAddImageISO(e);
	                }
	            });


            TableCellRendererDetails cellRenderer2 = new TableCellRendererDetails();
            TableHeaderRendererDetails headerRenderer2 = new TableHeaderRendererDetails();
            TableModelDetails detailTableModel;

            // The details model starts with four columns and no rows; init sets one row per remote
            // device once the session is bound.
            detailTableModel = new TableModelDetails();
            jTableDetailView.setModel(detailTableModel);
            // Column 0 shows the device number, column 1 the mapped image name and column 2 the
            // remote byte count.
            jTableDetailView.getColumn(strings[33]).setHeaderRenderer(headerRenderer2);
            jTableDetailView.getColumn(strings[33]).setCellRenderer(cellRenderer2);
            jTableDetailView.getColumn(strings[33]).setMinWidth(130);
            jTableDetailView.getColumn(strings[33]).setMaxWidth(130);

            jTableDetailView.getColumn(strings[26]).setHeaderRenderer(headerRenderer2);
            jTableDetailView.getColumn(strings[26]).setCellRenderer(cellRenderer2);
            jTableDetailView.getColumn(strings[26]).setMinWidth(200);
            jTableDetailView.getColumn(strings[26]).setMaxWidth(260);

            jTableDetailView.getColumn(strings[32]).setHeaderRenderer(headerRenderer2);
            jTableDetailView.getColumn(strings[32]).setCellRenderer(cellRenderer2);
            jTableDetailView.getColumn(strings[32]).setMinWidth(80);
            jTableDetailView.getColumn(strings[32]).setMaxWidth(120);

            // The fourth column always exists in the model but is sized and rendered only in the
            // extended GUI; only there does ThreadUpdate fill it.
            if(m_bExtendedGui)
            {
                jTableDetailView.getColumn(strings[31]).setHeaderRenderer(headerRenderer2);
                jTableDetailView.getColumn(strings[31]).setCellRenderer(cellRenderer2);
                jTableDetailView.getColumn(strings[31]).setMinWidth(80);
                jTableDetailView.getColumn(strings[31]).setMaxWidth(120);
            }

            jTableDetailView.setVisible(true);

            // The lock indicator needs both the extended GUI and the connect-to-all flag.
            jLabelStatusIndicator.setVisible((m_bExtendedGui) && (bConnectToAll));
            
            // This overrides the hidden state jbInit gave the USB reset button; the option
            // defaults to shown.
            jButtonUsbReset.setVisible(
                    OptionsFile.getBoolean(strings[29], true));
            
            // pack runs after every visibility decision so the non-resizable frame fits the
            // components actually shown.
            pack();

            // The close box does nothing by itself; closeWindow asks for confirmation and disposes
            // only on Yes.
            this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            this.addWindowListener(new WindowAdapter()
            {
            	public void windowClosing(WindowEvent we)
            	{
            		closeWindow();
            	}
            });
        }
        catch (Exception ie)
        {
            ie.printStackTrace();
        }
    }

    @Override
    public boolean closeWindow()
    {
        Log.trace(TRACE_CONTEXT, strings[7]);
        int i = JOptionPane.NO_OPTION;
        
        int iNumDrives  = m_localDrives.getNumberOfMappedDrives();
        if(iNumDrives > 0 )
        {
            i = JOptionPane.showConfirmDialog(this, 
                    MessageFormat.format(Res.getString(strings[6]), new Object[]{String.valueOf(iNumDrives)}) + strings[9] + Res.getString(strings[8]),
                    Res.getString(strings[10]), JOptionPane.YES_NO_OPTION,  JOptionPane.QUESTION_MESSAGE);
            if (AbstractJFrameVM.controlFlag != 0)
            {
                i = JOptionPane.showConfirmDialog(this, Res.getString(strings[8]),
                        Res.getString(strings[10]), JOptionPane.YES_NO_OPTION,  JOptionPane.QUESTION_MESSAGE);
            }
        }
        else 
        {
            i = JOptionPane.showConfirmDialog(this, Res.getString(strings[8]),
                    Res.getString(strings[10]), JOptionPane.YES_NO_OPTION,  JOptionPane.QUESTION_MESSAGE);
        }
        
        if(i == JOptionPane.YES_OPTION)
        {
            m_applianceSession.terminate();
            setVisible(false);
            dispose();
            return true;
        }
        return false;
    }

    /**
     * Rebuilds both image models while keeping each table's selection. The old model's selected
     * name is passed to the new one, which reselects the row whose model name matches; if two
     * drives share that name, the last one is chosen.
     */
    public void refresh()
    {
        TableModelClient model1 = ((TableModelClient) m_floppyDevicesTable.getModel());
        String selectedFile = model1.getSelectedName(0);

        // Auto-create is turned off before setModel so the existing TableColumns, with their
        // renderers, editor and fixed widths, are kept instead of being rebuilt plain from the new
        // model.
        m_floppyDevicesTable.setAutoCreateColumnsFromModel(false);
        TableModelClient floppyTableModel;
        floppyTableModel = new TableModelClient(selectedFile);
        m_floppyDevicesTable.setModel(floppyTableModel);

        TableModelDevice model2 = ((TableModelDevice) m_cdDvdTable.getModel());
        selectedFile = model2.getSelectedName(0);
        m_cdDvdTable.setAutoCreateColumnsFromModel(false);
        TableModelDevice cdDvdTableModel;
        cdDvdTableModel = new TableModelDevice(selectedFile);
        m_cdDvdTable.setModel(cdDvdTableModel);

        // The new models start enabled, so updateControls has to run to disable them again and
        // reset the button texts if a drive is mapped.
        updateControls();
    }

    /**
     * Binds this window to the given appliance session.
     */
    @Override
    public void init(ApplianceSession session)
    {
        // The session is stored before anything else, because the listener registrations, title
        // and details rows below all read it.
        m_applianceSession = session;
        m_applianceSession.setParent(this);
        m_applianceSession.registerDiskMappingListener(this);
        m_applianceSession.registerLocalDriveChangeListener(this);
        
        
        // If the option is set, the title comes from the session parameters, except when
        // controlFlag is nonzero. In every other case it is the server name followed by a
        // localized suffix.
        if(OptionsFile.getBoolean(strings[35], false)) 
        {
            setTitle(m_sessionParameters.m_szTitle);
            if (AbstractJFrameVM.controlFlag != 0)
            {
                setTitle(m_applianceSession.getPath().getServerName() + Res.getString(strings[36]));
            }
        }
        else
        {
            setTitle(m_applianceSession.getPath().getServerName() + Res.getString(strings[36]));
        }
        
        // The window is registered with the viewer only when the session has one, under the title
        // just set.
        if (m_applianceSession.getIFaceViewer() != null)
        {
        	m_applianceSession.getIFaceViewer().registerWindow(this, getTitle(), 9);
        }
        
        // Rows are created here rather than in the constructor, because their count comes from
        // m_sessionParameters.getNumberOfDevices(); pack then resizes the frame for them.
        TableModelDetails detailTableModel = (TableModelDetails) jTableDetailView.getModel();
        detailTableModel.init();
        pack();

        // The polling thread is started in every case; outside the extended GUI it ends at once.
        ThreadUpdate update = new ThreadUpdate();
        update.start();
        m_applianceSession.registerDiskMappingListener(this);
    }

    /**
     * CONNECTION callback: Locate the detail table and update the given row
     */
    @Override
    public void listenerDiskMapping(int drive, int type, boolean mapped)
    {
        // drive is a row of the details table (a remote device). A negative value skips the row
        // update, but the controls are still refreshed.
        if(drive >= 0)
        {
            TableModelDetails detailTableModel = (TableModelDetails) jTableDetailView.getModel();
            detailTableModel.setRow(drive, mapped);
        }
        updateControls();
    }

    /**
     * CONNECTION callback: Update controls, both checkbox and buttons.
     */
    void updateControls()
    {
        //-------------------------------------------------------------
        // Update display from device-specific controls
        // Checkbox: "Read-Only" is enabled/selected according to the
        //           device parameters. The checkbox is disabled/unselected if there is nothing selected
        // Button:    "Connect" text follows the mapping state.
        //-------------------------------------------------------------
        boolean bEnable = false;
        // A floppy counts as connected when any row of the floppy table is mapped. While one is,
        // the select column and the Browse button are locked and the button shows the disconnect
        // text instead of the connect text.
        TableModelClient floppyModel;
        floppyModel = (TableModelClient) m_floppyDevicesTable.getModel();

        boolean isFloppyConnected = (floppyModel.getMappedDrive() >= 0);
        floppyModel.setEnabled(!isFloppyConnected);
        m_floppyConnectButton.setText(Res.getString(isFloppyConnected ? strings[38] : strings[17]));
        m_floppyBrowseButton.setEnabled(!isFloppyConnected);

        //---------------------------------------------------------
        // The checkbox is enabled only if the selected drive is
        // neither mapped, read-only nor an image file.
        //---------------------------------------------------------
        int index;
        // getSelected(false) returns the selected local drive index whether or not it is mapped,
        // and -1 when nothing is selected or the drive no longer exists, so ld below is not null.
        index = floppyModel.getSelected(false);
        if(index >= 0)  // something is selected.
        {
            LocalDrive ld;
            ld = m_localDrives.getLocalDriveByIndex(index);
            if (!isFloppyConnected)
            {
                // The checkbox follows the drive only while nothing is mapped; once mapped, it
                // keeps the state setReadOnly or setReadWrite gave it.
                m_readOnlyCB.setSelected(ld.isReadOnly() || ld.isImgOrIsoFile());
            }
            // The checkbox can be changed only for a drive that is unmapped, writable and not an
            // image file.
            bEnable = !ld.isMapped() && !ld.isReadOnly() && !ld.isImgOrIsoFile();

            // A nonzero controlFlag always leaves the checkbox cleared and disabled.
            if(AbstractJFrameVM.controlFlag != 0)
            {
                m_readOnlyCB.setSelected(false);
                bEnable = false;
            }
        }
        else
        {
            m_readOnlyCB.setSelected(false);
            bEnable = false;
        }
        m_readOnlyCB.setEnabled(bEnable);

        // The CD table follows the same rules, without a read-only checkbox.
        TableModelDevice cdDvdModel;
        cdDvdModel = (TableModelDevice) m_cdDvdTable.getModel();
        boolean isCdConnected = (cdDvdModel.getMappedDrive() >= 0);

        cdDvdModel.setEnabled(!isCdConnected);
        m_cdDvdConnectButton.setText(Res.getString(isCdConnected ? strings[39] : strings[18]));
        m_cdDvdBrowseButton.setEnabled(!isCdConnected);
        
        // Button texts change width between connect and disconnect, so the frame is packed again.
        pack();
    }

    /**
     * CONNECTION callback: update the read-only checkbox
     */
    @Override
    public void setReadOnly(int serverIndex)
    {
        // Marks the checkbox only when the mapped floppy is also the selected one; serverIndex is
        // not consulted.
        TableModelClient floppyModel = (TableModelClient) m_floppyDevicesTable.getModel();
        int mapped = floppyModel.getMappedDrive();
        if(mapped >= 0)
        {
            if(mapped == floppyModel.getSelected(false))
            {
                m_readOnlyCB.setSelected(true);
            }
        }
    }

    /**
     * CONNECTION callback: update the read-only checkbox
     */
    @Override
    public void setReadWrite(int serverIndex)
    {
        TableModelClient floppyModel = (TableModelClient) m_floppyDevicesTable.getModel();
        int mapped = floppyModel.getMappedDrive();
        // getSelected(true) returns -1 unless the selected drive is mapped, so equality means the
        // selected image is the mapped one.
        if(mapped >= 0)
        {
            if(mapped == floppyModel.getSelected(true))
            {
                m_readOnlyCB.setSelected(false);
            }
        }
    }

    /**
     * Polling thread that refreshes the details byte counts every 500 ms while the window is
     * displayable.
     */
    private class ThreadUpdate
        extends Thread
    {
        public ThreadUpdate()
        {
            super("ThreadUpdate");
        }
        
        public void run()
        {
            // Outside the extended GUI nothing polls, so the byte columns stay blank.
            if(!m_bExtendedGui)
            {
                return;
            }

            // ends once the window is disposed
            while(isDisplayable())
            {
                try
                {
                    // An interrupt during the sleep ends the thread.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    return;
                }
                ((TableModelDetails) jTableDetailView.getModel()).update();
            }
        }
    }

    /**
     * CONNECTION callback: When server turns this on/off, update reserve checkbox
     */
    @Override
    public void setReserveEnabled(boolean bEnabled)
    {
        // Enabling follows the server. Visibility follows only the extended-GUI flag, so the
        // checkbox stays hidden whatever the server sends if that flag is off.
        m_jReserveKvmCB.setVisible(m_bExtendedGui);
        m_jReserveKvmCB.setEnabled(bEnabled);
        // The checkbox may have just become visible, so the frame is repacked.
        pack();
    }


    @Override
    public void setLockState(boolean on)
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
            }
        });
    }


    /***********************************************************************************************
     *******
     *******      BUILDER SCRIPTING
     *******
     **********************************************************************************************/

    /**
     * Component initialization.
     * @throws Exception
     */
    private void jbInit()
        throws Exception
    {
        //Set overall state
        this.setResizable(false);

        //Add components to all containers
        jPanelMain.setLayout(gridBagLayoutPanelMain);

        // Each button panel gets its own GridBagLayout, so the rows it stacks are independent of
        // the main grid.
        jPanelButtons1.setLayout(new GridBagLayout());
        jPanelButtons2.setLayout(new GridBagLayout());
        jLabelClientView.setText(Res.getString(strings[19]));
        
        m_cdDvdLabel.setText(Res.getString(strings[16]));
        jLabelDetailView.setText(Res.getString(strings[23]));
        m_floppyConnectButton.setText(Res.getString(strings[17]));
        m_floppyConnectButton.addActionListener(m_buttonActionListener);
        m_readOnlyCB.setText(Res.getString(strings[21]));

        // Visible only in the extended GUI. connectAction and readOnlyAction also ignore it
        // outside that mode.
        m_readOnlyCB.setVisible(m_bExtendedGui);
        m_readOnlyCB.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                readOnlyAction(e);
            }
        });
        m_cdDvdConnectButton.setText(Res.getString(strings[18])); //CDROM connect button text
        m_cdDvdConnectButton.addActionListener(m_buttonActionListener);

        // The lock indicator starts hidden; the constructor decides afterwards whether to show it.
        jLabelStatusIndicator.setIcon(Icons.getIcon(Icons.ICON_LOCK));
        jLabelStatusIndicator.setToolTipText(Res.getString(strings[15]));
        jLabelStatusIndicator.setVisible(false);
        jButtonExit.setText(Res.getString(strings[25]));
        // Exit goes through the same confirmation as the close box.
        jButtonExit.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
            	closeWindow();
            }
        });
        jButtonHelp.setText(Res.getString(strings[22]));
        // Each click opens a new help frame.
        jButtonHelp.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                new VirtualMediaHelpFrame();
            }
        });
        
        // Starts hidden; the constructor later shows or hides it from an option.
        jButtonUsbReset.setText(Res.getString(strings[24])); //USB Reset button
        jButtonUsbReset.setVisible(false);
        jButtonUsbReset.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                m_applianceSession.resetUSB();
            }
        });
        m_jReserveKvmCB.setText(Res.getString(strings[20]));
        // Starts hidden; setReserveEnabled may reveal it later.
        m_jReserveKvmCB.setVisible(false);
        m_jReserveKvmCB.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Ticking or unticking the reserve box only brings the main window into view.
                MainWindow.getMainWindow().setVisible(true);
            }
        });

        // Column 0 of the main grid stacks the floppy label and table, the CD label and table, and
        // the details label and table in rows 0 to 5; column 1 holds the matching controls. The
        // right insets on the labels push column 1 outward.
        jPanelMain.add(jLabelClientView,
            new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(12, 20, 0, 255), 0, 0));
        // The negative internal padding reduces the scroll pane's size, so each table shows only a
        // few rows.
        jPanelMain.add(m_floppyDevicesScrollPane,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.BOTH, new Insets(0, 19, 6, 0), 66, -300));
        jPanelMain.add(m_cdDvdLabel,
            new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(12, 20, 0, 295), 0, 0));

        jPanelMain.add(m_cdDvdScrollPane,
            new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 19, 16, 0), 66, -300));
        jPanelMain.add(jLabelDetailView,
            new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(11, 19, 0, 316), 40, 1));
        jPanelMain.add(jScrollPaneDetailView,
            new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 19, 8, 0), -66, -337));
        // Each table becomes the view of its scroll pane, so headers and scrolling are handled by
        // the pane.
        m_floppyDevicesScrollPane.getViewport().add(m_floppyDevicesTable, null);
        m_cdDvdScrollPane.getViewport().add(m_cdDvdTable, null);
        jScrollPaneDetailView.getViewport().add(jTableDetailView, null);

        // The lock indicator sits at the top right, beside the floppy label.
        jPanelMain.add(jLabelStatusIndicator,
            new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
                GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 0, 0));
        // Row 1 of column 1 sits beside the floppy table and holds its Connect, Read-Only and
        // Browse controls.
        jPanelMain.add(jPanelButtons1,
            new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 10, 10, 10), 20, 0));
        jPanelButtons1.add(m_floppyConnectButton,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        jPanelButtons1.add(m_readOnlyCB,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
        jPanelButtons1.add(m_floppyBrowseButton,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
        // The CD Connect button sits beside the CD table, and its Browse button one row lower,
        // beside the details label.
        jPanelMain.add(m_cdDvdConnectButton,
            new GridBagConstraints(1, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 20, 0));
        jPanelMain.add(m_cdDvdBrowseButton,
            new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.NONE, new Insets(0, 10, 10, 10), 20, 0));
        // gridheight 0 is GridBagConstraints.REMAINDER, so this panel fills the rest of column 1
        // beside the details table.
        jPanelMain.add(jPanelButtons2,
            new GridBagConstraints(1, 5, 1, 0, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 20, 0));
        jPanelButtons2.add(m_jReserveKvmCB,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        jPanelButtons2.add(jButtonUsbReset,
            new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        jPanelButtons2.add(jButtonHelp,
            new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 5, 0), 0, 0));
        jPanelButtons2.add(jButtonExit,
            new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.NORTH,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        // The content pane gets its own grid so the main panel stretches to fill the frame.
        getContentPane().setLayout(gridBagLayout4);
        getContentPane().add(jPanelMain,
            new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Button click to connect/disconnect
     * @param e
     */
    void buttonAction(ActionEvent e)
    {
        // The shared listener is added only to the two Connect buttons, so other sources are
        // ignored.
        if ((e.getSource() == m_cdDvdConnectButton) || (e.getSource() == m_floppyConnectButton))
        {
            connectAction(e);
        }
    }

    /**
     * Button click to connect/disconnect
     * @param e
     */
    void connectAction(ActionEvent e)
    {
        // Clicks do nothing while the session is not running.
        if(!m_applianceSession.isSessionRunning())
        {
            return;
        }
        int serverIndex = -1;
        String floppy = null;
        String cd = null;

        // For the CD table: a click while an image is mapped asks before unmapping it. Otherwise
        // the selected image is mapped.
        if(e.getSource() == m_cdDvdConnectButton)
        {
            TableModelDevice cdDvdModel = (TableModelDevice) m_cdDvdTable.getModel();

            // disconnect if already connected
            int iDrive = cdDvdModel.getMappedDrive();
            // The prompt names the selected image, and the mapped drive's index is what gets
            // unmapped. The wait cursor spans the unmapDrive call.
            if(iDrive >= 0)
            {
                if(JOptionPane.showConfirmDialog(this,
                    MessageFormat.format(Res.getString(strings[12]), new Object[]{cdDvdModel.getSelectedName(0)}),
                    Res.getString(strings[14]), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    m_applianceSession.unmapDrive(iDrive);
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }
                // With controlFlag 0, a click on a connected table ends here whatever the answer,
                // so it never maps in the same click.
                if(AbstractJFrameVM.controlFlag == 0)
                {
                    return;
                }
            }

            // getSelected(false) is -1 when no row is ticked; the user is told and, with
            // controlFlag 0, nothing is mapped.
            serverIndex = cdDvdModel.getSelected(false);
            if(serverIndex < 0)  // just a sanity check
            {
                JOptionPane.showMessageDialog(this, Res.getString(strings[13]),
                    Res.getString(strings[11]), JOptionPane.INFORMATION_MESSAGE);

                if(AbstractJFrameVM.controlFlag == 0)
                {
                    return;
                }

            }

            // The CD image is always mapped with readOnly false.
            boolean readOnly = false;

            // When mapDrive reports failure, the same local drive index is passed to unmapDrive.
            if(!m_applianceSession.mapDrive(serverIndex, readOnly))
            {
                m_applianceSession.unmapDrive(serverIndex);
            }
        }
        else if(e.getSource() == m_floppyConnectButton)
        {
            //---------------------------------------------------------
            // Two behaviors:
            // If mapped, then we need to unmap this drive
            // If not mapped, then we map according to the checkbox
            //---------------------------------------------------------
            TableModelClient floppyModel =
                (TableModelClient) m_floppyDevicesTable.getModel();

            // The floppy branch follows the same disconnect-then-map order as the CD branch.
            int iDrive = floppyModel.getMappedDrive();
            if(iDrive >= 0)
            {
                if(JOptionPane.showConfirmDialog(this,
                    MessageFormat.format(Res.getString(strings[12]), new Object[]{floppyModel.getSelectedName(0)}),
                    Res.getString(strings[14]), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                {
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                    m_applianceSession.unmapDrive(iDrive);
                    this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                }

                if(AbstractJFrameVM.controlFlag == 0)
                {
                    return;
                }
            }

            serverIndex = floppyModel.getSelected(false);
            if(serverIndex < 0)  // just a sanity check
            {
                JOptionPane.showMessageDialog(this, Res.getString(strings[13]),
                    Res.getString(strings[11]), JOptionPane.INFORMATION_MESSAGE);

                if(AbstractJFrameVM.controlFlag == 0)
                {
                    return;
                }
            }

            // The read-only request comes from the checkbox only in the extended GUI; otherwise
            // the floppy is always mapped with readOnly false.
            boolean readOnly = false;
            if(m_bExtendedGui)
            {
                // the read-only checkbox only counts with the extended GUI
                if(m_readOnlyCB.isSelected())
                {
                    readOnly = true;
                }
            }

            if(!m_applianceSession.mapDrive(serverIndex, readOnly))
            {
                m_applianceSession.unmapDrive(serverIndex);
            }
        }
    }

    /**
     * Read only was clicked
     * @param e
     */
    void readOnlyAction(ActionEvent e)
    {
        // only reacts while the checkbox is disabled for a read-only or mapped drive
        if(m_bExtendedGui)
        {
            // Only a disabled checkbox triggers the notice; an enabled one just keeps the user's
            // choice for the next connect.
            if(!m_readOnlyCB.isEnabled())
            {
                TableModelClient tm = (TableModelClient) m_floppyDevicesTable.getModel();
                int index = tm.getSelected(false);
                final LocalDrive ld = m_localDrives.getLocalDriveByIndex(index);
                if(ld.isReadOnly() || ld.isMapped())
                {
                    // The notice and the reset are posted to run after the current event. Because
                    // showMessageDialog is modal, the checkbox is set back to the drive's state
                    // only after the dialog closes.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            JOptionPane.showMessageDialog(JFrameVM_Simple.this,
                                    Res.getString(strings[21]), 
                                    Res.getString(strings[10]),
                                    JOptionPane.INFORMATION_MESSAGE);
                            m_readOnlyCB.setSelected(ld.isReadOnly() || ld.isMapped());
                        }
                    });
                }
            }
        }
    }

    /**
     * LocalDrives EVENT Callback. In this dialog, if there are local drive changes, 
     * make sure we can see the new local drive.
     */
    @Override
    public void listenerLocalDriveAdded()
    {
        // Rows are derived from m_localDrives, so firing a data-changed event on the event thread
        // is enough to show the new drive.
        Log.trace(TRACE_CONTEXT, strings[37]);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                refreshTables();
            }
        });
    }

    /**
     * LocalDrives EVENT Callback. In this dialog, if there are local drive changes, 
     * make sure the removed local drive is no longer shown.
     */
    @Override
    public void listenerLocalDriveRemoved()
    {
        // Same as for an added drive: both tables are recounted on the event thread.
        Log.trace(TRACE_CONTEXT, strings[5]);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                refreshTables();
                // it's anybody's guess which table changed. For now, supporting this means refreshing both
            }
        });
    }
    @Override
    public void listenerLocalDriveRemoved(int iDriveId, boolean allDrivesRemoved)
    {
        // unused
    }

    /**
     * LocalDrives EVENT Callback. In this dialog, it means simply update the 
     * button states (enable/disable)
     */
    @Override
    public void listenerLocalDriveChanged()
    {
        // Posted to the event thread because updateControls touches Swing components and calls
        // pack.
        Log.trace(TRACE_CONTEXT, strings[40]);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
            	 updateControls();
            }
        });
    }

    //*****************************************************************
    // BROWSE BUTTON POPUP FILTERS
    //*****************************************************************

    class FileFilterImage
        extends javax.swing.filechooser.FileFilter
    {
        /**
         * Lower-case extension that files must end with; it is also the resource key for the
         * filter description.
         */
        private String m_ext;

        public FileFilterImage(String ext)
        {
            super();
            m_ext = ext;
        }

        public boolean accept(File f)
        {
            // Directories are always accepted so the user can navigate; files match only by
            // lower-cased name suffix.
            if(f.isDirectory() || f.getName().toLowerCase().endsWith(m_ext))
            {
                return true;
            }
            return false;
        }

        public String getDescription()
        {
            // The description is the localized text for the extension key, upper-cased.
            return Res.getString(m_ext).toUpperCase();
        }
    }

    //*****************************************************************
    // BROWSE BUTTON POPUP HANDLERS
    //*****************************************************************

    private void addFloppyImageBrowseAction(ActionEvent e)
    {
        //----------------------------------------------------
        // Pop up the new file selector for IMG files
        //----------------------------------------------------
        JFileChooser chooser;
        // The chooser opens in the last accepted directory, and its extension filter is the only
        // choice offered.
        chooser = new JFileChooser(m_lastFloppyBrowsePath);
        chooser.setFileFilter(new FileFilterImage(strings[42]));
        chooser.setAcceptAllFileFilterUsed(false);

        if(chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File f = chooser.getSelectedFile();
            // A typed file name can bypass the filter, so the extension is checked again before
            // the image is used.
            if(!f.getName().toLowerCase().endsWith(strings[42]))
            {
                JOptionPane.showMessageDialog(this,
                    Res.getString(strings[4]), Res.getString(strings[1]), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The directory is remembered only for a file that passed the check.
            m_lastFloppyBrowsePath = f.getParentFile();

            int diskType = LocalDrive.TYPE_IMG;

            // The sector count is the file length divided by 512, truncated. For example,
            // 1,474,560 bytes gives 2880 sectors, and a 1000-byte file gives 1, with its last 488
            // bytes ignored.
            int bytesPerSector = 512;
            int numSectors = (int) (f.length() / bytesPerSector);

            try
            {
                // On success the image becomes a local drive, and auto-create is switched off so
                // the replacement model below keeps the configured columns. On GenericException
                // the error is logged and the table stays as it was.
                m_localDrives.addDriveFromImageFile(diskType, f.getAbsolutePath(), bytesPerSector, numSectors);

                m_floppyDevicesTable.setAutoCreateColumnsFromModel(false);
            }
            catch (GenericException ge)
            {
                Log.traceError(TRACE_CONTEXT, strings[41], ge);
                return;
            }

            // The new model preselects the row whose model name equals the file's absolute path.
            TableModelClient floppyTableModel = new TableModelClient(f.getAbsolutePath());

            m_floppyDevicesTable.setModel(floppyTableModel);
        }
    }

    /**
     * ============== ISO
     * Add an ISO file as a device.
     */
    private void actionPerformedAddImageISO(ActionEvent e)
    {
        //----------------------------------------------------
        // setup new file accepter
        //----------------------------------------------------
        final JFileChooser chooser;
        // Same flow as for floppy images, but for ISO files with 2048-byte sectors.
        chooser = new JFileChooser(m_lastCDBrowsePath);

        //----------------------------------------------------
        // setup fancy fileseleter
        //----------------------------------------------------
        chooser.setFileFilter(new FileFilterImage(strings[2]));
        chooser.setAcceptAllFileFilterUsed(false);

        //----------------------------------------------------
        // select a file
        //----------------------------------------------------
        int returnVal = chooser.showOpenDialog(this);
        if(returnVal == JFileChooser.APPROVE_OPTION)
        {
            //----------------------------------------------------
            // file accepter has completed, get their selected file
            //----------------------------------------------------
            File f = chooser.getSelectedFile();
            int diskType = LocalDrive.TYPE_ISO;

            // A typed name can bypass the filter, so the extension is checked again here.
            if((!f.getName().toLowerCase().endsWith(strings[2])))
            {
                JOptionPane.showMessageDialog(this,
                    Res.getString(strings[4]), Res.getString(strings[1]), JOptionPane.ERROR_MESSAGE);
                return;
            }

            // The directory is remembered only for a file that passed the check.
            m_lastCDBrowsePath = f.getParentFile();

            int bytesPerSector = 2048;
            // One is subtracted after the truncating division. For example, 4,096,000 bytes gives
            // 2000 sectors, and 1999 is passed on and traced.
            long numSectors = (f.length() / bytesPerSector) - 1;

            Log.trace(TRACE_CONTEXT, strings[0] + numSectors);

            try
            {
                // On failure the error is logged and the CD table is left unchanged. On success,
                // auto-create is switched off before the model is replaced.
                m_localDrives.addDriveFromImageFile(diskType, f.getAbsolutePath(), bytesPerSector, numSectors);

                m_cdDvdTable.setAutoCreateColumnsFromModel(false);
            }
            catch (GenericException ge)
            {
                Log.traceError(TRACE_CONTEXT, strings[3], ge);
                return;
            }

            //------------------------------------------------
            // replace the table model so the new image is shown
            //------------------------------------------------
            TableModelDevice cdDvdTableModel =
                new TableModelDevice(f.getAbsolutePath());

            // The replacement model selects the new ISO by matching its absolute path to a drive's
            // model name.
            m_cdDvdTable.setModel(cdDvdTableModel);
        }
    }

    public void refreshTables()
    {
        TableModelClient floppyModel =
            (TableModelClient) m_floppyDevicesTable.getModel();
        // fireTableDataChanged makes each JTable recount rows and re-read every cell; the columns
        // are kept, and so is each model's selected index.
        floppyModel.fireTableDataChanged();

        TableModelDevice cdDvdModel =
            (TableModelDevice) m_cdDvdTable.getModel();
        cdDvdModel.fireTableDataChanged();
    }

    //*****************************************************************
    // TABLE MODELS
    //*****************************************************************

    /**
     * The floppy table: the IMG images, each with its select box, its file name and whether it
     * is mapped. One image at a time is selected.
     */
    class TableModelClient
        extends AbstractTableModel
    {
        /**
         * Media type this table lists; only drives with exactly this type become rows.
         */
        private final int m_nMediaType;
        /**
         * Local drive index (not row number) of the ticked image, or -1 when none is ticked.
         */
        private int m_nSelected = -1;
        /**
         * Whether the select column can be edited; updateControls clears it while an image of this
         * table is mapped.
         */
        private boolean m_bEnabled = true;

        TableModelClient(String selectedFile)
        {
            // A model built without a media type lists floppy drives.
            this(selectedFile, DriveInfo.TYPE_FLOPPY);
        }

        TableModelClient(String selectedFile, int mediaType)
        {
            m_nMediaType = mediaType;
            // Each row whose drive model name equals selectedFile overwrites m_nSelected, so the
            // last match wins.
            for (int row = 0; row < getRowCount(); row++)
            {
                if (m_localDrives.getLocalDriveByIndex(index(row)).getModelName().equals(selectedFile))
                {
                    m_nSelected = index(row);
                }
            }
        }

        /** the local drive index of the row */
        private int index(int row)
        {
            // Maps a row to a local drive index by counting drives of this media type. With drive
            // types [CD, FLOPPY, CD, FLOPPY], a floppy model maps row 0 to 1 and row 1 to 3, and
            // row 2 to -1. Each call scans from the start.
            int r = -1;
            for (int i = 0; i < m_localDrives.getLocalDriveCount(); i++)
            {
                if (m_localDrives.getLocalDriveByIndex(i).getMediaType() == m_nMediaType && ++r == row)
                {
                    return i;
                }
            }
            return -1;
        }

        public int getRowCount()
        {
            int rows = 0;
            // Counts rows by probing index until it returns -1; with the four drives above, a
            // floppy model has 2 rows.
            while (index(rows) >= 0)
            {
                rows++;
            }
            return rows;
        }

        public int getColumnCount()
        {
            return 3;
        }

        public String getColumnName(int column)
        {
            // The header names must match the strings the constructor passes to getColumn.
            return column == 0 ? strings[27] : column == 1 ? strings[34] : strings[28];
        }

        public Class getColumnClass(int column)
        {
            // Columns 0 and 2 are Boolean, so JTable draws them as checkboxes.
            return column == 1 ? String.class : Boolean.class;
        }

        public boolean isCellEditable(int row, int column)
        {
            // Only the select column is editable, and only while the table is enabled.
            return column == 0 && m_bEnabled;
        }

        public Object getValueAt(int row, int column)
        {
            LocalDrive ld = m_localDrives.getLocalDriveByIndex(index(row));
            // A row that no longer maps to a drive shows empty cells instead of failing.
            if (ld == null)
            {
                return null;
            }
            if (column == 0)
            {
                return Boolean.valueOf(index(row) == m_nSelected);
            }
            return column == 1 ? ld.getModelName() : Boolean.valueOf(ld.isMapped());
        }

        public void setValueAt(Object value, int row, int column)
        {
            if (column == 0)
            {
                // Ticking a row selects its drive and unticking clears the selection, so at most
                // one image is ticked. Firing a full data change also redraws the previously
                // ticked row as unticked, and updateControls then refreshes the checkbox and
                // buttons.
                m_nSelected = Boolean.TRUE.equals(value) ? index(row) : -1;
                fireTableDataChanged();
                updateControls();
            }
        }

        void setEnabled(boolean bEnabled)
        {
            // An event fires only when the flag actually changes, because updateControls calls
            // this on every refresh.
            if (bEnabled != m_bEnabled)
            {
                m_bEnabled = bEnabled;
                fireTableDataChanged();
            }
        }

        /** the selected image's local drive index, -1 if none is (or, with bMapped, if it is not mapped) */
        int getSelected(boolean bMapped)
        {
            // -1 when nothing is selected or the selected drive is gone. With bMapped, it is also
            // -1 when the selected drive is not mapped.
            LocalDrive ld = m_localDrives.getLocalDriveByIndex(m_nSelected);
            return ld == null || (bMapped && !ld.isMapped()) ? -1 : m_nSelected;
        }

        /** the file name of the nth selected image, "" if there is none */
        String getSelectedName(int nth)
        {
            // Only nth 0 can name an image; any other value, or no selection, gives an empty
            // string.
            LocalDrive ld = m_localDrives.getLocalDriveByIndex(m_nSelected);
            return nth == 0 && ld != null ? ld.getModelName() : "";
        }

        /** the local drive index of this table's mapped image, -1 if none is mapped */
        int getMappedDrive()
        {
            // Returns the first mapped drive among this table's rows; drives of other media types
            // are not considered.
            for (int row = 0; row < getRowCount(); row++)
            {
                if (m_localDrives.getLocalDriveByIndex(index(row)).isMapped())
                {
                    return index(row);
                }
            }
            return -1;
        }
    }

    /**
     * The CD/DVD table: the ISO images.
     */
    class TableModelDevice
        extends TableModelClient
    {
        TableModelDevice(String selectedFile)
        {
            // Identical behavior, filtered to drives of the CD media type.
            super(selectedFile, DriveInfo.TYPE_CD);
        }
    }

    /**
     * The details table: a row per remote drive with the image mapped to it and the bytes moved.
     */
    class TableModelDetails
        extends DefaultTableModel
    {
        TableModelDetails()
        {
            // Four columns from the start, so the constructor's getColumn lookups find them; rows
            // come later from init.
            setColumnCount(4);
        }

        void init()
        {
            // One row per device in the session parameters, each cleared to show no mapping.
            setRowCount(m_sessionParameters.getNumberOfDevices());
            for (int row = 0; row < getRowCount(); row++)
            {
                setRow(row, false);
            }
        }

        public String getColumnName(int column)
        {
            // The header strings must match the constructor's getColumn lookups.
            return column == 0 ? strings[33] : column == 1 ? strings[26] : column == 2 ? strings[32] : strings[31];
        }

        public boolean isCellEditable(int row, int column)
        {
            // Every cell is read-only; values change only through setRow and update.
            return false;
        }

        void setRow(int row, boolean mapped)
        {
            // For a mapped row, the image name comes from the local drive mapped to that remote
            // device. An unmapped row, or a lookup that finds no drive, gets an empty name. Rows
            // past the row count are ignored, and both byte columns are cleared.
            LocalDrive ld = mapped ? m_localDrives.getRemoteDriveToLocalDriveMapping(row) : null;
            if (row < getRowCount())
            {
                setValueAt(String.valueOf(row), row, 0);
                setValueAt(ld == null ? "" : ld.getModelName(), row, 1);
                setValueAt("", row, 2);
                setValueAt("", row, 3);
            }
        }

        /** asks the appliance for the bytes it moved, and shows the last counts in the rows of mapped drives */
        void update()
        {
            // The appliance is asked to report first, then the counts it last reported are read:
            // counts[0] holds int remote byte counts, counts[1] long written byte counts, each
            // indexed by device row.
            m_applianceSession.requestStatusMessages();
            Object[] counts = m_applianceSession.getBytesReadFromLocal();
            final int[] remoteBytes = (int[]) counts[0];
            final long[] writtenBytes = (long[]) counts[1];
            // the rows are only changed on the event thread
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    // Rows are bounded by both the row count and the remote counts' length. Rows
                    // with an empty image name are skipped, so their counts stay blank. For
                    // example, a mapped row 1 with remoteBytes[1] = 4096 shows "4096".
                    for (int row = 0; row < getRowCount() && row < remoteBytes.length; row++)
                    {
                        if (!"".equals(getValueAt(row, 1)))
                        {
                            setValueAt(String.valueOf(remoteBytes[row]), row, 2);
                            setValueAt(String.valueOf(writtenBytes[row]), row, 3);
                        }
                    }
                }
            });
        }
    }

    /**
     * The check box editor of the tables' select column.
     */
    class TableCellEditDevice
        extends DefaultCellEditor
    {
        TableCellEditDevice()
        {
            // A DefaultCellEditor built on a JCheckBox ends editing on the first click and passes
            // a Boolean to the model's setValueAt.
            super(new JCheckBox());
        }
    }

	private static char[] toCharsXor(String string) {
		// Mask applied only when the input is exactly one character long; any other length is
		// returned as its characters unchanged.
		int charXor = 124;
		char[] chars = string.toCharArray();
		// single-character strings have their first character masked
		if (chars.length == 1) {
			chars[0] ^= charXor;
		}
		return chars;
	}

	private static String decodeChars(char[] cipherC) {
		// Each character is XORed in place with the key entry for its position modulo 5; for
		// example, position 7 uses CHAR_XOR[2]. The result is interned, so equal decoded strings
		// share one instance.
		for (int i = 0; i < cipherC.length; i++) {
			cipherC[i] ^= CHAR_XOR[i % 5];
		}
		return new String(cipherC).intern();
	}

	/**
	 * Text table indexed throughout the class: resource keys, column names, log texts and file
	 * extensions. It is declared last, so no static initializer above it may read it, since it
	 * would still be null there.
	 */
	private static final String[] strings = {
		decodeChars(toCharsXor("")),//0
		decodeChars(toCharsXor("")),//1
		decodeChars(toCharsXor("")),//2
		decodeChars(toCharsXor("")),//3
		decodeChars(toCharsXor("")),//4
		decodeChars(toCharsXor("")),//5
		decodeChars(toCharsXor("")),//6
		decodeChars(toCharsXor("")),//7
		decodeChars(toCharsXor("")),//8
		decodeChars(toCharsXor("")),//9
		decodeChars(toCharsXor("")),//10
		decodeChars(toCharsXor("")),//11
		decodeChars(toCharsXor("")),//12
		decodeChars(toCharsXor("")),//13
		decodeChars(toCharsXor("")),//14
		decodeChars(toCharsXor("")),//15
		decodeChars(toCharsXor("")),//16
		decodeChars(toCharsXor("")),//17
		decodeChars(toCharsXor("")),//18
		decodeChars(toCharsXor("")),//19
		decodeChars(toCharsXor("")),//20
		decodeChars(toCharsXor("")),//21
		decodeChars(toCharsXor("")),//22
		decodeChars(toCharsXor("")),//23
		decodeChars(toCharsXor("")),//24
		decodeChars(toCharsXor("")),//25
		decodeChars(toCharsXor("")),//26
		decodeChars(toCharsXor("")),//27
		decodeChars(toCharsXor("")),//28
		decodeChars(toCharsXor("")),//29
		decodeChars(toCharsXor("")),//30
		decodeChars(toCharsXor("")),//31
		decodeChars(toCharsXor("")),//32
		decodeChars(toCharsXor("")),//33
		decodeChars(toCharsXor("")),//34
		decodeChars(toCharsXor("")),//35
		decodeChars(toCharsXor("")),//36
		decodeChars(toCharsXor("")),//37
		decodeChars(toCharsXor("")),//38
		decodeChars(toCharsXor("")),//39
		decodeChars(toCharsXor("")),//40
		decodeChars(toCharsXor("")),//41
		decodeChars(toCharsXor("")) //42
	};
}
