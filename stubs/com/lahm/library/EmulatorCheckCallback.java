/*
 * Replacement for EasyProtector's emulator-check callback (the library is not served).
 */
package com.lahm.library;

public interface EmulatorCheckCallback {
    void findEmulator(String emulatorInfo);
}
