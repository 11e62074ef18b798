/*
 * Concatenates int arrays in argument order into one new array. Each copy starts where the
 * elements of the previous array ended.
 */
package com.mivivio.prime.utilities;

public class ArrayUtilities {
	
	public static int[] merge(int[]... arrays) {
		int length = 0;
		for(int[] arr : arrays)
			length += arr.length;
		int[] result = new int[length];
		
		int lastIndex = 0;
		
		for(int i = 0; i < arrays.length; i++)
		{
			if(i > 0) {
				lastIndex += arrays[i - 1].length;
			}
			System.arraycopy(arrays[i], 0, result, lastIndex, arrays[i].length);
		}
		
		return result;
	}
	
}
