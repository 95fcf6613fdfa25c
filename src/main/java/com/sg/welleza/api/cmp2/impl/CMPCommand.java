package com.sg.welleza.api.cmp2.impl;

/**
 * CMPCommand interface: callback(listener)을 사용.
 *
 */
public interface CMPCommand {

	void setListener(CMPEventListener listener);

	void execute() throws CMPException;
}
