package codec;

/**
 * Boxes an int into an Integer.
 */
public class IntegerBoxer
{
	public static Integer boxInt(int i)
	{
		// Autoboxing goes through Integer.valueOf, so small values may return a shared cached
		// instance.
		return i;
	}
}
