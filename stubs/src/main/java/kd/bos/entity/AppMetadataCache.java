/* Stand-in of the host form platform (plain, for running the plug-ins here). */
package kd.bos.entity;

/** Applications: here an application is known by its number, which is also its id. */
public final class AppMetadataCache {

    private AppMetadataCache() {
    }

    /** @return the application of that id or number */
    public static AppInfo getAppInfo(String appIdOrNumber) {
        return new AppInfo(appIdOrNumber);
    }

    /** An application. */
    public static final class AppInfo {

        private final String id;

        AppInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
