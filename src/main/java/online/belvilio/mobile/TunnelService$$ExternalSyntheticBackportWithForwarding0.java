/*
 * Declares an empty final class with no members or behavior.
 */
package online.belvilio.mobile;

public final class TunnelService$$ExternalSyntheticBackportWithForwarding0 {}
