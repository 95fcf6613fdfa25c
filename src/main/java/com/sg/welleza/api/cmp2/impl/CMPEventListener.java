package com.sg.welleza.api.cmp2.impl;

/**
 * Told of a CMP command's result: the certificates, or general message data.
 */
public interface CMPEventListener {
	void onSuccess(Object result);
}
