/*
 * Stand-in for the native core's socket callback: the core hands each socket it opens to the app,
 * which protects it from the VPN and answers whether that worked.
 */
package libXray;

public interface DialerController {
    boolean protectFd(long fd);
}
