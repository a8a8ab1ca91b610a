/*
 * Checks a composition's declarations as a whole, catching conflicts that no single declaration
 * can detect: the list must be non-empty, and no two entries may share a displayId or a local
 * cell.
 */
package dev.rove.platform.lmf;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Pure semantic validators for local-map composition data.
 */
public final class LocalMapLayout {

    private LocalMapLayout() {
    }

    /**
     * Fails on the first problem found, in list order, and a null element throws
     * NullPointerException. It returns normally only if every entry passes.
     */
    public static void requireValid(List<LocalMapDisplayDeclaration> declarations) {
        Objects.requireNonNull(declarations, "declarations");
        if (declarations.isEmpty()) {
            throw new IllegalArgumentException("at least one display declaration is required");
        }

        Set<String> displayIds = new HashSet<>();
        Set<Int3> localCells = new HashSet<>();

        for (LocalMapDisplayDeclaration declaration : declarations) {
            Objects.requireNonNull(declaration, "declaration");
            if (!displayIds.add(declaration.displayId())) {
                throw new IllegalArgumentException(
                        "duplicate displayId: " + declaration.displayId());
            }
            // Int3 is a record, so distinct objects with equal x, y and z count as the same cell.
            if (!localCells.add(declaration.localCell())) {
                throw new IllegalArgumentException(
                        "duplicate local cell: " + declaration.localCell());
            }
        }
    }
}
