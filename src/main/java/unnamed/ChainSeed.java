package unnamed;

/** The innermost link of a type chain, holding its number. */
public final class ChainSeed implements ChainEntry {
	final int number;

	public ChainSeed(final int number){
		this.number = number;
	}

}
