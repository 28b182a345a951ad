package app.lookup;

/**
 * A request that opens a dictionary (its key is the dictionary's name) and then calls onLoaded,
 * which runs the given runnable. onLoaded comes when the request ends, also after an error, so a
 * subclass that must not go on after onError keeps track of it.
 */
public abstract class LookupTask extends ArticleCallback {

	private final Runnable onLoaded;

	public LookupTask(String name) {
		this(name, null);
	}

	public LookupTask(String name, Runnable onLoaded) {
		super(name);
		this.onLoaded = onLoaded;
	}

	public void onLoaded() {
		if (onLoaded != null)
			onLoaded.run();
	}

	@Override
	public void onFinished() {
		super.onFinished();
		onLoaded();
	}
}
