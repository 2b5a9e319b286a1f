/*
 * Lists the three back ends with a display title and works out each one's cloud-config base
 * address from system properties when it is asked for.
 */
package com.talvatia.pay.saas.config;

/**
 * The back-end environments the app can talk to. Each one's address (where its cloud config is
 * asked for) is a setting: the system property {@code saas.url.<name>} (name in lower case), else
 * {@code saas.url}, else the environment's default address on this machine. Tests and runs set
 * the property to the SaaS stand-in's address.
 */
public enum AppEnvironment {
    DEV("开发环境", "http://127.0.0.1:18601"),
    TEST("测试环境", "http://127.0.0.1:18602"),
    PROD("生产环境", "http://127.0.0.1:18603");

    /** The name shown to the user. */
    public final String title;

    private final String defaultUrl;

    AppEnvironment(String title, String defaultUrl) {
        this.title = title;
        this.defaultUrl = defaultUrl;
    }

    /** The environment's address, read from its setting each time. */
    public String getCloudConfigUrl() {
        // The per-environment property wins over the shared one; for example, TEST reads
        // saas.url.test first. ROOT keeps the lower-casing independent of the device's locale.
        return System.getProperty("saas.url." + name().toLowerCase(java.util.Locale.ROOT),
                System.getProperty("saas.url", defaultUrl));
    }
}
