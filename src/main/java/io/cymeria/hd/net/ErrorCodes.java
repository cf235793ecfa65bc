/*
 * Maps an error code to a message that can be shown to the user. 100001 to 100003 are the codes
 * that ApiClient.postJson produces itself for a bad reply body, a non-200 status and an exception.
 * Other nonzero codes reach onFailure unchanged from the reply's error.errorCode, and this table
 * covers a set of them.
 */
package io.cymeria.hd.net;

public class ErrorCodes {

    /**
     * Returns null for any code not listed, including the 10000 that httpGet and postRaw report,
     * so callers showing the text must handle null. Cases match by value, so the 2000s and 3000s
     * entries being interleaved does not matter. Several messages are Chinese text rather than
     * English.
     */
    public static String getMessage(int errCode)
    {
        switch (errCode)
        {
            case 1001:
                return "System error!";

            case 1002:
                return "Incorrect parameters!";

            case 1003:
                return "请求解析错误";

            case 1004:
                return "插入数据库错误";

            case 1005:
                return "插入数据已存在";

            case 1006:
                return "写入文件失败";

            case 1007:
                return "Base64解码失败";

            case 2001:
                return "User not existed!";

            case 3001:
                return "Wallpaper not existed!";

            case 3002:
                return "Wallpaper category not existed!";

            case 2002:
                return "No history";

            case 2003:
                return "Account already binded.";

            case 2004:
                return "Account already binded with others.";

            case 2005:
                return "Score incorrect!";

            case 2006:
                return "Not enough times to get score!";

            case 2007:
                return "Score type incorrect!";

            case 2008:
                return "";

            case 2009:
                return "Account binding error!";

            case 3003:
                return "Good not existed!";

            case 3004:
                return "Order not existed!";

            case 3005:
                return "Order Repeat!";

            case 3006:
                return "Payment verify error!";

            case 3007:
                return "修改数据库错误";

            case 3008:
                return "Generatir Order failure!";

            case 3009:
                return "You already have bind account!";

            case 100001:
                return "Data parsing error";

            case 100002:
                return "Request data failed";

            case 100003:
                return "";

            default:
                return null;
        }
    }
}
