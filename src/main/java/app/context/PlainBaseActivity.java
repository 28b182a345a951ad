package app.context;

/**
 * Adds no behaviour to BaseActivity.
 */
public abstract class PlainBaseActivity extends BaseActivity {
}
