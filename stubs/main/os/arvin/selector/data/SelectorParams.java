/* Stand-in for the media selector library (os.arvin.selector), which no registry serves. */
package os.arvin.selector.data;

import java.io.Serializable;

public class SelectorParams implements Serializable {
    public MediaType mediaType;
    public int chooseSize;
}
