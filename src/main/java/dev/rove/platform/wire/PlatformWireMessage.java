/*
 * The common supertype that lets every wire message record expose its header.
 */
package dev.rove.platform.wire;

public interface PlatformWireMessage {
  WireHeader header();
}
