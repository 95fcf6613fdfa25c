package com.sg.welleza.api.cmp2.cmd;

import com.sg.welleza.api.cmp2.impl.CMPEventListener;
import com.sg.welleza.api.cmp2.impl.CMPException;

import java.util.ArrayList;

/**
 * Base for CMP commands; success is reported only through the listeners registered here.
 */
abstract class Command {

    private ArrayList listeners;

    /**
     * 새로운 Command 객체를 생성한다.
     */
    public Command() {
        listeners = new ArrayList();
    }

    /**
     * CMP Event (SUCCESS)를 받기 위한 Listener를 등록한다.
     *
     * @param listener CMPEventListener
     */
    public void setListener(CMPEventListener listener) {
        // Appends; a listener added twice is called twice.
        this.listeners.add(listener);
    }

    /**
     * CMP Success Event
     *
     * @param param 수행 결과
     * @throws CMPException CMP Exception
     */
    public void eventOnSuccess(Object param) throws CMPException {
        // Listeners are called in registration order; an exception from one skips the rest.
        for (int i = 0; i < listeners.size(); i++) {
            ((CMPEventListener) listeners.get(i)).onSuccess(param);
        }
    }
}
