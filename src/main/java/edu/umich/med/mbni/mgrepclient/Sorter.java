package edu.umich.med.mbni.mgrepclient;

import java.util.Comparator;

/**
 * Orders annotation results by their second, then third, then first element,
 * after the parallel results have been collected.
 *
 */
class Sorter implements Comparator<int[]>
{
	public int compare(int[] left, int[] right) {
		// For example, {5,2,9} sorts before {1,3,0} because 2 is less than 3; ties fall through to
		// the third, then the first element.
		int result = left[1] - right[1];
		if (result != 0) {
			return result;
		}
		result = left[2] - right[2];
		if (result != 0) {
			return result;
		}
		return left[0] - right[0];
	}
}
