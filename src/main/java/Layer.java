/*
 * Base of the play field's tile layers: the screen rectangle {x, y, width, height} a layer
 * draws into, set by Camera before each draw (javax's Layer cannot be extended).
 */
public abstract class Layer {
  
  public final int[] clip = new int[4];
}
