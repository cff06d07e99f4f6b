/*
 * Callbacks for a connection's frame changing, being attached with its Frame2 source, or being
 * detached.
 */
package com.valtarex.kvm.render.listener;

import com.valtarex.kvm.client.Connection;
import com.valtarex.kvm.client.Frame2;

public interface FrameListener
{
	void frameChanged(Connection connection);

	void frameAttached(Connection connection, Frame2 source);

	void frameDetached(Connection connection);
}
