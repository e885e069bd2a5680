/*
 * Base for load outcomes, each of which carries a short string tag such as ok.
 */
package unnamed;

public abstract class LoadResult {

    public final String tag;

    public LoadResult(String tag) {

        this.tag = tag;

    }


}
