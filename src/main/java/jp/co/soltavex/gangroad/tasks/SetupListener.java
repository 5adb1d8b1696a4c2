package jp.co.soltavex.gangroad.tasks;

/**
 * Told when the billing helper's set-up has finished.
 */
public interface SetupListener {
	void onSetupFinished(IabResult result);
}
