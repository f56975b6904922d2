/*
 * Wrapper of a javax Sprite in field sprite, placed by a reference point: setPosition and
 * getX/getY work on the point that setOffset fixes inside the frame, and the frame is moved so
 * that this point stays where it is when the offset or the transform (setTransform) changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimSprite {

    public Sprite sprite;
    private int x;
    private int y;
    private int refX;
    private int refY;
    private int transform;

    public AnimSprite(Image image) {
        sprite = new Sprite(image);
    }

    public AnimSprite(Image image, int frameWidth, int frameHeight) {
        sprite = new Sprite(image, frameWidth, frameHeight);
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
        place();
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setVisible(boolean visible) {
        sprite.setVisible(visible);
    }

    public final boolean isVisible() {
        return sprite.isVisible();
    }

    /**
     * Sets the reference point inside the untransformed frame.
     */
    public final void setOffset(int x, int y) {
        refX = x;
        refY = y;
        place();
    }

    /**
     * Sets the Sprite transform: 0 none, 1 flipped vertically (TRANS_MIRROR_ROT180), 2 mirrored
     * (TRANS_MIRROR), 3 both (TRANS_ROT180).
     */
    public final void setTransform(int transform) {
        this.transform = transform;
        sprite.setTransform(transform);
        place();
    }

    public final boolean isMirrored() {
        return transform == Sprite.TRANS_MIRROR;
    }

    public final void setMirrored(boolean mirrored) {
        setTransform(mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
    }

    public final void paint(Graphics g) {
        sprite.paint(g);
    }

    /**
     * Puts the frame's top-left corner so that the reference point, mirrored with the frame in
     * transforms 2 and 3 and flipped in 1 and 3, lands on (x, y).
     */
    private void place() {
        sprite.setPosition(x - ((transform & 2) != 0 ? sprite.getWidth() - refX : refX),
                y - ((transform & 1) != 0 ? sprite.getHeight() - refY : refY));
    }
}
