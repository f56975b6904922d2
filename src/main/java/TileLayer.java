/*
 * Draws a horizontally wrapping tile map of 32-pixel tiles from one sheet image into the clip
 * rectangle inherited from Layer. setTiles must run before loadMap, which reads one byte per cell.
 * setOffset positions the map, and drawTiles paints each visible cell by clipping to it and
 * drawing the whole sheet shifted so the chosen tile lands inside the clip.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer extends Layer {
  
  private int offsetX;
  public int offsetY;
  public int scale;
  /**
   * Bit 0 freezes offsetY in setOffset.
   */
  public int flags;
  
  private int tileWidth;
  private int tileHeight;
  private int tilesPerRow;
  private int columns;
  private int mapHeight;
  private boolean visible = true;
  
  private byte[] tileMap, palette; 
  private Image tileImage;
  
  public final int getOffsetX() {
    return offsetX;
  }
  
  public final int getOffsetY() {
    return offsetY;
  }
  
  public final boolean isVisible() {
    return visible;
  }
  
  public final void setOffset(int x, int y) {
    // horizontal offset is scaled by scale / 32, keeping the sign of x
    int v = ((((x < 0 ? -x : x) << 2) * scale) >> 7);
    // For x = -100 and scale 16: (100 << 2) * 16 >> 7 = 50, so offsetX = -50.
    offsetX = x < 0 ? -v : v;
    if ((flags & 1) == 0) offsetY = y;
  }
  
  public final void setTiles(Image image, int cellWidth, int cellHeight, byte[] pal) {
    tileImage = null;
    tileImage = image;
    tileWidth = 32;
    // A 256-pixel-wide sheet gives 8 tiles per row; ids count left to right, then down.
    tilesPerRow = image.getWidth() / tileWidth;
    tileHeight = 32;
    palette = pal;
  }
  
  public final void loadMap(DataInputStream in, int width, int height) throws IOException {
    tileMap = null;
    tileMap = new byte[width * height];
    in.readFully(tileMap);
    columns = width;
    // mapHeight is in pixels, so setTiles must run first or tileHeight is still 0.
    mapHeight = height * tileHeight;
  }
  
  public final void drawTiles(Graphics g) {
    // Skips drawing when the map ends at or above the top or begins at or below the clip height.
    if (offsetY + mapHeight <= 0 || clip[3] <= offsetY) return;
     
    int x1 = clip[0];
    int y1 = clip[1];
    int x2 = x1 + clip[2];
    int y2 = y1 + clip[3];
    
    // Stops the row loop at the map's bottom edge.
    if (y2 - y1 > offsetY + mapHeight) y2 = y1 + (offsetY + mapHeight);
    
    int screenX = x1 + (offsetX % tileWidth);
    // Example: offsetY = -70 starts at y1 - 6 (-70 % 32) and at map row 2, so rowStart = 2 * columns.
    int screenY = y1 + (offsetY < 0 ? offsetY % tileHeight : offsetY);
    int firstColumn = Math.abs(offsetX / tileWidth);
    int rowStart = offsetY < 0 ? Math.abs(offsetY / tileHeight) * columns : 0;
    
    while (screenY < y2) { 
      int column = firstColumn;
      int currentX = screenX;
      
      while (currentX < x2) {
        // the map wraps around horizontally
        if (column >= columns) column %= columns;
        
        int tileId = tileMap[column++ + rowStart];
        // Id 0 is an empty cell; other ids are 1-based.
        if (tileId != 0) {
          // negative ids are looked up in the palette
          if (tileId < 0) tileId = palette[-tileId - 1];
          tileId--; 
          
          // Intersects the tile cell with the clip, so edge tiles are drawn partially.
          int clipX = (currentX >= x1) ? currentX : x1;
          int clipY = (screenY >= y1) ? screenY : y1;
          
          int clipW = (currentX + tileWidth <= x2) ? (currentX + tileWidth) - clipX : x2 - clipX;
          int clipH = (screenY + tileHeight <= y2) ? (screenY + tileHeight) - clipY : y2 - clipY;
          
          g.setClip(clipX, clipY, clipW, clipH);
          
          // Sheet index 9 with 8 per row is column 1, row 1, so the sheet is drawn 32 pixels left
          // and up of the cell.
          int drawX = currentX - (tileId % tilesPerRow) * tileWidth;
          int drawY = screenY - (tileId / tilesPerRow) * tileHeight;
          g.drawImage(tileImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        }
        currentX += tileWidth;
      }
      screenY += tileHeight;
      rowStart += columns;
    }
  }
}
