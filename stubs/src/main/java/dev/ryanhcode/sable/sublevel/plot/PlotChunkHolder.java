/* Stand-in for Sable's PlotChunkHolder (type only). */
package dev.ryanhcode.sable.sublevel.plot;

public final class PlotChunkHolder {
}
