/*
 * Declares a view that can be enabled, shown, titled and repainted, tied to a Viewer, and read
 * back as an AWT Component and image.
 */
package com.valtarex.kvm.client;

import java.awt.Component;
import java.awt.image.RenderedImage;

public interface Display {
    void setEnabled(boolean enabled);

    void setView(Viewer viewer);

    Component getComponent();

    String getName();

    void setTitle(String title);

    void setVisible(boolean visible);

    void repaint();

    RenderedImage getImage();
}
