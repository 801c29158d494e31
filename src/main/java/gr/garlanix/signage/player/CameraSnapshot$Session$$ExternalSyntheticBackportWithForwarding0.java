/*
 * Declares an empty final class in the player package, with no members or behavior.
 */
package gr.garlanix.signage.player;

public final /* synthetic */ class CameraSnapshot$Session$$ExternalSyntheticBackportWithForwarding0 {
}
