/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.context;

/** The current request: the acting user and organisation (set by the host). */
public final class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;

    private RequestContext() {
    }

    public static RequestContext get() {
        return CURRENT;
    }

    /** Back to no user and no organisation. */
    public static void reset() {
        CURRENT.currUserId = 0L;
        CURRENT.orgId = 0L;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
