/*
 * Reads one sprite definition from a stream: a sheet id, frame rectangles with offsets, and
 * animation sequences. It shares each PNG sheet through a static cache indexed by that id. `draw`
 * cuts a frame from the sheet with `drawRegion`, mirroring the frame's offset when flipped. `load`
 * must run before `draw`. `release` and `unload` drop only this definition's image reference,
 * after which `draw` draws nothing while the cache still holds the image.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite definition from /a: frames cut from a shared sheet "/spr<imageId>.png", animation
 * sequences (entries frame | duration << 10) and the drawing of a frame with its origin at the
 * unit's feet.
 */
public class SpriteDef {
    public static SpriteDef[] sprites;
    /**
     * 256 slots cover every unsigned-byte image id.
     */
    public static Image[] cachedSprites = new Image[256];
    public int id;
    private int imageId;
    private Image image;
    private short[][] frames;
    public short[][] sequences;

    public SpriteDef() {
    }

    public void load(DataInputStream in) throws IOException {
        imageId = in.readUnsignedByte();
        // Six shorts per frame, as `draw` reads them: sheet x and y, width and height, then the x
        // and y offset from the origin.
        frames = new short[in.readUnsignedShort()][6];
        for (int i = 0; i < frames.length; ++i) {
            for (int j = 0; j < 6; ++j) {
                frames[i][j] = in.readShort();
            }
        }
        sequences = new short[in.readUnsignedShort()][];
        for (int i = 0; i < sequences.length; ++i) {
            sequences[i] = new short[in.readUnsignedShort()];
            for (int j = 0; j < sequences[i].length; ++j) {
                sequences[i][j] = in.readShort();
            }
        }
        // The first definition with a given id loads the PNG; later ones reuse it.
        if (cachedSprites[imageId] == null) {
            cachedSprites[imageId] = Image.createImage("/spr" + imageId + ".png");
        }
        image = cachedSprites[imageId];
    }

    public void draw(Graphics g, int x, int y, boolean flipX, boolean flipY, int frame) {
        if (image == null || frame < 0 || frame >= frames.length) {
            return;
        }
        short[] f = frames[frame];
        // Both flips give a 180° rotation; flipY alone combines mirror with rotation, which flips
        // vertically.
        int transform = flipX ? (flipY ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR) : (flipY ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE);
        // Example: x 100, offset -4, width 16 draws from 96 unflipped; flipped, 100+4-16 = 88,
        // mirroring the span around x.
        int dx = flipX ? x - f[4] - f[2] : x + f[4];
        int dy = flipY ? y - f[5] - f[3] : y + f[5];
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, dx, dy, Graphics.TOP | Graphics.LEFT);
    }

    public void release() {
        image = null;
    }

    public void unload() {
        image = null;
    }
}
