/*
 * Holds server base addresses and a component config file name as public, mutable static strings.
 */
package io.cymeria.app;

public class UrlConfig {
    public static String localServerUrl = "http://192.168.1.107:9527";
    public static String payUrl = "http://billing.example:8090";

    public static String cdnUrl = "http://cdn.example/";

    public static String componentConfigFile = "component.json";
}
