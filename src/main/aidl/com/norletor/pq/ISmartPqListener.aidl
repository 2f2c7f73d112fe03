package com.norletor.pq;

/** Told of each control value change (control is a PqControl index) and of each reset. */
interface ISmartPqListener {
    void onControlValueChange(int control, int value);
    void onSettingsReset();
}
