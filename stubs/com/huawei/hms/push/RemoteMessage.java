// Stand-in for Huawei HMS push's RemoteMessage (a data message).
package com.huawei.hms.push;

/**
 * Holds nothing; the HMS RemoteMessage offers getData.
 */
public class RemoteMessage {
}
