/*
 * Listens to session events for an InputController and sets the controller's enabled flag once the
 * session reports viewChanged, which AbstractSession.notifyOpened sends on opening; every other
 * event is ignored.
 */
package com.valtarex.kvm.client;

import com.valtarex.kvm.render.listener.SessionListener;

import java.beans.PropertyChangeEvent;

class SessionEventAdapter implements SessionListener {
    final InputController owner;

    SessionEventAdapter(InputController owner) {
        this.owner = owner;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
    }

    @Override
    public void viewAttached(Viewer display, Frame2 frame) {
    }

    @Override
    public void viewChanged(Viewer display) {
        owner.enabled = true;
    }

    @Override
    public void viewDetached(Viewer display) {
    }

    @Override
    public void viewSwapped(Viewer display, SessionHandler oldSink, SessionHandler newSink) {
    }
}
