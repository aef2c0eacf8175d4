/*
 * Supplies a shared instance whose pair callback always throws a failure built from its first
 * argument, and registers a nested type chain once when the class loads.
 */
package unnamed;

public final class TypeChainRegistrar implements PairConsumer {
	public static final TypeChainRegistrar INSTANCE = new TypeChainRegistrar();

	@Override
	public final void throwUnsupported(final Object o , final Object o2){
		throw Failures.forValue(o);
	}
	
	// Builds the nested type chain once at class load and registers it.
	static {
		// Read inside out: seed 1 is typed as ChainEntry and placed at index 2, then rewrapped at
		// indices 3, 4 and 5.
		TypeChains.register(
			TypeChains.ofType(ChainEntry.class ,
				TypeChains.atIndex(5 , 
					TypeChains.ofType(ChainEntry.class,
						TypeChains.atIndex(4 , 
							TypeChains.ofType(ChainEntry.class,
								TypeChains.atIndex(3,
									TypeChains.ofType(ChainEntry.class, 
										TypeChains.atIndex(2,
											TypeChains.ofType(ChainEntry.class, new ChainSeed(1))
										)
									)
								)
							)
						)
					)
				)
			)
		);
	}

}
