package ru.welverix;

/**
 * Plain holder for one radical decomposition. Callers fill the fields.
 */
public class RadDecomp {
	/** Array of base radical IDs. */
	public short[] Decomp;
	
	/** Whether there are alternatives */
	public boolean Altern;
}
