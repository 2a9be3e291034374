/*
 * Shared constants: the order endpoint path, sandbox and production base hosts, an SDK key, and
 * the Bundle key that carries a returned error id.
 */
package solutions.simple.sdk;

public class Constant {

    public static final String ENDPOINT = "/sdk/order";
    public static final String SANDBOX = "https://staging.mimostore.net";
    public static final String PRODUCTION = "https://api.mimostore.net";

    public static final String SDK_KEY = "YOUR_SDK_KEY";

    public static final String BUNDLE_PARAM_EXCEPTION = "24jk3fbk4bk";
}
