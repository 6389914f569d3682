/*
 * Fixed-size ring buffer over an array created by reflection from the element class, so that a
 * generic T[] can exist. add writes at the tail and take reads at the head, each wrapping to 0 at
 * capacity, and two flags tell full from empty when the indices meet.
 */
package cpi.banknotedevices.common;

import java.lang.reflect.Array;

/**
 *          Circular queue class
 */
public class CircularQueue<T>
{
	private T[] _array;
	private int _head;
	private int _tail;
	private int _max;
	private boolean _isEmpty;
	private boolean _isFull;

	public synchronized boolean isEmpty()
	{
		return _isEmpty;
	}

	public synchronized int getCount()
	{
		if (_isEmpty)
			{return 0;}
		if (_tail > _head)
			{return _tail - _head;}
		if (_tail < _head)
			{return _tail + _max - _head;}
		// Equal indices while not empty means full; for a partly filled buffer with capacity 10,
		// head 8 and tail 2 give 2+10-8=4.
		return _max;
	}

	public CircularQueue(Class<T> clazz)
	{
		this(clazz, 10);
	}

	@SuppressWarnings("unchecked")
	public CircularQueue(Class<T> clazz, int size)
	{
		T[] newArray = (T[])Array.newInstance(clazz, size);

		_array = newArray;
		_head = 0;
		_tail = 0;
		_max = size;
		_isEmpty = true;
	}

	public boolean add(T value)
	{
		if (_isFull) return false;
		_array[_tail++] = value;
		if (_tail == _max)
			_tail = 0;
		if (_tail == _head)
			_isFull = true;
		_isEmpty = false;
		return true;
	}

	public T take() 
	{
		T tmp = _array[_head++];
		if (_head == _max)
			_head = 0;
		if (_head == _tail)
			_isEmpty = true;
		_isFull = false;
		return tmp;
	}

	public void flush()
	{
		_head = 0;
		_tail = 0;
		_isEmpty = true;
		_isFull = false;
	}

}
