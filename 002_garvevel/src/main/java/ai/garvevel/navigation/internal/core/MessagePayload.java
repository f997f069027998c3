/*
 * Base type of the objects sent to the navigation thread in messages.
 */
package ai.garvevel.navigation.internal.core;

public abstract class MessagePayload {
}
