// Stand-in for DataFixerUpper's App kind: only what rove uses.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
