/*
 * Keeps an integer render state for subclasses in an AtomicInteger; setState writes it only when
 * the value differs.
 */
package com.midaza.gl.render.feature;

import com.midaza.gl.render.BufferedObject;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class StateRenderer extends BufferedObject {

	// renderer state.
	protected AtomicInteger state = new AtomicInteger(0);
	
	public void setState(int state) {
		if (state == this.state.get()) {
			return;
		}
		this.state.set(state);
	}
}
