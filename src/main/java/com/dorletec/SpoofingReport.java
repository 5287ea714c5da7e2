/*
 * Immutable, serializable record of three mock-location checks: whether the location is mocked,
 * whether mocking apps are installed, and whether a mock setting is active. Each value is set once
 * in the constructor and read back through its getter.
 */
package com.dorletec;

import androidx.annotation.Keep;

import java.io.Serializable;

/**
 * Keep stops code shrinking from removing or renaming this class and its getters.
 */
@Keep
public final class SpoofingReport implements Serializable {
    private final boolean mockedLocation;
    private final boolean mockAppsInstalled;
    private final boolean mockSettingActive;

    public SpoofingReport(boolean mockedLocation, boolean mockAppsInstalled, boolean mockSettingActive) {
        this.mockedLocation = mockedLocation;
        this.mockAppsInstalled = mockAppsInstalled;
        this.mockSettingActive = mockSettingActive;
    }

    public final boolean getMockedLocation() {
        return mockedLocation;
    }

    public final boolean getMockAppsInstalled() {
        return mockAppsInstalled;
    }

    public final boolean getMockSettingActive() {
        return mockSettingActive;
    }
}
