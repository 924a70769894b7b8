// Stand-in for the lipermimod remote-call library: a remote object the peer releases when it no
// longer refers to it. Written from the project's callers.
package lipermimod;

public interface IUnreferenced extends IRemote {
}
