/**
 * Sound cache that GameScreen.getSoundCache hands out. Nothing in this program keeps sounds in
 * it: GameScreen plays each track straight from its resource block, so the class holds nothing.
 */
public final class SoundCache {
}
