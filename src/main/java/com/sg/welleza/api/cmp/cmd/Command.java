package com.sg.welleza.api.cmp.cmd;

import com.sg.welleza.api.cmp.CMPException;
import com.sg.welleza.api.cmp2.impl.CMPEventListener;

import java.util.ArrayList;

/**
 * Base for CMP commands; success is reported through the listeners registered here.
 */
abstract class Command {
	private final ArrayList listeners = new ArrayList();

	public void setListener(CMPEventListener listener) {
		listeners.add(listener);
	}

	public void eventOnSuccess(Object param) throws CMPException {
		for (int i = 0; i < listeners.size(); i++) {
			((CMPEventListener) listeners.get(i)).onSuccess(param);
		}
	}
}
