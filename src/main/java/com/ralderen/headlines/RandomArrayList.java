/*
 * An ArrayList that picks a uniformly random element; when empty, nextInt(0) throws.
 */
package com.ralderen.headlines;

import java.util.ArrayList;
import java.util.Random;

public class RandomArrayList<T> extends ArrayList<T> {
	Random	random	= new Random();

	public T randomElement() {
		return get(random.nextInt(size()));
	}
}
