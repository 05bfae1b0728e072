/*
 * Contract for objects that can duplicate themselves or take another's state.
 */
package codec;

public interface Copyable
{
	Copyable copy();

	void copyFrom(Copyable obj);
}
