/* Stand-in for NeoForge 21.1's LevelTickEvent: posted after each level tick. */
package net.neoforged.neoforge.event.tick;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/**
 * Only Post exists here; NeoForge also defines LevelTickEvent.Pre.
 */
public abstract class LevelTickEvent extends Event {
    private final Level level;

    protected LevelTickEvent(final Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return this.level;
    }

    public static final class Post extends LevelTickEvent {
        public Post(final Level level) {
            super(level);
        }
    }
}
