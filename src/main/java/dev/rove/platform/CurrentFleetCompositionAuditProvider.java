/*
 * Data-generation step that runs the current fleet audit for one suite and writes the report as
 * canonical JSON, followed by a line separator, directly to reportPath. Missing parent directories
 * are created first. The CachedOutput argument is not used, and write failures come back as a
 * failed future instead of a thrown exception.
 */
package dev.rove.platform;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;

public final class CurrentFleetCompositionAuditProvider implements DataProvider {

    private final String suite;
    private final Path reportPath;
    private final BlockStateDefinitionAccess definitions;

    public CurrentFleetCompositionAuditProvider(
            String suite,
            Path reportPath,
            BlockStateDefinitionAccess definitions) {
        this.suite = suite;
        this.reportPath = reportPath;
        this.definitions = definitions;
    }

    @Override
    public CompletableFuture<?> run(CachedOutput output) {
        JsonObject report = new CurrentFleetCompositionAudit()
                .run(suite, definitions);
        // System.lineSeparator differs by platform, so the file's final bytes depend on the
        // operating system.
        String canonical = CanonicalJson.canonicalize(report)
                + System.lineSeparator();
        try {
            Files.createDirectories(reportPath.getParent());
            Files.writeString(
                    reportPath, canonical, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            return CompletableFuture.failedFuture(exception);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public String getName() {
        // Putting the suite in the name keeps providers for different suites distinguishable.
        return "Rove R22 M2 current fleet " + suite + " audit";
    }
}
