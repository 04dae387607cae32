/*
 * Pointer-style UI event holding a raw position and a shifted position, plus a shift flag that
 * selects which of the two getPosition returns.
 */
package com.fenrivo.mmo.client.event;

import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

public class UIEvent extends Event {

    private V2d position;
    private boolean shift;
    private V2d shiftedPosition;

    private UIEvent(int type) {
        super(type);
    }

    public UIEvent(int type, V2d position, V2d shiftedPosition) {
        this(type);
        this.position = position;
        this.shiftedPosition = shiftedPosition;
    }

    /**
     * Returns shiftedPosition after setShift(true), otherwise the raw position; the flag starts
     * false.
     */
    public V2d getPosition() {
        return shift ? shiftedPosition : position;
    }

    public V2d getShiftedPosition() {
        return shiftedPosition;
    }

    public V2d getNotShiftedPosition() {
        return position;
    }

    public void setShift(boolean shift) {
        this.shift = shift;
    }
}
