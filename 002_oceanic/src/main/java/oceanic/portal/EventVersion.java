/*
 * Lists the event format versions; V1 is the only constant.
 */
package oceanic.portal;

public enum EventVersion {

  V1

}
