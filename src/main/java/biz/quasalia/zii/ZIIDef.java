package biz.quasalia.zii;

/**
 * A class to hold ZII definitions
 */
public class ZIIDef {

    /**
     * Application name, visible within this package and to subclasses.
     */
    protected static final String ZIINAME = "ZimWeb";

}
