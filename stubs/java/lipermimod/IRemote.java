// Stand-in for the lipermimod remote-call library (not served by any registry): the marker
// interface of objects that travel by reference. Written from the project's callers.
package lipermimod;

public interface IRemote {
}
