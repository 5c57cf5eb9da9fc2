/**
 * Game settings
 */
public final class Settings
{
	/** Sound muted */
	public static boolean muted;
}
