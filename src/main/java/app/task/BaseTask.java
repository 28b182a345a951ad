package app.task;

/**
 * Base of the failures of a cache's background work; app.cache.DiskCache deletes its folder on
 * one (see app.resource.ResourceTask).
 */
public abstract class BaseTask extends Exception {

}
