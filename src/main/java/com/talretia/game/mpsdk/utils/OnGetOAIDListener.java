/*
 * Receives the OAID; MpsdkNativeUtils.getOAID calls complete at once with "".
 */
package com.talretia.game.mpsdk.utils;

public interface OnGetOAIDListener {
    void complete(String oaid);
}
