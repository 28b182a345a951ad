package rtf;

/**
 * What a hit test found: the node, and the offset in it.
 */
public class HitResult {

	public Document node;

	public int offset;
}
