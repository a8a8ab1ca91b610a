// Stand-in for DataFixerUpper's Applicative: a single n-ary combine replaces DFU's ap/lift machinery.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> combiner);

    interface Mu extends K1 {
    }
}
