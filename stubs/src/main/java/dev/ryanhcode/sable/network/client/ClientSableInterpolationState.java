/* Stand-in for Sable's ClientSableInterpolationState: the ticks the client interpolates between. */
package dev.ryanhcode.sable.network.client;

public final class ClientSableInterpolationState {
    public double mostRecentInterpolationTick = 1.0;
    public double lastInterpolationTick;
}
