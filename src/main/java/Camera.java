/*
 * Layer manager of the play field: holds up to a fixed number of TileLayers and draws the part
 * of them the view shows. The view's top-left corner in world pixels is the static viewX/viewY
 * the play code reads and moves; the view is width by viewHeight pixels.
 */
import javax.microedition.lcdui.Graphics;

public final class Camera {

    public static int viewX;
    public static int viewY;
    public static int viewHeight;

    private int width;
    private TileLayer[] layers;
    private int layerCount;

    public Camera(int maxLayers, int width, int height) {
        layers = new TileLayer[maxLayers];
        this.width = width;
        viewHeight = height;
    }

    public final void addLayer(TileLayer layer) {
        layers[layerCount++] = layer;
    }

    /**
     * Drops all layers, as before a new level adds its own.
     */
    public final void clear() {
        while (layerCount != 0) {
            layers[--layerCount] = null;
        }
    }

    /**
     * Draws the visible layers into the view rectangle whose top-left is at screen (x, y), the
     * last added first, so the first added ends on top. Each layer is scrolled by the view
     * position; TileLayer.setOffset scales the horizontal part by the layer's rate.
     */
    public final void paint(Graphics g, int x, int y) {
        int i = layerCount;
        while (i-- != 0) {
            TileLayer layer = layers[i];
            if (layer.isVisible()) {
                layer.setOffset(-viewX, -viewY);
                int[] clip = layer.clip;
                clip[0] = x;
                clip[1] = y;
                clip[2] = width;
                clip[3] = viewHeight;
                layer.drawTiles(g);
            }
        }
    }
}
