// Stand-in for DataFixerUpper's K1 kind marker: only what rove uses.
package com.mojang.datafixers.kinds;

public interface K1 {
}
