/*
 * Declares an empty public final class in the same package, with no members.
 */
package iq.kader.tower.subscribers;

public final class AssistantCommands$$ExternalSyntheticBackport0 {
}
