/*
 * Opens a read-only scrolling help window at 480 by 360 as soon as it is built; closing it
 * disposes only this frame.
 */
package com.valtarex.vm;

import java.io.IOException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

//! Shows the help page that ships with the client
public class VirtualMediaHelpFrame extends JFrame
{
    static final String HELP_PAGE = "VirtualMediaHelp.html";

    public VirtualMediaHelpFrame()
    {
        JEditorPane page = new JEditorPane();
        page.setEditable(false);
        try
        {
            // The page is found next to this class in its package.
            page.setPage(VirtualMediaHelpFrame.class.getResource(HELP_PAGE));
        }
        catch (IOException e)
        {
            // On a load failure, the exception text is shown in place of the page.
            page.setText(e.toString());
        }
        getContentPane().add(new JScrollPane(page));
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setSize(480, 360);
        setVisible(true);
    }
}
