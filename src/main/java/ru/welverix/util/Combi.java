package ru.welverix.util;

import java.util.ArrayList;
import java.util.Random;

public class Combi
{
	private static Random s_rg = new java.util.Random();
	
	public static int[] Range(int count)
	{
		int[] indexes = new int[count];
		for ( int i = 0; i < count; ++ i )
			indexes[i] = i;
		return indexes;
	}

	/**
	 * Draws nTake distinct elements at random and removes each from rgAll, so the caller's list is
	 * consumed. nTake must not exceed its size.
	 */
	public static int[] Permute( final ArrayList<Integer> rgAll, int nTake )
	{
		int[] res = new int[nTake];
		for ( int i = 0; i < nTake; ++ i )
		{
			int n = s_rg.nextInt(rgAll.size());
			res[i] = rgAll.get(n);
			rgAll.remove(n);
		}
		return res;
	}

	/**
	 * Returns nTake distinct random values from 0..nMax-1; for example (3, 10) might give {7, 0,
	 * 4}.
	 */
	public static int[] Permute( int nTake, int nMax )
	{
		final ArrayList<Integer> rgAll = new ArrayList<Integer>(nMax);
		for ( int i = 0; i < nMax; ++ i )
			rgAll.add(i);

		return Permute(rgAll, nTake);
	}

	/**
	 * Returns the values 0..nMax-1 other than exclude that Pred accepts; exclude is always Pred's
	 * first argument.
	 */
	public static ArrayList<Integer> RangeExcept( final int nMax, final int exclude, final PredicateNN Pred )
	{
		final ArrayList<Integer> rgAll = new ArrayList<Integer>(nMax-1);
		for ( int i = 0; i < nMax; ++ i )
		{
			if ( i != exclude && Pred.Call(exclude, i) )
				rgAll.add(i);
		}
		return rgAll;
	}

	/**
	 * Requires a permutation of 0..n-1; for example {2,0,1} inverts to {1,2,0}.
	 */
	public static int[] Inverse( int[] permutation )
	{
		int nMax = permutation.length;
		int[] res = new int[nMax];
		for (int i = 0; i < nMax; ++i)
			res[permutation[i]] = i;
		return res;
	}

	/**
	 * res[i] = coll[permutation[i]], so permutation must be at least as long as coll.
	 */
	public static <T> ArrayList<T> PermuteBy( ArrayList<T> coll, int[] permutation )
	{
		int nMax = coll.size();
		ArrayList<T> res = new ArrayList<T>(nMax);
		for (int i = 0; i < nMax; ++i)
			res.add( coll.get(permutation[i]) );
		return res;
	}

	public static <T> ArrayList<T> PermuteBy( T[] coll, int[] permutation )
	{
		int nMax = coll.length;
		ArrayList<T> res = new ArrayList<T>(nMax);
		for (int i = 0; i < nMax; ++i)
			res.add( coll[permutation[i]] );
		return res;
	}
}
