/*
 * Adds a client data-generation audit provider when the audit is requested. register hooks
 * gatherClientData onto the mod event bus. On each client gather event, the provider is added only
 * when both audit system properties hold non-blank values.
 */
package dev.rove.platform.target;

import dev.rove.platform.CurrentFleetCompositionAuditProvider;

import java.nio.file.Path;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.data.event.GatherDataEvent;

public final class TargetDataAuditHooks {
  private TargetDataAuditHooks() {}

  public static void register(IEventBus modBus) {
    modBus.addListener(TargetDataAuditHooks::gatherClientData);
  }

  private static void gatherClientData(GatherDataEvent.Client event) {
    // Blank or whitespace-only property values count as absent, because of trim.
    String suite = System.getProperty("rove.m2.audit.suite", "").trim();
    String report = System.getProperty("rove.m2.audit.report", "").trim();
    if (suite.isEmpty() || report.isEmpty()) {
      return;
    }
    event.addProvider(
        new CurrentFleetCompositionAuditProvider(
            suite, Path.of(report), new MinecraftBlockStateDefinitions()));
  }
}
