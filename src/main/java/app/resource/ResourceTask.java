/*
 * Abstract subtype of BaseTask that adds no members of its own.
 */
package app.resource;

import app.task.BaseTask;

public abstract class ResourceTask extends BaseTask {

}
