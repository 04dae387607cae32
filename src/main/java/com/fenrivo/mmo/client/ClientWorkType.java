package com.fenrivo.mmo.client;

/**
 * One entry of settings.WORK_TYPES. A unit working shows the work's own animation, e.g. "mowing".
 */
public class ClientWorkType {

    public String name;
}
