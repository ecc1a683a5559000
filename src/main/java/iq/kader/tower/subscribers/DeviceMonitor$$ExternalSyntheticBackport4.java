/*
 * Declares an empty final class with no fields or methods.
 */
package iq.kader.tower.subscribers;

public final class DeviceMonitor$$ExternalSyntheticBackport4 {}
