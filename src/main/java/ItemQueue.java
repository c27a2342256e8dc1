/**
 * Growable list of objects on an array; getInternalArray gives the array itself, whose unused
 * tail is null.
 */
public class ItemQueue
{
	private Object[] elements;
	private int count;

	public ItemQueue()
	{
		elements = new Object[10];
	}

	public int size()
	{
		return count;
	}

	public Object get(int index)
	{
		if (index < 0 || index >= count)
			throw new IndexOutOfBoundsException("" + index);
		return elements[index];
	}

	public void add(Object o)
	{
		insert(count, o);
	}

	public void insert(int index, Object o)
	{
		if (index < 0 || index > count)
			throw new IndexOutOfBoundsException("" + index);
		if (count == elements.length) {
			// The array grows to twice its length plus one, so 10 slots become 21 and then 43.
			// Even a length of 0 would still grow.
			Object[] grown = new Object[elements.length * 2 + 1];
			System.arraycopy(elements, 0, grown, 0, count);
			elements = grown;
		}
		// This shifts the tail right by one before the write. When index equals count nothing
		// moves, so the call appends.
		System.arraycopy(elements, index, elements, index + 1, count - index);
		elements[index] = o;
		count++;
	}

	/** Replaces the element at index and returns the old one. */
	public Object set(int index, Object o)
	{
		Object old = get(index);
		elements[index] = o;
		return old;
	}

	public Object remove(int index)
	{
		Object old = get(index);
		System.arraycopy(elements, index + 1, elements, index, count - index - 1);
		// The freed slot is nulled so the unused tail stays null, as getInternalArray promises,
		// and the removed object is no longer held.
		elements[--count] = null;
		return old;
	}

	public boolean remove(Object o)
	{
		int index = indexOf(o);
		if (index < 0)
			return false;
		remove(index);
		return true;
	}

	public int indexOf(Object o)
	{
		for (int i = 0; i < count; i++)
			if (elements[i] == o || (o != null && o.equals(elements[i])))
				return i;
		return -1;
	}

	public boolean contains(Object o)
	{
		return indexOf(o) >= 0;
	}

	public void clear()
	{
		for (int i = 0; i < count; i++)
			elements[i] = null;
		count = 0;
	}

	/** Copies the elements into target (which must be large enough) and returns it. */
	public Object[] toArray(Object[] target)
	{
		System.arraycopy(elements, 0, target, 0, count);
		return target;
	}

	public Object[] getInternalArray()
	{
		return elements;
	}
}
