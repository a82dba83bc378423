/*
 * Interface to save, load and clear one token; any call may throw.
 */
package online.belvilio.mobile;

interface SessionStore {
  void save(String token) throws Exception;
  String load() throws Exception;
  void clear() throws Exception;
}
