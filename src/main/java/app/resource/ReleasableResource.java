/*
 * Subtype of Releasable that adds no members of its own.
 */
package app.resource;

public interface ReleasableResource extends Releasable {
	
}
