/*
 * Holds the server base URLs other code builds on: one for API calls, one for images, one for
 * static resources.
 */
package evsavan.youmeng;

public class Constants {

    /*线上地址配置*/
    /**
     * 接口总URL
     */
    public static String APIURL = "http://203.0.113.10:8010/youMeng/api";
    /**
     * 图片地址总URL
     */
    public static String ImageURL = "http://203.0.113.10:84";
    /**
     * 静态资源地址
     */
    public static String BaseURL = "http://203.0.113.11:8010/youMeng/resources";

}
