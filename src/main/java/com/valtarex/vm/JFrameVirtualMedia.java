/*
 * Builds and runs the virtual media window, which lists the local drives and image files that can
 * be emulated on a remote appliance and shows per-channel mapping details with transfer counters.
 * The constructor lays out the components and the client table, and init then attaches the
 * ApplianceSession, builds the details table and starts a background ThreadUpdate. Session
 * callbacks such as listenerDiskMapping and the local-drive listeners move their table changes
 * onto the Swing event thread with invokeLater. Image files arrive by drag and drop or through a
 * file chooser, are sized into blocks and handed to LocalDrives, and the client table model is
 * then replaced. All user-visible and lookup text comes from the decoded strings table, directly
 * or as keys into RES.
 */
package com.valtarex.vm;

import com.valtarex.lib.state.Log;
import com.valtarex.lib.errors.GenericException;
import com.valtarex.lib.remote.ProcessLauncher;
import com.valtarex.lib.process.PlatformInfo;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Virtual media frame: lists the local drives and image files and shows the mapping details.
 */
public class JFrameVirtualMedia extends AbstractJFrameVM implements DropTargetListener {

	//{{{ Class Variables
	static final PlatformInfo RES = PlatformInfo.getInstance(System.getProperties().getProperty(
			xorDecode(toChars("")), xorDecode(toChars(""))));
    /**
     * Context string passed to every Log.trace call that identifies this frame; like every other
     * constant here it is produced by xorDecode at class load.
     */
    static final String TRACE_CONTEXT = xorDecode(toChars(""));
	JPanel panel1 = new JPanel();
	JPanel jPanelButtons = new JPanel();
	JPanel jPanelDetailsButtons = new JPanel();
	JScrollPane jScrollPaneClientView = new JScrollPane();

	JScrollPane jScrollPaneDetailsView = new JScrollPane();

	JLabel jLabelClientView = new JLabel();
	JLabel jLabelDetails = new JLabel();
	JTable jTableClientView = new JTable();
	JTable jTableDetailsView = new JTable();
	JButton jButtonExit = new JButton();
	JButton jButtonAddImage = new JButton();
	JButton jButtonHelp = new JButton();
	JButton jButtonDetails = new JButton();
	JButton jButtonUsbReset = new JButton();
	JLabel jLabelStatusIndicator = new JLabel();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	JCheckBox jCheckBoxReserveKVM = new JCheckBox();

    /**
     * True once the details button has expanded the lower section; the shown code never sets it
     * back to false, and the client table's Shift+Tab handling reads it to choose where focus
     * goes.
     */
    boolean            m_bDetailsShowing = false;

    /**
     * Decoded text table addressed by index throughout the class; some entries are used directly
     * as column names, log contexts or resource paths, others are keys passed to RES.getString.
     * Column-name entries must stay identical to what the table models return from getColumnName,
     * because getColumn looks columns up by that identifier.
     */
    private static final String[] strings = {
        xorDecode(toChars("")), //$NON-NLS-1$ //0
        xorDecode(toChars("")), //$NON-NLS-1$ //1
        xorDecode(toChars("")), //$NON-NLS-1$ //2
        xorDecode(toChars("")), //$NON-NLS-1$ //3
        xorDecode(toChars("")), //$NON-NLS-1$ //4
        xorDecode(toChars("")), //$NON-NLS-1$ //5
        xorDecode(toChars("")), //$NON-NLS-1$ //6
        xorDecode(toChars("")), //$NON-NLS-1$ //7
        xorDecode(toChars("")), //$NON-NLS-1$ //8
        xorDecode(toChars("")), //$NON-NLS-1$ //9
        xorDecode(toChars("")), //$NON-NLS-1$ //10
        xorDecode(toChars("")), //$NON-NLS-1$ //11
        xorDecode(toChars("")), //$NON-NLS-1$ //12
        xorDecode(toChars("")), //$NON-NLS-1$ //13
        xorDecode(toChars("")), //$NON-NLS-1$ //14
        xorDecode(toChars("")), //$NON-NLS-1$ //15
        xorDecode(toChars("")), //$NON-NLS-1$ //16
        xorDecode(toChars("")), //$NON-NLS-1$ //17
        xorDecode(toChars("")), //$NON-NLS-1$ //18
        xorDecode(toChars("")), //$NON-NLS-1$ //19
        xorDecode(toChars("")), //$NON-NLS-1$ //20
        xorDecode(toChars("")), //$NON-NLS-1$ //21
        xorDecode(toChars("")), //$NON-NLS-1$ //22
        xorDecode(toChars("")), //$NON-NLS-1$ //23
        xorDecode(toChars("")), //$NON-NLS-1$ //24
        xorDecode(toChars("")), //$NON-NLS-1$ //25
        xorDecode(toChars("")), //$NON-NLS-1$ //26
        xorDecode(toChars("")), //$NON-NLS-1$ //27
        xorDecode(toChars("")), //$NON-NLS-1$ //28
        xorDecode(toChars("")), //$NON-NLS-1$ //29
        xorDecode(toChars("")), //$NON-NLS-1$ //30
        xorDecode(toChars("")), //$NON-NLS-1$ //31
        xorDecode(toChars("")), //$NON-NLS-1$ //32
        xorDecode(toChars("")), //$NON-NLS-1$ //33
        xorDecode(toChars("")), //$NON-NLS-1$ //34
        xorDecode(toChars("")), //$NON-NLS-1$ //35
        xorDecode(toChars("")), //$NON-NLS-1$ //36
        xorDecode(toChars("")), //$NON-NLS-1$ //37
        xorDecode(toChars("")), //$NON-NLS-1$ //38
        xorDecode(toChars("")), //$NON-NLS-1$ //39
        xorDecode(toChars("")), //$NON-NLS-1$ //40
        xorDecode(toChars("")), //$NON-NLS-1$ //41
        xorDecode(toChars("")), //$NON-NLS-1$ //42
        xorDecode(toChars("")), //$NON-NLS-1$ //43
        xorDecode(toChars("")), //$NON-NLS-1$ //44
        xorDecode(toChars("")), //$NON-NLS-1$ //45
        xorDecode(toChars("")), //$NON-NLS-1$ //46
        xorDecode(toChars("")), //$NON-NLS-1$ //47
        xorDecode(toChars("")), //$NON-NLS-1$ //48
        xorDecode(toChars("")), //$NON-NLS-1$ //49
        xorDecode(toChars("")), //$NON-NLS-1$ //50
        xorDecode(toChars("")), //$NON-NLS-1$ //51
        xorDecode(toChars("")), //$NON-NLS-1$ //52
        xorDecode(toChars("")), //$NON-NLS-1$ //53
    };
	//}}}

	//{{{ Constructors
	public JFrameVirtualMedia(SessionParameters sessionParameters, LocalDrives localDrives, boolean setReserve, String helpURL) {
		// Field setup order matters: m_szHelpURL is assigned before jbInit runs, because jbInit
		// only adds the help button when that URL is non-empty.
		Log.trace(TRACE_CONTEXT, strings[32]);

        m_sessionParameters = sessionParameters;
		m_localDrives = localDrives;

		setIconImage(Icons.getImageIcon(Icons.ICON_VM).getImage());
        
        // The lock indicator is shown only when the caller requested reserve support; setLockState
        // later swaps its icon.
        jLabelStatusIndicator.setVisible(setReserve);
        
		m_szHelpURL = helpURL;

		try {
			jbInit();
			// Registering both the frame and the client table as drop targets makes drops over the
			// table reach this listener as well as drops over the rest of the window.
			new DropTarget(this, this);
			new DropTarget(jTableClientView, this);

			// Client table setup; the model reads LocalDrives live, so its row count follows
			// m_localDrives without copying.
			TableModelClient    modelClientView = new TableModelClient();
			jTableClientView.setAutoCreateColumnsFromModel(true);
			// With auto-resize off, the fixed widths set below are kept and the scroll pane
			// scrolls horizontally instead of squeezing columns.
			jTableClientView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jTableClientView.getTableHeader().setReorderingAllowed(false);
			jTableClientView.getTableHeader().setResizingAllowed(true);
			jTableClientView.setModel(modelClientView);
			jTableClientView.setShowHorizontalLines(false);
			jTableClientView.setShowVerticalLines(false);
			jTableClientView.setOpaque(true);

			// Columns are looked up by the names TableModelClient.getColumnName returns, so
			// changing those names without changing these lookups makes getColumn throw and lands
			// in the catch below.
			jTableClientView.getColumn(strings[35]).setCellRenderer(new TableCellRendererClient());
			jTableClientView.getColumn(strings[35]).setMinWidth(400);
			jTableClientView.getColumn(strings[35]).setWidth(400);

			jTableClientView.getColumn(strings[34]).setCellRenderer(new TableCellRendererClient());
			jTableClientView.getColumn(strings[34]).setMinWidth(50);
			jTableClientView.getColumn(strings[34]).setWidth(50);

			jTableClientView.getColumn(strings[33]).setCellRenderer(new TableCellRendererClient());
			jTableClientView.getColumn(strings[33]).setMinWidth(70);
			jTableClientView.getColumn(strings[33]).setWidth(70);

			// One header renderer instance is shared by all three client columns.
			TableHeaderRendererClient   tableHeader = new TableHeaderRendererClient();
			jTableClientView.getColumn(strings[34]).setHeaderRenderer(tableHeader);
			jTableClientView.getColumn(strings[33]).setHeaderRenderer(tableHeader);
			jTableClientView.getColumn(strings[35]).setHeaderRenderer(tableHeader);

			jTableClientView.setRowHeight(25);
			jTableClientView.setSelectionBackground( Color.blue );
			jTableClientView.setBackground(Color.white);
			jScrollPaneClientView.getViewport().setBackground(Color.white);
			jTableClientView.setVisible(true);

			// Only appearance is set for the details table here; its model and per-column setup
			// wait for init, because the row count depends on session parameters and the renderers
			// are bound to named columns.
			jTableDetailsView.setAutoCreateColumnsFromModel(true);
			jTableDetailsView.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			jTableDetailsView.getTableHeader().setReorderingAllowed(false);
			jTableDetailsView.getTableHeader().setResizingAllowed(true);

			jTableDetailsView.setShowHorizontalLines(false);
			jTableDetailsView.setShowVerticalLines(false);
			jTableDetailsView.setBackground(Color.white);
			jTableDetailsView.setOpaque(true);
			jTableDetailsView.setMinimumSize(new Dimension(400,100));
			jScrollPaneDetailsView.getViewport().setBackground(Color.white);
			// pack sizes the window while the details section is still hidden, giving the compact
			// initial layout.
			pack();

			// The native close button does nothing by itself, so every close goes through the
			// windowClosing listener and the confirmation in closeWindow.
			this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);

            // Each table gets its own key handler so Tab and Shift+Tab move focus to buttons
            // instead of between cells.
            jTableDetailsView.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					this_DetailskeyPressed(e);
				}
			});

			jTableClientView.addKeyListener(new KeyAdapter() {
				public void keyPressed(KeyEvent e) {
					this_ClientkeyPressed(e);
				}
			});

            // Gaining focus brings the frame in front of other windows.
            addFocusListener(new FocusAdapter() {
				public void focusGained(FocusEvent e) {
                    if(e.getID() == FocusEvent.FOCUS_GAINED){
                        toFront();
                    }
				}
			});

			// add listener to handle a window closing.
			this.addWindowListener(new java.awt.event.WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					closeWindow();
				}
			});

		} catch (Exception e) {
			// Any setup failure is only printed; the frame object still exists and may be partly
			// initialised.
			e.printStackTrace();
		}


	}
	//}}}

	//{{{ Implemented Methods
	void this_ClientkeyPressed(KeyEvent e) {
		// The key char is compared with VK_TAB, which equals the tab character. Shift+Tab goes to
		// the USB reset button when details are showing, otherwise to the details button; plain
		// Tab goes to the exit button. When controlFlag is zero each focus request ends the
		// handler.
		if(e.getKeyChar() == KeyEvent.VK_TAB ) {
			e.consume();
			// Exact equality means only Shift may be held; Ctrl+Shift+Tab falls through to the
			// plain-Tab branch.
			if(e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK) {
				if (m_bDetailsShowing) {
					jButtonUsbReset.requestFocus();
					if (controlFlag == 0) {
						return;
					}
				}
				jButtonDetails.requestFocus();
				if (controlFlag == 0) {
					return;
				}
			}
			jButtonExit.requestFocus();
			if (controlFlag == 0) {
				return;
			}
		}
		// swallow the RETURN and RIGHT keys while the table has the focus
		if ( (e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_RIGHT)) {
			// Consuming Enter and Right arrow keeps JTable's default handling of them from moving
			// the selection.
			e.consume();
		}
	}

	/**
	 * Same Tab handling for the details table: Shift+Tab focuses the details button, plain Tab
	 * focuses the USB reset button.
	 */
	void this_DetailskeyPressed(KeyEvent e) {
		if(e.getKeyChar() == KeyEvent.VK_TAB ) {
			e.consume();
			if(e.getModifiersEx() == KeyEvent.SHIFT_DOWN_MASK) {
				jButtonDetails.requestFocus();
				if (controlFlag == 0) {
					return;
				}
			}
			jButtonUsbReset.requestFocus();
			if (controlFlag == 0) {
				return;
			}
		}
		// swallow the RETURN and RIGHT keys while the table has the focus
		if ( (e.getKeyCode() == KeyEvent.VK_ENTER) || (e.getKeyCode() == KeyEvent.VK_RIGHT)) {
			e.consume();
		}
	}

    /**
     * @see com.valtarex.vm.AbstractJFrameVM#closeWindow()
     */
	@Override
	public boolean closeWindow() {
		// Returns true only when the user confirmed (or had nothing mapped) and the session was
		// terminated and the frame disposed; otherwise logs and returns false, leaving the window
		// open.
		Log.trace(TRACE_CONTEXT, strings[46]);

		boolean rv = true;
		if (didUserConfirmOnClose()) {
			Log.trace(TRACE_CONTEXT, strings[47]);
			// The session is terminated before dispose; dispose makes isDisplayable false, which
			// also ends the ThreadUpdate loop.
			this.m_applianceSession.terminate();
            setVisible(false);
			dispose();
			if (controlFlag == 0) {
				return rv;
			}
		}
		Log.trace(TRACE_CONTEXT, strings[45]);
		// Reached when the user declined or, with controlFlag nonzero, after closing; either way
		// the result reported is false.
		rv = false;

		return rv;
	}
    
    /**
     * Asks for confirmation only when at least one drive is mapped; with zero mapped drives it
     * returns true without a dialog.
     */
    private boolean didUserConfirmOnClose(){
        int driveCount = m_localDrives.getNumberOfMappedDrives();
        
        boolean confirmed = true;
        
        if(driveCount > 0){
            Object args[] = new Object[1];
            // The count is passed as a string so MessageFormat inserts it without locale number
            // formatting, e.g. 3 becomes "3".
            args[0] = driveCount + "";
            String message = MessageFormat.format(RES.getString(strings[27]), args);
            int result = JOptionPane.showConfirmDialog(this, message, RES.getString(strings[28]), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            // Only the Yes button confirms; No or closing the dialog returns false.
            confirmed = result == JOptionPane.YES_OPTION;
        }
        
        return confirmed;
    }
	//}}}

	//{{{ DropTargetListener interface implementation

	/**
	 * Adds the dropped image files as local drives.
	 */
	public void drop(DropTargetDropEvent dtde) {
		// Handles only file-list drops; the drop is accepted as a copy and marked complete before
		// the files are examined, so later dialogs do not hold the drag source waiting.
		try {
			if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
				dtde.acceptDrop(DnDConstants.ACTION_COPY);
				Transferable transferable = dtde.getTransferable();
				// javaFileListFlavor delivers a List of File objects, hence the raw cast of each
				// element to File.
				List fileList = (List)transferable.getTransferData(DataFlavor.javaFileListFlavor);

				boolean refreshTable = false;
				dtde.dropComplete(true);

				for (int i =0; i < fileList.size(); i++) {
					// The name is lowercased so the extension tests below match regardless of
					// case.
					String szFileName = ((File)fileList.get(i)).getName().toLowerCase();

                    // Only files ending in one of the two image extensions are added; anything
                    // else gets the unsupported-file message.
                    if (szFileName.endsWith(RES.getString(strings[43])) || szFileName.endsWith(RES.getString(strings[44]))) {

                        // Defaults are overwritten by whichever extension matched: the strings[43]
                        // extension gives TYPE_ISO with 2048-byte blocks, the strings[44]
                        // extension gives TYPE_IMG with 512-byte blocks.
                        int driveType = -1;
                        int blockSize = 512;
                        
                        // 2048-byte sector image
                        if (szFileName.endsWith(RES.getString(strings[43]))) {
                            driveType = LocalDrive.TYPE_ISO;
                            blockSize = 2048;
                        }
                        // 512-byte sector image
                        else if (szFileName.endsWith(RES.getString(strings[44]))) {
                            driveType = LocalDrive.TYPE_IMG;
                            blockSize = 512;
                        }

						try {
							File tmpFile = (File)fileList.get(i);
							// A file already in the list stops the whole drop with an information
							// dialog; remaining files in the same drop are not processed.
							if (m_localDrives.isFileAlreadyInList(tmpFile.getAbsolutePath())) {
								JOptionPane.showMessageDialog(this, RES.getString(strings[38]), RES.getString(strings[37]), JOptionPane.INFORMATION_MESSAGE);
								return;
							}
							else {
								// The block count is the file length divided by the block size
								// with the remainder dropped, e.g. a 1,474,560-byte image at 512
								// bytes gives 2880 blocks, and 1,000,000 bytes at 2048 gives 488.
								m_localDrives.addDriveFromImageFile(driveType, tmpFile.getAbsolutePath(), blockSize, (int)(tmpFile.length() / blockSize));
							}
							refreshTable = true;
						} catch (GenericException exc) {
							JOptionPane.showMessageDialog(this, RES.getString(strings[40]), RES.getString(strings[39]), JOptionPane.ERROR_MESSAGE);
							return;
						}
						if (refreshTable) {
							// Turning off auto column creation before setModel keeps the existing
							// columns with their renderers and widths; otherwise JTable would
							// rebuild default columns from the new model and lose them.
							jTableClientView.setAutoCreateColumnsFromModel(false);
							TableModelClient    modelClientView = new TableModelClient();
							jTableClientView.setModel(modelClientView);
						}
						if (controlFlag != 0) {
							Object args[] = new Object[1];
							args[0] = szFileName;
							String message = MessageFormat.format(RES.getString(strings[42]), args);
							JOptionPane.showMessageDialog(this, message, RES.getString(strings[41]), JOptionPane.INFORMATION_MESSAGE);
						}
                        
					} else {
						// The file name in this message is the lowercased name, not the original
						// spelling.
						Object args[] = new Object[1];
						args[0] = szFileName;
						String message = MessageFormat.format(RES.getString(strings[42]), args);
						JOptionPane.showMessageDialog(this, message, RES.getString(strings[41]), JOptionPane.INFORMATION_MESSAGE);
					}
                    if(controlFlag != 0)
                    {
                    	break;
                    }
				}
				if (controlFlag == 0) {
					return;
				}
			}
			// Reached for drops without a file list and, when controlFlag is nonzero, after the
			// file loop.
			dtde.rejectDrop();
		} catch (IOException exc) {
			exc.printStackTrace();
		} catch (UnsupportedFlavorException exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * the drop action has changed while in progress.
	 */
	public void dropActionChanged(DropTargetDragEvent dtde) {
	}

	/**
	 * drag has left without a drop.
	 */
	public void dragExit(DropTargetEvent dte) {
	}

	/**
	 * drag is over this component.
	 */
	public void dragOver(DropTargetDragEvent de) {
	}

	/**
	 * drag has entered.
	 */
	public void dragEnter(DropTargetDragEvent de) {
	}
	//}}}

	//{{{ Public Methods
	/**
	 * Attaches this frame to the appliance session and sets up the details view.
	 */
	@Override
	public void init(ApplianceSession applianceSession) {
		// Must run after construction and before the frame is used: it wires the session back to
		// this frame, registers it for mapping and local-drive events, titles the window and
		// starts the update thread.
		m_applianceSession = applianceSession;
        m_applianceSession.setParent(this);
        Log.trace(TRACE_CONTEXT, strings[17]);

        // The frame registers itself as both listener kinds, so session events arrive at
        // listenerDiskMapping and the listenerLocalDrive methods, possibly off the event thread.
        m_applianceSession.registerDiskMappingListener(this);

        m_applianceSession.registerLocalDriveChangeListener(this);

        // Title is the server IP followed by a separator entry and a localised suffix.
        setTitle(m_applianceSession.getPath().getServerIP() + strings[13] + RES.getString(strings[15]));

        if (m_applianceSession.getIFaceViewer() != null) {
            this.m_applianceSession.getIFaceViewer().registerFrame(this, this.getTitle(), 9);
        }
        // The details model is sized from m_sessionParameters, giving one row per remote device
        // channel.
        TableModelDetails   modelDetailsView = new TableModelDetails();

		jTableDetailsView.setModel(modelDetailsView);

        TableCellRendererDetails   tableCellRenderer = new TableCellRendererDetails();
        // As with the client table, these names must match TableModelDetails.getColumnName or
        // getColumn throws.
        jTableDetailsView.getColumn(strings[12]).setCellRenderer(tableCellRenderer);
        jTableDetailsView.getColumn(strings[12]).setMinWidth(100);
        jTableDetailsView.getColumn(strings[12]).setWidth(100);

        jTableDetailsView.getColumn(strings[11]).setCellRenderer(tableCellRenderer);
        jTableDetailsView.getColumn(strings[11]).setMinWidth(150);
        jTableDetailsView.getColumn(strings[11]).setWidth(150);

        jTableDetailsView.getColumn(strings[16]).setCellRenderer(tableCellRenderer);
        jTableDetailsView.getColumn(strings[16]).setMinWidth(75);
        jTableDetailsView.getColumn(strings[16]).setWidth(75);

        jTableDetailsView.getColumn(strings[14]).setCellRenderer(tableCellRenderer);
        jTableDetailsView.getColumn(strings[14]).setMinWidth(75);
        jTableDetailsView.getColumn(strings[14]).setWidth(75);

        jTableDetailsView.getColumn(strings[10]).setCellRenderer(tableCellRenderer);
        jTableDetailsView.getColumn(strings[10]).setMinWidth(75);
        jTableDetailsView.getColumn(strings[10]).setWidth(75);

        TableHeaderRendererDetails    tableHeader = new TableHeaderRendererDetails();
        jTableDetailsView.getColumn(strings[12]).setHeaderRenderer(tableHeader);
        jTableDetailsView.getColumn(strings[11]).setHeaderRenderer(tableHeader);
        jTableDetailsView.getColumn(strings[16]).setHeaderRenderer(tableHeader);
        jTableDetailsView.getColumn(strings[14]).setHeaderRenderer(tableHeader);
        jTableDetailsView.getColumn(strings[10]).setHeaderRenderer(tableHeader);

        jTableDetailsView.setRowHeight(25);
		jTableDetailsView.setSelectionBackground( Color.blue );
		jTableDetailsView.setBackground(Color.white);
   		jTableDetailsView.setVisible(true);
        // Started last so the thread sizes its per-row start-time array from the details table
        // that now exists.
        ThreadUpdate    t = new ThreadUpdate();
        t.start();
	}

	/**
	 *  Called when a remote drive gets mapped or unmapped.
	 */
	@Override
	public void listenerDiskMapping(final int iChannel, final int iMediaType, final boolean bIsMapped) {
		// The row to refresh in the client table is worked out on the calling thread, and only for
		// unmapping; for a mapping row stays -1 and the whole client table is refreshed.
		int row = -1;
		Log.trace(TRACE_CONTEXT, strings[52] + iChannel + strings[50] + bIsMapped);
		if (!bIsMapped) {
			// The channel's local drive is looked up while its mapping is still known, so its row
			// index can be found for a single-row refresh.
			LocalDrive  localDrive = m_localDrives.getRemoteDriveToLocalDriveMapping(iChannel);

			if (localDrive != null) {
				row = m_localDrives.getIndexOfLocalDrive(localDrive);
				Log.trace(TRACE_CONTEXT, strings[51] + row);
				if (controlFlag != 0) {
                    Log.trace(TRACE_CONTEXT, strings[49]);
                }
			} else {
                Log.trace(TRACE_CONTEXT, strings[49]);
			}
		}

        // Copied into a final local so the anonymous Runnable can read it.
        final int    tmpRow = row;
		javax.swing.SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				try {
					TableModelDetails modelDetails = (TableModelDetails) jTableDetailsView.getModel();
					// Channels outside the details rows are ignored here, though the client table
					// is still refreshed.
					if (iChannel >= 0 && iChannel < modelDetails.getRowCount()) {
						LocalDrive localDrive = m_localDrives.getRemoteDriveToLocalDriveMapping(iChannel);
						Object[] values = new Object[5];
						values[0] = "" + iChannel;
						// A mapped channel with a known drive shows its model name and a zero
						// elapsed time; otherwise the name and time are blanked. A blank name
						// column is what ThreadUpdate reads as unmapped, which resets that row's
						// start time.
						if (bIsMapped && localDrive != null) {
							values[1] = localDrive.getModelName();
							values[2] = timeFormat(0);
						} else {
							values[1] = "";
							values[2] = "";
						}
						values[3] = "";
						values[4] = "";
						for (int col = 0; col < values.length; col++) {
							modelDetails.setValueAt(values[col], iChannel, col);
						}
					}
					// A known row gets a single-row update event, otherwise the whole client table
					// is redrawn.
					TableModelClient tableData = (TableModelClient) jTableClientView.getModel();
					if (tmpRow >= 0) {
						tableData.fireTableRowsUpdated(tmpRow, tmpRow);
					} else {
						tableData.fireTableDataChanged();
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		});
	}

	@Override
	public void listenerLocalDriveAdded() {
		// The drive list changed size, so a full data-changed event is fired on the event thread
		// to refresh row count and contents.
		Log.trace(TRACE_CONTEXT, strings[9]);
		javax.swing.SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				try {
					TableModelClient tableData = (TableModelClient) jTableClientView.getModel();
					tableData.fireTableDataChanged();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	public void listenerLocalDriveRemoved() {
		// Same full refresh as for an added drive.
		Log.trace(TRACE_CONTEXT, strings[48]);
		javax.swing.SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				TableModelClient tableData = (TableModelClient) jTableClientView.getModel();
				tableData.fireTableDataChanged();
			}
		});
	}
    
    @Override
    public void listenerLocalDriveChanged() {
        // Same full refresh for a changed drive.
        Log.trace(TRACE_CONTEXT, strings[53]);
        javax.swing.SwingUtilities.invokeLater(new Runnable(){
			public void run(){
                TableModelClient tableData = (TableModelClient) jTableClientView.getModel();
                tableData.fireTableDataChanged();
            }
        });
    }
    
    /**
     * This overload is left empty; removals are reflected through the no-argument
     * listenerLocalDriveRemoved.
     */
    @Override
    public void listenerLocalDriveRemoved(int iDriveId, boolean allDrivesRemoved) {

    }

    @Override
    public void setReadOnly(final int virtualDeviceNum) {
		// Scans the client rows for the drive whose drive number matches and sets its read-only
		// cell to true; when controlFlag is zero it stops at the first match.
		Log.trace(strings[31], strings[36] + virtualDeviceNum + "");
		TableModelClient tableData = (TableModelClient) jTableClientView.getModel();
		int rowCount = tableData.getRowCount();
		for (int i=0; i < rowCount; i++) {
			LocalDrive ld = m_localDrives.getLocalDriveByIndex(i);
			if (ld != null && ld.getDriveNumber() == virtualDeviceNum) {
				// Goes through TableModelClient.setValueAt, which changes the drive only if it is
				// writeable and the session supports read-write media for its type.
				tableData.setValueAt(new Boolean(true), i, 1);
				if (controlFlag == 0) {
                    return;
                }
			}
			if (controlFlag != 0) {
				break;
			}
		}
	}

    @Override
    public void setReadWrite(final int virtualDeviceNum) {
		Log.trace(strings[31], strings[30] + virtualDeviceNum + "");
		TableModelClient tableData = (TableModelClient) jTableClientView.getModel();
		int rowCount = tableData.getRowCount();
		for (int i = 0; i < rowCount; i++) {
			LocalDrive ld = m_localDrives.getLocalDriveByIndex(i);
			if (ld != null && ld.getDriveNumber() == virtualDeviceNum) {
				// The mirror of setReadOnly: writes false to the read-only column under the same
				// writeability check.
				tableData.setValueAt( new Boolean(false), i, 1);
				if (controlFlag == 0) {
                    return;
                }
			}
			if (controlFlag != 0) {
				break;
			}
		}
	}

	@Override
	public void setReserveEnabled(boolean bEnable){
		// Only enables or disables the reserve checkbox; its checked state is loaded when the
		// details section is opened.
		jCheckBoxReserveKVM.setEnabled(bEnable);
	}

	@Override
	public void setLockState(final boolean locked){
		// Icon changes are posted to the event thread because the session may call this from
		// another thread.
		javax.swing.SwingUtilities.invokeLater(new Runnable(){
			public void run(){
				try {
					if (locked) {
						jLabelStatusIndicator.setIcon(Icons.getIcon(Icons.ICON_LOCK));
						jLabelStatusIndicator.setToolTipText(RES.getString(strings[25]));
					} else {
						jLabelStatusIndicator.setIcon(Icons.getIcon(Icons.ICON_CLEAR));
						jLabelStatusIndicator.setToolTipText(RES.getString(strings[25]));
					}
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}
		});
	}

	//}}}

	//{{{ Private Methods
	private void jbInit() throws Exception {
        // The frame starts non-resizable; the details button later makes it resizable when it
        // expands.
        this.setResizable(false);

        //{{{ Layout initialization.
		panel1.setLayout(gridBagLayout3);
		jPanelButtons.setLayout(gridBagLayout2);
		jPanelDetailsButtons.setLayout(gridBagLayout1);
        //}}}

        //{{{ Label initialization.
		jLabelClientView.setText(RES.getString(strings[23]));
        jLabelDetails.setText(RES.getString(strings[18]));
        //}}}

        //{{{ Button initialization.
		jButtonExit.setText(RES.getString(strings[24]));
		// Exit runs the same confirmation path as the window close button.
		jButtonExit.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeWindow();
			}
		});

		// The indicator starts with the lock icon until setLockState reports otherwise.
		jLabelStatusIndicator.setIcon(Icons.getIcon(Icons.ICON_LOCK));
		jLabelStatusIndicator.setToolTipText(RES.getString(strings[25]));
        
		jButtonAddImage.setText(RES.getString(strings[21]));
		jButtonAddImage.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				actionPerformedAddImage(e);
			}
		});

		jButtonHelp.setText(RES.getString(strings[20]));
		jButtonHelp.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				Help_ActionListener(e);
			}
		});

        
		// Text is placed left of the icon so the icon sits on the button's right side.
		jButtonDetails.setText(RES.getString(strings[18]));
		jButtonDetails.setHorizontalTextPosition(SwingConstants.LEFT);

		try {
			// A missing icon resource only loses the icon; the exception is logged and layout
			// continues.
			ImageIcon icon = new ImageIcon( JFrameVirtualMedia.class.getResource(strings[22]) );
			jButtonDetails.setIcon(icon);
		} catch(Exception e) {
			Log.traceException(TRACE_CONTEXT, e.getMessage(), e);
		}

		// The reserve checkbox stays disabled until setReserveEnabled turns it on.
		jCheckBoxReserveKVM.setEnabled(false);
		jButtonDetails.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// show the details part of the frame
				if (!m_bDetailsShowing) {
					// Expanding reveals the details table, label and button panel, and shows the
					// reserve checkbox only when the session supports reserving; the checkbox is
					// set from the session's current flag.
					jScrollPaneDetailsView.setVisible(true);
					jLabelDetails.setVisible(true);
					jButtonUsbReset.setVisible(true);
					jPanelDetailsButtons.setVisible(true);
					jCheckBoxReserveKVM.setVisible(m_applianceSession.supportsReserve());
					jCheckBoxReserveKVM.setSelected(m_applianceSession.getReserveKVM());
					m_bDetailsShowing = true;
					// Resizing to the minimum size grows the window enough to fit the newly
					// visible section without a second pack.
					Dimension d = getMinimumSize();
					setResizable(true);
					setSize(d.width, d.height);
					jTableDetailsView.requestFocus();
				}
			}
		});

		jCheckBoxReserveKVM.setText(RES.getString(strings[19]));
		jCheckBoxReserveKVM.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The session is told only when the checkbox differs from its current flag, so
				// repeated clicks that restore the same state send nothing.
				if (jCheckBoxReserveKVM.isSelected() != m_applianceSession.getReserveKVM()) {
					if (jCheckBoxReserveKVM.isSelected() == false) {
						m_applianceSession.setReserveKVMFlag(false, true);
					}
					else {
						m_applianceSession.setReserveKVMFlag(true, true);
					}
				}
			}
		});


        jButtonUsbReset.setText(RES.getString(strings[26]));
        jButtonUsbReset.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Asks the session to reset USB.
				m_applianceSession.resetUSB();
			}
		});
        //}}}

        //{{{ Pane initialization.
		this.getContentPane().setLayout( gridBagLayout4 );
		// The content pane holds a single panel that fills the window; all other components live
		// inside panel1 or its two button panels.
		this.getContentPane().add(panel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, -1));
		// Negative internal padding shrinks the scroll pane below its preferred size so the
		// compact window stays small.
		panel1.add(jScrollPaneClientView,   new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
            ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 19, 6, 0), -66, -300));
        
        panel1.add(jLabelClientView,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(12, 19, 0, 295), 38, 1));
		
        panel1.add(jLabelStatusIndicator,  new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 9, 0, 0), 10, 1));
        
		panel1.add(jPanelButtons, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 12), 0, 0));
		jScrollPaneClientView.getViewport().add(jTableClientView, null);
		jScrollPaneDetailsView.getViewport().add(jTableDetailsView, null);
		jPanelButtons.add(jButtonExit,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(4, 6, 0, 2), 45, 0));
		jPanelButtons.add(jButtonAddImage,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 2), 21, 0));
        
        // The help button only gets a grid cell when a help URL was given, leaving row 3 of the
        // button panel empty otherwise.
        if(m_szHelpURL != null && m_szHelpURL.length() > 0)
        {
            jPanelButtons.add(jButtonHelp, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0
                    ,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 0, 2), 41, 0));
        }
		jPanelButtons.add(jButtonDetails,  new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(6, 6, 19, 2), 13, 0));
		// The details components are added hidden; the details button makes them visible later.
		jScrollPaneDetailsView.setVisible(false);
		jLabelDetails.setVisible(false);
		jPanelDetailsButtons.setVisible(false);
		jButtonUsbReset.setVisible(false);
		jCheckBoxReserveKVM.setVisible(false);
		panel1.add(jScrollPaneDetailsView,  new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 19, 18, 0), -66, -317));
		panel1.add(jLabelDetails,  new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0
				,GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(11, 19, 0, 316), 40, 1));
		panel1.add(jPanelDetailsButtons,  new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0
				,GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 12), 0, 0));
		jPanelDetailsButtons.add(jButtonUsbReset,  new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(24, 6, 0, 2), 23, 0));
		jPanelDetailsButtons.add(jCheckBoxReserveKVM,  new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0
				,GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 6, 8, 2), 7, 0));
        //}}}

	}

	/**
	 * Loads the help resource bundle and launches the help URL with the bundle's page entry
	 * appended; failures are logged without dialogs.
	 */
	private void Help_ActionListener(ActionEvent e) {
        ResourceBundle  resourceBundle = null;
		try {
			Log.trace(strings[3], strings[2]);
			resourceBundle = ResourceBundle.getBundle(strings[4]);
			Log.trace(strings[3], strings[6]);
		} catch(Exception ex) {
			Log.error(strings[3], strings[8]);
		}

		try {
			// The empty-string concatenation turns the URL into text before the bundle entry is
			// appended.
			ProcessLauncher.launch(m_szHelpURL +""+ resourceBundle.getString(strings[5]));
		} catch(Exception ex) {
			Log.traceException(strings[3], strings[7], ex);
		}
	}



	/**
	 * Loads an icon based on path name.
	 *
	 * @param path resource path of the icon
	 * @return the icon
	 */
	private ImageIcon loadIcon(String path) {
		// Returns null when resource lookup or image creation throws, after logging the path.
		ImageIcon image = null;
		try {
			image = new ImageIcon(JFrameVirtualMedia.class.getResource(path));
			if (image == null) {
				Log.error(strings[1], strings[0] + path);
			}
		} catch(Exception ex) {
			Log.traceException(strings[1], strings[0] + path, ex);
		}
		return image;
	}

	/**
	 * Splits a second count into hours, minutes and seconds, e.g. 3725 gives 1 hour, 2 minutes and
	 * 5 seconds, formatted as 01, 02 and 05 joined by the localised separator.
	 */
	private String timeFormat(int a_iSeconds) {
		String hh, mm, ss, separator;
		int iHours, iMinutes, iSeconds;

		iHours = a_iSeconds / 3600;
		a_iSeconds -= iHours * 3600;

		iMinutes = a_iSeconds / 60;
		a_iSeconds -= iMinutes * 60;

		iSeconds = a_iSeconds;

		separator = RES.getString(strings[29]);

		// Values 0 to 9 get a leading zero; hours above 99 keep all their digits, e.g. 100 hours
		// prints as 100.
		hh = iHours > 9 ? iHours + "" : "0" + iHours;
		mm = iMinutes > 9 ? iMinutes + "" : "0" + iMinutes;
		ss = iSeconds > 9 ? iSeconds + "" : "0" + iSeconds;

		return hh + separator + mm + separator + ss;
	}


	private void actionPerformedAddImage(ActionEvent e) {
		// The chooser shows only directories and the two image extensions, and the accept-all
		// filter is removed so no other files can be picked from the filter list.
		JFileChooser chooser = new JFileChooser();
		FileFilterISO fileFilterISO = new FileFilterISO();
		chooser.setFileFilter(fileFilterISO);

		chooser.setAcceptAllFileFilterUsed(false);

		// A null parent centres the dialog on the screen instead of over this frame.
		int iRetval = chooser.showOpenDialog(null);
		int loadType = -1;
		int blockSize = 512;
		boolean refreshTable = false;
		if (iRetval == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();

			// 2048-byte sector image
			if (file.getName().toLowerCase().endsWith(RES.getString(strings[43]))) {
				// Extension choice is case-insensitive because the name is lowercased, matching
				// the rules in drop and FileFilterISO.
				loadType = LocalDrive.TYPE_ISO;
				blockSize = 2048;
                if(controlFlag != 0)
                {
                	JOptionPane.showMessageDialog(this, RES.getString(strings[40]), RES.getString(strings[39]), JOptionPane.ERROR_MESSAGE);
                	return;
                }
			}

			// 512-byte sector image
			else if (file.getName().toLowerCase().endsWith(RES.getString(strings[44]))) {
				loadType = LocalDrive.TYPE_IMG;
				blockSize = 512;
                if(controlFlag != 0)
                {
                	JOptionPane.showMessageDialog(this, RES.getString(strings[40]), RES.getString(strings[39]), JOptionPane.ERROR_MESSAGE);
                	return;
                }
			}
			else {
				// A typed name with neither extension is rejected with the error dialog.
				JOptionPane.showMessageDialog(this, RES.getString(strings[40]), RES.getString(strings[39]), JOptionPane.ERROR_MESSAGE);
				return;
			}
			try {
				if (m_localDrives.isFileAlreadyInList(file.getAbsolutePath())) {
					JOptionPane.showMessageDialog(this, RES.getString(strings[38]), RES.getString(strings[37]), JOptionPane.INFORMATION_MESSAGE);
					return;
				}
				else {
					// Same truncating block calculation as for dropped files.
					int num = (int)(file.length() / blockSize);
					m_localDrives.addDriveFromImageFile(loadType, file.getAbsolutePath(), blockSize, num);
				}
				refreshTable = true;
			} catch ( GenericException exc ) {
				JOptionPane.showMessageDialog(this, RES.getString(strings[40]), RES.getString(strings[39]), JOptionPane.ERROR_MESSAGE);
				return;
			}
			if (refreshTable) {
				// Same model replacement as in drop, with column auto-creation off so the
				// configured columns survive.
				jTableClientView.setAutoCreateColumnsFromModel(false);
				TableModelClient modelClientView = new TableModelClient();
				jTableClientView.setModel(modelClientView);
			}
		}
	}

	// decoding of the class's string constants
	private static char[] toChars(String s) {
		// A one-character string has its single char XORed with an extra constant before xorDecode
		// runs; longer and empty strings pass through unchanged.
		char[] chars = s.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x42;
		}
		return chars;
	}

	/**
	 * XORs each char in place with a key picked by position modulo 5, so the key pattern repeats
	 * every five chars; the array is overwritten.
	 */
	private static String xorDecode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The switch chooses one of five key values by position.
			switch (i % 5) {
				case 0:
					key = 72;
					break;
				case 1:
					key = 36;
					break;
				case 2:
					key = 98;
					break;
				case 3:
					key = 29;
					break;
				default:
					key = 66;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal decoded constants share one String instance.
		return new String(chars).intern();
	}
	//}}}

	//{{{ Built in Inner Class

	//{{{ ThreadUpdate
	private class ThreadUpdate extends Thread {
		long[]  m_lStartSeconds;	// per row: when its drive was first seen mapped
		/**
		 * Counts half-second sleeps; the tenth pass takes a longer sleep and then polls the
		 * session.
		 */
		int     m_iCount;

		public void run() {
			// Minimum priority keeps polling from competing with the event thread.
			setPriority(Thread.MIN_PRIORITY);
			// Sized once from the details row count at thread start; a zero entry means no start
			// time recorded yet.
			m_lStartSeconds = new long[jTableDetailsView.getRowCount()];
			m_iCount = 0;


			// ends once the window is disposed
			while(isDisplayable()) {
				// Passes 1 to 9 sleep 500 ms each, then pass 10 sleeps 5000 ms and polls, so a
				// status poll happens about every 9.5 seconds.
				try {
					final int[] iRemoteBytes;
					final long[] lLocalBytes;
					final int[]  iDriveNumbers;
					final Object[] objects;
					m_iCount++;
					if (m_iCount < 10) {
						Thread.sleep(500);	// wait half a second
					} else {
						Thread.sleep(5000);	// wait five seconds
						m_iCount = 0;	// reset

						// A null session ends the loop instead of polling.
						if(m_applianceSession!= null) {
							m_applianceSession.requestStatusMessages();  // asks for the amount of data transferred to the target
							objects   = m_applianceSession.getBytesReadFromLocal();	// amount of data read from local
							iRemoteBytes = (int[])objects[0];
							lLocalBytes = (long[])objects[1];
							iDriveNumbers = (int[])objects[2];

							// the details table is only changed on the event thread
							javax.swing.SwingUtilities.invokeLater(new Runnable(){
								public void run(){
									// Each index i describes one drive; iDriveNumbers gives its
									// details row, and rows outside the table are skipped.
									for(int i=0; i < iRemoteBytes.length; i++) {
										int row = iDriveNumbers[i];
										if (row < 0 || row >= jTableDetailsView.getRowCount()) {
											continue;
										}
										// only update the rows of mapped drives
										Object mappedName = jTableDetailsView.getValueAt(row, 1);
										if (mappedName != null && mappedName.toString().length() > 0) {
											// The first poll that sees a name in column 1 records
											// the start time in seconds, and elapsed time counts
											// from there, e.g. recorded at 1000 and polled at 1125
											// shows 00:02:05.
											if (m_lStartSeconds[row] == 0) {
												m_lStartSeconds[row] = System.currentTimeMillis() / 1000;
											}
											jTableDetailsView.setValueAt( timeFormat((int)(System.currentTimeMillis() / 1000 - m_lStartSeconds[row])), row, 2);

											// update read bytes
											jTableDetailsView.setValueAt(iRemoteBytes[i] + " [" + iRemoteBytes[i] / 1048576 + " MB]", row, 3);
											// Byte counts show in full and in whole megabytes,
											// truncated, e.g. 3,145,728 shows as "3145728 [3 MB]"
											// and 1,048,575 as "1048575 [0 MB]"; local counts of
											// zero or less blank column 4.
											if (lLocalBytes[i] > 0) {
												jTableDetailsView.setValueAt(lLocalBytes[i] + " [" + lLocalBytes[i] / 1048576 + " MB]", row, 4);
											} else {
												// blank out "write" field.
												jTableDetailsView.setValueAt("", row, 4);
											}
										} else {
											m_lStartSeconds[row] = 0;	// unmapped: the next mapping counts from its start
										}
									}
								}
							});
						} else {
							// Breaking out ends the thread for good; nothing shown restarts it.
							break;
						}
					}
				} catch (InterruptedException e) {
					Log.error(TRACE_CONTEXT, e.getMessage());
					// An interrupt during sleep logs the message and ends the thread.
					return;
				}
			}
		}
	}
	//}}}

	//{{{ FileFilterISO
	class FileFilterISO extends javax.swing.filechooser.FileFilter {
		/**
		 * Directories are accepted so the user can navigate folders; file names are lowercased
		 * before the extension test.
		 */
		public boolean accept(File file) {
			String filename = file.getName().toLowerCase();
			return file.isDirectory() || filename.endsWith(RES.getString(strings[43])) || filename.endsWith(RES.getString(strings[44]));
		}

		public String getDescription() {
			// The description lists both extensions with a leading wildcard.
			return "*" + RES.getString(strings[43]) + ", *" + RES.getString(strings[44]);
		}
	}
	//}}}

	//{{{ Table
	/**
	 * This is the data model for the client view.
	 */
	class TableModelClient extends AbstractTableModel {

        /**
         * Row count is read live from m_localDrives on each call, so fireTableDataChanged is
         * enough to pick up added or removed drives.
         */
        public int getRowCount() {
			return m_localDrives.getLocalDriveCount();
		}

		public int getColumnCount() {
			return 3;
		}
        
        public String getColumnName(int column) {
			String columnName = "";
			switch (column) {
				case 0:
					columnName = strings[33];
					break;
				case 1:
					columnName = strings[34];
					break;
				case 2:
					columnName = strings[35];
					break;
			}
			return columnName;
		}
        
        /**
         * Columns 0 and 1 are Boolean so JTable renders and edits them as checkboxes; column 2 is
         * text.
         */
        public Class getColumnClass(int column) {
			Class returnValue = null;
			switch (column) {
				case 0:
					returnValue = Boolean.class;
					break;
				case 1:
					returnValue = Boolean.class;
					break;
				case 2:
					returnValue = String.class;
					break;
			}
			return returnValue;
		}
        
        /**
         * Only the emulate and read-only checkboxes can be toggled; the name column is read-only.
         */
        public boolean isCellEditable(int row, int column) {
			return (column == 0 || column == 1);
		}
        
        /**
		 * obtain data value of the specified cell
		 * @param row row of cell to query
		 * @param column column of cell to query
		 */
		public Object getValueAt(int row, int column) {
			Object rv = null;

			LocalDrive localDrive = m_localDrives.getLocalDriveByIndex(row);

			// Until init sets the session, and for indexes with no drive, every cell is null.
			if ((localDrive != null) && (m_applianceSession != null)) {
				switch(column) {
					case 0:
						rv = new Boolean(localDrive.isEmulated());
						break;
					case 1:
						// The read-only box shows the drive's own setting only when it can be
						// written and the session supports read-write media for its type;
						// otherwise it always shows true.
						if (localDrive.isLocalDriveWriteable() && m_applianceSession.supportsReadWriteMedia(localDrive.getMediaType())) {
							rv = new Boolean(localDrive.isLocalDriveReadOnly());
						} else {
							rv = new Boolean(true);
						}
						break;
					case 2:
						rv = localDrive.getModelName();
						break;
				}
			}
			return rv;
		}

        /**
		 * modify a data value of a cell
		 * @param aValue value to set the cell's value to
		 * @param row row of cell to modify
		 * @param column column of cell to modify
		 */
		public void setValueAt(Object aValue, int row, int column)	{
            Boolean b;

			LocalDrive localDrive = m_localDrives.getLocalDriveByIndex(row);

			if (localDrive != null) {
				switch (column) {
					case 0:
						b = (Boolean) aValue;
						// Toggling column 0 starts or stops emulation immediately through
						// LocalDrives.
						setEmulated(row, b.booleanValue());
						break;

					case 1:
						b = (Boolean) aValue;

						// Read-only changes are silently ignored for drives that cannot be
						// switched to read-write, matching the forced true in getValueAt.
						if (localDrive.isLocalDriveWriteable() && m_applianceSession.supportsReadWriteMedia(localDrive.getMediaType())) {
							localDrive.setLocalDriveReadOnly(b.booleanValue());
						}
						break;

					case 2:
						break;
				}

				// The table is repainted rather than firing a model event, so other views of the
				// model are not notified.
				jTableClientView.repaint();
			}
		}

		/**
		 * The parameter is the table row index, used to fetch the drive by index.
		 */
		public void setEmulated(int a_iDeviceNumber, boolean emulate) {
            LocalDrive      localDrive = m_localDrives.getLocalDriveByIndex(a_iDeviceNumber);
            if(localDrive != null)
            {
                if (emulate) {
                    m_localDrives.emulateDrive(localDrive, localDrive.getMediaType());
                } else {
                    m_localDrives.stopEmulation(localDrive);
                }
            }
        }
	}

    /**
     * This is the data model for the details view.
     */
    class TableModelDetails extends DefaultTableModel {

        /**
         * One row per session device; with missing parameters or a zero device count the table
         * starts empty.
         */
        TableModelDetails() {
            int rowCount = 0;
            if (m_sessionParameters != null  && m_sessionParameters.getNumberOfDevices() > 0) {
                rowCount = m_sessionParameters.getNumberOfDevices();
            }
            setColumnCount(5);
            setRowCount(rowCount);
        }

        public int getColumnCount() {
            return 5;
        }

        /**
         * retrieve the name of column
         *@param columnIndex column number of column to view name of
         */
        public String getColumnName(int columnIndex) {
            String columnName = "";
            switch (columnIndex) {
                case 0:
                    columnName = strings[10];
                    break;
                case 1:
                    columnName = strings[11];
                    break;
                case 2:
                    columnName = strings[12];
                    break;
                case 3:
                    columnName = strings[14];
                    break;
                case 4:
                    columnName = strings[16];
                    break;
            }
            return columnName;
        }

        /**
         * check if a cell is editable or not
         * @param row the row of the cell to check
         * @param col the column of the cell to check
         */
        public boolean isCellEditable(int row, int col) {
            // Only the channel column is reported editable.
            return col == 0;
        }

        /**
         * configure data value of a cell
         * @param value value to set cell to
         * @param row row of cell to modify
         * @param col column of cell to modify
         */
        public void setValueAt(Object value, int row, int col) {
            // Writes to columns 0 to 4 are stored by DefaultTableModel, which fires its own
            // cell-update event; other columns are ignored.
            switch(col){
                case 0:
                    super.setValueAt(value, row, col);
                    break;

                case 1:
                    super.setValueAt(value, row, col);
                    break;

                case 2:
                    super.setValueAt(value, row, col);
                    break;

                case 3:
                    super.setValueAt(value, row, col);
                    break;

                case 4:
                    super.setValueAt(value, row, col);
                    break;

            }

        }

        /**
         * retrieve data value of a cell
         *@param row row of cell to query
         *@param col column of cell to query
         */
        public Object getValueAt(int row, int col) {
            // Reads of columns 0 to 4 come from DefaultTableModel storage; any other column
            // returns null.
            Object rv = null;
            switch (col) {
                case 0:
                    rv = super.getValueAt(row, col);
                    break;

                case 1:
                    rv = super.getValueAt(row, col);
                    break;

                case 2:
                    rv = super.getValueAt(row, col);
                    break;

                case 3:
                    rv = super.getValueAt(row, col);
                    break;

                case 4:
                    rv = super.getValueAt(row, col);
                    break;
            }
            return rv;
        }


    }
    //}}}

	//}}}

}
