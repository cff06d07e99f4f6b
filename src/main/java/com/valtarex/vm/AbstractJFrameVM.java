package com.valtarex.vm;

import java.awt.Component;
import java.awt.FontMetrics;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Base of the virtual media windows: the session, local drives and parameters they show,
 * the callbacks the appliance session makes, and the table renderers both windows use.
 */
public abstract class AbstractJFrameVM extends JFrame
	implements InterfaceDiskMappingListener, InterfaceLocalDriveChangeListener
{
	// obfuscator flags: never set
	public static int controlFlag;
	public static int branchFlag;

	/**
	 * Subclasses fill these in; this class only declares them.
	 */
	protected SessionParameters m_sessionParameters;
	protected LocalDrives m_localDrives;
	protected ApplianceSession m_applianceSession;
	protected String m_szHelpURL;

	//! binds the window to the logged-in session
	public abstract void init(ApplianceSession applianceSession);

	//! asks the user, then ends the session and closes; false when the window stays
	public abstract boolean closeWindow();

	//! the appliance reports the remote drive read-only
	public abstract void setReadOnly(int virtualDeviceNum);

	//! the appliance reports the remote drive read-write
	public abstract void setReadWrite(int virtualDeviceNum);

	//! the appliance reports whether the KVM session may be reserved
	public abstract void setReserveEnabled(boolean bEnable);

	//! the appliance reports the KVM session reserved (locked) or not
	public abstract void setLockState(boolean locked);

	class TableHeaderRendererClient extends DefaultTableCellRenderer{
		/**
		 * An empty left border of 2 pixels pads the text. Opaque, so the background is painted;
		 * null shows as "".
		 */
		public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			setText(value == null ? "" : value.toString());
			setOpaque(true);
			setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
			return this;
		}
	}

	class TableCellRendererClient extends DefaultTableCellRenderer {
		public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column){
			// The super call applies the table's selection and focus colors before the text is
			// replaced.
			Component  cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			String     text = value == null ? "" : value.toString();
			int      col_width  = table.getColumnModel().getColumn(column).getWidth();
			FontMetrics fm = cell.getFontMetrics( cell.getFont());
			// Text wider than the column gets "..." in front of the full text. For example, 120 px
			// of text in a 100 px column shows "..." followed by all of it.
			String     s = fm.stringWidth( text ) > col_width ? "..." + text : text ;
			setText( s );
			setOpaque(true);
			setBorder(BorderFactory.createEmptyBorder(0,2,0,0));

			// DefaultTableCellRenderer returns itself, so the setText above is what is painted.
			return cell;
		}
	}

	class TableHeaderRendererDetails extends DefaultTableCellRenderer{

        public Component getTableCellRendererComponent (JTable table
                ,Object value
                ,boolean isSelected
                ,boolean hasFocus
                ,int row
                ,int column){

            setText(value == null ? "" : value.toString());
            setOpaque(true);
            setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
            return this;

        }

    }

    /**
     * Custom cell render used by the remote device table
     */
    class TableCellRendererDetails extends DefaultTableCellRenderer {

        public Component getTableCellRendererComponent (JTable table
                ,Object value
                ,boolean isSelected
                ,boolean hasFocus
                ,int row
                ,int column){

            Component  cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            String     text = value == null ? "" : value.toString();
            int      col_width  = table.getColumnModel().getColumn(column).getWidth();
            FontMetrics fm = cell.getFontMetrics( cell.getFont());
            String     s = fm.stringWidth( text ) > col_width ? "..." + text : text ;
            setText( s );
            setOpaque(true);

            setBorder(BorderFactory.createEmptyBorder(0,2,0,0));
            // A selected row is deselected as soon as it is drawn.
            if (isSelected) {
                table.clearSelection();
            }

            return cell;

        }

    }

}
