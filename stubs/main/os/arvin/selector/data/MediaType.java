/* Stand-in for the media selector library (os.arvin.selector), which no registry serves. */
package os.arvin.selector.data;

public enum MediaType {
    IMAGE,
    VIDEO
}
