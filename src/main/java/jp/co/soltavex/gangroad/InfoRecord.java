package jp.co.soltavex.gangroad;

/**
 * The init information: the uuid (column info_1 of the info table), the status of the create
 * answer (0 = ok) and an error note.
 */
public class InfoRecord {
	public String uuid;
	public int status;
	public String error;
}
