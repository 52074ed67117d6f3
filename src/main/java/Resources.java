/**
 * Reads resource blocks for the sprites. Loading blocks in id order with release false keeps one
 * resource file cached in GameScreen between reads.
 */
public final class Resources {
    /**
     * Returns the bytes of the block behind the handle, file in the high 16 bits and block in the
     * low 16 bits. With release set, GameScreen's cached file is dropped after the read.
     */
    public static byte[] load(int handle, boolean release) {
        byte[] block = GameScreen.readBlock(handle);
        if (release) {
            GameScreen.resetResource();
        }
        return block;
    }
}
