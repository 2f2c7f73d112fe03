package com.norletor.pq;

import com.norletor.pq.ISmartPqListener;
import com.norletor.pq.PqControlInfo;

/** The PQ service as other apps bind it; control is a PqControl index. */
interface ISmartPqService {
    int getApiVersion();
    void addListener(ISmartPqListener listener);
    void removeListener(ISmartPqListener listener);
    List<PqControlInfo> getControls();
    int getControlValue(int control);
    boolean setControlValue(int control, int value);
    void persist();
    boolean isPresetActive(int index);
    boolean areSettingsSane();
    boolean sanitize();
    boolean reset();
    String dump();
    void performReset();
}
